/*
 * Writes an AudioCacheMap received in an intent to a private app file on the IntentService's
 * worker thread. It then broadcasts SAVED with the file name, or ERROR when opening, writing or
 * closing the file fails.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Saves the audio cache index it is given to its file in the app's files. */
public class AudioCacheSaver extends IntentService {
    private static final String APP_PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(APP_PACKAGE + ".extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra(APP_PACKAGE + ".extra.AUDIO_CACHE");
        // The result starts as SAVED and always carries the file name, so a listener can tell
        // which file either outcome is for.
        final Intent result = new Intent(APP_PACKAGE + ".AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(APP_PACKAGE + ".extra.FILENAME", filename);
        try {
            // The stream is closed in the finally block, so the file handle is released even when
            // write throws, and an IOException from open, write or close switches the broadcast to
            // ERROR.
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result.setAction(APP_PACKAGE + ".AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
