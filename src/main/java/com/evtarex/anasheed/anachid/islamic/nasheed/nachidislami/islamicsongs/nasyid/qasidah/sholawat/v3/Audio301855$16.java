/*
 * Passes a track's metadata result to Audio301855 through access$3100 with the item captured at
 * construction. On error codes -3 or -1 it stores the returned HTML in lastBadHtml; other codes
 * are ignored.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Listens for the result of a metadata request for a track.
 */
final class Audio301855$16 implements RemoteMetadataTask.DownloadListener {
	
	final Audio301855 audio;
	final AudioItem item;
	
	Audio301855$16(Audio301855 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		Audio301855.access$3100(audio, item, shoutcastInfo);
	}

	@Override
	public final void onError(final String badHtml, final int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
	
}
