/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent's action. Each step records a PlaylistStatus in a field
 * and in SharedPreferences, so static helpers such as isLoading can read it from any context, and
 * each outcome is reported by broadcast. The playlist produced by a load or expand is kept in a
 * static field that outlives the service instance, and EXPAND and SAVE take their input from it,
 * so a LOAD must succeed first. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the running store or builder and the cancelled field that onHandleIntent checks
 * afterwards.
 */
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
 * IntentService that loads, expands and saves Playlists in the background. After each
 * operation, it broadcasts an appropriate Intent so the caller knows what happened.
 */
public class Audio301854_PlaylistManager extends IntentService {

    /**
     * Static so the playlist survives after the IntentService stops itself once its queue is
     * empty; it is null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static volatile Playlist loadedPlaylist = null;

    /**
     * Store of the latest load or save; each call replaces it, and the main thread sets its
     * cancelState from onStartCommand or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder from the latest EXPAND; it stays set after that intent ends, so a later LOAD on this
     * instance also treats a cancelled builder as a cancelled load.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status set on this instance, starting as UNKNOWN; broadcasts read it rather than the
     * preferences, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set true by a CANCEL in onStartCommand and not reset here, so every later LOAD or EXPAND
     * handled by this same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name given to the superclass names its worker thread.
     */
    public Audio301854_PlaylistManager() {
        super("Audio301854_PlaylistManager");
    }

    /**
     * Loads the Playlist from the specified file.
     *
     * @param filename Filename of the Playlist.
     * @param maxAgeMillis If > 0, the maximum age of the file in milliseconds.
     * @return Playlist. Null if file was not loaded.
     */
    private Playlist loadPlaylist(final String filename,
                                              final long maxAgeMillis) {
        // Stays null unless the file opens, passes the age test and is read.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the load rather than
                // after opening.
                final long now = System.currentTimeMillis();
                // A missing file throws FileNotFoundException and ends as NOT_FOUND; any other
                // IOException from open or read ends as ERROR_LOADING.
                loader.open(this, filename);
                        // A cancel leaves the status at LOADING, a failure sets ERROR_LOADING, and null
                        // is returned. onHandleIntent then reports either cancellation or PLAYLIST_NOT_LOADED.
                        if (loader.isCancelled() || loader.isCorrupt()) {
                    // cancelled or failed, nothing was loaded
                    if (loader.isCorrupt()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                // see if file is too old
                else {
                    // With the default 86400000 ms and a file modified 3600000 ms ago, elapsed is
                    // 3600000 and the file is FRESH; at 90000000 ms it is STALE. A modification
                    // time later than now gives a negative elapsed, which also counts as STALE
                    // when a limit applies.
                    final long elapsedMillis = now - loader.lastModified;
                    // A maxAgeMillis of zero or less turns the age test off, so any file that
                    // opened is read.
                    if (maxAgeMillis <= 0
                            || (elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis)) {
                        // file was loaded
                        playlist = loader.read(this);
                        // FRESH is set only after read returns; if read throws, the catch sets
                        // ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the static reference itself, null until a playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Status is persisted so other components can query it through getStatus. commit() writes
     * synchronously, so the value is stored before any broadcast that follows. The preference file
     * name must match the one in getStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast take
        // the STATUS extra from it.
        status = newStatus;
        final SharedPreferences preferences = this.getSharedPreferences(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getStatus turns it back with valueOf.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it answers even when no service instance is running and
     * reports the last status written. Returns UNKNOWN when nothing was stored; a stored string
     * that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set the currently loaded Playlist.
     *
     * @param playlist The Playlist to set as loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Only replaces the static reference; no status change or broadcast follows.
        loadedPlaylist = playlist;
    }

    /**
     * Saves the Playlist under the given filename.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to save it under.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Save the Playlist if it isn't null or an empty string.
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null playlist, as when SAVE arrives before any load, or a null or empty filename
            // ends as ERROR_SAVING; the error broadcast omits FILENAME when filename is null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // With SAVING set, onDestroy leaves this store uncancelled; a CANCEL through
            // onStartCommand still flags it.
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces any load store, so a later cancel reaches this save.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // Initialize the broadcast Intent
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is recorded only when write returns without throwing, and before the
                    // broadcast, so receivers calling getStatus see it.
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Extra keys use the PlaylistManager.extra prefix, which differs from the
                    // Audio301854.PlaylistManager prefix of the actions, so receivers must use
                    // these exact strings.
                    broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
                    // Broadcast the Intent
                    this.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The error broadcast after a failed write carries ERROR_SAVING in STATUS.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the ERROR broadcast used for every failure and cancellation here; STATUS comes from
     * the status field, so callers set the status first, and FILENAME and PLAYLIST_ID are added
     * only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.sendBroadcast(broadcast);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, so a caller waiting for a playlist also waits while one is
     * being expanded.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand may end by saving its result.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Only work that is pending or active is flagged, and stopping is left to the store and
     * builder. A store is left alone while status is SAVING, but a builder is flagged either way.
     */
    @Override
    public void onDestroy() {
        // Set flag to cancel loading the Playlist file if possible
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() || loader.isActive())) {
                loader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
        }
        // Set flag to cancel expanding the Playlist if possible
        if (expander != null &&
                (expander.isPending() || expander.isActive())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // Load a Playlist from file
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename check, so a missing filename passes through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24 hours
                final long maxAge = intent.getLongExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Blocks this worker thread until the file is read or given up; the status it
                    // leaves explains a null result.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Send an error response if we were cancelled
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        // Cancellation is checked before the result, so even a playlist that was
                        // read is dropped and loadedPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The STATUS extra explains the miss: NOT_FOUND, STALE, ERROR_LOADING, or
                        // LOADING when the store was cancelled.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        // loadedPlaylist is set before sendBroadcast, so receivers of
                        // PLAYLIST_LOADED can read it through getCurrentPlaylist.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the Playlist as loaded
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
                        // Broadcast the Intent
                        this.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached for a null or empty FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand the loaded Playlist with tracks from resource arrays
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before the source check, so isLoading and isSaving report true for the whole
                // expand.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so a setCurrentPlaylist from another thread during the
                // build cannot change the source midway.
                final Playlist source = loadedPlaylist;
                if (source != null) {
                    // Kept for the error broadcasts below, which identify the failed playlist by
                    // id.
                    final String pid = source.id;
                    // Each resource id defaults to 0 when its extra is missing; 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    final int filesID = intent.getIntExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesID = intent.getIntExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsID = intent.getIntExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesID = intent.getIntExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =  intent.getStringExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // Only an empty string turns saving off; a missing filename is null, passes
                    // this test, and leads savePlaylist to report ERROR_SAVING after a successful
                    // expand.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before the build returns here, without creating a
                    // builder or touching loadedPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The new builder keeps the source id and name. Source, flags, version
                            // and items are copied below, so only the tracks differ.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                // The four arrays go to withArrays in this order: filenames,
                                // titles, descriptions, track types.
                                final String[] filenames = res.getStringArray(filesID);
                                final String[] titles = res.getStringArray(titlesID);
                                final String[] descriptions = res.getStringArray(descriptionsID);
                                final String[] trackTypes = res.getStringArray(trackTypesID);
                                // Copy additional info to new playlist
                                expander.source = source.source;
                                expander.flags = source.flags;
                                expander.version = source.version;
                                expander.items = source.items;
                                // Expand the Playlist
                                playlist = expander
                                        .withArrays(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The builder's cancel flag is checked before the result, so a cancelled build
                    // reports CANCELLED_EXPANDING whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    } else {
                        // EXPANDED is stored before the expanded playlist replaces loadedPlaylist
                        // and before the broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the Playlist as loaded
                            setCurrentPlaylist(playlist);
                            // The builder was given source.id, so this id matches pid.
                            broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Broadcast the Intent
                            this.sendBroadcast(broadcast);
                        }
                        // Saving happens after PLAYLIST_EXPANDED is sent, so the status moves on
                        // to SAVING and then SAVED or ERROR_SAVING, with a second broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    // No loaded playlist to expand; the error broadcast carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save the Playlist to file
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null loadedPlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME"));
            }
            // Cancelling is handled in onStartCommand
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL can
     * flag the job already running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.action.CANCEL".equals(intent.getAction())
                ) {
            cancelled = true;
            if (loader != null) {
                // Set flag to cancel loading the Playlist file if possible
                loader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
            if (expander != null) {
                // Set flag to cancel expanding the Playlist if possible
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then flags the store and builder again
            // under its own conditions.
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


}
