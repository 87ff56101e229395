/*
 * When an item's track info has loaded, fills the outer Audio301858's trackInfo fields and then
 * shows the dialog with id 2, after removing the one with id 3. Title and description always come
 * from the item. Artist, album and year come from track_info, or are blanked when it is null. The
 * shoutcast field is always cleared.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301858$17 implements TrackInfoListener {
    final AudioItem val$item;
    final Audio301858 this$0;

    Audio301858$17(final Audio301858 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo track_info) {
        this.this$0.removeDialog(3);
        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah
            .sholawat.v3.Audio301858.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null track_info still opens the dialog, only with empty artist, album and year.
        if (track_info != null) {
            this.this$0.trackInfoArtist = track_info.artist;
            this.this$0.trackInfoAlbum = track_info.album;
            this.this$0.trackInfoYear = track_info.year;
        }
        else {
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoArtist = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah
            .sholawat.v3.Audio301858.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah
            .sholawat.v3.Audio301858.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
