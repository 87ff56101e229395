package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter as both the selection listener and the
 * context-menu listener, and to the control buttons as their click listener, so taps on rows, long
 * presses and control buttons all arrive in this class.
 */
public class Audio301831 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

	// Intent actions, extras and preference names
	private static final String APP_PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
	/**
	 * Shuffle and repeat modes are stored in this named file through getSharedPreferences. The
	 * list offset, player state and current track instead go to getPreferences, which is a
	 * separate file private to this activity.
	 */
	private static final String PREFS_NAME = APP_PACKAGE + ".AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys are written together by savePlaylistScrollPosition; refreshPlaylistView
	 * reads back the list index to restore the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Given to the builder in both onCreate and expandPlaylist, so a playlist built either way
	 * carries the same name.
	 */
	private static final String PLAYLIST_NAME = "Audio301831/playlist_785340_592877_301831";
	/**
	 * The same file name is passed to the manager for load, expand-and-save and save requests, so
	 * all three work on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio301831_playlist.json";
	/**
	 * Handed to the cache service's requestLoad as soon as cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Audio301831_cache.dat";

	/**
	 * Actions sent to Audio301831_PlaylistManager. Each is prefixed with the package name, so it
	 * cannot collide with another app's actions.
	 */
	private static final String PLAYLIST_ACTION_LOAD = APP_PACKAGE + ".Audio301831.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_EXPAND = APP_PACKAGE + ".Audio301831.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = APP_PACKAGE + ".Audio301831.PlaylistManager.action.SAVE";
	/**
	 * Extra keys shared with the manager. The resource-id extras carry array ids rather than array
	 * contents, so the manager reads the track data itself.
	 */
	private static final String PLAYLIST_EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
	/**
	 * Replies from the manager, registered in onStart and dispatched by PlaylistManagerReceiver.
	 * NOT_LOADED leads to expansion, and ERROR carries a PlaylistStatus name in
	 * PLAYLIST_EXTRA_STATUS.
	 */
	private static final String PLAYLIST_BROADCAST_LOADED = APP_PACKAGE + ".Audio301831.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_NOT_LOADED = APP_PACKAGE + ".Audio301831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_SAVED = APP_PACKAGE + ".Audio301831.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_EXPANDED = APP_PACKAGE + ".Audio301831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_ERROR = APP_PACKAGE + ".Audio301831.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras read by SetRingtoneService when setAsSound starts it; the two broadcasts are
	 * registered for SetRingtoneReceiver in onStart.
	 */
	private static final String RINGTONE_EXTRA_AUDIO_ITEM = APP_PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_EXTRA_AUDIO_FOLDER = APP_PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_EXTRA_RINGTONE_TYPE = APP_PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_BROADCAST_SET = APP_PACKAGE + ".SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_BROADCAST_ERROR = APP_PACKAGE + ".SetRingtoneService.ERROR";

	/**
	 * AUDIO_ACTION_START is the intent used to bind the audio service in onStart. The cache
	 * actions are used only when no AudioCacheService instance is at hand, so the request travels
	 * as a started-service intent instead of a direct call.
	 */
	private static final String AUDIO_ACTION_START = APP_PACKAGE + ".audio.action.START";
	private static final String CACHE_ACTION_DOWNLOAD = APP_PACKAGE + ".AudioCache.action.DOWNLOAD";
	private static final String CACHE_ACTION_DELETE = APP_PACKAGE + ".AudioCache.action.DELETE";
	private static final String EXTRA_TRACK_INDEX = APP_PACKAGE + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = APP_PACKAGE + ".extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = APP_PACKAGE + ".extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = APP_PACKAGE + ".extra.AUTOPLAY";
	private static final String EXTRA_STATE = APP_PACKAGE + ".extra.STATE";
	private static final String EXTRA_SEEK_POSITION = APP_PACKAGE + ".extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = APP_PACKAGE + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";
	/**
	 * Broadcasts from the audio service, all registered in onStart and handled by
	 * AudioServiceReceiver.
	 */
	private static final String BROADCAST_STATE_CHANGED = APP_PACKAGE + ".broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = APP_PACKAGE + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = APP_PACKAGE + ".broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = APP_PACKAGE + ".broadcast.ERROR";

	// Permission request codes
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	/**
	 * Request codes for the storage-permission request. They also select the sound type in
	 * handleSaveRequest and onRequestPermissionsResult, and are stored in permissionRequestCode
	 * while a request is pending.
	 */
	private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

	// Sound types handed to SetRingtoneService
	private static final int TYPE_RINGTONE = 1;
	/**
	 * Sound types sent as RINGTONE_TYPE: 1 ringtone, 2 notification, 4 alarm. getSoundTypeName
	 * throws for any other value, so only these three may reach setAsSound.
	 */
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppLabelHelper before the value is used
	 * for the app name in share texts.
	 */
	int themeId = -1;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is set just before
	 * bindService. onStart binds only when both are false, and onStop unbinds when either is true
	 * and then clears both, so each bind is matched by one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's working playlist. It can be replaced by the service's instance in
	 * onServiceConnected or by the manager's result on a LOADED or EXPANDED broadcast, so a
	 * reference kept elsewhere may go stale.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * When true, the next refreshPlaylistView or onServiceConnected starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean refreshAfterLoad;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Both are -1 when no sound-setting request is pending. permissionRequestType holds the
	 * playlist position taken from the context menu item id, not a sound type; it is kept across
	 * the permission round trip and reset to -1 when the request ends.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	/**
	 * Display rotation captured in onCreate; -1 if no display was found.
	 */
	private int initialRotation = -1;

	/**
	 * One Toast is reused by showToast, so repeated mode changes replace the text on screen
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colours start at the same translucent white and are recomputed by applyThemeColors.
	 * Highlight marks active controls; normal marks inactive shuffle and repeat indicators.
	 */
	private int highlightColor = 0xDFFFFFFF; 
	private int normalColor = 0xDFFFFFFF;

	private static boolean initialized = true;
	/**
	 * Holds the status-bar colour from onToolbarSwatchReady and is used as the music controls'
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * True when the playlist must be loaded or expanded through the manager. onCreate, onRestart
	 * and onStop branch on it, and it is saved in the instance state.
	 */
	private boolean playlistExpandable;

	// Toggled by the blinker to flash the current time while paused
	private boolean timeTextVisible = false;

	/**
	 * Static, so one helper is shared by all instances of this activity; used only to decide
	 * whether the parent screen is reachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Used to track whether we're called because we went to settings to grant WRITE_SETTINGS permission
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Caching stuff
	private boolean cacheServiceBound;
	/**
	 * Set once cacheConnection connects. When it is null, download and delete requests fall back
	 * to startService intents, while cancel-download and progress reset need this instance and do
	 * nothing.
	 */
	private AudioCacheService audioCacheService;
	private CacheHelper cacheLoader;
	/**
	 * Cancelled and cleared in onStop so a pass does not outlive the visible activity.
	 */
	private CacheStateTask cacheStateTask;

	// Audio broadcast receiver
	private AudioServiceReceiver audioServiceReceiver;

	// Ringtone setter receiver
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist manager broadcaster receiver
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Feature switches that gate both the context menu entries and their handlers; all start
	 * enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// Content view of the track info dialog
	private View trackInfoView;
	
	/**
	 * Created with the thread that constructs the activity, so runnables posted from metadata
	 * callbacks run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();	

	// Window title for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301831_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-cases the activity type to form "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The intent carries only the file name; the playlist itself reaches the manager through its
	 * static setCurrentPlaylist, which must be called before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_ACTION_SAVE,
				null, this, Audio301831_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio301831_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * A status bar colour of -1 means no swatch, so the controls keep their background.
	 * toolbarColor is then passed on, and applyThemeColors treats -1 as "use the toolbar theme's
	 * text colour".
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		if (statusBarColor != -1) {
			this.toolbarColor = statusBarColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	/**
	 * Publishes an empty playlist that carries only name, source, modes and activity class, then
	 * sends the four track resource arrays. The manager is asked to fill in the tracks and save
	 * the file afterwards; the result returns as PLAYLIST_BROADCAST_EXPANDED or ERROR. The refresh
	 * progress is shown until hideRefreshAction runs.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent(PLAYLIST_ACTION_EXPAND,
				null, getApplicationContext(), Audio301831_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityName = getClass().getName();
		Audio301831_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio301831_track_files);
		expandIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio301831_track_titles);
		expandIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio301831_track_descriptions);
		expandIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio301831_track_types);
		expandIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		expandIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expandIntent);
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on the first call, with this activity as context and as both listeners;
	 * later calls only swap in the current playlist so the adapter keeps its state. The saved
	 * first-visible index is then restored, 0 if none was saved.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio301831));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}// END: adapter is null
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// newPlaylist holds the result of isSamePlaylist. Track 0 starts when the service is
			// stopped, or when it is paused on a different playlist; a paused session on this same
			// playlist is left alone.
			if (refreshAfterLoad && playlist != null && audioService != null) {
				boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
					this.playTrackAt(0);
				}
				refreshAfterLoad = false;
			}
		}// END: recyclerView is not null
	}

	// Saves the list offset, player state and current track to the preferences
	private void savePlaylistScrollPosition() {
		// Saves the first fully visible row, or 0 when none is fully visible, which RecyclerView
		// reports as NO_POSITION (for example, with an empty list). commit writes synchronously,
		// so the values are on disk before onPause returns.
		if (layoutManager != null) {
			int trackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = 0;
			if (trackPosition != RecyclerView.NO_POSITION) {
				listIndex = trackPosition;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}// END: prefsEditor is not null
			}// END: prefs is not null
		}// END: layoutManager is not null
	}

	/**
	 * True only when the service is bound, a playlist exists and the service is playing that same
	 * playlist. Most service controls and every AudioServiceReceiver branch depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Looks the seek bar up again on each call because onStop clears the field. The bar is
	 * disabled unless this playlist is the one playing. Otherwise its maximum is set to the
	 * service's duration, a position of -1 is shown as 0:00, progressUpdater is scheduled if
	 * playback is running, and a new change listener is attached each time.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int totalDuration = audioService.getDuration();
					seekBar.setMax(totalDuration);
					// trackTitleView is null after playTrackAt or onStop cleared it, which is the
					// signal to reload the title from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, so the programmatic setProgress calls from
						// progressUpdater and position broadcasts don't send the player back. The
						// time text follows the drag even when another playlist is playing.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}// END: fromUser is true
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});// END: Anonymous OnSeekBarChangeListener definition
				updatePlayPauseButtons(audioService.isPlaying());
			}// END: audioService is not null
		}// END: seekBar is not null
	}
	
	/**
	 * If onCreateOptionsMenu has not created the refresh item yet, the request is remembered in
	 * startProgressWhenReady, and onCreateOptionsMenu expands the item once it exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a later menu creation does not show progress that has
	 * already ended.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef yields the AudioService object, so
			// the activity calls the service's methods directly instead of through intents.
			ServiceBinder<AudioService> serviceBinder = (ServiceBinder<AudioService>) binder;
			audioService = serviceBinder.serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			// A paused service is shown by blinking the current time; the blink stops in onStop
			// and restarts here after each rebind.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// Share our playlist with the service, or adopt the service's copy of it.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service has no tracks, it receives this playlist with retries reset and
				// autoplay off. If it already holds the same playlist, the activity adopts the
				// service's instance so both work on one object, keeping the service's current
				// index and state, and the adapter is pointed at it.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(serviceList);
					}
				}// END: playlist matches serviceList
				if (refreshAfterLoad) {
					playTrackAt(0);									
					refreshAfterLoad = false;
				}
			}// END: Playlist is not empty
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		} 
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder<AudioCacheService> serviceBinder = (ServiceBinder<AudioCacheService>) binder;
			audioCacheService = serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			// The cache service is asked to load its saved state from CACHE_FILENAME as soon as
			// the connection is made.
			audioCacheService.requestLoad(CACHE_FILENAME);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * maxAgeMilliSeconds limits how old the stored playlist may be: onCreate passes 0 when track
	 * info must be restored, and 86,400,000 (24*60*60*1000, one day) otherwise. The manager
	 * answers with LOADED, NOT_LOADED or ERROR; NOT_LOADED triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMilliSeconds) {
		Intent intent = new Intent(
				PLAYLIST_ACTION_LOAD,
				null, this, Audio301831_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME,
				PLAYLIST_FILENAME);
		intent.putExtra(
				PLAYLIST_EXTRA_MAX_AGE_MILLISECS,
				maxAgeMilliSeconds);
		startService(intent);
	}

	/**
	 * Text shown by the track info dialog. showTrackInfo builds it and onPrepareDialog displays
	 * it; it is saved in onSaveInstanceState so a recreated activity can show the dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose metadata is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it to start the fetch, and it is cleared when the result
	 * arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask trackInfoTask;
	
	/**
	 * Can be called from task callbacks, so it clears the pending fetch at once and posts the
	 * dialog work to the UI thread. There it removes the progress dialog, builds the fields and
	 * shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String newLine = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by identity and means "no stream info", so
					// files and failed fetches get just the item title and no stream section.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// With a stream title, the dialog title becomes the item title, two line
						// breaks, then the stream title.
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + (newLine + newLine) + info.getStreamTitle();						
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines: online when streamStatus is non-zero and offline when
						// it is 0, then current and unique listeners, peak listeners, maximum
						// listeners and bitrate, each from a formatted string resource.
						trackInfoShoutcast =
						        (info.streamStatus != 0 ? 
    							getString(R.string.metadata_status_online) :
    							getString(R.string.metadata_status_offline)) +
    							newLine + 
    							getString(R.string.metadata_current_listeners, 
    									info.currentListeners,
    									info.uniqueListeners
								) + newLine +
								getString(R.string.metadata_peak_listeners, 
    									info.peakListeners
								) + newLine +
								getString(R.string.metadata_max_listeners, 
    									info.maxListeners
								) + newLine +
								getString(R.string.metadata_bitrate, 
    									info.bitrate
								);
					}
			        // Streams pass null tags, so artist, album and year become empty and
			        // onPrepareDialog hides those sections.
			        trackInfoArtist = tags != null ? tags.artist : "";
			        trackInfoAlbum = tags != null ? tags.album : "";
			        trackInfoYear = tags != null ? tags.year : "";
			        trackInfoDescription = item.description;
			        // A new dialog starts scrolled to the top; only a recreated dialog uses a
			        // restored offset.
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
			        
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadHtml(item.uri);
				}// END: run()
			});// END: Anonymous Runnable definition for handler.post()
		}// END: handler is not null
	}// END: showTrackInfo()

	// Stream URL whose status page could not be read
	private volatile String lastBadHtml;

	/**
	 * True when uri is non-null and differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null uri counts as new. onPrepareDialog fetches remote stream metadata only when this is
	 * true.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	// Blinks the current time while playback is paused
	private Blinker titleBlinker = new Blinker(new Runnable() {
		// Each run flips the time view between visible and invisible. timeTextVisible starts
		// false, so the first run hides the time and the second shows it again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeTextVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	// Music controls functionality
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}// END: audioPlayer is playing
				}// END: seekBar are not null
			}// END: audioService is not null
		}// END: run()
	};// END: Runnable definition

	/**
	 * Ids for the activity's managed dialogs: 2 is the info dialog and 3 the progress dialog shown
	 * while metadata is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * True while the info dialog is open. The OK button and cancel clear it, and it is saved so a
	 * recreated activity reopens the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and
	 * reapplied when the description is filled in.
	 */
	int trackInfoScrollY;

	/**
	 * Dispatches the control buttons by view id; views without a matching id fall through to the
	 * default and do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				// The service is given this playlist before the play intent, so pressing play
				// switches the service to this list even if it was playing another. Playback
				// starts at the playlist's current index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX,
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// Pause and stop are sent regardless of which playlist the service is playing.
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			// When this playlist is playing, the service moves to the previous track. Otherwise
			// only the local selection moves and the list redraws, without starting playback.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			// Same split as previous: the service advances when it is playing this list; otherwise
			// the local selection advances as a manual step.
			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}				
				break;
			// Toggles between the two shuffle modes; any mode other than SEQUENTIAL counts as on
			// and is switched to SEQUENTIAL.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();
    			switch (mode) {
    			case OFF:
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
    				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;
    			default:
    				break;
    			}
				break;
			default:
				// Nothing to do here
				break;
			}
		}// END: view is not null
	}

	/**
	 * Sets the current index first, then asks the adapter for the row's item; nothing is played if
	 * the adapter or item is missing or if the service is not bound yet. The play intent carries
	 * the index, trackTitleView is cleared so refreshSeekBar reloads the title, and an unbound
	 * activity binds with the same intent.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}// END: audioService is not null
		}// END: item is not null
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the track position as its item id and an action group as its group id,
	 * which is how onContextItemSelected learns both. The ringtone entry appears only on devices
	 * with telephony, and track info only when the item exists.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		if (ringtoneEnabled && hasPhoneService()) {
    			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationSoundEnabled) {
    			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmSoundEnabled) {
    			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareTrackEnabled) {
    			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    		}
    	}
	}
	
	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * An item id of -1 means no track position, so super handles it. Unknown groups return super's
	 * result directly; every known group reports the event as handled, even when its checks led to
	 * no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
			// On API 23 and later, changing system sounds needs WRITE_SETTINGS. Without it, the
			// user is sent to the settings screen and the save resumes in onActivityResult. The
			// same pattern applies to the notification and alarm groups below.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(PERMISSIONS_REQUEST_RINGTONE, itemId);
					} else {
						requestWriteSettingsThenSave(PERMISSIONS_REQUEST_RINGTONE, itemId);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsThenSave(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsThenSave(PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareTrackEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// An empty listening-to text (no title and no uri) is replaced by a
							// text naming the app.
							String listeningToString = getListeningToText(audioItem);
							if (listeningToString.length() == 0) {
								listeningToString = getString(R.string.listening_to,
										AppLabelHelper.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningToString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog, which runs when that dialog is shown.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Live streams and non-downloadable items are skipped. A bound cache service is called
			// directly; otherwise a DOWNLOAD intent with autoplay true starts the service. The
			// plain download group below differs only in autoplay false.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent(CACHE_ACTION_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent(CACHE_ACTION_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			// Needs the bound cache service; without it the cancel is dropped.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Play and resume both go through playTrackAt, which starts the track; any resume
			// point comes from the service, not from this activity.
			case MENU_GROUP_PLAY:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_RESUME:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing, so a long press on another row cannot pause the running track.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			// For the playing track, the player seeks to 0 and its cached progress is reset. For
			// any other track, only the cached progress is reset, which needs the cache service.
			// The list redraws only when one of these changed something.
			case MENU_GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent(CACHE_ACTION_DELETE,
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Pause is shown only when playback runs and the service plays this playlist; otherwise play
	 * is shown. Exactly one of the two buttons is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With -1, the highlight comes from the toolbar theme's primary text colour; if that theme
	 * attribute resolves to 0, the previous highlight stays. normalColor is derived from the
	 * theme's secondary text colour and falls back to the highlight. Transport controls and times
	 * use the highlight, while shuffle and repeat use the normal colour so their "on" state can
	 * switch to the highlight.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			highlightColor = color;
		}
		normalColor = highlightColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			normalColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), highlightColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(highlightColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(highlightColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(highlightColor);
		}
	}
	
	/**
	 * SHUFFLE only retints with the highlight and keeps the current image; every other mode resets
	 * the icon and uses the normal tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:	  
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(normalColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:   
				shuffleIndicator.setColorFilter(highlightColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:  
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(normalColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both playlists. The service's list is reshuffled only when isSameOrder
	 * reports it differs from the activity's just-shuffled list. The mode is then stored, and a
	 * toast appears only for a non-empty message, so menu choices (null message) change the mode
	 * silently.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}			
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon with
	 * the normal and highlight tints respectively.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF: 
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(normalColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK: 
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(highlightColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(highlightColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:   
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(normalColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the service, the activity's playlist, the indicator and the stored preference in one
	 * call, so all four stay in step.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored string must be the exact name of a ShuffleMode constant, since valueOf throws
	 * otherwise; SEQUENTIAL is the default when nothing is stored. The fallback chain below runs
	 * only if getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The stored string must be the exact name of a RepeatMode constant, since valueOf throws
	 * otherwise; OFF is the default when nothing is stored. The fallback chain below runs only if
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Null and empty messages are ignored; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected
	private void updateMasterPlaylist(Playlist newPlaylist) {
		// The callers assign the new list to playlist before calling, so the equality test
		// compares the service list with the new list. If the service holds a different playlist,
		// the method returns without handing anything over. Otherwise the service's current index
		// is kept when its item still matches the service's current item; if not, the current item
		// is found in the new list by item and then by uri. For example, a track at index 3 that
		// now sits at 5 selects index 5.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.syncState();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before being installed, so rows
				// show the same state as the running player.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	// Handles the result of the return from the WRITE_SETTINGS permission request
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// The user returns from the system write-settings screen. If the grant now holds, the
		// stored request continues through handleSaveRequest, which may still ask for storage
		// permission; otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					handleSaveRequest(permissionRequestCode, permissionRequestType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}// END: requestCode is REQUEST_WRITE_SETTINGS
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list, restores saved dialog and
	 * refresh state, and then either starts the playlist load through the manager or builds the
	 * playlist directly. The order matters: haveTrackInfo from the restored state decides the load
	 * age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio301831_activity_title);
		// setInflatedId(NO_ID) leaves the inflated layout's own id in place. If inflation yields
		// nothing, the stub is hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View controlsView = musicControls.inflate();
			if (controlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// Fetch the RecyclerView, and set its LayoutManager and adapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Let the system know that this is fixed.
		recyclerView.setHasFixedSize(true);
		// Use a LinearLayoutManager with default vertical orientation.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// If saved data is around, use that.
		boolean haveTrackInfo = false;
		if (themeId == -1) {
			themeId = AppLabelHelper.getThemeId(this);
		}
		// The keys read here must match those written in onSaveInstanceState exactly.
		if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// Track info must be restored when a fetch was pending or the dialog was showing.
        	haveTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			haveTrackInfo = false;
		}
		// Autoplay after loading stays off for a fresh activity; only an explicit set would start
		// track 0.
		refreshAfterLoad = false;
		// Check if the playlist was already loading before we got here
		if (!Audio301831_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio301831_track_types,
					R.array.Audio301831_track_files);
			// If we need to expand from a file, start that process now
			if (playlistExpandable) {
				// needRefresh keeps the refresh item in the menu. Passing 0 forces a fresh load;
				// otherwise a stored playlist up to one day old (86,400,000 ms) is accepted.
				needRefresh = true;
				// If we need to show track info, don't reuse the cached playlist.
				startPlaylistLoad(haveTrackInfo ? 0 : 24*60*60*1000);
			} else {
				// Without expansion, the playlist is built synchronously from the four arrays with
				// the stored modes, and the list is filled at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_NAME;
				Playlist.PlaylistBuilder resBuilder = builder.addTracks(this,
						R.array.Audio301831_track_files,
						R.array.Audio301831_track_titles,
						R.array.Audio301831_track_descriptions,
						R.array.Audio301831_track_types);
				resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resBuilder.shuffleMode = getShuffleMode();
				resBuilder.repeatMode = getRepeatMode();
				resBuilder.activityName = getClass().getName();
				playlist = resBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A load already in progress means the manager is still working for an earlier
			// instance. Only a fresh start recomputes expandability; a recreated activity keeps
			// the restored value, and an expansion under way shows the refresh progress.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio301831_track_types,
						R.array.Audio301831_track_files);	
			}
			if (Audio301831_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The default display's rotation is recorded once, at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation  = display.getRotation();
		}
		// -1 selects the toolbar-theme colours until onToolbarSwatchReady supplies a swatch
		// colour.
		applyThemeColors(-1);
	}// END: onCreate()

	/**
	 * The framework calls this once per dialog id until removeDialog; onPrepareDialog then runs on
	 * every show. The info view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
    	Dialog dialog = null;
    	switch (id) {
	    	case DIALOG_TRACK_INFO:
	    		LayoutInflater inflater = LayoutInflater.from(this);
	            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            dialog = (new android.app.AlertDialog.Builder(this)).
	            		setCancelable(true).
	    				setView(trackInfoView).
					    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
					        showingTrackInfo = false;
				  	  	}
					})// END: Anonymous OnClickListener definition
	            	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
					        showingTrackInfo = false;
					    }
	            	})
					.create();
	            break;
	    	case DIALOG_TRACK_INFO_PROGRESS:
	            // Cancelling the indeterminate progress dialog cancels a running fetch, clears the
	            // pending item and removes the dialog, so the next request creates it anew.
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				        // Cancel the task if it's still working.
				        if (trackInfoTask != null) {
				        	trackInfoTask.cancel(true);
				        	trackInfoTask = null;
				        	pendingTrackItem = null;
				        	removeDialog(DIALOG_TRACK_INFO_PROGRESS);
				        }
					}
	            });
				break;
	    	default:
	    		dialog = super.onCreateDialog(id);
	    		break;
    	}
    	return dialog;
	}// END: onCreateDialog()

	/**
	 * The share item is forced into the action bar with its icon. The refresh item exists only
	 * when needRefresh is set, and a progress request that arrived before the menu existed is
	 * applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is null whenever the item was removed, which makes show and hide of the
		// refresh action do nothing.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Cancels a running metadata fetch and drops the service reference, so late callbacks find
	 * nothing to act on.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Saves the scroll position, player state and track index whenever the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistScrollPosition();
		retainingInstance = false;
	}

	private boolean retainingInstance;
	
	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem shuffleSubMenuItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
    			switch (mode) {
    			case OFF:
    				itemId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				itemId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				itemId = R.id.repeat_mode_all;
    				break;
    			default:
    				itemId = R.id.repeat_mode_off;
    				break;
    			}
				MenuItem repeatSubMenuItem = repeatSubmenu.findItem(itemId);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices leave handled false, so super also receives them. Repeat choices are handled
	 * only when a playlist exists, and stop counts as handled even without a service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// The scroll position is saved before expansion, so refreshPlaylistView can return to the
		// same row once the rebuilt list arrives.
		case R.id.refresh:
			savePlaylistScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// With a loaded track, the text is built from the service's now-playing title (unless it
		// is the no_track text), with the uri appended when the item is shareable. For example,
		// title "T" and uri u give listening_to("T") followed by a space and u. Otherwise the
		// playlist's current item is used, and as a last resort the app name.
		case R.id.share:
			String listeningToString = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						listeningToString = getString(R.string.listening_to, title);
					}
				}
				AudioItem item1 = audioService.getCurrentItem();
	    		if (item1 != null && item1.isShareable()) {
					if (listeningToString.length() > 0) {
						listeningToString = listeningToString + " ";
					}
		    		listeningToString = listeningToString + item1.uri;
	    		}
				
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item1 = playlist.getCurrentItem();
				listeningToString = getListeningToText(item1);
			}
			if (listeningToString.length() == 0) {
				listeningToString = getString(R.string.listening_to, AppLabelHelper.getAppName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningToString);
			startActivity(intent);
			handled = true;
			break;
		default:
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}// END: onOptionsItemSelected()

	/**
	 * Runs on each showDialog. For the info dialog it fills the title and shows each section only
	 * when its text is non-empty, hiding the heading, divider and text together otherwise. For the
	 * progress dialog it starts the metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case DIALOG_TRACK_INFO:
    		if (showingTrackInfo && trackInfoView != null) {
    	        TextView tv;
    	        View v;
	            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (tv != null) {
		            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		            	tv.setText(trackInfoTitle);
		            } else {
		            	tv.setText(getString(R.string.track_has_no_title));
		            }
	            }
	            
	            v = (View) trackInfoView.findViewById(R.id.artist_heading);
	            View dividerLine = (View) trackInfoView.findViewById(R.id.artist_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (v != null) {
			        	v.setVisibility(View.VISIBLE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.VISIBLE);
		        	}
		        	if (tv != null) {
		                tv.setText(trackInfoArtist);
	            		tv.setVisibility(View.VISIBLE);
		        	}
	            } else {
		        	if (v != null) {
			        	v.setVisibility(View.GONE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.GONE);
		        	}
		        	if (tv != null) {
	            		tv.setVisibility(View.GONE);
		        	}
	            }
	        	
	            v = (View) trackInfoView.findViewById(R.id.album_heading);
	            dividerLine = (View) trackInfoView.findViewById(R.id.album_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
	            
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (v != null) {
			        	v.setVisibility(View.VISIBLE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.VISIBLE);
		        	}
		        	if (tv != null) {
		                tv.setText(trackInfoAlbum);
	            		tv.setVisibility(View.VISIBLE);
		        	}
	            } else {
		        	if (v != null) {
			        	v.setVisibility(View.GONE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.GONE);
		        	}
		        	if (tv != null) {
	            		tv.setVisibility(View.GONE);
		        	}
	            }
	            
	            v = (View) trackInfoView.findViewById(R.id.year_heading);
	            dividerLine = (View) trackInfoView.findViewById(R.id.year_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
	            
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (v != null) {
	            		v.setVisibility(View.VISIBLE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.VISIBLE);
		        	}
		        	if (tv != null) {
		                tv.setText(trackInfoYear);
	            		tv.setVisibility(View.VISIBLE);
		        	}
	            } else {
		        	if (v != null) {
			        	v.setVisibility(View.GONE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.GONE);
		        	}
		        	if (tv != null) {
	            		tv.setVisibility(View.GONE);
		        	}
	            }
	            
	            v = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
	            dividerLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (v != null) {
	            		v.setVisibility(View.VISIBLE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.VISIBLE);
		        	}
		        	if (tv != null) {
		                tv.setText(trackInfoShoutcast);
	            		tv.setVisibility(View.VISIBLE);
		        	}
	            } else {
		        	if (v != null) {
			        	v.setVisibility(View.GONE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.GONE);
		        	}
		        	if (tv != null) {
	            		tv.setVisibility(View.GONE);
		        	}
	            }

	            v = (View) trackInfoView.findViewById(R.id.description_heading);
	            dividerLine = (View) trackInfoView.findViewById(R.id.description_line);
	            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
	            
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (v != null) {
	            		v.setVisibility(View.VISIBLE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.VISIBLE);
		        	}
		        	if (tv != null) {
	                    tv.setText(trackInfoDescription);
		                tv.setVisibility(View.VISIBLE);
		                // The scroll is posted so it runs after the new text is laid out;
		                // scrolling at once could land before the content has its height.
		                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		                if (scrollView != null) {
		                	scrollView.post(new Runnable() {
		                		@Override
			                	public void run() {
			                		scrollView.scrollTo(0, trackInfoScrollY);
			                	}// END: run()
				            });
		                }
		            }
	            } else {
		        	if (v != null) {
			        	v.setVisibility(View.GONE);
		        	}
		        	if (dividerLine != null) {
			        	dividerLine.setVisibility(View.GONE);
		        	}
		        	if (tv != null) {
		                tv.setVisibility(View.GONE);
		            }
	            }
    		}
    		break;
    	// Live streams fetch remote metadata only when isNewBadHtml allows it and otherwise show
    	// empty stream info. Assets are read through an AssetFileDescriptor, and other tracks by
    	// uri through the cached-file task. With no pending item, the progress dialog is just
    	// removed.
    	case DIALOG_TRACK_INFO_PROGRESS: {
    		final AudioItem trackItem = pendingTrackItem;
    		if (trackItem != null) {
    			if (trackItem.trackType.isLiveStream()) {
    				if (isNewBadHtml(trackItem.uri)) {
    	    			pendingTrackItem = trackItem;
    	    			MetadataCallbackListener listener = new MetadataCallbackListener() {
							@Override
							public void onMetadataRetrieved(String html,
									ShoutcastInfo info) {
    	    	    			// A non-null html result is remembered in lastBadHtml before the
    	    	    			// dialog is built.
    	    	    			if (html != null) {
    	    	    				lastBadHtml = html;
    	    	    			}
    	    	    			Audio301831.this.showTrackInfo(trackItem, info, null);							
							}        	    				
    	    			};
    	    			RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
    	    			trackInfoTask = remoteTask;
    	    			remoteTask.execute(new String[]{trackItem.uri});
    				} else {
    	    			showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
    				}
    			} else {
        			pendingTrackItem = trackItem;
        			final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(trackItem, ShoutcastInfo.empty(), info);
						}        	    				
        			};
        			if (trackItem.isAsset()) {
        				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
        				trackInfoTask = assetTask;
						try {
							String assetPath = trackItem.uri;
                			String folderPath = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
							// null or empty folder leaves "a.mp3".
							String path = folderPath != null && !"".equals(folderPath) ?
									folderPath + "/" + assetPath : assetPath;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned and the dialog
							// shows the item's own title and description without tags.
							e.printStackTrace();
		    				trackInfoTask = null;
		    				pendingTrackItem = null;
		    				if (handler != null) {
		    					handler.post(new Runnable() {
									@Override
									public void run() {
				    					showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
									}		    						
		    					});
		    				}
						}
        			} else {
        				CachedFileMetadataTask fileTask = new CachedFileMetadataTask(listener);
        				trackInfoTask = fileTask;
        				fileTask.execute(new String[]{trackItem.uri});
        			}
    			}
	        } else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}		    						
				});
	        }
        	break;
    	}
    	default: 
    		break;
    	}// END: switch (id)
	}// END: onPrepareDialog

	/**
	 * A granted storage permission sets the stored track as the requested sound; a denial does
	 * nothing. The pending request is cleared in every case, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_RINGTONE:
			// If the permission is granted, set the sound now.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionRequestType, TYPE_RINGTONE);
			}
			break;
		case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionRequestType, TYPE_NOTIFICATION_SOUND);
			}
			break;
		case PERMISSIONS_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionRequestType, TYPE_ALARM_SOUND);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: EXPANDED leads to a new expansion, SAVED
	 * to a load accepting a copy up to one day old, and any other status to nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus state = Audio301831_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				startPlaylistLoad(24*60*60*1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is open; otherwise
	 * the key is not written and restoration falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
	        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /**
     * statusText is updated even when the title view cannot be found, so the text survives to
     * onSaveInstanceState and to later no_track comparisons.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// The bind intent carries AUDIO_ACTION_START and player type 0, and binding is skipped
		// when a bind is already done or under way.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			// Bind to the audio service, creating it if needed.
			serviceBinding = true;
			Intent intent = new Intent(AUDIO_ACTION_START,
					null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if its field is null, and onStop
		// unregisters it and nulls the field, so every registration has exactly one matching
		// unregistration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_SET);
			filter.addAction(RINGTONE_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
			filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
			filter.addAction(PLAYLIST_BROADCAST_SAVED);
			filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
			filter.addAction(PLAYLIST_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the seek bar up to date at once; if the service was bound in an earlier start,
		// the field may still hold it before the new connection arrives.
		refreshSeekBar();
	}// END: onStart()

	@Override
	protected void onStop() {
		super.onStop();
		// The blink starts again in onServiceConnected when the service is bound and paused.
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		// Unless a save is already running, an expandable playlist is written back through the
		// manager on every stop.
		if (playlistExpandable) {
			if (!Audio301831_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding while a bind is still pending also cancels that bind, and both flags are reset
		// so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so refreshSeekBar and setTrackTitle look them up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}// END: onStop()

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty, then appends the uri for shareable items. For example, title "T", artist
	 * "A" and year "Y" give "T (A, Y)". A track without a title is described by its uri alone, and
	 * an empty result returns "" so callers can substitute the app name.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String itemTitle = "";
    	if (audioItem != null) {
    		itemTitle = audioItem.title;
        	if (itemTitle != null && itemTitle.length() > 0) {
        		String artistText = audioItem.artist;
        		String albumText = audioItem.album;
        		String yearText = audioItem.year;
        		boolean hasArtist = artistText != null && artistText.length() > 0;
        		boolean hasAlbum = albumText != null && albumText.length() > 0;
        		boolean hasYear = yearText != null && yearText.length() > 0;
	        	if (hasArtist || hasAlbum || hasYear) {
	        		itemTitle += " (";
	        		if (hasArtist) {
		        		itemTitle += artistText;
		        		if (hasAlbum) {
			        		itemTitle += ", " + albumText;
		        		}
		        		if (hasYear) {
			        		itemTitle += ", " + yearText;
		        		}
	        		} else if (hasAlbum) {
        				itemTitle += albumText;
		        		if (hasYear) {
			        		itemTitle += ", " + yearText;
		        		}			        		
	        		} else if (hasYear) {
	    				itemTitle += yearText;
	        		}
	    			itemTitle += ")";
	        	}
        		if (audioItem.isShareable()) {
	        		if (itemTitle.length() > 0) {
	        			itemTitle += " ";
	        		}
	        		itemTitle += audioItem.uri;
	        	}
        	} else {
        		String uriString = audioItem.uri;
        		if (uriString != null && uriString.length() > 0) {
        			itemTitle = audioItem.uri;
        		} else {
        			itemTitle = "";
        		}
        	}
    	} else {
    		itemTitle = "";
    	}
		String listeningToString = itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
		return listeningToString;
	}

	/**
	 * Stores the request, then checks storage permission. A denied permission leads either to a
	 * rationale dialog whose OK asks the system or straight to the system request; the answer
	 * arrives in onRequestPermissionsResult. With the permission already granted, the sound is set
	 * at once and the pending request cleared.
	 */
	private void handleSaveRequest(int requestCode, int saveType) {
		permissionRequestCode = requestCode;
		permissionRequestType = saveType;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio301831.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionRequestType = -1;
									break;
								}// END: switch
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have permission, so handle as normal
			switch (requestCode){
				case PERMISSIONS_REQUEST_RINGTONE:
					setAsSound(permissionRequestType, TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
					setAsSound(permissionRequestType, TYPE_NOTIFICATION_SOUND);
					break;
				case PERMISSIONS_REQUEST_ALARM_SOUND:
					setAsSound(permissionRequestType, TYPE_ALARM_SOUND);
					break;
				default:	
					break;
			}// END: switch (requestCode)
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}// END: permission is not granted
	}// END: handleSaveRequest()

	// Asks SetRingtoneService to use the track at the given position as the given sound type
	private void setAsSound(int position, int soundType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage no
		// sound is set.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					// A live stream cannot become a sound, and a ringtone is refused on devices
					// without telephony. Any other track is sent to SetRingtoneService together
					// with the playlist folder needed to locate it.
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
						intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
						intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the display name used in the error toasts; any type other than 1, 2 or 4 throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case TYPE_NOTIFICATION_SOUND:
			name = getString(R.string.notification_sound);
			break;
		case TYPE_ALARM_SOUND:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Returns whether the device has telephony, or true if that can't be determined.
	 */
	private boolean hasPhoneService() {
		boolean phoneServiceEnabled = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				phoneServiceEnabled = false;
			}
		}
		return phoneServiceEnabled;
	}

	/**
	 * From API 23 the app must hold a per-app grant, which Settings.System.canWrite reports.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			// WRITE_SETTINGS is granted at install time before API 23
			return true;
		}
	}

	/**
	 * Stores the request so onActivityResult can continue it after the system screen returns with
	 * REQUEST_WRITE_SETTINGS (50). OK opens the screen for this package; cancel or back drops the
	 * request.
	 */
	private void requestWriteSettingsThenSave(final int requestCode,
			final int saveType) {
		permissionRequestCode = requestCode;
		permissionRequestType = saveType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:" + APP_PACKAGE));
							startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
	}// END: requestWriteSettingsThenSave()

	/**
	 * The same listener is attached to both buttons and tells them apart by the which argument;
	 * dismissing with back or outside touch goes to onCancel instead.
	 */
	private void showConfirmDialog(String title,
			DialogInterface.OnClickListener onOK,
			DialogInterface.OnCancelListener onCancel) {
		(new android.app.AlertDialog.Builder(this)).
				setMessage(title).
				setPositiveButton(android.R.string.ok, onOK).
				setNegativeButton(android.R.string.cancel, onOK).
				setOnCancelListener(onCancel).
				create().
				show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_BROADCAST_SET
					.equals(action)) {
			} else if (RINGTONE_BROADCAST_ERROR
					.equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's playlist with the stored modes, sync it with the
	 * service, redraw and update the indicators. LOADED also saves the list and restarts the blink
	 * for a paused player; EXPANDED ends the refresh progress. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_BROADCAST_LOADED
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// playlist shown until now; the service is updated only if it was empty or playing
				// that same playlist.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio301831_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateMasterPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again right away, so the stored file holds the
					// current shuffle and repeat modes.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}									
						}
					}
				}// END: playlist is not null
			} else if (PLAYLIST_BROADCAST_NOT_LOADED
					.equals(action)) {
				expandPlaylist();
			} else if (PLAYLIST_BROADCAST_EXPANDED
					.equals(action)) {
				// Same decision as for LOADED, taken before the expanded list replaces playlist.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio301831_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateMasterPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}// END: playlist is not null
				hideRefreshAction();
			} else if (PLAYLIST_BROADCAST_SAVED
					.equals(action)) {
			} else if (PLAYLIST_BROADCAST_ERROR
					.equals(action)) {
				String statusString = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if (statusString != null) {
					// The status extra must be the exact name of a PlaylistStatus constant, or
					// valueOf throws. Only ERROR_EXPANDING changes the UI, by stopping the refresh
					// progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}// END: statusString is not null
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}// END: onReceive()
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist. State
	 * changes update the buttons, the time display and the blink, and then redraw the list;
	 * position changes move the bar, and text changes and errors set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only react while our playlist is the one being played.
			if (isPlayingPlaylist()) {
				if (BROADCAST_STATE_CHANGED
						.equals(action)) {
					String stateString = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The state extra must be the exact name of a PlaybackState constant; valueOf
					// throws otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					// A new track is preparing: the title comes from the service, pause is shown,
					// the blink stops with the time left visible, and the bar restarts from 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
			    		if (titleBlinker != null && currentTimeView != null) {
			    			titleBlinker.stop();
			    			currentTimeView.setVisibility(View.VISIBLE);
			    		}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop may have cleared the field.
					// The title is blanked unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
			    		if (titleBlinker != null && currentTimeView != null) {
			    			titleBlinker.stop();
			    			currentTimeView.setVisibility(View.VISIBLE);
			    		}
		        		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        			setTrackTitle("");
		        		}
						break;
					// refreshSeekBar restarts the once-per-second progress updates for the playing
					// track.
					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
			    		if (titleBlinker != null && currentTimeView != null) {
			    			titleBlinker.stop();
			    			currentTimeView.setVisibility(View.VISIBLE);
			    		}
						break;
					case Paused:
						updatePlayPauseButtons(false);
			    		if (titleBlinker != null) {
			    			titleBlinker.start();
			    		}
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} // END: ACTION_STATE_CHANGED
				else if (BROADCAST_POSITION_CHANGED
						.equals(action)) {
					// Position broadcasts are skipped while the seek bar field is null, for
					// example after onStop.
					if (seekBar != null) {
						int position = intent
								.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

				} // END: ACTION_POSITION_CHANGED
				else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED
						.equals(action)) {
					// An empty text becomes the no_track string. While the service is stopped, any
					// other text becomes blank unless the title already shows no_track.
					String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
		        		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        			nowPlayingText = "";
	        			}
		        	}
    				setTrackTitle(nowPlayingText);
				} // END: nowPlayingChanged
				else if (BROADCAST_TRACK_CHANGED
						.equals(action)) {
				} // END: tracklistChanged
				else if (BROADCAST_ERROR
						.equals(action)) {
					// A non-null error message replaces the track title.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				} // END: error
			} // isPlayingPlaylist()
		}// END: onReceive()
	}// END: audioServiceReceiver

	// Brings the cache state of every track in line with the files on disk and the player
	final class CacheStateTask extends AsyncTask {
		Audio301831 activity;

		@Override
		protected final void onCancelled() {
		}
	
	    /**
	     * Walks every track the cache service knows. A cached flag is cleared when caching is off
	     * or the file is gone; queued downloads restart when the resume preference is set; PLAYING
	     * or STREAMING status is reset to STOPPED for any track that is not the current one. It
	     * returns whether anything changed.
	     */
	    @Override  
	    protected final Object doInBackground(Object[] args) {  
	    	boolean changed = false;
	    	if (activity.playlist != null && activity.audioCacheService != null) {
		    	boolean cacheEnabled = CachePreferences.isCacheAvailable();
		    	boolean resumeInterruptedQueue = CachePreferences.resumeInterruptedQueue();
		    	if (activity.audioService != null) {
		    		boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    		// For another playlist, AudioItem.empty() stands in for the current track, so
		    		// no row matches it.
		    		AudioItem currentTrackItem = isCurrentPlaylist ?
		    				activity.audioService.getCurrentItem() : AudioItem.empty();
			    	final int trackCount = activity.playlist.size();
			    	for (int i = 0; i < trackCount; i++) {
			    		if (isCancelled()) {
			    			break;
			    		}
			    		AudioItem audioItem = activity.playlist.getItem(i);
			    		boolean isCurrentTrack;
			    		if (audioItem != null) {
			    			String trackUri = audioItem.uri;
				    		isCurrentTrack = audioItem.isSameTrack(currentTrackItem);
			    			if (activity.audioCacheService.containsItem(trackUri)) {
			    				CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
			    				if (cacheItem.cached) {
									boolean validFile = cacheEnabled && activity.audioCacheService != null &&
											trackUri != null && trackUri.length() > 0 &&
											new File(activity.audioCacheService.getPath(trackUri)).exists();
									if (!validFile) {
										activity.audioCacheService.setFlag(trackUri, false);
										changed = true;
									}
			    				}
				    			CacheItem.CacheState cacheState = cacheItem.state;
				    			if (resumeInterruptedQueue && cacheState == CacheItem.CacheState.QUEUED) {
				    				if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
				    					activity.audioCacheService.startDownload(audioItem.uri, false, false);
				    				}
				    			} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
				    					(!isCurrentPlaylist || !isCurrentTrack)) {
				    				activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
				    				changed = true;
				    			}
			    			}
				    		// The current track's status follows the player: STREAMING or PLAYING
				    		// while playing, PAUSED while paused. A stopped player leaves the
				    		// status as it was.
				    		if (isCurrentPlaylist && isCurrentTrack) {
				    			if (activity.audioService.isPlaying()) {
				    				if (activity.audioService.isStreaming()) {
				    					activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
				    					changed = true;
				    				} else {
				    					activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
				    					changed = true;
				    				}
				    			} else if (activity.audioService.isPaused()) {
					    			activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
					    			changed = true;
				    			}
				    		}
			    		}
			    	}
		    	} else {
		    		// audioService is null
			    	final int trackCount = activity.playlist.size();
			    	// Without the audio service, only the cached-file flags are checked.
			    	for (int i = 0; i < trackCount; i++) {
			    		if (isCancelled()) {
			    			break;
			    		}
			    		AudioItem audioItem = activity.playlist.getItem(i);
			    		if (audioItem != null) {
			    			String trackUri = audioItem.uri;
			    			if (activity.audioCacheService.containsItem(trackUri)) {
			    				CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
			    				if (cacheItem.cached) {
			    					boolean validFile = cacheEnabled && activity.audioCacheService != null &&
											trackUri != null && trackUri.length() > 0 &&
											new File(activity.audioCacheService.getPath(trackUri)).exists();
									if (!validFile) {
										activity.audioCacheService.setFlag(trackUri, false);
										changed = true;
									}
			    				}
			    			}
			    		}// END: audioItem is not null
			    	}// END: iterating through trackCount			    	
		    	}// END: audioService is null
	    	} else {
	    		if (activity.playlist != null) {
	    			AudioCacheService service = activity.audioCacheService;
	    		}
	    	}
			// The Boolean tells onPostExecute whether the list needs redrawing.
			return new Boolean(changed);
	    }  
	      
	    /**
	     * Runs on the UI thread and redraws the list only when the pass changed something and was
	     * not cancelled.
	     */
	    @Override  
	    protected final void onPostExecute(Object result) {  
	    	Boolean changedObj = (Boolean)result;
	        if (!isCancelled() && changedObj && activity.recyclerView != null) {
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
	        }
	    }// END: onPostExecute(params)
	}
}// END: class Audio301831
