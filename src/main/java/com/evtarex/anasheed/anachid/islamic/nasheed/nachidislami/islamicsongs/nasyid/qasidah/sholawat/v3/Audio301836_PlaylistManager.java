/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome by broadcast. A LOAD reads a playlist file through PlaylistStore, refuses it when
 * it is older than a maximum age, and makes it the shared current playlist. An EXPAND rebuilds
 * that current playlist from four string-array resources through PlaylistBuilder and can then save
 * it; a SAVE writes the current playlist to a file. Progress is kept in the status field and in a
 * private preferences file, so other components can poll it through the static checks. A CANCEL
 * takes effect as soon as it is delivered, flagging the service and cancelling the store or
 * builder in use.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Playlist.PlaylistBuilder;
import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301836_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions used to report results; each is sent with CATEGORY_DEFAULT and, depending
	 * on the action, the filename, playlist id or status name extras.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED      = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED  = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED    = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED       = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR                = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions handled in onHandleIntent; CANCEL is also caught earlier in onStartCommand.
	 */
	private final static String ACTION_LOAD   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE   = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by incoming requests and outgoing broadcasts; STATUS carries a
	 * PlaylistStatus name and MAX_AGE_MILLISECS a long.
	 */
	private final static String EXTRA_FILENAME                  = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID               = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID              = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID             = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID       = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID        = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING      = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS                    = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS         = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static so the playlist outlives this service instance and other classes can read or replace
	 * it through the accessors below; this class replaces it only after a successful load or
	 * expand.
	 */
	private static volatile Playlist currentPlaylist = null;

	/**
	 * Latest status of this instance; setStatus also copies it into preferences, and error
	 * broadcasts read it at send time.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in volatile fields because cancellation reaches them from onStartCommand and onDestroy
	 * on the main thread while the worker thread is using them.
	 */
	private volatile PlaylistStore    playlistStore    = null;
	private volatile PlaylistBuilder  playlistBuilder  = null;

	/**
	 * Set only by a CANCEL request and checked by the load and expand paths; nothing in this class
	 * clears it.
	 */
	private volatile boolean cancelled;

	public Audio301836_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio301836_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist inPlaylist) {
		currentPlaylist = inPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus, possibly by another service instance, and
	 * returns UNKNOWN when the preferences or the STATUS key are absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper inContextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = inContextWrapper.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	private void setStatus(PlaylistStatus inStatus) {
		this.status = inStatus;

		SharedPreferences sharedPreferences = this.getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301836.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				// Stored by enum name so getStatus can turn it back with valueOf; commit writes
				// synchronously, so a poll made right after sees the new value.
				sharedPreferencesEditor.putString("STATUS", inStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * EXPANDING counts here and in isSaving, so a caller polling either check sees an expand as
	 * busy.
	 */
	static boolean isLoading(ContextWrapper inContextWrapper) {
		PlaylistStatus curStatus = getStatus(inContextWrapper);
		return (curStatus == PlaylistStatus.LOADING
		|| curStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper inContextWrapper) {
		PlaylistStatus curStatus = getStatus(inContextWrapper);
		return (curStatus == PlaylistStatus.SAVING
		|| curStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper inContextWrapper) {
		PlaylistStatus curStatus = getStatus(inContextWrapper);
		return (curStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for the worker, so a
		// CANCEL acts while an earlier request is still running instead of waiting its turn. The
		// cancel intent is still passed to super and later reaches onHandleIntent, where it does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.cancelState = PlaylistStore.CancelState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the store is left without a cancel mark; a pending or active builder is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null
			&& (playlistStore.isPending()
			|| playlistStore.isActive())) {
				playlistStore.cancelState = PlaylistStore.CancelState.CANCELLED;
			}
		}

		if (playlistBuilder != null
		&& (playlistBuilder.isPending()
		|| playlistBuilder.isActive())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, one day; zero or a negative value turns
				// the age check off in loadPlaylist.
				final long   theMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (theFilename == null
				|| "".equals(theFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendErrorBroadcast(theFilename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(theFilename, theMaxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled
					|| (playlistStore  != null && playlistStore.isCancelled())
					|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						sendErrorBroadcast(theFilename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, theFilename);

								sendBroadcast(broadcastIntent);
							}
						} else {
							// Reports NOT_LOADED with the status loadPlaylist left, such as STALE
							// or NOT_FOUND, so receivers can tell an old file from a missing one.
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,   status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, theFilename);

							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendErrorBroadcast(null, null);
				} else {
					// Taken before building so the error broadcasts below can name the playlist
					// even when no expanded one exists.
					final String  theExpandedPlaylistID = sourcePlaylist.id;
					// Each of the four ids must name a string-array resource; the default 0 names
					// none.
					final int     theFilesResID         = intent.getIntExtra(    EXTRA_FILES_RES_ID,        0);
					final int     theTitlesResID        = intent.getIntExtra(    EXTRA_TITLES_RES_ID,       0);
					final int     theDescriptionsResID  = intent.getIntExtra(    EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int     theTrackTypesResID    = intent.getIntExtra(    EXTRA_TRACK_TYPES_RES_ID,  0);
					final String  theFilename           = intent.getStringExtra( EXTRA_FILENAME);
					// An empty filename turns auto-save off; a missing filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean autoSave              = ("".equals(theFilename) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendErrorBroadcast(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							if ((playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name)) != null) {
								final String[] files        = resources.getStringArray(theFilesResID);
								final String[] titles       = resources.getStringArray(theTitlesResID);
								final String[] descriptions = resources.getStringArray(theDescriptionsResID);
								final String[] trackTypes   = resources.getStringArray(theTrackTypesResID);

								PlaylistBuilder builder = playlistBuilder;
								// The source's flags, version, items and source are copied in
								// before withArrays adds the resource arrays, and the builder was
								// given the source id and name, so the expanded playlist keeps
								// that id.
								builder.flags       = sourcePlaylist.flags;
								builder.version     = sourcePlaylist.version;
								builder.items       = sourcePlaylist.items;
								builder.source      = sourcePlaylist.source;
								expandedPlaylist = builder.withArrays( files, titles, descriptions, trackTypes)
														  .build();
							}
						}
					}

					// Order matters: a cancel seen before building was already broadcast, so it is
					// skipped; a builder cancelled during build is reported next; any other null
					// result is an error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendErrorBroadcast(null, theExpandedPlaylistID);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						sendErrorBroadcast(null, theExpandedPlaylistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(broadcastIntent);
						}

						// The save runs inside the same request after the EXPANDED broadcast,
						// moving status on to SAVING and then SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(expandedPlaylist, theFilename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this point; savePlaylist reports
				// ERROR_SAVING when it is null.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// no need to do anything, this is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or the store was cancelled or
	 * failed on open; a cancel leaves status at LOADING, a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String inFilename, long inMaxAgeMillisecs) {
		Playlist result = null;

		// A fresh store per load replaces the field, so a cancel from onStartCommand reaches the
		// store now in use.
		playlistStore = new PlaylistStore();
		if (playlistStore == null) {
			// do nothing
		} else {
			try {
				long currentTimeMillisecs = System.currentTimeMillis();

				playlistStore.open(this, inFilename);
				if (playlistStore.isCancelled() || playlistStore.isCorrupt()) {
					if (playlistStore.isCorrupt()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					{
						// Age is measured from a clock reading taken before open. Example: with a
						// maximum of 86400000 and a file last modified 90000000 ms earlier, the
						// age is over the limit, so status becomes STALE and null is returned
						// without reading. A negative age, a timestamp later than now, is treated
						// as stale too.
						long age = currentTimeMillisecs - playlistStore.lastModified;

						if (inMaxAgeMillisecs > 0
						&& (age < 0 || age > inMaxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = playlistStore.read(this);

							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist inPlaylist, String inFilename) {
		if (inPlaylist == null
		|| inFilename == null
		|| "".equals(inFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			sendErrorBroadcast(inFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Held in the field so onDestroy, which sees the SAVING status, leaves this store
			// without a cancel mark.
			playlistStore = new PlaylistStore(inPlaylist);

			if (playlistStore == null) {
				// do nothing
			} else {
				try {
					if (false) {throw new IOException();}

					playlistStore.write(this, inFilename);

					// SAVED is set before the broadcast so receivers that poll getStatus on
					// receipt see it.
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, inFilename);

					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					sendErrorBroadcast(inFilename, null);
				}
			}
		}
	}

	/**
	 * The status extra is read from the field at send time, so every caller sets the status first.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		sendBroadcast(errorIntent);
	}
}
