package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's numbers from its Shoutcast server's status page. execute(streamUrl); the
 * listener gets (null, info), or (streamUrl, ShoutcastInfo.empty()) when the page can't be read
 * or is not a Shoutcast status page.
 */
public class RemoteMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MILLIS = 15000;
    // A status page is a few hundred bytes; a server answering with a stream is not read further.
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final MetadataCallbackListener listener;
    private String streamUrl;

    public RemoteMetadataTask(MetadataCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            // The server keeps its status page at its root, whatever path the stream has.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast gives the status page to a browser and the stream to any other client.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return ShoutcastInfo.fromStatusPage(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
            page.write(buffer, 0, count);
        }
        return page.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onMetadataRetrieved(null, info);
        } else {
            listener.onMetadataRetrieved(streamUrl, ShoutcastInfo.empty());
        }
    }
}
