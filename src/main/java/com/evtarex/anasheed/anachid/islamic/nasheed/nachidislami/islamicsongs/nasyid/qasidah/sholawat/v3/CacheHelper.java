/*
 * Declares the cache index's operations with no implementation. All but getCacheFolder and
 * setListener take a track's uri as their first argument; the setters return nothing, and the
 * lookups return a CacheItem, a CacheState, a boolean or a String.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.CacheItem.CacheState;

/** The audio cache index: one CacheItem per track uri. */
public interface CacheHelper {
    CacheItem getItem(String uri);

    String getCacheFolder();

    /**
     * The listener's one method receives a uri together with its new CacheState.
     */
    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setFlag(String uri, boolean flag);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String createPath(String uri);
}
