/*
 * Fills the outer activity's track info fields when track details arrive: it removes dialog 3,
 * copies title and path from the item and artist, album and year from the TrackInfo, using empty
 * strings when that is null, and always clears the comment. The fields are set before
 * trackInfoReady is raised and dialog 2 is shown, so the dialog can read them.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301836$17 implements TrackInfoListener {
    final Audio301836 outer;
    final AudioItem item;

    Audio301836$17(Audio301836 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio301836.access$5100(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio301836.access$4900(outer);
        outer.trackInfoReady = true;
        Audio301836.access$5300(outer);
        outer.showDialog(2);
    }
}
