package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

/**
 * Removes the loading dialog and tells the user the track info could not be fetched.
 */
final class Audio301855$19 implements Runnable {
	
	final Audio301855 audio;
	
	Audio301855$19(Audio301855 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3, the same loading dialog the track info paths remove.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
