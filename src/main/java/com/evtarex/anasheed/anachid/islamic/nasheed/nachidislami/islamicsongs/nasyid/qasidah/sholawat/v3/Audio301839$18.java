/*
 * Removes dialog 3, clears pending track info and shows dialog 2 with only the item's title and
 * description, emptying artist, album, year and Shoutcast so no earlier track's values remain.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301839$18 implements Runnable {
	final Audio301839 owner;
	final AudioItem item;

	Audio301839$18(final Audio301839 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.initialiseTrackInfo();
		owner.clearPendingTrackInfo();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.updateTrackInfoData();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
