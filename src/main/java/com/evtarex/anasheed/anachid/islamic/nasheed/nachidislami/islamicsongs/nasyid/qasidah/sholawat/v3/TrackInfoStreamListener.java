package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class TrackInfoStreamListener implements MetadataCallbackListener
{
    final Audio301844 audio;
    final AudioItem item;

    TrackInfoStreamListener(Audio301844 screen, AudioItem audioItem)
    {
        this.audio = screen;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(String html, ShoutcastInfo shoutcastInfo)
    {
        // A non-null html is the stream whose status page could not be read. It is kept on the
        // audio object, so the next request for that stream shows its info without a fetch.
        if (html != null)
        {
            audio.lastBadHtml = html;
        }
        this.audio.showTrackInfo(item, shoutcastInfo);
    }
}
