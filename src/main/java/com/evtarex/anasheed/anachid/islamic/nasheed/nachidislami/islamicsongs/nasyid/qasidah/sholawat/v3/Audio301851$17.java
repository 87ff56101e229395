package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301851$17
    implements TrackInfoListener
{

    final Audio301851 this$0;
    final AudioItem val$ai;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed here, before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.mTrackArtistHeader = val$ai.artist;
        // With no track info, the fields are reset to empty strings so nothing from a previous
        // track remains.
        if (trackinfo != null)
        {
            this$0.trackInfoTitle = trackinfo.track;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoArtist = trackinfo.artist;
        } else
        {
            this$0.trackInfoTitle = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoArtist = "";
        }
        // Album art is cleared in both cases, and only its filename comes from the item.
        this$0.mAlbumArt = "";
        this$0.mAlbumArtFilename = val$ai.albumArtFilename;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoViews();
        this$0.showDialog(2);
    }

    Audio301851$17(Audio301851 audio301851, AudioItem audioitem)
    {
        this$0 = audio301851;
        val$ai = audioitem;
    }
}
