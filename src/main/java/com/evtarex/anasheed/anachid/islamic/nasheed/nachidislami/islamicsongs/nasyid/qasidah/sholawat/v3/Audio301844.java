/*
 * Drives an audio playlist screen: it builds a Playlist from resources or loads it through
 * Audio301844_PlaylistManager, lists it through PlaylistAdapter, and sends play, pause, stop,
 * previous and next to AudioService as intents while bound to it. Binding and three broadcast
 * receivers are set up in onStart and torn down in onStop, and the receivers keep the seek bar,
 * title, buttons and rows in step with the service and the manager. Shuffle and repeat modes
 * persist in named preferences. Each row's context menu sets a track as a sound after permission
 * steps, shares it, or shows a metadata dialog.
 */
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
 * Receives clicks from the transport buttons and the shuffle and repeat indicators, plus the
 * adapter's row selection and row context-menu callbacks. The int those adapter callbacks deliver
 * is used directly as a playlist index by playTrack, getItem and isValidIndex, so the adapter and
 * this class must agree on row order.
 */
public class Audio301844 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * These values become menu group ids, not item ids: onTrackContextMenu adds each entry with
	 * the group set to one of these constants and the item id set to the track index, and
	 * onContextItemSelected switches on getGroupId and reads the track back from getItemId.
	 * Keeping every value distinct is what lets that switch tell the actions apart.
	 */
	private final static int MENU_ITEM_RINGTONE = 1;
	private final static int MENU_ITEM_NOTIFICATION = 2;
	private final static int MENU_ITEM_ALARM = 3;
	private final static int MENU_ITEM_SHARE = 4;
	private final static int MENU_ITEM_DETAILS = 6;
	private final static int MENU_ITEM_DOWNLOAD = 11;
	private final static int MENU_ITEM_DOWNLOAD_ONLY = 12;
	private final static int MENU_ITEM_DOWNLOAD_CANCEL = 13;
	private final static int MENU_ITEM_PLAY = 14;
	private final static int MENU_ITEM_RESUME = 15;
	private final static int MENU_ITEM_PAUSE = 16;
	private final static int MENU_ITEM_STOP = 17;
	private final static int MENU_ITEM_REWIND = 18;
	private final static int MENU_ITEM_DELETE_FILE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
	 * fetch; DIALOG_TRACK_INFO shows the result once showTrackInfo has stored it in the trackInfo
	 * fields.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes shared by three places: they are sent as the runtime-permission request code,
	 * stored in pendingRequestCode while a settings or permission dialog is open, and switched on
	 * in requestStorageThenSet and onRequestPermissionsResult to pick the RingtoneManager type.
	 * Changing one value without the others breaks that mapping.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Kept apart from the 1 to 3 permission codes so onActivityResult can recognise the return
	 * from the system write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. The track-info values
	 * let a recreated activity redisplay the info dialog, and the refresh flags and status text
	 * let the toolbar spinner and title survive a rotation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Named preferences file for shuffle and repeat modes only; the list scroll position, player
	 * state and current track go to getPreferences(0), the activity's own private file, so the two
	 * sets of keys live in different files.
	 */
	private final static String PREF_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity";
	/**
	 * The values stored under these keys are enum names read back with valueOf. The key strings
	 * are persisted on the device, so renaming them would hide modes saved earlier and the
	 * defaults would apply instead.
	 */
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private final static String PREF_LIST_INDEX = "listIndex";
	private final static String PREF_PLAYER_STATE = "playerState";
	private final static String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * PLAYLIST_ID is the builder name given to every Playlist built here; PLAYLIST_NAME is the
	 * file name the playlist manager is told to load, expand into and save; CACHE_NAME is handed
	 * to the cache service's requestLoad when that service connects.
	 */
	private static final String PLAYLIST_ID = "Audio301844/playlist_785340_592877_301844";
	private static final String PLAYLIST_NAME = "Audio301844_playlist.json";
	private static final String CACHE_NAME = "Audio301844_cache.dat";

	private static boolean isFirstRun = true;
	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Set true when the framework asks for a non-configuration instance and reset in each onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing.
	 * It is saved in the instance state, and the service receiver compares it with the no_track
	 * string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills its fields
	 * and onSaveInstanceState reads its scroll offset. It stays null until the first info dialog
	 * is built.
	 */
	private View trackInfoView;
	/**
	 * Despite its name, this holds the value from AppLabelHelper.getThemeId and is later
	 * passed to AppLabelHelper.getAppName. -1 means not yet looked up.
	 */
	int defaultColor = -1;
	/**
	 * Non-null only after onCreateOptionsMenu has run with needRefreshAction true.
	 * startRefreshAnimation checks it: while it is still null the request is remembered in
	 * startProgressWhenReady and replayed once the menu exists.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists, and saved so
	 * a recreated activity builds the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next successful service bind or list binding starts track 0 and clears the
	 * flag. onCreate resets it to false on every creation.
	 */
	private boolean pendingRefresh;
	/**
	 * The activity's own playlist. The service may hold a different instance; code decides whether
	 * they describe the same list with isSamePlaylist, and onServiceConnected replaces this
	 * reference with the service's instance when they match, so both sides then share one current
	 * index.
	 */
	private Playlist currentPlaylist;
	private CacheHelper cacheHelper;

	/**
	 * Background cache reconciliation, cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained from the binder in onServiceConnected. onServiceDisconnected clears only
	 * serviceBound, and onDestroy is where this reference goes back to null, so a non-null
	 * audioService alone does not prove the connection is live.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so a second message replaces the first
	 * instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * True when the track resources describe a playlist the playlist manager must expand. It
	 * switches onCreate, onRestart and onStop between the manager's load, expand and save services
	 * and building the list directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Tints for the controls, both starting as 0xdfffffff, which is white with alpha 0xdf (223 of
	 * 255). applyTheme recomputes them; the shuffle and repeat indicators use activeColor when
	 * their mode is on and inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound becomes true only inside onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so onStart does not issue a second bind while the first is still
	 * pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;

	/**
	 * Feature switches, all true here. Each of the first four gates both the context-menu entry in
	 * onTrackContextMenu and the matching case in onContextItemSelected; shareMenuEnabled gates
	 * the toolbar share action instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Content of the track-info dialog. showTrackInfo fills these, onPrepareDialog shows them, and
	 * they are saved and restored so the dialog can be rebuilt after recreation. showingTrackInfo
	 * is cleared by the dialog's OK button and by cancel.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog is up. Non-null marks a fetch in
	 * flight: it is saved in the instance state and, on restore, makes onCreate pass a max age of
	 * 0 to loadPlaylist.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Ringtone request parked while the user goes through a permission dialog or the system
	 * settings screen; -1 in either field means nothing is pending. The paths that end the
	 * request, whether granted, denied or cancelled, reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Views looked up lazily and cached. trackTitleView is reset to null by playTrack and onStop,
	 * and updatePlaybackUi takes a null trackTitleView as its cue to fetch the service's
	 * now-playing text again; seekBar is reset in onStop so progressRunnable stops rescheduling.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Current phase of the paused-time blink; each Blinker tick shows or hides the time and then
	 * flips it.
	 */
	private boolean blinkOn = false;

	private int toolbarColor;

	/**
	 * Bound to the thread that constructs the activity, the main thread, so runnables posted from
	 * metadata callbacks run where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at creation.
	 */
	private int lastRotation = -1;

	/**
	 * Metadata fetch started by onPrepareDialog for the progress dialog. Cancelling the progress
	 * dialog or destroying the activity cancels it with interruption; showTrackInfo and the
	 * asset-open failure path drop the reference.
	 */
	MetadataTask metadataTask;

	/**
	 * A stream URI for which remote metadata is not fetched: isNewLastBadHtml returns false when
	 * an item's URI equals this value, and onPrepareDialog then shows the info dialog with empty
	 * stream data. It is carried across recreation in the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Connection to AudioService, used by both onStart and playTrack. On connect it refreshes the
	 * controls, restarts the blink for a paused player, reconciles the activity's playlist with
	 * the service's, and resets the shuffle and repeat indicators from preferences.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                        // The service hands back a ServiceBinder whose serviceRef holds the
                        // service; the cast to ServiceBinder throws ClassCastException if another
                        // kind of binder arrives.
                        ServiceBinder binder = (ServiceBinder) service;
                        audioService = (AudioService) binder.serviceRef.get();
                        serviceBound = true;
                        // Runs before the playlist reconciliation below, so isPlayingThisPlaylist
                        // inside it still compares against the activity's own playlist instance.
                        updatePlaybackUi();

                        // onStop stopped the blink, so a player found paused on reconnect needs it
                        // started again to flash the time.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                        blinkTimer.start();
                                }
                        }

                        // Three outcomes. If the service holds a non-empty list that counts as the
                        // same playlist, the activity adopts the service's instance and pushes it
                        // into the adapter, so rows show what is really playing. If the service
                        // list is null or empty, the activity's list is handed over. If it is a
                        // different non-empty playlist, nothing changes. In the first two cases
                        // the retry count is reset and auto-play is turned off, so the handover
                        // itself does not start playback.
                        if (currentPlaylist != null && audioService != null) {
                                Playlist playlist = audioService.getPlaylist();
                                if (playlist != null && playlist.size() != 0) {
                                        if (currentPlaylist.isSamePlaylist(playlist)) {
                                                currentPlaylist = playlist;
                                                audioService.retryCount = 0;
                                                audioService.setAutoPlay(false);
                                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                                if (adapter != null) {
                                                        adapter.setPlaylist(playlist);
                                                }
                                        }
                                } else {
                                        audioService.setPlaylist(currentPlaylist);
                                        audioService.retryCount = 0;
                                        audioService.setAutoPlay(false);
                                }

                                // A refresh requested before the service was connected is
                                // completed here by starting the first track; the flag is cleared
                                // so it runs once.
                                if (pendingRefresh) {
                                        playTrack(0);
                                        pendingRefresh = false;
                                }
                        }

                        // Indicators follow the stored preferences rather than the service's own
                        // modes.
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                        // Only the flag is cleared; audioService keeps its last value until
                        // onDestroy.
                        serviceBound = false;
                }
        };
	/**
	 * Connection to AudioCacheService. On connect it keeps the service and asks it to load the
	 * cache file named by CACHE_NAME; on disconnect it clears cacheBound and cacheHelper while
	 * audioCacheService keeps its value, so the download, rewind and delete paths still see a
	 * non-null service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                        ServiceBinder binder = (ServiceBinder) service;
                        audioCacheService = (AudioCacheService) binder.serviceRef.get();
                        cacheBound = true;
                        audioCacheService.requestLoad(CACHE_NAME);
                }

		@Override
                public final void onServiceDisconnected(ComponentName name) {
                        cacheBound = false;
                        cacheHelper = null;
                }
        };
	/**
	 * Each tick flips the current-time view between visible and invisible, giving a blinking time
	 * while paused. It is started on Paused and stopped on Preparing, Playing, Stopped and in
	 * onStop; when timeCurrentView is null a tick does nothing and blinkOn does not flip.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
                public final void run() {
                        if (timeCurrentView != null) {
                                if (blinkOn) {
                                        timeCurrentView.setVisibility(View.VISIBLE);
                                } else {
                                        timeCurrentView.setVisibility(View.INVISIBLE);
                                }
                                blinkOn = !blinkOn;
                        }
                }
        });

	/**
	 * Reads the stored enum name and converts it with valueOf. With no stored key the default name
	 * SEQUENTIAL is used, so a fresh install reads SEQUENTIAL; a stored SHUFFLE returns SHUFFLE. A
	 * stored string that is not a ShuffleMode name makes valueOf throw IllegalArgumentException.
	 * The fallbacks below apply only while mode is still null, trying the activity's playlist,
	 * then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
                Playlist.ShuffleMode mode = null;
                SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                        String shuffleString = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
                        mode = Playlist.ShuffleMode.valueOf(shuffleString);
                }

                if (mode == null) {
                        if (currentPlaylist != null) {
                                mode = currentPlaylist.shuffleMode;
                        } else if (audioService != null) {
                                mode = audioService.getShuffleMode();
                        } else {
                                mode = Playlist.ShuffleMode.SEQUENTIAL;
                        }
                }

                return mode;
        }

	/**
	 * Same scheme as getShuffleMode for repeat: a missing key yields OFF, a stored ONE_TRACK or
	 * ALL_TRACKS comes back as is, an unknown name throws, and the null fallback order is the
	 * activity playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
                Playlist.RepeatMode mode = null;
                SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                        String repeatString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
                        mode = Playlist.RepeatMode.valueOf(repeatString);
                }

                if (mode == null) {
                        if (currentPlaylist != null) {
                                mode = currentPlaylist.repeatMode;
                        } else if (audioService != null) {
                                mode = audioService.getRepeatMode();
                        } else {
                                mode = Playlist.RepeatMode.OFF;
                        }
                }
                return mode;
        }

	/**
	 * True only when the service reference is set, the activity has a playlist, and the service's
	 * playlist counts as the same one. Seeking, previous and next, the play/pause buttons and the
	 * whole service receiver are gated on it, so another screen's playback does not drive this
	 * screen's controls.
	 */
	private boolean isPlayingThisPlaylist() {
                return audioService != null
                    && currentPlaylist != null
                    && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        }

	/**
	 * Before API 23 (M) there is no runtime grant for changing system settings, so the check
	 * passes; from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
         }

	/**
	 * A device reporting PHONE_TYPE_NONE counts as having no telephony, which hides the ringtone
	 * entry and refuses ringtone requests. When the TelephonyManager service is unavailable the
	 * method returns true, so the ringtone option stays offered.
	 */
	private boolean hasTelephony() {
                boolean hasTelephony = false;
                TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (telephony != null) {
                        int phoneType = telephony.getPhoneType();
                        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                                hasTelephony = true;
                        }
                } else {
                        hasTelephony = true;
                }
                return hasTelephony;
         }

	/**
	 * Expands the refresh action view when the menu exists; otherwise records the request so
	 * onCreateOptionsMenu can start it once refreshItem is set.
	 */
	private void startRefreshAnimation() {
                if (refreshItem != null) {
                        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
                        startProgressWhenReady = false;
                } else {
                        startProgressWhenReady = true;
                }
         }

	/**
	 * Collapses the action view if present and clears the deferred request in every case, so a
	 * stopped refresh is not replayed when the menu is next built.
	 */
	private void stopRefreshAnimation() {
                if (refreshItem != null) {
                        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
                }
                startProgressWhenReady = false;
         }

	/**
	 * The playlist itself is not put in the intent: it is handed over through the manager's static
	 * setCurrentPlaylist before startService, and only the file name travels as an extra, so the
	 * static has to be set before the service is started.
	 */
	private void savePlaylist() {
                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.action.SAVE",
                        null, this, Audio301844_PlaylistManager.class);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                        PLAYLIST_NAME);
                Audio301844_PlaylistManager.setCurrentPlaylist(currentPlaylist);
                startService(intent);
         }

	/**
	 * Stores the first fully visible row, the player state name and the current track index in the
	 * activity's own preferences. When no row is fully visible,
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) and 0 is stored instead.
	 * Nothing is written while layoutManager is null, and the player fields are skipped without a
	 * playlist. commit writes synchronously; bindPlaylistToList later scrolls back to the stored
	 * row.
	 */
	private void savePlaybackState() {
                if (layoutManager != null) {
                        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (index == RecyclerView.NO_POSITION) {
                                index = 0;
                        }
                        SharedPreferences prefs = getPreferences(0);
                        if (prefs != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                if (editor != null) {
                                        editor.putInt(PREF_LIST_INDEX, index);
                                        if (currentPlaylist != null) {
                                                editor.putString(PREF_PLAYER_STATE, currentPlaylist.playerState.name());
                                                editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                                        }
                                        editor.commit();
                                }
                        }
                }
         }

	/**
	 * Moves the activity playlist to index, then plays that row through the service. Playback
	 * needs both an adapter item at that index and a service reference; without either, only the
	 * playlist's current index changes. The service gets this playlist, a zero retry count and
	 * auto-play off before the play intent carries the index.
	 */
	private void playTrack(int index) {
                if (currentPlaylist != null) {
                        currentPlaylist.setCurrentIndex(index);
                }

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
                if (item != null && audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;

                        audioService.setAutoPlay(false);

                        // The action string and class come from the service object itself, so the
                        // intent targets the class of whatever service instance is held.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX",
                                index);
                        startService(intent);

                        // Clearing the cached title view makes the next updatePlaybackUi re-read
                        // the service's now-playing text for the new track.
                        trackTitleView = null;

                        // When not yet bound, the same play intent is used to bind, and
                        // onServiceConnected refreshes the controls; otherwise the controls are
                        // refreshed now.
                        if (!serviceBound) {
                                serviceBinding = true;
                                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                        } else {
                                updatePlaybackUi();
                        }
                }
         }

	/**
	 * A colour of -1 means none was supplied, so activeColor comes from the primary text colour of
	 * the toolbar_theme attribute, or keeps its previous value when that attribute resolves to 0.
	 * inactiveColor starts equal to activeColor and becomes the theme's secondary text colour when
	 * the theme is found. Transport buttons, title and both time labels take activeColor; the
	 * shuffle and repeat indicators take inactiveColor until their update methods retint them.
	 */
	private void applyTheme(int newToolbarColor) {
                if (newToolbarColor == -1) {
                        int textStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                        if (textStyle != 0) {
                                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, textStyle));
                        }
                } else {
                        activeColor = newToolbarColor;
                }

                inactiveColor = activeColor;
                int textStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (textStyle != 0) {
                        inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, textStyle), activeColor);
                }

                // SRC_IN keeps each icon's shape and replaces its colour with the tint.
                ImageView playView = (ImageView) findViewById(R.id.play);
                if (playView != null) {
                        playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                ImageView pauseView = (ImageView) findViewById(R.id.pause);
                if (pauseView != null) {
                        pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                TextView titleText = (TextView) findViewById(R.id.track_title);
                if (titleText != null) {
                        titleText.setTextColor(activeColor);
                }
                TextView timeCurrent = (TextView) findViewById(R.id.time_current);
                if (timeCurrent != null) {
                        timeCurrent.setTextColor(activeColor);
                }
                ImageView prevView = (ImageView) findViewById(R.id.prev);
                if (prevView != null) {
                        prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                ImageView nextView = (ImageView) findViewById(R.id.next);
                if (nextView != null) {
                        nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
                if (shuffleView != null) {
                        shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
                if (repeatView != null) {
                        repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                TextView timeTotal = (TextView) findViewById(R.id.time_total);
                if (timeTotal != null) {
                        timeTotal.setTextColor(activeColor);
                }
         }

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses and taps outside the dialog, which trigger neither
	 * button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
                new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
         }

	/**
	 * Maps a RingtoneManager type to its label for toasts. Only TYPE_RINGTONE, TYPE_NOTIFICATION
	 * and TYPE_ALARM are accepted; any other value throws IllegalArgumentException, so callers
	 * must pass a RingtoneManager type, not a REQUEST_ code.
	 */
	private String getTypeName(int ringtoneType) {
                String typeName;
                switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                        typeName = getString(R.string.ringtone);
                        break;
                case RingtoneManager.TYPE_NOTIFICATION:
                        typeName = getString(R.string.notification_sound);
                        break;
                case RingtoneManager.TYPE_ALARM:
                        typeName = getString(R.string.alarm_sound);
                        break;
                default:
                        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
                return typeName;
         }

	/**
	 * Second step of setting a track as a sound, after write-settings access. The request is
	 * parked in the pending fields first. Without storage permission it either explains via a
	 * dialog, whose OK issues the request, or requests directly; either way the result arrives in
	 * onRequestPermissionsResult with ringtoneType as the request code. With permission already
	 * granted it converts the REQUEST_ code to a RingtoneManager type, sets the track at once and
	 * clears the pending fields.
	 */
	private void requestStorageThenSet(final int ringtoneType, int index) {
                pendingRequestCode = ringtoneType;
                pendingTrackIndex = index;

                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                                        @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                        // The request code is read from pendingRequestCode
                                                        // when OK is tapped, which is the ringtoneType
                                                        // stored just before the dialog opened.
                                                        ActivityCompat.requestPermissions(Audio301844.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                        break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                        break;
                                                }
                                         }
                                }, new DialogInterface.OnCancelListener() {
                                        @Override
                                public final void onCancel(DialogInterface dialog) {
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                         }
                                });
                        } else {
                                // shouldShowRequestPermissionRationale is false on the first
                                // request and after the user has refused with don't ask again, so
                                // this direct request covers both.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                        }
                } else {
                        // REQUEST_RINGTONE maps to TYPE_RINGTONE, REQUEST_NOTIFICATION_SOUND to
                        // TYPE_NOTIFICATION and REQUEST_ALARM_SOUND to TYPE_ALARM; any other code
                        // sets nothing but still clears the pending fields.
                        switch (ringtoneType) {
                        case REQUEST_RINGTONE:
                                setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                                break;
                        case REQUEST_NOTIFICATION_SOUND:
                                setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                                break;
                        case REQUEST_ALARM_SOUND:
                                setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                                break;
                        }

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
         }

	/**
	 * First step, taken when canWriteSettings fails. The request is parked, and OK opens the
	 * system write-settings screen for this package with REQUEST_CODE_WRITE_SETTINGS;
	 * onActivityResult then re-checks access and continues with requestStorageThenSet using the
	 * parked values. Cancel, back or the negative button clears them.
	 */
	private void requestWriteSettingsThenSet(final int ringtoneType, int index) {
                pendingRequestCode = ringtoneType;
                pendingTrackIndex = index;

                String message = getString(R.string.write_settings_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The package: URI opens the settings page for a single
                                        // app rather than the full app list.
                                        intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3"));
                                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                        break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                         }
                }, new DialogInterface.OnCancelListener() {
                        @Override
                public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                         }
                });
         }

	/**
	 * Final step; requestCode here holds a RingtoneManager type. Checks run in this order:
	 * external storage mounted, a playlist present, a valid index with an item, the item not a
	 * live stream, and for ringtones a telephony-capable device, each failure showing its own
	 * toast. The comparison with REQUEST_RINGTONE matches ringtone requests because TYPE_RINGTONE
	 * is also 1. On success SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setTrackAsType(int menuIndex, int requestCode) {
                String state = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(state)) {
                        if (currentPlaylist != null) {
                                AudioItem item = null;
                                if (currentPlaylist.isValidIndex(menuIndex)) {
                                        item = currentPlaylist.getItem(menuIndex);
                                }

                                if (item != null) {
                                        if (item.trackType.isLiveStream()) {
                                                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(requestCode)), Toast.LENGTH_LONG).show();
                                        } else if (!hasTelephony() && requestCode == REQUEST_RINGTONE) {
                                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                        } else {
                                                Intent intent = new Intent(this, SetRingtoneService.class);
                                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM", item);
                                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE", requestCode);
                                                startService(intent);
                                        }
                                } else {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                        } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(requestCode)), Toast.LENGTH_LONG).show();
                }
         }

	/**
	 * Applies the mode to the activity playlist and the service playlist, shuffling each when
	 * SHUFFLE is chosen, then updates the indicator, stores the mode's name in preferences and
	 * shows a toast for non-empty text. The preference is written even without any playlist, so
	 * the choice still takes effect on the next build.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
                if (currentPlaylist != null) {
                        currentPlaylist.shuffleMode = mode;
                        if (mode == Playlist.ShuffleMode.SHUFFLE) {
                                currentPlaylist.shuffle();
                        }
                }

                Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
                if (playlist != null) {
                        playlist.shuffleMode = mode;
                        if (mode == Playlist.ShuffleMode.SHUFFLE) {
                                // The service list is shuffled only if its order differs from the
                                // activity list. After onServiceConnected has adopted the
                                // service's instance both references are one object: it is
                                // shuffled once above, and the check then compares that object
                                // with itself. With no activity playlist the service list is
                                // shuffled unconditionally.
                                boolean shuffleNew = currentPlaylist == null ? true : !playlist.isSameOrder(currentPlaylist);
                                if (shuffleNew) {
                                        playlist.shuffle();
                                }
                        }
                }

                updateShuffleIndicator(mode);

                SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                                editor.commit();
                        }
                }

                if (toastText != null && toastText.length() > 0) {
                        showToast(toastText);
                }
         }

	/**
	 * Pushes the mode to the service through its setter and to the activity playlist's field,
	 * retints the indicator and stores the enum name. A null or empty toastText, as passed from
	 * the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
                if (audioService != null) {
                        audioService.setRepeatMode(mode);
                }

                if (currentPlaylist != null) {
                        currentPlaylist.repeatMode = mode;
                }

                updateRepeatIndicator(mode);

                SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                                editor.putString(PREF_REPEAT_MODE, mode.name());
                                editor.commit();
                        }
                }

                if (toastText != null && toastText.length() > 0) {
                        showToast(toastText);
                }
         }

	/**
	 * Ignores null or empty messages. The cached toast is created with empty text and then given
	 * each message with setText before show.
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

	/**
	 * Rebuilds the seek bar, time labels, title and play/pause state from the service. The seek
	 * bar is found again on each call and is enabled only when the service plays this playlist;
	 * otherwise it is disabled and nothing else changes. When no track is loaded, progress goes to
	 * 0 and the labels are not touched.
	 */
	private void updatePlaybackUi() {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                        if (audioService != null && isPlayingThisPlaylist()) {
                                seekBar.setEnabled(true);

                                int duration;
                                // The seek bar's max is the track duration, so progress values,
                                // seekTo and getCurrentPosition all share the units of
                                // getDuration.
                                if (audioService.isTrackLoaded()) {
                                        duration = audioService.getDuration();
                                        seekBar.setMax(duration);

                                        // The title is refreshed only when the cached view was
                                        // cleared: after playTrack, after onStop, or before the
                                        // first lookup.
                                        if (trackTitleView == null) {
                                                setTrackTitle(audioService.getNowPlayingText());
                                        }

                                        int currentPosition = audioService.getCurrentPosition();
                                        // A position of -1 shows as 0 and 0:00; otherwise the
                                        // position is formatted by TimeFormatter.
                                        if (currentPosition != -1) {
                                                seekBar.setProgress(currentPosition);
                                                setTimeCurrent(TimeFormatter.formatTime(currentPosition));
                                        } else {
                                                seekBar.setProgress(0);
                                                setTimeCurrent("0:00");
                                        }

                                        // Duration is read again for the label; -1 shows as 0:00.
                                        duration = audioService.getDuration();
                                        if (duration != -1) {
                                                setTimeTotal(TimeFormatter.formatTime(duration));
                                        } else {
                                                setTimeTotal("0:00");
                                        }

                                        if (audioService.isPlaying()) {
                                                // Starts the one-second progress loop while the
                                                // service is playing.
                                                seekBar.postDelayed(progressRunnable, 1000L);
                                        }
                                } else {
                                        seekBar.setProgress(0);
                                }

                                // A fresh listener is attached on every call. Only user drags act:
                                // they seek the service when it still plays this playlist and
                                // update the time label in either case, while setProgress calls
                                // from the progress loop and broadcasts arrive with fromUser false
                                // and are ignored.
                                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                public final void onStartTrackingTouch(SeekBar seekBar) {
                                                 }

                                                @Override
                                public final void onStopTrackingTouch(SeekBar seekBar) {
                                                 }

                                                @Override
                                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                        if (fromUser && audioService != null) {
                                                                if (isPlayingThisPlaylist()) {
                                                                        audioService.seekTo(progress);
                                                                }
                                                                setTimeCurrent(TimeFormatter.formatTime(progress));
                                                        }
                                                 }
                                        });

                                updatePlayPauseButtons(audioService.isPlaying());
                        } else {
                                seekBar.setEnabled(false);
                        }
                }
         }

	/**
	 * Playing counts only when the service plays this playlist, so another screen's playback shows
	 * the play button here. The two buttons are kept opposite: when both views exist, exactly one
	 * is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
                if (playing && isPlayingThisPlaylist()) {
                        playing = true;
                } else {
                        playing = false;
                }

                if (playButton == null) {
                        playButton = (ImageButton) findViewById(R.id.play);
                }
                if (playButton != null) {
                        if (playing) {
                                playButton.setVisibility(View.GONE);
                        } else {
                                playButton.setVisibility(View.VISIBLE);
                        }
                }

                if (pauseButton == null) {
                        pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (pauseButton != null) {
                        if (playing) {
                                pauseButton.setVisibility(View.VISIBLE);
                        } else {
                                pauseButton.setVisibility(View.GONE);
                        }
                }
         }

	/**
	 * statusText is stored before the view check, so a title set while the view is missing is
	 * still saved with the instance state.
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

	/**
	 * Caches the view on first success; a failed lookup is retried on the next call.
	 */
	private void setTimeCurrent(String timeText) {
                if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                        timeCurrentView.setText(timeText);
                }
         }

	private void setTimeTotal(String timeText) {
                if (timeTotalView == null) {
                        timeTotalView = (TextView) findViewById(R.id.time_total);
                }
                if (timeTotalView != null) {
                        timeTotalView.setText(timeText);
                }
         }

	/**
	 * SHUFFLE only retints the current icon with activeColor; SEQUENTIAL and any other value reset
	 * the shuffle drawable and use inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
                ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
                if (shuffleImage != null) {
                        switch (mode) {
                        case SEQUENTIAL:
                                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                                break;
                        case SHUFFLE:
                                shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                                break;
                        default:
                                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                                break;
                        }
                }
         }

	/**
	 * ONE_TRACK uses the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon in
	 * activeColor, and OFF or any other value the plain icon in inactiveColor. In the ALL_TRACKS
	 * case the later SRC_IN call sets the tint that stays.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
                ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
                if (repeatImage != null) {
                        switch (mode) {
                        case ONE_TRACK:
                                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                                repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                                break;
                        case ALL_TRACKS:
                                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                                repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                                break;
                        case OFF:
                                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                                break;
                        default:
                                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                                break;
                        }
                }
         }

	/**
	 * A null URL is never treated as new. Otherwise the URL is new unless it equals lastBadHtml:
	 * with lastBadHtml null every non-null URL is new, and with lastBadHtml equal to a stream's
	 * URL that stream's remote fetch is skipped.
	 */
	private boolean isNewLastBadHtml(String url) {
                return url == null ? false : !url.equals(lastBadHtml);
         }

	/**
	 * Progress loop posted on the seek bar every 1000 ms. Each run copies the service position to
	 * the seek bar and time label and reposts itself only while the service is playing, so pausing
	 * or stopping ends it. After onStop sets seekBar to null, the next run does nothing and the
	 * loop ends. A position of -1 is passed to setProgress unchanged while the label shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
                @Override
                public final void run() {
                        if (audioService != null) {
                                if (seekBar != null) {
                                        int position = audioService.getCurrentPosition();
                                        if (position != -1) {
                                                seekBar.setProgress(position);
                                                setTimeCurrent(TimeFormatter.formatTime(position));
                                        } else {
                                                seekBar.setProgress(position);
                                                setTimeCurrent("0:00");
                                        }
                                        if (audioService.isPlaying()) {
                                                seekBar.postDelayed(progressRunnable, 1000L);
                                        }
                                }
                        }
                 }
        };

	/**
	 * The reported title is the activity title resource.
	 */
	@Override
        protected String getActivityTitleForAnalytics() {
                return getString(R.string.Audio301844_activity_title);
         }

	@Override
        protected String getActivityTypeForAnalytics() {
                return "Audio";
         }

	/**
	 * Lower-cases the type name and appends a suffix: Audio becomes audio and the result is
	 * audio_event.
	 */
	private static String getAnalyticsEvent() {
                return "Audio".toLowerCase() + "_event";
         }

	/**
	 * Parent activity class names come from a string-array resource.
	 */
	@Override
        public String[] getParentClassNamesArray() {
                return getResources().getStringArray(R.array.activity_000_classes);
         }

	@Override
        protected boolean getHandleCustomWindowColor() {
                return false;
         }

	@Override
        protected boolean isDetailActivity() {
                return false;
         }

	/**
	 * Delegates to the static helper shared by all instances, passing the material argument.
	 */
	@Override
        protected boolean isParentReachable() {
                return parentChecker.isReachable(this, "material");
         }

	@Override
        protected boolean isToolbarEnabled() {
                return true;
         }

	/**
	 * Only the return from the write-settings screen is handled here. Its result code is not
	 * consulted; access is re-checked with canWriteSettings instead. If granted and a request is
	 * parked, the storage step continues with the parked type and index; if not granted, the
	 * parked request is dropped. Every result still reaches the superclass.
	 */
	@Override
        protected void onActivityResult(int requestCode, int resultCode, Intent result) {
                if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                                        requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                                }
                        } else {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                }
                super.onActivityResult(requestCode, resultCode, result);
         }

	@Override
        public void onBackPressed() {
                super.onBackPressed();
         }

	/**
	 * Dispatches by view id. A null view is ignored, and an id matching none of the controls does
	 * nothing.
	 */
	@Override
        public void onClick(View v) {
                if (v != null) {
                        int vid = v.getId();
                        if (vid == R.id.play) {
                                // Unlike playTrack this does not bind: with no service reference
                                // the tap does nothing. The service gets this playlist and a zero
                                // retry count, then a play intent with the playlist's current
                                // index, or 0 without a playlist, and player type 0.
                                if (audioService != null) {
                                        audioService.setPlaylist(currentPlaylist);
                                        audioService.retryCount = 0;

                                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                                        int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", index);
                                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
                                        startService(intent);

                                        getAnalyticsEvent();
                                        getActivityTitleForAnalytics();
                                }
                        } else if (vid == R.id.pause) {
                                if (audioService != null) {
                                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(intent);
                                }
                        } else if (vid == R.id.stop) {
                                if (audioService != null) {
                                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(intent);
                                }
                        } else if (vid == R.id.prev) {
                                if (isPlayingThisPlaylist()) {
                                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                        startService(intent);
                                } else if (currentPlaylist != null) {
                                        currentPlaylist.previous();
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        } else if (vid == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                        startService(intent);
                                } else if (currentPlaylist != null) {
                                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        } else if (vid == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode oldMode = getShuffleMode();
                                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                        } else if (vid == R.id.indicator_repeat) {
                                Playlist.RepeatMode oldMode = getRepeatMode();
                                switch (oldMode) {
                                case OFF:
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                        break;
                                case ONE_TRACK:
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                        break;
                                case ALL_TRACKS:
                                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                        break;
                                }
                        }
                }
         }

	/**
	 * Negative row positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other value
	 * starts that track.
	 */
	@Override
        public final void onTrackSelected(int podId) {
                if (podId >= 0) {
                        playTrack(podId);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                }
         }

	/**
	 * Builds the row menu only for a valid index. The header is the item's title, together with
	 * the track-info entry, or a generic title when the item is null. Every entry uses a MENU_ITEM
	 * constant as group and podId as item id, which onContextItemSelected decodes. The ringtone
	 * entry additionally needs telephony.
	 */
	@Override
        public final void onTrackContextMenu(ContextMenu menu, int podId) {
                if (currentPlaylist != null && currentPlaylist.isValidIndex(podId)) {
                        AudioItem item = currentPlaylist.getItem(podId);
                        if (item != null) {
                                menu.setHeaderTitle(item.title);
                                menu.add(MENU_ITEM_DETAILS, podId, 0, R.string.audio_context_menu_track_info);
                        } else {
                                menu.setHeaderTitle(R.string.audio_context_menu_title);
                        }

                        if (ringtoneEnabled && hasTelephony()) {
                                menu.add(MENU_ITEM_RINGTONE, podId, 0, R.string.audio_context_menu_ringtone);
                        }
                        if (notificationEnabled) {
                                menu.add(MENU_ITEM_NOTIFICATION, podId, 0, R.string.audio_context_menu_notification_sound);
                        }
                        if (alarmEnabled) {
                                menu.add(MENU_ITEM_ALARM, podId, 0, R.string.audio_context_menu_alarm_sound);
                        }

                        if (shareEnabled) {
                                menu.add(MENU_ITEM_SHARE, podId, 0, R.string.audio_context_menu_share);
                        }
                }
         }

	/**
	 * The item id is the track index and the group selects the action. An item id of -1, or a
	 * group not listed here, goes to the superclass and its result is returned; a listed group
	 * reports handled even when its checks skip the action.
	 */
	@Override
        public boolean onContextItemSelected(MenuItem item) {
                boolean handled = true;
                int podId = item.getItemId();
                if (podId != -1) {
                        switch (item.getGroupId()) {
                        // The three sound cases run the permission chain in order: without
                        // write-settings access the settings dialog comes first, and
                        // onActivityResult resumes with the storage step; with access the storage
                        // step runs at once and ends in setTrackAsType.
                        case MENU_ITEM_RINGTONE:
                                if (ringtoneEnabled) {
                                        boolean hasPermission = canWriteSettings();
                                        if (hasPermission) {
                                                requestStorageThenSet(REQUEST_RINGTONE, podId);
                                        } else {
                                                requestWriteSettingsThenSet(REQUEST_RINGTONE, podId);
                                        }
                                }
                                break;
                        case MENU_ITEM_NOTIFICATION:
                                if (notificationEnabled) {
                                        boolean hasPermission = canWriteSettings();
                                        if (hasPermission) {
                                                requestStorageThenSet(REQUEST_NOTIFICATION_SOUND, podId);
                                        } else {
                                                requestWriteSettingsThenSet(REQUEST_NOTIFICATION_SOUND, podId);
                                        }
                                }
                                break;
                        case MENU_ITEM_ALARM:
                                if (alarmEnabled) {
                                        boolean hasPermission = canWriteSettings();
                                        if (hasPermission) {
                                                requestStorageThenSet(REQUEST_ALARM_SOUND, podId);
                                        } else {
                                                requestWriteSettingsThenSet(REQUEST_ALARM_SOUND, podId);
                                        }
                                }
                                break;
                        // Shares plain text built by getNowPlayingText for the selected row, which
                        // returns an empty string rather than null. If the text is empty, the
                        // app's name wrapped in listening_to is sent instead. A missing item or
                        // playlist shows a toast and no share activity starts.
                        case MENU_ITEM_SHARE:
                                if (shareEnabled) {
                                        Intent intent = null;
                                        if (currentPlaylist != null) {
                                                AudioItem audioItem = currentPlaylist.getItem(podId);
                                                if (audioItem != null) {
                                                        String nowPlaying = getNowPlayingText(audioItem);
                                                        if (nowPlaying.length() == 0) {
                                                                String appName = AppLabelHelper.getAppName(this, defaultColor);
                                                                nowPlaying = getString(R.string.listening_to, appName);
                                                        }
                                                        intent = new Intent(Intent.ACTION_SEND);
                                                        intent.setType("text/plain");
                                                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                                } else {
                                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                                }
                                        } else {
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }
                                        if (intent != null) {
                                                startActivity(intent);
                                        }
                                }
                                break;
                        // Only records the item and shows the progress dialog; the fetch itself
                        // starts in onPrepareDialog when that dialog is prepared.
                        case MENU_ITEM_DETAILS:
                                if (currentPlaylist != null) {
                                        AudioItem audioItem = currentPlaylist.getItem(podId);
                                        if (audioItem != null) {
                                                audioItem.trackType.isLiveStream();
                                                pendingTrackInfoItem = audioItem;
                                                showDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                }
                                break;
                        // Download and play. Downloadable, non-live items go straight to the cache
                        // service when one is held; otherwise the cache service is started with a
                        // DOWNLOAD intent carrying the URI and AUTOPLAY true.
                        case MENU_ITEM_DOWNLOAD:
                                if (currentPlaylist != null) {
                                        AudioItem audioItem = currentPlaylist.getItem(podId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                                if (audioCacheService != null) {
                                                        // The third argument is true here and false in the
                                                        // download-only case, matching the AUTOPLAY extra of
                                                        // the intent path.
                                                        audioCacheService.startDownload(audioItem.uri, false, true);
                                                } else {
                                                        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", audioItem.uri);
                                                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", true);
                                                        startService(intent);
                                                }
                                                getAnalyticsEvent();
                                                getActivityTitleForAnalytics();
                                        }
                                }
                                break;
                        // Same as the download case, with AUTOPLAY false on both paths.
                        case MENU_ITEM_DOWNLOAD_ONLY:
                                if (currentPlaylist != null) {
                                        AudioItem audioItem = currentPlaylist.getItem(podId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                                if (audioCacheService != null) {
                                                        audioCacheService.startDownload(audioItem.uri, false, false);
                                                } else {
                                                        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", audioItem.uri);
                                                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", false);
                                                        startService(intent);
                                                }
                                        }
                                }
                                break;
                        // Cancelling needs a held cache service; there is no intent path, so
                        // without one nothing happens.
                        case MENU_ITEM_DOWNLOAD_CANCEL:
                                if (currentPlaylist != null && audioCacheService != null) {
                                        AudioItem audioItem = currentPlaylist.getItem(podId);
                                        if (audioItem != null) {
                                                audioCacheService.cancelDownload(audioItem.uri);
                                        }
                                }
                                break;
                        // Play and resume are handled identically through playTrack.
                        case MENU_ITEM_PLAY:
                                playTrack(podId);
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                break;
                        case MENU_ITEM_RESUME:
                                playTrack(podId);
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                break;
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track; the retry count and auto-play are reset before the
                        // intent is sent.
                        case MENU_ITEM_PAUSE:
                                if (audioService != null && currentPlaylist != null) {
                                        boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                        if (isPlaying && currentPlaylist.isCurrentIndex(podId)) {
                                                audioService.retryCount = 0;
                                                audioService.setAutoPlay(false);

                                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                                startService(intent);
                                        }
                                }
                                break;
                        case MENU_ITEM_STOP:
                                if (audioService != null && currentPlaylist != null) {
                                        boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                        if (isPlaying && currentPlaylist.isCurrentIndex(podId)) {
                                                audioService.retryCount = 0;
                                                audioService.setAutoPlay(false);

                                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                                startService(intent);
                                        }
                                }
                                break;
                        // For the row the service is playing, the service seeks to 0 and, when the
                        // cache service is held, the stored progress for that URI is reset to 0.
                        // For any other row only the stored progress is reset, which needs the
                        // cache service. The list redraws only when something changed.
                        case MENU_ITEM_REWIND:
                                if (audioService != null && currentPlaylist != null) {
                                        boolean changed = false;
                                        boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                        if (isPlaying && currentPlaylist.isCurrentIndex(podId)) {
                                                audioService.retryCount = 0;
                                                audioService.setAutoPlay(false);
                                                audioService.seekTo(0);
                                                changed = true;

                                                if (audioCacheService != null) {
                                                        audioCacheService.setProgress(currentPlaylist.getUri(podId), 0);
                                                }
                                        } else if (audioCacheService != null) {
                                                audioCacheService.setProgress(currentPlaylist.getUri(podId), 0);
                                                changed = true;
                                        }

                                        if (changed) {
                                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                }
                                        }
                                }
                                break;
                        // Deletes the row's cached file, directly through the held cache service
                        // or by starting it with a DELETE intent.
                        case MENU_ITEM_DELETE_FILE:
                                if (currentPlaylist != null) {
                                        AudioItem audioItem = currentPlaylist.getItem(podId);
                                        if (audioItem != null) {
                                                if (audioCacheService != null) {
                                                        audioCacheService.deleteFile(audioItem.uri);
                                                } else {
                                                        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", audioItem.uri);
                                                        startService(intent);
                                                }
                                        }
                                }
                                break;
                        default:
                                handled = super.onContextItemSelected(item);
                                break;
                        }
                } else {
                        handled = super.onContextItemSelected(item);
                }
                return handled;
         }

	/**
	 * Setup order: toolbar title, inflate the music controls, wire the buttons, build the list,
	 * restore saved state, then create or load the playlist, and finally volume stream, ads,
	 * rotation and theme. The restore must come before the playlist step, because its flags decide
	 * the load's max age and whether a running manager job is resumed.
	 */
	@Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setToolbarTitle(R.string.Audio301844_activity_title);

                // The music controls come from a ViewStub filled with R.layout.music_controls; an
                // inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
                // layout.
                ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
                if (stub != null) {
                        stub.setLayoutResource(R.layout.music_controls);
                        stub.setInflatedId(-1);
                        View inflated = stub.inflate();
                        if (inflated == null) {
                                stub.setVisibility(View.GONE);
                        }
                }

                // Button references cached here are reused by updatePlayPauseButtons.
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

                ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
                if (shuffleImage != null) {
                        shuffleImage.setOnClickListener(this);
                }

                ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
                if (repeatImage != null) {
                        repeatImage.setOnClickListener(this);
                }

                // Fixed size lets RecyclerView skip re-measuring itself when the adapter's rows
                // change.
                recyclerView = (RecyclerView) findViewById(R.id.recycler);
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                boolean hasDialog = false;
                if (defaultColor == -1) {
                        defaultColor = AppLabelHelper.getThemeId(this);
                }

                // hasDialog is true when a metadata fetch or the info dialog was active before
                // recreation; it later forces a playlist load with max age 0.
                if (savedInstanceState != null) {
                        Bundle savedState = savedInstanceState;
                        showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
                        lastBadHtml = savedState.getString(STATE_LAST_BAD_7_HTML);

                        pendingTrackInfoItem = (AudioItem) savedState.getParcelable(STATE_GETTING_TRACK_INFO);
                        hasDialog = pendingTrackInfoItem != null || showingTrackInfo;

                        trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
                        trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
                        trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
                        trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
                        trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
                        trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);

                        trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

                        // Puts back the last title shown before recreation, so the title appears
                        // before the service connects.
                        statusText = savedState.getString(STATE_STATUS_TEXT);
                        if (statusText != null) {
                                setTrackTitle(statusText);
                        }

                        startProgressWhenReady = savedState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
                        needRefreshAction = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);
                        playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
                }

                // Cleared on every creation; nothing in onCreate itself requests track 0.
                pendingRefresh = false;
                // If the playlist manager is already loading, no new job is started. Otherwise an
                // expandable playlist is loaded through the manager and arrives later in
                // PlaylistManagerReceiver, while a plain one is built from resources and bound at
                // once.
                boolean isOperationPending = Audio301844_PlaylistManager.isLoading(this);
                if (!isOperationPending) {
                        playlistExpandable = Playlist.isExpandable(this, R.array.Audio301844_track_types, R.array.Audio301844_track_files);
                        if (playlistExpandable) {
                                needRefreshAction = true;
                                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). A max age of 0 is
                                // sent instead when a track-info dialog or fetch is being
                                // restored.
                                long maxAgeMillis = !showingTrackInfo && !hasDialog ? 86400000L : 0L;
                                loadPlaylist(maxAgeMillis);
                        } else {
                                // Builds straight from the four track resource arrays with the
                                // stored shuffle and repeat modes and the activity's class name,
                                // so no manager service is involved.
                                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                                builder.name = PLAYLIST_ID;
                                builder = builder.addTracks(
                                                this,
                                                R.array.Audio301844_track_files,
                                                R.array.Audio301844_track_titles,
                                                R.array.Audio301844_track_descriptions,
                                                R.array.Audio301844_track_types);

                                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                                builder.shuffleMode = getShuffleMode();
                                builder.repeatMode = getRepeatMode();
                                builder.activityName = getClass().getName();

                                currentPlaylist = builder.build();
                                bindPlaylistToList();
                        }
                } else {
                        // On a fresh start the flags are recomputed; after recreation the restored
                        // values are kept. If the running job is an expansion, the spinner is
                        // started, deferred until the menu exists.
                        if (savedInstanceState == null) {
                                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301844_track_types, R.array.Audio301844_track_files);
                                needRefreshAction = playlistExpandable;
                        }
                        if (Audio301844_PlaylistManager.isExpanding(this)) {
                                startRefreshAnimation();
                        }
                }

                // Volume keys adjust the music stream while this screen is in front.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
                AdManager.loadAds(this, adView);

                // The current rotation is remembered in lastRotation.
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                        lastRotation = display.getRotation();
                }

                // -1 makes applyTheme derive colours from the theme until onToolbarSwatchReady
                // supplies the toolbar's title colour.
                applyTheme(-1);
         }

	/**
	 * Builds the two managed dialogs; other ids go to the superclass.
	 */
	@Override
        protected Dialog onCreateDialog(int id) {
                Dialog dialog = null;
                switch (id) {
                case DIALOG_GETTING_TRACK_INFO: {
                                ProgressDialog progress = new ProgressDialog(this);
                                progress.setMessage(getString(R.string.getting_track_info));
                                progress.setIndeterminate(true);
                                // Cancelling the progress dialog stops a running fetch and drops
                                // the pending item, then removes the dialog so the next showDialog
                                // builds it again and onPrepareDialog starts a fresh fetch. With
                                // no task set, cancelling leaves the pending item and the dialog
                                // instance in place.
                                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                                        if (metadataTask != null) {
                                                                metadataTask.cancel(true);
                                                                metadataTask = null;
                                                                pendingTrackInfoItem = null;

                                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                        }
                                                 }
                                        });
                                dialog = progress;
                                break;
                        }
                case DIALOG_TRACK_INFO: {
                                LayoutInflater inflater = LayoutInflater.from(this);
                                // A new view is inflated each time this dialog is created, and the
                                // field points to the latest one, which onPrepareDialog fills.
                                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                                // Both OK and cancel clear showingTrackInfo, so a dialog the user
                                // has dismissed is not restored after recreation.
                                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                public final void onClick(DialogInterface dlg, int w) {
                                                        showingTrackInfo = false;
                                                 }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                public final void onCancel(DialogInterface dlg) {
                                                        showingTrackInfo = false;
                                                 }
                                        }).create();
                                break;
                        }
                default:
                        dialog = super.onCreateDialog(id);
                        break;
                }
                return dialog;
         }

	/**
	 * Shows the share action on the toolbar when enabled, or removes it. The refresh item is kept
	 * only when needRefreshAction is set, and a spinner requested before the menu existed is
	 * started now that refreshItem is known.
	 */
	@Override
        public boolean onCreateOptionsMenu(Menu menu) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.audio_list_options_menu, menu);

                if (shareMenuEnabled) {
                        MenuItem item = menu.findItem(R.id.share);

                        if (item != null) {
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                                if (item != null) {
                                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                        item.setIcon(R.drawable.ic_share_black_24dp);
                                }
                        }
                } else {
                        menu.removeItem(R.id.share);
                }

                if (needRefreshAction) {
                        refreshItem = menu.findItem(R.id.refresh);
                        if (startProgressWhenReady) {
                                startRefreshAnimation();
                        }
                } else {
                        refreshItem = null;
                        menu.removeItem(R.id.refresh);
                }

                return super.onCreateOptionsMenu(inflater, menu, false);
         }

	/**
	 * Cancels any metadata fetch and drops the pending item and the service reference after the
	 * superclass teardown.
	 */
	@Override
        protected void onDestroy() {
                super.onDestroy();

                if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                }
                pendingTrackInfoItem = null;
                audioService = null;
         }

	/**
	 * Options that are fully handled return true. The shuffle items, and the repeat items when
	 * there is no playlist, set handled to false, so the superclass also receives them and its
	 * result is returned.
	 */
	@Override
        public boolean onOptionsItemSelected(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                // Saves the scroll position and player state, then rebuilds the playlist from
                // resources through the manager.
                case R.id.refresh:
                        savePlaybackState();
                        startPlaylistExpand();
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                case R.id.goto_current_track:
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                case R.id.shuffle_mode_on:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                        handled = false;
                        break;
                case R.id.shuffle_mode_off:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                        handled = false;
                        break;
                case R.id.repeat_mode_off:
                        if (currentPlaylist != null) {
                                setRepeatMode(Playlist.RepeatMode.OFF, null);
                        } else {
                                handled = false;
                        }
                        break;
                case R.id.repeat_mode_all:
                        if (currentPlaylist != null) {
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        } else {
                                handled = false;
                        }
                        break;
                case R.id.repeat_mode_single:
                        if (currentPlaylist != null) {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        } else {
                                handled = false;
                        }
                        break;
                // When the service has a track loaded, the text is listening_to with the service's
                // now-playing title, skipped if that title is empty or the no_track text, plus the
                // item's URI when it is shareable. Otherwise the activity playlist's current item
                // is described by getNowPlayingText. Any empty result falls back to listening_to
                // with the app name, so this case always starts a share intent.
                case R.id.share: {
                                String nowPlaying = "";
                                if (audioService != null && audioService.isTrackLoaded()) {
                                        String title = audioService.getNowPlayingText();
                                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                                                nowPlaying = getString(R.string.listening_to, title);
                                        }
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null && audioItem.isShareable()) {
                                                if (nowPlaying.length() > 0) {
                                                        nowPlaying += " ";
                                                }
                                                nowPlaying += audioItem.uri;
                                        }
                                } else {
                                        if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                                                AudioItem audioItem = currentPlaylist.getCurrentItem();
                                                nowPlaying = getNowPlayingText(audioItem);
                                        }
                                }

                                if (nowPlaying.length() == 0) {
                                        String appName = AppLabelHelper.getAppName(this, defaultColor);
                                        nowPlaying = getString(R.string.listening_to, appName);
                                }

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                startActivity(intent);
                                break;
                        }
                case R.id.stop:
                        if (audioService != null) {
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                        }
                        break;
                default:
                        handled = false;
                        break;
                }

                return handled ? true : super.onOptionsItemSelected(item);
         }

	/**
	 * Saves the scroll position and player state on every pause, so returning to the screen
	 * scrolls back to the same row.
	 */
	@Override
        protected void onPause() {
                super.onPause();
                savePlaybackState();
                retainingInstance = false;
         }

	/**
	 * For DIALOG_TRACK_INFO it fills the prepared view; for the progress dialog it starts the
	 * metadata fetch, so each preparation of the progress dialog starts a new fetch.
	 */
	@Override
        protected void onPrepareDialog(int id, Dialog dialog) {
                super.onPrepareDialog(id, dialog);

                if (id == DIALOG_TRACK_INFO) {
                        // Runs only while showingTrackInfo is set and a view was inflated. An
                        // empty title shows the track_has_no_title text.
                        if (showingTrackInfo && trackInfoView != null) {
                                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                                if (textView != null) {
                                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                                textView.setText(trackInfoTitle);
                                        } else {
                                                textView.setText(getString(R.string.track_has_no_title));
                                        }
                                }

                                // Artist, album, year, stream status and description all follow
                                // one pattern: heading, divider line and text are shown when the
                                // value is non-empty and hidden otherwise, so an item without an
                                // album shows no album section at all.
                                View heading = trackInfoView.findViewById(R.id.artist_heading);
                                View lineView = trackInfoView.findViewById(R.id.artist_line);
                                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                        if (heading != null) {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (textView != null) {
                                                textView.setText(trackInfoArtist);
                                                textView.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (heading != null) {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (textView != null) {
                                                textView.setVisibility(View.GONE);
                                        }
                                }

                                heading = trackInfoView.findViewById(R.id.album_heading);
                                lineView = trackInfoView.findViewById(R.id.album_line);
                                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                        if (heading != null) {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (textView != null) {
                                                textView.setText(trackInfoAlbum);
                                                textView.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (heading != null) {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (textView != null) {
                                                textView.setVisibility(View.GONE);
                                        }
                                }

                                heading = trackInfoView.findViewById(R.id.year_heading);
                                lineView = trackInfoView.findViewById(R.id.year_line);
                                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                        if (heading != null) {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (textView != null) {
                                                textView.setText(trackInfoYear);
                                                textView.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (heading != null) {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (textView != null) {
                                                textView.setVisibility(View.GONE);
                                        }
                                }

                                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                                        if (heading != null) {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (textView != null) {
                                                textView.setText(trackInfoShoutcast);
                                                textView.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (heading != null) {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (textView != null) {
                                                textView.setVisibility(View.GONE);
                                        }
                                }

                                heading = trackInfoView.findViewById(R.id.description_heading);
                                lineView = trackInfoView.findViewById(R.id.description_line);
                                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                                        if (heading != null) {
                                                heading.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (textView != null) {
                                                textView.setText(trackInfoDescription);
                                                textView.setVisibility(View.VISIBLE);

                                                // The saved scroll offset is applied in a posted
                                                // runnable, after the text has been laid out, so the
                                                // content has its height when scrollTo runs.
                                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                                if (scrollView != null) {
                                                        scrollView.post(new Runnable() {
                                                                        @Override
                                public final void run() {
                                                                                scrollView.scrollTo(0, trackInfoScrollY);
                                                                         }
                                                                });
                                                }
                                        }
                                } else {
                                        if (heading != null) {
                                                heading.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (textView != null) {
                                                textView.setVisibility(View.GONE);
                                        }
                                }
                        }
                } else if (id == DIALOG_GETTING_TRACK_INFO) {
                        // Live streams fetch remote metadata for the URI unless isNewLastBadHtml
                        // rules it out, in which case the info dialog opens with empty stream
                        // data. Other tracks read tags locally: assets through an
                        // AssetFileDescriptor, anything else through the cached-file task. With no
                        // pending item, an error runnable is posted instead.
                        AudioItem item = pendingTrackInfoItem;
                        if (item != null) {
                                boolean isLiveStream = item.trackType.isLiveStream();
                                if (isLiveStream) {
                                        if (isNewLastBadHtml(item.uri)) {
                                                pendingTrackInfoItem = item;
                                                TrackInfoStreamListener metadataListener = new TrackInfoStreamListener(this, item);
                                                RemoteMetadataTask task = new RemoteMetadataTask(metadataListener);
                                                metadataTask = task;
                                                task.execute(new String[]{item.uri});
                                        } else {
                                                showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                } else {
                                        pendingTrackInfoItem = item;
                                        TrackInfoListener infoListener = new TrackInfoRequestListener(this, item);
                                        if (item.isAsset()) {
                                                AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                                                metadataTask = assetTask;
                                                try {
                                                        // Asset paths are the playlist folder plus the file
                                                        // name, so folder audio and uri a.mp3 open
                                                        // audio/a.mp3; a null or empty folder uses the name
                                                        // alone.
                                                        String fileName = item.uri;
                                                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                                        String fullPath = fileName;
                                                        if (folder != null && !"".equals(folder)) {
                                                                fullPath = folder + "/" + fileName;
                                                        }
                                                        AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                                        assetTask.execute(new AssetFileDescriptor[]{afd});
                                                } catch (IOException e) {
                                                        e.printStackTrace();
                                                        metadataTask = null;
                                                        pendingTrackInfoItem = null;
                                                        if (handler != null) {
                                                                Runnable runnable = new TrackSelectRunnable(this, item);
                                                                handler.post(runnable);
                                                        }
                                                }
                                        } else {
                                                CachedFileMetadataTask fileTask = new CachedFileMetadataTask(infoListener);
                                                metadataTask = fileTask;
                                                fileTask.execute(new String[]{item.uri});
                                        }
                                }
                        } else {
                                if (handler != null) {
                                        Runnable runnable = new TrackInfoErrorRunnable(this);
                                        handler.post(runnable);
                                }
                        }
                }
         }

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown; a
	 * shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and an unlisted repeat mode
	 * checks repeat_mode_off.
	 */
	@Override
        public boolean onPrepareOptionsMenu(Menu menu) {
                MenuItem item1 = menu.findItem(R.id.shuffle_mode);
                if (item1 != null) {
                        SubMenu menu1 = item1.getSubMenu();
                        if (menu1 != null) {
                                Playlist.ShuffleMode sm = getShuffleMode();
                                MenuItem smItem = menu1.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                                if (smItem != null) {
                                        smItem.setChecked(true);
                                }
                        }
                }

                item1 = menu.findItem(R.id.repeat_mode);
                if (item1 != null) {
                        SubMenu repeatMenu = item1.getSubMenu();
                        if (repeatMenu != null) {
                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                int id;
                                switch (repeatMode) {
                                case ONE_TRACK:
                                        id = R.id.repeat_mode_single;
                                        break;
                                case ALL_TRACKS:
                                        id = R.id.repeat_mode_all;
                                        break;
                                case OFF:
                                        id = R.id.repeat_mode_off;
                                        break;
                                default:
                                        id = R.id.repeat_mode_off;
                                        break;
                                }
                                MenuItem repeatItem = repeatMenu.findItem(id);
                                if (repeatItem != null) {
                                        repeatItem.setChecked(true);
                                }
                        }
                }

                return super.onPrepareOptionsMenu(menu);
         }

	/**
	 * Handles the storage request issued by requestStorageThenSet, whose request code is the
	 * REQUEST_ value. A grant in the first result sets the parked track as the matching sound; a
	 * denial, or an empty result as when the request is interrupted, does nothing. Other codes go
	 * to the superclass. The parked fields are cleared in every case.
	 */
	@Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                switch (requestCode) {
                case REQUEST_RINGTONE:
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        }
                        break;
                case REQUEST_NOTIFICATION_SOUND:
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;
                case REQUEST_ALARM_SOUND:
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                        }
                        break;
                default:
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        break;
                }

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
         }

	/**
	 * Only expandable playlists act here. If the manager reports EXPANDED the list is expanded
	 * again; if SAVED it is reloaded with a 24-hour max age; other statuses leave the list as it
	 * is.
	 */
	@Override
        protected void onRestart() {
                super.onRestart();

                if (playlistExpandable) {
                        AdManager.onActivityRestart();

                        PlaylistStatus playlistStatus = Audio301844_PlaylistManager.getStatus(this);
                        if (playlistStatus == PlaylistStatus.EXPANDED) {
                                startPlaylistExpand();
                        } else if (playlistStatus == PlaylistStatus.SAVED) {
                                loadPlaylist(86400000L);
                        }
                }
         }

	@Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);
         }

	@Override
        protected void onResume() {
                super.onResume();
        }

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets it.
	 */
	@Override
        public Object onRetainCustomNonConfigurationInstance() {
                retainingInstance = true;
                return super.onRetainCustomNonConfigurationInstance();
         }

	/**
	 * Saves the pending item only when set, so a null on restore means no fetch was in flight. The
	 * info dialog's scroll offset is read from the live view only while it is showing; otherwise
	 * no offset is written and onCreate falls back to 0.
	 */
	@Override
        public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);

                if (pendingTrackInfoItem != null) {
                        outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
                }
                outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

                outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
                if (showingTrackInfo && trackInfoView != null) {
                        View scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                                trackInfoScrollY = scrollView.getScrollY();
                                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                        }
                }

                outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
                outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
                outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
                outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
                outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
                outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

                outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
                outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
                outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

                outState.putString(STATE_STATUS_TEXT, statusText);
         }

	/**
	 * Binds to AudioService once per start, registers the three receivers, and refreshes the
	 * controls with whatever service reference is held at that moment.
	 */
	@Override
        protected void onStart() {
                super.onStart();

                playerType = PodcastPreferences.getPlayerType(this);

                // Guarded by both flags so a bind already in flight from playTrack or an earlier
                // start is not repeated. The START action and player type 0 travel with the bind
                // intent.
                if (!serviceBound && !serviceBinding) {
                        serviceBinding = true;

                        int type = 0;
                        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START",
                                null, this, AudioService.class);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", type);
                        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }

                // Each receiver is registered only while its field is null, and onStop unregisters
                // and nulls it, so registrations stay paired across start and stop.
                if (audioServiceReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                        audioServiceReceiver = new AudioServiceReceiver();
                        if (audioServiceReceiver != null) {
                                registerReceiver(audioServiceReceiver, intentFilter);
                        }
                }

                if (setRingtoneReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                        setRingtoneReceiver = new SetRingtoneReceiver();
                        if (setRingtoneReceiver != null) {
                                registerReceiver(setRingtoneReceiver, intentFilter);
                        }
                }

                if (playlistManagerReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                        playlistManagerReceiver = new PlaylistManagerReceiver();
                        if (playlistManagerReceiver != null) {
                                registerReceiver(playlistManagerReceiver, intentFilter);
                        }
                }

                updatePlaybackUi();
         }

	/**
	 * Undoes onStart: stops the blink, saves an expandable playlist, cancels cache sync, unbinds,
	 * unregisters the receivers, drops the cached title view and seek bar, and stops the spinner.
	 */
	@Override
        protected void onStop() {
                super.onStop();
                // The blink starts again in onServiceConnected when the service is bound and paused.
                if (blinkTimer != null) {
                        blinkTimer.stop();
                }

                // Saving is skipped while the manager reports that it is already saving.
                if (playlistExpandable && !Audio301844_PlaylistManager.isSaving(this)) {
                        savePlaylist();
                }
                if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                        cacheSyncTask = null;
                }

                // A completed or pending connection is unbound. serviceBinding is cleared
                // together with serviceBound, so onStart can bind again.
                if (serviceBound || serviceBinding) {
                        unbindService(serviceConnection);
                        serviceBound = false;
                        serviceBinding = false;
                }

                if (audioServiceReceiver != null) {
                        unregisterReceiver(audioServiceReceiver);
                        audioServiceReceiver = null;
                }
                if (setRingtoneReceiver != null) {
                        unregisterReceiver(setRingtoneReceiver);
                        setRingtoneReceiver = null;
                }
                if (playlistManagerReceiver != null) {
                        unregisterReceiver(playlistManagerReceiver);
                        playlistManagerReceiver = null;
                }

                // Dropping the seek bar ends the progress loop at its next tick, and dropping the
                // title view makes the next update re-read the title.
                trackTitleView = null;
                seekBar = null;

                stopRefreshAnimation();
         }

	/**
	 * A background of -1 means no swatch colour and leaves the controls' background as it is; the
	 * title colour goes to applyTheme, where -1 likewise means derive from the theme.
	 */
	@Override
        protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
                if (backgroundColor != -1) {
                        toolbarColor = backgroundColor;
                        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
                        if (layout != null) {
                                layout.setBackgroundColor(toolbarColor);
                        }
                }
                applyTheme(titleColor);
         }

	@Override
        protected void onUserLeaveHint() {
         }

	/**
	 * Supplies this screen's layout, audio_main.
	 */
	@Override
        protected void setContentView() {
                setContentView(R.layout.audio_main);
         }

	/**
	 * Asks the playlist manager service to load PLAYLIST_NAME, passing the max age as an extra.
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver,
	 * and the latter triggers an expansion from resources.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.action.LOAD",
                        null, this, Audio301844_PlaylistManager.class);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                        PLAYLIST_NAME);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                startService(intent);
         }

	/**
	 * Seeds the manager with a playlist that has the name, modes and activity class but no tracks,
	 * then sends the resource ids of the four track arrays and asks it to save after expanding.
	 * The intent is built with the application context. The spinner starts here and stops on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void startPlaylistExpand() {
                Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio301844_PlaylistManager.class);
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityName = getClass().getName();
                Audio301844_PlaylistManager.setCurrentPlaylist(builder.build());
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio301844_track_files);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio301844_track_titles);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio301844_track_descriptions);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio301844_track_types);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                        PLAYLIST_NAME);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
                startService(intent);
                startRefreshAnimation();
         }

	/**
	 * Attaches currentPlaylist to the list: when the list has no adapter one is created with this
	 * activity as context and both listeners, otherwise only the playlist is swapped. The saved
	 * row index is restored, defaulting to 0. A pending refresh starts track 0 only when the
	 * service is stopped, or paused on a different playlist; the flag is cleared either way.
	 */
	private void bindPlaylistToList() {
                if (recyclerView != null) {
                        if (recyclerView.getAdapter() == null) {
                                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist,
                                        R.layout.audio_list_row_audio301844);
                                recyclerView.setAdapter(adapter);
                        } else {
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.setPlaylist(currentPlaylist);
                                }
                        }

                        SharedPreferences prefs = getPreferences(0);
                        if (prefs != null) {
                                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                                if (layoutManager != null) {
                                        layoutManager.scrollToPosition(listIndex);
                                }
                        }

                        if (pendingRefresh && currentPlaylist != null && audioService != null) {
                                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                                if (audioService.isStopped() ||
                                        (audioService.isPaused() && !samePlaylist)) {
                                        playTrack(0);
                                }
                                pendingRefresh = false;
                        }
                }
         }

	// Hands a freshly loaded playlist to the service, keeping the track it is currently on.
	private void syncPlaylistToService(Playlist newPlaylist) {
                // Nothing happens without a service or a new playlist. If the service holds no
                // playlist, the new one is handed over as is.
                if (audioService != null && newPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                                Playlist.syncState();
                                // Callers assign currentPlaylist to the new list first, so this
                                // compares the service's list with the new one. If they differ and
                                // are not even the same playlist, the service keeps its own list
                                // and nothing is handed over.
                                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                                                return;
                                        }
                                        // Keeps the track that is playing. The service list's
                                        // index is trusted when its item matches the service's
                                        // current item. Otherwise the current item is looked up in
                                        // the new list, first as an item and then by URI. Example:
                                        // service index 2 holds B but the service plays C, and C
                                        // sits at 5 in the new list, so the new list moves to 5. A
                                        // result of -1 leaves the new list's own index.
                                        int newIndex = servicePlaylist.getCurrentIndex();
                                        if (newIndex == -1
                                                || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                                AudioItem item = audioService.getCurrentItem();
                                                if (item != null) {
                                                        newIndex = newPlaylist.indexOfItem(item);
                                                        if (newIndex == -1) {
                                                                newIndex = newPlaylist.indexOfUri(item.uri);
                                                        }
                                                } else {
                                                        newIndex = -1;
                                                }
                                        }
                                        if (newPlaylist.isValidIndex(newIndex)) {
                                                newPlaylist.setCurrentIndex(newIndex);
                                        }
                                }
                                // The new list takes the service's playback state before it
                                // replaces the service's list.
                                newPlaylist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.retryCount = 0;
                }
         }

	/**
	 * The fields are cleared at once, while the dialog work is posted to handler, so it runs on
	 * the main thread whichever thread calls this. The progress dialog is removed, the trackInfo
	 * fields are filled, and the info dialog is shown. Artist, album and year are set blank here,
	 * so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
                metadataTask = null;
                pendingTrackInfoItem = null;

                if (handler != null) {
                        Runnable runnable = new Runnable() {
                                @Override
                public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // ShoutcastInfo.empty() is compared by reference, so only
                                        // that exact instance, or null, counts as having no stream
                                        // data.
                                        if (info != null && info != ShoutcastInfo.empty()) {
                                                String separator = System.getProperty("line.separator");
                                                // A non-empty stream title goes after a blank line:
                                                // item title Song and stream title Live give Song,
                                                // an empty line, then Live.
                                                if (info.getStreamTitle().length() > 0) {
                                                        trackInfoTitle = item.title + separator + separator
                                                                + info.getStreamTitle();
                                                } else {
                                                        trackInfoTitle = item.title;
                                                }

                                                // The status line reads offline when streamStatus is
                                                // 0 and online for any other value, followed by
                                                // current and unique listeners, peak, maximum and
                                                // bitrate, one per line.
                                                trackInfoShoutcast = (info.streamStatus != 0 ?
                                                                getString(R.string.metadata_status_online)
                                                                : getString(R.string.metadata_status_offline)) + separator
                                                        + getString(R.string.metadata_current_listeners, info.currentListeners,
                                                                        info.uniqueListeners) + separator
                                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                                        + getString(R.string.metadata_bitrate, info.bitrate);
                                        } else {
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                        }

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);

                                        isNewLastBadHtml(item.uri);
                                 }
                        };
                        handler.post(runnable);
                }
         }

	/**
	 * The text is built as "title (album, artist, year)", keeping only the parts present. Title,
	 * album and year give "Song (Album, 1999)". An empty title falls back to the URL. Shareable
	 * items append their URL. A non-empty result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
                String title = "";
                if (item != null) {
                        title = item.title;
                        if (title != null && title.length() > 0) {
                                String album = item.album;
                                String artist = item.artist;
                                String year = item.year;
                                boolean hasAlbum = album != null && album.length() > 0;
                                boolean hasArtist = artist != null && artist.length() > 0;
                                boolean hasYear = year != null && year.length() > 0;
                                // Without an album the artist leads: title Song, artist Band and
                                // year 1999 give Song (Band, 1999), and a year alone gives Song
                                // (1999).
                                if (hasAlbum || hasArtist || hasYear) {
                                        title += " (";
                                        if (hasAlbum) {
                                                title += album;
                                                if (hasArtist) {
                                                        title += ", " + artist;
                                                }
                                                if (hasYear) {
                                                        title += ", " + year;
                                                }
                                        } else if (hasArtist) {
                                                title += artist;
                                                if (hasYear) {
                                                        title += ", " + year;
                                                }
                                        } else if (hasYear) {
                                                title += year;
                                        }
                                        title += ")";
                                }

                                if (item.isShareable()) {
                                        if (title.length() > 0) {
                                                title += " ";
                                        }
                                        title += item.uri;
                                }
                        } else {
                                // With no title the URL alone is the text and the shareable check
                                // is not applied; with no URL either, the result is the empty
                                // string, never null.
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                        title = item.uri;
                                } else {
                                        title = "";
                                }
                        }
                }
                return title.length() > 0 ? getString(R.string.listening_to, title) : "";
         }

	/**
	 * Reconciles the cache service's records for each playlist item with current playback on a
	 * background thread, reading the activity's fields through the activity reference. It returns
	 * whether any record changed, and onPostExecute then redraws the list. The loops test
	 * isCancelled before each item, so a cancel from onStop stops them between items.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio301844 activity;

		@Override
                protected final Object doInBackground(Object[] params) {
                        boolean changed = false;

                        // Needs both a playlist and a held cache service; otherwise it reports no
                        // change.
                        if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                                boolean isQueue = CachePreferences.resumeInterruptedQueue();
                                boolean isAutoDelete = CachePreferences.isCacheAvailable();
                                if (activity.audioService != null) {
                                        // When another playlist is playing, currentItem is
                                        // AudioItem.empty(), so no row counts as the current
                                        // media.
                                        boolean isPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                                        AudioItem currentItem = isPlaying ? activity.audioService
                                                        .getCurrentItem() : AudioItem.empty();
                                        int size = activity.currentPlaylist.size();
                                        for (int index = 0; index < size && !isCancelled(); index++) {
                                                AudioItem playlistItem = activity.currentPlaylist.getItem(index);
                                                if (playlistItem != null) {
                                                        String fromUri = playlistItem.uri;
                                                        boolean isCurrentMedia = playlistItem.isSameTrack(currentItem);
                                                        if (activity.audioCacheService.containsItem(fromUri)) {
                                                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                                                // For a cached entry the flag is set to false unless
                                                                // auto-delete is on and the file at the cache path
                                                                // exists; with isAutoDelete false every cached entry
                                                                // has its flag cleared and counts as a change.
                                                                if (cacheItem.cached) {
                                                                        boolean usedAutoDelete = false;
                                                                        if (isAutoDelete
                                                                                && activity.audioCacheService != null
                                                                                && (fromUri != null && fromUri.length() > 0 && new File(
                                                                                                activity.audioCacheService.getPath(fromUri)).exists())) {
                                                                                usedAutoDelete = true;
                                                                        }
                                                                        if (!usedAutoDelete) {
                                                                                activity.audioCacheService.setFlag(fromUri, false);
                                                                                changed = true;
                                                                        }
                                                                }
                                                                CacheItem.CacheState status = cacheItem.state;
                                                                // Queued entries are restarted without auto-play
                                                                // when queue resumption is on and the item is
                                                                // downloadable and not live. Otherwise a PLAYING or
                                                                // STREAMING entry that is not the service's current
                                                                // media on this playlist is set to STOPPED.
                                                                if (isQueue && status == CacheItem.CacheState.QUEUED) {
                                                                        if (playlistItem.isDownloadable()
                                                                                && !playlistItem.trackType.isLiveStream()) {
                                                                                activity.audioCacheService.startDownload(playlistItem.uri, false, false);
                                                                        }
                                                                } else {
                                                                        if (status == CacheItem.CacheState.PLAYING
                                                                                || status == CacheItem.CacheState.STREAMING) {
                                                                                if (!isPlaying || !isCurrentMedia) {
                                                                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                                                                        changed = true;
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                        // The current item's entry is then set from the live
                                                        // service: STREAMING or PLAYING while playing,
                                                        // PAUSED while paused; any other state leaves it
                                                        // unchanged.
                                                        if (isPlaying && isCurrentMedia) {
                                                                if (activity.audioService.isPlaying()) {
                                                                        if (activity.audioService.isStreaming()) {
                                                                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                                                                changed = true;
                                                                        } else {
                                                                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                                                                changed = true;
                                                                        }
                                                                } else {
                                                                        if (activity.audioService.isPaused()) {
                                                                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                                                                changed = true;
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                } else {
                                        // Without a service only the cached-flag pass runs;
                                        // playback statuses are left untouched.
                                        int size = activity.currentPlaylist.size();
                                        for (int index = 0; index < size && !isCancelled(); index++) {
                                                AudioItem playlistItem = activity.currentPlaylist.getItem(index);
                                                if (playlistItem != null) {
                                                        String fromUri = playlistItem.uri;
                                                        if (activity.audioCacheService.containsItem(fromUri)) {
                                                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                                                if (cacheItem.cached) {
                                                                        boolean usedAutoDelete = false;
                                                                        if (isAutoDelete
                                                                                && activity.audioCacheService != null
                                                                                && (fromUri != null && fromUri.length() > 0 && new File(
                                                                                                activity.audioCacheService.getPath(fromUri)).exists())) {
                                                                                usedAutoDelete = true;
                                                                        }
                                                                        if (!usedAutoDelete) {
                                                                                activity.audioCacheService.setFlag(fromUri, false);
                                                                                changed = true;
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                        Boolean result = new Boolean(changed);
                        return result;
                 }

		@Override
                protected final void onCancelled() {
                 }

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override
                protected final void onPostExecute(Object result) {
                        boolean changed = ((Boolean) result).booleanValue();

                        if (!isCancelled() && changed) {
                                if (activity.recyclerView != null) {
                                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                }
                        }
                 }

	}

	/**
	 * Every broadcast is dropped unless the service is playing this playlist, so another screen's
	 * playback does not alter these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (!isPlayingThisPlaylist()) {
                                return;
                        }
                        if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(action)) {
                                String stateString = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
                                intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
                                // valueOf throws for a missing or unknown state name:
                                // NullPointerException for null, IllegalArgumentException
                                // otherwise.
                                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                                switch (state) {
                                // Preparing: shows the new title and the pause button, stops the
                                // blink with the time visible, and resets position to 0:00.
                                case Preparing:
                                        if (audioService != null) {
                                                setTrackTitle(audioService.getNowPlayingText());
                                        }
                                        updatePlayPauseButtons(true);
                                        if (blinkTimer != null && timeCurrentView != null) {
                                                blinkTimer.stop();
                                                timeCurrentView.setVisibility(View.VISIBLE);
                                        }
                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        }
                                        setTimeCurrent("0:00");
                                        break;
                                // Playing: a full refresh, which also starts the progress loop,
                                // then the pause button and a steady time label.
                                case Playing:
                                        updatePlaybackUi();
                                        updatePlayPauseButtons(true);
                                        if (blinkTimer != null && timeCurrentView != null) {
                                                blinkTimer.stop();
                                                timeCurrentView.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                // Paused: the play button is shown and the time starts blinking.
                                case Paused:
                                        updatePlayPauseButtons(false);
                                        if (blinkTimer != null) {
                                                blinkTimer.start();
                                        }
                                        break;
                                // Stopped: position back to 0, play button, steady time; the title
                                // is blanked unless it already shows the no_track text.
                                case Stopped:
                                        if (seekBar == null) {
                                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                                        }
                                        if (seekBar != null) {
                                                seekBar.setProgress(0);
                                        }
                                        setTimeCurrent("0:00");
                                        updatePlayPauseButtons(false);
                                        if (blinkTimer != null && timeCurrentView != null) {
                                                blinkTimer.stop();
                                                timeCurrentView.setVisibility(View.VISIBLE);
                                        }

                                        if (statusText != null
                                                && !statusText.equals(getString(R.string.no_track))) {
                                                setTrackTitle("");
                                        }
                                        break;
                                }

                                // Each state change redraws the list so row indicators follow the
                                // player.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED".equals(action)) {
                                if (seekBar != null) {
                                        int position = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION", 0);

                                        seekBar.setProgress(position);
                                        setTimeCurrent(TimeFormatter.formatTime(position));
                                }
                        } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                                String title = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");
                                if (title == null || title.length() == 0) {
                                        title = getString(R.string.no_track);
                                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                }
                                setTrackTitle(title);
                        } else if (!"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED".equals(action)
                                        && "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR".equals(action)) {
                                // Only ERROR reaches this branch, and its message replaces the
                                // title when present; TRACK_CHANGED and any other action cause no
                                // change.
                                String errorMessage = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                }
                        }
                 }
         }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
                public void onReceive(Context context, Intent intent) {
                 }
         }

	/**
	 * Reacts to the playlist manager's outcomes: a load or expansion adopts the manager's
	 * playlist, a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                                // Decided before currentPlaylist is replaced, by comparing the
                                // service's list with the old activity list: the service gets the
                                // new list only if it had none or was on this one.
                                boolean syncToService = false;
                                if (audioService != null) {
                                        if (audioService.getPlaylist() == null
                                                || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                                                syncToService = true;
                                        }
                                }

                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                                // The manager's playlist replaces the activity's, but the stored
                                // shuffle and repeat modes override whatever the loaded file
                                // carried.
                                Playlist playlist = Audio301844_PlaylistManager.getCurrentPlaylist();
                                if (playlist != null) {
                                        currentPlaylist = playlist;
                                        currentPlaylist.repeatMode = repeatMode;
                                        currentPlaylist.shuffleMode = shuffleMode;

                                        syncPlaylistToService(currentPlaylist);

                                        bindPlaylistToList();
                                        updateShuffleIndicator(getShuffleMode());
                                        updateRepeatIndicator(getRepeatMode());

                                        // Writes the loaded list back through the manager.
                                        savePlaylist();

                                        // When the service had no list or was on this one, it is
                                        // given the new instance outright, after
                                        // syncPlaylistToService has already aligned the current
                                        // index.
                                        if (syncToService) {
                                                audioService.setPlaylist(currentPlaylist);
                                                audioService.retryCount = 0;
                                        }

                                        updatePlaybackUi();

                                        // A paused player on this playlist restarts the blink.
                                        if (audioService != null && isPlayingThisPlaylist()) {
                                                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                                        if (blinkTimer != null) {
                                                                blinkTimer.start();
                                                        }
                                                }
                                        }
                                }
                        } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                                // A failed load leads to an expansion from resources.
                                startPlaylistExpand();
                        } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                                boolean syncToService = false;
                                if (audioService != null) {
                                        if (audioService.getPlaylist() == null
                                                || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                                                syncToService = true;
                                        }
                                }

                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                                Playlist playlist = Audio301844_PlaylistManager.getCurrentPlaylist();
                                if (playlist != null) {
                                        currentPlaylist = playlist;
                                        currentPlaylist.repeatMode = repeatMode;
                                        currentPlaylist.shuffleMode = shuffleMode;

                                        syncPlaylistToService(currentPlaylist);

                                        bindPlaylistToList();
                                        updateShuffleIndicator(getShuffleMode());
                                        updateRepeatIndicator(getRepeatMode());

                                        if (syncToService) {
                                                audioService.setPlaylist(currentPlaylist);
                                                audioService.retryCount = 0;
                                        }
                                }
                                stopRefreshAnimation();
                        } else if (!"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                        && "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301844.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // Only ERROR reaches this branch. Its STATUS extra is parsed with
                                // valueOf, which throws on an unknown name; ERROR_EXPANDING stops
                                // the spinner and other statuses are ignored.
                                String stateString = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
                                if (stateString != null) {
                                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateString);
                                        switch (playlistStatus) {
                                        case ERROR_EXPANDING:
                                                stopRefreshAnimation();
                                                break;
                                        }
                                }
                        }
                 }
         }

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                        } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR".equals(action)) {
                        }
                 }
         }

}
