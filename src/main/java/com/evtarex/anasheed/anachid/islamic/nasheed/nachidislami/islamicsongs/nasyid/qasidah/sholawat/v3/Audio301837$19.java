/*
 * Removes Audio301837's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class Audio301837$19 implements Runnable {

	final Audio301837 this$0;

	Audio301837$19(Audio301837 wa) {
		this.this$0 = wa;
	}

	@Override
	final public void run() {
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
