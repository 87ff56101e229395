package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/** Shows the track info dialog with only the item's own title and description */
final class Audio301857$18 implements Runnable {

	final Audio301857 owner;
	final AudioItem item;

    Audio301857$18(Audio301857 audio301857, AudioItem audioitem) {
        owner = audio301857;
        item = audioitem;
    }

    @Override
    public final void run() {

		owner.removeDialog(3);

		owner.hideRefreshSpinner();
		// Artist, album, year and shoutcast are cleared so that values from an earlier track are
		// not shown with this item.
		owner.updateTrackInfoViews();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
