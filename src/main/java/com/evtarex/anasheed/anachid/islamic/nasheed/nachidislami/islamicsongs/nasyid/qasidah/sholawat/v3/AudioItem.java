package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: its texts, where its audio is, and what kind of track it is. */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from; the names are the values of the track-type arrays. */
    public enum TrackType {
        /** A file shipped in the app's assets. */
        ASSET,
        /** A file on a web server, which can be downloaded. */
        REMOTE_FILE,
        /** A live stream, which has no end and can't be downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by a track-type array value, such as "asset" or "live_stream". */
        public static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    /** The track's length as shown to the user; "" when unknown. */
    public String duration = "";
    /** The file name of the track's album art; "" when it has none. */
    public String albumArtFilename = "";
    public String uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /** A track whose uri others can open too, so sharing it hands on the uri. */
    public boolean isShareable() {
        return !isAsset();
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(duration);
        out.writeString(albumArtFilename);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.duration = in.readString();
            item.albumArtFilename = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
