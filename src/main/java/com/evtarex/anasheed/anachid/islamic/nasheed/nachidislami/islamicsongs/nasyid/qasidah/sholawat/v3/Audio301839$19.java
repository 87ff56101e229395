/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner
 * as context.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class Audio301839$19 implements Runnable {
	final Audio301839 owner;

	Audio301839$19(final Audio301839 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}
}
