/*
 * Listens for one HTML download started by Audio301858 for a given item. A completed result is
 * passed, together with that item, to Audio301858.access$3100. On failure, the failing text may be
 * kept in the outer object's lastBadHtml field.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

final class Audio301858$16 implements com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.HtmlDownloader.DownloadListener {
    final com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioItem val$item;
    final com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858 this$0;
    
    Audio301858$16(final com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858 this$0, final com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onComplete(final com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.DownloadResult downloadResult) {
        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah
            .sholawat.v3.Audio301858.access$3100(this.this$0, this.val$item, downloadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the text; any other code is ignored, so lastBadHtml keeps its
        // earlier value.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            }
            default:
                break;
        }
    }
}
