package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/** Receives the tags an AssetMetadataTask or CachedFileMetadataTask read from a track's file. */
public interface TrackInfoListener {
    /** @param info the file's tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
