package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/** Anonymous inner-class listener for download events */
final class Audio301857$16 implements TrackDownloader.DownloadListener {

	final Audio301857 owner;
	final AudioItem item;
    Audio301857$16(Audio301857 audio301857, AudioItem audioitem1) {
        owner = audio301857;
        item = audioitem1;
    }

    @Override
    public final void onTrackLoaded(DownloadResult result) {
        // The download result is handed to the owner together with the item it belongs to.
        Audio301857.access$3100(owner, item, result);
    }

	@Override
	public final void onTrackError(String message, int errorCode) {
		// Code -3 falls through to -1, so both keep the message in lastBadHtml. All other codes
		// are ignored.
		switch (errorCode) {
			case -3: {
				// no break
			}
			
			case -1: {
				owner.lastBadHtml = message;
				break;
			}
			
			default: {
				
			}
		}
	}
};
