/*
 * Runs playlist work on a background worker queue: a load intent reads a stored playlist file and
 * checks its age, an expand intent rebuilds the current playlist from four string-array resources
 * and can then save it, and a save intent writes the current playlist to a file. Each outcome is
 * sent as a broadcast carrying filename, playlist id or status extras. The static currentPlaylist
 * is shared with the rest of the process and is replaced before the loaded or expanded broadcast
 * goes out. Status is kept both in a field and in private preferences, so static helpers can read
 * it from any context. A cancel intent sets shared flags that the worker checks after each step.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301837_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives one service instance and is what getCurrentPlaylist returns; volatile
	 * because the worker thread writes it while other threads read it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
	 * it to report the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The running loader and builder are kept in fields so that onStartCommand and onDestroy,
	 * which run on the main thread, can mark them cancelled while the worker is using them.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

    
    public Audio301837_PlaylistManager() {
    	// Name of worker thread
        super("Audio301837_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or in error. If the
     * loader stops on cancel, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// Taken before open, so the age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isCorrupt()) {
	    			final long age = now - playlistLoader.lastModified;
	    			// Reject playlists older than max age
	    			if (maxAge >  0 && (age < 0 || age > maxAge)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				playlist = playlistLoader.read(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Reads the persisted value, so any component can ask for the status without a reference
    	// to the service; a missing key gives UNKNOWN. A stored name that matches no enum constant
    	// makes valueOf throw IllegalArgumentException.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null or empty filename, or an IOException from write all fall through
		// to ERROR_SAVING and an error broadcast. Success returns early to skip that tail.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader != null) {
		        try {
		        	playlistLoader.write(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		            final Intent intent = new Intent();
		            intent.setAction(ACTION_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(intent);
		            return;
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				// commit blocks the worker thread until the value is written, so the stored status
				// is in place before the next step runs.
				edit.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it stands, so each caller sets the failure status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        		intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true while
     * an expansion runs.
     */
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
        // A store working while the status is SAVING is left alone, so a write in progress is not
        // marked cancelled. A loading store and any live builder are cancelled as the service
        // stops.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isActive() || playlistLoader.isPending())) {
            playlistLoader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isActive() || playlistExpander.isPending())) {
        		playlistExpander.cancel();
        }
        super.onDestroy();
        
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 24 hours, 24 × 60 × 60 × 1000 = 86,400,000 ms.
            	final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
            	if (filename != null && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maxAgeMs);
            		// Any of the three cancel signals overrides the load result and gives
            		// CANCELLED_LOADING, even if a playlist was read.
            		if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
            				&& (playlistExpander == null || !playlistExpander.isCancelled())) {
	            		if (playlist != null) {
		            		if (playlist != null) {
		            			final Intent intNew = new Intent();
		            			intNew.setAction(ACTION_PLAYLIST_LOADED);
		            			intNew.addCategory(Intent.CATEGORY_DEFAULT);
		            			// Set before sending, so receivers that call getCurrentPlaylist
		            			// get the new playlist.
		            			currentPlaylist = playlist;
		            			intNew.putExtra(EXTRA_FILENAME, filename);
		            			sendBroadcast(intNew);
		            		}
	            		} else {
	            			final Intent intNew = new Intent();
		            		intNew.setAction(ACTION_PLAYLIST_NOT_LOADED);
		            		intNew.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Carries the reason left by loadPlaylist: STALE, NOT_FOUND,
		            		// or ERROR_LOADING.
		            		intNew.putExtra(EXTRA_STATUS, status.name());
		            		intNew.putExtra(EXTRA_FILENAME, filename);
		            		sendBroadcast(intNew);
	            		}
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// A missing id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so the intent must carry all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the extra is true and the filename is not empty.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The builder starts from the current playlist's id, name, source,
							// flags, version and items, and the four arrays are then applied by
							// withArrays.
							Playlist.PlaylistBuilder expander = playlistExpander;
							expander.source = playlist.source;
							expander.flags = playlist.flags;
							expander.version = playlist.version;
							expander.items = playlist.items;
							expandedPlaylist = expander.withArrays(files, titles, descriptions, trackTypes).build();
						}
					}
					Playlist.PlaylistBuilder expander = playlistExpander;
					// Prevents a second error broadcast when the cancelled branch above has
					// already sent one.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(newIntent);
						}
						// Saving runs after the EXPANDED broadcast. If the save fails, the status
						// becomes ERROR_SAVING and an error broadcast follows the expanded one.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set even when currentPlaylist is null; savePlaylist then moves the
				// status to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
    	}
    }

    /** The system calls this method when we receive an intent **/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. super still queues the cancel intent, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
