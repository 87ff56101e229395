package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301845$17 implements TrackInfoListener {

    final Audio301845 owner;
    final AudioItem item;

    Audio301845$17(Audio301845 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Artist, album and genre come from trackinfo, or are blanked when it is null. Title and
        // duration always come from item, and year is always cleared. Dialog 2 is shown last,
        // after showingTrackInfo is set.
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.genre = trackinfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.genre = "";
        }
        owner.trackInfoYear = "";
        owner.duration = item.duration;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
