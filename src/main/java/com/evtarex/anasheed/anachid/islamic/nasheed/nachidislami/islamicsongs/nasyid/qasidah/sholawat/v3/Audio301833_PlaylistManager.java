/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records a PlaylistStatus both in a field and in
 * a private SharedPreferences file, so the static getStatus, isLoading, isExpanding and isSaving
 * can answer from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand builds on and save writes out. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the service and cancels the store or builder that
 * the worker is using.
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

public class Audio301833_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the status; STATUS is the key inside it.
	 */
	private static final String PlaylistManager = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Intent actions this service accepts; CANCEL is acted on in onStartCommand, the rest in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; Error carries EXTRA_STATUS plus FILENAME
	 * or PLAYLIST_ID when those are known.
	 */
	private static final String PlaylistSaved = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String Error = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.ERROR";
	private static final String PlaylistLoaded = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistNotLoaded = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistExpanded = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Age limit for a loaded file; onHandleIntent uses 86400000 ms, one day, when the extra is
	 * absent, and a value of zero or less turns the age check off.
	 */
	private static final String MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when FILENAME is not empty; the save then runs right after the
	 * PlaylistExpanded broadcast.
	 */
	private static final String SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker; once true it stays true for
	 * this instance, so later loads, and expands with a current playlist, handled by it end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the builder and store the worker is using so cancellation from the main thread can
	 * reach them; each new request replaces them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStore storage;

	public Audio301833_PlaylistManager() {
		super("Audio301833_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. A failed file
	 * sets ERROR_LOADING; in the cancelled case the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long minUpdateIntervalMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				// Corrupt but not cancelled counts as a load error; a cancelled store leaves the
				// status unchanged so onHandleIntent can report the cancel.
				if (!storage.isCancelled() && !storage.isCorrupt()) {
					// Example: with the default limit of 86400000 ms, a file written 90000000 ms
					// ago is STALE and not read; a timestamp in the future gives a negative age,
					// which is also STALE.
					long millisSinceFileWasLastWritten = now - storage.lastModified;
					if (minUpdateIntervalMillis > 0
							&& (millisSinceFileWasLastWritten < 0 || millisSinceFileWasLastWritten > minUpdateIntervalMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from outside the service; UNKNOWN when
	 * nothing is stored. valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename, or a failed write, ends as ERROR_SAVING with an Error
	 * broadcast carrying the filename; success sets SAVED and sends PlaylistSaved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(PlaylistSaved);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(FILENAME, filename);
					sendBroadcast(playlistSavedIntent);
				} catch (IOException ioException) {
					ioException.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns. The
	 * field is updated too because broadcastError and onDestroy read it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the status field as it stands, so callers set the failing status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Error);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on either
	 * sees an expand as busy.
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
		// A store in the middle of a save is left running; a pending or active load store and any
		// pending or active builder are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isActive())) {
			storage.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isActive())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean savePlaylist;
		String action, filename;
		long maxAgeMillisecs;
		if (intent != null) {
			// IntentService delivers intents here one at a time on its worker thread.
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(FILENAME);
				maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// read file
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of three flags marks the load as cancelled, including an expander left
					// cancelled by an earlier expand on this instance; the cancel check wins even
					// over a playlist that did load.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(PlaylistLoaded);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so a receiver can
							// read it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							playlistLoaded.putExtra(FILENAME, filename);
							sendBroadcast(playlistLoaded);
						}
					} else {
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(PlaylistNotLoaded);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The receiver gets the reason here: STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING if the store was cancelled.
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(FILENAME, filename);
						sendBroadcast(playlistNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; null means nothing has been loaded or
				// expanded yet, which ends as ERROR_EXPANDING below.
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each id must name a string array resource; an absent extra gives 0.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0), titlesResId = intent.getIntExtra(TITLES_RES_ID, 0), descriptionsResId = intent
							.getIntExtra(DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(FILENAME);
					savePlaylist = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					String[] files, titles, descriptions, trackTypes;
					Playlist playlist = null;
					// Checked before any resources are read so a cancel that arrived earlier skips
					// the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the current playlist's id, name, source,
							// flags, version and items and is given the four arrays before build.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.source = currentPlaylist.source;
								expander.flags = currentPlaylist.flags;
								expander.version = currentPlaylist.version;
								expander.items = currentPlaylist.items;
								playlist = expander.withArrays(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) { // cancelled?
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						// If a save follows, the persisted status moves on to SAVING and then
						// SAVED or ERROR_SAVING, so EXPANDED is only seen in between.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(PlaylistExpanded);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							playlistExpanded.putExtra(PLAYLIST_ID, playlist.id);
							sendBroadcast(playlistExpanded);
						}
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // no playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; with no current playlist it ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while queued intents wait for the
		// worker, so a cancel reaches a running load or expand at once. The intent still goes to
		// super, where it is queued and later ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
