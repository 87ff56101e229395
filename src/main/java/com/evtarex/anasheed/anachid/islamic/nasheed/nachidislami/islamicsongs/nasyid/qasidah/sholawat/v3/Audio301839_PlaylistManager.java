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
 * This class is used as a service to asynchronously perform tasks on a Playlist object:
 * <ul>
 * <li> load: loads a playlist from a file in the application's storage area.
 * <li> save: stores a playlist in the application's storage area.
 * <li> expand: expands a playlist by combining it with additional resources, e.g. item titles, descriptions and track types.
 * </ul>
 * These actions should always be performed off the UI thread.<br/>
 * Progress information is provided through broadcast intents.<br/>
 * Status info is stored by writing its name to a shared preferences entry,
 * as defined in the PlaylistStatus enum.<br/><br/>
 * You can instruct the service to load or expand a playlist by sending specific intents.<br/><br/>
 * The current playlist is a static member. It is written to as a result of
 * loading or expanding it.<br/>
 * Current playlist may be accessed by your UI thread, but processing on it
 * must be done off the UI thread (using this service).
 * 
 */
public class Audio301839_PlaylistManager extends IntentService {
   //Intent actions and extras keys
  public static final String
    ACTION_LOAD   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.action.LOAD",
    ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.action.EXPAND",
    ACTION_SAVE   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.action.SAVE",
    ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.action.CANCEL";
  public static final String
    EXTRA_FILENAME      = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
    EXTRA_STATUS        = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS",
    EXTRA_PLAYLIST_ID   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_MAX_AGE_MILLISECS   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_SAVE_AFTER_EXPANDING  = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    EXTRA_FILES_RES_ID  = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID    = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  //Broadcast action names
  public static final String
    ACTION_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_LOADED",
    ACTION_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", 
    ACTION_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_EXPANDED", 
    ACTION_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_SAVED", 
    ACTION_PLAYLIST_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.ERROR";

  //Members
  private static volatile Playlist currentPlaylist;
  /**
   * These fields are written on the worker thread and read on the main thread, so they must stay
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a cancel request and never cleared, so every load or expand handled later by this
   * service instance reports cancellation.
   */
  private volatile boolean cancelled;

  //Accessors

  /**
   * Returns the current playlist. 
   * @return current playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }//getCurrentPlaylist

  /**
   * Sets the current playlist.
   * @param pl playlist to be set as current 
   */
  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }//setCurrentPlaylist

  //Package-access (static) methods
  /*
   * These methods read the service's status as stored in the shared preferences.
   * They can be called from your UI thread.
   */

  /**
   * Gets the status of the service, as last stored in the shared preferences.
   * @param who the context (caller) 
   * @return the service's current status, UNKNOWN if none was stored
   */
  static PlaylistStatus getStatus(ContextWrapper who) {
    // Get the preference; if missing, service has never been run -> return UNKNOWN. Else return stored value.  
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // This preference file name and the "STATUS" key must match those in setStatus, or getStatus
    // always returns UNKNOWN.
    SharedPreferences prefs = who.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String stringValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws for a name that is not a current constant, so renaming a PlaylistStatus
      // constant affects values already stored.
      result = PlaylistStatus.valueOf(stringValue);
    }
    return result;
  }//getStatus

  /**
   * Returns whether the service is expanding a playlist .
   * @param who the caller
   * @return true if the service's status is EXPANDING, else false
   */
  static boolean isExpanding(ContextWrapper who) {
    return(getStatus(who) == PlaylistStatus.EXPANDING);
  }//isExpanding

  /**
   * Returns whether the service is loading a playlist .
   * @param who the caller
   * @return true if the service's status is LOADING or EXPANDING
   */
  static boolean isLoading(ContextWrapper who) {
    PlaylistStatus status = getStatus(who);
    // EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
    // save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }//isLoading

  /**
   * Returns whether the service is saving a playlist .
   * @param who the caller
   * @return true if the service's status is SAVING or EXPANDING
   */
  static boolean isSaving(ContextWrapper who) {
    PlaylistStatus status = getStatus(who);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }//isSaving

  
  /**
   * Creates the service.
   */
  public Audio301839_PlaylistManager() {
    super("Audio301839_PlaylistManager");
  }//Constructor
  
  @Override
  public void onCreate() {
    super.onCreate();
  }//onCreate

  @Override
  public void onDestroy() {
    // Cancel any pending operation; a save in progress is not cancelled
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isActive())) {
      loader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
    }
    // Unlike the loader, the expander is cancelled whatever the current status is.
    if (expander != null && (expander.isPending() || expander.isActive())) {
      expander.cancel();
    }
    super.onDestroy();
  }//onDestroy

  
  @Override
  /**
   * Called when client calls startService(). Handles cancellation requests immediately, before they reach the intents queue.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as startService is called, so a cancel request reaches
    // the loader and expander while onHandleIntent is still busy with an earlier intent.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (loader != null) {
          loader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }//ACTION_CANCEL
    }//intent != null
    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }//onStartCommand

  @Override
  /**
   * Processes the queued intents on a worker thread.
   */
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Playlist playlist = null;
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        /* Loads an xml playlist file, and stores it. 
         * If it cannot be loaded, or it's older than the maximum acceptable age,
         * broadcasts an "iNotLoaded".
         */
        long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day by default
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeInMillisecs);
          // Cancellation is checked after the load returns. A cancel that arrives during loading
          // discards the result, and CANCELLED_LOADING replaces FRESH or STALE.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              /* send iLoaded intent */
              if (playlist != null) {
                Intent iLoaded = new Intent();
                iLoaded.setAction(ACTION_PLAYLIST_LOADED);
                iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                //Store playlist in static member.
                setCurrentPlaylist(playlist);
                //Duplicate relevant info also in this intent...
                iLoaded.putExtra(EXTRA_FILENAME, filename);
                // Sent after setCurrentPlaylist, so receivers can already read the new playlist
                // through getCurrentPlaylist.
                sendBroadcast(iLoaded);
              }//playlist not null
            }//playlist not null
            else {
              /* send iNotLoaded intent */
              Intent iNotLoaded = new Intent();
              iNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
              iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // This is the status left by loadPlaylist. It is NOT_FOUND, STALE or ERROR_LOADING,
              // or still LOADING if the store reported cancelled.
              iNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
              iNotLoaded.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(iNotLoaded);
            }
          }//not cancelled
          else {
            /* send iError intent*/
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }//cancelled
        }//filename valid
        else {
          /* send iError intent*/
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }//filename missing
      }//ACTION_LOAD
      else if (ACTION_EXPAND.equals(action)) {
        /* expands a playlist obj, by adding to it the string-array resources given in the intent */
        setStatus(PlaylistStatus.EXPANDING);
        //Retrieve the current playlist. 
        playlist = getCurrentPlaylist();
        if (playlist != null) {
          // The id is kept here because playlist may be replaced or set to null below, and the
          // error broadcasts still need to name it.
          final String existingPlaylistId = playlist.id;
          /*Get resources from intent extras, 0 if missing*/
          int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // An empty filename turns off saving after expanding. A null filename does not, and
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          final boolean cancelledBeforeExpanding = cancelled;
          if (cancelledBeforeExpanding) {
            /* send error and return */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
          }//cancelled
          else if (playlist != null) {
            Resources r = getResources();
            if (r != null) {
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (expander != null) {
                final String[] fileUrls = r.getStringArray(filesResId), 
                               titles = r.getStringArray(titlesResId),
                               descriptions = r.getStringArray(descriptionsResId),
                               trackTypes = r.getStringArray(typesResId);
                // Fields not passed to the builder's constructor are copied here, so the expanded
                // playlist keeps the source, flags, version and items of the current one.
                final Playlist.PlaylistBuilder builder = expander;
                builder.source = playlist.source;
                builder.flags = playlist.flags;
                builder.version = playlist.version;
                builder.items = playlist.items;
                playlist = builder.withArrays(fileUrls, titles, descriptions, trackTypes).build();
              }//expander not null
              else
                playlist = null;
            }//r not null
            else
              playlist = null;
          }//playlist not null
          // Checked after build because a cancel request on the main thread can cancel the
          // expander while its tracks are being added.
          if (cancelledBeforeExpanding) {
            // Cancellation was already reported above.
          }
          else if (expander != null && expander.isCancelled()) {
            /* send error and return */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylistId);
          }//canceled
          else if (playlist != null) {
            /* send "expanded" message and return */
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent iExpanded = new Intent();
              iExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
              iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              //Store playlist in static member.
              setCurrentPlaylist(playlist);
              //Duplicate playlist ID in this intent...
              iExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              // Sent after setCurrentPlaylist, so receivers see the expanded playlist.
              sendBroadcast(iExpanded);
            }//playlist not null
            // The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }//playlist not null
          else {
            /* send error and return */
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, existingPlaylistId);
          }//playlist is null
        }//current playlist not null
        else {
          /* no current playlist: send error and return */
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }//current playlist is null
      }//ACTION_EXPAND
      else if (ACTION_SAVE.equals(action)) {
        // Store a playlist to xml and send "saved" or "error" message
        setStatus(PlaylistStatus.SAVING);
        playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }//ACTION_SAVE
      else if (ACTION_CANCEL.equals(action)) {
        //Cancellation requests are handled in onStartCommand() instead...
      }//ACTION_CANCEL
    }//intent is not null
  }//onHandleIntent


  /**
   * Loads the specified playlist file from internal storage, if its age is within maxAgeMillisecs.
   * @param filename name of playlist file
   * @param maxAgeMillisecs max age accepted, in millisecs; 0 or less accepts any age
   * @return the loaded playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // Stored in the field before load starts, so onStartCommand and onDestroy can cancel it
    // mid-load.
    loader = new Playlist.PlaylistStore();
    if (loader != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not add to the
        // file's age.
        long now = System.currentTimeMillis();
        // Attempt to load
        loader.open(this, filename);
        // A cancel sets no status, so the status stays LOADING; a failure sets ERROR_LOADING. Null is returned.
        if (loader.isCancelled() || loader.isCorrupt()) {
          //Load operation was cancelled or failed (playlist == null)
          if (loader.isCorrupt())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          // Check age of the stored Playlist
          final long age = now - loader.lastModified;
          // A negative age, from a modification time later than now, counts as stale unless
          // maxAgeMillisecs is 0 or less. With the one-day default, a file written 2 hours ago has
          // an age of 7200000 and is FRESH, while one written 25 hours ago has an age of 90000000
          // and is STALE.
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            // Playlist is not outdated. Its xml has been loaded
            //Convert to a Playlist object
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }//not outdated 
          else
            setStatus(PlaylistStatus.STALE);
        }//not cancelled
     }//try
      catch (FileNotFoundException fnfe) {
        // Thrown if file is not found
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        // Some other I/O error while loading the file
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }//catch
    }//loader != null
    return playlist;
  }//loadPlaylist


  /**
   * Saves a playlist to internal context.
   * Overwrites existing file, if it exists.
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, final String filename) {
    // A SAVE intent with no current playlist ends here with ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      // Setting SAVING before the store replaces loader is what makes onDestroy leave this save
      // running.
      setStatus(PlaylistStatus.SAVING);
      // Save a copy to local file
      loader = new Playlist.PlaylistStore(playlist);
      if (loader == null) {
        return;
      }
      else {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // Notify client that Playlist is saved
          Intent iLoaded = new Intent();
          iLoaded.setAction(ACTION_PLAYLIST_SAVED);
          iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          //Duplicate relevant info in this intent...
          iLoaded.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(iLoaded);
        }//try
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }//catch
      }//loader != null
    }//playlist and filename valid
  }//savePlaylist

  /**
   * Sets the service status & saves it in a shared preference.<br/>
   * The latter allows accessing it via getStatus() even when the service is not running.
   * @param status the new status of the service
   */
  private void setStatus(PlaylistStatus status) {
    /* Record status in a shared preference. */
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the new status is stored by the time setStatus returns
        // and the broadcast that follows it is sent.
        editor.commit();
      }
    }//prefs not null
  }//setStatus


  /**
   * Broadcasts an "Error" intent.
   * @param filename optional, may be null. Filename of the xml playlist to be loaded or saved.
   * @param playlistId optional, may be null. ID of the Playlist being expanded.
   */
  private void broadcastError(final String filename, final String playlistId) {
    // Notify client that an error occurred
    Intent iError = new Intent();
    iError.setAction(ACTION_PLAYLIST_ERROR);
    iError.addCategory(Intent.CATEGORY_DEFAULT);
    //Duplicate information in this intent
    iError.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      iError.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      iError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(iError);
  }//broadcastError

}//class Audio301839_PlaylistManager
