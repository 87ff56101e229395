/*
 * Receives track info for one item and copies it into the owner's track-info fields. The title and
 * description come from the item, and the artist, album and year come from the result. It then
 * refreshes the list and replaces dialog 3 with dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackInfoReceiver implements TrackInfoListener {
	private final Audio301833 owner;
	private final AudioItem item;
	
	TrackInfoReceiver(Audio301833 context, AudioItem item) {
		owner = context;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.setNotBusy();
		owner.trackInfoTitle = item.title;
		// A null result blanks the artist, album and year, as TrackInfoFallbackTask does.
		// Shoutcast is always blank here.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTracksListItems();
		owner.showingTrackInfo = true;
		owner.setLEDReady();
		owner.showDialog(2);
	}
}
