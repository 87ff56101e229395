package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle mode and a repeat mode. The screens
 * and the audio service move the current track; the playlist managers build, save and load it.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        /** The tracks have been shuffled once and are played in that order. */
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the playlist moves on: a press of next, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** Who made the playlist. */
    public enum PlaylistSource {
        /** Built by the app from the screen's track arrays. */
        AUTOMATIC
    }

    /** Held while any playlist's current track or order changes; see syncState. */
    private static final Object LOCK = new Object();

    /** The playlist key, e.g. "Audio301831/playlist_785340_592877_301831". */
    public String id;
    public String name;
    public PlaylistSource source;
    public int flags;
    public int version;
    /** Settings kept with the playlist and carried over when it is expanded again. */
    public String items;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The class name of the screen the playlist belongs to. */
    public String activityName;
    /** The assets sub-folder of the asset tracks: the part of the key before '/'. */
    public String folder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> tracks;
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash >= 0 ? id.substring(0, slash) : "";
    }

    /**
     * Waits until no playlist is being changed on another thread (the service moving to the next
     * track, a shuffle) and makes those changes visible to the caller.
     */
    public static void syncState() {
        synchronized (LOCK) {
            // Entering the lock is the work: it waits for the change and publishes it.
        }
    }

    /**
     * Whether the playlist of these arrays has tracks that do not ship with the app (remote files
     * or live streams). Such a playlist is built by the playlist manager, saved, and reloaded
     * while fresh; one of assets only is built by the screen itself.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** The same playlist (the same key), whatever its order or current track. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        return isSamePlaylist(other) && isSameOrder(other);
    }

    /** The same tracks in the same order. */
    public boolean isSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).isSameTrack(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return tracks.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        synchronized (LOCK) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the tracks in a new random order; the current track stays the current one. */
    public void shuffle() {
        synchronized (LOCK) {
            AudioItem current = getCurrentItem();
            Collections.shuffle(tracks);
            if (current != null) {
                currentIndex = tracks.indexOf(current);
            }
        }
    }

    /** The track before; before the first, the last under ALL_TRACKS, else the first. */
    public void previous() {
        synchronized (LOCK) {
            int index = currentIndex - 1;
            if (index < 0) {
                index = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
            }
            currentIndex = isValidIndex(index) ? index : -1;
        }
    }

    /**
     * The track after; past the last, the first under ALL_TRACKS, else none (-1). At the end of
     * a track under ONE_TRACK, the same track again.
     */
    public void next(AdvanceReason reason) {
        synchronized (LOCK) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
                return;
            }
            int index = currentIndex + 1;
            if (index >= tracks.size()) {
                index = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
            }
            currentIndex = isValidIndex(index) ? index : -1;
        }
    }

    /**
     * Builds a playlist: from a screen (a Context, then name, modes and addTracks), or in a
     * playlist manager from the key and name of the playlist it expands, then withArrays.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public PlaylistSource source;
        public int flags;
        public int version;
        public String items;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityName;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** The playlist's key goes into name (the id is taken from it). */
        public PlaylistBuilder(Context context) {
            activityName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four string arrays: files, titles, descriptions, types. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return withArrays(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per file, with the title, description and type at the same index. */
        public PlaylistBuilder withArrays(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        public Playlist build() {
            started = true;
            Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<AudioItem>(tracks));
            playlist.source = source;
            playlist.flags = flags;
            playlist.version = version;
            playlist.items = items;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityName = activityName;
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Adding tracks and not yet built. */
        public boolean isActive() {
            return started && !finished;
        }

        /** Nothing added or built yet. */
        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. For a load: open,
     * then (when neither cancelled nor corrupt) read. For a save: the playlist given, then write.
     */
    public static class PlaylistStore {
        public enum CancelState {
            NONE,
            CANCELLED
        }

        /** When the file opened was last written, in System.currentTimeMillis() terms. */
        public long lastModified;
        public volatile CancelState cancelState = CancelState.NONE;

        private Playlist playlist;
        private JSONObject json;
        private boolean corrupt;
        private volatile boolean started;
        private volatile boolean active;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException. Stops early when cancelled.
         * A file that is not a playlist leaves the store corrupt.
         */
        public void open(Context context, String filename) throws IOException {
            started = true;
            active = true;
            try {
                InputStream in = context.openFileInput(filename);
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        content.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    try {
                        json = new JSONObject(content.toString("UTF-8"));
                    } catch (JSONException e) {
                        corrupt = true;
                    }
                }
            } finally {
                active = false;
            }
        }

        /** The playlist of the file opened. */
        public Playlist read(Context context) throws IOException {
            try {
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
                builder.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                builder.flags = json.optInt("flags");
                builder.version = json.optInt("version");
                builder.items = json.optString("items", null);
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.activityName = json.optString("activityName", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    builder.tracks.add(item);
                }
                Playlist loaded = builder.build();
                loaded.currentIndex = json.optInt("currentIndex", -1);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist given over any file of that name. */
        public void write(Context context, String filename) throws IOException {
            started = true;
            active = true;
            try {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();
                try {
                    out.put("id", playlist.id);
                    out.put("name", playlist.name);
                    out.put("source", playlist.source != null ? playlist.source.name() : null);
                    out.put("flags", playlist.flags);
                    out.put("version", playlist.version);
                    out.put("items", playlist.items);
                    out.put("shuffleMode", playlist.shuffleMode.name());
                    out.put("repeatMode", playlist.repeatMode.name());
                    out.put("activityName", playlist.activityName);
                    out.put("currentIndex", playlist.currentIndex);
                    for (AudioItem item : playlist.tracks) {
                        JSONObject track = new JSONObject();
                        track.put("uri", item.uri);
                        track.put("title", item.title);
                        track.put("description", item.description);
                        track.put("type", item.trackType.name());
                        track.put("artist", item.artist);
                        track.put("album", item.album);
                        track.put("year", item.year);
                        tracks.put(track);
                    }
                    out.put("tracks", tracks);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } finally {
                active = false;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        /** The file opened held no playlist. */
        public boolean isCorrupt() {
            return corrupt;
        }

        /** Opening or writing. */
        public boolean isActive() {
            return active;
        }

        /** Not yet opened or written. */
        public boolean isPending() {
            return !started;
        }
    }
}
