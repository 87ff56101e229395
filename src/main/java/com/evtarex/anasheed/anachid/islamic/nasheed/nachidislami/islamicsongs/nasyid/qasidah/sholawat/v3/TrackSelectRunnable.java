package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackSelectRunnable implements Runnable
{
    final Audio301844 audio;
    final AudioItem item;

    TrackSelectRunnable(Audio301844 v301844, AudioItem audioItem)
    {
        this.audio = v301844;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // This is the same setup as TrackInfoRequestListener but with no metadata lookup.
        // onInitPlayer runs here before the track fields are filled.
        this.audio.removeDialog(3);
        this.audio.onInitPlayerData();
        this.audio.onInitPlayer();
        this.audio.trackTitle = item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = item.description;
        this.audio.onInitLinks();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
