package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackInfoRequestListener implements TrackInfoListener
{
    final Audio301844 audio;
    final AudioItem item;

    TrackInfoRequestListener(Audio301844 v301844, AudioItem audioItem)
    {
        this.audio = v301844;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.onInitPlayerData();
        this.audio.trackTitle = item.title;
        // Without track info, artist, album and year are blanked so that values from a previous
        // track do not remain.
        if(trackInfo != null)
        {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else
        {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackDescription = item.description;
        this.audio.onInitLinks();
        // The fields and links are set, and trackInfoReady marked, before onInitPlayer runs.
        // TrackSelectRunnable calls onInitPlayer earlier.
        this.audio.trackInfoReady = true;
        this.audio.onInitPlayer();
        this.audio.showDialog(2);
    }
}
