/*
 * Relays a metadata download for one captured item to its Audio301842 owner: the result is passed
 * on with that item, and some messages are kept on the owner.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301842$16 implements RemoteMetadataTask.DownloadListener {

	final Audio301842 owner;

	final AudioItem val$item;
	
	Audio301842$16(Audio301842 class1, AudioItem audioitem) {
		owner = class1;
		val$item = audioitem;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo shoutcastinfo) {
		Audio301842.access$3100(owner, val$item, shoutcastinfo);
	}

	@Override
	public final void onMessage(String s, int i) {
		// Only these codes keep the message
		switch (i) {
		case -3:
		case -1:
			owner.metadataMessage = s;
			break;
		// Other codes leave the previous metadataMessage in place.
		default:
			break;
		}
	}
}
