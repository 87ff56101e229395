/*
 * Forwards a download result for one audio item to the owner's update method, and records the
 * error message as lastBadHtml for error codes -3 and -1, ignoring all other codes.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackDownloadListener implements DownloadListener {
	private final Audio301833 owner;
	private final AudioItem item;
	
	TrackDownloadListener(Audio301833 context, AudioItem item) {
		owner = context;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		owner.update(item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
			case -3:
				// fall-through
			case -1:
				owner.lastBadHtml = message;
				break;
			default:
				break;
		}
	}

}
