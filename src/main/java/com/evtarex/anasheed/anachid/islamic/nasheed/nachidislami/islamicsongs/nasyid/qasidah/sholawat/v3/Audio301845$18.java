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
        // listener version, access$5300 runs before the fields are filled and before hasInfo is
        // set.
        owner.removeDialog(3);
        Audio301845.access$5100(owner);
        Audio301845.access$5300(owner);
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.year = "";
        owner.duration = item.duration;
        Audio301845.access$4900(owner);
        owner.hasInfo = true;
        owner.showDialog(2);
    }
}
