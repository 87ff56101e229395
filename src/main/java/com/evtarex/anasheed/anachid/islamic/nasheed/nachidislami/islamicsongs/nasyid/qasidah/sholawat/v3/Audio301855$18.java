package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio301855$18 implements Runnable {
	
	final Audio301855 audio;
	final AudioItem item;
	
	Audio301855$18(Audio301855 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Remove the loading dialog (id 3)
		audio.removeDialog(3);
		Audio301855.access$5100(audio);
		Audio301855.access$5300(audio);
		// Artist, album, year and Shoutcast are always blanked here, so values from a previously
		// shown track never remain in dialog 2.
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio301855.access$4900(audio);
		audio.showingTrackInfo = true;
		// Show the track info dialog (id 2)
		audio.showDialog(2);
	}
}
