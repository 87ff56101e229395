/*
 * Runs as a background intent service that loads a Playlist from a file, expands the cached
 * Playlist with string arrays from resources, and saves it back to a file, reporting each outcome
 * by broadcast. LOAD, EXPAND and SAVE intents are handled one at a time by onHandleIntent, while
 * CANCEL is acted on at once in onStartCommand through the volatile cancelled flag and the cancel
 * calls on the current store and builder. The last Playlist loaded or expanded is held in a static
 * field, so EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left
 * there. Every status change is also written to SharedPreferences, which lets the static
 * isLoading, isSaving, isExpanding and getStatus methods answer without a service instance.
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
 * Loads, saves and expands Playlists.
 */
public class Audio301855_PlaylistManager extends IntentService {

    /**
     * Static so the cached Playlist outlives each service instance, which is destroyed once its
     * queued intents are done, and can be read through getCurrentPlaylist without an instance.
     */
    private static volatile Playlist loadedPlaylist;
    /**
     * Builder of the current EXPAND run, kept in a field so onStartCommand and onDestroy can
     * cancel it from another thread and onHandleIntent can check whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status set by setStatus; broadcastError copies it into its STATUS extra, and onDestroy
     * reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the current load or save, replaced on each loadPlaylist and savePlaylist call and
     * cancelled by CANCEL or onDestroy.
     */
    private volatile Playlist.PlaylistStore fileStore;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so a later LOAD or EXPAND handled
     * by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio301855_PlaylistManager() {
        super("Audio301855_PlaylistManager");
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores a value.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Loads the Playlist from a Playlist file
     *
     * @return A Playlist or <code>null</code> if the file could not be read or is out of date:
     * A missing/not-found file sets {@link PlaylistStatus#NOT_FOUND}, any other {@link IOException}
     * sets {@link PlaylistStatus#ERROR_LOADING} and an out of date file sets {@link PlaylistStatus#STALE}.
     */
    private Playlist loadPlaylist(String fromFilename, long lifetimeMillis) {
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistStore();
        if (null != fileStore) {

            try {
                // The time is taken before the file is opened, so the time spent reading does not
                // count toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();

                // load the file
                fileStore.open(this, fromFilename);

                // file successfully read?
                if (!fileStore.isCancelled() && !fileStore.isCorrupt()) {
                    // Reached only for a complete, uncancelled read; a corrupt read sets
                    // ERROR_LOADING, and a cancelled one leaves the status as the caller set it.
                    long age = currentTimeMillis - fileStore.lastModified;

                    // file is new?
                    if (lifetimeMillis < 1 || (age >= 0 && age <= lifetimeMillis)) {

                        // read the data out of the buffer
                        playlist = fileStore.read(this);

                        // A lifetime of zero or less turns off the age check, so any complete file
                        // counts as FRESH.
                        setStatus(PlaylistStatus.FRESH);

                    }
                    else {

                        // Example: with the default lifetime of 86,400,000 ms, a file modified 25
                        // hours earlier has an age of 90,000,000 ms, so it is STALE and null is
                        // returned. A modification time later than the captured time gives a
                        // negative age and is also STALE.
                        setStatus(PlaylistStatus.STALE);

                    }
                }
                else if (fileStore.isCorrupt() && !fileStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    /**
     * Retrieves a status value from shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned as UNKNOWN when no status has been stored yet.
        PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;

        // Uses the same preferences name and STATUS key that setStatus writes, so other components
        // read what the service last recorded.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager",
                Context.MODE_PRIVATE);

        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                lastStatus = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return lastStatus;
    }

    /**
     * Sets the cached Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller supply the Playlist that EXPAND and SAVE work on without first loading a
        // file.
        loadedPlaylist = playlist;
    }

    /**
     * Writes the Playlist to file
     *
     * @param playlist       The Playlist
     * @param targetFileName The filename to save the Playlist too
     */
    private void savePlaylist(Playlist playlist, String targetFileName) {

        // parameter was set?
        if (playlist != null && (targetFileName != null &&
                !"".equals(targetFileName))) {

            // SAVING is also what makes onDestroy skip cancelling fileStore, so an interrupted
            // service does not cut a write short.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistStore(playlist);
            if (null == fileStore) {
                return;
            }
            try {

                fileStore.write(this, targetFileName);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(
                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855" +
                                ".PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                        ".extra.FILENAME", targetFileName);

                sendBroadcast(savedIntent);

                // Returning here skips the ERROR_SAVING path below, which is reached by a null
                // playlist, a null or empty filename, or an IOException from write.
                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(targetFileName, null);
    }

    /**
     * Updates the field first, then commits synchronously, so a static status query made right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        /*
        Write the status to SharedPreferences
         */
        SharedPreferences prefs = getSharedPreferences(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an Error notification carrying the current status
     *
     * @param filename   Error filename property
     * @param playlistId Error Playlist ID property
     */
    private void broadcastError(String filename, String playlistId) {
        // Callers must call setStatus before this method, since the STATUS extra is taken from the
        // field. FILENAME and PLAYLIST_ID are added only when non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855" +
                        ".PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                ".extra.STATUS", status.name());
        if (null != filename) {
            // filename
            errorIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                    ".extra.FILENAME", filename);
        }

        if (null != playlistId) {
            // ID
            errorIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra" +
                            ".PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * Reads the persisted status, so it works from any component that has a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well, so this is true for both LOAD and EXPAND work.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end by saving the result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // handle the file buffer
        if (status != PlaylistStatus.SAVING && null != fileStore) {
            // The store is marked cancelled only while it is active or pending, so a finished
            // store keeps its state.
            if (fileStore.isActive() || fileStore.isPending()) {
                fileStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
        }

        // handle the Playlist expander
        if (null != expander && (expander.isActive() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on its worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {

            final String action = intent.getAction();

            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.action.LOAD".equals(action)) {

                /*
                LOAD A PLAYLIST
                 */

                setStatus(PlaylistStatus.LOADING);

                // parameters
                String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra" +
                        ".FILENAME");
                // When the extra is absent the default lifetime is 24 * 3,600,000 = 86,400,000 ms,
                // which is one day.
                long fileLifetimeInMillis = intent.getLongExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra" +
                        ".MAX_AGE_MILLISECS", 24 * 3600000L);

                if (null != filename && !"".equals(filename)) {

                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING by the
                    // time it returns.
                    Playlist playlist = loadPlaylist(filename, fileLifetimeInMillis);

                    // A cancellation takes priority over the load result: even a Playlist that was
                    // read is dropped and not cached.
                    if (cancelled || (null != fileStore && fileStore.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {

                        if (null != playlist) {

                            if (null != playlist) {

                                // In-Memory Playlist is available, so notify the event
                                Intent loaded = new Intent();
                                loaded.setAction(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855" +
                                                ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // cache the Playlist in memory
                                loadedPlaylist = playlist;

                                // save the load file name (for cross-check)
                                loaded.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                                        ".extra.FILENAME", filename);

                                // The broadcast is sent after the Playlist is cached, so a
                                // receiver that calls getCurrentPlaylist gets the new one.
                                sendBroadcast(loaded);
                            }
                        }
                        else {

                            // failed to load  Playlist, signal as such
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(
                                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855" +
                                            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                            notLoaded.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                                    ".extra.STATUS", status.name());
                            notLoaded.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                                    ".extra.FILENAME", filename);

                            sendBroadcast(notLoaded);
                        }
                    }
                }
                else {
                    // A null or empty filename fails at once without touching fileStore. A null
                    // filename then leaves FILENAME out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.action.EXPAND".equals(action)) {

                /*
                EXPAND A PLAYLIST
                 */

                setStatus(PlaylistStatus.EXPANDING);


                // the cached Playlist
                Playlist playlist = loadedPlaylist;

                // Expansion needs a Playlist already cached by LOAD or setCurrentPlaylist. Without
                // one, the error carries no ID.
                if (null != playlist) {
                    // The ID is captured before expansion, so the error broadcasts below can still
                    // carry it after the local playlist variable has been replaced or set to null.
                    String playlistId = playlist.id;

                    // REQUIRED parameters

                    int fileResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                            ".extra.FILES_RES_ID", 0);
                    // Each resource ID reads as 0 when its extra is missing, so all four extras
                    // are needed for getStringArray to find the arrays.
                    int titlesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                            ".extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                            ".extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                                    ".extra.TRACK_TYPES_RES_ID", 0);

                    // OPTIONAL PARAMETERS

                    String saveFilename = intent.getStringExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra" +
                                    ".FILENAME");

                    // An empty filename forces save off. A null filename still honours the extra,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean save = ("".equals(saveFilename) ? false :
                            intent.getBooleanExtra(
                                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra" +
                                            ".SAVE_AFTER_EXPANDING", false));

                    // process expansion
                    if (cancelled) {
                        // A CANCEL that arrived before expansion began stops the run here and
                        // leaves the cached Playlist unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else {
                        if (null != playlist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // The new builder starts from the cached Playlist's ID and name;
                                // the copies below carry over source, flags, version and items.
                                expander = new Playlist.PlaylistBuilder(
                                        playlist.id, playlist.name);
                                if (null != expander) {
                                    String[] files = resources.getStringArray(fileResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionResId);
                                    String[] trackTypes = resources.getStringArray(trackTypeResId);

                                    // do not lose the playlist settings
                                    expander.source = playlist.source;
                                    expander.flags = playlist.flags;
                                    expander.version = playlist.version;
                                    expander.items = playlist.items;

                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types. The built result replaces the
                                    // local playlist, while the cached one stays unchanged until
                                    // success below.
                                    playlist = expander
                                            .withArrays(files, titles, descriptions, trackTypes)
                                            .build();

                                }
                                else {
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // Cancellation is checked before success, so a builder cancelled mid-build
                    // never has its result cached or broadcast.
                    if (null != expander && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != playlist) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != playlist) {

                            // In-Memory Playlist is available, so notify the event
                            Intent expanded = new Intent();
                            expanded.setAction(
                                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855" +
                                            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // cache the Playlist
                            loadedPlaylist = playlist;

                            // save the Playlist ID (for cross-check)
                            expanded.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                                    ".extra.PLAYLIST_ID", playlist.id);

                            // The expanded Playlist is cached before PLAYLIST_EXPANDED is sent, so
                            // receivers can fetch it straight away.
                            sendBroadcast(expanded);
                        }

                        // Saving runs after the EXPANDED broadcast, so the stored status moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // EXPAND needs a Playlist cached by LOAD or setCurrentPlaylist; without one
                    // there is no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.action.SAVE".equals(action)) {

                /*
                SAVE A PLAYLIST
                */

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever Playlist is cached, so it should follow a successful LOAD, EXPAND
                // or setCurrentPlaylist. A null cache or filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager" +
                                ".extra.FILENAME"));

            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.action.CANCEL".equals(action)) {

                // cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the flag, store and
     * builder while the worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {

            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.action.CANCEL".equals(
                    intent.getAction())) {

                // cancel any operations
                cancelled = true;
                // Marking the store cancelled lets a running open or read see it; loadPlaylist and
                // onHandleIntent check isCancelled afterwards.
                if (null != fileStore) {
                    fileStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
                }

                // Cancelling the builder makes the EXPAND branch report CANCELLED_EXPANDING when
                // build returns.
                if (null != expander) {
                    expander.cancel();
                }

                // update and terminate this Service
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to super, which queues it; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    } // end: onStartCommand(Intent, int, int)
}
