package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

final class Audio301849$19 implements Runnable {
  final Audio301849 val$activity;

  Audio301849$19(Audio301849 audio301849) {
    this.val$activity = audio301849;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the toast reports that track info could not be fetched.
    val$activity.removeDialog(3);

    Toast.makeText(val$activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
