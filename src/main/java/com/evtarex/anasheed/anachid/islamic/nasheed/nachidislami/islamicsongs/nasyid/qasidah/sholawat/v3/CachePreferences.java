package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.os.Environment;

/** Whether the audio cache can be used now. */
public class CachePreferences {

    /** The cache lives on external storage, so it is there only while that storage is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Tracks left queued when the app stopped are queued again while the cache can take them. */
    public static boolean resumeInterruptedQueue() {
        return isCacheAvailable();
    }
}
