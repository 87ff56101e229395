/*
 * Fills the owner's info fields for one captured item from the track info it receives, then marks
 * the info dialog as shown and opens dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301842$17 implements TrackInfoListener {

	final Audio301842 owner;

	final AudioItem val$item;
	
	Audio301842$17(Audio301842 class1, AudioItem audioitem) {
		owner = class1;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio301842.access$5100(owner);
		owner.infoTitle = val$item.title;
		// A null result is not treated as an error: artist, album and genre are set to empty
		// strings, and the dialog still opens.
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoUrl = val$item.url;
		Audio301842.access$4900(owner);
		owner.infoDialogShown = true;
		Audio301842.access$5300(owner);
		owner.showDialog(2);
	}
}
