/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 * It touches the UI, so it must run on the main thread.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio301833 owner;
	
	TrackInfoErrorTask(Audio301833 context) {
		owner = context;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
