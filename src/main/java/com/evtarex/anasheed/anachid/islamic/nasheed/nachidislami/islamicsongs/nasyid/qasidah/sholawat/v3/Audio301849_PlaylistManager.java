package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome with a broadcast. Each status change is also written to shared
 * preferences, so other components can poll progress through the static helpers.
 */
public class Audio301849_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager";

    /**
     * Action and broadcast names must match the callers' intents and the receivers' filters
     * exactly. Every broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301849.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, and callers must use these exact
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives this service instance. It is replaced on every successful
     * load or expansion, always before the matching broadcast is sent.
     */
    private static volatile Playlist sCurrentPlaylist;
    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;

    public Audio301849_PlaylistManager() {
        super("Audio301849_PlaylistManager");
    }

    /**
     * Returns the current playlist held in memory.
     *
     * @return The current in-memory playlist or null if none exists.
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Indicates whether the PlaylistManager is currently expanding the current in-memory playlist.
     *
     * @param contextWrapper A ContextWrapper.
     * @return (boolean) True if the PlaylistManager is currently expanding the current in-memory playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the PlaylistManager is currently loading or expanding a playlist.
     *
     * @param contextWrapper A ContextWrapper.
     * @return (boolean) True if the PlaylistManager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the PlaylistManager is currently saving or expanding a playlist.
     *
     * @param contextWrapper A ContextWrapper.
     * @return (boolean) True if the PlaylistManager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads and returns the current PlaylistManager status.
     *
     * @param contextWrapper A ContextWrapper.
     * @return The current PlaylistManager status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The stored value must be a PlaylistStatus constant name, because valueOf throws
            // IllegalArgumentException for any other string. Renaming a constant therefore breaks
            // reading a status stored under the old name.
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets an in-memory playlist.
     *
     * @param playlist A Playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Loads are cancelled on destroy, but a store is left running while the status is SAVING.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isActive() || store.isPending()) {
                store.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isActive() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This is 86,400,000 ms. The product is computed in int before widening to long,
                // so a span over about 24 days would overflow. For example, 30 days is
                // 2,592,000,000. Use a long literal if lengthening it.
                final long defaultMax = 1000 * 60 * 60 * 24;  // in milliseconds, this is 24 hours
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMax);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over a result. Even a playlist that did load
                    // is discarded and reported as an error with status CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // The active load/expand was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Load was successful
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Load failed
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // No filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename here is null or empty. broadcastError omits the filename extra
                    // when it is null.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the currently loaded playlist
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                Playlist currentPlaylist = null;
                String originalPlaylistId = null;
                String filenameToSave = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                filesResId = titlesResId = descriptionsResId = trackTypesResId = 0;
                setStatus(PlaylistStatus.EXPANDING);
                currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Kept separately so error broadcasts name the playlist that was being
                    // expanded.
                    originalPlaylistId = currentPlaylist.id;
                    // Every resource ID defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four IDs.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test. In that case savePlaylist later
                    // rejects it and reports ERROR_SAVING.
                    if (!"".equals(filenameToSave)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        // The active load/expand was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // We have a playlist loaded in memory
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id and name of the current one. The
                            // source, flags, version and items are copied across below.
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (builder != null) {
                                // Pull the data from our current playlist and the track resources
                                // into the builder, then build the expanded playlist.
                                String[] persistentIds = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.source = currentPlaylist.source;
                                builder.flags = currentPlaylist.flags;
                                builder.version = currentPlaylist.version;
                                builder.items = currentPlaylist.items;
                                playlist = builder.withArrays(persistentIds, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // The builder may be cancelled from the main thread while it builds. That
                    // outcome takes precedence over a non-null result.
                    if (builder != null && builder.isCancelled()) {
                        // The active load/expand was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        // Expansion was successful
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist becomes current and is broadcast before saving
                        // starts. The status then moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING.
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameToSave);
                        }
                    } else {
                        // Expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No playlist is loaded in memory
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time and would only see it after the current work had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist with the given filename.
     *
     * @param filename  (String) The playlist to load.
     * @param maxAgeMillis (long) The maximum playlist age
     * @return playlist (Playlist) The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Attempt to load the currently-saved playlist
        Playlist playlist = null;
        // Assigned to the field before loading so that a cancel arriving mid-load can reach this
        // store.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Current timestamp
                long now = System.currentTimeMillis();

                // Do the load
                store.open(this, filename);

                // A cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING,
                // and both return null. The
                // age below is measured from a time taken before the load, so the load's own
                // duration is not counted.
                if (!store.isCancelled() && !store.isCorrupt()) {
                    // Get the age of this playlist and if it's too old, mark it as stale.
                    // Otherwise, if it's still fresh, extract it from the PlaylistStore
                    // container.
                    long playlistAgeMillis = now - store.lastModified;
                    // A maxAgeMillis of zero or less disables the age limit. Otherwise && binds
                    // before ||, so the age must lie in [0, maxAgeMillis], and a timestamp in the
                    // future counts as stale. For example, with now at 10,000, a timestamp of
                    // 4,000 and a max of 5,000, the age is 6,000 and the status is STALE.
                    if (maxAgeMillis <= 0 || playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                // This is caught ahead of IOException because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a playlist under the given filename.
     *
     * @param filename (String) The filename to which the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any path that does not return after a successful save falls through to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                // The store field now holds this save store, so a cancel acts on it. onDestroy
                // leaves it alone while the status is SAVING.
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Let the calling activity know that the playlist has been persisted
                // to disk.
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update the current status of the PlaylistManager app.
     *
     * @param status (PlaylistStatus) The new status of the PlaylistManager app.
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the new status is stored before any following
        // broadcast, and receivers calling readStatus see it.
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the fact that a playlist has been loaded from disk.
     *
     * @param playlist (Playlist) The loaded playlist.
     * @param filename (String) The playlist filename.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers calling getCurrentPlaylist get this playlist.
            sCurrentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that a playlist could not be loaded, along with the current status.
     *
     * @param filename (String) The playlist filename.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells the receiver why the load produced nothing: STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast the fact that the playlist has been expanded.
     *
     * @param playlist (Playlist) The expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sCurrentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an error that occurred during an attempt to load, expand or save a playlist.
     *
     * @param filename (String) The playlist filename.
     * @param playlistId (String) The original playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at call time, so callers set the error status first. The filename and
        // playlist ID extras are optional and may be absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
