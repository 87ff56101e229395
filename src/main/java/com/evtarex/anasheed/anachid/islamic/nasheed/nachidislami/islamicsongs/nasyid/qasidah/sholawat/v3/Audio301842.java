/*
 * Plays a list of audio tracks. The activity builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives an AudioService that it binds in onStart and
 * unbinds in onStop. Playback changes come back as broadcasts to AudioServiceReceiver, which
 * updates the seek bar, the time texts, the title and the play/pause buttons.
 * PlaylistManagerReceiver takes the playlists that the Audio301842_PlaylistManager service loads
 * or expands and hands each one to both the adapter and the audio service. Shuffle and repeat
 * modes are kept in a shared preferences file and copied into the playlist and the service
 * whenever they change. Context menu entries can set a track as a ringtone, notification or alarm
 * sound after a chain of write-settings and storage permission checks, share the track, or open a
 * track info dialog that background metadata tasks fill in.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is the click listener for the control buttons and both listeners of
 * PlaylistAdapter, so row taps arrive in onTrackSelected and long presses in onTrackContextMenu.
 * Much of its state is shared between service callbacks, broadcast receivers, dialogs and
 * permission callbacks through plain fields, all of which run on the main thread except the body
 * of CacheRefreshTask.
 */
public class Audio301842 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
                   PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Reconciles the cache service's per-URL records with the files on disk and with what the
     * audio service is actually doing, then asks the list to redraw if anything changed. The work
     * runs off the main thread, and the result is a Boolean that is true when at least one flag or
     * status was written. The activity field must be set before execute(), because doInBackground
     * dereferences it without a check.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * Owning activity. Its playlist, cacheService and audioService fields are read from the
         * background thread each time they are used, so each read sees whatever value the field
         * holds at that moment.
         */
        Audio301842 activity;

        @Override
        protected final Object doInBackground(Object[] p) {
            // Starts false and becomes true only when some cache record is changed; onPostExecute
            // redraws the list only in that case.
            boolean doRefresh;

            // Without both a playlist and a cache service there is nothing to reconcile, so the
            // task reports no change.
            if ((null != activity.playlist) && (null != activity.cacheService)) {
                // Both preferences are read once before the loop, so every track is judged by the
                // same values even if the preferences change during the scan.
                boolean deleteBadFiles = CachePreferences.isCacheAvailable();
                boolean downloadQueuedFiles = CachePreferences.resumeInterruptedQueue();

                // With an audio service reference, the loop can also correct the PLAYING,
                // STREAMING and PAUSED states. Without one, only the cached flags are checked, in
                // the else branch below.
                if (null != activity.audioService) {
                    // The service's current item only describes these rows when the service is
                    // playing this same playlist.
                    boolean playlistActive =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playlistActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // Placeholder item, so that isSameTrack below has something to compare
                        // against. playlistActive is false in this case, so the status code below
                        // treats no row as the current one.
                        currentItem = AudioItem.empty();
                    }

                    int numTracks = activity.playlist.size();
                    doRefresh = false;
                    // isCancelled() is checked before each track, so cancel(true) from onStop ends
                    // the scan between tracks rather than running it to the end.
                    for (int i = 0; ((i < numTracks) && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null items are skipped without changing doRefresh.
                        if (null != item) {
                            String url = item.uri;
                            boolean isCurrentTransport = item.isSameTrack(currentItem);

                            // Tracks the cache service has no record for are left alone in this
                            // block, but they can still get a live status in the playlistActive
                            // block further down.
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // The cached flag is cleared unless isCacheAvailable() is true and
                                // the file exists. Example: a record marked cached whose file is
                                // missing loses its flag; with isCacheAvailable() false, the flag
                                // is cleared even when the file is present.
                                if (cacheItem.cached
                                        && !(deleteBadFiles && activity.cachedFileExists(url))) {
                                    activity.cacheService.setFlag(url, false);
                                    doRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record is restarted only when resumeInterruptedQueue()
                                // is true and the item is downloadable and not a live stream. The
                                // two false arguments are passed unchanged to startDownload, just
                                // as the CACHE_CURRENT_GROUP menu action passes them.
                                if ((downloadQueuedFiles) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.cacheService.startDownload(item.uri, false, false);
                                        }
                                    }
                                } else if (( (state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)
                                ) && (!playlistActive || !isCurrentTransport)
                                        ) {
                                    // Not actually playing, but old state says we are.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }

                            // Only the service's current track in this playlist gets a live status
                            // written from the service. A service that is neither playing nor
                            // paused leaves that record as it is.
                            if (playlistActive) {
                                if (isCurrentTransport) {
                                    if (activity.audioService.isPlaying()) {
                                        // The streaming test comes before the plain playing case,
                                        // so a streamed track is recorded as STREAMING rather than
                                        // PLAYING.
                                        if (activity.audioService.isStreaming()) {
                                            // Streaming current item
                                            activity.cacheService
                                                    .setStatus(url, CacheItem.CacheState.STREAMING);
                                            doRefresh = true;
                                        } else {
                                            // Playing current item
                                            activity.cacheService
                                                    .setStatus(url, CacheItem.CacheState.PLAYING);
                                            doRefresh = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        // Paused current item
                                        activity.cacheService
                                                .setStatus(url, CacheItem.CacheState.PAUSED);
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No audio service reference: only the cached flags are checked, with the same
                    // file rule as above, and no playback status is changed.
                    int numTracks = activity.playlist.size();
                    doRefresh = false;
                    for (int i = 0; ((i < numTracks) && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;

                            if (activity.cacheService.containsItem(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(deleteBadFiles && activity.cachedFileExists(url))) {
                                activity.cacheService.setFlag(url, false);
                                doRefresh = true;
                            }
                        }
                    }
                }
            } else {
                doRefresh = false;
            }

            // The result is boxed because the task is declared with Object result types;
            // onPostExecute casts it back to Boolean.
            return new Boolean(doRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;

            // A cancelled task leaves the views alone even if it found changes.
            if (!isCancelled() && refresh) {
                if (null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        // Every row is redrawn, because the task does not record which rows
                        // changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * String resource passed to AppLabelHelper.getAppName when a share text falls back to the app
     * name. -1 means not yet resolved; onCreate fills it from AppLabelHelper.getThemeId.
     */
    int appLabelRes = -1;

    /**
     * True when the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first track is played once the playlist and the service are ready.
     */
    private boolean refreshPending;

    /**
     * True when onRetainCustomNonConfigurationInstance() has been called.
     */
    private boolean retainingInstance;

    /**
     * True when the refresh action is shown in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * True when the track info dialog is being displayed.
     */
    boolean showingTrackInfo;

    /**
     * The actual content title string we're currently displaying.
     */
    private String statusText;

    /**
     * The playlist currently being displayed.
     */
    private Playlist playlist;

    /**
     * The currently active audio player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The toast notification used for any toasts we show.
     */
    private Toast toast = null;

    /**
     * The audio service.
     */
    private AudioService audioService;

    /**
     * Receives status broadcasts from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives broadcasts from the set ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives load and save broadcasts for the {@link #playlist}.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Task that refreshes the cache states of the playlist items.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * The metadata task currently running.
     */
    MetadataTask metadataTask;

    /**
     * Track info currently being displayed or requested.
     */
    AudioItem trackInfoItem;

    /**
     * Used to retain the dialog contents.
     */
    private View trackInfoView;

    /**
     * Used to retain and save the scroll position.
     */
    int trackInfoScrollY;

    /**
     * Used to retain the dialog contents.
     */
    String trackInfoTitle;

    /**
     * Used to retain the dialog contents.
     */
    String trackInfoAlbum;

    /**
     * Used to retain the dialog contents.
     */
    String trackInfoArtist;

    /**
     * Used to retain the dialog contents.
     */
    String trackInfoYear;

    /**
     * Used to retain the dialog contents.
     */
    String trackInfoShoutcast;

    /**
     * Used to retain the dialog contents.
     */
    String trackInfoDescription;

    /**
     * The accent color, used for controls.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * The inactive control color, used for disabled controls.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True while bound to the audio service.
     */
    private boolean audioServiceBound = false;

    /**
     * True after calling bindService(), false once we know the service is unbound.
     */
    private boolean bindRequested = false;

    /**
     * Background color for the music controls. onToolbarSwatchReady sets it only when its response
     * is not -1.
     */
    private int toolbarColor;

    /**
     * Context menu options
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each menu flag controls two things: whether onTrackContextMenu adds the entry, and whether
     * onContextItemSelected acts on it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when showing the Share action
     */
    private boolean shareActionEnabled = true;

    /**
     * Saved parameters passed to setAsSound() when the permission request completes.
     */
    private int pendingRequestCode = -1;
    /**
     * -1 in both pending fields means no request is waiting. onActivityResult resumes a request
     * only when both fields are set, and each end of the flow resets them to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set when showRefreshIndicator runs before the options menu exists, so onCreateOptionsMenu
     * can start the indicator later. It is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and it stays null when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;

    /**
     * Our list view.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * refreshSeekBar looks this up again on every call and onStop clears it, so receivers can find
     * it null between onStop and the next refresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * playTrack and onStop set this to null, and refreshSeekBar takes null as the cue to reload
     * the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /** Blink state of the current time view. */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted from metadata callbacks run
     * on that thread's looper, the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by cacheConnection. Callers check it for null and, where they can, fall back to sending
     * intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;

    /**
     * Context menu groups.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * The sound groups also serve as permission request codes in startSetAsSound and
     * onRequestPermissionsResult, so changing one of these values changes the code that comes back
     * to that callback.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int CACHE_QUEUE_GROUP = 11;
    private static final int CACHE_CURRENT_GROUP = 12;
    private static final int CACHE_STOP_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_NOW_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESTART_GROUP = 18;
    private static final int CACHE_DELETE_GROUP = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The service connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called on the main thread once bindService connects. It takes the service object out of
        // the binder, refreshes the controls, then reconciles the playlists: an empty service list
        // receives ours, and a matching one replaces ours, so the screen and the service share one
        // object.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The cast assumes the bound service hands back a ServiceBinder whose serviceRef holds
            // the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            refreshSeekBar();

            // A service that is already paused when we bind starts the time view blinking,
            // matching what the Paused broadcast does.
            if (AudioService.PlaybackState.Paused == audioService.getState()) {
                if (null != blinkTimer) {
                    blinkTimer.start();
                }
            }

            // If we have a playlist for UI but not on the service, use ours
            if ((null != playlist) && (null != audioService)) {
                Playlist serviceList = audioService.getPlaylist();

                // Example: if the service list is null or has size 0, our list is installed with
                // the retry count reset and autoplay turned off.
                if ((null == serviceList) || (0 == serviceList.size())) {
                    // Current service playlist is empty - replace it with ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // It has data, and it's the same as ours - keep it for UI as well
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();

                        if (null != adapter) {
                                adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending refresh starts the first track now that the service exists, then is
                // cleared so it fires only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators read the modes from preferences rather than from the service, so they
            // show what the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * True between cacheConnection's connected and disconnected callbacks.
     */
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service is asked to load its saved records from
            // CACHE_DATA.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.requestLoad(CACHE_DATA);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The helper is dropped together with the connection.
            cacheHelper = null;
        }
    };

    /**
     * Each time the Blinker fires, the current time view is toggled, which gives the paused
     * display its blink. It is started on Paused and stopped on Playing, Stopped, Preparing and in
     * onStop.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Blink only the current time view
            if (currentTimeView != null) {
                // blinkVisible holds the state to apply now and then flips, so consecutive runs
                // alternate between VISIBLE and INVISIBLE.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * Static, so all instances of this activity in the process share it.
     */
    private static boolean firstRun = true;

    private CacheHelper cacheHelper;

    /**
     * File name handed to the cache service in cacheConnection for loading its records.
     */
    private static final String CACHE_DATA = "Audio301842_cache.dat";

    /**
     * Helper to build the "Listening to: " text based on the provided audio item.
     * @param item The AudioItem whose display text we're interested in.
     * @return The listening text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A" and album "B" give "Song (A, B)". A shown URL is added
        // after a space. With no title, the URL alone is used. A null item gives an empty text.
        String nowPlayingText = "";

        if (null != item) {
            String titleString = item.title; // Start with a decent default
            // Parts are added only when they are non-empty. They are separated by ", " and the
            // group is wrapped in parentheses.
            if ((null != titleString) && (titleString.length() > 0)) {
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;

                boolean haveArtist = (
                        (null != artistString) &&
                                (artistString.length() > 0)
                );
                boolean haveAlbum = (
                        (null != albumString) &&
                                (albumString.length() > 0)
                );
                boolean haveYear = (
                        (null != yearString) &&
                                (yearString.length() > 0)
                );

                // Example: no artist, album "B" and year "Y" give "Song (B, Y)". With no artist,
                // album or year, the title is left bare.
                if (haveArtist || haveAlbum || haveYear) {
                    titleString += " (";

                    if (haveArtist) {
                        titleString += artistString;
                        if (haveAlbum) {
                            titleString += ", " + albumString;
                        }
                        if (haveYear) {
                            titleString += ", " + yearString;
                        }
                    } else if (haveAlbum) {
                        titleString += albumString;
                        if (haveYear) {
                            titleString += ", " + yearString;
                        }
                    } else if (haveYear) {
                        titleString += yearString;
                    }

                    titleString += ")";
                }

                // A shareable item gets its uri appended, so the shared text can lead back to the
                // track.
                if (item.isShareable()) {
                    if (titleString.length() > 0) {
                        titleString += " ";
                    }
                    titleString += item.uri;
                }

            } else {
                // An untitled item with no URL gives an empty text.
                titleString = "";
                if ((null != item.uri) && (item.uri.length() > 0)) {
                    titleString = item.uri;
                }
            }

            nowPlayingText = titleString;
        }

        // The text is wrapped in the listening_to string. An empty text stays empty, so callers
        // can fall back to the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Helper to start the set ringtone service, once permissions have been verified
     * @param requestCode The selected menu group, indicating whether this is for a ringtone,
     *                    notification, or alarm sound
     * @param trackIndex The index of the selected track
     */
    private void startSetAsSound(int requestCode, final int trackIndex) {
        // Stored before the permission check, because both the rationale dialog and
        // requestPermissions return later and their callbacks need the same values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the storage permission there are two paths: show a rationale dialog first, or
        // request directly. Either way the request code is the menu group, which
        // onRequestPermissionsResult switches on.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // OK in the rationale dialog sends the request with pendingRequestCode. Cancel,
                // any other button, or dismissing the dialog clears both pending fields.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio301842.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // With the permission already held, the group selects the RingtoneManager type. A
            // group other than the three sound groups does nothing but still clears the pending
            // fields.
            switch (requestCode) {
                case RINGTONE_MENU_GROUP: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_MENU_GROUP: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_MENU_GROUP: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Helper to load the playlist.
     */
    private void loadPlaylist(long expiration) {
        // Asks the playlist manager service to load the saved JSON file, passing expiration as the
        // maximum file age in milliseconds. PlaylistManagerReceiver listens for the loaded and
        // not-loaded broadcasts.
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.action.LOAD",
                null, this,
                Audio301842_PlaylistManager.class
        );
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                "Audio301842_playlist.json"
        );
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiration
        );
        startService(intent);
    }

    /**
     * Helper to save the playlist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.action.SAVE",
                null,
                this,
                Audio301842_PlaylistManager.class
        );
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                "Audio301842_playlist.json"
        );
        // The playlist is handed over through a static setter on the manager rather than inside
        // the intent, so it is set before startService runs.
        Audio301842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Lowercases the type tag, so the method returns "audio_event".
        String activityTypeTag = "Audio".toLowerCase();
        String toReturn = (activityTypeTag + "_" + "event");
        return toReturn;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301842_activity_title);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static NavigationHelper with the "material" key.
        if (parentChecker.isReachable(this, "material")) {
            return true;
        }

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        String[] toReturn = getResources().getStringArray(R.array.activity_000_classes);
        return toReturn;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPlaybackActive() {
        // True only when a service reference exists, a playlist is loaded, and the service plays
        // that same playlist. Many handlers use this to choose between commanding the service and
        // only moving the local list.
        return ((null != audioService)
                && (null != playlist)
                && (
                playlist.isSamePlaylist(audioService.getPlaylist())));
    }


    /**
     * Can set the ringtone or not depending on Android version.
     * @return True if we can set ringtone, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Below API level 23 there is no runtime check for this setting, so the method returns
        // true without asking.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Basic confirmation dialog
     * @param message The confirmation prompt
     * @param responseListener The event responder
     * @param cancelListener Called when the dialog is cancelled
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener responseListener, DialogInterface.OnCancelListener cancelListener
    ) {
        // The same listener serves both buttons, so it has to switch on the button id. Back
        // presses and outside taps reach cancelListener instead.
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, responseListener)
                .setNegativeButton(android.R.string.cancel, responseListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Starts/stops playback UI as needed.
     * @param playing True if we are playing, false otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing is true but the service plays another playlist, so active is false and
        // this screen shows Play instead of Pause.
        boolean active = playing && isPlaybackActive();

        if (null == playButton) {
            // Try not to get from layout if we don't need to
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // When both buttons exist, exactly one of them is visible afterwards.
        if (null != playButton) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            // Try not to get from layout if we don't need to
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private boolean isNewBadHtml(String url) {
        // True for any non-null url that differs from lastBadHtml. The track info flow starts a
        // remote lookup for a live stream only when this holds; otherwise it shows empty stream
        // info.
        return ((null != url) && !url.equals(lastBadHtml));
    }

    /**
     * True if the cached file for the given URL exists.
     */
    private boolean cachedFileExists(String url) {
        // The checks short-circuit before a File is built, so a missing cache service or a null or
        // empty url returns false without touching the file system.
        return (null != cacheService)
                && (null != url)
                && (url.length() > 0)
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Helper to check/request write settings permission once the selected action has been verified.
     * @param requestCode The selected menu group, indicating whether this is for a ringtone,
     *                    notification, or alarm sound.
     * @param trackIndex The index of the selected track.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // OK opens the system write-settings screen for this app. The result returns to
        // onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which resumes through startSetAsSound
        // using the pending fields saved here.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                                // The data URI names this app's package, so the settings screen
                                // opens on this app's entry.
                                intent.setData(
                                        Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3")
                                );
                                Audio301842.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                               @Override
                               public final void onCancel(DialogInterface dialogInterface) {
                                   pendingRequestCode = -1;
                                   pendingTrackIndex = -1;
                               }
                           }
        );
    }


    /**
     * Handles a permission check result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // requestCode is the menu group that startSetAsSound passed as the request code. An empty
        // grantResults array is treated as a denial.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The track index comes from the pending field, because the callback carries
                    // only the request code.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_MENU_GROUP: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_MENU_GROUP: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are cleared after every result, including codes that are passed on to
        // the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handle response from the write settings permission activity.
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its
     *                   setResult().
     * @param data An Intent, which can return result data to the caller (various data can be
     *             attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, canWriteSettings is asked again rather than
        // reading resultCode. If the setting is granted, the flow continues into the storage check
        // in startSetAsSound.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    startSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        // One Toast is created lazily and reused, so rapid messages replace its text instead of
        // stacking. Null or empty messages are ignored.
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                // We'll just replace the text so we don't have to re-create the toast.
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Helper to apply the accent color based on the passed value and the current theme.
     * @param swatchColor The accent color, or -1 to use the theme's.
     */
    private void applyColors(int swatchColor) {
        // -1 means no swatch. The accent then comes from the toolbar theme's primary text color,
        // and it keeps its previous value if the theme attribute does not resolve (0).
        if (-1 == swatchColor) {
            // Get colors from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme
            );

            if (0 != toolbarTheme) {
                accentColor =
                        ThemeUtils.getPrimaryTextColor(
                                ThemeUtils.createThemedContext(this, toolbarTheme)
                        );
            }
        } else {
            accentColor = swatchColor;
        }

        // The inactive color starts as the accent. When a toolbar theme exists, it is replaced by
        // the theme's secondary text color derived from the accent. The shuffle and repeat
        // indicators use it when their mode is off.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme
        );

        if (0 != toolbarTheme) {
            inactiveColor =
                    ThemeUtils.getSecondaryTextColor(
                            ThemeUtils.createThemedContext(this, toolbarTheme),
                            accentColor
                    );
        }

        // Play, pause, title, times and prev/next get the accent color. The shuffle and repeat
        // indicators start with the inactive color until updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the current mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }

    }

    private void setAsSound(int trackIndex, int type) {
        // Checks, in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a phone radio. Each failure shows a long toast; only a
        // passing item reaches SetRingtoneService, together with the playlist folder and the type.
        // The constant is compared first so that a null state string cannot throw.
        if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem item = null;

                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                Audio301842.this
                                ,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeName(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isCellular() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                Audio301842.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Set selected content as sound
                        Intent intent =
                                new Intent(
                                        Audio301842.this,
                                        SetRingtoneService.class
                                );
                        intent.putExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM",
                                item
                        );
                        intent.putExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE",
                                type
                        );
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Audio301842.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio301842.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio301842.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTimeText(String text) {
        // Views are looked up once and cached in fields; a field that has been reset to null
        // forces a fresh lookup.
        if (null == totalTimeView) {
            // Try not to get from layout if we don't need to
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so the title is kept even when the view is
        // missing, and onSaveInstanceState can save it for recreation.
        statusText = text;

        if (null == trackTitleView) {
            // Try not to get from layout if we don't need to
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            // Try not to get from layout if we don't need to
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * String preparation helper.
     * @param type Any one of {@link RingtoneManager#TYPE_RINGTONE},
     *              {@link RingtoneManager#TYPE_ALARM}, or
     *              {@link RingtoneManager#TYPE_NOTIFICATION}
     * @return A string indicating the the type indicated, similar to
     *          "Ringtone", "Alarm sound", etc.
     */
    private String getTypeName(int type) {
        String toReturn;

        // Any other type throws IllegalArgumentException. The callers in this class pass only the
        // three RingtoneManager constants.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                toReturn = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                toReturn = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                toReturn = getString(R.string.notification_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return toReturn;
    }

    /**
     * Basic connection state helper.
     * @return True if the device has a phone radio (or its type is unknown), false otherwise.
     */
    private boolean isCellular() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)
                ;
        // A missing TelephonyManager counts as cellular, so only a device that reports
        // PHONE_TYPE_NONE returns false.
        if ((null == telephonyManager) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Shows the refreshing progress bar in the action bar. The actual refresh indicator item
     * is only available when needRefreshAction == true, during the call to onCreateOptionsMenu().
     * If the item is not available yet, progress is started once it is.
     */
    private void showRefreshIndicator() {
        // Expanding the action view shows the progress. If the menu has not been built yet, the
        // flag defers the start to onCreateOptionsMenu.
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refreshing progress bar in the action bar.
     */
    private void hideRefreshIndicator() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even when there is no menu item, so a deferred start is cancelled as
        // well.
        startProgressWhenReady = false;
    }

    /**
     * Hands our playlist to the service and asks it to play the given track.
     * @param index The index of the track to play
     */
    private void playTrack(int index) {
        // The index is set on the local list first, so the adapter and later saves see it even
        // when no service is bound.
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // recyclerView is used without a check, so this method relies on onCreate having run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (null != adapter) {
                item = (AudioItem) adapter.getItem(index);
        }

        // Nothing is sent unless the adapter has an item at index and a service reference exists.
        // The service then receives our whole playlist before the play intent arrives.
        if ((null != item) && (audioService != null)) {
            // Give the service our full playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The play command goes through startService with the service's own action and class,
            // so the service is started as well as bound.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            // Tell the service which track to play
            intent.putExtra(
                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX",
                    index
            );
            startService(intent);

            // Clearing the cached title view makes refreshSeekBar fetch the new now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected then refreshes the seek bar.
            if (!audioServiceBound) {
                bindRequested = true;

                bindService(intent,
                        audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Updates the seek bar and time views for the current playback state.
     */
    private void refreshSeekBar() {
        // Looked up on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            // Active playback enables the bar. Otherwise the bar is disabled, and the listener and
            // buttons keep their previous setup.
            if ((null != audioService) && isPlaybackActive()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                        // The maximum is the service's duration, so progress and
                        // getCurrentPosition share the unit that TimeFormatter formats.
                        seekBar.setMax(audioService.getDuration());
                    if (null == trackTitleView) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means there is no position yet, so the bar shows 0 and
                    // the text shows 0:00.
                    if (-1 != currentPosition) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(
                                TimeFormatter.formatTime(currentPosition)
                        );
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (-1 != duration) {
                        setTotalTimeText(
                                TimeFormatter.formatTime(duration)
                        );
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater is scheduled one second later and keeps
                    // rescheduling itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        // Update progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each refresh installs a new listener in place of the old one. Only drags by the
                // user seek, and only while playback is active, but the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser) {
                                if (fromUser && (null != audioService)) {
                                    if (isPlaybackActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormatter.formatTime(progress)
                                    );
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Helper to expand the playlist.
     */
    private void expandPlaylist() {
        // Builds a playlist with no tracks added and the current modes, hands it to the manager
        // through its static setter, then asks the manager to fill it from the four track resource
        // arrays and save it to the JSON file. PlaylistManagerReceiver hides the refresh indicator
        // on the expanded or error broadcast.
        Intent intent =
                new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio301842_PlaylistManager.class
                );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio301842/playlist_785340_592877_301842";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();
        Playlist expandPlaylist = builder.build();
        Audio301842_PlaylistManager.setCurrentPlaylist(expandPlaylist);
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301842_track_files
        );
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301842_track_titles
        );
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301842_track_descriptions
        );
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301842_track_types
        );
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                "Audio301842_playlist.json"
        );
        intent.putExtra(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);

        // The indicator keeps running until the expanded or error broadcast hides it.
        showRefreshIndicator();
    }

    /**
     * Creates the PlaylistAdapter on first use, with this activity as both listeners. Later calls
     * only swap the playlist into the existing adapter.
     */
    private void updateAdapter() {
        if (null != recyclerView) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (null == adapter) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio301842
                        )
                );
            } else {
                PlaylistAdapter paAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != paAdapter) {
                    paAdapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the list position saved by savePlaybackState, or to 0 when none has been
            // saved.
            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);

            if (null != savedValues) {
                int listViewIndex = savedValues.getInt("listIndex", 0);

                if (null != layoutManager) {
                    layoutManager.scrollToPosition(listViewIndex);
                }
            }

            // A pending refresh plays the first track if the service is stopped, or if it is
            // paused on another playlist. A service that is playing keeps going, and the flag is
            // cleared either way.
            if (refreshPending && (null != playlist) && (null != audioService)) {
                boolean playlistMatches =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused() &&
                            !playlistMatches) {
                        playTrack(0);
                    }
                }

                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // The stored preference is read first, with OFF as the default for a missing key. The
        // fallbacks below are used only when no mode came from preferences. A stored name that is
        // not a RepeatMode constant makes valueOf throw.
        SharedPreferences prefs =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            ));
        }

        if (null == mode) {
            if (null != playlist) {
                    mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Same order as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
        // An unknown stored name makes valueOf throw.
        SharedPreferences prefs =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            ));
        }

        if (null == mode) {
            if (null != playlist) {
                    mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        if (null != layoutManager) {
            // Returns -1 when no row is fully visible, for example with an empty list; 0 is stored
            // instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == position) {
                position = 0;
            }

            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);

            if (null != savedValues) {
                SharedPreferences.Editor editor = savedValues.edit();

                if (null != editor) {
                    editor.putInt("listIndex", position);

                    // The player state name and current index are saved only when a playlist
                    // exists. commit() writes them before returning.
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // mode must not be null, since the switch dereferences it. SHUFFLE only recolors the
        // existing drawable with the accent; the other modes reset the drawable and use the
        // inactive color.
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            switch (mode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp
                            ));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp
                            ));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;

            // The order changes only when switching to SHUFFLE; switching to SEQUENTIAL just sets
            // the field here.
            if (Playlist.ShuffleMode.SHUFFLE == mode) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (null != audioService) {
            serviceList = audioService.getPlaylist();
        }
        if (null != serviceList) {
            serviceList.shuffleMode = mode;

            // If the service holds the same object, or a list already in the same order, it is not
            // shuffled a second time. A separate copy in a different order is shuffled
            // independently.
            boolean haveSameList = (null != playlist) && serviceList.isSameOrder(playlist);

            if (Playlist.ShuffleMode.SHUFFLE == mode) {
                if (!haveSameList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity",
                        Context.MODE_PRIVATE
                );
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Saved under PLAYLIST_MODE, the key getShuffleMode reads first, so the choice
                // survives restarts.
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator based on the specified repeat mode.
     * @param mode The repeat mode used to update the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            switch (mode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp
                            ));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp
                            ));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp
                            ));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp
                            ));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            // The service receives the mode through its setter, while the local list's field is
            // written directly.
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity",
                        Context.MODE_PRIVATE
                );
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Saved under REPEAT_MODE, which getRepeatMode reads before any playlist or
                // service value.
                editor.putString(
                        "REPEAT_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Receives the set ringtone broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
         * service plays this screen's playlist, so playback started elsewhere does not move these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaybackActive()) {
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be the name of a PlaybackState constant; valueOf throws
                    // on any other name and on null.
                    String state = intent
                            .getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
                    intent.getIntExtra(
                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE",
                            0
                    );

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Playing refreshes the seek bar, which also restarts the once-a-second
                        // progress updates, and stops the blink with the time view left visible.
                        case Playing: {
                            refreshSeekBar();
                            updatePlayPauseButtons(true);

                            if ((null != blinkTimer) && (null != currentTimeView)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Stopped: {
                            // Looked up here because onStop may have cleared the field.
                            if (null == seekBar) {
                                seekBar = (SeekBar) findViewById(
                                        R.id.seekbar
                                );
                            }

                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((null != blinkTimer) && (null != currentTimeView)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop, the title is blanked unless it already shows the no_track
                            // text.
                            if (null != statusText) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }

                        // Paused starts the blink, which keeps toggling the time view until a
                        // later state stops it.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (null != blinkTimer) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        // Preparing shows the new title and the Pause button right away, and
                        // resets the time to zero before any position arrives.
                        case Preparing: {
                            if (null != audioService) {
                                    setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if ((null != blinkTimer) && (null != currentTimeView)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                    }

                    // All rows are redrawn after any state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates only move a seek bar that already exists; without one, the
                    // update is dropped.
                    if (null != seekBar) {
                        int progress =
                                intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION", 0
                                );

                        seekBar.setProgress(progress);
                        setCurrentTimeText(
                                TimeFormatter.formatTime(progress)
                        );
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");

                    // Example: the service is stopped, the title shows a song, and text "X"
                    // arrives, so the title becomes empty. The same case with the title showing
                    // no_track sets the title to "X".
                    if ((null == nowPlayingText) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // While stopped, clear the title unless it shows "no track"
                        if (null != audioService) {
                            if (AudioService.PlaybackState.Stopped == audioService.getState()) {
                                if (null != statusText) {
                                    if (!statusText
                                            .equals(getString(R.string.no_track))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String errorText = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
                    if (null != errorText) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reads the service position on each run and reposts itself after 1000 ms only while
            // the service is playing, so the loop ends by itself when playback stops. A null seek
            // bar, as after onStop, ends it too.
            if (null != audioService) {
                if (null != seekBar) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (-1 != currentPosition) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(
                                TimeFormatter.formatTime(currentPosition)
                        );
                    } else {
                            seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService
                            .isPlaying()) {
                        // Update progress
                        seekBar.postDelayed(progressUpdater, 1000
                        );
                    }
                }
            }
        }
    };

    /**
     * Hands the given playlist to the audio service, keeping the service's current track and
     * playback state where the service already plays a playlist from the same source.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Example: the service plays track 3 of another copy of this playlist. Its stored index is
        // kept if it still points at the service's current item; otherwise that item, then its
        // uri, is looked up in newList, and the index found becomes newList's current index.
        if ((null != audioService) && (null != newList)) {
            Playlist temp = audioService.getPlaylist();
            if (null != temp) {
                Playlist.syncState();

                // When the service list isEqualTo the activity's list, the index step is skipped
                // and only the player state is copied.
                if (!temp.isEqualTo(playlist)) {
                    if (!temp.isSamePlaylist(newList)) {
                        // A service playing an unrelated playlist is left untouched, and its
                        // playlist is not replaced.
                        return;
                    }

                    int oldIndex = temp.getCurrentIndex();
                    // The stored index is trusted only while it still points at the service's
                    // current item.
                    if ((-1 == oldIndex) ||
                            !AudioItem.areSame(temp.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            // The item is looked up first, then its uri, so a copy whose other
                            // fields differ is still found.
                            oldIndex = newList.indexOfItem(currentItem);
                            if (-1 == oldIndex) {
                                oldIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    // Position playlist to the service's current track
                    if (newList.isValidIndex(oldIndex)) {
                        // An index that was not found (-1) leaves newList's own current index in
                        // place.
                        newList.setCurrentIndex(oldIndex);
                    }
                }

                // Make sure we maintain the service's playback state
                newList.playerState = audioService.getState();
            }

            // update the audio service
            audioService.setPlaylist(newList);
            // Reached both when the service had no playlist and after the index sync. The retry
            // count starts again for the new list.
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives playlist-specific broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager service's broadcasts. Loaded and expanded playlists replace the
            // local one and are pushed to the service; not-loaded falls back to expansion from
            // resources; an expansion error hides the refresh indicator.
            String action = intent.getAction();

            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean forceResume = true;

                // Decided before the local playlist is replaced: false when there is no service,
                // or when the service holds a playlist other than the current local one. A service
                // with no playlist at all keeps it true.
                if ((null == audioService) ||
                        ((null != audioService.getPlaylist()) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    forceResume = false;
                }

                // The modes are read from preferences before the swap, so the user's choices
                // override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList =
                        Audio301842_PlaylistManager.getCurrentPlaylist();

                if (null != newList) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist to local file
                    savePlaylistFile();

                    // audioService is non-null whenever forceResume is true, because the check
                    // above sets it false when there is no service.
                    if (forceResume) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshSeekBar();

                    if (null != audioService) {
                        if (isPlaybackActive()) {
                            if (AudioService.PlaybackState.Paused == audioService.getState()) {
                                if (null != blinkTimer) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean forceResume = true;

                if ((null == audioService) ||
                        ((null != audioService.getPlaylist()) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    forceResume = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList =
                        Audio301842_PlaylistManager.getCurrentPlaylist();

                if (null != newList) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (forceResume) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hidden whether or not the manager returned a playlist.
                hideRefreshIndicator();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String state = intent
                        .getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
                if (null != state) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshIndicator();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked entries follow mode changes made through
        // the indicator buttons.
        MenuItem menuItem = menu.findItem(
                R.id.shuffle_mode
        );
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                // Only SEQUENTIAL counts as off; any other mode checks shuffle_mode_on.
                menuItem = subMenu.findItem(
                        (
                                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        )
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(
                R.id.repeat_mode
        );
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                int id;

                Playlist.RepeatMode mode = getRepeatMode();

                // A mode without its own entry falls back to the off entry.
                switch(mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                menuItem = subMenu.findItem(
                        id
                );
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled, the item is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem is captured here, so a progress start deferred by showRefreshIndicator
            // can replay as soon as the item exists.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;

            // Items not handled here go to the base class. The shuffle entries leave handled
            // false, so they are also passed on after the mode is set.
            switch (item.getItemId()) {
                case R.id.goto_current_track: {
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG
                    ).show();
                    handled = true;
                    break;
                }

                // Refresh saves the scroll and track position, then expands the playlist again
                // from the resource arrays.
                case R.id.refresh: {
                    savePlaybackState();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                case R.id.repeat_mode_all: {
                    // The repeat entries act only with a playlist loaded; otherwise they fall
                    // through to the base class.
                    if (null != playlist) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                null);
                        handled = true;
                    }
                    break;
                }

                case R.id.repeat_mode_off: {
                    if (null != playlist) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                }

                case R.id.repeat_mode_single: {
                    if (null != playlist) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                null);
                        handled = true;
                    }
                    break;
                }

                case R.id.share: {
                    String text = "";

                    // The share text comes from the service's now-playing text plus a shareable
                    // uri when a track is loaded, then from the local current item, and finally
                    // from listening_to with the app name. Example: text "Song" and a shareable
                    // item give listening_to around "Song", a space, then the uri.
                    if ((null != audioService) &&
                            (audioService.isTrackLoaded())) {
                        String titleText = audioService.getNowPlayingText();

                        // The no_track placeholder is never shared as a title.
                        if ((null != titleText) && (titleText.length() > 0) &&
                                !titleText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, titleText);
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if (null != item2) {
                            if (item2.isShareable()) {
                                if (text.length() > 0) {
                                    text += " ";
                                }

                                text += item2.uri;
                            }
                        }
                    } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                AppLabelHelper.getAppName(this, this.appLabelRes));
                    }


                    // A plain-text ACTION_SEND lets the user pick any app that accepts shared
                    // text.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);

                    handled = true;
                    break;
                }

                case R.id.shuffle_mode_off: {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            null);
                    break;
                }

                case R.id.shuffle_mode_on: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            null);
                    break;
                }

                case R.id.stop: {
                    // Sends the stop action when a service reference exists. The item counts as
                    // handled either way.
                    if (null != audioService) {
                        startService(
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                )
                        );
                    }
                    handled = true;
                    break;
                }
            }

            if (handled) {
            } else {
                handled = super.onOptionsItemSelected(item);
            }

            return handled;
        }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu. Each entry's item id is the row position and its group
        // selects the action, which onContextItemSelected reads back.
        if ((null != playlist) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item. A null item still gets a header and
                // the sound and share entries.
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in setAsSound.
            if (ringtoneMenuEnabled && isCellular()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group gives the action and the item id gives the row position. Position -1 or an
        // unknown group goes to the base class. The cache and playback groups are handled here as
        // well as the entries onTrackContextMenu adds.
        boolean handled = true;
        int groupId = item.getGroupId();
        int position = item.getItemId();

        if (-1 != position) {
            switch (groupId) {
                case RINGTONE_MENU_GROUP: {
                    if (ringtoneMenuEnabled) {
                        // The sound entries check the write-settings permission first. If it is
                        // held, they go straight to the storage check in startSetAsSound; if not,
                        // the confirmation dialog and settings screen come first, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            // Check file system permission
                            startSetAsSound(RINGTONE_MENU_GROUP, position);
                        } else {
                            requestWriteSettings(RINGTONE_MENU_GROUP, position);
                        }
                    }
                    break;
                }

                case NOTIFICATION_MENU_GROUP: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // Check file system permission
                            startSetAsSound(NOTIFICATION_MENU_GROUP, position);
                        } else {
                            requestWriteSettings(NOTIFICATION_MENU_GROUP, position);
                        }
                    }
                    break;
                }

                case ALARM_MENU_GROUP: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // Check file system permission
                            startSetAsSound(ALARM_MENU_GROUP, position);
                        } else {
                            requestWriteSettings(ALARM_MENU_GROUP, position);
                        }
                    }
                    break;
                }

                case SHARE_MENU_GROUP: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (null != playlist) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (null != shareItem) {
                                String description = buildNowPlayingText(shareItem);
                                // An item that yields no text is shared as listening_to with the
                                // app name.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppLabelHelper.getAppName(this, this.appLabelRes));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (null != sendIntent) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case TRACK_INFO_GROUP: {
                    if (null != playlist) {
                        // Stores the item and opens the progress dialog; onPrepareDialog for that
                        // dialog starts the metadata lookup.
                        AudioItem infoItem = playlist.getItem(position);
                        if (null != infoItem) {
                            boolean isStream = infoItem.trackType.isLiveStream();
                            trackInfoItem = infoItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                case CACHE_QUEUE_GROUP: {
                    if (null != playlist) {
                        AudioItem queueItem = playlist.getItem(position);

                        // Downloadable, non-live items go through the bound cache service, or
                        // through a DOWNLOAD intent with AUTOPLAY true when it is not bound. This
                        // queue variant passes true as the third startDownload argument.
                        if ((null != queueItem) && (queueItem.isDownloadable())) {
                            if (!queueItem.trackType.isLiveStream()) {
                                if (null != cacheService) {
                                    cacheService.startDownload(queueItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI",
                                            queueItem.uri
                                    );
                                    intent.putExtra(
                                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY",
                                            true
                                    );
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case CACHE_CURRENT_GROUP: {
                    if (null != playlist) {
                        AudioItem cacheItem = playlist.getItem(position);

                        // Same as the queue entry, but with false as the third startDownload
                        // argument and AUTOPLAY false in the fallback intent.
                        if ((null != cacheItem) && (cacheItem.isDownloadable())) {
                            if (!cacheItem.trackType.isLiveStream()) {
                                if (null != cacheService) {
                                    cacheService.startDownload(cacheItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI",
                                            cacheItem.uri
                                    );
                                    intent.putExtra(
                                            "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY",
                                            false
                                    );
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case CACHE_STOP_GROUP: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((null != playlist) && (null != cacheService)) {
                        AudioItem stopItem = playlist.getItem(position);
                        if (null != stopItem) {
                            cacheService.cancelDownload(stopItem.uri);
                        }
                    }
                    break;
                }

                case PLAY_GROUP:
                case PLAY_NOW_GROUP: {
                    // Play and play-now run the same action.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PAUSE_GROUP: {
                    if ((null != audioService) && (null != playlist)) {
                        // Pause acts only on the row the service is currently on, in this same
                        // playlist; other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            // Pause playback
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(
                                    new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    )
                            );
                        }
                    }
                    break;
                }

                case STOP_GROUP: {
                    if ((null != audioService) && (null != playlist)) {
                        // Stop follows the same row rule as pause.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            // Stop playback
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(
                                    new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    )
                            );
                        }
                    }
                    break;
                }

                case RESTART_GROUP: {
                    if ((null != audioService) && (null != playlist)) {
                        boolean refresh = false;
                        // For the current row, playback seeks to 0 and the row's cache progress is
                        // reset. For any other row, only the cache progress is reset, which needs
                        // the cache service. The list redraws only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                                // Restart playback
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (null != cacheService) {
                                    cacheService.setProgress(
                                            playlist.getUri(position),
                                            0
                                    );
                                }

                                refresh = true;
                        } else if (null != cacheService) {
                            cacheService.setProgress(
                                    playlist.getUri(position),
                                    0
                            );

                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CACHE_DELETE_GROUP: {
                    if (null != playlist) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (null != deleteItem) {
                            // Deletes through the bound cache service, or falls back to a DELETE
                            // intent carrying the uri.
                            if (null != cacheService) {
                                cacheService.deleteFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI",
                                        deleteItem.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills it
     * every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Progress dialog shown while metadata loads. removeDialog discards it, so the next showDialog
     * builds a fresh one.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * URL compared against by the remote metadata lookup; restored from saved state.
     */
    volatile String lastBadHtml;

    /**
     * Static, so all instances of this activity share one helper.
     */
    private static AndromoActivity.NavigationHelper parentChecker =
            new AndromoActivity.NavigationHelper();

    @Override
    public void onSaveInstanceState(Bundle b) {
        // Saves the track info dialog state and texts, the pending metadata item, the refresh
        // flags and the title, so onCreate can restore them after recreation.
        super.onSaveInstanceState(b);

        // trackInfoItem is non-null only while a lookup is pending, because showTrackInfo clears
        // it. onCreate treats a saved item as pending track info.
        if (null != trackInfoItem) {
            b.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Saved under "LastBad7Html", the same key that onCreate reads back.
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position can only be read from the live dialog while it is showing; otherwise
        // the bundle has no scroll entry and onCreate defaults it to 0.
        if (showingTrackInfo && (null != trackInfoView)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                b.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY
                );
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);

        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);

        b.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null)
                        ;

                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    // OK and cancel both clear showingTrackInfo, so a closed
                                    // dialog is not restored after recreation.
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        /* User clicked OK */
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        /* User clicked OK or back */
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info)
                );
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task, forgets the
                // item and removes the dialog. With no task stored, nothing happens.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (null != metadataTask) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section (artist, album, year, stream info, description) shows
        // its heading, divider line and text only when the text is non-empty, and hides all three
        // otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Skipped unless the dialog is meant to be showing, so a stale prepare call leaves
                // the old content in place.
                if (showingTrackInfo && (null != trackInfoView)) {
                    // Set title
                    TextView textView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.title_text
                            );
                    if (null != textView) {
                        // A null or empty title shows track_has_no_title instead of a blank line.
                        if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Set artist
                    View minitextView =
                            trackInfoView.findViewById(R.id.artist_heading)
                            ;
                    View miniview =
                            trackInfoView.findViewById(R.id.artist_line)
                            ;
                    textView = (TextView)trackInfoView.findViewById(
                            R.id.artist_text
                    );
                    if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.VISIBLE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.GONE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Set album
                    minitextView =
                            trackInfoView.findViewById(R.id.album_heading)
                            ;
                    miniview =
                            trackInfoView.findViewById(R.id.album_line)
                            ;
                    textView = (TextView)trackInfoView.findViewById(
                            R.id.album_text
                    );
                    if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.VISIBLE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.GONE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Set year
                    minitextView =
                            trackInfoView.findViewById(R.id.year_heading)
                            ;
                    miniview =
                            trackInfoView.findViewById(R.id.year_line)
                            ;
                    textView = (TextView)trackInfoView.findViewById(
                            R.id.year_text
                    );
                    if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.VISIBLE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.GONE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Set shoutcast description
                    minitextView =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_heading
                            );
                    miniview =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_line
                            );
                    textView = (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text
                    );
                    if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.VISIBLE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.GONE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Set description (must be last)
                    minitextView =
                            trackInfoView.findViewById(
                                    R.id.description_heading
                            );
                    miniview =
                            trackInfoView.findViewById(
                                    R.id.description_line
                            );
                    textView = (TextView)trackInfoView.findViewById(
                            R.id.description_text
                    );
                    if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.VISIBLE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(
                                            R.id.scrollview
                                    );
                            // The scroll is posted, so it runs after the new description text has
                            // been laid out.
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(
                                                0, trackInfoScrollY
                                        );
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != minitextView) {
                            minitextView.setVisibility(View.GONE);
                        }
                        if (null != miniview) {
                            miniview.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // Chooses the lookup: live streams use RemoteMetadataTask on the uri, asset items
                // are read through an AssetFileDescriptor, and other items go through
                // CachedFileMetadataTask. Every listener ends in showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                            // A stream whose uri equals lastBadHtml skips the network lookup and
                            // shows empty stream info.
                            if (isNewBadHtml(item.uri)) {
                                trackInfoItem = item;

                                MetadataCallbackListener infoListener =
                                        new MetadataCallbackListener() {
                                            @Override
                                            public final void onMetadataRetrieved(String html,
                                                    ShoutcastInfo metadata
                                            ) {
                                                // A non-null html result becomes lastBadHtml, the
                                                // value that isNewBadHtml compares uris against.
                                                if (null != html) {
                                                    lastBadHtml = html;
                                                }
                                                metadataTask = null;
                                                showTrackInfo(item, metadata, null);
                                            }
                                        };
                                    // Read the stream metadata
                                    RemoteMetadataTask remoteTask =
                                            new RemoteMetadataTask(infoListener);
                                    // Stored before execute, so cancelling the progress dialog can
                                    // reach the task.
                                    metadataTask = remoteTask;
                                    String[] param = {item.uri};
                                    remoteTask.execute(param);
                            } else {
                                showTrackInfo(item, ShoutcastInfo.empty(), null);
                            }
                    } else {
                        trackInfoItem = item;

                        TrackInfoListener infoListener =
                                new TrackInfoListener() {
                                    @Override
                                    public final void onTrackInfo(
                                            TrackInfo metadata
                                    ) {
                                        metadataTask = null;
                                        showTrackInfo(item, ShoutcastInfo.empty(), metadata);
                                    }
                                };

                            if (item.isAsset()) {
                                // Scan the asset file
                                AssetMetadataTask assetTask =
                                        new AssetMetadataTask(infoListener);
                                // Stored before the file is opened, so cancelling the dialog can
                                // reach the task.
                                metadataTask = assetTask;

                                try {
                                    String fileName = item.uri;
                                    // Example: folder "tracks" and uri "a.mp3" open
                                    // "tracks/a.mp3". A null or empty folder opens the uri on its
                                    // own.
                                    String playlistFolder = playlist != null ? playlist.folder : null;
                                    String trackFile = null;
                                    if ((null == playlistFolder) ||
                                            ("".equals(playlistFolder))) {
                                        trackFile = fileName;
                                    } else {
                                        trackFile = playlistFolder + "/" + fileName;
                                    }
                                    AssetFileDescriptor afd =
                                            getAssets().openFd(trackFile);

                                    assetTask.execute(new AssetFileDescriptor[] {afd});
                                } catch (IOException e) {
                                    // When the asset cannot be opened, the task and item are
                                    // dropped and the dialog removal is posted to the handler, so
                                    // it runs after this prepare call returns.
                                    e.printStackTrace();
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    if (null != handler) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                    }
                                                }
                                        );
                                    }
                                }
                            } else {
                                // Scan the cached file
                                CachedFileMetadataTask cachedTask =
                                        new CachedFileMetadataTask(infoListener);
                                metadataTask = cachedTask;

                                String[] param = {item.uri};
                                cachedTask.execute(param);
                            }
                    }
                } else {
                        // With no item to look up, the progress dialog is removed on the handler's
                        // next turn.
                        if (null != handler) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    }
                            );
                        }
                }
                break;
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
        // Clearing trackInfoItem first means a recreation after this point does not restart the
        // lookup.
        metadataTask = null;
        trackInfoItem = null;

        if (null != handler) {
            // The dialog swap is posted to the handler, so it runs on the main thread whichever
            // thread the metadata callback used.
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(
                                    GETTING_TRACK_INFO_DIALOG
                            );

                            // The check compares references with ShoutcastInfo.empty(). A
                            // non-empty info with a stream title gives the item title, two line
                            // separators, then the stream title.
                            if ((null == info) ||
                                    (info == ShoutcastInfo.empty())) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                // The stream text has five lines: online or offline (a non-zero
                                // streamStatus means online), current and unique listeners, peak,
                                // maximum and bitrate, joined with the system line separator.
                                String line_separator =
                                        System.getProperty("line.separator");
                                if (info.getStreamTitle().length() > 0) {
                                    trackInfoTitle =
                                            item.title + line_separator +
                                                    line_separator + info.getStreamTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Info from ice-* headers
                                trackInfoShoutcast =
                                        (
                                                (
                                                        (
                                                                0 != info.streamStatus)
                                                )
                                                        ? getString(R.string.metadata_status_online)
                                                        : getString(
                                                        R.string.metadata_status_offline
                                                )) +
                                        line_separator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners
                                        ) +
                                        line_separator +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners
                                        ) +
                                        line_separator +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners
                                        ) +
                                        line_separator +
                                        getString(
                                                R.string.metadata_bitrate,
                                                info.bitrate
                                        );
                            }
                            // Tags come only from the file-based lookups; streams get empty
                            // artist, album and year.
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoDescription = item.description;
                            // A newly filled dialog starts scrolled to the top.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);

                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls stub and wires the button clicks to onClick. It then sets up the
        // list, restores the saved dialog and title state, and picks the playlist source: the
        // manager service for expandable lists, or the resource arrays otherwise.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio301842_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so an already set value is kept.
        if (-1 == appLabelRes) {
            appLabelRes = AppLabelHelper.getThemeId(this);
        }

        boolean trackInfoPending;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item or an open dialog counts as track info in progress; the playlist is
            // then loaded with a maximum age of 0.
            trackInfoPending = (null != trackInfoItem) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Starts false on each creation; the service connection and updateAdapter act only when it
        // is set.
        refreshPending = false;

        // The manager is not loading a playlist: an expandable one is loaded or expanded by the
        // manager service, otherwise one is built here from the track resource arrays.
        if (!Audio301842_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio301842_track_types,
                    R.array.Audio301842_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start asks for a saved file at most 86400000 ms (24 hours) old.
                // While track info is pending, the maximum age is 0.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio301842/playlist_785340_592877_301842";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio301842_track_files,
                        R.array.Audio301842_track_titles,
                        R.array.Audio301842_track_descriptions,
                        R.array.Audio301842_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityName = getClass().getName();
                // A non-expandable list is built here and shown at once through updateAdapter,
                // without a round trip to the manager.
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the playlist and only
            // the flags are set here. A recreated activity keeps the flags restored from the
            // bundle instead.
            if (null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio301842_track_types,
                        R.array.Audio301842_track_files);
            }

            if (Audio301842_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads ads into the contentAdLayout container.
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a changed preference applies when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind our playback service
        if (!audioServiceBound && !bindRequested) {
            // bindRequested is set before binding, so the check above holds while the connection
            // is still pending and a second onStart does not bind twice.
            bindRequested = true;

            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // Register app broadcast receivers
        if (null == audioServiceReceiver) {
            IntentFilter iFilter = new IntentFilter(
                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED"
            );
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR");
            // The default category is added to each filter alongside its actions.
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // Each receiver is registered only when its field is null, and onStop nulls the field
            // after unregistering it, so registrations stay paired.
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter iFilter = new IntentFilter(
                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET"
            );
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (null != ringtoneReceiver) {
                registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter iFilter = new IntentFilter(
                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301842.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver) {
                registerReceiver(playlistReceiver, iFilter);
            }
        }

        // If no service reference exists yet, this disables the bar; onServiceConnected refreshes
        // it again once bound.
        refreshSeekBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from stopped, an expandable list is rebuilt according to the manager's status:
        // EXPANDED expands again from resources, and SAVED reloads the file with a 24-hour maximum
        // age. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // Get playlist status and load it or expand
            PlaylistStatus status = Audio301842_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll and track position every time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out on stop unless the manager reports a save already
        // in progress.
        if (playlistExpandable && !Audio301842_PlaylistManager.isSaving(this)) {
            // Save playlist contents
            savePlaylistFile();
        }

        // The blink starts again in onServiceConnected when the service is bound and paused.
        if (null != blinkTimer) {
            // The blink starts again only through onServiceConnected or the Paused broadcast.
            blinkTimer.stop();
        }

        if (null != cacheRefreshTask) {
            // cancel(true) lets the background scan stop between tracks, since it checks
            // isCancelled on each step.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // unbindService also runs when a bind was only requested, because the connection is
        // registered from the bindService call onward.
        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so the next refresh looks them up again.
        trackTitleView = null;

        seekBar = null;

        // Hides the indicator and clears any deferred start; onRestart or a later expansion shows
        // it again.
        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running metadata task is cancelled, so its callback does not reach a destroyed
        // activity's dialogs.
        if (null != metadataTask) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        // audioService is dropped only here, so between onStop and onDestroy it can still point at
        // the last bound service.
        audioService = null;

    }
    private int lastRotation =
            -1;

    @Override
    protected void onToolbarSwatchReady(int response, int swatchColor) {
        // A response of -1 means no color: the controls keep their background, but applyColors
        // still runs with the swatch.
        if (-1 != response) {
            toolbarColor = response;

            LinearLayout layout =
                    (LinearLayout)this.findViewById(R.id.music_controls);

            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (null != view) {

            // Play hands the local playlist to the service and plays its current index. Prev and
            // next go to the service when it plays this playlist; otherwise they only move the
            // local index and redraw.
            switch (view.getId()) {
                case R.id.play: {
                    if (null != audioService) {
                        // Play installs our playlist on the service every time, even when the
                        // service was playing another one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent =
                                new Intent(
                                        audioService
                                                .getPlayAction(),
                                        null,
                                        Audio301842.this,
                                        audioService
                                                .getClass()
                                );
                        // Without a playlist, the index sent is 0.
                        intent.putExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX",
                                playlist != null ? playlist
                                        .getCurrentIndex() : 0
                        );
                        intent.putExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE",
                                0
                        );
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (null != audioService) {
                        startService(
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        Audio301842.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                }

                case R.id.stop: {
                    if (null != audioService) {
                        startService(
                                new Intent(audioService.getStopAction(),
                                        null,
                                        Audio301842.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                }

                case R.id.prev: {
                    if (isPlaybackActive()) {
                        startService(
                                new Intent(audioService.getPreviousAction(),
                                        null,
                                        Audio301842.this,
                                        audioService.getClass()
                                )
                        );
                    } else {
                        if (null != playlist) {
                            // Without active playback, prev and next only move the selection in
                            // the local list; nothing is played.
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    Audio301842.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlaybackActive()) {
                        startService(
                                new Intent(audioService.getNextAction(),
                                        null,
                                        Audio301842.this,
                                        audioService.getClass()
                                )
                        );
                    } else {
                        if (null != playlist) {
                            playlist.next(
                                    Playlist.AdvanceReason.MANUAL
                            );

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            Toast.makeText(
                                    Audio301842.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                    // shuffle off.
                    if (Playlist.ShuffleMode.SEQUENTIAL == mode) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(
                                        R.string.audio_shuffle_is_on
                                ));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(
                                        R.string.audio_shuffle_is_off
                                ));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();

                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                    // showing a toast with the new mode each time.
                    switch(mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(
                                            R.string.repeating_current_song
                                    ));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(
                                            R.string.repeating_all_songs
                                    ));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(
                                            R.string.repeat_is_off
                                    ));
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

            }
        }
    }
}
