/*
 * Closes dialog 3 on the Audio301844 screen and shows a long toast with the
 * unable_to_get_track_info string; Toast needs a Looper thread, so run this on the UI thread.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio301844 audio;

    TrackInfoErrorRunnable(Audio301844 screen)
    {
        this.audio = screen;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
