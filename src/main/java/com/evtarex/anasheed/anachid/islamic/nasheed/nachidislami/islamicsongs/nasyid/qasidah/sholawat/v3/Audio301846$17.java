/*
 * Shows track details for one AudioItem when track info arrives. It closes dialog 3, fills the
 * activity's trackInfo fields from the result, or blanks artist, album and year when the result is
 * null, then formats the text and shows dialog 2.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301846$17 implements TrackInfoListener {
    final Audio301846 audio;
    final AudioItem item;

    Audio301846$17(Audio301846 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.dismissDialogSafe();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, so a value left from an earlier stream is never
        // shown for this item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.formatTrackInfo();
        audio.showingTrackInfo = true;
        audio.applyBackgroundToDialog();
        // Every field is set and formatted before showDialog(2), so the dialog shows this item's
        // text.
        audio.showDialog(2);
    }
}
