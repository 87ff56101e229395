/*
 * Runnable that shows track info using only what one item carries: title and description come from
 * the item, and the artist, album, year and shoutcast fields are cleared. It removes the progress
 * dialog and spinner first, then fills the fields and opens the info dialog.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackInfoDefaultsTask implements Runnable {
	final Audio301838 activity;
	final AudioItem item;

	TrackInfoDefaultsTask(Audio301838 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioScreen.DIALOG_TRACK_INFO_PROGRESS);
		activity.hideRefreshSpinner();
		activity.updateTrackInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(AudioScreen.DIALOG_TRACK_INFO);
	}
}
