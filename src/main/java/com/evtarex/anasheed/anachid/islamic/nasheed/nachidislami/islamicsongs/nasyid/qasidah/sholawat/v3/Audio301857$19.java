package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

/**
 * Removes the pending dialog and tells the user that the track info could not be retrieved
 */
final class Audio301857$19 implements Runnable {

	final Audio301857 owner;

    Audio301857$19(Audio301857 audio301857) {
        owner = audio301857;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it does not stay open behind the failure message.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
