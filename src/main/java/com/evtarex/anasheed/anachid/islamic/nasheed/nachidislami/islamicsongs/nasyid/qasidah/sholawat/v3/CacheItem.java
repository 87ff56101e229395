package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/** One track's entry in the audio cache index. */
public class CacheItem {

    /** Where a track stands: its download, then its playback as the screens mark it. */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** The track's file is in the cache. */
    public boolean cached;
    /** The cached file's full path. */
    public String path = "";
    /** The stored playback position. */
    public int progress;

    /** A fresh item that is in no index. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
