/*
 * Runs playlist loading, expanding and saving as queued background work. Each LOAD, EXPAND or SAVE
 * intent is handled in turn on the service's worker thread. A CANCEL intent is acted on at once in
 * onStartCommand, which flags the running store and builder. Progress is recorded through
 * setStatus, which keeps the status both in a field and in private shared preferences, so the
 * static query methods can read it without a service instance. Outcomes go out as broadcasts
 * carrying the filename, playlist id or status name, and the loaded or expanded playlist is kept
 * in a static field that other classes read and replace through the static accessors.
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

public class Audio301857_PlaylistManager extends IntentService
{
	/**
	 * Name of the private shared-preferences file that holds the persisted status under the key
	 * SP_STATUS; setStatus writes it and getStatus reads it.
	 */
	private static final String PlaylistManager = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	/**
	 * Actions this service accepts: LOAD, EXPAND and SAVE are queued for the worker thread, while
	 * CANCEL is caught earlier in onStartCommand.
	 */
	private static final String PlaylistManager_Intent_Action_LOAD   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.action.LOAD";
	private static final String PlaylistManager_Intent_Action_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.action.EXPAND";
	private static final String PlaylistManager_Intent_Action_SAVE   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.action.SAVE";
	private static final String PlaylistManager_Intent_Action_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the broadcasts sent back; ERROR and PLAYLIST_NOT_LOADED also carry the status
	 * name under the STATUS extra.
	 */
	private static final String PlaylistManager_Broadcast_ERROR               = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.broadcast.ERROR";
	private static final String PlaylistManager_Broadcast_PLAYLIST_LOADED     = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistManager_Broadcast_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistManager_Broadcast_PLAYLIST_EXPANDED   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistManager_Broadcast_PLAYLIST_SAVED      = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301857.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts; FILENAME is read by LOAD,
	 * EXPAND and SAVE and is also sent back in broadcasts.
	 */
	private static final String PlaylistManager_Intent_Extra_FILENAME             = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
	private static final String PlaylistManager_Intent_Extra_MAX_AGE_MILLISECS    = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PlaylistManager_Intent_Extra_STATUS               = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS";
	private static final String PlaylistManager_Intent_Extra_PLAYLIST_ID          = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String Audio301857_PlaylistManager_Intent_Extra_FILES_RESID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
	private static final String PlaylistManager_Intent_Extra_TITLES_RESID         = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PlaylistManager_Intent_Extra_DESCRIPTIONS_RESID   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PlaylistManager_Intent_Extra_TRACK_TYPES_RESID    = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PlaylistManager_Intent_Extra_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum playlist age for LOAD: 24 × 60 × 60 × 1000 = 86400000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives each service instance and is shared with other classes
	 * through the accessors below; volatile because the worker thread writes it while other
	 * threads read it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Store and builder of the running job are kept in fields so that onStartCommand and
	 * onDestroy, on the main thread, can cancel them while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts report it and onDestroy
	 * checks it, while outside callers read the persisted copy instead.
	 */
	private volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset, so once it is true every later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean        cancelled    = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status from shared preferences rather than from the field, so it works from any
	 * component, and returns UNKNOWN when nothing has been stored yet. valueOf throws on any
	 * string that is not an enum name, so the stored text must be one; setStatus only ever writes
	 * status.name().
	 */
	static PlaylistStatus getStatus (ContextWrapper context_wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context_wrapper.getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);

		if (null != sp) {
			if (sp.contains(SP_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context_wrapper) {
		PlaylistStatus status = getStatus(context_wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context_wrapper) {
		PlaylistStatus status = getStatus(context_wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper context_wrapper) {
		return getStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so
	 * getStatus already returns the new value by the time any broadcast that follows goes out.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor ed = sp.edit();
			if (null != ed) {
				ed.putString(SP_STATUS, status.name());
				ed.commit();
			}
		}
	}

	// This must be instantiated with the name of the worker thread.
	public Audio301857_PlaylistManager() {
		super(Audio301857_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			if (PlaylistManager_Intent_Action_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManager_Intent_Action_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PlaylistManager_Intent_Extra_FILENAME);
				// A missing extra falls back to one day; zero or a negative value turns the age
				// check off in loadPlaylist.
				long max_age_milli_secs = intent.getLongExtra(PlaylistManager_Intent_Extra_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				// A null or empty filename fails before any file access; broadcastError leaves out
				// the filename extra when it is null.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// On success the status stays FRESH, as set inside loadPlaylist. A null result
					// leaves STALE, NOT_FOUND or ERROR_LOADING in place, and that status is sent
					// with the not-loaded broadcast.
					Playlist playlist = loadPlaylist(filename, max_age_milli_secs);

					// Cancellation is checked after the load returns, because a CANCEL can arrive
					// at any point during it. It wins over any result, so a playlist read before
					// the cancel is thrown away.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							currentPlaylist = playlist;
							broadcastPlaylistLoaded(filename);
						}
						else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if (PlaylistManager_Intent_Action_EXPAND.equals(action)) {
				// Expansion builds a new playlist from the current one plus four string arrays
				// from resources, so a LOAD or setCurrentPlaylist must have set a current playlist
				// first.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Kept so that failure broadcasts name the playlist whose expansion was
					// attempted.
					final String old_playlist_id = playlist.id;
					// All four array ids must be supplied: a missing extra yields 0, which is not
					// a valid resource id, so getStringArray would throw
					// Resources.NotFoundException.
					final int files_res_id             = intent.getIntExtra(Audio301857_PlaylistManager_Intent_Extra_FILES_RESID, 0);
					final int titles_res_id            = intent.getIntExtra(PlaylistManager_Intent_Extra_TITLES_RESID, 0);
					final int descriptions_res_id      = intent.getIntExtra(PlaylistManager_Intent_Extra_DESCRIPTIONS_RESID, 0);
					final int track_types_res_id       = intent.getIntExtra(PlaylistManager_Intent_Extra_TRACK_TYPES_RESID, 0);
					final String filename               = intent.getStringExtra(PlaylistManager_Intent_Extra_FILENAME);
					// Saving after expanding needs both the flag and a filename. A null filename
					// passes this test but is then refused by savePlaylist with ERROR_SAVING.
					final boolean save                 = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_Intent_Extra_SAVE_AFTER_EXPANDING, false);
					Playlist expanded_playlist         = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								final String[] files                  = res.getStringArray(files_res_id);
								final String[] titles               = res.getStringArray(titles_res_id);
								final String[] descriptions         = res.getStringArray(descriptions_res_id);
								final String[] track_types          = res.getStringArray(track_types_res_id);

								// The builder takes only the id and name, so the settings are
								// copied to keep them on the expanded playlist.
								playlistBuilder.source = playlist.source;
								playlistBuilder.flags = playlist.flags;
								playlistBuilder.version = playlist.version;
								playlistBuilder.items = playlist.items;

								// build runs on this worker thread and can be cancelled partway
								// through via playlistBuilder.cancel from onStartCommand or
								// onDestroy; the checks below look at the result only after it
								// returns.
								expanded_playlist = playlistBuilder
														.withArrays(files, titles, descriptions, track_types)
														.build();
							}
						}
					}

					// The order matters. An early cancel has already been reported. A builder
					// cancel must be caught before the null-result test, or it would be reported
					// as ERROR_EXPANDING. Only a non-null result counts as success.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					}
					else if ((null != playlistBuilder) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist_id);
					}
					else if (null == expanded_playlist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, old_playlist_id);
					}
					else {
						// broadcastPlaylistExpanded also makes the expanded playlist current, so
						// any SAVE intent handled after this writes the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(expanded_playlist);
						if (save) {
							savePlaylist(expanded_playlist, filename);
						}
					}
				}
			}
			else if (PlaylistManager_Intent_Action_SAVE.equals(action)) {
				// Saves whatever playlist is current when the intent is handled; savePlaylist
				// reports an error if there is none or no filename was given.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistManager_Intent_Extra_FILENAME));
			}
			else if (PlaylistManager_Intent_Action_CANCEL.equals(action)) {
				;
			}
		}
	}


	/**
	 * Opens the store, then reads it only when it is neither corrupt nor cancelled and is young
	 * enough, recording FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way. It returns null in
	 * every case but FRESH. The store is held in a field so a cancel can reach it during open and
	 * read.
	 */
	private Playlist loadPlaylist (String filename, long max_age_milli_secs) {
		Playlist playlist = null;
	
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				final long current_time_milli_secs = System.currentTimeMillis();
				playlistStore.open(this, filename);

				if (playlistStore.isCancelled() || playlistStore.isCorrupt()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					final long elapsed_time_milli_secs = current_time_milli_secs - playlistStore.lastModified;

					// With the one-day default, a file modified 3600000 ms ago gives an elapsed
					// time of 3600000 ≤ 86400000 and is read. One modified two days ago gives
					// 172800000 and is STALE. A lastModified in the future makes elapsed negative,
					// which is also STALE unless the age check is off.
					if (max_age_milli_secs <= 0 || ((elapsed_time_milli_secs >= 0) && (elapsed_time_milli_secs <= max_age_milli_secs))) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes playlist to filename through a new store that wraps it, reporting SAVED or
	 * ERROR_SAVING by status and broadcast. A null playlist or a null or empty filename fails
	 * without touching storage.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Set here as well because EXPAND calls this straight after EXPANDED, and onDestroy
			// relies on SAVING to leave the store alone.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * The status name comes from the field, so callers must set the status before calling;
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError (String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager_Broadcast_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager_Intent_Extra_STATUS, status.name());
		if (filename != null)
			intent.putExtra(PlaylistManager_Intent_Extra_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(PlaylistManager_Intent_Extra_PLAYLIST_ID, playlist_id);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded (String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager_Broadcast_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends nothing when there is no current playlist; the LOAD branch sets currentPlaylist
		// just before calling.
		if (null != currentPlaylist) {
			intent.putExtra(PlaylistManager_Intent_Extra_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded (String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager_Broadcast_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager_Intent_Extra_STATUS, status.name());
		intent.putExtra(PlaylistManager_Intent_Extra_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded (Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager_Broadcast_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (null != playlist) {
			// The current playlist is replaced before broadcasting, so receivers that call
			// getCurrentPlaylist on this broadcast see the expanded one.
			currentPlaylist = playlist;
			intent.putExtra(PlaylistManager_Intent_Extra_PLAYLIST_ID, playlist.id);
			sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved (String filename) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManager_Broadcast_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager_Intent_Extra_FILENAME, filename);
		sendBroadcast(intent);
	}



	@Override
	public void onDestroy() {
		
		// Keep the store running if saving.
		if (status != PlaylistStatus.SAVING) {
			// A store that is active or pending is told to cancel so it stops once the service is
			// gone, unless a save is running.
			if ((playlistStore != null) && (playlistStore.isActive() || playlistStore.isPending()))
				playlistStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
		}
		// The builder is cancelled whatever the status.
		if ((playlistBuilder != null) && (playlistBuilder.isActive() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
}
