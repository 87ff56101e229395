/*
 * Receives the result of a metadata download for one AudioItem: on success it passes the Shoutcast
 * info to the activity to show, and for error codes -3 and -1 it keeps the returned HTML on the
 * activity.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301846$16 implements RemoteMetadataTask.DownloadListener {
    final Audio301846 audio;
    final AudioItem item;

    Audio301846$16(Audio301846 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onResult(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override public final void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                // Other error codes leave lastBadHtml as it was.
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
