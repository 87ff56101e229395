/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class Audio301846$19 implements Runnable {
    final Audio301846 audio;

    Audio301846$19(Audio301846 audio) {
        this.audio = audio;
    }

    @Override public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
