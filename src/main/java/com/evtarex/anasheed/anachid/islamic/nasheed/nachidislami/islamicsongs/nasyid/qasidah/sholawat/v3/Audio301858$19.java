/*
 * Removes the dialog with id 3 and shows the unable_to_get_track_info message as a long toast; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class Audio301858$19 implements Runnable {
    final Audio301858 this$0;

    Audio301858$19(final Audio301858 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
