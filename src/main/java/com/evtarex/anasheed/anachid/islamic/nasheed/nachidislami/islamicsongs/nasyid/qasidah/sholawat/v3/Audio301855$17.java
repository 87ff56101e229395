/*
 * Fills the activity's info fields when track info arrives, then opens the info dialog. Title and
 * description come from the captured AudioItem, and artist, album and year come from trackInfo or
 * become empty strings when it is null. infoShoutcast is always cleared.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301855$17 implements TrackInfoListener {
	
	final Audio301855 audio;
	final AudioItem item;
	
	Audio301855$17(Audio301855 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		// Remove the loading dialog (id 3)
		audio.removeDialog(3);
		Audio301855.access$5100(audio);
		// Show the track info
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio301855.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio301855.access$5300(audio);
		// Show the track info dialog (id 2)
		audio.showDialog(2);
	}
}
