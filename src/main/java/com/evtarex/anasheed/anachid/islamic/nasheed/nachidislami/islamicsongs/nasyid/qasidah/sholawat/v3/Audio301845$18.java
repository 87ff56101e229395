package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301845$18 implements Runnable {
    final Audio301845 owner;
    final AudioItem item;

    Audio301845$18(Audio301845 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no track info is available: only title and duration are kept. Unlike the
        // listener version, updateTrackInfoViews runs before the fields are filled and before
        // showingTrackInfo is set.
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.genre = "";
        owner.trackInfoYear = "";
        owner.duration = item.duration;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
