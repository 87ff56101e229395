/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, seek, skip, shuffle and
 * repeat controls, and hands playback to a bound AudioService while keeping its own Playlist in
 * step with the service's. The playlist is either built straight from resource arrays or, when
 * expandable, loaded and expanded by Audio301837_PlaylistManager, whose broadcasts then replace
 * mPlaylist. AudioServiceReceiver turns player broadcasts into seek bar, time, title and button
 * updates. onStart binds and registers receivers and onStop undoes both, so the two must stay
 * paired. Shuffle and repeat modes live in shared preferences under PREFS_NAME.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Acts as its own click listener for the control buttons and as both adapter listeners;
 * refreshList passes this activity twice to the PlaylistAdapter constructor, so track taps reach
 * onTrackSelected and long presses reach onTrackContextMenu.
 */
public class Audio301837
		extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.OnTrackSelectedListener,
		           PlaylistAdapter.OnTrackContextMenuListener
{

	/**
	 * Request code for the system write-settings screen opened from showConfirmSettingsDialog;
	 * onActivityResult matches on it. It must differ from the menu group values 1 to 3, which
	 * serve as runtime-permission request codes.
	 */
	private static final int REQUEST_MODIFY_AUDIO_SETTINGS_PERMISSION = 50;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the first shows gathered
	 * track details, the second is the indeterminate progress dialog whose preparation starts the
	 * fetch.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Context menu group ids. Each entry's item id is the track position, so onContextItemSelected
	 * dispatches on the group and reads the track from the id. Groups 1 to 3 are also passed to
	 * requestPermissions and come back in onRequestPermissionsResult as request codes.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_INTENT = 4;
	private static final int MENU_GROUP_INFO = 6;
	/**
	 * Cache and playback groups, each with its own case in onContextItemSelected that acts on the
	 * track whose position is the item id.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 14;
	private static final int MENU_GROUP_PLAY_FROM_BEGINNING2 = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared with R.string.no_track to decide whether a stop blanks the
	 * title.
	 */
	private String mStatusText;
	/**
	 * Service object pulled from the binder's serviceRef on connect. It is null before the first
	 * connection and after onDestroy, which is why nearly every use checks it first.
	 */
	private AudioService mPlayer;
	/**
	 * mPlayerBound is set on connect, mBindRequested when bindService is called; together they
	 * keep onStart from binding twice while a connection is still pending. onStop clears both
	 * after unbinding.
	 */
	private boolean mPlayerBound = false;
	private boolean mBindRequested = false;

	/**
	 * Set when mCacheConnection connects. Context menu actions fall back to starting
	 * AudioCacheService with an intent when it is null; cancel-download and the cache sync task
	 * need it set.
	 */
	private AudioCacheService mCache;
	private boolean mCacheBound;
	/**
	 * Running cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask mCacheSyncTask;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across recreation so a visible dialog reappears
	 * with the same text and scroll offset.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Track whose details are being fetched and the task doing it. A restored non-null item makes
	 * onCreate treat the info dialog as showing; the progress dialog's cancel listener cancels the
	 * task and clears both.
	 */
	AudioItem mGettingTrackInfo;
	MetadataTask mGettingTrackInfoTask;
	/**
	 * Stream uri whose status fetch last failed, set from the metadata callback and read by
	 * isNewTrackHtml; a request for that same uri skips the fetch and shows the dialog at once.
	 */
	volatile String mMetadataLastBadUri;

	/**
	 * Background colour applied to the control bar by onToolbarSwatchReady.
	 */
	private int mToolbarSaveColor;

	/**
	 * Shared by every instance of the class; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.NavigationHelper sRestartChecker = new AndromoActivity.NavigationHelper();
	private static boolean sFirstRun = true;

	/**
	 * PLAYLIST_FILENAME is passed to the manager for load, expand and save; CACHE_FILENAME is what
	 * the cache service is asked to load; PREFS_NAME holds the shuffle and repeat modes;
	 * PLAYLIST_ID names every playlist this screen builds.
	 */
	private static final String PLAYLIST_FILENAME = "Audio301837_playlist.json";
	private static final String CACHE_FILENAME = "Audio301837_cache.dat";
	private static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity";
	private static final String PLAYLIST_ID = "Audio301837/playlist_785340_592877_301837";
	/**
	 * True when the playlist resources need expanding through the manager. Then onStop saves the
	 * playlist, onRestart reloads or re-expands it, and the refresh menu item is shown.
	 */
	private boolean mPlaylistExpandable;
	/**
	 * -1 means not yet resolved; onCreate asks AppLabelHelper for the id, which the share
	 * fallbacks use to get the app name.
	 */
	int mAppLabelResId = -1;

	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready;
	 * onServiceConnected and refreshList act on it and clear it. onCreate resets it to false.
	 */
	private boolean mPendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean mRetainingInstance;
	/**
	 * Track index waiting for a permission outcome, paired with mPendingRequestCode; -1 means
	 * nothing is pending.
	 */
	private int mPendingPermissionRequest = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new shuffle or repeat message replaces the previous one
	 * instead of queuing behind it.
	 */
	private Toast mToast = null;

	/**
	 * Switches for the context menu entries and the toolbar share action; onTrackContextMenu and
	 * onContextItemSelected both check them.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationEnabled = true;
	private boolean mAlarmEnabled = true;
	private boolean mShareEnabled = true;
	private boolean mShareMenuEnabled = true;

	// whether the current time is shown in the next blink step
	private boolean mBlinkVisible = false;
	/**
	 * Created with the looper of the constructing thread, the main thread for an activity, so
	 * runnables posted from the metadata paths run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int mDisplayRotation = -1;

	/**
	 * Non-null only between onStart and onStop; the null checks in onStart keep a receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;

	/**
	 * refreshMenuItem is the refresh action found in onCreateOptionsMenu, or null when refresh is
	 * not offered or the menu does not exist yet. progressActionPending records a refresh
	 * animation asked for before the item existed; needRefreshAction decides whether the menu
	 * keeps the refresh item.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressActionPending;
	private boolean needRefreshAction;

	/**
	 * Bundle keys for onSaveInstanceState and the restore block in onCreate; each value saved
	 * under one key must be read back under the same key.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_URI = "LastBad7Html";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

    // Intent extras
    static final String EXTRA_PLAYER_TYPE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX";
    static final String EXTRA_FROM_URI = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI";
    static final String EXTRA_AUTOPLAY = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY";

	// Preferences
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys inside the PREFS_NAME preferences; each stores an enum constant's name, and
	 * PLAYLIST_MODE holds the shuffle mode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Supplies audio_main, the layout holding the recycler, the control stub, the seek bar and the
	 * time views that the rest of the class looks up by id.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    // audio service binder - for communicating with the player
    private ServiceConnection mPlayerConnection = new ServiceConnection()
    {
		// Runs on each bind. After storing the service it refreshes the seek bar and restarts the
		// pause blink, because onStop stopped the blink while the activity was hidden.
		@Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // get the service object
            mPlayer = (AudioService)((ServiceBinder)service).serviceRef.get();

			mPlayerBound = true;
			updateSeekBar();
			if(mPlayer.getState() == AudioService.PlaybackState.Paused)
			{
				if(mBlinkTask != null)
					mBlinkTask.start();
			}

			// Playlist handshake: a service with no playlist receives ours; a service already
			// holding the same playlist wins, and mPlaylist and the adapter switch to its object
			// so both share one current index; any other playlist is left playing untouched.
			if(mPlaylist != null && mPlayer != null)
			{
				// get service playlist
				Playlist sp = mPlayer.getPlaylist();
				if(sp == null || sp.size() == 0)
				{
					// no current playlist, hand ours to the service
					mPlayer.setPlaylist(mPlaylist);
					mPlayer.retryCount = 0;
					mPlayer.setAutoPlay(false);
				}
				else if(mPlaylist.isSamePlaylist(sp))
				{
					// current playlist is same as service playlist, so use the service playlist
					mPlaylist = sp;
					mPlayer.retryCount = 0;
					mPlayer.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(mPlaylist);
				}

				// A refresh that arrived before the service connected is carried out here by
				// starting track 0.
				if(mPendingRefresh)
				{
					playTrackAt(0);
					mPendingRefresh = false;
				}
			}

			// Indicators are drawn from the stored preferences, not from the service playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; mPlayer keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
			mPlayerBound = false;
        }

    };

    // cache service binder - for communicating with the cache
    private ServiceConnection mCacheConnection = new ServiceConnection()
    {
        // On connect the cache service is asked to load this screen's cache state file named by
        // CACHE_FILENAME.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // get the service object
            mCache = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            // set flag indicating service is bound
            mCacheBound = true;

            mCache.requestLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // mCacheInfoTask is dropped with the connection.
            mCacheBound = false;
			mCacheInfoTask = null;
        }

    };

	// blinks the current time while playback is paused
	private Blinker mBlinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick applies the current flag and then flips it, so successive ticks alternate
			// the time between shown and hidden; stopping the blinker elsewhere is always followed
			// by forcing the view visible.
			if(currentTimeView != null)
			{
				if(mBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	// update display corresponding to player status
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are dropped unless the service is playing this screen's playlist, so playback
         * started from another screen never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			if(isPlayingCurrentPlaylist())
			{
				// The state extra must hold a PlaybackState constant name; valueOf throws on null
				// or unknown text.
				if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(action))
				{
					// get bundled extras
					String strPlayerState = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

					// get now playing status and set message accordingly
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strPlayerState);
					switch(state)
					{
						// Stopped: the seek bar is looked up again because onStop clears the
						// field, progress and time go back to zero, the blink stops with the time
						// left visible, and the title is blanked unless it already reads no_track.
						case Stopped:
							if(seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if(mBlinkTask != null)
							{
								if(currentTimeView != null)
								{
									mBlinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if(mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						// Preparing: the title shows the service's now-playing text, the pause
						// button appears and the position resets to zero before any progress
						// arrives.
						case Preparing:
							if(mPlayer != null)
								setTrackTitle(mPlayer.getNowPlayingText());
							updatePlayPauseButtons(true);
							if(mBlinkTask != null)
							{
								if(currentTimeView != null)
								{
									mBlinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						// Paused: the play button returns and the current time starts blinking.
						case Paused:
							updatePlayPauseButtons(false);
							if(mBlinkTask != null)
								mBlinkTask.start();
							break;
						// Playing: updateSeekBar sets the range and starts the one-second progress
						// updates; the blink stops and the time is forced visible.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if(mBlinkTask != null)
							{
								if(currentTimeView != null)
								{
									mBlinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so the adapter can show the new
					// playing state.
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates need the seek bar; the position is in the same unit as the
					// duration given to setMax, and TimeFormatter turns it into the time text.
					if(seekBar != null)
					{
						// get bundled extras
						int seekPosition = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION", 0);

						// update display of current time
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
				}
				else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. While stopped, a real title is
					// blanked unless the status already reads no_track; for example, stopped with
					// status Song A, a new text Song B sets the title to empty.
					if(text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if(mPlayer != null && mPlayer.getState() == AudioService.PlaybackState.Stopped)
					{
						if(mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
							text = "";
					}
					setTrackTitle(text);
				}
				else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to do
				}
				else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR".equals(action))
				{
					// Error messages replace the title; a broadcast without a message leaves it as
					// it is.
					String msg = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
					if(msg != null)
						setTrackTitle(msg);
				}
			}
        }
	}

	/**
	 * Receives nothing: onReceive has an empty body.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	// update display corresponding to ringtone status
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both recognised actions have empty branches, so ringtone results change nothing on
		 * screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Action names must match the strings in the filter built in onStart.
			if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to do
			}
			else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to do
			}
		}
	}

	// update display corresponding to playlist status
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies playlist manager results to mPlaylist, the adapter and the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Captured before mPlaylist is replaced: true when the service has no playlist or
				// holds the one this screen had, which decides whether the service gets the new
				// object below.
				boolean playing = mPlayer != null && (mPlayer.getPlaylist() == null || mPlayer.getPlaylist().isSamePlaylist(mPlaylist));

				// save the repeat and shuffle modes before loading from preferences
				// (serialized modes are initial modes, saved prefs are current modes)
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				// get the loaded playlist and replace the default
				Playlist loadedPlaylist = Audio301837_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					// Modes from preferences overwrite whatever the loaded file carried, so the
					// user's latest choice wins over stored initial modes.
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = rm;
					mPlaylist.shuffleMode = sm;

					// Order matters: the service's current track is carried into the new playlist
					// before the list redraws and before the playlist is saved, so the saved file
					// and the list show the right index.
					syncServicePlaylist(mPlaylist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// Only a service that was on this playlist, or had none, is switched to the
					// loaded one.
					if(playing)
					{
						mPlayer.setPlaylist(mPlaylist);
						mPlayer.retryCount = 0;
					}

					updateSeekBar();

					// A paused track on this playlist resumes blinking after the reload.
					if(mPlayer != null && isPlayingCurrentPlaylist())
					{
						if(mPlayer.getState() == AudioService.PlaybackState.Paused)
							if(mBlinkTask != null)
								mBlinkTask.start();
					}
				}
			}
			else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist exists, so the tracks are built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as a load, without a save here, since expandPlaylist asks the
				// manager to save after expanding.
				boolean playing = mPlayer != null && (mPlayer.getPlaylist() == null || mPlayer.getPlaylist().isSamePlaylist(mPlaylist));

				// save the repeat and shuffle modes before loading from preferences
				// (serialized modes are initial modes, saved prefs are current modes)
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				// get the playlist and replace the default
				Playlist loadedPlaylist = Audio301837_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = rm;
					mPlaylist.shuffleMode = sm;

					syncServicePlaylist(mPlaylist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(playing)
					{
						mPlayer.setPlaylist(mPlaylist);
						mPlayer.retryCount = 0;
					}
				}

				// The refresh animation ends on every expand broadcast, loaded or not.
				stopRefreshAnimation();
			}
			else if("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must hold a PlaylistStatus constant name; only ERROR_EXPANDING
				// changes anything, by ending the refresh animation.
				String status = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch(stat)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// keep the service's current track when the loaded playlist replaces the service playlist
	private void syncServicePlaylist(Playlist playlist)
	{
		// Does nothing until both the service and the new playlist exist.
		if(mPlayer != null && playlist != null)
		{
			Playlist servicePlaylist = mPlayer.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.syncState();
				// Compared against mPlaylist, which every caller passes in as playlist; an equal
				// service playlist needs no index recovery.
				if(!servicePlaylist.isEqualTo(mPlaylist))
				{
					// A service on a different playlist keeps it: the method returns before
					// handing anything over.
					if(!servicePlaylist.isSamePlaylist(playlist))
						return;

					// get current track from service playlist
					int i = servicePlaylist.getCurrentIndex();

					// When the service's index is -1 or its item is not what the player holds, the
					// player's item is searched in the new playlist, first as an item, then by
					// uri. Example: the service plays track X at index 3 and the new list has X at
					// 5, so the index becomes 5.
					if(i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), mPlayer.getCurrentItem()))
					{
						AudioItem current = mPlayer.getCurrentItem();
						if(current != null)
						{
							i = playlist.indexOfItem(current);
							if(i == -1)
								i = playlist.indexOfUri(current.uri);
						}
						else
							i = -1;
					}

					// A search that found nothing leaves the new playlist's own index in place.
					if(playlist.isValidIndex(i))
						playlist.setCurrentIndex(i);
				}
				// The player state is copied so the new playlist reports the same playing, paused
				// or stopped state.
				playlist.playerState = mPlayer.getState();
			}
			// Reached when the playlists are equal, after index recovery, and when the service had
			// no playlist at all.
			mPlayer.setPlaylist(playlist);
			mPlayer.retryCount = 0;
		}
	}

	// method for click handling
	@Override
	public void onClick(View v)
	{
		// Control clicks are routed by view id.
		if(v != null)
		{
			int id = v.getId();

			// Play always hands this screen's playlist to the service first, then starts the play
			// action at the local current index, or 0 without a playlist.
			if(id == R.id.play)
			{
				if(mPlayer != null)
				{
					mPlayer.setPlaylist(mPlaylist);
					mPlayer.retryCount = 0;
					// The service is addressed by its own class and the action string it reports.
					Intent intent = new Intent(mPlayer.getPlayAction(), null, this, mPlayer.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(mPlayer != null)
					startService(new Intent(mPlayer.getPauseAction(), null, this, mPlayer.getClass()));
			}
			else if(id == R.id.stop)
			{
				if(mPlayer != null)
					startService(new Intent(mPlayer.getStopAction(), null, this, mPlayer.getClass()));
			}
			else if(id == R.id.prev)
			{
				// With the service on this playlist the service steps back; otherwise only the
				// local index moves and the list redraws, without starting playback.
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(mPlayer.getPreviousAction(), null, this, mPlayer.getClass()));
				}
				else
				{
					if(mPlaylist != null)
					{
						mPlaylist.previous();
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(mPlayer.getNextAction(), null, this, mPlayer.getClass()));
				}
				else
				{
					if(mPlaylist != null)
					{
						mPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes and shows a toast for the new
				// one.
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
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
			}
		}
	}

	/**
	 * Builds the screen: inflates the controls, wires listeners, sets up the list, restores
	 * instance state and then either builds the playlist at once or starts or waits for the
	 * manager.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio301837_activity_title);

		// inflate the player controls
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		// A missing stub leaves the screen without controls; a stub that yields no view is hidden.
		if(vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
			// of one set through the stub.
			vs.setInflatedId(-1);

			View view = vs.inflate();
			if(view == null)
				vs.setVisibility(View.GONE);
		}

		// set up click event listeners
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);
		if(button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if(button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null)
			button.setOnClickListener(this);

		// set up recyclerview
		mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler must exist in the layout; it and the layout manager are used later without
		// null checks.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// get application label resource id
		if(mAppLabelResId == -1)
			mAppLabelResId = AppLabelHelper.getThemeId(this);

		// restore instance state
		boolean showingInfo = false;
		if(savedInstanceState != null)
		{
			// Info counts as showing if the dialog was up or if a fetch was in progress when state
			// was saved.
			showingInfo = mShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			mMetadataLastBadUri = savedInstanceState.getString(STATE_LAST_BAD_URI);
			mGettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if(mGettingTrackInfo != null)
				showingInfo = true;
			mTrackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// The saved status text is shown at once so the title does not flash empty while the
			// service binds.
			if(mStatusText != null)
				setTrackTitle(mStatusText);
			// Refresh item and animation flags come from the bundle so the menu is rebuilt the
			// same way.
			progressActionPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_ON_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			mPlaylistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		mPendingRefresh = false;

		// initialize or restore the playlist
		if(!Audio301837_PlaylistManager.isLoading(this))
		{
			// Expandability is read from the track type and file arrays. Expandable lists are
			// loaded through the manager with maxAge 0 when track info was showing, otherwise
			// 86400000 ms, which is 24 hours.
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio301837_track_types, R.array.Audio301837_track_files);
			if(mPlaylistExpandable)
			{
				needRefreshAction = true;
				// needRefreshAction is set before the load so the menu shows refresh.
				startPlaylistLoad(showingInfo ? 0L : 86400000L);
			}
			else
			{
				// just initialize the playlist
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// Non-expandable lists are built in place, named PLAYLIST_ID, with the stored
				// shuffle and repeat modes, and shown immediately.
				expander.name = PLAYLIST_ID;
				expander = expander.addTracks(this, R.array.Audio301837_track_files, R.array.Audio301837_track_titles, R.array.Audio301837_track_descriptions, R.array.Audio301837_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityName = getClass().getName();
				mPlaylist = expander.build();

				refreshList();
			}
		}
		else
		{
			// playlist is being loaded
			// will receive broadcast upon load to display playlist
			if(savedInstanceState == null)
			{
				// A load is already running; without a bundle the flags are recomputed, with one
				// they were restored above, and the playlist arrives by broadcast.
				needRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio301837_track_types, R.array.Audio301837_track_files);
			}
			// An expand still running shows the refresh animation, deferred until the menu exists
			// if needed.
			if(Audio301837_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// allow user to adjust volume by volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ads
		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Stored rotation; stays -1 when no display is returned.
		if(display != null)
			mDisplayRotation = display.getRotation();

		// Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so this call takes the toolbar-theme
		// branch of applyThemeColors.
		applyThemeColors(-1);
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio301837_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared helper with the key material.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return sRestartChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Parent screens come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] a = getResources().getStringArray(R.array.activity_000_classes);
		return a;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Called when the toolbar swatch has been generated.
	 *
	 * @param userColor   The background color, or -1 if none.
	 * @param defaultText The suggested text color, or -1 to use the theme's.
	 */
	@Override
	protected void onToolbarSwatchReady(int userColor, int defaultText)
	{
		// Because Color.WHITE equals -1, the no-colour value from the javadoc is skipped here and
		// the control bar keeps its previous background.
		if(userColor != Color.WHITE)
		{
			mToolbarSaveColor = userColor;
			LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(bottomLayout != null)
				bottomLayout.setBackgroundColor(mToolbarSaveColor);
		}

		applyThemeColors(defaultText);
	}

	/**
	 * White with alpha 0xDF; used until applyThemeColors sets both in onCreate.
	 */
	private int mAccentColor = 0xDFFFFFFF;
	private int mTintColor = 0xDFFFFFFF;

	/**
	 * Sets the accent and tint colours and paints every control: play, pause, prev, next, title
	 * and both times take the accent; shuffle and repeat take the tint.
	 */
	private void applyThemeColors(int color)
	{
		// White, which is -1, means no colour was given, so the accent comes from the toolbar
		// theme's primary text colour if a toolbar theme resolves.
		if(color == Color.WHITE)
		{
			// use the color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
				mAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		}
		else
			mAccentColor = color;

		// The tint equals the accent unless a toolbar theme supplies a secondary text colour
		// derived from it.
		mTintColor = mAccentColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
			mTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), mAccentColor);

		// theme player controls
		ImageView img = (ImageView)findViewById(R.id.play);
		if(img != null)
			img.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.pause);
		if(img != null)
			img.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null)
			tv.setTextColor(mAccentColor);
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null)
			tv.setTextColor(mAccentColor);
		img = (ImageView)findViewById(R.id.prev);
		if(img != null)
			img.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.next);
		if(img != null)
			img.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if(img != null)
			img.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if(img != null)
			img.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null)
			tv.setTextColor(mAccentColor);
	}

	/**
	 * Request codes here are the menu groups passed by setRingtoneOrRequest. A granted storage
	 * permission sets the pending track as the matching sound; a denial does nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case MENU_GROUP_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(mPendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(mPendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(mPendingPermissionRequest, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Both pending values are cleared after every result, granted or not, and for codes
		// handled by super too.
		mPendingRequestCode = -1;
		mPendingPermissionRequest = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// intentionally empty
	}

	/**
	 * Builds the two dialogs; showDialog calls this once per id and reuses the dialog until
	 * removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
        Dialog dialog;
        ProgressDialog pd;
        switch(id)
        {
            // The view is kept in mTrackInfoView for onPrepareDialog to fill; OK or cancel clears
            // mShowingTrackInfo so the dialog is not brought back after recreation.
            case TRACK_INFO_DIALOG:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								mShowingTrackInfo = false;
							}
						})
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								mShowingTrackInfo = false;
							}
						})
                        .create();
                break;
            // Progress dialog for a fetch. Cancelling it cancels the task and removes the dialog,
            // so the next show builds a fresh one and runs onPrepareDialog again.
            case GETTING_TRACK_INFO_DIALOG:
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        if(mGettingTrackInfoTask != null)
                        {
                            mGettingTrackInfoTask.cancel(true);
                            mGettingTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }

		return(dialog);
	}

	/**
	 * Runs on each showDialog: for the info dialog it fills rows from the stored fields, and for
	 * the progress dialog it starts the metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_DIALOG)
		{
			// Rows are filled only while the dialog is meant to be shown and its view exists.
			if(mShowingTrackInfo && mTrackInfoView != null)
			{
				TextView tv;

				// An empty or missing title falls back to track_has_no_title.
				tv = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if(tv != null)
				{
					if(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
						tv.setText(mTrackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				// Each optional row has a heading, a divider line and a text; all three are shown
				// only for non-empty text and hidden otherwise. Artist, album, year, stream status
				// and description follow the same pattern.
				View v = mTrackInfoView.findViewById(R.id.artist_heading);
				View line = mTrackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
				if(mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
				{
					if(v != null)
						v.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(tv != null)
					{
						tv.setText(mTrackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(v != null)
						v.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				v = mTrackInfoView.findViewById(R.id.album_heading);
				line = mTrackInfoView.findViewById(R.id.album_line);
				tv = (TextView)mTrackInfoView.findViewById(R.id.album_text);
				if(mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
				{
					if(v != null)
						v.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(tv != null)
					{
						tv.setText(mTrackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(v != null)
						v.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				v = mTrackInfoView.findViewById(R.id.year_heading);
				line = mTrackInfoView.findViewById(R.id.year_line);
				tv = (TextView)mTrackInfoView.findViewById(R.id.year_text);
				if(mTrackInfoYear != null && mTrackInfoYear.length() > 0)
				{
					if(v != null)
						v.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(tv != null)
					{
						tv.setText(mTrackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(v != null)
						v.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				v = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				line = mTrackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
				if(mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
				{
					if(v != null)
						v.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(tv != null)
					{
						tv.setText(mTrackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(v != null)
						v.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}

				v = mTrackInfoView.findViewById(R.id.description_heading);
				line = mTrackInfoView.findViewById(R.id.description_line);
				tv = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if(mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
				{
					if(v != null)
						v.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);

					if(tv != null)
					{
						tv.setText(mTrackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied through post, after the view has been
						// laid out with its text.
						final ScrollView scroll = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						if(scroll != null)
						{
							scroll.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo(0, mTrackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if(v != null)
						v.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if(id == GETTING_TRACK_INFO_DIALOG)
		{
			// Picks how to fetch details for the pending item: a remote status request for live
			// streams, tag reading for packaged assets, and tag reading from the cached file for
			// the rest.
			final AudioItem item = mGettingTrackInfo;
			if(item != null)
			{
				if(item.trackType.isLiveStream())
				{
					// A stream whose uri matches the last failed one skips the request and shows
					// the dialog at once with empty stream data.
					boolean connected = isNewTrackHtml(item.uri);
					if(connected)
					{
						mGettingTrackInfo = item;
						RemoteMetadataTask streamTask = new RemoteMetadataTask(
							new MetadataCallbackListener()
							{
								@Override
								public void onMetadataRetrieved(String html, ShoutcastInfo metadata)
								{
									// A non-null html is the stream uri whose status page failed;
									// it is kept so the next request for it skips the fetch.
									if(html != null)
										mMetadataLastBadUri = html;
									showTrackInfo(item, metadata, null);
								}
							});
						mGettingTrackInfoTask = streamTask;
						// The task receives the stream uri; its callback passes the uri back as
						// html when the status page fails.
						streamTask.execute(item.uri);
					}
					else
					{
						// show dialog without progress
						showTrackInfo(item, ShoutcastInfo.empty(), null);
					}
				}
				else
				{
					mGettingTrackInfo = item;
					TrackInfoListener callbacks = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(item, ShoutcastInfo.empty(), info);
						}
					};

					// Assets are opened relative to the playlist folder when one is set; for
					// example folder audio and uri a.mp3 open audio/a.mp3.
					if(item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
						mGettingTrackInfoTask = assetTask;

						try
						{
							String filename = item.uri;
							String folder = mPlaylist != null ? mPlaylist.folder : null;
							if(folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor aFd = getAssets().openFd(filename);
							assetTask.execute(aFd);
						}
						catch(IOException e)
						{
							// An asset that cannot be opened still gets a dialog, showing only the
							// playlist's title and description, posted to the UI thread.
							e.printStackTrace();
							mGettingTrackInfoTask = null;
							mGettingTrackInfo = null;

							// do on UI thread
							if(handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, null, null);
										}
									});
							}
						}
					}
					else
					{
						CachedFileMetadataTask localTask = new CachedFileMetadataTask(callbacks);
						mGettingTrackInfoTask = localTask;
						localTask.execute(item.uri);
					}
				}
			}
			else
			{
				// do on UI thread
				if(handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
				}
			}
		}
	}

	/**
	 * True for a non-null uri that differs from the last failed stream uri.
	 */
	private boolean isNewTrackHtml(String url)
	{
		return
			url != null &&
			!url.equals(mMetadataLastBadUri);
	}

	/**
	 * Receives fetch results from any path. The fetch fields are cleared at once; the rest runs
	 * through the handler, where the progress dialog is removed and the info dialog is filled and
	 * shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata, final TrackInfo tags)
	{
		mGettingTrackInfoTask = null;
		mGettingTrackInfo = null;

		// do on UI thread
		if(handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						// Compared by reference against ShoutcastInfo.empty(), the value passed
						// when a fetch is skipped or fails. null or empty yields no stream
						// numbers.
						if(metadata != null && metadata != ShoutcastInfo.empty())
						{
							String newline = System.getProperty("line.separator");
							// With a stream title the dialog title is the track title, a blank
							// line, then the stream title; for example Radio and Song give Radio,
							// newline, newline, Song.
							if(metadata.getStreamTitle().length() > 0)
								mTrackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
							else
								mTrackInfoTitle = item.title;

							// Any non-zero stream status counts as online. Listener counts and
							// bitrate follow, one per line.
							mTrackInfoShoutcast = metadata.streamStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
							// Four more lines follow the status: current and unique listeners,
							// peak, maximum and bitrate, each formatted by its string resource.
							mTrackInfoShoutcast +=
								newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
									newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
									newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
									newline + getString(R.string.metadata_bitrate, metadata.bitrate);

						}
						else
						{
							mTrackInfoTitle = item.title;
							mTrackInfoShoutcast = "";
						}
						// A file's tags, else emptied so onPrepareDialog hides the artist, album and year rows.
						mTrackInfoArtist = tags != null ? tags.artist : "";
						// Description comes from the playlist entry, and the scroll offset resets
						// so a new dialog opens at the top.
						mTrackInfoAlbum = tags != null ? tags.album : "";
						mTrackInfoYear = tags != null ? tags.year : "";
						mTrackInfoDescription = item.description;
						mTrackInfoScrollY = 0;

						mShowingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);

						isNewTrackHtml(item.uri);
					}
				});
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are written on every pause so refreshList can scroll
		// back later.
		saveListPosition();

		mRetainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Expandable lists are checked against the manager's status after a restart: an expanded list
	 * is expanded again, a saved one is reloaded if younger than 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(mPlaylistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio301837_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is read again each start so a changed preference takes effect.
		mPlayerType = PodcastPreferences.getPlayerType(this);

		// bind the audio service
		if(!mPlayerBound && !mBindRequested)
		{
			// The flag is set before binding so a second onStart before connection does not bind
			// again.
			mBindRequested = true;
			Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
		}

		// start receiving player broadcasts
		if(mAudioServiceReceiver == null)
		{
			// Player actions; each must match a branch in AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR");
			// The default category is added to each filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if(mAudioServiceReceiver != null)
				registerReceiver(mAudioServiceReceiver, filter);
		}

		// start receiving ringtone broadcasts
		if(mSetRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if(mSetRingtoneReceiver != null)
				registerReceiver(mSetRingtoneReceiver, filter);
		}

		// start receiving playlist broadcasts
		if(mPlaylistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if(mPlaylistManagerReceiver != null)
				registerReceiver(mPlaylistManagerReceiver, filter);
		}

		// Shows the saved state right away, though the seek bar stays disabled until the service
		// is connected and on this playlist.
		updateSeekBar();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A fetch still running is cancelled so its callback does not run against a destroyed
		// activity.
		if(mGettingTrackInfoTask != null)
		{
			mGettingTrackInfoTask.cancel(true);
			mGettingTrackInfoTask = null;
		}
		mGettingTrackInfo = null;

		mPlayer = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item being fetched is saved so the fetch restarts after recreation.
		if(mGettingTrackInfo != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, mGettingTrackInfo);
		outState.putString(STATE_LAST_BAD_URI, mMetadataLastBadUri);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, mShowingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// it is not written and onCreate reads 0.
		if(mShowingTrackInfo)
		{
			if(mTrackInfoView != null)
			{
				View scroll = mTrackInfoView.findViewById(R.id.scrollview);
				if(scroll != null)
				{
					mTrackInfoScrollY = scroll.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
				}
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, mTrackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, mTrackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_ON_ACTION_READY, progressActionPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
		outState.putString(STATE_STATUS_TEXT, mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen: if writing is now allowed, the pending sound
		// request continues; otherwise it is dropped.
		if(requestCode == REQUEST_MODIFY_AUDIO_SETTINGS_PERMISSION)
		{
			if(canWriteSettings())
			{
				if(mPendingRequestCode != -1 && mPendingPermissionRequest != -1)
					setRingtoneOrRequest(mPendingRequestCode, mPendingPermissionRequest);
			}
			else
			{
				mPendingRequestCode = -1;
				mPendingPermissionRequest = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Tears down what onStart set up: saves an expandable playlist unless the manager is already
	 * saving, cancels the cache task, unbinds, unregisters every receiver and stops the blink.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(mPlaylistExpandable && !Audio301837_PlaylistManager.isSaving(this))
			savePlaylist();

		if(mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		// unbind service
		if(mPlayerBound || mBindRequested)
		{
			// A pending bind is released too. Clearing mBindRequested lets onStart bind again.
			unbindService(mPlayerConnection);
			// Leaving both flags set would keep onStart from binding on the next start.
			mPlayerBound = false;
			mBindRequested = false;
		}

		// stop receiving broadcasts
		if(mAudioServiceReceiver != null)
		{
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}

		if(mSetRingtoneReceiver != null)
		{
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}

		if(mPlaylistManagerReceiver != null)
		{
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// stop blinking; onServiceConnected starts it again if still paused
		if(mBlinkTask != null)
		{
			// The time is left visible so a stopped blink never leaves it hidden.
			mBlinkTask.stop();
			if(currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}

		// release references
		trackTitleView = null;
		// The seek bar and title view are found again on next use, through updateSeekBar and
		// setTrackTitle.
		seekBar = null;

		// The menu item may outlive this start, so its animation is collapsed here.
		stopRefreshAnimation();
	}

	// menu inflation
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Builds the toolbar menu; the share item becomes an always-shown action, and refresh
		// stays only for lists that need it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(mShareMenuEnabled)
		{
			MenuItem playerMenuItem = menu.findItem(R.id.share);
			if(playerMenuItem != null)
			{
				playerMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				playerMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				playerMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if(needRefreshAction)
		{
			// allow user to refresh playlist contents
			refreshMenuItem = menu.findItem(R.id.refresh);
			// An animation asked for before the menu existed starts now that the refresh item is
			// known.
			if(progressActionPending)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class overload that takes the inflater and a false flag.
		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Marks the shuffle and repeat submenu entries that match the stored preferences each time
		// the menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				int checkedId;
				switch(getRepeatMode())
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// choose menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		// Shuffle choices leave handled false, so super also receives them; repeat choices need a
		// playlist.
		switch(itemId)
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if(mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if(mPlayer != null)
					startService(new Intent(mPlayer.getStopAction(), null, this, mPlayer.getClass()));
				handled = true;
				break;

			case R.id.share: {
				String msg = "";
				// With a loaded track the message is the listening_to text plus the uri of a
				// shareable track; otherwise the local current track's label; if both are empty,
				// the app name in listening_to.
				if(mPlayer != null && mPlayer.isTrackLoaded())
				{
					String text = mPlayer.getNowPlayingText();

					if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, text);

					AudioItem track = mPlayer.getCurrentItem();
					if(track != null && track.isShareable())
					{
						if(msg.length() > 0)
							msg = msg + " ";
						msg = msg + track.uri;
					}
				}
				else if(mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
					msg = getTrackLabel(mPlaylist.getCurrentItem());

				if(msg.length() == 0)
					msg = getString(R.string.listening_to, AppLabelHelper.getAppName(this, mAppLabelResId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.refresh: {
				// store the current index so we can scroll back after refreshing
				saveListPosition();

				// The position is saved first so refreshList can scroll back when the expanded
				// list arrives.
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		if(handled)
			return(true);

		return(super.onOptionsItemSelected(item));
	}

	@Override
	public void onTrackSelected(int index)
	{
		// Negative positions are ignored; others start playback at that track.
		if(index >= 0)
		{
			// user clicked an item, start new playback
			playTrackAt(index);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position)
	{
		// Adds entries with the track position as item id. The info entry needs a track, ringtone
		// needs telephony, and each entry needs its enable flag.
		if(mPlaylist != null && mPlaylist.isValidIndex(position))
		{
			// get item
			AudioItem item = mPlaylist.getItem(position);

			// set menu header and info item
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// add ringtone item
			if(mRingtoneEnabled && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			// add notification item
			if(mNotificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			// add alarm item
			if(mAlarmEnabled)
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			// add share item
			if(mShareEnabled)
				menu.add(MENU_GROUP_INTENT, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int index = item.getItemId();
		// An item id of -1 carries no track position and goes to super.
		if(index != -1)
		{
			switch(item.getGroupId())
			{
				case MENU_GROUP_RINGTONE:
					if(mRingtoneEnabled)
					{
						// Sound entries need write-settings access first; without it a confirm
						// dialog leads to the settings screen, and onActivityResult continues the
						// request.
						if(canWriteSettings())
							setRingtoneOrRequest(MENU_GROUP_RINGTONE, index);
						else
							showConfirmSettingsDialog(MENU_GROUP_RINGTONE, index);
					}
					return(true);

				case MENU_GROUP_NOTIFICATION:
					if(mNotificationEnabled)
					{
						if(canWriteSettings())
							setRingtoneOrRequest(MENU_GROUP_NOTIFICATION, index);
						else
							showConfirmSettingsDialog(MENU_GROUP_NOTIFICATION, index);
					}
					return(true);

				case MENU_GROUP_ALARM:
					if(mAlarmEnabled)
					{
						if(canWriteSettings())
							setRingtoneOrRequest(MENU_GROUP_ALARM, index);
						else
							showConfirmSettingsDialog(MENU_GROUP_ALARM, index);
					}
					return(true);

				// Shares the chosen track's label; a track with no usable label falls back to the
				// app name.
				case MENU_GROUP_INTENT:
					if(mShareEnabled)
					{
						Intent intent = null;
						if(mPlaylist != null)
						{
							AudioItem selectedItem = mPlaylist.getItem(index);
							if(selectedItem != null)
							{
								// build share intent
								String msg = getTrackLabel(selectedItem);

								if(msg.length() == 0)
									msg = getString(R.string.listening_to, AppLabelHelper.getAppName(this, mAppLabelResId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if(intent != null)
							startActivity(intent);
					}
					return(true);

				case MENU_GROUP_INFO:
					if(mPlaylist != null)
					{
						AudioItem track = mPlaylist.getItem(index);
						if(track != null)
						{
							boolean isStream = track.trackType.isLiveStream();

							// show progress dialog
							mGettingTrackInfo = track;
							// The fetch itself starts in onPrepareDialog, which reads
							// mGettingTrackInfo, so it must be set before showDialog.
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					return(true);

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if(mPlaylist != null)
					{
						AudioItem selectedItem = mPlaylist.getItem(index);

						if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
						{
							// Only downloadable, non-stream tracks qualify. The third argument is
							// true here and false in the plain download group, matching the
							// EXTRA_AUTOPLAY value sent when the service is not bound.
							if(mCache != null)
								mCache.startDownload(selectedItem.uri, false, true);
							else
							{
								// start the audio cache service
								Intent audioIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								audioIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								audioIntent.putExtra(EXTRA_AUTOPLAY, true);
								startService(audioIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					return(true);

				case MENU_GROUP_DOWNLOAD:
					if(mPlaylist != null)
					{
						AudioItem selectedItem = mPlaylist.getItem(index);

						if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
						{
							if(mCache != null)
								mCache.startDownload(selectedItem.uri, false, false);
							else
							{
								// start the audio cache service
								Intent audioIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								audioIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								audioIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(audioIntent);
							}
						}
					}
					return(true);

				// Cancelling needs the bound cache service; there is no intent fallback.
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if(mPlaylist != null && mCache != null)
					{
						AudioItem selectedItem = mPlaylist.getItem(index);
						if(selectedItem != null)
							mCache.cancelDownload(selectedItem.uri);
					}
					return(true);

				// Both play-from-beginning groups restart playback at the chosen track.
				case MENU_GROUP_PLAY_FROM_BEGINNING:
				case MENU_GROUP_PLAY_FROM_BEGINNING2:
					playTrackAt(index);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return(true);

				// Acts only when the service holds the same playlist and the chosen row is its
				// current track; otherwise the selection does nothing.
				case MENU_GROUP_PAUSE:
					if(mPlayer != null && mPlaylist != null)
					{
						// Pause, stop and start-over act only when the service holds the same
						// contents and the index passes isCurrentIndex.
						boolean inCurrentPlaylist = mPlaylist.isSamePlaylist(mPlayer.getPlaylist()) && mPlaylist.isCurrentIndex(index);
						if(inCurrentPlaylist)
						{
							mPlayer.retryCount = 0;
							mPlayer.setAutoPlay(false);
							startService(new Intent(mPlayer.getPauseAction(), null, this, mPlayer.getClass()));
						}
					}
					return(true);

				case MENU_GROUP_STOP:
					if(mPlayer != null && mPlaylist != null)
					{
						boolean inCurrentPlaylist = mPlaylist.isSamePlaylist(mPlayer.getPlaylist()) && mPlaylist.isCurrentIndex(index);
						if(inCurrentPlaylist)
						{
							mPlayer.retryCount = 0;
							mPlayer.setAutoPlay(false);
							startService(new Intent(mPlayer.getStopAction(), null, this, mPlayer.getClass()));
						}
					}
					return(true);

				case MENU_GROUP_START_OVER:
					if(mPlayer != null && mPlaylist != null)
					{
						boolean inCurrentPlaylist = mPlaylist.isSamePlaylist(mPlayer.getPlaylist()) && mPlaylist.isCurrentIndex(index);

						boolean permit = false;
						if(inCurrentPlaylist)
						{
							permit = true;

							mPlayer.retryCount = 0;
							mPlayer.setAutoPlay(false);
							// The current track is sought to zero and its cached progress cleared;
							// a track not playing only has its cached progress cleared, which
							// needs the cache service.
							mPlayer.seekTo(0);
							if(mCache != null)
								mCache.setProgress(mPlaylist.getUri(index), 0);
						}
						else if(mCache != null)
						{
							permit = true;
							mCache.setProgress(mPlaylist.getUri(index), 0);
						}

						// The list redraws only when one of the branches above changed something.
						if(permit)
						{
							RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					return(true);

				// Deletes the track's cached file, through the bound service or an intent to start
				// it.
				case MENU_GROUP_DELETE_FILE:
					if(mPlaylist != null)
					{
						AudioItem selectedItem = mPlaylist.getItem(index);
						if(selectedItem != null)
						{
							if(mCache != null)
								mCache.deleteFile(selectedItem.uri);
							else
							{
								// start the audio cache service
								Intent audioIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								audioIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								startService(audioIntent);
							}
						}
					}
					return(true);

				default:
					return(super.onContextItemSelected(item));
			}
		}
		else
			return(super.onContextItemSelected(item));
	}

	/**
	 * Reconciles cache entries with files on disk and with the player. activity must be assigned
	 * before execute, since doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio301837 activity;

		@Override
		protected final Object doInBackground(Object[] unused)
		{
			boolean updated = false;

			// Nothing is checked without a playlist and a bound cache; the result is then false.
			if(activity.mPlaylist != null && activity.mCache != null)
			{
				boolean cacheEnabled = CachePreferences.isCacheAvailable();
				boolean autoResume = CachePreferences.resumeInterruptedQueue();

				if(activity.mPlayer != null)
				{
					boolean playing = activity.mPlaylist.isSamePlaylist(activity.mPlayer.getPlaylist());
					// With the service on another playlist, current is AudioItem.empty() and
					// playing is false, so no track here is treated as current.
					AudioItem current = playing ? activity.mPlayer.getCurrentItem() : AudioItem.empty();

					int count = activity.mPlaylist.size();
					// The loop checks isCancelled on every step so onStop can cut it short.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.mPlaylist.getItem(i);
						if(track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(current);

							if(activity.mCache.containsItem(uri))
							{
								CacheItem cacheItem = activity.mCache.getItem(uri);

								// clear the flag if the cached file is missing
								if(cacheItem.cached && !(cacheEnabled && activity.hasCachedFile(uri)))
								{
									activity.mCache.setFlag(uri, false);
									updated = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// resume queued downloads if option is enabled
								if(autoResume && status == CacheItem.CacheState.QUEUED)
								{
									if(track.isDownloadable() && !track.trackType.isLiveStream())
										activity.mCache.startDownload(track.uri, false, false);
								}
								else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && !(playing && isCurrent))
								{
									// A track marked playing or streaming that is not the current
									// one here is reset to STOPPED.
									activity.mCache.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current track's cache state follows the player: STREAMING or
							// PLAYING while playing, PAUSED when paused, unchanged when stopped.
							if(playing && isCurrent)
							{
								if(activity.mPlayer.isPlaying())
								{
									if(activity.mPlayer.isStreaming())
									{
										activity.mCache.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else
									{
										activity.mCache.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if(activity.mPlayer.isPaused())
								{
									activity.mCache.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the cached-file flags are checked.
					int count = activity.mPlaylist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.mPlaylist.getItem(i);

						if(track != null)
						{
							String uri = track.uri;

							if(activity.mCache.containsItem(uri) && activity.mCache.getItem(uri).cached && !(cacheEnabled && activity.hasCachedFile(uri)))
							{
								activity.mCache.setFlag(uri, false);
								updated = true;
							}
						}
					}
				}
			}

			// The Boolean result tells onPostExecute whether any entry changed.
			return(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean updated = (Boolean)result;

			// The list redraws only for a task that was not cancelled and changed something.
			if(!isCancelled() && updated && activity.mRecyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{

		}

	}

	private boolean hasCachedFile(String uri)
	{
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// path the cache gives for it.
		return mCache != null && uri != null && uri.length() > 0 && new File(mCache.getPath(uri)).exists();
	}

	/**
	 * The result is wrapped in the listening_to string, or empty when no text could be built.
	 */
	private String getTrackLabel(AudioItem track)
	{
		// Builds title, then artist, album and year in brackets, then the uri when shareable.
		// Example: title Song, artist A, album B gives Song (A, B) wrapped in listening_to.
		String msg = "";
		String text = "";

		if(track != null)
		{
			text = track.title;
			if(text != null && text.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The brackets appear only when at least one of artist, album and year is present,
				// with commas between those present.
				if(hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if(hasArtist)
					{
						text += artist;
						if(hasAlbum)
							text += ", " + album;
						if(hasYear)
							text += ", " + year;
					}
					else if(hasAlbum)
					{
						text += album;
						if(hasYear)
							text += ", " + year;
					}
					else if(hasYear)
						text += year;
					text += ")";
				}

				if(track.isShareable())
				{
					if(text.length() > 0)
						text += " ";
					text += track.uri;
				}
			}
			else
			{
				// A track without a title is labelled by its uri, whatever isShareable returns.
				text = track.uri;
			}
		}

		// A null or empty result, such as an untitled track with no uri, yields an empty string
		// rather than a bare listening_to.
		if(text != null && text.length() > 0)
			msg = text;

		return(msg.length() > 0 ? getString(R.string.listening_to, msg) : "");
	}

	private void startPlaylistLoad(long maxAge)
	{
		// start the playlist manager service, refreshing the playlist if older than maxAge
		Intent playlistIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.action.LOAD", null, Audio301837.this, Audio301837_PlaylistManager.class);
		// The manager gets the file name and maxAge in milliseconds.
		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	private void expandPlaylist()
	{
		// Starts an expand with an empty template playlist carrying the name, source, modes and
		// activity name; the manager fills it from the resource arrays.
		Intent playlistIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301837_PlaylistManager.class);

		// save the playlist expander in the playlist manager
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityName = getClass().getName();
		// The template is placed in the manager's static slot before the service starts, because
		// the intent carries only resource ids and the file name.
		Audio301837_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301837_track_files);
		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301837_track_titles);
		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301837_track_descriptions);
		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301837_track_types);
		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The manager saves after expanding, which is why the expanded broadcast does not save
		// again.
		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// The animation ends when the expanded or error broadcast arrives.
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		// save contents to file
		Intent playlistIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301837.PlaylistManager.action.SAVE", null, this, Audio301837_PlaylistManager.class);
		playlistIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist travels through the manager's static slot, so it must be set before the
		// save service starts.
		Audio301837_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(playlistIntent);
	}

	private void refreshList()
	{
		if(mRecyclerView != null)
		{
			// The adapter is created once; later calls only swap its playlist.
			if(mRecyclerView.getAdapter() == null)
				mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio301837));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(mPlaylist);
			}

			// Scroll position comes from the activity's own preferences file, not PREFS_NAME,
			// under listIndex, defaulting to 0.
			SharedPreferences storedValues = getPreferences(MODE_PRIVATE);
			if(storedValues != null)
			{
				int initialList = storedValues.getInt("listIndex", 0);
				if(mLayoutManager != null)
					mLayoutManager.scrollToPosition(initialList);
			}

			if(mPendingRefresh && mPlaylist != null && mPlayer != null)
			{
				boolean playing = mPlaylist.isSamePlaylist(mPlayer.getPlaylist());
				// A pending refresh starts track 0 only if the player is stopped, or paused on
				// another playlist, so it does not interrupt this playlist's paused track.
				if(mPlayer.isStopped() || (mPlayer.isPaused() && !playing))
					playTrackAt(0);
				mPendingRefresh = false;
			}
		}
	}

	private void saveListPosition()
	{
		if(mLayoutManager != null)
		{
			// NO_POSITION (-1) becomes 0, for example while the list is empty or not laid out.
			int list = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if(list == RecyclerView.NO_POSITION)
				list = 0;

			SharedPreferences storedValues = getPreferences(MODE_PRIVATE);
			if(storedValues != null)
			{
				// store the selection
				SharedPreferences.Editor preferencesEditor = storedValues.edit();
				if(preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", list);

					if(mPlaylist != null)
					{
						// Player state and current index are stored next to the scroll position;
						// commit writes synchronously.
						preferencesEditor.putString("playerState", mPlaylist.playerState.name());
						preferencesEditor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}

					// commit the preferences changes
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and a local playlist exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return mPlayer != null && mPlaylist != null && mPlaylist.isSamePlaylist(mPlayer.getPlaylist());
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// get repeat mode preference
		Playlist.RepeatMode repeatMode = null;

		// The stored value defaults to OFF. valueOf either returns a constant or throws on bad
		// text, so the fallback below runs only when no preferences object is returned.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			String modeSpec = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeSpec);
		}

		if(repeatMode == null)
		{
			if(mPlaylist != null)
				repeatMode = mPlaylist.repeatMode;
			else if(mPlayer != null)
				repeatMode = mPlayer.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// get shuffle mode preference
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			String modeSpec = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeSpec);
		}

		if(shuffleMode == null)
		{
			if(mPlaylist != null)
				shuffleMode = mPlaylist.shuffleMode;
			else if(mPlayer != null)
				shuffleMode = mPlayer.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and stores it;
	 * a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if(mPlayer != null)
			mPlayer.setRepeatMode(mode);
		if(mPlaylist != null)
			mPlaylist.repeatMode = mode;
		updateRepeatIndicator(mode);

		// save to preferences
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Turning shuffle on reorders the local playlist; turning it off only changes the mode and
	 * leaves the current order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		// apply shuffle mode change
		if(mPlaylist != null)
		{
			mPlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
				mPlaylist.shuffle();
		}

		Playlist servicePlaylist = null;
		if(mPlayer != null)
			servicePlaylist = mPlayer.getPlaylist();
		// The service playlist gets the same mode and its own shuffle when on.
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Skipped when isSameOrder reports the local playlist, which was just shuffled above.
				boolean shuffle = true;
				if(mPlaylist != null)
					shuffle = !servicePlaylist.isSameOrder(mPlaylist);
				if(shuffle)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// save to preferences
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// update the shuffle indicator
		ImageButton imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imgButton != null)
		{
			// Shuffle on keeps the drawable and only recolours it with the accent; off resets the
			// drawable and uses the tint.
			switch(shuffleMode)
			{
				case SHUFFLE:
					imgButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		if(img != null)
		{
			// Off and all-tracks use the same repeat icon, one-track its own; off is tinted, the
			// others use the accent.
			switch(repeatMode)
			{
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This call replaces the colour filter set just before, so the icon ends up in
					// the accent colour.
					img.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg)
	{
		if(msg != null && msg.length() > 0)
		{
			// The toast is created once with empty text and reused, so rapid changes update one
			// toast.
			if(mToast == null)
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(mToast != null)
			{
				mToast.setText(msg);
				mToast.show();
			}
		}
	}

	/**
	 * Sets the local index, reads the item at that position through the adapter, and if it exists
	 * and the service is known hands over the playlist and starts playback there.
	 */
	private void playTrackAt(int trackIndex)
	{
		if(mPlaylist != null)
			mPlaylist.setCurrentIndex(trackIndex);

		final AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
		if(adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);
		else
			item = null;

		if(item != null && mPlayer != null)
		{
			mPlayer.setPlaylist(mPlaylist);
			mPlayer.retryCount = 0;
			mPlayer.setAutoPlay(false);

			Intent intent = new Intent(mPlayer.getPlayAction(), null, Audio301837.this, mPlayer.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);

			// Clearing the title view makes updateSeekBar fetch the now-playing text again.
			trackTitleView = null;

			// (re)bind the service
			if(mPlayerBound == false)
			{
				// An unbound service is bound with the play intent; otherwise the seek bar updates
				// right away.
				mBindRequested = true;
				bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up afresh on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// check service state and current playlist
			if(mPlayer == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				// With a loaded track the range becomes its duration and both time texts are set,
				// with -1 shown as 0:00.
				if(mPlayer.isTrackLoaded())
				{
					// update max
					seekBar.setMax(mPlayer.getDuration());

					// update title view
					if(trackTitleView == null)
						setTrackTitle(mPlayer.getNowPlayingText());

					// update progress
					int position = mPlayer.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// update total time textview
					position = mPlayer.getDuration();
					if(position != -1)
						setTotalTimeText(TimeFormatter.formatTime(position));
					else
						setTotalTimeText("0:00");

					// Progress updates start here and then repost themselves through
					// progressUpdater.
					if(mPlayer.isPlaying())
					{
						// start playing progress update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
					seekBar.setProgress(0);

				// The listener seeks only for user drags while the service plays this playlist;
				// programmatic progress updates pass fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if(fromUser)
							{
								if(mPlayer != null)
								{
									if(isPlayingCurrentPlaylist())
										mPlayer.seekTo(progress);
									setCurrentTimeText(TimeFormatter.formatTime(progress));
								}
							}
						}
					});

				updatePlayPauseButtons(mPlayer.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing this playlist; otherwise play shows, so exactly one of the
		// two is visible.
		playing = playing && isPlayingCurrentPlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * View references found lazily with findViewById and kept; onStop and playTrackAt clear some
	 * to force a new lookup.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// animator for seek bar indicator progress
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the position once per run and reposts itself after 1000 ms while playing,
				// so the chain stops on its own at pause or stop.
				if(mPlayer != null)
				{
					if(seekBar != null)
					{
						// update progress
						int position = mPlayer.getCurrentPosition();
						if(position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

						// update at second intervals
						if(mPlayer.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}

		};

	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String title)
	{
		// The text is stored before the view lookup so it is saved even when the view is missing.
		mStatusText = title;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTotalTimeText(String time)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Expands the refresh item as a progress indicator; with no item yet, the request is kept and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActionPending = false;
		}
		else
			// start once the refresh action is available
			progressActionPending = true;
	}

	/**
	 * Collapses the item if present and always clears any pending request.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressActionPending = false;
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHelper mCacheInfoTask;

	private Playlist mPlaylist;

	protected RecyclerView mRecyclerView;

	protected LinearLayoutManager mLayoutManager;

	private View mTrackInfoView;
	/**
	 * True while the info dialog is meant to be visible; saved in instance state.
	 */
	boolean mShowingTrackInfo;

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if(Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Menu group of the sound request waiting for a permission; -1 means none.
	 */
	private int mPendingRequestCode = -1;

	/**
	 * One listener serves both buttons and tells them apart by the which value.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void showConfirmSettingsDialog(int requestCode, int trackIndex)
	{
		// save for later
		mPendingRequestCode = requestCode;
		mPendingPermissionRequest = trackIndex;

		// OK opens this package's write-settings page and returns to onActivityResult; cancel,
		// negative or back clears the pending request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int i)
				{
					switch(i)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_MODIFY_AUDIO_SETTINGS_PERMISSION);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							mPendingRequestCode = -1;
							mPendingPermissionRequest = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					mPendingRequestCode = -1;
					mPendingPermissionRequest = -1;
				}
			});
	}

	/**
	 * Records the request, then checks the storage permission. Without it, either a rationale
	 * dialog or a direct request uses the group as request code, answered in
	 * onRequestPermissionsResult; with it, the sound is set at once and the pending values
	 * cleared.
	 */
	private void setRingtoneOrRequest(int requestCode, int trackIndex)
	{
		// save for later
		mPendingRequestCode = requestCode;
		mPendingPermissionRequest = trackIndex;

		// Sets the sound immediately when storage permission is already granted.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int i)
						{
							switch(i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio301837.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									mPendingRequestCode = -1;
									mPendingPermissionRequest = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							mPendingRequestCode = -1;
							mPendingPermissionRequest = -1;
						}
					});

			}
			else
			{
				// The request code is the menu group so onRequestPermissionsResult knows which
				// sound to set.
				String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, perms, requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case MENU_GROUP_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			mPendingRequestCode = -1;
			mPendingPermissionRequest = -1;
		}
	}

	/**
	 * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// set the selected item as ringtone/notification ringtone/alarm ringtone
	private void setTrackAsSound(int trackIndex, int sound)
	{
		// check for external storage
		boolean hasExtStorage = "mounted".equals(Environment.getExternalStorageState());
		// External storage must report mounted; otherwise a toast names the sound type and nothing
		// is set.
		if(hasExtStorage)
		{
			// get selected item
			AudioItem selectedItem = null;

			if(mPlaylist != null)
			{
				if(mPlaylist.isValidIndex(trackIndex))
					selectedItem = mPlaylist.getItem(trackIndex);
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if(selectedItem == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			// Live streams cannot become sounds, and a ringtone needs telephony; each case shows
			// its own toast.
			if(selectedItem.trackType.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
				return;
			}
			else if(!hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				// SetRingtoneService gets the item, the playlist folder and the RingtoneManager
				// type; results come back as broadcasts SetRingtoneReceiver listens for.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM", selectedItem);
				ringtoneIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
				ringtoneIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE", sound);
				startService(ringtoneIntent);
			}
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type)
	{
		String s;

		// get sound type name string
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used in this class are accepted; any other
				// value throws.
				throw(new IllegalArgumentException("Invalid type: " + type));
		}

		return s;
	}

}
