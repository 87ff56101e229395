/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, shuffle and repeat choices to a bound AudioService, while
 * AudioCacheService records which tracks have downloaded copies. onStart binds the playback
 * service and registers three broadcast receivers; their callbacks rebuild the list, move the seek
 * bar and swap the play and pause buttons, and onStop unbinds and unregisters them. When
 * Playlist.isExpandable says so, the list comes from Audio301839_PlaylistManager through LOAD and
 * EXPAND intents whose results arrive as broadcasts and reach the service through
 * syncServicePlaylist; otherwise it is built from resource arrays at once. Per-track context menu
 * actions cover a track-information dialog, caching, setting a ringtone behind two permission
 * checks, and sharing.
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
 * The activity is its own click listener for the transport buttons and its own track-selection and
 * context-menu listener for the PlaylistAdapter rows. It holds the service references, playlist
 * and dialog text as fields shared by the callbacks below.
 */
public class Audio301839 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so one helper is shared by every instance; it is only used by isParentReachable with
     * the "material" key.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last text written through setTrackTitle. It is saved in the bundle, restored in onCreate,
     * and compared with R.string.no_track by the service receiver to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private static boolean firstLaunch = true;

    /**
     * Replaced in onStart from PodcastPreferences, so this initial STREAM value only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheHelper cacheHelper;
    /**
     * Set and cleared by cacheConnection; cacheService itself is what the code null-checks before
     * use.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Set only in cacheConnection.onServiceConnected. Every caller checks it for null and, where
     * an action must still happen, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A running reconciliation task; onStop cancels it and drops the reference, so it never
     * outlives a visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The activity's copy of the playlist. After binding it can become the very object the service
     * holds, which is why shuffle and repeat changes are written to both.
     */
    private Playlist playlist;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * restored from the bundle across rotation.
     */
    private boolean needsRefresh;
    /**
     * Records that the refresh progress was requested while the menu item did not yet exist;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * onCreate always sets this false. When something sets it true, the next refreshTrackList or
     * service connection starts track 0 and clears it again.
     */
    private boolean refreshPending;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause, so it is only true
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;
    /**
     * Root of the track-information dialog, inflated once in onCreateDialog. It is read by
     * onPrepareDialog to fill the sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the information dialog. It is saved across recreation and applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the text of the information dialog so it can be rebuilt after
     * recreation without fetching the metadata again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The stream url whose status page last failed to load. It is volatile so that a write from
     * whichever thread runs the metadata callback is seen when isNewHtml later reads it.
     */
    volatile String lastHtml;
    /**
     * True while the information dialog is meant to be on screen. Its buttons clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The track whose information is being fetched. onContextItemSelected sets it before showing
     * the progress dialog, onPrepareDialog reads it to pick a task, and every finish or error path
     * clears it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    private int toolbarColor;

    /**
     * Static helper taking the activity explicitly so the background CacheSyncTask can call it. It
     * returns true only when the cache service is bound, the uri is non-empty, and a file exists
     * at the path the service maps that uri to.
     */
    private static boolean isCachedFile(Audio301839 activity, String uri) {
        return (activity.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * Builds the analytics action name; for "Audio" it yields "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to the user-facing label used in error toasts. Callers pass only
     * the three types handled here; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Treats a missing TelephonyManager as having telephony, so only a device that reports phone
     * type 0 (PHONE_TYPE_NONE) counts as lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
    }

    /**
     * Builds share text for a track. With a title, it appends whichever of artist, album and year
     * exist inside parentheses, comma separated, then the uri when the item is shareable; without
     * a title it uses the bare uri. Example: title "Song", artist "A", no album, year "2001" gives
     * "Song (A, 2001)", which is wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            // Only a non-empty title takes the decorated path; artist, album and the shareable uri
            // are ignored otherwise.
            if ((text != null) && (text.length() > 0)) {
                boolean hasArtist;
                String artist = item.artist;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                String album = item.album;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }

                boolean hasYear;
                String year = item.year;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }

                // Parentheses are added only when at least one of the three fields is present.
                // Title "T" with only album "B" becomes "T (B)", and a title alone stays "T".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // A shareable item gets its uri after a space, e.g. "T (B) " followed by the uri.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else {
                // A track with no title is described by its uri alone. An item with neither title
                // nor uri yields "", which makes the method return "".
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        // An empty description returns "" rather than a bare R.string.listening_to, so callers can
        // test the length and substitute the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAge in
     * milliseconds. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist. onCreate passes 0 or
     * 86400000; onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.action.LOAD", null, this, Audio301839_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", "Audio301839_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the metadata task callbacks. The dialog work is posted to the handler, so the
     * views are touched from the thread the handler was created on.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo, final TrackInfo tags) {
        // Both fields are cleared before posting, so a cancel of the progress dialog arriving in
        // between finds no task to cancel.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable()
            {

                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one on the next request.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // A reference inequality against ShoutcastInfo.empty() decides whether stream
                    // details exist; local files and the repeat-failure path pass that empty value
                    // and fall to the else branch.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        // The stream title goes under the item title after a blank line, e.g. item
                        // "Radio" and stream "Now" give "Radio", an empty line, then "Now".
                        if (shoutcastInfo.getStreamTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + shoutcastInfo.getStreamTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        String status = "";
                        // A nonzero streamStatus is shown as online and zero as offline.
                        if (shoutcastInfo.streamStatus != 0) {
                            status = status + getString(R.string.metadata_status_online);
                        }
                        else {
                            status = status + getString(R.string.metadata_status_offline);
                        }

                        // The details block holds five lines: status, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        String streamDetails = status + newline;
                        streamDetails += getString(R.string.metadata_current_listeners,
                        Integer.valueOf(shoutcastInfo.currentListeners),
                        Integer.valueOf(shoutcastInfo.uniqueListeners)) + newline;
                        streamDetails += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(shoutcastInfo.peakListeners)) + newline;

                        streamDetails += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(shoutcastInfo.maxListeners)) + newline;

                        streamDetails += getString(R.string.metadata_bitrate,
                                Integer.valueOf(shoutcastInfo.bitrate));

                        trackShoutcast = streamDetails;
                    }
                    else {
                        // Without stream details the stream section is cleared, so onPrepareDialog
                        // hides it.
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year come from a file's tags; without them they are cleared, so
                    // their sections stay hidden in onPrepareDialog.
                    trackArtist = tags != null ? tags.artist : "";
                    trackAlbum = tags != null ? tags.album : "";
                    trackYear = tags != null ? tags.year : "";
                    // The description comes from the playlist item rather than from tags, so it is
                    // shown even when no tags were read.
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into the
                    // views; showingTrackInfo must be true by then or nothing is filled.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last failed stream url. onPrepareDialog uses it to
     * skip a network fetch that failed before.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && (!uri.equals(this.lastHtml));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true; from API
     * 23 on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Second permission stage for setting a sound, reached after canWriteSettings holds. It stores
     * the menu id and track in the pending fields so onRequestPermissionsResult can finish the
     * job, then either runs setItemAsSound at once or asks for WRITE_EXTERNAL_STORAGE with the
     * menu id as request code.
     */
    private void runWithStoragePermission(int id, int trackIndex) {
        pendingRequestCode = id;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When storage access is already granted the request is skipped and the else branch runs
        // the action immediately.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the user denied before, a rationale dialog is shown first and the system request
            // is made only after OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds id here, so the result
                                        // returns to onRequestPermissionsResult under the same
                                        // menu constant.
                                        ActivityCompat.requestPermissions(Audio301839.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale drops the pending
                                        // action, so a later grant cannot set a sound the user
                                        // gave up on.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The menu constant doubles as the request code, which is what
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        } else {
            // Only the three sound menu ids do anything here; any other id just clears the pending
            // state.
            switch(id) {
                case MENU_SET_RINGTONE:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_SET_NOTIFICATION_SOUND:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_SET_ALARM_SOUND:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes a storage request made by runWithStoragePermission. An empty grantResults array,
     * as after an interrupted request, counts as a denial. Request codes other than the three
     * sound ids go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case MENU_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the system write-settings screen is the only result handled here. If the
     * grant now holds and an action is still pending, it moves on to the storage-permission stage;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_SETTINGS) {
            if(canWriteSettings()) {
                // The pending fields can be -1 if the action was cleared meanwhile, in which case
                // nothing resumes.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is always called, so results for other request codes still reach the base
        // activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Background task that reconciles the cache service's per-uri records with the files on disk
     * and with what the playback service is doing. It returns whether any record changed so the
     * list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read without a null check in both callbacks, so it must be assigned before execute.
         */
        Audio301839 activity;

        /**
         * Runs off the main thread. Without a playlist or a bound cache service it changes nothing
         * and returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                // Both preferences are read once before the loop, so a change during the pass does
                // not affect it.
                boolean cacheAvailable = CachePreferences.isCacheAvailable();
                boolean resumeQueue = CachePreferences.resumeInterruptedQueue();
                if (this.activity.audioService != null) {
                    // Only when the service holds this same playlist can its current item be
                    // matched. Otherwise an empty placeholder is used, so isSameTrack never
                    // matches.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Example: the service holds this playlist and plays item 3. currentItem is
                    // item 3, so only index 3 gets its status from the service below, while a
                    // stale PLAYING or STREAMING on any other index is reset to STOPPED.
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    // The loop checks isCancelled on every pass, so onStop's cancel ends it within
                    // one item.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);
                            // Only uris the cache service already knows are reconciled; unknown
                            // uris get no record created.
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cached flag is cleared when the cache is unavailable or when
                                // the file has gone, so rows stop claiming a local copy.
                                if (cacheItem.cached && !(cacheAvailable && isCachedFile(this.activity, uri))) {
                                    this.activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download is restarted only when the preference to
                                // resume interrupted queues is on, and only for downloadable,
                                // non-live items, with the same arguments as the cache-only menu
                                // action.
                                if ((resumeQueue) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                                        this.activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (
                                        ((!samePlaylist) || (!sameTrack)))) {
                                    // A PLAYING or STREAMING status left on an item the service is
                                    // not playing is turned back to STOPPED.
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }

                            // The service's current item is marked from the service's own state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if ((samePlaylist) && (sameTrack)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no playback service bound, only stale cached flags are corrected;
                    // states are left alone.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && (!isCancelled()); index ++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if ((this.activity.cacheService.containsItem(uri)) && (this.activity.cacheService.getItem(uri).cached)
                                    && !(cacheAvailable && isCachedFile(this.activity, uri))) {
                                this.activity.cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // A Boolean object is returned because the task is declared with raw AsyncTask types.
            return new Boolean(changed);
        }

        /**
         * Nothing to undo on cancel, since changes already made to the cache records stay valid.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The adapter is told to redraw only when something changed and
         * the task was not cancelled, so a cancelled pass never touches the views.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tints the shuffle indicator. SHUFFLE uses the theme color and keeps the current drawable;
     * SEQUENTIAL and any other mode reload the shuffle drawable and use the dimmer icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the indicator and the stored preference, then shows the message. Passing null or an empty
     * message skips the toast, as the options menu does.
     */
    @SuppressWarnings("static-access")
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list is shuffled first so the service list can be compared with it below.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }

        // The service may hold a different playlist; that one also takes the mode.
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }

        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the activity's
                // newly shuffled list. When both are one object, as after onServiceConnected
                // adopts the service list, this prevents a second shuffle.
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = list.isSameOrder(playlist);
                }
                if (!sameOrder) {
                    list.shuffle();
                }
            }
        }

        // The icon and stored preference are updated even when neither playlist exists, so the
        // choice applies to the next playlist built.
        updateShuffleIcon(mode);
        // The same named preferences file is read by getShuffleMode and getRepeatMode, so the
        // stored mode overrides whatever a loaded playlist carries.
        SharedPreferences preferences = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the value is on disk before the toast and before
                // any later read.
                editor.commit();
            }
        }


        // Shown through showToast, which replaces the text of one shared Toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Picks drawable and tint for the repeat indicator: OFF shows the plain repeat drawable in the
     * icon color, ONE_TRACK the repeat-one drawable in the theme color, and ALL_TRACKS the plain
     * drawable in the theme color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, redraws the indicator,
     * stores the mode name, and shows the message when one is given.
     */
    @SuppressWarnings("static-access")
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told through setRepeatMode rather than by writing its playlist, unlike
        // setShuffleMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored name wins: getString never returns null here because OFF is its default, so the
     * playlist and service fallbacks only apply when the preferences object is null. An unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order is the activity playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {

                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as default. With nothing stored it returns
     * SEQUENTIAL even if the loaded playlist was shuffled.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the list scroll position in the activity's private preferences, together with the
     * playlist's player state and current index when a playlist exists. refreshTrackList reads the
     * position back to scroll to it.
     */
    @SuppressWarnings("static-access")
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            // Example: if rows 4 to 9 are fully visible, 4 is stored. When no row is fully visible
            // the call returns -1, which is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // getPreferences(0) is the activity-private file, separate from the named file that
            // holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds this same playlist. Buttons, the seek bar and
     * service broadcasts use it to ignore playback of other playlists.
     */
    @SuppressWarnings("static-access")
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * One Toast is created lazily and reused, so rapid messages replace each other instead of
     * queueing. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service holds this playlist, so playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if ((playing) && (isPlayingPlaylist())) {
            showPause = true;
        }

        // Both buttons are looked up lazily and cached in fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppLabelHelper.getThemeId, and the share
     * fallback passes it to getAppName.
     */
    int accentColor = -1;
    /**
     * -1 in these two fields means no sound action is waiting for a permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags gate the matching context-menu entries and actions; the constructor sets the
     * first three to true again.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * Controls whether the share item stays in the options menu as a toolbar action or is removed.
     */
    private boolean showShareAction = true;
    private Toast toast = null;

    /**
     * Initial colors used until applyThemeColors runs in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int themeColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Row-tap callback from PlaylistAdapter. Negative indexes are ignored, and any other index
     * starts that track through playTrack.
     */
    @SuppressWarnings("static-access")
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            String eventAction = getEventName();
            String eventLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound, after
     * checking storage, the index and the track type. Example: on a device without telephony a
     * ringtone request only shows R.string.unable_to_set_ringtone_on_wifi, while notification and
     * alarm requests still start the service.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the sound type's label goes into the error
        // toast.
        if ("mounted".equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and gives the could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony()) {
                        // Without telephony only the ringtone type is refused.
                        if (soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item, the playlist folder and the sound
                            // type; its result comes back as RINGTONE_SET or ERROR to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra(
                                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                    else {
                        // With telephony every sound type is passed to the service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                }
                else {
                    // Shown when the index is out of range or the playlist returns no item.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                // No playlist has been built or loaded yet.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Shown when external storage is not mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row index, which is how onContextItemSelected recovers both. Invalid indexes or
     * a missing playlist leave the menu empty.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // Guards against the adapter reporting a row the playlist no longer has.
        if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The information entry is offered only when the item exists, since
                // onContextItemSelected needs it to start a fetch.
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Groups 1 to 4 match MENU_SET_RINGTONE, MENU_SET_NOTIFICATION_SOUND,
            // MENU_SET_ALARM_SOUND and MENU_SHARE. The ringtone entry also requires telephony,
            // matching the refusal in setItemAsSound.
            if ((this.canSetRingtone) && (hasTelephony())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a row action by group id, taking the track index from the item id. Groups not
     * listed go to the superclass, and an item id of -1 also does, since it carries no track.
     */
    @SuppressWarnings("static-access")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        // Only the start-over branch sets this to false; it then decides whether the list is
        // redrawn.
        boolean progressReset = true;
        switch (item.getGroupId()) {
            // The item is stored in pendingItem before showDialog, because onPrepareDialog reads
            // it to choose which metadata task to start.
            case MENU_TRACK_INFO :
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;

            // Downloads a track and plays it when done. With the cache service bound this is a
            // direct call; otherwise an intent to AudioCacheService with AUTOPLAY true does the
            // same. Live streams and non-downloadable items are skipped.
            case MENU_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        if ((audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            String eventAction = getEventName();
                            String eventLabel = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Same as MENU_CACHE but with AUTOPLAY false, so the track is only stored.
            case MENU_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        if ((audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; there is no intent fallback.
            case MENU_CANCEL_CACHE:
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play entries start the chosen index through playTrack.
            case MENU_PLAY:
                playTrack(item.getItemId());
                String playEventAction = getEventName();
                String playEventLabel = getActivityTitleForAnalytics();

                break;

            case MENU_PLAY_FROM_QUEUE:
                playTrack(item.getItemId());
                String queueEventAction = getEventName();
                String queueEventLabel = getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track in this
            // playlist; the row index alone never pauses another playlist.
            case MENU_PAUSE:
                if ((this.audioService != null)
                    && (this.playlist != null)
                    && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                    && (this.playlist.isCurrentIndex(item.getItemId()))) {
                    // retryCount and autoplay are reset before every manual command to the
                    // service, as in playTrack.
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    startService(pauseIntent);
                }

                break;

            // Stop uses the same guard as pause: this playlist must be in the service and the row
            // must be its current track.
            case MENU_STOP:
                if ((this.audioService != null)
                    && (this.playlist != null)
                    && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                    && (this.playlist.isCurrentIndex(item.getItemId()))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(stopIntent);
                }

                break;

            // Start-over resets progress in one of two ways: the current track is seeked to 0 and
            // its stored progress cleared, while any other track only has its stored progress
            // cleared, which needs the cache service. Without the cache service the second case
            // changes nothing and the list is not redrawn.
            case MENU_START_OVER:
                if ((this.audioService != null)
                    && (this.playlist != null)) {
                    progressReset = false;
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(item.getItemId()))) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(item.getItemId()), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.cacheService != null) {
                        // Resets stored progress only, because this track is not the one playing.
                        this.cacheService.setProgress(this.playlist.getUri(item.getItemId()), 0);
                        progressReset = true;
                    }

                    // recyclerView is dereferenced without a check; onCreate sets it.
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded copy directly through the cache service, or through a DELETE
            // intent when it is not bound.
            case MENU_UNCACHE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Setting a sound goes through two permission stages: the write-settings grant first,
            // then storage access in runWithStoragePermission. The menu id and track index travel
            // with each stage so the action can resume.
            case MENU_SET_RINGTONE:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(MENU_SET_RINGTONE, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, item.getItemId());
                    }
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(MENU_SET_NOTIFICATION_SOUND, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, item.getItemId());
                    }
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(MENU_SET_ALARM_SOUND, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, item.getItemId());
                    }
                }
                break;
            // Shares a description of the chosen row as plain text. When describeTrack yields
            // nothing, the app name in R.string.listening_to is used instead.
            case MENU_SHARE:
                if (this.canShare) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabelHelper.getAppName(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Failure paths leave shareIntent null and have already shown a toast, so no
                    // chooser opens.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);

        }
        // Every group handled above reports the event as consumed, whether or not its action ran.
        return true;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. refreshItem is
     * cached so showRefreshAction and hideRefreshAction can expand or collapse it later.
     */
    @SuppressWarnings("static-access")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is promoted to the toolbar with a share icon.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Expandable playlists keep the refresh item. A progress request made before the menu
        // existed is replayed here.
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshAction();
            }
        }
        else {
            // Clearing refreshItem makes later showRefreshAction calls only set progressPending.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload takes the inflater and a false flag; its return value becomes
        // this method's.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar and overflow choices. Repeat choices count as handled only when a playlist
     * exists; unhandled items, including the shuffle choices, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop is sent whenever the service is bound, even if it holds another playlist.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;

            // These three repeat choices do nothing until a playlist exists.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Refresh stores the scroll position first, so refreshTrackList can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:

                savePlaybackPosition();
                expandPlaylist();
                String eventAction = getEventName();


                String eventLabel = getActivityTitleForAnalytics();
                handled = true;
                break;


            // Builds share text from the service when it has a track loaded: the now-playing text
            // in R.string.listening_to, plus the current uri when shareable. Otherwise it
            // describes the playlist's current item, and if that yields nothing it falls back to
            // the app name.
            case R.id.share:
                String shareText = "";
                if ((this.audioService != null)  && (this.audioService.isTrackLoaded())) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // Now-playing text equal to R.string.no_track is not shared.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // Example: now playing "Song" and a shareable uri give the listening_to text
                    // for "Song", a space, then the uri.
                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }

                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Used when no track is loaded but the playlist has a current index.
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }

                // Every path gets some text, so the share chooser always opens.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabelHelper.getAppName(this, this.accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle choices are not marked handled, so they also reach the superclass after
            // taking effect.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        // Items left with handled false, such as the shuffle choices, are also passed to super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item that matches the stored shuffle and repeat modes each time the menu
     * opens, so outside changes, such as the indicator buttons, show up.
     */
    @SuppressWarnings("static-access")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        int checkedId;
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the on item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    // OFF and any unlisted mode check the off item.
                    default:

                        checkedId = R.id.repeat_mode_off;
                        break;

                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position and player state whenever the activity leaves the foreground.
     */
    @SuppressWarnings("static-access")
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        // Cleared here so it stays true only from a retain request until the next pause.
        this.retainingInstance = false;
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog shown while metadata loads,
     * and the track-information dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears pendingItem.
                // With no task, as when showTrackInfo has already cleared it, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_SHOW_TRACK_INFO:

                // Inflated without a parent because the AlertDialog hosts it; the field keeps it
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Both OK and cancel clear showingTrackInfo, so the dialog is not rebuilt
                    // after the next rotation.
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
        }

    }

    /**
     * Runs before each showing of a managed dialog. For the information dialog it copies the
     * stored strings into the views and hides empty sections; for the progress dialog it starts
     * the right metadata task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem item;
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // When the flag is false the views keep whatever they showed last.
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows R.string.track_has_no_title.
                        if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
                            titleText.setText(this.trackTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a divider line and a text view, shown or hidden
                    // together depending on whether its string is non-empty. Missing views are
                    // skipped.
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album section, with the same show-or-hide rule as artist.
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);


                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);


                        if (albumText != null) {
                            albumText.setText(this.trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);

                    }

                    // Year section, with the same rule.
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(this.trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);

                    }

                    // Stream details section; it is empty for local files, so it is hidden for
                    // them.
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);

                    }

                    // Description section. The saved scroll offset is only reapplied when a
                    // description is shown.
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after layout; scrolling before the content
                            // is measured would have no effect.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                        }


                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);

                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Example: a live stream whose url failed last time skips the fetch and shows the
            // dialog with empty stream details; a new stream url starts RemoteMetadataTask; a
            // local asset starts AssetMetadataTask; any other file starts CachedFileMetadataTask.
            item = this.pendingItem;
            if (item != null) {
                // Live streams read metadata from the stream's status page; files read tags.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // The callback reports either a failed url or the parsed info. The item is
                        // captured as a final local, so later changes to pendingItem do not affect
                        // which track is shown.
                        MetadataCallbackListener metadataListener = new MetadataCallbackListener() {
                            @Override
                            public final void onMetadataRetrieved(String failedUrl, ShoutcastInfo shoutcastInfo) {
                                // A non-null string is the stream url whose status page could not
                                // be read: it is kept in lastHtml, so the next request for it
                                // shows the dialog without fetching again.
                                if (failedUrl != null) {
                                    lastHtml = failedUrl;
                                    onError();
                                    return;
                                }
                                showTrackInfo(item, shoutcastInfo, null);
                            }

                            // Failure clears the task state and posts removal of the progress
                            // dialog plus a no-information toast.
                            public final void onError() {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Audio301839.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                            }
                        };

                        // The task is kept in trackInfoTask so the dialog's cancel or onDestroy
                        // can stop it.
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(metadataListener);
                        this.trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[] { item.uri });
                    }

                    else {
                        // A repeat request for a url that failed before shows the dialog without
                        // stream details.
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }

                }
                else {
                    this.pendingItem = item;

                    // Shared by the asset and cached-file tasks; a null result is treated as an
                    // error.
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // No tags means the file could not be read.
                            if (trackInfo == null) {
                                onError();
                                return;
                            }
                            showTrackInfo(item, ShoutcastInfo.empty(), trackInfo);
                        }

                        // Same cleanup as the stream error path.
                        public final void onError() {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio301839.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    };

                    // Assets are opened through the AssetManager. The playlist folder is prefixed
                    // when set, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            String assetPath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task never runs, so the same
                            // cleanup as onError happens here.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio301839.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any non-asset file is read through CachedFileMetadataTask with the item
                        // uri.
                        CachedFileMetadataTask cachedFileMetadataTask = new CachedFileMetadataTask(trackInfoListener);
                        trackInfoTask = cachedFileMetadataTask;
                        cachedFileMetadataTask.execute(new String[] {item.uri});
                    }
                }
            }
            else if (handler != null) {
                // No pending item, for example after recreation with nothing in the bundle, closes
                // the progress dialog with the no-information toast.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio301839.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    /**
     * Saves the dialog state and the refresh flags so onCreate can rebuild them after recreation.
     * pendingItem is stored only when present, since onCreate uses its presence to force a fresh
     * playlist load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(BUNDLE_PENDING_ITEM, this.pendingItem);
        }

        // Saved so a failed stream url is still skipped after rotation.
        outState.putString(BUNDLE_LAST_HTML, lastHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the previous value stays unsaved.
        if ((showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        // All six strings are saved even when no dialog is showing; null values restore as null.
        outState.putString(BUNDLE_TRACK_INFO_TITLE, this.trackTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, this.trackAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, this.trackArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, this.trackYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, this.trackShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, this.trackDescription);
        // These three flags restore the refresh action and the playlist-source choice in onCreate.
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, this.needsRefresh);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Cached references set lazily by updatePlayPauseButtons and onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Answers through the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Only defers to the superclass; restoring happens in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Records the retain request before returning whatever the superclass retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Context-menu group ids. They double as action selectors in onContextItemSelected.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE = 11;
    private static final int MENU_CACHE_ONLY = 12;
    private static final int MENU_CANCEL_CACHE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_FROM_QUEUE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_START_OVER = 18;

    /**
     * Values 1 to 4 match the literal group ids used in onTrackContextMenu; the first three also
     * serve as permission request codes.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_UNCACHE = 19;

    /**
     * Keys in the activity-private preferences written by savePlaybackPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Keys in the named preferences file shared by the shuffle and repeat getters and setters.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for onSaveInstanceState and onCreate; the key strings must stay stable or
     * restored state is lost.
     */
    private static final String BUNDLE_PENDING_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_LAST_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids for showDialog and removeDialog; they share numbers with menu ids but are
     * a separate namespace.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SETTINGS = 50;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301839_activity_title);
    }

    /**
     * Colors the transport controls. With -1 the theme color comes from the primary text color of
     * the toolbar theme; any other value is used as is. The shuffle and repeat indicators get the
     * secondary text color derived from it.
     */
    private void applyThemeColors(int themeId) {
        if (themeId == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            themeColor = themeId;
        }
        // iconColor starts equal to themeColor and keeps that value when the toolbar theme cannot
        // be resolved.
        iconColor = themeColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(themeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if(image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if(image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get iconColor here; updateShuffleIcon and updateRepeatIcon later switch
        // an active mode to themeColor.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if(image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if(image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if(text != null) {
            text.setTextColor(themeColor);
        }
    }

    /**
     * Called with the toolbar's colors. A primaryColor of -1 leaves the controls background as it
     * was; the text color is passed on, so -1 there means it is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Read from the display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True from a bindService call until onStop, so onStart and playTrack do not bind twice while
     * a connection is pending.
     */
    private boolean bindRequested;
    /**
     * Set by the playback connection; playTrack binds only when this is false.
     */
    private boolean serviceBound;
    /**
     * Looked up fresh by updateSeekBar and set to null in onStop.
     */
    private SeekBar seekBar;
    private TextView elapsedView;
    private TextView totalView;
    private TextView titleView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Which visibility the next blink tick applies to the elapsed time.
     */
    private boolean blinkOn;
    /**
     * Blinks the elapsed time while playback is paused; started and stopped by the service state
     * callbacks and stopped in onStop.
     */
    private Blinker blinkTimer;

    /**
     * Created in the constructor; only playbackConnection is bound by the code here.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;

    /**
     * Re-posts itself on the seek bar once a second while the service plays.
     */
    private Runnable progressUpdater;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructed the
     * activity; metadata callbacks use it to reach the dialogs.
     */
    private final Handler handler;

    /**
     * Writes the title line and remembers the text in statusText for saving and comparison. The
     * view is found lazily, so a null titleView makes this look it up again.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Sets the elapsed-time label, finding the view lazily.
     */
    private void setElapsedTime(String time) {
        if (this.elapsedView == null) {
            this.elapsedView = (TextView) findViewById(R.id.time_current);
        }
        if (this.elapsedView != null) {
            this.elapsedView.setText(time);
        }
    }

    /**
     * Brings the seek bar in line with the service. When the service plays this playlist the bar
     * is enabled, sized to the track duration, set to the current position, and given a drag
     * listener; otherwise it is disabled. A position or duration of -1 is shown as "0:00".
     */
    private void updateSeekBar() {
        // The bar is looked up on every call, so the reference is fresh after onStop cleared it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is only rewritten when titleView is null, which playTrack
                    // arranges, so a new track's text replaces the old one.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.formatTime(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Progress updates are scheduled only while playing; the Playing state
                    // broadcast calls this method again.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only drags by the user seek, and only when the service plays this playlist;
                    // the elapsed label follows the drag either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                Audio301839.this.audioService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormatter.formatTime(progress));
                        }
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(seekBarListener);
                // Sets the play and pause buttons to match the service on the enabled path.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Asks the playlist manager to build the full playlist from this screen's resource arrays. An
     * empty playlist shell with the name, stored modes and activity class is handed over through
     * the static setCurrentPlaylist first, and the manager saves the result after expanding. The
     * answer comes as PLAYLIST_EXPANDED or ERROR, and the refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301839_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio301839/playlist_785340_592877_301839";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();
        // The shell must be set before the intent is sent, since it is passed through static state
        // rather than the intent.
        Audio301839_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301839_track_files);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301839_track_titles);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301839_track_descriptions);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301839_track_types);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", "Audio301839_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now, or marks it pending if the menu item does not exist yet.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the adapter the first time, then
     * scrolls to the saved list position. If refreshPending is set and the service is stopped, or
     * paused on another playlist, track 0 starts.
     */
    private void refreshTrackList() {
        PlaylistAdapter adapter;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301839));
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Reads the position stored by savePlaybackPosition, defaulting to the top.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Needs both the playlist and the service; otherwise refreshPending stays set for
            // onServiceConnected to handle.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Starts a track: marks the index current, looks up the row's item through the adapter, gives
     * the service this playlist, and sends a play intent with the index. Nothing is sent without a
     * bound service or when the adapter has no item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // recyclerView must already be set, which onCreate does.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = null;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index travels in the intent, so the service plays that track even if its own
                // playlist index differs.
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar rewrite the title with the new
                // track's text.
                titleView = null;
                // If the connection is not up yet, binding is requested again and
                // onServiceConnected later calls updateSeekBar; otherwise it runs now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Saves the activity's playlist to the JSON file through the manager, passing it through
     * static state before sending the SAVE intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.action.SAVE", null, this, Audio301839_PlaylistManager.class);
        saveIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", "Audio301839_playlist.json");
        Audio301839_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Collapses the refresh action view and clears any pending request.
     */
    private void hideRefreshAction() {
        if (!(this.refreshItem == null)) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise it sets progressPending so
     * onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * First permission stage for setting a sound: remembers the action, then offers to open the
     * system screen that grants this package permission to change system settings. The return
     * lands in onActivityResult under REQUEST_SETTINGS.
     */
    private void requestWriteSettingsPermission(int id, int trackIndex) {
        pendingRequestCode = id;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri targets this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling drops the pending action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the total-time label, finding the view lazily.
     */
    private void setTotalTime(String time) {
        if (this.totalView == null) {
            this.totalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalView != null) {
            this.totalView.setText(time);
        }
    }

    /**
     * Creates the handler, both service connections, the blink timer and the progress updater once
     * per instance; the callbacks read and write the activity fields directly.
     */
    public Audio301839() {
        this.pendingTrackIndex = -1;
        this.canSetRingtone = true;
        this.canSetNotificationSound = true;
        this.canSetAlarmSound = true;
        this.bindRequested = false;
        this.serviceBound = false;
        this.blinkOn = false;
        this.handler = new Handler();
        this.playbackConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                Playlist svcList;
                // The binder exposes the service through serviceRef; the result is cast to
                // AudioService.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                // A service already paused at bind time gets a blinking elapsed time.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // If the service holds this same playlist, its object is adopted, so both share
                // one list. If the service has no playlist or an empty one, it gets the
                // activity's. A different non-empty playlist in the service is left alone.
                if (playlist != null && audioService != null) {
                    svcList = audioService.getPlaylist();
                    if (svcList != null && svcList.size() != 0) {
                        if (playlist.isSamePlaylist(svcList)) {
                            playlist = svcList;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(svcList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A play request deferred until binding is carried out now.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
                // The icons are refreshed from the stored modes after binding.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // On connect the cache service is asked to load this screen's cache data file.
        this.cacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.requestLoad("Audio301839_cache.dat");
            }

            // Disconnection clears the flag and the cache helper; cacheService keeps its
            // reference.
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheHelper = null;
            }
        };
        // Each tick flips the elapsed-time visibility, so the label alternates between shown and
        // hidden while the timer runs.
        this.blinkTimer = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (elapsedView != null) {
                    if (blinkOn) {
                        elapsedView.setVisibility(View.VISIBLE);
                    } else {
                        elapsedView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        // Reads the service position each second. Rescheduling stops once the service is no longer
        // playing.
        this.progressUpdater = new Runnable() {
            public void run() {
                if (!(audioService == null || seekBar == null)) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and refresh state from
     * the bundle, then gets a playlist. If the manager is already loading it waits for that
     * result; otherwise it either starts a load of the saved file for expandable playlists or
     * builds the playlist from resources right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301839_activity_title);
        // The controls layout is inflated into the ViewStub. If inflation returns nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; accentColor keeps its value for the instance's lifetime.
        if (this.accentColor == -1) {
            this.accentColor = AppLabelHelper.getThemeId(this);
        }

        // Restores the dialog text, failed-url memory and refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.lastHtml = savedInstanceState.getString(BUNDLE_LAST_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_PENDING_ITEM);
            if (this.pendingItem != null) {
                hasTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            this.trackAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            this.trackArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            this.trackYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            this.trackShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            this.trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The restored status text is written back to the title view right away.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needsRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // No deferred auto-play on a fresh create.
        this.refreshPending = false;
        // A load or expansion already in progress is not restarted; its broadcast will deliver the
        // playlist. On a fresh create the refresh flags are recomputed, and progress is shown if
        // the manager is expanding.
        if (Audio301839_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio301839_track_types, R.array.Audio301839_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio301839_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            boolean acceptSavedCopy;
            // Expandable playlists always get the refresh item and are loaded from the saved file.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio301839_track_types, R.array.Audio301839_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;

                if (this.showingTrackInfo) {
                    acceptSavedCopy = false;
                } else if (hasTrackInfo) {
                    acceptSavedCopy = false;
                } else {
                    acceptSavedCopy = true;
                }
                // A restored track info dialog forces a fresh load; otherwise a day-old copy is accepted.
                loadPlaylist(acceptSavedCopy ? 86400000L : 0L);

            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio301839/playlist_785340_592877_301839";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio301839_track_files, R.array.Audio301839_track_titles, R.array.Audio301839_track_descriptions, R.array.Audio301839_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads load into the content ad layout.
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means the colors are derived from the toolbar theme until onToolbarSwatchReady
        // supplies its own.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service unless a binding exists or is pending, and registers the three
     * receivers unless already registered, so repeated starts create no duplicates. It ends by
     * syncing the seek bar with whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (this.serviceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, serviceIntentFilter);
            }
        }

        // The ringtone receiver listens for the success and error broadcasts of
        // SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded and
        // error broadcasts.
        if (this.playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Cancels any running metadata task and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Undoes onStart: stops the blink, saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds, and unregisters each receiver, nulling the fields
     * so onStart registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again in onServiceConnected when the service is bound and paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.playlistExpandable && (!Audio301839_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a pending bind, and both flags are reset so the next onStart binds
        // again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the refresh progress; a running expansion shows it again via onCreate or the
        // next expandPlaylist.
        hideRefreshAction();
    }


    /**
     * Deliberately empty: leaving the app does not stop playback here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Handles the transport and indicator buttons. Play and pause always go to the service.
     * Previous and next go to the service only when it plays this playlist; otherwise they move
     * the playlist's own current index and redraw the list. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        int trackIndex;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist and resumes at the playlist's current
                // index, or 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to whatever the service is playing, without checking the
                // playlist.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this playlist is not the one playing, previous only moves the highlighted
                // row.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // The advance reason MANUAL is passed, as for a user-pressed next.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves to the next repeat mode and shows a toast naming it.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * On return to an expandable screen, an EXPANDED status re-runs the expansion and a SAVED
     * status reloads the file, accepting a copy up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio301839_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Receives broadcasts and takes no action on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback-service broadcasts. Every broadcast is ignored unless the
     * service plays this playlist, so another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            // The check is made on each broadcast, since the service may have switched playlists.
            if (isPlayingPlaylist()) {
                String stateName;
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
                    intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops any blink, and
                        // resets progress to zero before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && elapsedView != null) {
                                blinkTimer.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            break;
                        // Playing resizes and restarts the seek bar and stops the blink with the
                        // label visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && elapsedView != null) {
                                blinkTimer.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinking elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets progress, shows play, and stops the blink. The title is
                        // blanked unless it is already empty or the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && elapsedView != null) {
                                blinkTimer.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their playing markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and label to the reported position, 0 when
                    // the extra is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.formatTime(position));
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty now-playing text is shown as R.string.no_track. Text arriving while
                    // the service is stopped is replaced with "", unless the title already shows
                    // no_track.
                    stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");
                    if (stateName == null || stateName.length() == 0) {
                        stateName = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stateName = "";
                    }
                    setTrackTitle(stateName);
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title; a missing message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service plays a list whose index 3 is item X, and the new list has X at
        // index 5. The lookup below finds 5 and makes it current, so the list highlights the track
        // actually playing.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist active = this.audioService.getPlaylist();
            if (active != null) {
                // Called before comparing, so the playlists' shared state is settled first.
                Playlist.syncState();
                // this.playlist is the new list at both call sites, so this asks whether the
                // service already holds an equal list; if it does, no index carry-over is needed.
                if (!active.isEqualTo(this.playlist)) {
                    // A different playlist in the service is left untouched and this method
                    // returns before handing over.
                    if (!active.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int priorIndex = active.getCurrentIndex();
                    // The service list's own index is trusted only if its item matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item, then by uri.
                    if (priorIndex == -1 || !AudioItem.areSame(active.getItem(priorIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            priorIndex = newPlaylist.indexOfItem(currentItem);
                            if (priorIndex == -1) {
                                priorIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            priorIndex = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end is not applied.
                    if (newPlaylist.isValidIndex(priorIndex)) {
                        newPlaylist.setCurrentIndex(priorIndex);
                    }
                }
                // The new list takes the service's playback state, so rows show playing or paused
                // correctly.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // retryCount is reset whenever the service gets a new playlist; every other hand-off
            // in this class does the same.
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes the stored shuffle and repeat modes, goes to the service, and is shown. A
     * missing saved file leads to expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist imported;
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true only when the service exists and its
                // playlist is null or the same playlist as the old one. With no service it is
                // false, so the hand-off below never dereferences a null service.
                samePlaylist = (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;
                // The stored modes are read first and then applied, so the preference overrides
                // what was saved in the file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                imported = Audio301839_PlaylistManager.getCurrentPlaylist();
                if (imported != null) {
                    playlist = imported;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again right away.
                    savePlaylist();
                    // A service that held this playlist gets the new object directly and its retry
                    // count reset.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // If this playlist is paused in the service, the elapsed time resumes
                    // blinking.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for a loaded playlist, but without saving here, since expansion
                // was requested with SAVE_AFTER_EXPANDING.
                samePlaylist = (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                imported = Audio301839_PlaylistManager.getCurrentPlaylist();
                if (imported != null) {
                    playlist = imported;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist was delivered.
                hideRefreshAction();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301839.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; valueOf throws for an unknown status name.
                String stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    switch (PlaylistStatus.valueOf(stateName)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both branches are empty, so no
     * feedback is shown.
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
}
