package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Download listener bound to one AudioItem. The finished result is forwarded together with that
 * item to access$3100.
 */
final class Audio301851$16
    implements Downloader.DownloadListener
{

    final Audio301851 this$0;
    final AudioItem val$ai;

    @Override
    public final void downloadFinished(DownloadResult downloadresult)
    {
        Audio301851.access$3100(this$0, val$ai, downloadresult);
    }

    @Override
    public final void downloadUpdate(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only codes -3 and -1 update the status text, and every other code is ignored.
        case -3: 
        case -1: 
            this$0.mDownloadStatusText = s;
            return;
        }
    }

    Audio301851$16(Audio301851 audio301851, AudioItem audioitem)
    {
        this$0 = audio301851;
        val$ai = audioitem;
    }
}
