package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * Forwards shoutcast info for item to the owner; on error it keeps the message only for codes -3
 * and -1.
 */
final class Audio301845$16 implements RemoteMetadataTask.DownloadListener {
    final Audio301845 owner;
    final AudioItem item;

    Audio301845$16(Audio301845 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Audio301845.access$3100(owner, item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Any other error code leaves errorMessage unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                owner.errorMessage = message;
                return;
        }
    }
}
