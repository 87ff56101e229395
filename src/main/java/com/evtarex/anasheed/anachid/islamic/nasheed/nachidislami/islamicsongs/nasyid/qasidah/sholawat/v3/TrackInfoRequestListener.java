/*
 * When onTrackInfo fires, closes dialog 3 and fills the screen's trackInfo fields from the item's
 * title and description and from the lookup's artist, album and year. It then clears the shoutcast
 * text and scroll position and the pending request, and opens dialog 2 only after every field is
 * set.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackInfoRequestListener implements TrackInfoListener
{
    final Audio301844 audio;
    final AudioItem item;

    TrackInfoRequestListener(Audio301844 screen, AudioItem audioItem)
    {
        this.audio = screen;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2; artist, album and year are blanked so values kept
        // from an earlier track are not shown.
        if(trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        // The fields are set, and showingTrackInfo marked, before the pending request is cleared.
        // TrackSelectRunnable clears it earlier.
        this.audio.showingTrackInfo = true;
        this.audio.metadataTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
