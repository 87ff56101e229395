package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Hands a finished download for one item to the activity's track info display.
 */
final class TrackLoadHandler implements Downloader.DownloadListener {
	final Audio301838 activity;
	final AudioItem item;

	TrackLoadHandler(Audio301838 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these error codes remember the failing URL
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
		}
	}
}
