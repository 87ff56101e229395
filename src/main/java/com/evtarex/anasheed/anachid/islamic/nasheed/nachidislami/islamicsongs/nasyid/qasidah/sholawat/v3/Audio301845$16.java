package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Forwards shoutcast info for item to the owner; a stream whose status page could not be read is
 * kept in lastBadHtml.
 */
final class Audio301845$16 implements MetadataCallbackListener {
    final Audio301845 owner;
    final AudioItem item;

    Audio301845$16(Audio301845 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(String message, ShoutcastInfo info) {
        // A null message leaves lastBadHtml unchanged.
        if (message != null) {
            owner.lastBadHtml = message;
        }
        owner.showTrackInfo(item, info);
    }
}
