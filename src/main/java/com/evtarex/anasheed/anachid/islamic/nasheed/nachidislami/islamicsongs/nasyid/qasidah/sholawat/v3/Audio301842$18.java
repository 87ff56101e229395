/*
 * Removes dialog 3 and opens dialog 2 for one captured item with only its title and URL; artist,
 * album, genre and comment are set to empty strings first.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301842$18 implements Runnable {

	final Audio301842 owner;

	final AudioItem val$item;
	
	Audio301842$18(Audio301842 class1, AudioItem audioitem) {
		owner = class1;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio301842.access$5100(owner);
		Audio301842.access$5300(owner);
		owner.infoTitle = val$item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = val$item.url;
		Audio301842.access$4900(owner);
		owner.infoDialogShown = true;
		owner.showDialog(2);
	}
}
