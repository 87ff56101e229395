/*
 * Keeps each track uri's cache entry (state, cached flag, file path, progress) in insertion order.
 * The entries are saved in two forms: a DataOutputStream format for the index file and a Parcel
 * for intents. Both must list the fields in the same order as their readers. Setters create an
 * entry on first use. Getters never do; for an unknown uri they answer from CacheItem.empty().
 * Only a real status change reaches the listener.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The audio cache index: track uri to CacheItem. Parcelled and stored whole; the listener is not. */
public class AudioCacheMap implements CacheHelper, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order makes write followed by read, or a parcel round trip, give back the entries
     * in the same order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not saved by write or writeToParcel, so a map read back has no listener until setListener is
     * called.
     */
    private CacheListener listener;

    /** The item of a uri, made on first use. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Looking up an unknown uri adds nothing, so containsItem stays false for it.
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The app's own folder on external storage, which it may write without a permission. */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheState status) {
        // Progress is stored before the status, so a listener that reads the item on the status
        // change sees the new progress.
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        final CacheItem item = item(uri);
        // Setting the same status twice notifies once. A null listener only skips the call; the
        // state is still stored.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setFlag(String uri, boolean flag) {
        item(uri).cached = flag;
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    /** The uri's hash keeps files of the same name from different places apart. */
    @Override
    public String createPath(String uri) {
        // For a uri with no path segment, name is null and the file becomes "<hex>_track". For
        // ".../song.mp3" it becomes "<hex>_song.mp3". toHexString of a negative hash gives its
        // two's-complement digits with no minus sign.
        final String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCacheFolder(),
                Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "track")).getPath();
    }

    /** Writes the index to the cache index file. */
    void write(DataOutputStream out) throws IOException {
        // Layout: entry count, then for each entry its key, state name, cached flag, path and
        // progress, in that order. read depends on exactly this sequence.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /** Reads an index written by write. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map. A repeated key reuses its entry, so the
        // later record wins.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readUTF());
            // An unknown name throws IllegalArgumentException, which AudioCacheLoader reports as
            // an error.
            item.state = CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            // The boolean goes as an int, 1 or 0, and createFromParcel reads any non-zero value as
            // true.
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.item(in.readString());
                item.state = CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
