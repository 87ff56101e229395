/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time: it loads a playlist
 * from a file, builds a larger playlist from the current one plus string arrays in the app's
 * resources, and saves a playlist back to a file. Each step records its progress with setStatus,
 * both in a volatile field and in private SharedPreferences, so the static isLoading, isExpanding
 * and isSaving helpers can read it from any context without holding an instance. A successful load
 * or expand replaces the static currentPlaylist before a broadcast announces the result, and
 * failures broadcast an error carrying the status name. An expand starts from whatever
 * currentPlaylist holds, so a load or setCurrentPlaylist must come first. A cancel intent is
 * caught in onStartCommand on the main thread, where it flags the service and cancels the store
 * and builder that onHandleIntent checks after its work.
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

public class Audio301858_PlaylistManager extends IntentService {
    /**
     * Used as the default for the four resource-ID extras and passed to getStringArray unchanged
     * when an extra is missing.
     */
    private static final int NO_RESOURCE = 0;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts read it for their STATUS
     * extra and onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store most recently created by loadPlaylist or savePlaylist, so that
     * onStartCommand and onDestroy on the main thread can mark it cancelled while the worker is
     * using it.
     */
    private volatile Playlist.PlaylistStore fileStore;
    /**
     * Holds the builder of the latest expand, so it can be cancelled from the main thread, and so
     * the post-build check sees a cancel that arrived during the build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared by all callers through getCurrentPlaylist. It is replaced only by a successful load or
     * expand.
     */
    private static volatile Playlist currentPlaylist = null;

    public Audio301858_PlaylistManager() {
        super("Audio301858_PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works after the service is
     * gone; it returns UNKNOWN when nothing was stored. The stored text goes back through valueOf,
     * so it must be a constant name, which is what setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the status message
     *
     * @param status The status message
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first so a broadcast sent right after on this thread carries the new
        // value; commit writes synchronously, so getStatus sees the status once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message
     *
     * @param fileName The filename which caused the error
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // The STATUS extra comes from the status field, so every caller sets the failing status
        // before calling this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            broadcastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Loads a playlist from file
     *
     * @param fileName The filename of the playlist
     * @param maxAge The maximum age in milliseconds. Playlists older than that
     * are marked as stale and not returned
     * @return A playlist object or null on error or if the file does not exist
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        // The store is put in the field before open runs, so a cancel arriving during the open can
        // reach it.
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistStore();
        if(fileStore != null) {
            try {
                // The time is taken before open, so a slow open does not add to the measured age.
                long currentTime = System.currentTimeMillis();
                fileStore.open(this, fileName);
                // If the store is cancelled, the status is left as the caller set it. If it reports
                // an error, the status becomes ERROR_LOADING. In both cases null is returned.
                if(!fileStore.isCancelled() && ! fileStore.isCorrupt()) {
                    long age = currentTime - fileStore.lastModified;
                    // A maxAge of zero or less turns the age check off. Example with the one-day
                    // default of 86400000: a file last modified 90000000 ms earlier has age
                    // 90000000 > 86400000, so the status is STALE and null is returned; a negative
                    // age, from a modification time ahead of the clock, is stale as well.
                    if(maxAge > 0l && (age < 0l || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(!fileStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to file
     *
     * @param playlist The playlist
     * @param fileName The file name
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName) {
        // A null playlist, or a null or empty file name, skips the write and ends at ERROR_SAVING
        // with an error broadcast.
        if(playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any store left by an earlier load, so cancels from then on target this
            // write.
            fileStore = new Playlist.PlaylistStore(playlist);
            if(fileStore != null) {
                try {
                    fileStore.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    // After an IOException control falls past the early return to the ERROR_SAVING
                    // status and error broadcast at the end.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is marked cancelled only when no save is running, so a write already underway is
        // allowed to finish; the builder is cancelled either way.
        if(status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isActive() || fileStore.isPending())) {
                fileStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
        }
        if(expander != null && (expander.isActive() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age 86400000 is 24 * 60 * 60 * 1000, one day in milliseconds.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and currentPlaylist keeps its old value; CANCELLED_LOADING
                    // overwrites whatever status loadPlaylist set.
                    if(cancelled || (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast goes out, so a receiver
                            // that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra then tells the receiver which case it was, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist, so a setCurrentPlaylist from another
                // thread cannot change the base partway through the expand.
                final Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;
                if(basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RESOURCE);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RESOURCE);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RESOURCE);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RESOURCE);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns the save off. A null name passes this test, since
                    // "".equals(null) is false, so with the flag set savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen here is reported at once, and the check after the build sees
                    // CANCELLED_EXPANDING and does not report it a second time.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else {
                        final Resources resources = basePlaylist != null ? getResources() : null;
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The builder takes source, flags, version and items from the base
                                // playlist, and the four resource arrays go to withArrays in the
                                // order files, titles, descriptions, track types.
                                expander.source = basePlaylist.source;
                                expander.flags = basePlaylist.flags;
                                expander.version = basePlaylist.version;
                                expander.items = basePlaylist.items;
                                playlist = expander
                                        .withArrays(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked after the build, so a cancel that
                    // arrives mid-build discards the result. A cancel already reported above is
                    // not reported again.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast before any save, and the save then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING, with its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in the load branch, the static is updated before the broadcast so
                            // receivers read the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is neither a file name nor a playlist id to
                    // report, so both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With valid inputs savePlaylist sets SAVING again; with invalid inputs the status
                // goes straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the store
        // and builder while the worker thread is still busy with an earlier intent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(fileStore != null) {
                fileStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the builder again and cancels
            // any store that is not saving.
            stopSelf();
        }
        // The cancel intent is still handed to super, and it does nothing when onHandleIntent
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The SharedPreferences file shared by setStatus and the static status getters; the status is
     * kept under the key "STATUS".
     */
    private static final String PREFERENCES_NAME =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager";
    /**
     * Action strings are matched with equals in onHandleIntent, and an intent with any other
     * action is ignored.
     */
    private static final String ACTION_LOAD =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.action.CANCEL";
    /**
     * Read by the load, expand and save actions: the file to read, or the file to write after an
     * expand or on save.
     */
    private static final String EXTRA_FILENAME =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A boolean extra that defaults to false, so an expand saves only when a caller asks for it
     * and gives a non-empty file name.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
