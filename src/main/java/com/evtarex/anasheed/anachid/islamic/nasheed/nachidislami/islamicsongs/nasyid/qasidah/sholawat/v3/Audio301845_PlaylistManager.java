/*
 * Runs playlist work as an IntentService: LOAD reads a saved playlist file, EXPAND builds a new
 * playlist from the current one plus string-array resources, and SAVE writes the current playlist
 * to a file, each on the worker thread one intent at a time. CANCEL is caught in onStartCommand on
 * the main thread, so it can flag the store or builder while another intent is still being
 * handled. Every step records a PlaylistStatus both in the status field and in private
 * SharedPreferences under "STATUS", which lets the static getStatus and is* helpers read it from
 * any context. Results go out as broadcasts, and a loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist call must
 * come before them.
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

public class Audio301845_PlaylistManager extends IntentService {
    /**
     * The store and builder in use are kept in fields so that onDestroy and a CANCEL arriving on
     * the main thread can flag them while onHandleIntent is working on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore loader;
    private volatile PlaylistStatus status;
    /**
     * Set only by CANCEL in onStartCommand; it is read after a load and before an expansion
     * begins.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and is still there after this
     * instance is destroyed.
     */
    private static volatile Playlist currentPlaylist;

    public Audio301845_PlaylistManager() {
        super("Audio301845_PlaylistManager");
        // Only the in-memory field starts at UNKNOWN; the stored preference is not written until
        // the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. In the
     * cancelled case no status is set here, so it stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            long now = System.currentTimeMillis();
            try {
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isCorrupt()) {
                    long age = now - loader.lastModified;
                    // With the default maxAge of 86400000 ms, a file last modified 25 hours ago
                    // gives age 90000000, which is over the limit, so it is STALE and not read. A
                    // negative age, meaning a timestamp after now, is also stale, and maxAge of
                    // zero or less turns the check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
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

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        String statusString = null;
        SharedPreferences params = contextWrapper.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager", Context.MODE_PRIVATE);
        if (params != null) {
            // If no status has ever been stored, UNKNOWN is returned. valueOf throws
            // IllegalArgumentException when the stored string is not the name of a constant.
            if (params.contains("STATUS")) {
                statusString = params.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Returning here keeps a successful save from falling through to the error
                    // status and broadcast below; an IOException does fall through to them.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences params = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager", Context.MODE_PRIVATE);
        if (params != null) {
            SharedPreferences.Editor editor = params.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows, and receivers calling getStatus see the new value.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is taken from the status field, so callers must call setStatus before
        // this method for the broadcast to carry the right reason.
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, so either check is true during an
        // expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    @Override public void onDestroy() {
        // A store that is saving is not flagged, so destroying the service does not cut off a
        // write in progress.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isActive()) {
                loader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isActive()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = null;
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, or 24 hours.
                long maxAge = intent.getLongExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancellation takes precedence over the result, so a playlist read just
                    // before CANCEL is dropped and never becomes current.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here says why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                        intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    } else if (playlist != null) {
                        Intent intent3 = new Intent();
                        intent3.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        intent3.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent3);
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once here, so a change made to it during the expansion
                // does not affect this run.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    Resources res = null;
                    String basePlaylistID = basePlaylist.id;
                    // Each of these ids must name a string array resource for getStringArray
                    // below.
                    int filesArrayResID = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResID = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResID = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayResID = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
                    // Only an empty filename blocks the save. A null filename still lets
                    // saveAfterExpand be true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    } else {
                        res = getResources();
                        if (res != null) {
                            // The new playlist keeps the base playlist's id, name and settings.
                            // Only the tracks come from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesArrayResID);
                                String[] titles = res.getStringArray(titlesArrayResID);
                                String[] descriptions = res.getStringArray(descriptionsArrayResID);
                                String[] types = res.getStringArray(typesArrayResID);
                                expander.source = basePlaylist.source;
                                expander.flags = basePlaylist.flags;
                                expander.version = basePlaylist.version;
                                expander.items = basePlaylist.items;
                                expandedPlaylist = expander.withArrays(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The builder is checked again after build because a CANCEL can reach it from
                    // the main thread while it is building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(intent2);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, basePlaylistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist replaces SAVING with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME"));
            } else {
                // CANCEL is handled in onStartCommand
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once. The
     * CANCEL intent still goes to super and is queued, and when it reaches onHandleIntent no work
     * matches it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301845.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
