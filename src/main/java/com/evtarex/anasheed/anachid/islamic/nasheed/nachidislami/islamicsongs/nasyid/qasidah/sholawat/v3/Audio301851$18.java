package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Same outcome as Audio301851$17 with no track info. The one difference is that
 * updateTrackInfoViews runs before the header and info fields are set rather than after.
 */
final class Audio301851$18
    implements Runnable
{

    final Audio301851 this$0;
    final AudioItem val$ai;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.updateTrackInfoViews();
        this$0.mTrackArtistHeader = val$ai.artist;
        this$0.trackInfoTitle = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoArtist = "";
        this$0.mAlbumArt = "";
        this$0.mAlbumArtFilename = val$ai.albumArtFilename;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio301851$18(Audio301851 audio301851, AudioItem audioitem)
    {
        this$0 = audio301851;
        val$ai = audioitem;
    }
}
