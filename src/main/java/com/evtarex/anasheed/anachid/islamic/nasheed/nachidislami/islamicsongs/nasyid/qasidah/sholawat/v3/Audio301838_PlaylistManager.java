/*
 * Runs playlist file work on an IntentService worker thread: LOAD reads a stored playlist and
 * checks its age, EXPAND builds a new playlist from the in-memory current one plus four
 * string-array resources, and SAVE writes the current playlist under a given file name. Each step
 * records a PlaylistStatus both in an instance field and in private shared preferences, which the
 * static isLoading, isExpanding and isSaving helpers read back. Each outcome is announced by a
 * broadcast carrying the file name, playlist id or status name. The loaded or expanded playlist is
 * kept in a static field that LOAD and EXPAND replace before broadcasting and that EXPAND and SAVE
 * read, so EXPAND and SAVE need an earlier successful LOAD or EXPAND. CANCEL is acted on in
 * onStartCommand, not on the worker thread, by flagging the running store and builder.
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

public class Audio301838_PlaylistManager extends IntentService {
	/**
	 * Request actions; LOAD, EXPAND and SAVE are served one at a time by onHandleIntent, while
	 * CANCEL is acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; ERROR always carries the status name
	 * and, when known, the file name or playlist id.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301838.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/** The interval after which to time out audio playlists, in milliseconds. */
	private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000L;

	/**
	 * Static so it lives beyond any one service instance and can be read through
	 * getCurrentPlaylist; volatile so writes from the worker thread are visible to readers on
	 * other threads.
	 */
	private static volatile Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Status of this instance only; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the last known playlist status from shared preferences, or
	 * {@link PlaylistStatus#UNKNOWN} if no such status has been saved.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;

		final SharedPreferences playlistState = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistState != null && playlistState.contains(PREF_STATUS)) {
			// setStatus stores status.name(), which valueOf maps back; a stored string that names
			// no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(playlistState.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Tests whether or not a {@link Playlist} is currently in the process of
	 * being expanded, according to the last saved playlist status.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether or not a {@link Playlist} is currently being loaded,
	 * according to the last saved playlist status.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here and in isSaving, so both report true while an expand runs.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether or not a {@link Playlist} is currently being saved,
	 * according to the last saved playlist status.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Written by the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile; playlistIo is replaced on every load and save.
	 */
	private volatile Playlist.PlaylistStore playlistIo;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set to true by a CANCEL intent and checked by LOAD and EXPAND; this class never sets it back
	 * to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a new playlist manager running on a single worker thread.
	 */
	public Audio301838_PlaylistManager() {
		super("Audio301838_PlaylistManager");
	}

	/**
	 * Returns the parsed playlist only when the store opens cleanly and the file is young enough;
	 * for stale, missing, corrupt, failed or cancelled files it returns null and leaves the reason
	 * in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		playlistIo = new Playlist.PlaylistStore();

		if (this.playlistIo != null) {
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				this.playlistIo.open(this, filename);

				// A store that was cancelled sets no status here, so the caller's LOADING stays;
				// one that failed without throwing sets ERROR_LOADING.
				if (!this.playlistIo.isCancelled() && !this.playlistIo.isCorrupt()) {
					final long age = now - this.playlistIo.lastModified;
					// A maxAge of zero or less turns the age check off. With maxAge 86,400,000 and
					// a file modified one hour ago, age is 3,600,000 and the file is read; a
					// lastModified after now gives a negative age and counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = this.playlistIo.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.playlistIo.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfex) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If the thread is still waiting for a background task to complete,
		// cancel it.

		if ((this.status != PlaylistStatus.SAVING)
				&& (this.playlistIo != null)
				&& (this.playlistIo.isPending() || this.playlistIo.isActive())) {
			this.playlistIo.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
		}

		if ((this.playlistExpander != null)
				&& (this.playlistExpander.isPending() || this.playlistExpander.isActive())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService delivers intents here one after another on its single worker thread, so
		// LOAD, EXPAND and SAVE never overlap within this instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that isLoading reports true in other components for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_PLAYLIST_AGE);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over a result: a playlist read before the cancel arrived
					// is dropped and CANCELLED_LOADING is broadcast instead.
					if (this.cancelled
							|| (this.playlistIo != null && this.playlistIo
									.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent playlistIntent = new Intent();
							playlistIntent
									.setAction(ACTION_PLAYLIST_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new one; the status stays FRESH
							// as set in loadPlaylist.
							currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistIntent);
						}
					} else {
						final Intent playlistIntent = new Intent();
						playlistIntent
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						playlistIntent.putExtra(EXTRA_STATUS, this.status
								.name());
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistIntent);
					}
				} else {
					// A null or empty file name never reaches the store; a null name is simply
					// left out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// All four resource ids must be supplied; the default 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off, but a missing one does not: with a null
					// name and the flag set, savePlaylist is still called and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that arrived before this point stops the expand before any
					// resources are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.playlistExpander = new Playlist.PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.name);

							if (this.playlistExpander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								final Playlist.PlaylistBuilder expander = this.playlistExpander;
								// The expanded playlist keeps the id, name and settings of the
								// current one.
								expander.source = currentPlaylist.source;
								expander.flags = currentPlaylist.flags;
								expander.version = currentPlaylist.version;
								expander.items = currentPlaylist.items;
								playlist = expander
										.withArrays(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					if (this.playlistExpander != null
							&& this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent playlistIntent = new Intent();
							playlistIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio301838_PlaylistManager.currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(playlistIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// No current playlist, for example before any successful LOAD, means
					// ERROR_EXPANDING with neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a null or empty file name makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a CANCEL reaches the store and builder
	 * while the worker thread is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any running load, expand or save
				this.cancelled = true;
				if (this.playlistIo != null) {
					this.playlistIo.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass, which queues it; onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes through a fresh store, replacing playlistIo so a CANCEL can reach this write. Success
	 * returns right after the SAVED broadcast; invalid input or an IOException both fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		Playlist thePlaylist;
		thePlaylist = playlist;
		if (thePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.playlistIo = new Playlist.PlaylistStore(thePlaylist);

			if (this.playlistIo == null) {
				return;
			}
			try {
				this.playlistIo.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,
						filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException ioex) {
				ioex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the current status to a shared preference, in order to make the
	 * last known status available to other components.
	 * 
	 * @param status
	 *            The status to save.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences playlistState = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (playlistState != null) {
			final SharedPreferences.Editor editor = playlistState.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the stored status is persisted before any
				// following broadcast goes out.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so every caller sets the status first; FILENAME and PLAYLIST_ID
		// are added only when non-null.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

}
