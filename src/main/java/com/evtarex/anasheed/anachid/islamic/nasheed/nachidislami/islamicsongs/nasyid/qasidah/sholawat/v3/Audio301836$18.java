/*
 * Fallback that shows the info dialog without track details: after removing dialog 3, it fills the
 * info fields with the item's title and path and empty strings elsewhere, sets trackInfoReady and
 * shows dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301836$18 implements Runnable {
    final Audio301836 outer;
    final AudioItem item;

    Audio301836$18(Audio301836 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio301836.access$5100(outer);
        Audio301836.access$5300(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio301836.access$4900(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
