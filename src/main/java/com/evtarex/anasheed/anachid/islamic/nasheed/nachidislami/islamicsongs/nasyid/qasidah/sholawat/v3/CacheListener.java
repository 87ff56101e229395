package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.CacheItem.CacheState;

/** Told of every status change of a cache item. */
public interface CacheListener {
    void onStatusChanged(String uri, CacheState status);
}
