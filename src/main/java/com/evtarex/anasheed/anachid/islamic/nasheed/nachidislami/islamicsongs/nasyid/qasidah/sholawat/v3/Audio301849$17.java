package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301849$17 implements TrackInfoListener {
  final Audio301849 val$activity;
  final AudioItem val$item;

  Audio301849$17(Audio301849 audio301849, AudioItem audioitem) {
    this.val$activity = audio301849;
    this.val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed first, so only dialog 2 is open once the fields are filled in.
    val$activity.removeDialog(3);

    val$activity.hideRefreshSpinner();

    val$activity.trackInfoTitle = val$item.title;
    // A null trackinfo gives empty artist, album and year rather than leaving the previous track's
    // values.
    if (trackinfo != null) {
      val$activity.trackInfoArtist = trackinfo.artist;
      val$activity.trackInfoAlbum = trackinfo.album;
      val$activity.trackInfoYear = trackinfo.year;
    } else {
      val$activity.trackInfoArtist = "";
      val$activity.trackInfoAlbum = "";
      val$activity.trackInfoYear = "";
    }
    val$activity.trackInfoShoutcast = "";
    val$activity.trackInfoDescription = val$item.description;

    val$activity.populateTrackInfo();

    val$activity.showingTrackInfo = true;
    val$activity.updateTrackInfoViews();
    val$activity.showDialog(2);
  }
}
