/*
 * A background service that loads, expands and saves one playlist, working through queued intents
 * one at a time. It reports each outcome with a broadcast and keeps the latest status in
 * SharedPreferences, so other components can read it through the static query methods without
 * binding to the service. The working playlist lives in a static field shared by every instance: a
 * LOAD or a setCurrentPlaylist call has to fill it before EXPAND or SAVE has anything to work on.
 * A CANCEL intent is caught in onStartCommand, ahead of the queue, and sets flags that the worker
 * checks after loading or building.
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

public class Audio301844_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent compares against the incoming intent's action; an intent
     * whose action matches none of the four is ignored.
     */
    public static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions sent by this service. Each is sent with CATEGORY_DEFAULT, and
     * PLAYLIST_NOT_LOADED and ERROR also carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by the request intents and the outgoing broadcasts. The resource-id extras
     * must each name a string-array resource, because their value goes straight to getStringArray.
     */
    public static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that holds only STATUS_KEY, the name of the last PlaylistStatus set
     * by any instance.
     */
    private static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Default maximum age for LOAD, 86400000 ms, which is 24 hours; getLongExtra widens it to
     * long.
     */
    private static final int MAX_PLAYLIST_AGE_MILLISECS = 86400000;

    /**
     * Static so the playlist outlives a single service instance and stays readable through
     * getCurrentPlaylist; volatile because the worker thread writes it while other threads read
     * it.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read this
     * field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread. Nothing resets it,
     * so intents still queued on this instance also see the cancel.
     */
    private volatile boolean cancelled;
    /**
     * Store and builder for the running job, kept in fields so onStartCommand and onDestroy can
     * reach them to cancel.
     */
    private volatile Playlist.PlaylistStore playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;


    public Audio301844_PlaylistManager() {
        super("Audio301844_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the saved copy is intact and young enough; in every other
     * case it returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING).
     * When the store reports a cancel, status is left unchanged and the caller handles it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistStore();
        if (playlistStorage != null) {
            try {
                // The current time is taken before open, so the time spent opening does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.isCorrupt()) {
                    // Example: saved 2 hours ago with the default maximum, ageMillis is 7200000,
                    // which is no more than 86400000, so the file is FRESH. A lastModified in the
                    // future makes ageMillis negative, and the file is STALE unless maxAgeMillis
                    // is 0 or less.
                    long ageMillis = now - playlistStorage.lastModified;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistStorage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStorage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Reads the shared status without a service instance. It returns UNKNOWN until some setStatus
     * call has written the key; the stored text always comes from status.name(), so valueOf gets a
     * valid constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments give ERROR_SAVING and an error broadcast, with no write attempted.
     * On success the status becomes SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStorage = new Playlist.PlaylistStore(playlist);
        if (playlistStorage == null) {
            return;
        }
        try {
            playlistStorage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast notification
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first because broadcastError reads this.status. commit() writes
     * synchronously, so getStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcast whose EXTRA_STATUS is the current status field, so the matching setStatus
     * call has to run first. The filename and playlist id extras are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcast);
    }

    /**
     * isLoading and isSaving both count EXPANDING as true, because an expand may also save
     * afterwards, and a status test against either method returns true during an expand.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The store is not cancelled while SAVING, so a write already under way can finish.
        // Otherwise a pending or active load is marked cancelled, and a pending or active builder
        // is cancelled too.
        if (this.status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isActive())) {
            playlistStorage.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        if (this.playlistExpander != null &&
                (this.playlistExpander.isPending() || this.playlistExpander.isActive())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its single worker thread, one intent at a time. A null intent
        // is skipped.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A negative or zero EXTRA_MAX_AGE_MILLISECS turns off the age check inside
            // loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: even when a playlist was read, it is not
                // published, and the status becomes CANCELLED_LOADING.
                if (this.cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast notification
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast failure notification
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding builds a new playlist from the current one plus four string arrays from
            // resources, and can then save it.
            boolean save = false;
            setStatus(PlaylistStatus.EXPANDING);
            // This local hides the static field, and it is read once, so the whole expand works on
            // one snapshot even if another thread replaces the field.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the filename extra missing, filename is null, !"".equals(null) is
                // true, and the save flag decides; savePlaylist then rejects the null name with
                // ERROR_SAVING. An empty filename always turns saving off.
                save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel that arrived before building returns early with CANCELLED_EXPANDING, so
                // no resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder takes the current playlist's id, name, source, flags and
                            // version. Its items field is given the same list reference as the
                            // current playlist, not a copy; the arrays are then handed to
                            // withArrays before build.
                            final Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.source = currentPlaylist.source;
                            expander.flags = currentPlaylist.flags;
                            expander.version = currentPlaylist.version;
                            expander.items = currentPlaylist.items;
                            playlist = expander.withArrays(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder's own cancel state is checked before the result, so a cancel during
                // build gives CANCELLED_EXPANDING even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is written before the broadcast and before any save. A save that
                    // follows moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        // Broadcast notification
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.sendBroadcast(broadcast);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // If no playlist has been loaded or expanded yet, savePlaylist receives null and
            // changes this SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once and does not wait behind running work. The cancel intent still reaches
        // onHandleIntent through super, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf then lets onDestroy cancel any store or builder that is still pending or
            // active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
