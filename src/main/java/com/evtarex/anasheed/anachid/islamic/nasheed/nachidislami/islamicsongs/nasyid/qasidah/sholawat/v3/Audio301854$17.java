/*
 * Track-info callback for one audio item: it removes dialog 3, fills the activity's track fields
 * from the item's title and path plus the returned artist, album and year, sets showingTrackInfo
 * and shows dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301854$17 implements TrackInfoListener {
	final Audio301854 outer;
	final AudioItem item;

	Audio301854$17(Audio301854 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio301854.access$5100(this.outer);
		this.outer.trackTitle = this.item.title;
		// A null trackInfo leaves artist, album and year empty, so dialog 2 still opens with title
		// and path.
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}

		this.outer.trackComment = "";
		this.outer.trackPath = this.item.path;
		Audio301854.access$4900(this.outer);
		this.outer.showingTrackInfo = true;
		Audio301854.access$5300(this.outer);
		this.outer.showDialog(2);
	}
}
