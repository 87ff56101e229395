/*
 * Shows a fixed list of audio tracks with playback controls and drives a separate playback
 * service, a cache service, a ringtone service and a playlist manager service through bindings,
 * started intents and broadcasts. At creation the activity either builds its playlist straight
 * from resource arrays or asks the playlist manager to load a saved copy. The manager's LOADED,
 * NOT_LOADED and EXPANDED broadcasts then install that list, sync it with the service's list and
 * refresh the adapter. onStart binds the playback service and registers three receivers, and
 * onStop undoes each of these and saves an expandable playlist, so the two must stay paired.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the activity's list
 * and the service's list. Context menu actions set a track as a ringtone, notification or alarm
 * sound after permission checks, share it, show its metadata in a dialog, or drive the cache
 * service.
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
 * The adapter reports track taps and context-menu requests to this object, and the same object
 * handles clicks on every playback control button, so all user input arrives through the callbacks
 * implemented here.
 */
public class Audio301836 extends AndromoActivity
        implements PlaylistAdapter.OnTrackSelectedListener, View.OnClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    // Common prefix of intent actions, extras and preference names
    private static final String PACKAGE_PREFIX =
            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
    // Playlist ID
    public static final String PLAYLIST_ID_BASE = "Audio301836/playlist_785340_592877_301836";
    // SharedPreferences file name
    public static final String SHARED_PREF_NAME = PACKAGE_PREFIX + ".AudioActivity";
    /**
     * Preference key holding a ShuffleMode constant name. getShuffleMode reads it back with
     * valueOf, which throws on an unknown name, so renaming an enum constant would make an
     * existing stored value fail to parse.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Preference key holding a RepeatMode constant name, written by setRepeatMode and parsed with
     * valueOf in getRepeatMode under the same constraint as the shuffle key.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    // Files used by the playlist manager and the cache service
    private static final String PLAYLIST_FILENAME = "Audio301836_playlist.json";
    /**
     * Passed to the cache service's requestLoad as soon as the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio301836_cache.dat";
    // Intent sent to start service that manages the playlist
    private static final String PLAYLIST_STARTUP_ACTION =
            PACKAGE_PREFIX + ".Audio301836.PlaylistManager.action.LOAD";
    // Intent sent to save the playlist
    private static final String PLAYLIST_SAVE_ACTION =
            PACKAGE_PREFIX + ".Audio301836.PlaylistManager.action.SAVE";
    // Intent sent to rebuild and expand playlist
    private static final String PLAYLIST_EXPAND_ACTION =
            PACKAGE_PREFIX + ".Audio301836.PlaylistManager.action.EXPAND";
    // Broadcasts from the playlist manager
    private static final String PLAYLIST_LOADED =
            PACKAGE_PREFIX + ".Audio301836.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent by the playlist manager when it has no saved list to hand back; PlaylistManagerReceiver
     * answers by starting an expand.
     */
    private static final String PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + ".Audio301836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Received by PlaylistManagerReceiver, which takes no action for it.
     */
    private static final String PLAYLIST_SAVED =
            PACKAGE_PREFIX + ".Audio301836.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent when an expand finishes; the receiver installs the list the manager exposes through
     * getCurrentPlaylist and hides the refresh spinner.
     */
    private static final String PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + ".Audio301836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries a PlaylistStatus name in PLAYLIST_EXTRA_STATUS; only ERROR_EXPANDING gets a reaction
     * from the receiver.
     */
    private static final String PLAYLIST_ERROR =
            PACKAGE_PREFIX + ".Audio301836.PlaylistManager.broadcast.ERROR";
    // Extras for the playlist manager
    private static final String PLAYLIST_EXTRA_FILENAME =
            PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
    /**
     * loadPlaylist puts either 0 or one day in milliseconds here; onCreate picks 0 while track
     * info is shown or pending.
     */
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS =
            PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras carry resource ids of string arrays, not the strings
     * themselves; expandPlaylist fills all four.
     */
    private static final String PLAYLIST_EXTRA_FILES_RES_ID =
            PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID =
            PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * expandPlaylist always sets this to true, which is why the EXPANDED branch of the receiver
     * does not call savePlaylist itself.
     */
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read in the ERROR branch of PlaylistManagerReceiver and parsed with PlaylistStatus.valueOf.
     */
    private static final String PLAYLIST_EXTRA_STATUS =
            PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
    // Audio service actions, broadcasts and extras
    private static final String ACTION_AUDIO_START = PACKAGE_PREFIX + ".audio.action.START";
    /**
     * The broadcast carries EXTRA_STATE, whose value must be an AudioService.PlaybackState
     * constant name for the receiver's valueOf to succeed.
     */
    private static final String ACTION_STATE_CHANGED = PACKAGE_PREFIX + ".broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
            PACKAGE_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED =
            PACKAGE_PREFIX + ".broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = PACKAGE_PREFIX + ".broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
    /**
     * Index into the playlist handed to the service just before the play intent is sent.
     */
    private static final String EXTRA_TRACK_INDEX = PACKAGE_PREFIX + ".extra.TRACK_INDEX";
    /**
     * Every intent built in this class puts 0 here, and the state receiver reads it with a default
     * of 0.
     */
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_PREFIX + ".extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PACKAGE_PREFIX + ".extra.STATE";
    /**
     * Value is used directly as seek bar progress and formatted with TimeFormatter, the same units
     * as getCurrentPosition.
     */
    private static final String EXTRA_SEEK_POSITION = PACKAGE_PREFIX + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_PREFIX + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_PREFIX + ".extra.ERROR_MESSAGE";
    // Audio cache service actions and extras
    private static final String ACTION_CACHE_DOWNLOAD = PACKAGE_PREFIX + ".AudioCache.action.DOWNLOAD";
    /**
     * Used only when the cache service is not bound; otherwise deleteFile is called directly.
     */
    private static final String ACTION_CACHE_DELETE = PACKAGE_PREFIX + ".AudioCache.action.DELETE";
    /**
     * Both cache actions carry the track URI under this key.
     */
    private static final String EXTRA_FROM_URI = PACKAGE_PREFIX + ".extra.FROM_URI";
    /**
     * True for the listen action and false for preload, mirroring the last argument of
     * startDownload.
     */
    private static final String EXTRA_AUTOPLAY = PACKAGE_PREFIX + ".extra.AUTOPLAY";
    // Ringtone service broadcasts and extras
    private static final String RINGTONE_SET = PACKAGE_PREFIX + ".SetRingtoneService.RINGTONE_SET";
    /**
     * Registered by SetRingtoneReceiver together with RINGTONE_SET.
     */
    private static final String RINGTONE_ERROR = PACKAGE_PREFIX + ".SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = PACKAGE_PREFIX + ".SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER =
            PACKAGE_PREFIX + ".SetRingtoneService.AUDIO_FOLDER";
    /**
     * Holds one of RINGTONE_TYPE, NOTIFICATION_SOUND_TYPE or ALARM_SOUND_TYPE.
     */
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE =
            PACKAGE_PREFIX + ".SetRingtoneService.RINGTONE_TYPE";
    // Ringtone types passed to the ringtone service
    private static final int RINGTONE_TYPE = 1;
    /**
     * The three type values are distinct bits 1, 2 and 4; getRingtoneTypeName throws for any other
     * value.
     */
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;
    // Request codes for setting ringtone or playing media file
    private static final int SET_RINGTONE_CODE = 1;
    /**
     * These request codes serve both the runtime storage permission request and
     * pendingRequestCode, and onRequestPermissionsResult switches on the same three values.
     */
    private static final int SET_NOTIFICATION_SOUND_CODE = 2;
    private static final int SET_ALARM_SOUND_CODE = 3;
    /**
     * Kept apart from the three sound codes because onActivityResult tells the write-settings
     * screen's return apart by this value.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
    // Dialog IDs
    private static final int DETAIL_DIALOG = 2;
    private static final int METADATA_DIALOG = 3;
    // Menu group IDs
    private static final int SET_RINGTONE_GROUP = 1;
    /**
     * Context menu items carry the group id of their action and use the track index as item id, so
     * onContextItemSelected can recover both from a single MenuItem.
     */
    private static final int SET_NOTIFICATION_GROUP = 2;
    private static final int SET_ALARM_SOUND_GROUP = 3;
    private static final int METADATA_GROUP = 6;
    private static final int SHARE_GROUP = 4;
    private static final int CACHE_LISTEN_GROUP = 11;
    private static final int CACHE_PRELOAD_GROUP = 12;
    private static final int CACHE_CANCEL_GROUP = 13;
    private static final int CACHE_RESET_GROUP = 19;
    private static final int PLAY_GROUP = 14;
    private static final int CONTINUE_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REFRESH_GROUP = 18;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    // Receiver for player state changes
    AudioServiceReceiver audioReceiver;
    // Data for getting cache state updates
    AudioCacheService cacheService;
    /**
     * Set and cleared only by cacheConnection; onServiceDisconnected also drops cacheHelper.
     */
    boolean cacheBound;
    // Data for export errors
    SetRingtoneReceiver ringtoneReceiver;
    // Data for playlist manager
    PlaylistManagerReceiver playlistReceiver;
    // Handler for cache status task
    CacheStatusTask cacheStatusTask;
    // Data for track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    // Cached external track info
    String trackInfoTitle;
    /**
     * These fields hold the text shown in the details dialog; applyTrackInfo fills them and
     * onSaveInstanceState keeps them across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is saved as a parcelable, and a non-null value
     * restored in onCreate makes the playlist load at once instead of accepting a cached copy.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    // Stream URL whose metadata is not fetched again
    volatile String lastBadHtml;
    // App name resource
    int appNameRes = -1;
    // Data for setting ringtone or playing media file
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode; -1 in both means nothing pending. Each denial, cancel or
     * completed request resets both together, so a stale track index is never reused by a later
     * permission result.
     */
    private int pendingTrackIndex = -1;
    // Data for selecting player (stream or local file)
    private PlayerType playerType = PlayerType.STREAM;
    // Toolbar color
    private int toolbarColor;
    // Data for showing a progress indicator in the menu bar if needed
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    // Set while the activity is retained across a configuration change
    private boolean retainingInstance;
    // Track list
    protected RecyclerView recyclerView;
    // Layout manager
    protected LinearLayoutManager layoutManager;
    // Reused toast to avoid bunching up
    private Toast toast = null;
    // Data for showing a progress indicator in the action bar if needed
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; restored from saved state or derived from
     * whether the playlist is expandable.
     */
    private boolean needRefreshAction;
    // Data for showing dialogs
    boolean showingTrackInfo;
    // Data for current playlist
    private Playlist playlist;
    // View cache helper
    private CacheHelper cacheHelper;
    // Data for seek bar
    private SeekBar seekBar;
    // Data for total time
    private TextView totalTimeView;
    // Data for track title
    private TextView titleView;
    // Data for play/pause buttons
    private ImageButton playButton;
    /**
     * Looked up lazily, like playButton, because updatePlayPauseButtons can run before or after
     * onCreate's lookup.
     */
    private ImageButton pauseButton;
    // Data for background service
    private AudioService audioService;
    // Colors for playback controls
    private int activeColor = -536870913;
    /**
     * Both colors start at the same literal and stay equal until applyThemeColors computes them
     * from the theme.
     */
    private int inactiveColor = -536870913;
    // Playback service binding state
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop unbinds. A binding in flight is not yet
     * serviceBound, so this flag keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBindRequested = false;
    /**
     * The four show flags gate both adding the context menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Controls whether the share item is pinned to the action bar or removed in
     * onCreateOptionsMenu.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from task callbacks run
     * dialog calls on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, and saved so
     * onCreate can show it again.
     */
    private String statusText;
    // Blink the time display
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view is found are skipped and leave blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so successive ticks alternate. Starting from false, the
                // first tick hides the elapsed time and the second shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Handle rotation
    private int displayRotation = -1;
    // Text view for elapsed time
    private TextView currentTimeView;
    /**
     * The only link to the playback service; its callbacks set audioService and serviceBound and
     * reconcile the activity's playlist with the one the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService
            // instance; any other binder type fails this cast.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs after audioService is set so the seek bar, times and title can be read from the
            // service immediately.
            updateSeekBar();

            // A service already paused on connect starts the blink here, since onStop stopped it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // With a non-empty service list for the same playlist, the activity adopts the
            // service's object, so its current index, shuffle order and player state come from
            // what is actually playing.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Use service-provided playlist if the right one is playing
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Retry count and autoplay are reset on each path that hands a playlist to
                        // or takes one from the service.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // If newly created or different, start new service playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service starts the first track now that it is
                // bound.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from preferences, not from whichever playlist was just
            // adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once bound, the direct calls in onContextItemSelected and
     * CacheStatusTask replace the intent-based fallbacks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache index file is loaded as soon as the binding exists so later containsItem
            // and getItem calls see stored entries.
            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The view cache helper is dropped with the cache service because it has no service
            // left to report on.
            cacheHelper = null;
        }
    };

    /**
     * Builds the share text for one item. A titled item yields its title, then any of artist,
     * album and year in parentheses separated by commas, then the URI when the item is shareable.
     * For title Intro, artist Choir, album Live and no year the inner text is "Intro (Choir,
     * Live)". An untitled item yields only its URI, with no parentheses and no share suffix.
     */
    private String buildNowPlayingText(AudioItem item) {
        String recordingName;
        if (item != null) {
            // Bundle item data into a string
            recordingName = item.title;
            if (recordingName != null && recordingName.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean artistNameSet =
                        (artistName != null && artistName.length() > 0);
                boolean albumNameSet = (albumName != null && albumName.length() > 0);
                boolean yearSet = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title never ends with "()".
                if (artistNameSet || albumNameSet || yearSet) {
                    recordingName += " (";
                    if (artistNameSet) {
                        recordingName += artistName;
                        if (albumNameSet) {
                            recordingName += ", " + albumName;
                        }
                        if (yearSet) {
                            recordingName += ", " + year;
                        }
                    } else if (albumNameSet) {
                        recordingName += albumName;
                        if (yearSet) {
                            recordingName += ", " + year;
                        }
                    } else if (yearSet) {
                        recordingName += year;
                    }
                    recordingName += ")";
                }

                // The URI is appended after a space; the length test guards the case where the
                // name is still empty.
                if (item.isShareable()) {
                    if (recordingName.length() > 0) {
                        recordingName += " ";
                    }
                    recordingName += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    recordingName = item.uri;
                } else {
                    recordingName = "";
                }
            }
        } else {
            recordingName = "";
        }
        // An empty name stays empty, so the caller falls back to the app name.
        String result = recordingName.length() > 0 ? getString(R.string.listening_to, recordingName) : "";
        return result;
    }

    /**
     * Runs a sound export once storage write permission is held. The request code and track index
     * go into the pending fields first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With permission already granted,
     * setAsSound runs now and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains the request first; only its
            // OK button goes on to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals the requestCode argument here
                                        // because it was stored just above, and it becomes the
                                        // code onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio301836.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Negative button: the pending request is dropped, so a
                                        // later grant cannot run it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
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
                // The answer arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each request code to its ringtone type; any other code does nothing here but
            // still clears the pending fields.
            switch (requestCode) {
                case SET_RINGTONE_CODE:
                    setAsSound(index, RINGTONE_TYPE);
                    break;
                case SET_NOTIFICATION_SOUND_CODE:
                    setAsSound(index, NOTIFICATION_SOUND_TYPE);
                    break;
                case SET_ALARM_SOUND_CODE:
                    setAsSound(index, ALARM_SOUND_TYPE);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager with the LOAD action. The result is not returned here but comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which only reaches
     * playlistReceiver between onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
                new Intent(PLAYLIST_STARTUP_ACTION, null, this, Audio301836_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * A ShoutcastInfo counts as empty only when it is the same object empty() returns, because the
     * test compares references. The song title goes below the track title after a blank line.
     * Artist, album and year come from a file's tags; without them they are cleared, so their
     * sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo, TrackInfo tags) {
        // Stream info counts only when it is a non-empty object; the artist, album and year fields
        // below are set on both branches.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // The platform line separator is used so that title and stream status read as separate
            // lines in the dialog's text views.
            String newline = System.getProperty("line.separator");
            if (shoutcastInfo.getStreamTitle().length() > 0) {
                // A stream title goes under the track title after a blank line, for example
                // "Radio" then an empty line then "Now on air".
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines in order: online or offline status, current and unique listeners,
            // peak listeners, max listeners and bitrate. A non-zero streamStatus counts as online.
            trackInfoShoutcast =
                    (shoutcastInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            newline + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Any missing tags object clears all three fields, which hides their sections in
        // onPrepareDialog.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from metadata callbacks. It drops the task and item references at once, then posts
     * the dialog work to the main-thread handler. The progress dialog is removed before the detail
     * dialog is shown, and the scroll position is reset to 0 for each new item.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo, final TrackInfo tags) {
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(METADATA_DIALOG);
                    applyTrackInfo(item, shoutcastInfo, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DETAIL_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only the SHUFFLE case keeps the current drawable and recolors it active; every other mode
     * resets the drawable and the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode in preferences and optionally shows a toast. Choosing SHUFFLE
     * reshuffles the activity's list each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service already holds a list in the same order as the freshly
                    // shuffled activity list it is left as is; otherwise it gets its own shuffle.
                    if (!servicePlaylist.isSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // mode.
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty string, as passed from the options menu, shows no toast.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * ONE_TRACK uses its own drawable; OFF and ALL_TRACKS share the plain repeat drawable and
     * differ only in color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator
                            .setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the activity's list, then indicator,
     * preference and optional toast. No reordering is needed for repeat.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String rationale,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The playing flag is forced to false unless
     * the service holds this activity's playlist, so another list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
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
     * Short-circuits before getPath when the service is unbound or the URI is null or empty, then
     * checks the file on disk; CacheStatusTask calls it off the main thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Null input returns false, and so does a value equal to lastBadHtml; any other string counts
     * as new.
     */
    private boolean isNewHtml(String content) {
        return content != null && !content.equals(lastBadHtml);
    }

    /**
     * Opens the system screen where the user grants settings write access for this package. The
     * pending request is stored first because the answer arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS_CODE.
     */
    private void requestWriteSettings(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI uses PACKAGE_PREFIX, so that constant must equal
                                // the application's package name for the screen to target this
                                // app.
                                intent.setData(Uri.parse("package:" + PACKAGE_PREFIX));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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
     * Hands a new list to the service without skipping the track it is playing. When the service's
     * list is a different object that still belongs to the same playlist, the current track is
     * looked up in the new list. The service's playback state is copied into the new list, then
     * the new list replaces the service's list.
     */
    private void syncPlaylist(Playlist newList) {
        // If service exists, copy current track index and playback state from
        // service playlist so we don't skip a track
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // If service playlist isn't being played, try to sync current track
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Lists from different playlists are left alone; the early return also skips
                    // handing the new list to the service.
                    if (!servicePlaylist
                            .isSamePlaylist(newList)) { // Service and activity lists don't go together
                        return;
                    }
                    // The service list's own index is trusted only when it still points at the
                    // item the service reports as current; otherwise the item is searched in the
                    // new list.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup by item first, then by URI. For example, an item whose other
                            // fields changed in the reloaded list is still found by its URI.
                            trackIndex = newList.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the new list's current index
                    // unchanged.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                final AudioService.PlaybackState state = audioService.getState();
                newList.playerState = state;
            }
            // Either the new list is being played already or it's not: We always
            // copy it to the service
            audioService.setPlaylist(newList);
            // The new list always goes to the service here, with retryCount reset to 0.
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast object is reused, so a rapid series of messages replaces the text on screen
     * instead of queuing separate toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An accentColor of -1 means the color is derived from the toolbar theme as its primary text
     * color. Opaque white is also -1 as an ARGB int, so it cannot be passed
     * directly. Without a toolbar theme the active color keeps its previous value, and the
     * inactive color equals it.
     */
    private void applyThemeColors(int accentColor) {
        // With -1 and a toolbar theme, the theme's primary text color becomes the active color;
        // without a theme, the earlier active color is kept.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        // Inactive starts equal to active and becomes the theme's secondary text color when a
        // toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and both time labels take the active color, while the
        // shuffle and repeat indicators start inactive until their update methods recolor an
        // active mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in this order: external storage mounted, a playlist present, a valid index, the item
     * not a live stream, and a phone present when the target is the ringtone. Each failed check
     * shows a long toast; only when all pass is the ringtone service started with the item, its
     * folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem newItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    newItem = playlist.getItem(index);
                }
                if (newItem != null) {
                    if (newItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneAvailable() &&
                            ringtoneType == RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, newItem);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is cached after the first lookup; onStop does not clear this one.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the current index, then takes the item from the adapter at the same index, so the
     * adapter's list must match the activity's list. Nothing is started when audioService is still
     * null, although the index has already moved. recyclerView must be set, as it is from
     * onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);

                startService(intent);
                // Now Playing text in title will be handled by BroadcastReceiver
                titleView = null;
                // Binding here covers a play request made before onStart's binding exists;
                // otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display string; callers pass only the three type constants, and
     * anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RINGTONE_TYPE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case NOTIFICATION_SOUND_TYPE:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case ALARM_SOUND_TYPE:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into saved instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. The playlist
     * handed over through setCurrentPlaylist carries only name, source, modes and activity class,
     * with no tracks added here. The manager answers with PLAYLIST_EXPANDED or an error broadcast,
     * and the spinner shown at the end stays until one of those hides it.
     */
    private void expandPlaylist() {
        Intent rebuildIntent = new Intent(PLAYLIST_EXPAND_ACTION, null,
                getApplicationContext(), Audio301836_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID_BASE;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();
        Audio301836_PlaylistManager.setCurrentPlaylist(builder.build());
        rebuildIntent
                .putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio301836_track_files);
        rebuildIntent
                .putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio301836_track_titles);
        rebuildIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio301836_track_descriptions);
        rebuildIntent
                .putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio301836_track_types);
        rebuildIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        rebuildIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(rebuildIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position stored by saveListState. A pending refresh starts track 0 when the service
     * is stopped, or when it is paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter =
                        new PlaylistAdapter(this, this,
                                this, playlist, R.layout.audio_list_row_audio301836);
                recyclerView.setAdapter(adapter);
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int startIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isMatching = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isMatching)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The preference defaults to OFF. Enum valueOf never returns null, so the fallbacks to the
     * playlist, the service and OFF run only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String currentRepeatMode =
                    sharedPreferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(currentRepeatMode);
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as both the preference default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String currentShuffleMode =
                    sharedPreferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(currentShuffleMode);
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
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index. Nothing is written before layoutManager exists.
     */
    private void saveListState() {
        int scrolledPosition = 0;
        if (layoutManager != null) {
            scrolledPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrolledPosition == -1) {
                scrolledPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrolledPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether that list is
     * playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 settings write access was granted at install, so those versions always
     * return true.
     */
    private boolean canWriteSettings() {
        boolean isGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        } else {
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * A missing telephony service counts as a phone being present; only an explicit
     * PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists the request is
     * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner after
     * progress has ended.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop sets it to null. It is enabled only
     * when the service holds this playlist. With a loaded track of duration 180000 the maximum
     * becomes 180000 and the progress the current position. A playing track also schedules
     * progressUpdater one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                int position;
                if (audioService.isTrackLoaded()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is refilled only when titleView was cleared, as playTrack and
                    // onStop do.
                    if (titleView == null) {
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with empty progress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.formatTime(position);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        String timeStr = TimeFormatter.formatTime(position);
                        setTotalTime(timeStr);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only touches seek the service; progress
                // set from code arrives with fromTouch false, so updates from the service never
                // loop back as seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                            int progress,
                            boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                // The elapsed-time label follows a drag even when the service
                                // holds another list, but no seek is sent then.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeStr = TimeFormatter.formatTime(progress);
                                setCurrentTime(timeStr);
                            }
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
     * Refreshes progress and elapsed time, then reposts itself every 1000 ms while the service is
     * playing. The chain ends when playback stops or when onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.formatTime(position);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist, not through the
     * intent, so it must be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio301836_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio301836_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index; each entry's item id is the track index that
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(METADATA_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check setAsSound makes before
            // starting the service.
            if (showRingtoneMenu && isPhoneAvailable()) {
                menu.add(SET_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(SET_NOTIFICATION_GROUP, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(SET_ALARM_SOUND_GROUP, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301836_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a pending export continues through
     * setSoundWithPermission, which may still ask for storage permission; if write access is still
     * missing, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches every control button. Previous and next go to the service only while it holds
     * this playlist; otherwise they just move the activity list's current index and redraw the
     * rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play restarts from the activity list's current index, or index 0 when there is no
            // list, after handing the list to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onTrackContextMenu; -1 and unknown groups go to the
     * base class. Every handled group returns true even when it had nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case SET_RINGTONE_GROUP:
                    // Settings write access is checked first and storage permission second, so a
                    // sound export may pass through two permission screens before setAsSound runs.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_RINGTONE_CODE, index);
                        } else {
                            requestWriteSettings(SET_RINGTONE_CODE, index);
                        }
                    }
                    result = true;
                    break;
                case SET_NOTIFICATION_GROUP:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_NOTIFICATION_SOUND_CODE, index);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION_SOUND_CODE, index);
                        }
                    }
                    result = true;
                    break;
                case SET_ALARM_SOUND_GROUP:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_ALARM_SOUND_CODE, index);
                        } else {
                            requestWriteSettings(SET_ALARM_SOUND_CODE, index);
                        }
                    }
                    result = true;
                    break;
                case SHARE_GROUP:
                    if (showShareMenu) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // Without any item text the share message names the app instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to, AppLabelHelper
                                                    .getAppName(this, appNameRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                case METADATA_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The dialog itself starts the metadata fetch in onPrepareDialog,
                            // which reads the item from gettingTrackInfoItem.
                            gettingTrackInfoItem = audioItem;
                            showDialog(METADATA_DIALOG);
                        }
                    }
                    result = true;
                    break;
                case CACHE_LISTEN_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are cached. With the service bound the
                        // download starts directly; otherwise an intent starts the service with
                        // the URI and autoplay set to true.
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent(ACTION_CACHE_DOWNLOAD, null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent
                                        .putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case CACHE_PRELOAD_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Same as listen, except autoplay is false, so the file is only fetched.
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent(ACTION_CACHE_DOWNLOAD, null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent
                                        .putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case CACHE_CANCEL_GROUP:
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    result = true;
                    break;
                case CACHE_RESET_GROUP:
                    if (playlist != null) {
                        AudioItem resetItem = playlist.getItem(index);
                        // Deletes the cached file, through the bound service or a DELETE intent
                        // when unbound.
                        if (resetItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(resetItem.uri);
                            } else {
                                Intent resetIntent =
                                        new Intent(ACTION_CACHE_DELETE, null,
                                                getApplicationContext(), AudioCacheService.class);
                                resetIntent.putExtra(EXTRA_FROM_URI, resetItem.uri);
                                startService(resetIntent);
                            }

                        }
                    }
                    result = true;
                    break;
                // Play and continue both call playTrack with the chosen index.
                case PLAY_GROUP:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                case CONTINUE_GROUP:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                case PAUSE_GROUP:
                    if (audioService != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service holds; otherwise the click is consumed with no
                        // effect.
                        boolean isSelected = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isSelected) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                case STOP_GROUP:
                    if (audioService != null) {
                        boolean isSelected = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isSelected) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                case REFRESH_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean needRedraw = false;
                        // For the track now playing from this list, playback seeks to 0 and the
                        // cached progress resets; for any other row only the cached progress
                        // resets, and only while the cache service is bound.
                        boolean isSelectedAndActive =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isSelectedAndActive) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needRedraw = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                needRedraw = true;
                            }
                        }
                        if (needRedraw) {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Wires the controls, restores dialog and status fields, then picks how the playlist arrives.
     * The setup order matters: recyclerView and layoutManager must exist before refreshAdapter
     * runs on the direct-build path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301836_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several methods, so audio_main must contain
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed-size improves performance
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppLabelHelper.getThemeId(this);
        }

        // A restored fetch in progress counts like an open info dialog for deciding to load the
        // playlist immediately.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                hasTrackInfo = true;
            }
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
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable list is loaded asynchronously and
        // a fixed one is built right here.
        if (!Audio301836_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio301836_track_types,
                            R.array.Audio301836_track_files);
            if (playlistExpandable) {
                // Allow refreshing playlist
                needRefreshAction = true;
                // Load at once while track info is shown or pending
                boolean startupNow = showingTrackInfo || hasTrackInfo;
                // One day: 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, which fits in an int
                // before widening to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(startupNow ? 0 : maxAgeMillis);
            } else {
                // Can't expand; just copy the files and titles
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID_BASE;
                builder = builder.addTracks(this, R.array.Audio301836_track_files,
                        R.array.Audio301836_track_titles,
                        R.array.Audio301836_track_descriptions,
                        R.array.Audio301836_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh create the flags are derived from the resources; after recreation the
            // values restored from the bundle stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio301836_track_types,
                                R.array.Audio301836_track_files);
            }
            // An expand that is still running gets its spinner back. It is shown once the
            // menu item exists.
            if (Audio301836_PlaylistManager.isExpanding(this)) {
                // Playlist manager is working now; show a progress indicator
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View adView = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, (LinearLayout) adView);
        WindowManager windowManager =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is only read when the window manager returns a display.
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * DETAIL_DIALOG inflates its view once and keeps it in trackInfoView so onPrepareDialog can
     * fill it each time it is shown. METADATA_DIALOG is an indeterminate progress dialog whose
     * cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        Dialog dialog;
        switch (id) {
            case DETAIL_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case METADATA_DIALOG:
                // Progress while fetching track metadata
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task exists; after showTrackInfo has cleared it
                        // there is nothing to stop.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(METADATA_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is pinned or removed by showShareAction. The refresh item is kept only when
     * the list can be expanded, and a spinner requested earlier starts as soon as that item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu along with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any metadata fetch so its callback does not post a dialog for a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Handles the options menu. Stop, refresh, share and the repeat items report the event as
     * handled; the result is combined with the base class result before returning.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so refreshAdapter can
                // restore it afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Share currently playing track (or current playlist item if not playing)
                String nowPlaying = "";
                // With a loaded track the service's now-playing text is used unless it is empty or
                // the no-track placeholder, and a shareable current item adds its URI.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    // When not playing, use the current playlist item
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying =
                            getString(R.string.listening_to, AppLabelHelper.getAppName(this,
                                    appNameRes));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state on every pause, so they are current before the
     * activity can be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills the detail dialog or starts a metadata fetch for the progress dialog. Each detail
     * section's heading, divider and text are shown only when its text is non-empty. The progress
     * dialog case picks a network task for live streams, an asset task for bundled files and a
     * cached-file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View layout;
        TextView textView;
        ScrollView scrollView;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DETAIL_DIALOG:
                // Nothing is filled when showingTrackInfo is false or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerLayout = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.album_heading);
                    dividerLayout = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.year_heading);
                    dividerLayout = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.description_heading);
                    dividerLayout = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog lays out its new
                            // text; an immediate scrollTo would act on the old content height.
                            scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView view = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        view.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (dividerLayout != null) {
                            dividerLayout.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case METADATA_DIALOG:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the network fetch and shows the dialog
                        // with empty stream info.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            RemoteMetadataTask remoteTask =
                                    new RemoteMetadataTask(new MetadataCallbackListener() {
                                        @Override
                                        public final void onMetadataRetrieved(String html, ShoutcastInfo metadata) {
                                            if (html != null) {
                                                // A non-null html marks this URL, so later requests
                                                // for it skip the network fetch. The mark also
                                                // survives recreation.
                                                lastBadHtml = html;
                                            }
                                            showTrackInfo(item, metadata, null);
                                        }
                                    });
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            // ShoutcastInfo.empty() passes the reference test in applyTrackInfo as
                            // no stream info, so only the track title is shown.
                            showTrackInfo(item, ShoutcastInfo.empty(), null);
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoListener fileCallback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, ShoutcastInfo.empty(), trackInfo);
                            }
                        };
                        // A bundled asset is opened through the asset manager, prefixed with the
                        // playlist's folder when one is set, for example "music/intro.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                            metadataTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(METADATA_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read through the cached-file task, which
                            // receives the URI.
                            CachedFileMetadataTask fileTask = new CachedFileMetadataTask(fileCallback);
                            metadataTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is closed through a posted call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(METADATA_DIALOG);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Checks the submenu entries matching the modes stored in preferences, so the menu agrees with
     * the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem checkedItem = shuffleSubMenu
                        .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int ridx;
                switch (repeatMode) {
                    case OFF:
                        ridx = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        ridx = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        ridx = R.id.repeat_mode_all;
                        break;
                    default:
                        ridx = R.id.repeat_mode_off;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(ridx);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the pending export when the first result is granted; the pending fields are cleared
     * afterwards for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            case SET_NOTIFICATION_SOUND_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, NOTIFICATION_SOUND_TYPE);
                }
                break;
            case SET_ALARM_SOUND_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, ALARM_SOUND_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refreshes an expandable list according to the manager's status: an EXPANDED status triggers
     * a new expand and a SAVED status a load that accepts a copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio301836_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The dialog scroll is captured only
     * while the info dialog is showing, so an older value is not overwritten otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent(ACTION_AUDIO_START, null,
                    this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set a broadcast receiver to keep the icons up to date
        if (audioReceiver == null) {
            // Each receiver is created and registered only if absent; onStop unregisters and nulls
            // all three, so each start registers them fresh.
            IntentFilter filter =
                    new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Set a broadcast receiver to get export errors
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls for a service that was already bound before this start.
        updateSeekBar();
    }

    /**
     * Stops blinking, saves an expandable list unless a save is already running, cancels the cache
     * status task, unbinds the service and unregisters all three receivers. The service is only
     * unbound, not stopped, so playback continues in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again in onServiceConnected when the service is bound and paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (playlistExpandable) {
            // Skipping the save while one is in progress avoids two saves of the same file at
            // once.
            if (!Audio301836_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from the playback service
        if (serviceBound || serviceBindRequested) {
            // Both binding flags are reset whenever a binding was requested or connected.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Do not stop the service here
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and updateSeekBar refills
        // the title.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the music bar's background unchanged; the toolbar back color is
     * then passed on, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarBackColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarBackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Updates the cache state of the playlist items
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and services through
         * it without a null check.
         */
        Audio301836 owner;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks the playlist off the main thread and repairs cache entries. A cached flag is
         * cleared when caching is unavailable or its file is gone. Queued items resume downloading
         * when that preference allows. PLAYING and STREAMING states are reset to STOPPED for rows
         * that are no longer current. The current row's state follows the service. Returns TRUE
         * when any entry changed.
         */
        @Override
        protected Object doInBackground(Object[] lists) {
            Boolean needRefresh = false;
            if (owner.playlist != null && owner.cacheService != null) {
                String audioUri;
                boolean cacheAvailable, startDownload;
                Playlist servicePlaylist;
                boolean isPlaylistActive;
                AudioItem curItem;

                cacheAvailable = CachePreferences.isCacheAvailable();
                startDownload = CachePreferences.resumeInterruptedQueue();
                if (owner.audioService != null) {
                    servicePlaylist = owner.audioService.getPlaylist();
                    isPlaylistActive = owner.playlist.isSamePlaylist(servicePlaylist);
                    if (isPlaylistActive) {
                        curItem = owner.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, isPlaylistActive is false, so the status
                        // block near the end of the loop is skipped for every row.
                        curItem = AudioItem.empty();
                    }
                    int len = owner.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        // Cancellation is checked once per row, so onStop's cancel ends the walk
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem;
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        audioUri = audioItem.uri;
                        boolean isCurPlaylistItem = audioItem.isSameTrack(curItem);
                        if (owner.cacheService.containsItem(audioUri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(audioUri);
                            // Reset items whose cached file is gone
                            if (cacheItem.cached
                                    && !(cacheAvailable && owner.isCachedFilePresent(audioUri))) {
                                owner.cacheService.setFlag(audioUri, false);
                                needRefresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Only items that are downloadable and not live are restarted from the
                            // queue.
                            if (startDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.trackType.isLiveStream()) {
                                        owner.cacheService
                                                .startDownload(audioItem.uri, false, false);
                                    }
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // If playlist has been changed or current position has
                                // changed, then reset cache item to STOPPED
                                if (!isPlaylistActive || !isCurPlaylistItem) {
                                    owner.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }
                        // For the current row of the active list, playing maps to STREAMING or
                        // PLAYING depending on the service, and paused maps to PAUSED; a stopped
                        // service leaves the state as is.
                        if (isPlaylistActive && isCurPlaylistItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    needRefresh = true;
                                } else {
                                    owner.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    needRefresh = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the stale cached flags are repaired.
                    int len = owner.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        audioUri = audioItem.uri;
                        if (owner.cacheService.containsItem(audioUri)
                                && owner.cacheService.getItem(audioUri).cached
                                && !(cacheAvailable && owner.isCachedFilePresent(audioUri))) {
                            owner.cacheService.setFlag(audioUri, false);
                            needRefresh = true;
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }

        /**
         * Runs on the main thread and redraws every row once, and only when something changed and
         * the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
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
     * Mirrors the playback service's broadcasts in the controls. Every broadcast is ignored unless
     * the service holds this activity's playlist, so another list's events never touch these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();

            if (playingPlaylist) {
                if (ACTION_STATE_CHANGED.equals(intentAction)) {
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // stateName must be a PlaybackState constant name; valueOf throws on null or
                    // any other value.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the service's title, the pause button and a zeroed,
                        // steady elapsed time.
                        case Preparing:
                            if (audioService != null) {
                                String currentText = audioService.getNowPlayingText();
                                setTrackTitle(currentText);
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The seek bar is looked up again here because onStop may have cleared it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // updateSeekBar restarts the one-second progress chain for the newly
                        // playing track.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so each row's playing marker
                    // matches the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if (ACTION_POSITION_CHANGED.equals(intentAction)) {
                    // Position updates are dropped while the seek bar is not available.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.formatTime(position);
                        setCurrentTime(timeStr);
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(
                        intentAction)) {
                    String titleText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Empty text shows the no-track placeholder. Non-empty text arriving while
                    // stopped blanks the title instead, unless the title already shows the
                    // placeholder.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                    setTrackTitle(titleText);
                } else if (ACTION_TRACK_CHANGED
                        .equals(intentAction)) {
                } else if (ACTION_ERROR.equals(intentAction)) {
                    // Error messages from the service replace the title; a missing message changes
                    // nothing.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (RINGTONE_SET.equals(intentAction)) {

            } else if (RINGTONE_ERROR.equals(intentAction)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current list with the modes from preferences, sync it to the service and refresh the list;
     * NOT_LOADED falls back to an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            String intentAction = intent.getAction();
            if (PLAYLIST_LOADED.equals(intentAction)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous activity list; a service without a list counts as the same playlist.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301836_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back, so the mode changes applied above persist
                    // in the saved file.
                    savePlaylist();

                    // When the service was on the old version of this playlist it now receives the
                    // loaded object again, with retries reset.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        // A paused service resumes the blink for the freshly installed list.
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(intentAction)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(intentAction)) {
                // Same comparison as the LOADED branch, again taken before the list is replaced.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301836_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                hideRefreshProgress();
            } else if (PLAYLIST_SAVED.equals(intentAction)) {
            } else if (PLAYLIST_ERROR.equals(intentAction)) {
                String playlistStatusString = intent.getStringExtra(
                        PLAYLIST_EXTRA_STATUS);
                if (playlistStatusString != null) {
                    // The status string must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING triggers a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide progress indicator
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
