/*
 * Runs the metadata tasks against local servers and shadowed metadata retrievers, and checks what
 * their listeners receive. RemoteMetadataTask reports an html string and a ShoutcastInfo through
 * streamListener. AssetMetadataTask and CachedFileMetadataTask report a TrackInfo through
 * fileListener. Both listeners store results in fields that the assertions read. run blocks until
 * the background work is done and then idles the main looper, so the posted result reaches the
 * listener before any check.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private String html;
    private ShoutcastInfo info;
    /**
     * Each field stays null until its listener is called, and a later call overwrites it.
     */
    private TrackInfo trackInfo;

    private final MetadataCallbackListener streamListener = new MetadataCallbackListener() {
        @Override
        public void onMetadataRetrieved(String html, ShoutcastInfo info) {
            MetadataTaskTest.this.html = html;
            MetadataTaskTest.this.info = info;
        }
    };

    private final TrackInfoListener fileListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfo = info;
        }
    };

    /** Runs the task as a screen does, waits for its background work, then delivers its result. */
    @SafeVarargs
    private final <P> void run(MetadataTask<P, ?> task, P... params) throws Exception {
        // get blocks until doInBackground returns and rethrows any failure wrapped in
        // ExecutionException, which fails the test.
        AsyncTask<P, ?, ?> started = task.execute(params);
        started.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveStreamGivesItsServersNumbers() throws Exception {
        // getPort is read afterwards rather than assuming the port passed in. The last argument,
        // 8, is what the status page reports as maxListeners.
        ShoutcastServer server = new ShoutcastServer(0, new File("src/main/assets"), "Nasheed Radio.wav", 8);
        server.start();
        // Two connections from the same address stay open during the request. The server counts
        // them as 2 current and peak listeners but 1 unique listener.
        try (Socket first = AudioScreenScenario.listen(server.getPort());
                Socket second = AudioScreenScenario.listen(server.getPort())) {
            run(new RemoteMetadataTask(streamListener), "http://localhost:" + server.getPort() + "/stream");
        } finally {
            // Stopped in finally so a failed run does not leave the port bound.
            server.stop();
        }
        // A status page that parses leaves html null. The stream title is the served file name
        // without its extension.
        assertNull(html);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(2, info.peakListeners);
        assertEquals(8, info.maxListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(128, info.bitrate);
        assertEquals("Nasheed Radio", info.getStreamTitle());
    }

    @Test
    public void streamWithoutAShoutcastStatusPageHandsBackItsUrl() throws Exception {
        // A one-element array lets the handler lambda read a status that the test changes between
        // requests.
        final int[] status = {200};
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same plain page, which has no stream status in it.
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome, nasheeds</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        String url = "http://localhost:" + web.getAddress().getPort() + "/live";
        try {
            run(new RemoteMetadataTask(streamListener), url);
            // A 200 page without status data makes the task hand back the URL as html, with the
            // shared empty ShoutcastInfo compared by identity.
            assertEquals(url, html);
            assertSame(ShoutcastInfo.empty(), info);

            // html is reset first so a 404 run cannot pass on the earlier value. The URL must come
            // back again.
            status[0] = 404;
            html = null;
            run(new RemoteMetadataTask(streamListener), url);
            assertEquals(url, html);
        } finally {
            // A delay of 0 closes the server at once.
            web.stop(0);
        }
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Nasheed Radio.wav");
        // The shadow keys metadata by data source, so the key is built from the same descriptor,
        // offset and length the task is expected to open.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary Alafasy");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Radio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tala al Badru");
        run(new AssetMetadataTask(fileListener), asset);
        assertEquals("Mishary Alafasy", trackInfo.artist);
        assertEquals("Radio", trackInfo.album);
        assertEquals("2015", trackInfo.year);
        assertEquals("Tala al Badru", trackInfo.track);
        // No genre tag was added, so an absent tag is reported as an empty string, not null.
        assertEquals("", trackInfo.genre);
    }

    @Test
    public void downloadedFileTagsAreReadAndAnUnreadableOneGivesNone() throws Exception {
        // The file does not need to exist, because the shadow answers by path.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.wav").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
        run(new CachedFileMetadataTask(fileListener), path);
        assertEquals("Maher Zain", trackInfo.artist);
        assertEquals("Nasheed", trackInfo.genre);

        String url = "http://localhost:8765/missing.wav";
        // The shadow throws for this URL. The task then reports null, which overwrites the earlier
        // trackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("no such file"));
        run(new CachedFileMetadataTask(fileListener), url);
        assertNull(trackInfo);
    }
}
