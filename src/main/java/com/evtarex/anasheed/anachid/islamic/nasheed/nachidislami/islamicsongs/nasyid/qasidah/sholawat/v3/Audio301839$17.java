/*
 * Removes dialog 3, fills the owner's track fields and opens dialog 2 when track info arrives;
 * title and description always come from the item, while artist, album and year come from
 * trackInfo or become empty strings when it is null.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301839$17 implements TrackInfoListener {
	final Audio301839 owner;
	final AudioItem item;

	Audio301839$17(final Audio301839 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.initialiseTrackInfo();
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.updateTrackInfoData();

		owner.showingTrackInfo = true;

		owner.clearPendingTrackInfo();

		owner.showDialog(2);
	}

}
