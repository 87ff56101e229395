/*
 * Download listener bound to one audio item: completion passes the activity, that item and the
 * result to access$3100, and status codes -3 and -1 store their message in statusMessage; other
 * codes are ignored.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301854$16 implements Downloader.DownloadListener {
	final Audio301854 outer;
	final AudioItem item;

	Audio301854$16(Audio301854 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onComplete(DownloadResult result) {
		Audio301854.access$3100(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.statusMessage = message;
		}
	}
}
