/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast empty. It removes the dialog with id 3 first.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301858$18 implements Runnable {
    final AudioItem val$item;
    final Audio301858 this$0;

    Audio301858$18(final Audio301858 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah
            .sholawat.v3.Audio301858.access$5100(this.this$0);
        // Unlike the listener in Audio301858$17, access$5300 runs here before the fields are
        // filled and before showingTrackInfo is set.
        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah
            .sholawat.v3.Audio301858.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah
            .sholawat.v3.Audio301858.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
