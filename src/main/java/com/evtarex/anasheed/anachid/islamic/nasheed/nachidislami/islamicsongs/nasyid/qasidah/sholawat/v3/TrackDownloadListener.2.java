package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackDownloadListener implements DownloadListener
{
    final Audio301844 audio;
    final AudioItem item;

    TrackDownloadListener(Audio301844 v301844, AudioItem audioItem)
    {
        this.audio = v301844;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastInfo)
    {
        this.audio.onTrackDownloadSuccess(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message on the audio object. All other codes are
        // ignored.
        switch (i)
        {
        case -3:
        case -1:
            audio.errorMessage = s;
            return;
        default:
            return;
        }
    }
}
