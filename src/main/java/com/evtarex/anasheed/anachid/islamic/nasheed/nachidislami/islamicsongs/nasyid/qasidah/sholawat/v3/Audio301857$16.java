package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/** Anonymous inner-class listener for download events */
final class Audio301857$16 implements MetadataCallbackListener {

	final Audio301857 owner;
	final AudioItem item;
    Audio301857$16(Audio301857 audio301857, AudioItem audioitem1) {
        owner = audio301857;
        item = audioitem1;
    }

    @Override
    public final void onMetadataRetrieved(String message, ShoutcastInfo result) {
		// A status page that could not be read keeps the stream's URL in lastBadHtml.
		if (message != null) {
			owner.lastBadHtml = message;
		}
        // The stream's status is handed to the owner together with the item it belongs to.
        owner.showTrackInfo(item, result);
    }
};
