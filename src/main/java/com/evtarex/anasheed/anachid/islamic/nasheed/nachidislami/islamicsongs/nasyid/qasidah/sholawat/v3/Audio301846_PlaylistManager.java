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
 * IntentService handles one intent at a time on a worker thread. ACTION_CANCEL is acted on in
 * onStartCommand, on the main thread, so a cancel reaches a load or expand that is still running.
 */
public class Audio301846_PlaylistManager extends IntentService {
  // Name of the shared preferences file that holds the status
  static final String PREFS_NAME =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager";

  // Actions handled by this service
  static final String ACTION_LOAD =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.action.CANCEL";

  // Broadcast actions sent by this service
  static final String ACTION_PLAYLIST_LOADED =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_ERROR =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.ERROR";

  // Intent extras
  static final String EXTRA_FILENAME =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // One day
  static final long default_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static so the playlist outlives this service instance. Broadcasts carry only a filename or id,
   * so receivers read the playlist itself through getCurrentPlaylist().
   */
  private static volatile Playlist currentPlaylist = null;

  /**
   * These are volatile because onStartCommand and onDestroy read them on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistStore storage;
  private volatile Playlist.PlaylistBuilder expander;
  // Set when a cancel action arrives
  private volatile boolean cancelled;
  /**
   * This mirrors the "STATUS" shared preference written by setStatus, and broadcasts report this
   * field's name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio301846_PlaylistManager() {
    super("Audio301846_PlaylistManager");
  }

  /**
   * Post: Returns the current {@link Playlist} in memory (this does NOT
   * attempt to load one from persistent storage; to load one, start this
   * service with an {@link Intent} whose action is {@link #ACTION_LOAD}).
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * If you want to get the status separate of a broadcast, call this
   *   static method, passing in the caller's {@link ContextWrapper} (such
   *   as {@link android.app.Activity} which inherits from
   *   {@link ContextWrapper}
   * 
   * Post: Returns the status, but caller should verify that it is still the
   *   same at the time the action is taken (such as when expanding playlist)
   *   because things may have changed between when this is returned and
   *   when the caller acts because status involves a shared preference.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    // Stays UNKNOWN when no status has ever been stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences pref = contextWrapper.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      // valueOf throws IllegalArgumentException for a string that is not a constant name, so
      // renaming a PlaylistStatus constant breaks reading values stored under the old name.
      status = PlaylistStatus.valueOf(pref.getString("STATUS",
        PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Post: sets the current {@link Playlist} to playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * This blocks the caller until loaded.
   * 
   * PRE: filename is the name of the file to load
   * 
   * POST: caller is blocked until {@link Playlist} is loaded, and
   *   returns {@link Playlist} that loaded, or null if there was a problem
   *   loading or if maxAgeMillis is positive and the saved file is older
   *   than that.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // A new store for each load, so a cancel from onStartCommand reaches the store that is
    // actually in use.
    storage = new Playlist.PlaylistStore();

    if (storage == null) {
      return null;
    }

    Playlist playlist = null;

    try {
      long currentTime = System.currentTimeMillis();
      storage.open(this, filename);

      // A corrupt store is reported as ERROR_LOADING; a cancelled one is reported by the caller.
      if (storage.isCancelled() || storage.isCorrupt()) {
        // Nothing to load
        if (storage.isCorrupt()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      else {
        boolean freshPlaylist = true;

        long lastModified = storage.lastModified;
        // Example: with maxAgeMillis 86400000 (one day), a file modified 90000000 ms ago gives an
        // age above the limit, so the status is STALE and null is returned.
        long age = currentTime - lastModified;

        // A negative age, meaning a modification time in the future, also counts as stale. A
        // maxAgeMillis of zero or less turns the check off.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          freshPlaylist = false;
          
          setStatus(PlaylistStatus.STALE);
        }

        if (freshPlaylist) {
          playlist = storage.read(this);

          setStatus(PlaylistStatus.FRESH);
        }
      }
    }
    catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so this catch must stay ahead of the
      // IOException one.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }


	/*- Begin routines that get called on the service's lifecycle -*/

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the store is not cancelled, so destroying the service does not cut
    // short a save in progress.
    if (status != PlaylistStatus.SAVING && storage != null &&
        (storage.isActive() || storage.isPending())) {
      storage.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
    }

    if (expander != null && (expander.isActive() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /** @see android.app.IntentService#onHandleIntent(Intent) */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Written before the filename is checked, so getStatus() reports LOADING as soon as this
        // intent is handled.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          default_MAX_AGE_MILLISECS);

        Playlist newPlaylist;
        
        // A null or empty filename fails with ERROR_LOADING without touching storage.
        if (filename != null && !"".equals(filename)) {
          newPlaylist = loadPlaylist(filename, maxAgeMillis);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          
          return;
        }

        // Checked after loading, so a cancel that arrived meanwhile overrides the result even when
        // a playlist did load.
        if (cancelled || (storage != null && storage.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          
          return;
        }

        if (newPlaylist != null) {
          if (newPlaylist != null) {
            // The playlist is cached before the broadcast is sent, so receivers calling
            // getCurrentPlaylist() see the new one.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Cache the new Playlist
            setCurrentPlaylist(newPlaylist);

            // Receivers get the playlist itself through getCurrentPlaylist()
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            // Send the PLAYLIST_LOADED broadcast
            sendBroadcast(broadcastIntent);
          }
        }
        else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);

          sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist newPlaylist = null;

        // Local copy of the static field, so a setCurrentPlaylist call from another thread cannot
        // swap the playlist mid-expansion.
        Playlist playlist = currentPlaylist;

        if (playlist != null) {
          String playlistId = playlist.id;

          // All four resource-id extras must be set. A missing one defaults to 0, and
          // getStringArray(0) throws Resources.NotFoundException.
          int libId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);

          // A null filename passes this test. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveAfterExpanding =
            (!"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else if (playlist != null) { // Redundant else check
            // Do the expanding in the Service and send a broadcast with results
            Resources res =
              getResources();

            if (res != null) {
              // The builder starts from the current playlist's id and name and copies its
              // source, flags, version and items.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

              if (expander != null) {
                String[] files = res.getStringArray(libId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionsId);
                String[] trackTypes = res.getStringArray(trackTypesId);

                expander.source = playlist.source;
                expander.flags = playlist.flags;
                expander.version = playlist.version;
                expander.items = playlist.items;

                // Now, add the tracks named by the resource arrays passed
                //   in as extra Intent args
                newPlaylist = expander.withArrays(files, titles,
                  descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during expansion wins over a built playlist: nothing is cached, broadcast as
          // expanded, or saved.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Cache the new Playlist
              setCurrentPlaylist(newPlaylist);

              // Receivers get the playlist itself through getCurrentPlaylist()
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

              // Send the PLAYLIST_EXPANDED broadcast
              sendBroadcast(broadcastIntent);
            }

            // Saving runs after the EXPANDED broadcast, so receivers can see EXPANDED before the
            // status moves to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              // Save the playlist just created
              savePlaylist(newPlaylist, filename);
            }
          }
          else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again. With no current playlist or no filename it reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        // Do the saving in the Service and send a broadcast with results
        savePlaylist(currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      
      // Handled here because in onHandleIntent the cancel would wait behind the load or expand it
      // is meant to stop.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        
        if (storage != null) {
          storage.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        
        if (expander != null) {
          expander.cancel();
        }

        // Stopping leads to onDestroy, which cancels any store or builder still running.
        stopSelf();
      }
    }

    // super still queues this intent, so onHandleIntent later receives ACTION_CANCEL and does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * This blocks the caller until saved.
   * 
   * PRE: filename is the name of the file to save
   * 
   * POST: caller is blocked until {@link Playlist} is saved
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Save it
      storage = new Playlist.PlaylistStore(playlist);
      
      if (storage == null) {
        return;
      }
      else {
        try {
          // Status becomes SAVED only if save returns without an IOException.
          storage.write(this, filename);

          setStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Add the filename so receivers can see which file was saved
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);

          // Send the PLAYLIST_SAVED broadcast
          sendBroadcast(broadcastIntent);
          
          // This return skips the error report below, which every other path reaches.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // Reached for a null playlist, a null or empty filename, or an IOException while saving.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets both the field and the preference. commit() writes synchronously, so getStatus() called
   * after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    
    SharedPreferences pref = this.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);

    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    // Prepare the error broadcast to send at the end
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Filename and playlist id are added below only when non-null, so receivers must allow for
    // either being absent.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    // Send the ERROR broadcast
    sendBroadcast(broadcastIntent);
  }


  // Convenience methods for ContextWrapper
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  /**
   * Each call rereads the preference, so the answer may change before the caller acts on it.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING);
  }
}
