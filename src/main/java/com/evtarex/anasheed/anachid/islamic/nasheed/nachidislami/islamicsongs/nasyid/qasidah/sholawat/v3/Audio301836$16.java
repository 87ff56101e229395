/*
 * Download listener bound to one AudioItem: a result is passed with that item to
 * Audio301836.access$3100, and a status text is stored in outer.statusText only when its code is
 * -1 or -3.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301836$16 implements DownloadCallbacks.DownloadListener {
    final Audio301836 outer;
    final AudioItem item;

    Audio301836$16(Audio301836 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio301836.access$3100(outer, item, downloadResult);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -1 || i == -3) {
            outer.statusText = s;
        }
    }
}
