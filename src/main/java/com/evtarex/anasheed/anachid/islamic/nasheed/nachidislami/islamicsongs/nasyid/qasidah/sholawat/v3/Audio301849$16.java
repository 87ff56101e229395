package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301849$16 implements RemoteMetadataTask.DownloadListener {
  final Audio301849 val$activity;
  final AudioItem val$item;

  Audio301849$16(Audio301849 audio301849, AudioItem audioitem) {
    this.val$activity = audio301849;
    this.val$item = audioitem;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastinfo) {
    Audio301849.showTrackInfo(val$activity, val$item, shoutcastinfo);
  }

  @Override
  public final void onError(String html, int code) {
    // Codes -3 and -1 both keep the returned HTML on the activity. Every other error code is
    // ignored.
    switch (code) {
      case -3:
        // fall through

      case -1:
        val$activity.lastBadHtml = html;
        break;

      default:
        break;
    }
  }
}
