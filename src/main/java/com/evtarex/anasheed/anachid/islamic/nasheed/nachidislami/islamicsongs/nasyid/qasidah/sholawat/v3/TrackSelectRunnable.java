package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackSelectRunnable implements Runnable
{
    final Audio301844 audio;
    final AudioItem item;

    TrackSelectRunnable(Audio301844 screen, AudioItem audioItem)
    {
        this.audio = screen;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // This is the same setup as TrackInfoRequestListener but with no metadata lookup.
        // The pending request is cleared here before the track fields are filled.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
