/*
 * Fills Audio301837's track-info fields when track info arrives, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the captured audio item. Artist, album and year
 * come from the received info, or are emptied when it is null. The shoutcast field is always
 * cleared, and the text is updated before the dialog is prepared.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301837$17 implements TrackInfoListener {

	final Audio301837 this$0;
	final AudioItem anonymousClassArgument0;

	Audio301837$17(Audio301837 wa, AudioItem aitm) {
		this.this$0 = wa;
		this.anonymousClassArgument0 = aitm;
	}

	@Override
	final public void onTrackInfo(final TrackInfo innerTrackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this$0.trackInfoTitle  = anonymousClassArgument0.title;
		if (innerTrackInfo != null) {
			this$0.trackInfoArtist = innerTrackInfo.artist;
			this$0.trackInfoAlbum  = innerTrackInfo.album;
			this$0.trackInfoYear   = innerTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum  = "";
			this$0.trackInfoYear   = "";
		}
		this$0.trackInfoShoutcast     = "";
		this$0.trackInfoDescription   = anonymousClassArgument0.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo       = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
