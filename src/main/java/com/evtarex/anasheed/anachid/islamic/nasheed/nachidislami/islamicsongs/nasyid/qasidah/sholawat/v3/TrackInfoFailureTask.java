/*
 * Runnable that, when run, removes the activity's track-info progress dialog and shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio301838 activity;

	TrackInfoFailureTask(Audio301838 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioScreen.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
