/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, without filling
 * any info fields.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class Audio301836$19 implements Runnable {
    final Audio301836 outer;

    Audio301836$19(Audio301836 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
