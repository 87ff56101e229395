/*
 * A Runnable that fills the owner's track-info fields from the item alone: title and description
 * from the item, with artist, album, year and shoutcast left blank. It then refreshes the track
 * list, sets showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackInfoFallbackTask implements Runnable {
	private final Audio301833 owner;
	private final AudioItem item;
	
	TrackInfoFallbackTask(Audio301833 context, AudioItem item) {
		owner = context;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.setNotBusy();
		owner.setLEDReady();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTracksListItems();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
