package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackInfoReadyHandler implements TrackInfoListener {
	final Audio301838 activity;
	final AudioItem item;

	TrackInfoReadyHandler(Audio301838 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. Null info gives empty artist, album and
	 * year. The fields are set before populateTrackInfo, and the progress dialog is removed before
	 * the info dialog is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(AudioScreen.DIALOG_TRACK_INFO_PROGRESS);
		activity.hideRefreshSpinner();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoViews();
		activity.showDialog(AudioScreen.DIALOG_TRACK_INFO);
	}
}
