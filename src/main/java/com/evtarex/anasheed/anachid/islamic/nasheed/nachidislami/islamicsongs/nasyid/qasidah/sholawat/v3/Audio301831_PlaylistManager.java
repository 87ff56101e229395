/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is a PlaylistStatus kept in a field and also
 * persisted to shared preferences, so other components can query it through the static getStatus,
 * isLoading, isSaving and isExpanding. The playlist from a successful load or expand is kept in a
 * static field, and EXPAND and SAVE work on that playlist, so one must already be set. CANCEL is
 * caught in onStartCommand on the main thread and sets flags that the worker checks after it loads
 * or builds.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio301831_PlaylistManager provides a set of background services for loading, expanding and saving playlists.
 */
public class Audio301831_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and can be read by other components through
	 * getCurrentPlaylist. Here it is replaced only after a successful load or expand.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Holds the in-flight load or save so that onDestroy and onStartCommand, running on the main
	 * thread, can mark it cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistStore store;
	/**
	 * Holds the in-flight expand so it can be cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the persisted status; broadcastError reads this field, so it must be set
	 * before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and read by the worker once loading or building returns.
	 */
	private volatile boolean cancelled;

	public Audio301831_PlaylistManager() {
		super("Audio301831_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN if none has been written yet. A stored string
	 * that names no constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			statusResult = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusResult;
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so a receiver that calls getStatus after any later broadcast
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading and also, in isSaving, as saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {
		// Saves in progress are not cancelled, only loads.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isActive() || store.isPending()) {
					store.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
				}
			}
		}
		// Unlike the store, an active or pending builder is cancelled even while a save is
		// running.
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
			
	        if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
	        	// Default maximum age is one day
	        	long maxAge = intent.getLongExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	
	        	// A missing or empty filename skips loading and reports ERROR_LOADING.
	        	if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAge);
		        	// CANCEL can arrive while loadPlaylist runs, so every cancel source is
		        	// checked. A cancelled load reports CANCELLED_LOADING even if a playlist was
		        	// read.
		        	if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
		        		// Playlist load was cancelled
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	} else {
			        	if (playlist != null) {
			        		if (playlist != null) {
			        			Intent msgIntent = new Intent();
			        			msgIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// The static playlist is replaced before the broadcast, so
			        			// receivers read the new one. The status stays FRESH as set by
			        			// loadPlaylist.
			        			setCurrentPlaylist(playlist);
			        			msgIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
			        			sendBroadcast(msgIntent);
			        		}
			        	} else {
		        			Intent msgIntent = new Intent();
		        			msgIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
		        			msgIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());            		
		        			msgIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
		        			sendBroadcast(msgIntent);		        		
			        	}
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist currentPlaylist = getCurrentPlaylist();
	        	Playlist playlist = null;
	        	String playlistId = null;
	        	if (currentPlaylist != null) {
		        	playlistId = currentPlaylist.id;
		        	// Missing resource-id extras default to 0, which getStringArray rejects with
		        	// Resources.NotFoundException.
		        	int filesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int descriptionsResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
		        	// A null filename passes this test; savePlaylist then rejects it and reports
		        	// ERROR_SAVING.
		        	boolean saveAfterExpand = !("".equals(filename)) &&
		        			intent.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        	
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, currentPlaylist.id);
		        	} else if (currentPlaylist != null) {
		        		Resources resources = getResources();
		        		
		        		if (resources != null) {
		        			// The builder is stored in the field before the arrays are read, so a
		        			// CANCEL during the build can reach it.
		        			builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
		        			if (builder != null) {
			        			String[] files = resources.getStringArray(filesResId);
			        			String[] titles = resources.getStringArray(titlesResId);
			        			String[] descriptions = resources.getStringArray(descriptionsResId);
			        			String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			
			        			// Carry over the non-track-specific settings
			        			builder.source = currentPlaylist.source;
			        			builder.flags = currentPlaylist.flags;
			        			builder.version = currentPlaylist.version;
			        			builder.items = currentPlaylist.items;
			        			playlist = builder.withArrays(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
	        		// This status is only set here by the early-cancel branch, which has already
	        		// broadcast, so nothing is sent twice.
	        		if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	        			// Cancellation before building has already been reported above
	        		} else if (cancelled || (builder != null && builder.isCancelled())) {
	        			// Playlist expand was cancelled
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} else {
		        		if (playlist != null) {
		        			// EXPANDED is broadcast first. An optional save then moves the status
		        			// to SAVING and SAVED or ERROR_SAVING, with its own broadcast.
		        			setStatus(PlaylistStatus.EXPANDED);
		        			if (playlist != null) {
		        				Intent msgIntent = new Intent();
		        				msgIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				setCurrentPlaylist(playlist);
		        				msgIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        				sendBroadcast(msgIntent);
		        			}
		        			if (saveAfterExpand) {
		        				savePlaylist(playlist, filename);
		        			}
		        		} else {
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            			broadcastError(null, playlistId);
		        		}
	        		}
	        	} else {
        			// Without a current playlist there is nothing to expand, so the error carries
        			// neither a filename nor an id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
	        	}
	        } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.action.SAVE".equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
	        	// Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
	        	savePlaylist(getCurrentPlaylist(), filename);
	        } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Handled in onStartCommand() instead...
	        }
		}
    }
	
	/**
	 * Returns null for a stale, missing, unreadable, cancelled or corrupt file. A corrupt file sets
	 * ERROR_LOADING; the cancelled case leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Example: with maxAge 86400000 and a file last modified 90000000 ms before now, age is
		// 90000000, which exceeds maxAge, so the status is STALE and null is returned. A negative
		// age, meaning a timestamp after now, is also stale. A maxAge of 0 or less turns the age
		// check off.
		Playlist playlist = null;
		long now;
		// Assigned to the field before open so that a CANCEL arriving mid-read can mark it.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// now is taken before open, so the age is measured from when loading began.
				now = System.currentTimeMillis();
				// Open the playlist and read the cached playlist details...
				store.open(this, filename);
				if (!store.isCancelled() && !store.isCorrupt()) {
					long age = now - store.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Playlist is too old...
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is current...
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that a CANCEL can mark this store. onDestroy leaves it alone
			// while the status is SAVING.
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
        	try {
        		store.write(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent msgIntent = new Intent();
    			msgIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			msgIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(msgIntent);
    			// Returning here skips the error report at the end, which handles both rejected
    			// arguments and write failures.
    			return;
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);    			
	}
	
	/**
	 * The status extra comes from the field, so callers set the status first. The filename and id
	 * extras are only added when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			msgIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msgIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(msgIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The intent is still passed to super, and onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301831.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel the current playlist operation and stop the service.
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
		return super.onStartCommand(intent, flags, startId);
	}
}
