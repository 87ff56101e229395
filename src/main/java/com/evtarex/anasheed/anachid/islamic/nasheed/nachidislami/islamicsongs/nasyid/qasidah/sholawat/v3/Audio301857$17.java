package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Called when track information has been loaded:
 * <p/>
 * Populate the info dialog properties then display the info
 */
final class Audio301857$17 implements TrackInfoListener {

	final Audio301857 owner;
	final AudioItem item;

    Audio301857$17(Audio301857 audio301857, AudioItem audioitem) {
        owner = audio301857;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

		// Dialog 3 is removed before dialog 2 is shown with the new values.
		owner.removeDialog(3);

		owner.hideRefreshSpinner();

		owner.trackInfoTitle = item.title;

		// Missing track info gives empty strings instead of null for artist, album and year. The
		// shoutcast field is always cleared.
		if ((trackinfo != null)) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}
