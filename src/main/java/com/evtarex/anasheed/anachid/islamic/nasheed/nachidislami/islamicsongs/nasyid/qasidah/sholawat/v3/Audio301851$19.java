package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class Audio301851$19
    implements Runnable
{

    final Audio301851 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the message appears. A duration of 1 equals
        // Toast.LENGTH_LONG.
        Toast.makeText(this$0, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.unable_to_get_track_info, 1).show();
    }

    Audio301851$19(Audio301851 audio301851)
    {
        this$0 = audio301851;
    }
}
