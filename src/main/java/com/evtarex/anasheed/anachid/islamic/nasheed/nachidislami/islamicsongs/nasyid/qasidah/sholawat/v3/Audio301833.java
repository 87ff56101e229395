/*
 * Screen that lists a set of audio tracks, controls a bound playback service, and offers track
 * info, sharing and sound setting for each row. The playlist is built straight from resource
 * arrays, or, when it is expandable, loaded, expanded and saved by a separate playlist-manager
 * service whose results come back as broadcasts. Either way the result lands in currentPlaylist,
 * and it is handed to the playback service when that service holds no list or the same tracks. The
 * service binding, three broadcast receivers and the seek bar are set up in onStart and released
 * in onStop, so control updates flow only between those two calls. Shuffle and repeat modes are
 * kept in shared preferences and copied onto both the local and the service playlist. Track info
 * runs through two managed dialogs: a progress dialog whose preparation starts a background
 * metadata lookup, then an info dialog filled from fields that survive recreation.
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
import android.text.format.DateUtils;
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

public class Audio301833 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();
    /**
     * Resource used for the app name in share texts when nothing is playing; resolved once in
     * onCreate while it still holds -1.
     */
    int appNameRes = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerMode = PlayerType.STREAM;
    private Playlist currentPlaylist;
    private Toast toast = null;
    /**
     * Set while a ringtone, notification or alarm request waits on storage permission or on the
     * system write-settings screen. pendingRequestCode holds the context menu group (1, 2 or 3)
     * and pendingRingtoneType holds the playlist position of the track, not a ringtone type. Both
     * return to -1 once the request completes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Tint for enabled controls and active indicators; recomputed by applyToolbarColors at the end
     * of onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from activeColor through the
     * toolbar theme's secondary text colour.
     */
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * True when the track resources are expanded by the playlist manager rather than built in
     * place; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the list and the service are ready; updateList or
     * onServiceConnected serves it and clears it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is showing or is to be shown again after recreation;
     * cleared when the dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, read from the live dialog when state is
     * saved and reapplied after the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts below feed the info dialog; setTrackInfoText fills them,
     * onSaveInstanceState persists them, and any null or empty one hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up while the progress dialog shows; saved under
     * "GettingTrackInfo" so recreation can resume the lookup, and cleared when results arrive or
     * the lookup is cancelled or fails.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * screen can stop it.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose status lookup reported a failure; a later lookup of that
     * same URI opens the dialog without querying the server. Marked volatile so a write on one
     * thread is seen on others.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested marks a bind already asked
     * for, so onStart does not issue a second bind before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the row context menu entries and whether share is an always-visible toolbar
     * action; onTrackContextMenu, onContextItemSelected and onCreateOptionsMenu read them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Every cache action below checks cacheService for null and
     * either skips the action or falls back to an intent to the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private TextView timeTotalView;
    /**
     * A pending cache reconciliation pass; onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The refresh menu item, kept only while the menu has one; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Phase of the paused-time blink; each Blinker tick flips it.
     */
    private boolean blinkVisible = false;
    private CacheHelper playlistCache;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Last text put into the track title view. It is saved across recreation, and stop handling
     * compares it with the no_track text to decide whether to clear the title.
     */
    private String statusText;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for an expandable playlist.
     */
    private boolean needRefresh;
    private int lastRotation = -1;
    /**
     * Created with the activity, so posted work runs on the thread that built the screen; used to
     * run dialog changes after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Playback service connection. On connect it reconciles the two playlists, refreshes the
     * controls and indicators, and serves a pending play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service object itself, so this screen calls it
            // directly rather than only through intents.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Seek bar, times and play/pause buttons can be filled only now that the service can
            // be queried.
            updateSeekBar();
            AudioService.PlaybackState state = audioService.getState();
            // A paused service makes the current time blink, as the STATE_CHANGED handler does
            // when a pause happens later.
            if (state == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's list with
                // autoplay off, so handing it over does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(servicePlaylist);
                    }
                }
                // A play request made before the service connected is served here by starting
                // track 0.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Both indicators read the modes from preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Cache service connection; on connect it asks the service to load the "Audio301833_cache.dat"
     * index, and on disconnect it forgets the playlist cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio301833_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistCache = null;
        }
    };
    /**
     * Each tick toggles the current-time label between visible and hidden, which produces the
     * blink while paused; blinkVisible carries the phase between ticks.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the playback position once a second. The loop stops rescheduling itself when playback
     * stops, when the service reference is gone, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 in the time label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // Rescheduled only while playing, so a pause ends the loop until updateSeekBar
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service maps that URL to.
     */
    private static boolean isCachedFile(Audio301833 activity, String url) {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getPath(url)).exists();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.Audio301833_activity_title);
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
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * A primaryColor of -1 means the swatch has no colour, so the music control bar keeps its
     * background; the toolbar colour is passed to applyToolbarColors either way, where -1 selects
     * colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarBackgroundColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout mcl = (LinearLayout) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.music_controls);
            if (mcl != null) {
                mcl.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarBackgroundColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the playlist manager service to load "Audio301833_playlist.json"; maxAge goes out as
     * the MAX_AGE_MILLISECS extra. onCreate passes 0 when a track-info lookup or dialog was active
     * and one day (86,400,000 ms) otherwise; onRestart passes one day. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.action.LOAD", null, Audio301833.this, Audio301833_PlaylistManager.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", "Audio301833_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Server data is only used when the result is not ShoutcastInfo.empty(). Artist, album and
     * year come from a file's tags, and are cleared without them, so those sections stay hidden.
     */
    private void setTrackInfoText(AudioItem item, ShoutcastInfo dr, TrackInfo tags) {
        if (dr != null && dr != ShoutcastInfo.empty()) {
            // Example: item title "Evening" with stream title "Live" gives "Evening", a blank
            // line, then "Live"; an empty stream title leaves just "Evening".
            String endline = System.getProperty("line.separator");
            String trackTitle = dr.getStreamTitle();
            if (trackTitle.length() > 0) {
                this.trackInfoTitle = item.title + endline + endline + trackTitle;
            } else {
                this.trackInfoTitle = item.title;
            }
            // The status line is online or offline depending on whether streamStatus is non-zero. It
            // is followed by four lines: current and unique listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = (dr.streamStatus != 0 ? getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.metadata_status_online) : getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.metadata_status_offline)) +
                    endline + this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.metadata_current_listeners, dr.currentListeners, dr.uniqueListeners) +
                    endline + this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.metadata_peak_listeners, dr.peakListeners) +
                    endline + this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.metadata_max_listeners, dr.maxListeners) +
                    endline + this.getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.metadata_bitrate, dr.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = tags != null ? tags.artist : "";
        this.trackInfoAlbum = tags != null ? tags.album : "";
        this.trackInfoYear = tags != null ? tags.year : "";
        // The description comes from the playlist item, so it shows for streams and files alike.
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, so a later save no longer records a pending lookup, then
     * posts the dialog swap so it runs after the current callback or dialog preparation returns:
     * the progress dialog is removed, the texts are set, the scroll offset resets to the top and
     * the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo dr, final TrackInfo tags) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoText(item, dr, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one item. Example: title "Song", album "Best", no artist, year "2001",
     * shareable with URI u gives "Song (Best, 2001) u", which the listening_to string then wraps.
     * An item without a title falls back to its URI alone, with no extras; no title and no URI
     * gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                String u = item.uri;
                if (u != null && u.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                Boolean showAlbum = (album != null && album.length() > 0);
                Boolean showArtist = (artist != null && artist.length() > 0);
                Boolean showYear = (year != null && year.length() > 0);
                // Only the non-empty fields appear inside the parentheses, in album, artist, year
                // order, joined by a comma and a space; with none of them the parentheses are left
                // out.
                if (showAlbum || showArtist || showYear) {
                    nowPlaying = nowPlaying + " (";
                    if (showAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (showArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (showYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (showArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (showYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (showYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // The URI is appended only for shareable items, after a space when some text
                // precedes it.
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }
        // An empty text stays empty, so the caller falls back to the app name.
        return nowPlaying.length() > 0 ? getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Shuffle on changes only the tint to the active colour and keeps the icon; off, and any other
     * value, reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode under PLAYLIST_MODE where getShuffleMode reads it, and shows the optional
     * message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // currentPlaylist can be the very instance the service holds, adopted in
                // onServiceConnected; when the two already share one order after the local
                // shuffle, a second shuffle is skipped so both keep the same order.
                boolean getNewPlaylist = true;
                if (currentPlaylist != null) {
                    getNewPlaylist = !servicePlaylist.isSameOrder(currentPlaylist);
                }
                if (getNewPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity",
                android.content.Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and getShuffleMode turns it back with valueOf, so
                // renaming a constant makes an old stored value throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off and any other value show the plain repeat icon with the inactive tint; one-track uses
     * the repeat-one icon and all-tracks the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, the indicator and
     * preferences under REPEAT_MODE, and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * screen's tracks; otherwise the play button shows. Both buttons are looked up on first use
     * and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI other than the last one whose lookup failed, so a failing stream is
     * not queried twice in a row.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then obtains the
     * playlist in one of three ways: built directly from the track resource arrays, loaded through
     * the playlist manager, or left to a manager load that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.Audio301833_activity_title);
        // The music controls come from a ViewStub; NO_ID leaves the inflated root with the id from
        // its own layout, and a failed inflation hides the stub.
        ViewStub vs = (ViewStub) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.layout.music_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // The app name resource is resolved only once, while the field still holds -1.
        if (appNameRes == -1) {
            appNameRes = AppLabelHelper.getThemeId(this);
        }
        // Set when recreation interrupted a track-info lookup; it makes the playlist load below
        // ask for a maximum age of 0.
        Boolean defaultDownload = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                defaultDownload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is put back into the title view right away.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Playlist setup; when the manager is still loading from a previous instance, its
        // broadcast delivers the result instead.
        this.pendingRefresh = false;
        if (!Audio301833_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio301833_track_types,
                    R.array.Audio301833_track_files);
            // A non-expandable list is built synchronously from the four resource arrays with the
            // stored modes and shown at once; its name matches the one expandPlaylist gives the
            // manager.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio301833/" + "playlist_785340_592877_301833";
                builder = builder.addTracks(this,
                        R.array.Audio301833_track_files,
                        R.array.Audio301833_track_titles,
                        R.array.Audio301833_track_descriptions,
                        R.array.Audio301833_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityName = this.getClass().getName();
                currentPlaylist = builder.build();
                updateList();
            } else {
                // An expandable list keeps the refresh item and loads the saved file, with a
                // maximum age of 0 when track info was being fetched or shown, else one day.
                needRefresh = true;
                loadPlaylist(defaultDownload || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
        } else {
            // A load is already running: on a fresh start the expandable flag is computed here,
            // while a restored state keeps its saved flag; the refresh spinner shows while the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio301833_track_types,
                        R.array.Audio301833_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio301833_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAds(this, (LinearLayout) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.contentAdLayout));
        Display dis = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dis != null) {
            this.lastRotation = dis.getRotation();
        }
        // -1 asks for theme-derived colours until the toolbar swatch arrives.
        this.applyToolbarColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers the list scroll position and the playlist's player state and current track
        // before the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Persists the track-info dialog state, refresh flags, expandable flag and status text;
     * onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.layout.audio_main);
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the indeterminate lookup progress; other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or by cancel marks the info dialog as no longer
                                // shown, so it is not refilled after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and drops the pending
                // item, so no info dialog follows; with no running lookup the cancel changes
                // nothing here.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the saved texts, or, for dialog 3, starts the metadata lookup for
     * pendingTrackItem. Every lookup path ends by removing dialog 3 and calling showTrackInfo,
     * which opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, server info, description) shows its
            // heading, divider and text only when its text is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View hv;
                View line;
                tv = (TextView) trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.track_has_no_title));
                    }
                }
                hv = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.artist_heading);
                line = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                hv = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.album_heading);
                line = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                hv = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.year_heading);
                line = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                hv = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                hv = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.description_heading);
                line = trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling at once would measure against the old content.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query the stream's server for status data, unless this URI failed
                // last time, in which case the dialog opens with no server data.
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataCallbackListener resultsReceiver = new MetadataCallbackListener() {
                            @Override
                            public final void onMetadataRetrieved(String html, ShoutcastInfo info) {
                                removeDialog(3);
                                // A non-null html is the stream URL whose status page failed; it is
                                // kept so the next lookup of that URL is skipped.
                                if (html != null) {
                                    lastBadHtml = html;
                                }
                                showTrackInfo(item, info, null);
                            }
                        };
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(resultsReceiver);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                } else {
                    // Files have their tags read in the background; the listener removes the
                    // progress dialog and opens the info dialog with those tags and no server
                    // data.
                    pendingTrackItem = item;
                    TrackInfoListener resultsReceiver = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            // A file has no server data; its info is its title, description and tags.
                            showTrackInfo(item, ShoutcastInfo.empty(), info);
                        }
                    };
                    // Assets are opened by descriptor, under the playlist folder when one is set.
                    // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(resultsReceiver);
                        metadataTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException iex) {
                            iex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                showTrackInfo(item, ShoutcastInfo.empty(), null);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Other files are read from their URI by CachedFileMetadataTask.
                        CachedFileMetadataTask localTask = new CachedFileMetadataTask(resultsReceiver);
                        metadataTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on a later pass of the
                // message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets up the share and refresh items. refreshItem is kept for showRefreshAction and
     * hideRefreshAction, and a refresh requested before the menu existed starts its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem miShare = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.refresh);
            if (startRefreshWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat value
     * other than the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode csm = getShuffleMode();
                int id;
                id = (csm == Playlist.ShuffleMode.SEQUENTIAL ? com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.shuffle_mode_off : com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.shuffle_mode_on);
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode rpm = getRepeatMode();
                int id;
                switch (rpm) {
                    case OFF:
                        id = com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.repeat_mode_all;
                        break;
                    default:
                        id = com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; shuffle selections, repeat selections made without a
     * playlist, and unknown items also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // This entry only shows a long toast.
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.goto_current_track:
                Toast.makeText(this,
                        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.shuffle_mode_on:
                // result stays false so the superclass also sees the selection after the mode
                // change.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item passes to the superclass.
                if (currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.stop:
                // Stop goes to the service as an intent carrying its stop action, only while a
                // service reference exists.
                if (audioService != null) {
                    Intent iteStop = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(iteStop);
                }
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.refresh:
                // Saves the list position, then asks the manager to rebuild the playlist from
                // resources and shows the spinner.
                this.saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.share:
                // Share text comes from the service when it has a track loaded, else from the
                // local playlist's current item. The service's no_track placeholder counts as
                // empty, and an empty result falls back to "listening to" plus the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String noTrack = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.no_track);
                        if (nowPlaying.equals(noTrack)) {
                            nowPlaying = "";
                        } else {
                            nowPlaying = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.listening_to, nowPlaying);
                        }
                    } else {
                        nowPlaying = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else {
                    // Without a loaded service track, the local current item is used only when the
                    // playlist has a current index.
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.listening_to, AppLabelHelper.getAppName(Audio301833.this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the playback service once, registers the service, ringtone and playlist receivers, and
     * refreshes the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // The START intent names the service and BIND_AUTO_CREATE creates it if needed;
        // bindRequested stops a second bind before onServiceConnected runs.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null, and onStop nulls them after unregistering, so a
        // start that follows a stop registers them again.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again in onServiceConnected when the service is bound and paused.
        stopBlinkAndShowTime();
        // The expandable playlist is saved through the manager on every stop unless a save is
        // already running.
        if (playlistExpandable && !Audio301833_PlaylistManager.isSaving(this)) {
            savePlaylistSync();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // bindRequested is cleared together with the unbind. A bind that was requested but has not
        // connected yet is released too, so onStart can request it again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // Dropping these views stops the progress poll and makes the next updateSeekBar reset the
        // title text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any metadata lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * For an expandable list, a manager status of EXPANDED starts a new expansion, while SAVED
     * reloads the saved file with a one-day maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio301833_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.play) {
                // Play hands this screen's playlist to the service and starts its current index,
                // or index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio301833.this,
                            audioService.getClass()
                    );
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.pause) {
                if (audioService != null) {
                    Intent itePause = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio301833.this,
                            audioService.getClass()
                    );
                    startService(itePause);
                }
            } else if (id == com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.stop) {
                if (audioService != null) {
                    Intent iteStop = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio301833.this,
                            audioService.getClass()
                    );
                    startService(iteStop);
                }
            } else if (id == com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.prev) {
                // While the service holds these tracks, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn.
                if (isPlaybackActive()) {
                    Intent itePrev = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio301833.this,
                            audioService.getClass()
                    );
                    startService(itePrev);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapt = recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.next) {
                if (isPlaybackActive()) {
                    Intent iteNext = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio301833.this,
                            audioService.getClass()
                    );
                    startService(iteNext);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapt = recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, with a toast naming
                // the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles off, one track, all tracks, then off again.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries use the group id as the action and the item id as the track position, which
     * onContextItemSelected reads back: group 6 is track info, 1 to 3 ringtone, notification and
     * alarm sound, and 4 share. Invalid positions add nothing.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem trackItem = currentPlaylist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on a device isPhone accepts.
            if (showRingtoneMenu && isPhone()) {
                menu.add(1, position, 0, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position. Groups 1 to 3 first
     * ensure the system write-settings right, then storage permission, before setting the sound;
     * an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean done = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            AudioItem trackItem;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            trackItem = currentPlaylist.getItem(position);
                            if (trackItem != null) {
                                String nowPlaying = getNowPlayingText(trackItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.listening_to, AppLabelHelper.getAppName(Audio301833.this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info: the item becomes pending and preparing the progress dialog starts
                // the lookup.
                case 6:
                    if (currentPlaylist != null) {
                        trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null) {
                            trackItem.trackType.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live track, with autoplay on or
                // off, through the bound cache service or, when it is not bound, through a
                // DOWNLOAD intent.
                case 11:
                    if (currentPlaylist != null) {
                        trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service.
                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at this position.
                case 14:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the service holds these tracks and this position
                // is its current one.
                case 16:
                    if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent itePause = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio301833.this,
                                audioService.getClass()
                        );
                        startService(itePause);
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent iteStop = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio301833.this,
                                audioService.getClass()
                        );
                        startService(iteStop);
                    }
                    break;
                // Restart: for the current track the service seeks to 0 and the cache progress is
                // reset; for another track only the cache progress is reset, which needs the cache
                // service. The list redraws when anything changed.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean update = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            update = true;
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapt = recyclerView.getAdapter();
                            if (adapt != null) {
                                adapt.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or a DELETE intent.
                case 19:
                    if (currentPlaylist != null) {
                        trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", trackItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    done = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            done = super.onContextItemSelected(menuItem);
        }
        return done;
    }

    /**
     * Request 50 returns from the write-settings screen opened in requestWriteSettings; when the
     * right was granted, the saved request resumes at the storage permission step, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups and map to ringtone, notification and alarm;
     * pendingRingtoneType supplies the track position. The pending pair is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a sound: with storage permission already granted it sets the sound at
     * once; otherwise it asks for it, first through a rationale dialog when the platform suggests
     * one. The request code doubles as the menu group so onRequestPermissionsResult can pick the
     * sound type.
     */
    private void requestRingtonePermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio301833.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Makes position current, then, when the adapter has an item there and a service reference
     * exists, hands over the playlist and starts playing that index. The title view is dropped so
     * the next updateSeekBar shows the new title; an unbound service is bound with the same
     * intent, otherwise the controls refresh now.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio301833.this,
                    audioService.getClass()
            );
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX",
                    position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the track at position as the given sound through SetRingtoneService, after checks:
     * external storage must be mounted, the playlist and item must exist, live streams are
     * refused, and a ringtone is refused where isPhone is false. Each refusal shows a toast.
     */
    private void setRingtone(int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = isPhone();
                        if (!isPhone && RingtoneManager.TYPE_RINGTONE == type) {
                            Toast.makeText(this,
                                    com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(Audio301833.this, SetRingtoneService.class);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Before Android 6.0 (API 23) no separate right is needed to write system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; its result returns to onActivityResult with request code 50. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(
                getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Audio301833.this.getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The playlist is handed over through a static setter before the SAVE intent starts, so the
     * manager saves this instance.
     */
    private void savePlaylistSync() {
        Intent saveIntent = new Intent(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.action.SAVE",
                null,
                this,
                Audio301833_PlaylistManager.class
        );
        saveIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
                "Audio301833_playlist.json");
        Audio301833_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and checked by the
     * stop handling.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * One toast is reused, so a new message updates the toast on screen instead of creating
     * another.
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
     * Sets the bar to 0 and the label to 0:00, looking the bar up first when onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) Audio301833.this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Gives the manager a named playlist with the current modes and no tracks added, and sends the
     * four track resource ids with a request to save after expanding. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio301833_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio301833/playlist_785340_592877_301833";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = this.getClass().getName();
        Audio301833_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301833_track_files);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301833_track_titles);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301833_track_descriptions);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301833_track_types);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", "Audio301833_playlist.json");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Reads the stored mode name, SEQUENTIAL when none is stored; valueOf throws on an unknown
     * name. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Reads the stored repeat name, OFF when none is stored; as with shuffle, the later fallbacks
     * apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under listIndex for
     * updateList to scroll back to, plus the player state and current track when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences.Editor editor;
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service reference exists and its playlist has the same tracks as this screen's;
     * the play/pause buttons, previous and next, seeking and every broadcast in
     * AudioServiceReceiver depend on it.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Leaves the time label visible, so a stop in mid-blink does not leave it hidden.
     */
    private void stopBlinkAndShowTime() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 takes the primary text colour of the toolbar theme, leaving activeColor as it was when no
     * toolbar theme is set; any other value is used directly. The inactive colour is the theme's
     * secondary text colour derived from it, or activeColor without a theme. Buttons and texts get
     * the active tint, and the shuffle and repeat indicators start inactive.
     */
    private void applyToolbarColors(int toolbarBackgroundColor) {
        if (toolbarBackgroundColor == -1) {
            int ttTheme = ThemeUtils.resolveResourceId(this, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.attr.toolbar_theme);
            if (ttTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, ttTheme));
            }
        } else {
            activeColor = toolbarBackgroundColor;
        }
        inactiveColor = activeColor;
        int ttTheme = ThemeUtils.resolveResourceId(this, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.attr.toolbar_theme);
        if (ttTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, ttTheme), activeColor);
        }
        ImageView iv = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu has one; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Re-finds the seek bar and enables it only while the service holds these tracks. With a
     * loaded track it sets the range to the duration, shows current and total times, restarts the
     * one-second poll when playing, and installs a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only after onStop or playTrack dropped the view, so a
                    // status or error text shown in the meantime is kept.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.formatTime(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds these tracks; the
                        // label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            Audio301833.this.setTimeCurrent(TimeFormatter.formatTime(progress));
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

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. When the service's
     * list differs from currentPlaylist but has the same tracks, the new list's current index
     * comes from the service: its own current index, or, when that is -1 or no longer matches the
     * service's current item, the position of that item in the new list, first by item and then by
     * URI.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.syncState();
                    if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                        // a playlist with other tracks is left as it is
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOfItem(item);
                                if (index == -1) {
                                    index = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the new list's current index as it
                        // was.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The new list copies the service's playback state.
                    playlist.playerState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * listIndex. A pending play request starts track 0 when the service is stopped, or paused on
     * other tracks.
     */
    private void updateList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapt = recyclerView.getAdapter();
            if (adapt == null) {
                final RecyclerView.Adapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio301833
                );
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = currentPlaylist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it with the service and redraw; NOT_LOADED falls back to expanding from
     * resources; SAVED is ignored; an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list goes to the service only when a service reference exists and the
                // service holds either no playlist or the same tracks as the old local list.
                boolean getNewPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    getNewPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio301833_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    currentPlaylist = managerPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again at once, while the expanded branch depends on
                    // the save requested through SAVE_AFTER_EXPANDING.
                    savePlaylistSync();
                    if (getNewPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    // Controls are refreshed, and a paused service holding these tracks makes the
                    // time blink.
                    updateSeekBar();
                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean getNewPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    getNewPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio301833_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    currentPlaylist = managerPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (getNewPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301833.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws on an unknown one.
                String ps = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
                if (ps != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(ps);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playback service broadcasts to the controls, but only while the service holds this
     * screen's tracks; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");
                    String noTrack = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.no_track);
                    // An empty text becomes no_track. A non-empty text that arrives while the
                    // service is stopped clears the title unless it currently reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = noTrack;
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(noTrack)) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are applied only while the seek bar is attached, which ends at
                    // onStop.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.formatTime(progress));
                    }
                } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(action)) {
                    String psn = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
                    intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
                    // The state extra holds a PlaybackState name; a missing or unknown one makes
                    // valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(psn);
                    switch (state) {
                        // Preparing shows the pause button, stops any blink and resets progress to
                        // 0:00 before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinkAndShowTime();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinkAndShowTime();
                            break;
                        // Paused shows the play button and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        // Stopped resets progress and clears the title unless it reads no_track.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinkAndShowTime();
                            if (statusText != null) {
                                String noTrack = getString(com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so row indicators follow the
                    // state.
                    RecyclerView.Adapter adapt = recyclerView.getAdapter();
                    if (adapt != null) {
                        adapt.notifyDataSetChanged();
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
     * Background pass that reconciles the cache service's entries with the playlist and the
     * player, returning whether any entry changed; onPostExecute then redraws the list unless the
     * task was cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio301833 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean deleteUnusedFiles = CachePreferences.isCacheAvailable();
                boolean download = CachePreferences.resumeInterruptedQueue();
                if (activity.audioService != null) {
                    final boolean sameTracks = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds other tracks, AudioItem.empty() is compared in place
                    // of the service's current item.
                    final AudioItem currentItem = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();
                    // The loop checks isCancelled on each track, so onStop's cancel ends it early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            final String url = trackItem.uri;
                            final boolean active = trackItem.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // The cached flag is cleared unless isCacheAvailable is set and a
                                // file still exists at the cache path.
                                if (ci.cached && !(deleteUnusedFiles && Audio301833.isCachedFile(activity, url))) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With resumeInterruptedQueue set, queued entries for
                                // downloadable, non-live tracks start downloading; entries marked
                                // playing or streaming are set to stopped unless they belong to
                                // the current track of a matching service list.
                                if (download && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                        activity.cacheService.startDownload(trackItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameTracks || !active) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (sameTracks && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player reference only the cached flags are checked.
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.cached && !(deleteUnusedFiles && Audio301833.isCachedFile(activity, url))) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list as it is, even if entries changed.
            if (!this.isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
