package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Stream status listener bound to one AudioItem. The result is forwarded together with that item
 * to showTrackInfo.
 */
final class Audio301851$16
    implements MetadataCallbackListener
{

    final Audio301851 this$0;
    final AudioItem val$ai;

    @Override
    public final void onMetadataRetrieved(String s, ShoutcastInfo shoutcastinfo)
    {
        // Only a status page that could not be read is kept in lastBadHtml.
        if (s != null)
        {
            this$0.lastBadHtml = s;
        }
        this$0.showTrackInfo(val$ai, shoutcastinfo);
    }

    Audio301851$16(Audio301851 audio301851, AudioItem audioitem)
    {
        this$0 = audio301851;
        val$ai = audioitem;
    }
}
