/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class Audio301842$19 implements Runnable {

	final Audio301842 owner;

	Audio301842$19(Audio301842 class1) {
		owner = class1;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
