package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301849$16 implements MetadataCallbackListener {
  final Audio301849 val$activity;
  final AudioItem val$item;

  Audio301849$16(Audio301849 audio301849, AudioItem audioitem) {
    this.val$activity = audio301849;
    this.val$item = audioitem;
  }

  @Override
  public final void onMetadataRetrieved(String html, ShoutcastInfo shoutcastinfo) {
    // A status page that could not be read keeps the stream's URL on the activity.
    if (html != null) {
      val$activity.lastBadHtml = html;
    }
    val$activity.showTrackInfo(val$item, shoutcastinfo);
  }
}
