/*
 * A single worker thread runs onHandleIntent for each queued intent in turn, while onStartCommand
 * runs first on the main thread for every intent. The two share currentUri and cancelled, which
 * the worker sets at the start of each download and clears at its end. A request is checked
 * against an existing file, the HTTP status and the content type before any bytes move. It is then
 * copied in chunks, and the copy stops when a cancel comes in.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a URL to a file, one request at a time, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL request stops the running download of its uri.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every action and extra key, so senders and receivers must build the same strings;
     * for example, the source uri travels under this prefix plus ".extra.FROM_URI".
     */
    private static final String APP_PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";

    /** The uri being downloaded, and whether a CANCEL for it came. */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent would only see CANCEL after the running download
        // ends. The intent is still passed to super and queued, where it does nothing.
        if (intent != null && (APP_PACKAGE + ".FileDownloader.action.CANCEL").equals(intent.getAction())) {
            final String uri = intent.getStringExtra(APP_PACKAGE + ".extra.FROM_URI");
            // Only the uri now downloading is cancelled; a CANCEL for one still waiting in the
            // queue is ignored, and that download runs later.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests must carry no action, since every intent with one is dropped here, not
        // only CANCEL.
        if (intent.getAction() != null) {
            return;
        }
        final String uri = intent.getStringExtra(APP_PACKAGE + ".extra.FROM_URI");
        final String path = intent.getStringExtra(APP_PACKAGE + ".extra.TO_PATH");
        final String accept = intent.getStringExtra(APP_PACKAGE + ".extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra(APP_PACKAGE + ".extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra(APP_PACKAGE + ".extra.OVERWRITE", false);
        final ArrayList<String> unacceptable =
                intent.getStringArrayListExtra(APP_PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(path);

        // Without OVERWRITE a file already at the path is kept as the download: a cancelled or
        // failed download leaves none behind.
        if (file.exists() && !overwrite) {
            // This DOWNLOADED comes with no DOWNLOADING broadcast before it.
            sendDownloaded(uri, path, autoplay);
            return;
        }

        // Reset before currentUri is set, so a CANCEL arriving after currentUri matches is not
        // wiped out by this reset.
        cancelled = false;
        currentUri = uri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 200 counts: a 404, for example, is broadcast as ERROR with "HTTP 404" and the
            // server's reason, with no DOWNLOADING first and the file left as it was.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(uri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            // Parameters are dropped and the type lower-cased, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". Entries in the list must be written in that form, and a missing header
            // gives "".
            final String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptable != null && unacceptable.contains(mime)) {
                sendError(uri, "Unacceptable content type " + mime);
                return;
            }

            final Intent downloading = broadcast("DOWNLOADING", uri);
            downloading.putExtra(APP_PACKAGE + ".extra.TO_PATH", path);
            sendBroadcast(downloading);

            // The connection's disconnect below closes its stream.
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more 8192-byte chunk, once any blocked read returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            if (cancelled) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", uri));
            } else {
                sendDownloaded(uri, path, autoplay);
            }
        } catch (IOException e) {
            // Covers a bad URL and a failed connection, read or write: the partial file is deleted
            // and the exception's text becomes the message.
            file.delete();
            sendError(uri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared so a later CANCEL for this uri finds nothing to stop.
            currentUri = null;
        }
    }

    private Intent broadcast(String result, String uri) {
        final Intent intent = new Intent(APP_PACKAGE + ".FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(APP_PACKAGE + ".extra.FROM_URI", uri);
        return intent;
    }

    private void sendDownloaded(String uri, String path, boolean autoplay) {
        final Intent intent = broadcast("DOWNLOADED", uri);
        intent.putExtra(APP_PACKAGE + ".extra.TO_PATH", path);
        intent.putExtra(APP_PACKAGE + ".extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void sendError(String uri, String message) {
        final Intent intent = broadcast("ERROR", uri);
        intent.putExtra(APP_PACKAGE + ".extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
