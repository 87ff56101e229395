/*
 * Plays a list of audio tracks and mirrors the player's state in a seek bar, time labels, play and
 * pause buttons and shuffle and repeat indicators. The playlist is built straight from parallel
 * resource arrays, or, when those describe an expandable source, it comes from a playlist manager
 * service that loads a saved JSON file or expands the sources and answers by broadcast. The
 * broadcast receivers then swap in the new playlist and hand it to the bound playback service.
 * Playback commands go to that service as intents whose action strings are read from the bound
 * instance; state changes come back as broadcasts, which are acted on only while this activity's
 * playlist is the one the player holds. Shuffle and repeat choices persist in shared preferences
 * and override whatever a loaded playlist carries. The playback binding and the receivers are set
 * up in onStart and released in onStop.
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
 * The activity is its own click listener for the transport buttons and indicators, and it receives
 * the adapter's row-tap and row-context-menu callbacks, so one instance owns every path that can
 * change playback.
 */
public class Audio301854 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Name of the preferences file that holds the shuffle and repeat choices; getRepeatMode and
     * getShuffleMode read it and the two setters write it, so the choice outlives both the
     * activity and any playlist that is loaded later.
     */
    private static final String PREFS_NAME = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity";
    /**
     * The value under this key is stored with ShuffleMode.name() and read back with valueOf, so
     * anything written here must be the exact name of a ShuffleMode constant; the repeat key below
     * follows the same rule for RepeatMode.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * -1 means the label id has not been resolved; onCreate fills it from
     * AppLabelHelper.getThemeId, and the share paths pass it to getAppName when there is no track
     * text to share.
     */
    int appLabel = -1;
    private int toolbarColor;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * manager service; it decides whether onStop saves the playlist file and whether onRestart
     * reloads, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    private static boolean firstLaunch = true;

    /**
     * The same file name goes with the load, the expand-and-save and the save requests, so a
     * playlist saved after expanding is exactly the file a later load reads back.
     */
    private static final String PLAYLIST_FILENAME = "Audio301854_playlist.json";
    /**
     * The track whose details are being fetched; it is non-null only while the progress dialog is
     * up, and it is parceled on save so a recreated activity knows a fetch was under way and
     * forces an immediate playlist load.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch, if any; onDestroy and the progress dialog's cancel listener
     * cancel it, and every callback clears it once it finishes or fails.
     */
    MetadataTask metadataTask;
    /**
     * Holds the stream URL whose status query last failed, so the next request for that URL skips
     * the network; volatile makes a write from any thread visible to the reads made on the UI
     * thread.
     */
    volatile String lastFailedUrl;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; while it is null,
     * startRefreshAction can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu; it is true whenever the playlist is
     * expandable and is kept across recreation.
     */
    private boolean needRefresh;
    /**
     * When true, the next refreshList call or service connection starts playback at track 0 and
     * then clears the flag, so the automatic start happens at most once.
     */
    private boolean refreshPending;
    /**
     * Remembers a refresh-progress request made before the menu existed; onCreateOptionsMenu
     * replays it once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text shown in the track title view; setTrackTitle keeps it in step, it is saved and
     * restored so the title survives recreation, and the service receiver compares it with the
     * no_track string.
     */
    private String statusText;
    private boolean retaining;
    /**
     * The fields from here down to the description hold the contents of the track info dialog;
     * they are filled by showTrackInfo, written to the saved state, and read by onPrepareDialog,
     * so the dialog can be rebuilt after a rotation without fetching again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of the track info dialog; onCreateDialog creates it once and
     * onPrepareDialog and onSaveInstanceState look up child views inside it.
     */
    private View trackInfoView;
    /**
     * Set by cacheConnection when the cache service connects; it stays null until then, and the
     * download and delete actions fall back to sending intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Player type read from PodcastPreferences each time the activity starts.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * Display rotation captured in onCreate; -1 means no display was available.
     */
    private int rotation = -1;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so registration never doubles.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // Constants for use with AlertDialog.
    private static final int ALERTDIALOG_TRACK_INFO         = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the two ids must stay
     * distinct, because each one picks its own branch in both callbacks.
     */
    private static final int PROGRESSDIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
     * can be reached with the "material" style.
     */
    private static AndromoActivity.NavigationHelper styleHelper = new AndromoActivity.NavigationHelper();

    /**
     * Builds the share sentence for a track as "title (album, artist, year) uri", leaving out
     * absent parts and their commas. For example, title "A", no album, artist "B" and year "1999"
     * give "A (B, 1999)", followed by a space and the URI if the item is shareable. The result is
     * wrapped in the listening_to string, or is an empty string when there is nothing to show.
     */
    private String getListeningText(AudioItem item) {
        StringBuilder text = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text.append(title);
                // Get optional metadata.
                String album = item.album;
                String artist = item.artist;
                String yearText = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                // The parentheses appear only if at least one of album, artist or year is
                // non-empty, and a comma is placed only between two fields that are both present.
                if (hasAlbum || hasArtist || hasYear) {
                    text.append(" (");
                    if (hasAlbum) {
                        text.append(album);
                        if (hasArtist) {
                            text.append(", ")
                                    .append(artist);
                        }
                        if (hasYear) {
                            text.append(", ").append(yearText);
                        }
                    } else if (hasArtist) {
                        text.append(artist);
                        if (hasYear) {
                            text.append(", ").append(yearText);
                        }
                    } else if (hasYear) {
                        text.append(yearText);
                    }
                    text.append(")");
                }
                // Add the URL.
                if (item.isShareable()) {
                    // A title has already been appended on this path, so the space always
                    // separates it from the URL.
                    if (text.length() > 0) {
                        text.append(" ");
                    }
                    text.append(item.uri);
                }
            } else {
                // Fall back to URL if title metadata is missing.
                String url = item.uri;
                // Without a title the bare URI is used, and here it is not gated by isShareable.
                if (url != null && url.length() > 0) {
                    text.append(item.uri);
                }
            }
        }
        // An empty text, for example for a null item, stays empty.
        String listeningToText = text.length() > 0 ? getString(R.string.listening_to, text.toString()) : "";
        return listeningToText;
    }

    // Toast notification.
    private Toast toast = null;

    /**
     * Assigned in onCreate; many methods call recyclerView.getAdapter() without a null check and
     * so rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. After the service connects it may be the very same object
     * the service plays, so changes through either reference are seen by both; load and expand
     * broadcasts replace it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper playlistCache;

    /**
     * These views are looked up lazily and cached; onStop sets seekBar and trackTitleView back to
     * null, so the next refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default tints, replaced by applyToolbarColors. Active is used for the transport controls and
     * enabled indicators; inactive is used for the shuffle and repeat indicators when they are
     * off.
     */
    private int activeColor           = 0xdfffffff;
    private int inactiveColor         = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks that bindService has
     * been called, and onServiceConnected does not clear it, so onStop unbinds when either flag is
     * set and a binding still in progress is also released.
     */
    private boolean serviceBound      = false;
    private boolean serviceBinding    = false;
    private AudioService audioService;
    /**
     * Receives the playback service, reconciles its playlist with this screen's playlist, and
     * brings the controls up to date.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose referenced service is an
            // AudioService; any other binder would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first, so the seek bar and times show the service's position
            // before the playlists are reconciled.
            refreshPlayerUi();

            // A paused player makes the current time blink; onStop stops the blinking and this
            // line starts it again after the next bind.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Synchronize the service playlist and UI playlist.
            if (playlist != null && audioService != null) {
                Playlist altPlaylist = audioService.getPlaylist();
                if (altPlaylist == null || altPlaylist.size() == 0) {
                    // The player is not running.
                    audioService.setPlaylist(playlist);
                    // Resetting retryCount and disabling auto-play lets the playlist be handed
                    // over without starting playback.
                    audioService.retryCount = 0;
                    // With an idle player, this screen's playlist simply becomes the player's
                    // playlist, ready for the next play request.
                    audioService.setAutoPlay(false);
                } else {
                    // The player is already running.
                    if (playlist.isSamePlaylist(altPlaylist)) {
                        // When the running player holds the same playlist, the screen adopts the
                        // service's instance so both share the current index, order and state, and
                        // the adapter is pointed at that instance so the rows match what is
                        // playing.
                        playlist = altPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Refresh the screen.
                            adapter.setPlaylist(altPlaylist);
                        }
                    }
                }
                // A pending refresh starts the first track once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Make sure the indicators are as we left them.
            updateIndicators();
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * When the cache service connects, it is asked to load its state from this screen's cache
     * file; on disconnect, the cached playlist helper is dropped along with the binding flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio301854_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistCache = null;
        }

    };

    /**
     * Each run flips the current-time label between visible and invisible; startBlinking and
     * stopBlinking drive the Blinker, and stopBlinking leaves the label visible.
     */
    private Blinker blinkHandler = new Blinker(new Runnable() {

        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });
    private boolean blinkVisible      = false;
    private final Handler handler     = new Handler();
    /**
     * Moves the seek bar and the current time to the player's position, then posts itself again
     * 1000 ms later, but only while the service reports that it is playing, so the chain ends by
     * itself on pause or stop; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater  = new Runnable() {

        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the player has no position yet, so the time shows "0:00" instead of a
                // formatted value.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    // The player probably has not started.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Builds a track's context menu. The group id carries the action (1 ringtone, 2 notification
     * sound, 3 alarm, 4 share, 6 track info) and the item id carries the track index, and
     * onContextItemSelected decodes both. Invalid indexes get no menu items.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem media = playlist.getItem(itemId);
                if (media != null) {
                    menu.setHeaderTitle(media.title);
                    // Track info is offered only when the row's item could be read.
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone) {
                    // A ringtone is offered only when the device has telephony; see isCellPhone.
                    if (isCellPhone()) {
                        menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (allowNotification) {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called when a row is tapped; negative indexes are ignored.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Asks the playlist manager to rebuild the playlist from its sources. An empty playlist
     * carrying the name, source and current modes is placed with the manager through its static
     * setter, then EXPAND is sent with the ids of the four resource arrays, the file name and a
     * request to save afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, and both
     * stop the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio301854_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same name as the builder in onCreate, so an expanded playlist and a directly
        // built one are named alike.
        builder.name = "Audio" + "301854/playlist_785340_592877_301854";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The playlist is handed over through a static field on the manager class rather than as
        // an intent extra, so this call must come before startService.
        Audio301854_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301854_track_files);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301854_track_titles);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301854_track_descriptions);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301854_track_types);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAction();
    }

    /**
     * Saves the current playlist to PLAYLIST_FILENAME through the manager, which reports back with
     * PLAYLIST_SAVED; the playlist again goes through the static setter before the intent is sent.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.action.SAVE", null,
                this, Audio301854_PlaylistManager.class);
        saveIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio301854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Points the list at the current playlist: the first call creates the adapter and later calls
     * swap its playlist. It then scrolls back to the row that saveListPosition stored, and handles
     * a pending refresh start.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio301854));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to the previous location.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // Defaults to row 0 when no position has been saved yet.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                // Checked before playback starts, because playTrackAt replaces the player's
                // playlist with this one.
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play the first track if stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatch)) {
                    // Track 0 starts only when the player is stopped, or paused on another
                    // playlist; a player that is playing, or paused on this same playlist, is left
                    // alone.
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" style name.
        return (styleHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the repeat mode saved in preferences, or OFF when none is stored. valueOf either
     * returns a constant or throws, so the fallback below runs only when getSharedPreferences
     * returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        // Fall back to the current value.
        if (repeatMode == null) {
            // Fallback order: the screen's playlist, then the player, then OFF.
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fall back to the current value.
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
     * Saves the first fully visible row, or 0 when the layout manager reports NO_POSITION (no
     * rows, or none fully visible). It also saves the playlist's player state and current index.
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service is bound and holds the same playlist as this screen; most
     * player-driven UI updates and the prev and next routing are gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time, so the check applies only
        // from M on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE, as on a
     * device without cellular radio, counts as not a phone.
     */
    private boolean isCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the cache service is bound and the file it maps the URL to exists on disk; a null
     * or empty URL gives false without asking the service.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages; any other value
     * throws, so callers must pass only those three constants.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = null;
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
     * Sets a track as a ringtone, notification sound or alarm. The checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and a ringtone only on a
     * phone; each failure shows a toast instead. The work itself is done by SetRingtoneService
     * from the item, the playlist folder and the type, and it reports back by broadcast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Streaming
                        String message = getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the track info fields and shows the dialog. It may be called from a metadata task's
     * callback, so the dialog work is posted to the main handler. The task references are cleared
     * at once, so a later cancel of the progress dialog finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem media,
                               final ShoutcastInfo result, final TrackInfo tags) {
        this.metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESSDIALOG_GETTING_TRACK_INFO);
                    // The shared empty() instance is compared by reference and counts as no stream
                    // status, so only a real result adds the stream title and listener figures.
                    if (result != null &&
                            result != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            // A non-empty stream title is placed under the track title after a
                            // blank line, for example "Radio" + blank line + "Song".
                            trackInfoTitle = media.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = media.title;
                        }
                        // A non-zero streamStatus is shown as online.
                        String statusMsg = getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = statusMsg;
                    } else {
                        trackInfoTitle = media.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags; without them they are blank, so
                    // those sections of the dialog are hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = media.description;
                    // Each new info dialog starts scrolled to the top; only a restore from saved
                    // state keeps an earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog the first time only, and onPrepareDialog on
                    // every show; that is where these fields reach the views.
                    showDialog(ALERTDIALOG_TRACK_INFO);
                    isNewBadUrl(media.uri);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores the saved state, and then chooses how the playlist arrives: a
     * load or expand already running is left alone; an expandable playlist is loaded from the
     * saved file through the manager; otherwise it is built here from the resource arrays and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301854_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into the stub's place. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout, which the color code later finds as
        // music_controls.
        if (viewStub != null) {
            int layoutResId = R.layout.music_controls;
            viewStub.setLayoutResource(layoutResId);
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button references are cached and onStop does not clear them, so these lookups only
        // run when the fields are still null.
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
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout manager; saveListPosition and refreshList use it to store and
        // restore the scroll position.
        recyclerView.setLayoutManager(layoutManager);
        if (appLabel == -1) {
            appLabel = AppLabelHelper.getThemeId(this);
        }
        // Also becomes true when a fetch was interrupted, so the playlist below is loaded without
        // an age limit in that case too.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                savedShowingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A pending automatic start never survives recreation.
        refreshPending = false;
        // Don't start a new load or expand if one is already running.
        if (!Audio301854_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio301854_track_types, R.array.Audio301854_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load immediately when track info is being shown, otherwise allow a day-old file.
                long maxAgeMsec = (showingTrackInfo || savedShowingTrackInfo) ?
                        0L :                // immediate
                        (24L * 60L * 60L * 1000L); // one day
                // maxAgeMsec is 0 while track info is showing, which forces a fresh load, and
                // otherwise 86,400,000 ms, so a saved file up to one day old is accepted.
                startLoadPlaylist(maxAgeMsec);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio" + "301854/playlist_785340_592877_301854";
                // The four arrays are parallel: the entry at each index gives one track's file,
                // title, description and type.
                builder = builder.addTracks(this,
                        R.array.Audio301854_track_files,
                        R.array.Audio301854_track_titles,
                        R.array.Audio301854_track_descriptions,
                        R.array.Audio301854_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While a load is running, the flags come back from the saved state; only a fresh
            // start has to compute expandability again.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio301854_track_types, R.array.Audio301854_track_files);
            }
            // Shows refresh progress again for an expansion that is still running.
            if (Audio301854_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }
        // Set the hardware buttons to control the music.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the global banner.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Places the banner into the content ad layout.
        AdManager.loadAds(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White is the marker for "no swatch colour", so the control tints are taken from the
        // toolbar theme until onToolbarSwatchReady reports real colours.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause, so refreshList can restore the
        // position on return.
        saveListPosition();
        retaining = false;
    }

    private void updatePlayButtons(boolean playing) {
        // A playing player counts only if it is playing this screen's playlist; otherwise the play
        // button stays available.
        playing = playing && isPlaylistActive();
        // Show or hide the play and pause buttons.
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

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Keeps statusText in step with what is displayed, so the title can be saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Does nothing until the time view has been found; when it does stop, it leaves the label
     * visible, so a stop never strands it hidden.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the time at "0:00", looking up the seek bar first if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateIndicators() {
        // Takes the modes from preferences, so the indicators show the user's choice and not the
        // state of whichever playlist is loaded.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Plays a track: marks the index in the playlist, reads the item through the adapter, and,
     * only when both the item and the service exist, makes this playlist the player's playlist and
     * sends the play action with the index. Clearing trackTitleView makes refreshPlayerUi fetch
     * the view again and set the now-playing text. Binding reuses the same intent when the service
     * is not yet bound.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Make sure the track was set in the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem mediaItem = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (mediaItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // Start the service.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Reset so refreshPlayerUi() will update the title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // The service is already bound, so refresh the UI immediately.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Sets up the seek bar and times from the service. The bar is enabled only when the player
     * holds this playlist, its maximum is set to the track duration, and the position updater
     * starts when the player is playing. A null trackTitleView acts as the signal that the title
     * must be set from the service.
     */
    private void refreshPlayerUi() {
        // Set details of current song.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update seekbar & time on current song.
                    int progress = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration yet, so both show "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set listeners to update view if user seeks.
                {
                    // A new listener replaces the previous one on every refresh, so there is only
                    // ever one listener, and it holds the current state.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        public final void onProgressChanged(SeekBar seekBar,
                                                            int progress, boolean fromTouch) {
                            // setProgress calls made from code also reach this callback with
                            // fromTouch false; without the check, every progress tick would seek
                            // the player to where it already is.
                            if (fromTouch) {
                                if (audioService != null) {
                                    // Update music position.
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    // Update time display.
                                    setCurrentTime(TimeFormatter.formatTime(progress));
                                }
                            }
                        }

                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }

                    });
                }
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reuses one Toast, so a quick run of messages replaces the text instead of queueing several
     * toasts; empty or null text shows nothing.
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
     * A toolbar colour of white is treated as "no swatch"; any other colour is stored and used as
     * the background of the music controls, and then the control tints are recomputed from the
     * title colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolBarColor, int titleColor) {
        if (toolBarColor != Color.WHITE) {
            this.toolbarColor = toolBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Derives the two tints: with a white title the active tint is the toolbar theme's primary
     * text colour, otherwise the title colour itself; the inactive tint is the theme's secondary
     * text colour for that active tint. Transport icons and texts take the active tint, while
     * shuffle and repeat start with the inactive one until their update methods run.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == Color.WHITE) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,
                    toolbarTheme), this.activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Saves the track info dialog state and the refresh flags. The scroll offset is read live from
     * the dialog's scroll view, so a rotation restores the same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a fetch still in progress, so its callback does not later post dialog changes to
        // a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Routes the button taps. Play sends the play action with the current index and player type 0.
     * Prev and next go to the service when it plays this playlist; otherwise they only move this
     * playlist's cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, then
     * ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // This screen's playlist is handed over first, so pressing play always plays
                    // what is shown here.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Start the service.
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist, the request asks for index 0.
                    int currentPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", currentPosition);
                    int playerTypeId = 0;
                    serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", playerTypeId);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Moving the cursor without a running player changes which row is marked as
                    // current, hence the full redraw.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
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
                        // The cycle comes back to OFF, so three taps return the indicator to where
                        // it started.
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each track with the player in the background: it
     * clears cached flags that no longer hold, resumes queued downloads, resets stale playing
     * marks, and marks the active track with the live state. It returns whether anything changed,
     * and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio301854 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepCache says whether downloaded files may be kept, and enableDownloading
                // whether queued downloads should resume.
                boolean keepCache = CachePreferences.isCacheAvailable();
                boolean enableDownloading = CachePreferences.resumeInterruptedQueue();
                if (activity.audioService != null) {
                    // The player is running.  Decide if the current playlist is the one
                    // the player is using.
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, a placeholder empty item stands in for the
                    // current track while each row is compared.
                    AudioItem actualMedia = (isPlaylistActive) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    // The cancel flag is checked on every pass, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveTrack = item.isSameTrack(actualMedia);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Unpin the item unless downloads are kept and its file exists.
                                if (cacheItem.cached && !(keepCache && activity.hasCachedFile(url))) {
                                    // A record marked as cached is unmarked unless keeping is
                                    // allowed and the file is really on disk.
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (enableDownloading && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable, non-live tracks resume; live streams stay
                                    // queued.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistActive || !isActiveTrack)) {
                                    // Any row still marked as playing or streaming that is not the
                                    // player's current track is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Update the state of the track in the player.
                            if (isPlaylistActive && isActiveTrack) {
                                // The active track gets the live state: STREAMING or PLAYING while
                                // it plays, PAUSED while paused; any other player state leaves its
                                // record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The player is not running.
                    int playlistLength = activity.playlist.size();
                    // Without a player, only the cached flags are reconciled.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)
                                    && activity.audioCacheService.getItem(url).cached
                                    && !(keepCache && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged result leaves the list as it is.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's result broadcasts; both the success and the error action are
     * accepted and end here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }

    }

    /**
     * Hands a newly loaded playlist to the player while keeping its position. If the player's
     * playlist differs from the screen's current one but is the same playlist as the new one, the
     * player's track is found in the new list and becomes its current index. If the player has an
     * unrelated playlist, nothing changes; if it has none, the new list is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.syncState();
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        // The player is on another playlist, so it keeps it.
                        return;
                    }
                    // Find the track the player is on in the new playlist.
                    int listIndex = playerPlaylist.getCurrentIndex();
                    // The player's own index is trusted only if the item there is the track it is
                    // playing. Otherwise the track is searched by item, then by URI. For example,
                    // if the player is at index 3 but the playing track now sits at 5 in the new
                    // list, indexOfItem returns 5.
                    if (listIndex == -1 || ! AudioItem.areSame(playerPlaylist.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingMedia = audioService.getCurrentItem();
                        if (nowPlayingMedia != null) {
                            listIndex = newPlaylist.indexOfItem(nowPlayingMedia);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUri(nowPlayingMedia.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // Copies play, pause or stop, so the new list reports the state the player is in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the manager's answers: a load or an expand swaps in the new playlist, a missing file
     * starts an expand, and an expand error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is computed just below, before the playlist field is replaced, so it
            // compares the player's playlist with the old screen playlist; the modes are read from
            // preferences so the user's choice wins over what the file stored.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already has this one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep these settings, since they always reflect what the user has
                // asked for.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result back through its static getter; a null result
                // leaves the screen as it was.
                Playlist newPlaylist = Audio301854_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Save the playlist in case we exit.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // A player paused on this playlist makes the time blink, as it does after a
                    // fresh bind.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved playlist, so it is built from its sources
                // instead.
                expandPlaylist();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving here, since the expand request
                // already asked the manager to save afterwards; the progress stops whether or not
                // a playlist arrived.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep these settings, since they always reflect what the user has
                // asked for.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio301854_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAction();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The status is parsed with valueOf, so it must be a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Registered nowhere in this file; its onReceive accepts every intent and does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies the player's broadcasts to the controls. Everything is ignored unless the player
     * holds this screen's playlist, so events for another playlist leave this UI untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
                    intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new track's text with the pause button and puts the
                        // time back at zero before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            // A stop clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlayerUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so each row's play-state marks follow
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast moves the bar and the time at once, outside the
                    // one-second updater.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; non-empty text is blanked while the
                    // player is stopped and the title shows something other than no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED matches neither side of this test and is ignored; ERROR shows
                    // the service's message in the title when one is given.
                    String errorMessage = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Binds to the playback service, with BIND_AUTO_CREATE creating it if needed, using the START
     * action and player type 0, unless a binding exists or is in progress. It then registers the
     * three receivers, each with CATEGORY_DEFAULT. The closing refreshPlayerUi runs before the
     * binding completes, so the bar is usually disabled until onServiceConnected refreshes it
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The service class is named directly, since there is no bound instance yet to ask for
            // its action strings.
            Intent serviceIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START",
                    null, Audio301854.this, AudioService.class);
            int playerTypeId = 0;
            serviceIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", playerTypeId);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receivers for updating UI.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again in onServiceConnected when the service is bound and paused.
        stopBlinking();
        // An expandable playlist is saved on every stop, unless the manager is already saving it.
        if (playlistExpandable && ! Audio301854_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind is in progress, then clears both flags, so onStart binds
        // again next time.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        // These views are fetched again after restart, so no stale references are kept while
        // stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * Applies a repeat mode in one place: the player, the screen's playlist, the indicator and
     * preferences, then shows the message if one is given; menu paths pass null so no toast
     * appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Store in preferences.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK shows the repeat-one icon with
     * the active tint, and ALL_TRACKS shows the repeat icon with the active tint; any other value
     * is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Shuffles this screen's playlist when shuffle is turned on. The player's playlist is shuffled
     * separately only if its order now differs: when both fields hold the same object, it was
     * already shuffled above and is not shuffled twice. Turning shuffle off only changes the mode.
     * The choice is then stored and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a screen playlist to compare against, the player's list is always
                // shuffled.
                boolean needShuffle = playlist != null ? ! servicePlaylist.isSameOrder(playlist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Store in preferences.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable; the other modes reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Share is shown as an action with its icon or removed, depending on allowShareMenu. Refresh
     * stays only when the playlist can be refreshed, and a progress request that arrived before
     * the menu existed is replayed now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
     * outside the three known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_all;
                switch (repeatMode) {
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
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands again. Share builds
     * its text from the player when a track is loaded, and otherwise from the playlist's current
     * item. The shuffle choices leave handled false, so the superclass also sees them; the repeat
     * choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    // Add URL if there is one.
                    AudioItem media = audioService.getCurrentItem();
                    if (media != null && media.isShareable()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += media.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = getListeningText(playlist.getCurrentItem());
                    }
                }
                // Falls back to sharing the app's name when no track text could be built.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppLabelHelper.getAppName(this, appLabel));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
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
                    handled = true;
                }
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
            default:
                // No other cases...do nothing.
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The item ID holds the track index.
        int trackIndex = menuItem.getItemId();
        // The item id is the track index set in onTrackContextMenu; -1 and any unknown group go to
        // the superclass.
        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (allowRingtone) {
                        // Settings write access is obtained first, then storage permission;
                        // requestSoundPermission finally calls setAsSound.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsForSound(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsForSound(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsForSound(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    Intent intent = null;
                    // Share is handled even when it is not allowed or fails, so the superclass
                    // never sees it.
                    if (allowShare) {
                        if (playlist != null) {
                            AudioItem media = playlist.getItem(trackIndex);
                            if (media != null) {
                                String listeningText = getListeningText(media);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            AppLabelHelper.getAppName(this, appLabel));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(trackIndex);
                        if (media != null) {
                            media.trackType.isLiveStream();
                            gettingTrackInfo = media;
                            // Opening the progress dialog is what starts the fetch, in
                            // onPrepareDialog, which reads gettingTrackInfo.
                            showDialog(PROGRESSDIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(trackIndex);
                        if (media != null && media.isDownloadable() && ! media.trackType.isLiveStream()) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent starts the service with the URI and the
                            // autoplay flag. Group 11 asks for autoplay and group 12 does not.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(media.uri,
                                        false, true);
                            } else {
                                Intent intent2 = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", media.uri);
                                intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", true);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(trackIndex);
                        if (media != null && media.isDownloadable() && ! media.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(media.uri,
                                        false, false);
                            } else {
                                Intent intent2 = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", media.uri);
                                intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem media = playlist.getItem(trackIndex);
                        if (media != null) {
                            // Cancels only through a bound cache service; without it the item is
                            // still reported as handled.
                            audioCacheService.cancelDownload(media.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both start the chosen track.
                    playTrackAt(trackIndex);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop apply only when the chosen row is the player's current
                        // track in this playlist.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean invalidate = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // On the current track, the player seeks to 0 and the stored progress is
                        // reset; on any other track, only the stored progress is reset, so it
                        // starts from the beginning when played later.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            // Rewind the current track.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            invalidate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            invalidate = true;
                        }
                        if (invalidate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent asks the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item.uri);
                            } else {
                                Intent intent2 = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", item.uri);
                                startService(intent2);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Fills the dialogs each time they are shown. Track info sets the title, or a no-title text,
     * and shows each of artist, album, year, stream status and description with its heading and
     * line only when its text is non-empty. The progress dialog starts the fetch that suits the
     * track: a remote status query for live streams, an asset read for bundled files, and a
     * cached-file read for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ALERTDIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                        if (titleTextView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Show the header only if there is artist metadata.
                        View artistTextHeaderTextView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistTextHeaderTextView != null) {
                                artistTextHeaderTextView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextTextView != null) {
                                artistTextTextView.setText(trackInfoArtist);
                                artistTextTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistTextHeaderTextView != null) {
                                artistTextHeaderTextView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextTextView != null) {
                                artistTextTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumTextHeaderTextView = trackInfoView.findViewById(R.id.album_heading);
                        View albumTextLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumTextHeaderTextView != null) {
                                albumTextHeaderTextView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextLineView != null) {
                                albumTextLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextTextView != null) {
                                albumTextTextView.setText(trackInfoAlbum);
                                albumTextTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumTextHeaderTextView != null) {
                                albumTextHeaderTextView.setVisibility(View.GONE);
                            }
                            if (albumTextLineView != null) {
                                albumTextLineView.setVisibility(View.GONE);
                            }
                            if (albumTextTextView != null) {
                                albumTextTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearTextHeaderTextView = trackInfoView.findViewById(R.id.year_heading);
                        View yearTextLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearTextHeaderTextView != null) {
                                yearTextHeaderTextView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextLineView != null) {
                                yearTextLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextTextView != null) {
                                yearTextTextView.setText(trackInfoYear);
                                yearTextTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearTextHeaderTextView != null) {
                                yearTextHeaderTextView.setVisibility(View.GONE);
                            }
                            if (yearTextLineView != null) {
                                yearTextLineView.setVisibility(View.GONE);
                            }
                            if (yearTextTextView != null) {
                                yearTextTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeaderTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeaderTextView != null) {
                                shoutcastHeaderTextView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeaderTextView != null) {
                                shoutcastHeaderTextView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeaderTextView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeaderTextView != null) {
                                descriptionHeaderTextView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // Restore the scroll position after the text has been laid out.
                                final ScrollView scrollview = (ScrollView) trackInfoView.
                                        findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    // Scrolling is posted, so it runs after the newly set
                                    // description has been laid out; trackInfoScrollY is 0 for new
                                    // info and the saved offset after a restore.
                                    scrollview.post(new Runnable() {
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeaderTextView != null) {
                                descriptionHeaderTextView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case PROGRESSDIALOG_GETTING_TRACK_INFO:
                final AudioItem media = gettingTrackInfo;
                if (media != null) {
                    if (media.trackType.isLiveStream()) {
                        // Query the stream's server unless it failed last time.
                        if (isNewBadUrl(media.uri)) {
                            // Only a URL that differs from the last failed one reaches the
                            // network; the same URL skips the query and shows the info without
                            // stream status.
                            MetadataCallbackListener callbacks = new MetadataCallbackListener() {

                                @Override
                                public void onMetadataRetrieved(String html, ShoutcastInfo result) {
                                    // A non-null html is the stream url whose status page could
                                    // not be read.
                                    if (html != null) {
                                        errorDownload(null);
                                        return;
                                    }
                                    // A successful result goes to showTrackInfo without file tags,
                                    // since a stream has none.
                                    showTrackInfo(media, result, null);
                                }

                                public void errorDownload(Exception exception) {
                                    // Remembers the failure, so the next request for this URL
                                    // skips the query.
                                    lastFailedUrl = media.uri;
                                    metadataTask = null;
                                    gettingTrackInfo = null;
                                    if (handler != null) {
                                        // The dialog is removed on the main thread, whichever
                                        // thread reported the error.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(PROGRESSDIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                            };
                            RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
                            metadataTask = task;
                            task.execute(new String[]{media.uri});
                        } else {
                            // Show what we got last time.
                            showTrackInfo(media, ShoutcastInfo.empty(), null);
                        }
                    } else {
                        TrackInfoListener callbacks = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // No tags means the file could not be read.
                                if (result == null) {
                                    errorRetrieve(null);
                                    return;
                                }
                                showTrackInfo(media, ShoutcastInfo.empty(), result);
                            }

                            public void errorRetrieve(Exception exception) {
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(PROGRESSDIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                        };
                        if (media.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callbacks);
                            metadataTask = task;
                            try {
                                String url = media.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path takes the playlist folder as a prefix when there
                                // is one: folder "audio" and URI "a.mp3" open "audio/a.mp3", while
                                // an empty or null folder opens "a.mp3".
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog is closed the same way
                                // a failed read would close it.
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(PROGRESSDIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            CachedFileMetadataTask task = new CachedFileMetadataTask(callbacks);
                            metadataTask = task;
                            task.execute(new String[]{media.uri});
                        }
                    }
                } else {
                    // Without a pending track, as when this runs after recreation with nothing to
                    // fetch, the progress dialog closes itself.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(PROGRESSDIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                // Do nothing.
        }
    }

    /**
     * Builds the two managed dialogs once. Track info is a cancelable alert around trackInfoView,
     * where OK and cancel both clear showingTrackInfo, so it is not restored later. The progress
     * dialog's cancel listener stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ALERTDIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESSDIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Removal is tied to a live task; with no task, the cancel just dismisses
                        // the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(PROGRESSDIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager to load the saved playlist when the file is no older than the given age;
     * the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void startLoadPlaylist(long maxAgeInMilliseconds) {
        Intent loadIntent = new Intent(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301854.PlaylistManager.action.LOAD", null,
                this, Audio301854_PlaylistManager.class);
        loadIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * Expands the refresh item's action view while work runs. Without the item, the request is
     * stored for onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isNewBadUrl(String url) {
        // A null URL counts as known-bad, so no query is made for it.
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The sound request waiting for permission: its request code (1 ringtone, 2 notification, 3
     * alarm) and its track index, with -1 meaning none. They carry the request across the settings
     * screen and the permission dialogs.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Gates for the context and options menu actions; all start enabled.
     */
    private boolean allowRingtone       = true;
    private boolean allowNotification   = true;
    private boolean allowAlarm          = true;
    private boolean allowShare          = true;
    private boolean allowShareMenu      = true;

    /**
     * Stores the pending request and explains why settings access is needed; OK opens the system
     * screen for this package with request code 50, and cancel or dismiss drops the pending
     * request.
     */
    private void requestWriteSettingsForSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // WRITE_SETTINGS can only be granted from the system settings page.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // WRITE_SETTINGS is granted per package, so the settings screen is
                                // opened for this package's URI.
                                intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * On return from the settings screen, the pending request continues to the storage permission
     * if write access is now granted, and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingItemIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Settings still can't be written, so drop the pending request.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons, telling them apart by buttonId; back or outside touch goes
     * to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the pending request, then checks storage permission. If it is missing, it either
     * explains first or requests it directly, using the sound code 1 to 3 as the permission
     * request code so onRequestPermissionsResult knows which sound to set. If it is granted, the
     * sound is set at once and the pending request is cleared.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the stored code, since this listener runs
                                        // after the method has returned.
                                        ActivityCompat.requestPermissions(Audio301854.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Nothing to do.
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 map back to ringtone, notification and alarm, and act on the stored track
     * index; an empty result array, as when the request was interrupted, does nothing. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status from the manager means the playlist
     * is expanded again, and a SAVED status means it is loaded again with the one-day limit; other
     * statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio301854_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(24L * 60L * 60L * 1000L); // one day
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
