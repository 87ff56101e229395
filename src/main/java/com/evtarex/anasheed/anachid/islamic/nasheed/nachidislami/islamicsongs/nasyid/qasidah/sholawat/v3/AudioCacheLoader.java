/*
 * Reads the saved audio cache index named by the FILENAME extra and broadcasts the result.
 * IntentService runs each intent on its worker thread, one at a time, so the file read stays off
 * the main thread. A missing file counts as an empty index and is broadcast as LOADED. A read
 * failure is broadcast as ERROR with no map.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads the audio cache index from its file in the app's files and broadcasts the map. */
public class AudioCacheLoader extends IntentService {
    private static final String APP_PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(APP_PACKAGE + ".extra.FILENAME");
        // The reply carries the requested filename in both outcomes, so a receiver can tell which
        // index it answers.
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(APP_PACKAGE + ".extra.FILENAME", filename);
        AudioCacheMap cache;
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                cache = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the index starts empty.
            cache = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from CacheState.valueOf in AudioCacheMap.read when a
            // stored state name is not a constant. Like an I/O error, it sends ERROR and no
            // partial map.
            result.setAction(APP_PACKAGE + ".AudioCacheLoader.broadcast.ERROR");
            sendBroadcast(result);
            return;
        }
        result.setAction(APP_PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
        // The map is Parcelable, so it travels whole in the broadcast. Its listener is not written
        // and stays behind.
        result.putExtra(APP_PACKAGE + ".extra.AUDIO_CACHE", cache);
        sendBroadcast(result);
    }
}
