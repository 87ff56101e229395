/*
 * Passes a remote metadata download back to Audio301837: a result goes to showShoutcastInfo with
 * the audio item captured at construction, and error codes -3 and -1 keep the text in lastBadHtml.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301837$16 implements RemoteMetadataTask.DownloadListener {

	final Audio301837 this$0;
	final AudioItem anonymousClassArgument1;

	Audio301837$16(Audio301837 wa, AudioItem aitm) {
		this.this$0 = wa;
		this.anonymousClassArgument1 = aitm;
	}

	@Override
	final public void onDownloaded(ShoutcastInfo result) {
		this$0.showShoutcastInfo(anonymousClassArgument1, result);
	}

	@Override
	final public void onDownloadError(String text, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1: {
				this$0.lastBadHtml = text;
				break;
			}
			default:
				break;
		}
	}
}
