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
        // after hasInfo is set.
        owner.removeDialog(3);
        Audio301845.access$5100(owner);
        owner.title = item.title;
        if (trackinfo != null) {
            owner.artist = trackinfo.artist;
            owner.album = trackinfo.album;
            owner.genre = trackinfo.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.year = "";
        owner.duration = item.duration;
        Audio301845.access$4900(owner);
        owner.hasInfo = true;
        Audio301845.access$5300(owner);
        owner.showDialog(2);
    }
}
