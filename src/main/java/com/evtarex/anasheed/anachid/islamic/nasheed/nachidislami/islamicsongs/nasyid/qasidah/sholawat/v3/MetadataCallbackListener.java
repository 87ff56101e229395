package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/** Receives what a RemoteMetadataTask read about a live stream. */
public interface MetadataCallbackListener {
    /**
     * @param html null when the stream's status page was read; otherwise the stream's url, whose
     *             status page could not be read or was not a Shoutcast status page
     * @param info the stream's numbers, or ShoutcastInfo.empty() when there are none
     */
    void onMetadataRetrieved(String html, ShoutcastInfo info);
}
