/*
 * Fills the activity's track fields from one audio item alone, with artist, album, year and
 * comment empty, then sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301854$18 implements Runnable {
	final Audio301854 outer;
	final AudioItem item;

	Audio301854$18(Audio301854 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio301854.access$5100(outer);
		Audio301854.access$5300(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		Audio301854.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
