/*
 * Shows the track details dialog for one AudioItem with only its title and description, clearing
 * artist, album, year and Shoutcast text. It applies the dialog background before filling the
 * fields.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301846$18 implements Runnable {
    final Audio301846 audio;
    final AudioItem item;

    Audio301846$18(Audio301846 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void run() {
        audio.removeDialog(3);
        audio.dismissDialogSafe();
        audio.applyBackgroundToDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.formatTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
