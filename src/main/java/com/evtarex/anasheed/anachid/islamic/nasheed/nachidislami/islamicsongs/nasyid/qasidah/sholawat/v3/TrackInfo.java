package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file lacks is "". */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    /** The track's title tag. */
    public final String track;

    /** The tags of the file the retriever's data source is set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        track = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
