package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Hands a stream's status for one item to the activity's track info display.
 */
final class TrackLoadHandler implements MetadataCallbackListener {
	final Audio301838 activity;
	final AudioItem item;

	TrackLoadHandler(Audio301838 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(String url, ShoutcastInfo result) {
		// Only a status page that could not be read remembers the failing URL
		if (url != null) {
			activity.lastBadHtml = url;
		}
		activity.showTrackInfo(item, result);
	}
}
