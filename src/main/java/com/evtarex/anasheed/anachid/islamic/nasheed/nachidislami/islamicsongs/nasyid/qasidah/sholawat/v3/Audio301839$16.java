/*
 * Forwards download callbacks to the owner: Shoutcast info goes with the item to showTrackInfo,
 * and downloaded content is kept in lastHtml only for codes -3 and -1.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301839$16 implements RemoteMetadataTask.DownloadListener {
	final Audio301839 owner;
	final AudioItem item;

	Audio301839$16(final Audio301839 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onContentDownloaded(final String content, final int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastHtml = content;
			break;
		default:
			break;
		}
	}
}
