package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Fallback display: only title and description come from the item, and every other track info
 * field is blank.
 */
final class Audio301849$18 implements Runnable {
  final Audio301849 val$activity;
  final AudioItem val$item;

  Audio301849$18(Audio301849 audio301849, AudioItem audioitem) {
    this.val$activity = audio301849;
    this.val$item = audioitem;
  }

  @Override
  public final void run() {
    val$activity.removeDialog(3);

    val$activity.hideRefreshSpinner();
    val$activity.updateTrackInfoViews();

    val$activity.trackInfoTitle = val$item.title;
    val$activity.trackInfoArtist = "";
    val$activity.trackInfoAlbum = "";
    val$activity.trackInfoYear = "";
    val$activity.trackInfoShoutcast = "";
    val$activity.trackInfoDescription = val$item.description;

    val$activity.populateTrackInfo();

    val$activity.showingTrackInfo = true;

    val$activity.showDialog(2);
  }
}
