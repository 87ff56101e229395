/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, keeps
 * the result in a process-wide static playlist, and reports each outcome by broadcast. A load
 * opens a store for a file, checks its age and on success replaces the current playlist; an expand
 * rebuilds the current playlist with string arrays named by resource IDs and may then save it; a
 * save writes the current playlist to a named file. Each step writes its status into shared
 * preferences, which the static query methods read back. Cancel requests act in onStartCommand on
 * the main thread by flagging the loader and builder the worker is using.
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

public class Audio301851_PlaylistManager extends IntentService {
	/**
	 * Static, so a playlist set by one request stays available to later EXPAND and SAVE requests
	 * and to callers of the static accessors.
	 */
	private static volatile Playlist currentPlaylist = null;

	/**
	 * Last status passed to setStatus; broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Set by a CANCEL in onStartCommand and never cleared here, so afterwards every load on this
	 * instance reports CANCELLED_LOADING and every expand stops before building.
	 */
	private volatile boolean cancelled;

	/**
	 * One store serves both loads and saves, each replacing the last; volatile so the cancel path
	 * on the main thread sees the worker's current objects.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio301851_PlaylistManager() {
		super(Audio301851_PlaylistManager.class.getSimpleName());

		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is not marked cancelled, so only a pending or active
		// load is cancelled when the service is destroyed.
		if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
		       (this.playlistLoader.isPending() || this.playlistLoader.isActive())) {
			this.playlistLoader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
		}

		if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isActive())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// Handles the load, expand and save actions; cancelling is handled in onStartCommand.
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		final String action = intent.getAction();
		if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, one day; a value of 0 or less turns off the
			// age check in loadPlaylist.
			final long maxAge = intent.getLongExtra(
						"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS",
					    86400000L);

			// A missing or empty file name reports ERROR_LOADING without creating a store.
			if(fileName != null && !"".equals(fileName)) {
				final Playlist theNewPlaylist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked after the load returns, so even a playlist that was read
				// is discarded and CANCELLED_LOADING is broadcast with the file name.
				if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
					       (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}

				if(theNewPlaylist != null) {
					if(theNewPlaylist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced before the broadcast is sent, so
						// receivers calling getCurrentPlaylist get the new one.
						currentPlaylist = theNewPlaylist;

						intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", fileName);

						this.sendBroadcast(intent2);
					}
				} else {
					final Intent intent2 = new Intent();
					intent2.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);

					// STATUS carries the reason loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING. A failed read also reports ERROR_LOADING.
					intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", this.status.name());
					intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", fileName);

					this.sendBroadcast(intent2);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
			}
		} else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever the last load or expand left in the shared playlist;
			// with none, ERROR_EXPANDING is broadcast with neither file name nor ID.
			final Playlist playlistToExpand = getCurrentPlaylist();
			if(playlistToExpand != null) {
				final String currentPlaylistID = playlistToExpand.id;

				final int filesResID = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
				// A save follows only when the flag is set and the name is not empty; a null name
				// passes this test and savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfterExpanding =
				        !"".equals(fileName) && intent.getBooleanExtra(
				                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist theExpandedPlaylist = null;
				if(cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
					return;
				} else if(playlistToExpand != null) {
					final Resources res = getResources();
					if(res != null) {
						// The builder is put in the field before use so a CANCEL in onStartCommand
						// or onDestroy can reach it while withArrays runs.
						this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if(this.playlistExpander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							final Playlist.PlaylistBuilder expander = this.playlistExpander;
							// Source, flags, version and items come from the current playlist, so
							// the build starts from its state before the four arrays are applied.
							expander.source = playlistToExpand.source;
							expander.flags = playlistToExpand.flags;
							expander.version = playlistToExpand.version;
							expander.items = playlistToExpand.items;
							theExpandedPlaylist = expander
										      .withArrays(files, titles, descriptions, trackTypes)
										      .build();
						}
					}
				}

				// The builder can be cancelled from the main thread while withArrays runs, so this
				// is checked after build and takes priority over any result.
				if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylistID);
				} else if(theExpandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					if(theExpandedPlaylist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = theExpandedPlaylist;

						intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", theExpandedPlaylist.id);

						this.sendBroadcast(intent2);
					}

					// The save runs after EXPANDED has been broadcast, and its SAVING, then SAVED
					// or ERROR_SAVING status overwrites EXPANDED in preferences.
					if(saveAfterExpanding) {
						this.savePlaylist(theExpandedPlaylist, fileName);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, currentPlaylistID);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		} else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.action.SAVE".equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current; a null playlist or file name ends in
			// ERROR_SAVING inside savePlaylist.
			final Playlist playlist = getCurrentPlaylist();
			final String fileName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME");
			this.savePlaylist(playlist, fileName);
		} else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before super queues the intent, so a CANCEL takes
			// effect at once even while another request holds the worker.
			if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if(this.playlistLoader != null) {
					this.playlistLoader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
				}

				if(this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				this.stopSelf();
			}
		}

		// A CANCEL intent is still handed to super here; onHandleIntent has no work for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist theNewPlaylist = null;

		// A new store per load, published in the field so the cancel path can mark it.
		this.playlistLoader = new Playlist.PlaylistStore();
		if(this.playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();

				this.playlistLoader.open(this, fileName);
				// A cancel leaves status at LOADING and a failed read sets ERROR_LOADING; both return null.
				if(this.playlistLoader.isCancelled()) {
					// Cancelled.
				} else if(this.playlistLoader.isCorrupt()) {
					// Failed.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With maxAge 86400000 and a file modified 90000000 ms ago, the age exceeds
					// the limit and STALE is set with no read; a negative age, from a modification
					// time ahead of now, is STALE too.
					final long playlistAge = now - this.playlistLoader.lastModified;
					if(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						theNewPlaylist = this.playlistLoader.read(this);
						// FRESH is set only once read returns without throwing.
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return theNewPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}

		// SAVING is set before the store is made, so onDestroy leaves this store unmarked during
		// the write.
		this.setStatus(PlaylistStatus.SAVING);

		this.playlistLoader = new Playlist.PlaylistStore(playlist);
		if(this.playlistLoader == null) {
			return;
		}

		try {
			this.playlistLoader.write(this, fileName);
			this.setStatus(PlaylistStatus.SAVED);

			final Intent intent2 = new Intent();
			intent2.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent2.addCategory(Intent.CATEGORY_DEFAULT);

			intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", fileName);

			this.sendBroadcast(intent2);
			return;
		} catch(IOException e) {
			e.printStackTrace();
		}

		// Reached only when write throws.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Reads the value setStatus stored, so it reflects the last step of any instance, even one
	 * already destroyed; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = wrapper.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			final String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}

		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		final SharedPreferences prefs = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Every failure broadcast carries the current status name; file name and playlist ID are added
	 * only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String fileName, String playlistID) {
		final Intent intent2 = new Intent();
		intent2.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301851.PlaylistManager.broadcast.ERROR");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);

		intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS", this.status.name());
		if(fileName != null) {
			intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistID != null) {
			intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		this.sendBroadcast(intent2);
	}

	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts here and also in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
