/*
 * Shows Audio301837's track-info dialog 2, after removing dialog 3, using only the captured item's
 * title and description while emptying artist, album, year and shoutcast. The dialog is prepared
 * before these fields are set.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301837$18 implements Runnable {

	final Audio301837 this$0;
	final AudioItem anonymousClassArgument0;

	Audio301837$18(Audio301837 wa, AudioItem aitm) {
		this.this$0 = wa;
		this.anonymousClassArgument0 = aitm;
	}

	@Override
	final public void run() {
		this$0.removeDialog(3);

		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle  = anonymousClassArgument0.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum  = "";
		this$0.trackInfoYear   = "";
		this$0.trackInfoShoutcast     = "";
		this$0.trackInfoDescription   = anonymousClassArgument0.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo       = true;
		this$0.showDialog(2);
	}
}
