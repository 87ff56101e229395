/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService,
 * driven by intent actions, and reports each outcome with broadcasts. onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to a PlaylistBuilder built from the current playlist plus string array
 * resources, and SAVE to savePlaylist; EXPAND can also chain into a save. The loaded or expanded
 * playlist is kept in a static field that other components read through getCurrentPlaylist. Each
 * step writes its PlaylistStatus both to a field and to private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving helpers can query it from any ContextWrapper. CANCEL is
 * caught in onStartCommand, ahead of the work queue, and flags the store, the builder and a
 * volatile field that the worker thread checks.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301842_PlaylistManager extends IntentService
{    
    /**
     * Replaced on every load and save so that CANCEL and onDestroy, running on the main thread,
     * can reach the store the worker thread is using; volatile makes each replacement visible
     * across those threads.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Set only by EXPAND, and kept in a field for the same reason as playlistStore: cancel() can
     * then reach a build while it runs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it before their
     * success broadcast, so a receiver that calls getCurrentPlaylist sees the new playlist.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Set by CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it for the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist shoutcastPlaylist)
    {
        currentPlaylist = shoutcastPlaylist;
    }
    
    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent. The stored text is
     * written only by setStatus from name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper parent)
    {
        SharedPreferences prefs;
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        
        if ((prefs = parent.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager", Context.MODE_PRIVATE)) != null)
        {
            if (prefs.contains("STATUS"))
            {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return ret;
    }
    
    
    /**
     * commit() writes synchronously, so once this returns, getStatus called from another component
     * reads the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor prefeditor;
        
        this.status = status;
        
        if ((prefs = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager", Context.MODE_PRIVATE)) != null)
        {
            if ((prefeditor = prefs.edit()) != null)
            {
                prefeditor.putString("STATUS", status.name());
                prefeditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus must be called first, and every
     * caller here does so. The FILENAME and PLAYLIST_ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String trackListId)
    {
        Intent intent = new Intent();
        
        intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (trackListId != null)
        {
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", trackListId);
        }
        
        sendBroadcast(intent);
    }
    
    
    static boolean isExpanding(ContextWrapper parent)
    {
        return getStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper parent)
    {
        PlaylistStatus status;
        
        status = getStatus(parent);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as well as SAVING, just as isLoading counts EXPANDING as well as LOADING.
     */
    static boolean isSaving(ContextWrapper parent)
    {
        PlaylistStatus status;
        
        status = getStatus(parent);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    public Audio301842_PlaylistManager()
    {
        // The string names the IntentService worker thread.
        super("Audio301842_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A store that is writing (status SAVING) is left alone. Any other pending or active
        // store, and any pending or active builder, is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isActive()))
        {
            playlistStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isActive()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            // Handled here on the main thread because onHandleIntent takes intents one at a time
            // and would reach this one only after the work it is meant to stop. super is still
            // called below, so the intent is also queued and reaches the empty CANCEL branch of
            // onHandleIntent.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                
                if (playlistStore != null)
                {
                    playlistStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
                }
                
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {        
        // Runs on the IntentService worker thread, one intent at a time.
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
                // Defaults to one day, DateUtils.DAY_IN_MILLIS = 86,400,000 ms; a value of 0 or
                // less turns off the age check in loadPlaylist.
                final long maxStaleDuration = intent.getLongExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);


                // A null or empty name fails at once with ERROR_LOADING; the error broadcast
                // carries the name only when it is empty, not when it is null.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxStaleDuration);

                    // Loading counts as cancelled if the CANCEL flag is set or the store was
                    // marked cancelled during open or read. A builder left over from an earlier
                    // EXPAND is checked as well.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();                    
                                broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get this playlist; the status stays FRESH, as
                                // loadPlaylist set it.
                                currentPlaylist = playlist;

                                broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // The STATUS extra tells why loading gave nothing: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the store reported cancellation.
                            Intent broadcast = new Intent();                    
                            broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);

                            this.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Overwrites the status loadPlaylist set, so the error broadcast reports
                        // CANCELLED_LOADING even if a playlist was read.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.action.EXPAND".equals(action))
            {
                String trackListId;
                String filename;
                int trackFilesArrayId;
                int trackListTitlesArrayId;
                int trackListDescArrayId;
                int trackListTypesArrayId;
                boolean saveAfterExpanding;
                String[] trackFiles = null;
                String[] trackListTitles = null;
                String[] trackListDescs = null;
                String[] trackTypes = null;
                Resources resources;
                Playlist playlist = null;
                Playlist current;
                
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Takes one snapshot of the static playlist so that a concurrent
                // setCurrentPlaylist cannot change it during the build. With no current playlist,
                // the final else branch fails with ERROR_EXPANDING and no id.
                if ((current = currentPlaylist) != null)
                {
                    trackListId = current.id;
                    // Each resource id extra defaults to 0 when absent.
                    trackFilesArrayId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID", 0);
                    trackListTitlesArrayId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    trackListDescArrayId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackListTypesArrayId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
                    // A save is chained only when the extra asks for it and the name is not empty.
                    // A null name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        if ((resources = this.getResources()) != null)
                        {
                            // The new builder keeps the current id and name. The metadata is
                            // copied from the current playlist, and the tracks come from the
                            // resources.
                            if ((playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name)) != null)
                            {
                                trackFiles = resources.getStringArray(trackFilesArrayId);
                                trackListTitles = resources.getStringArray(trackListTitlesArrayId);
                                trackListDescs = resources.getStringArray(trackListDescArrayId);
                                trackTypes = resources.getStringArray(trackListTypesArrayId);

                                playlistExpander.source = current.source;
                                playlistExpander.flags = current.flags;
                                playlistExpander.version = current.version;
                                playlistExpander.items = current.items;
                                // playlist stays null if no build ran here. The code below treats
                                // any null result as ERROR_EXPANDING.
                                playlist = playlistExpander.withArrays(trackFiles, trackListTitles, trackListDescs, trackTypes).build();
                            }
                        }
                    }
                    
                    // cancel() can be called on the builder from onStartCommand or onDestroy while
                    // build runs. A cancelled builder overrides any result, and the error names
                    // the current playlist id.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, trackListId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // When a save follows, savePlaylist moves the status on to SAVING and
                            // then to SAVED or ERROR_SAVING, so EXPANDED remains the last status
                            // only when no save is requested.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();                    
                                broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.sendBroadcast(broadcast);
                            }
                            
                            if (saveAfterExpanding)
                            {
                                // Saves the new playlist, which by now is also currentPlaylist,
                                // under the given name.
                                this.savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, trackListId);
                        }
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.action.SAVE".equals(action))
            {
                // A null currentPlaylist or a null or empty FILENAME extra makes savePlaylist
                // report ERROR_SAVING without writing anything.
                this.setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    
    /**
     * Opens the file through a new store kept in playlistStore, and reads it only if the store is
     * neither cancelled nor corrupt and the file is no older than maxStaleDuration. Returns null
     * in every other case and leaves the reason in the status; a cancelled store leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxStaleDuration)
    {
        long now;
        long staleDuration;
        Playlist ret = null;
        
        this.playlistStore = new Playlist.PlaylistStore();
        
        if (this.playlistStore != null)
        {
            try
            {
                now = System.currentTimeMillis();

                this.playlistStore.open(Audio301842_PlaylistManager.this, filename);
                
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isCorrupt())
                {
                    // Age in ms from the file's lastModified to the time taken before open. With
                    // the one-day default of 86,400,000, a file modified 2 h ago gives 7,200,000
                    // and is read as FRESH, while one modified 30 h ago gives 108,000,000 and is
                    // STALE and not read. A lastModified in the future gives a negative age, which
                    // counts as STALE unless the check is off.
                    staleDuration = now - this.playlistStore.lastModified;
                    if (maxStaleDuration <= 0 || (staleDuration >= 0 && staleDuration <= maxStaleDuration))
                    {
                        ret = this.playlistStore.read(Audio301842_PlaylistManager.this);
                        // Set after read, so if read throws, the IOException handler sets
                        // ERROR_LOADING and ret stays null.
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!this.playlistStore.isCancelled())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return ret;
    }

    /**
     * Writes through a new store that replaces playlistStore; while the status is SAVING,
     * onDestroy does not mark that store cancelled. Success sends PLAYLIST_SAVED with the file
     * name. A null playlist, a null or empty name, or a write failure gives ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent broadcast;
        
        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            
            if (this.playlistStore != null)
            {
                try
                {
                    this.playlistStore.write(Audio301842_PlaylistManager.this, filename);
                    // SAVED is set before the broadcast, so a receiver calling isSaving gets
                    // false.
                    this.setStatus(PlaylistStatus.SAVED);

                    broadcast = new Intent();                    
                    broadcast.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        }
    }
}
