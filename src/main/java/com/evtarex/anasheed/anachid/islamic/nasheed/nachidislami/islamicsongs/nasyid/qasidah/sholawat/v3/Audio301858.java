/*
 * Runs a music-player screen that builds or loads a playlist, shows it in a RecyclerView and hands
 * playback to a bound AudioService through start intents carrying play, pause, stop, next and
 * previous actions. The service answers with broadcasts, which AudioServiceReceiver turns into
 * title, seek bar, play/pause and blink updates. PlaylistManagerReceiver swaps in the playlists
 * that Audio301858_PlaylistManager loads, expands or saves in the background. onStart binds the
 * service and registers the receivers, and onStop undoes this, so they are live only between those
 * two calls. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * local and the service playlist, and a per-track context menu sets ringtones after permission
 * checks, shares, drives the audio cache and fetches track info into a dialog.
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

import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Playlist.RepeatMode;
import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons wired in onCreate, and as the
 * PlaylistAdapter callback for row taps and row context menus. refreshTrackList hands this
 * activity to the adapter it creates, which is how those two callbacks reach it.
 */
public class Audio301858 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Static, so every instance of this activity shares it; it is consulted only by
	 * isParentReachable, with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper sThemeChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the same
	 * Toast instead of queuing another one behind it.
	 */
	private Toast toast = null;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppLabelHelper.getThemeId, and the share
	 * code passes it to AppLabelHelper.getAppName when a share text falls back to the app label.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * The ringtone request that waits on a permission. pendingRequestCode holds the menu group (1
	 * ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track's list position,
	 * as requestAndSetRingtone and requestWriteSettingsPermission store them. -1 in both means
	 * nothing is pending, and refusals, cancelled dialogs and finished requests put both back to
	 * -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences at the start of every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Each tick flips the elapsed-time label between visible and invisible and then inverts
	 * blinkVisible, which marks a paused track. startBlinker runs it on a Paused state, and
	 * resetBlinker stops it and forces the label visible again. A null currentTimeView makes a
	 * tick do nothing.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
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
	/**
	 * primaryColor tints the play, pause, prev and next icons, the title and time text, and active
	 * shuffle or repeat indicators. secondaryColor tints inactive indicators. Both start at the
	 * same fixed value and are replaced by applyToolbarTheme, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls again later.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/** Service binding */
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceBinding is set as soon as bindService is called, so that onStart and playTrackAt do
	 * not bind a second time while the connection is still pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect, the AudioService is taken from the binder's serviceRef and the seek bar and
	 * indicators are refreshed. If the service has no playlist or an empty one, the local list is
	 * installed with autoplay off. If it already holds the same playlist, the local list is
	 * replaced by the service's instance and the adapter is pointed at it. A different non-empty
	 * playlist in the service is left untouched.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinker();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// Adopting the service's own instance makes both sides share one object, so
					// the current index shown in the rows follows what is actually playing.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// A start that was requested before the service was bound is carried out here,
				// from the first track, and only once.
				if (awaitingPlaylistLoad) {
					playTrackAt(0);
					awaitingPlaylistLoad = false;
				}
			}
			// The indicators are redrawn from the stored preferences even when no playlist exists
			// yet.
			refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, asks the AudioCacheService to load the cache data file named after this
	 * activity. On disconnect, cacheBound is cleared and playlistLoader is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio301858_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * The first four flags gate the ringtone, notification, alarm and share entries of the track
	 * context menu, and they are checked again in onContextItemSelected. shareAction decides
	 * whether the toolbar share item is kept or removed in onCreateOptionsMenu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareAction = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver serviceReceiver;

	/**
	 * Copies the service position into the seek bar and the elapsed-time label, then posts itself
	 * again one second later for as long as the service reports playing. Once playback stops it is
	 * not reposted, so updateSeekBar has to post it again when playback resumes. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// ////////////////////////////////////
	// Member variables
	// ////////////////////////////////////
	private SeekBar seekBar;
	/**
	 * These view references are looked up lazily by their setters. onStop drops the title view and
	 * the seek bar, so the next lookup finds the views of the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set in onCreate. playTrackAt, onClick and the receivers call recyclerView.getAdapter()
	 * without a null check, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem exists only after onCreateOptionsMenu, and only when needRefresh is set.
	 * refreshAnimating records a spinner start that arrived before the menu item existed; it is
	 * saved across recreation and replayed when the menu is built.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is up. It is saved with the instance state, and when set it
	 * makes onCreate request a fresh playlist load with a max age of 0.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheHelper playlistLoader;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheStatusTask cacheStatusTask;

	/**
	 * pendingItem is the track whose info is being fetched for dialog 3. It is saved as a
	 * parcelable, so a recreated activity loads afresh and can resume the fetch. infoTask is the
	 * running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	AudioItem pendingItem;
	MetadataTask infoTask;
	/**
	 * The url of the last live stream whose status page could not be read. hasNewHtml returns
	 * false for it, so dialog 3 shows empty stream info instead of fetching again. It is volatile
	 * so that a write from the metadata callback is seen by other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. Only an expandable
	 * playlist is loaded through the manager, saved in onStop and reloaded or expanded again in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean awaitingPlaylistLoad;
	private boolean retainingInstance;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posting to it moves the
	 * metadata callbacks onto the UI thread before any dialog is touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * The view inflated for dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its fields and its scroll view. The trackInfo strings below hold what that dialog shows:
	 * applyTrackInfo fills them and the instance state keeps them, together with the scroll
	 * offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
	 * can be saved and compared with the no_track placeholder by the service receiver.
	 */
	private String statusText;

	private int displayRotation = -1;

	/**
	 * Null or empty messages are ignored.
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
	 * Reads the shuffle mode that setPlaylistMode stores under PLAYLIST_MODE, in the preferences
	 * file shared with the repeat mode, and defaults to SEQUENTIAL when nothing is stored. The
	 * playlist, service and SEQUENTIAL fallbacks run only if the preferences object itself is
	 * null, because Enum.valueOf returns a constant or throws; it never returns null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The same pattern for the repeat mode: the stored REPEAT_MODE name is read back with OFF as
	 * the default, and the playlist, service and OFF fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Fills the track-info fields. Shoutcast details are added only for a real result. The check
	 * is by reference, so only the ShoutcastInfo.empty() instance counts as empty. For example,
	 * title "Live" with stream name "Radio" gives "Live", two line separators, then "Radio".
	 * Artist, album and year come from a file's tags, and are blank without them.
	 */
	private void applyTrackInfo(AudioItem item, ShoutcastInfo info, TrackInfo tags) {
		// The platform line separator joins the title and stream lines, and the status, listener
		// and bitrate lines.
		String nl = System.getProperty("line.separator");

		if (info != null && info != ShoutcastInfo.empty()) {
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (info.streamStatus != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + nl
					+ getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ nl
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ nl
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301858_activity_title);
	}

	/**
	 * Yields "audio_event": "Audio" is lower-cased to "audio", and "_event" is appended.
	 */
	private static String getAnalyticsEventName() {
		StringBuilder builder = new StringBuilder();
		builder.append("Audio".toLowerCase());
		builder.append("_event");
		return builder.toString();
	}

	/**
	 * Negative indices are ignored. Any other index starts that track through playTrackAt.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
			// analytics values, currently unused
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * True for any non-null url other than lastBadHtml. For example, once lastBadHtml holds a
	 * stream's url, that same url yields false, while a different url, or any url while
	 * lastBadHtml is null, yields true.
	 */
	private boolean hasNewHtml(String url) {
		boolean result = false;
		if (url != null && !url.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	/**
	 * Needs a bound cache service and a non-empty uri; the uri is mapped to its cache path by the
	 * service, and the result is whether that file exists on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * SHUFFLE only tints the icon with primaryColor and keeps the drawable already set. SEQUENTIAL
	 * and any other mode set the shuffle drawable and tint it with secondaryColor. A null mode
	 * would throw a NullPointerException in the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local list is reshuffled on every switch to SHUFFLE. The service's list is reshuffled
	 * only when its order differs from the local list, or when there is no local list. The mode is
	 * saved with commit(), so the write finishes before this method returns.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// With no local list there is no order to compare against, so differs is true.
				boolean differs = playlist != null ? !serviceList.isSameOrder(playlist)
						: true;
				if (differs) {
					serviceList.shuffle();
				}
			}
		}
		// The indicator and the stored preference are updated even when neither list exists.
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS restores the plain repeat
	 * drawable. Both active modes end up tinted with primaryColor, while OFF and any other value
	 * use the plain drawable with secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service, the local playlist, the indicator and the preferences, in
	 * that order. commit() writes synchronously, so a getRepeatMode call right afterwards reads
	 * the new value. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A dismissal by the back key or by touching outside the
	 * dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   android.content.DialogInterface.OnClickListener onClickListener,
								   android.content.DialogInterface.OnCancelListener onCancelListener) {
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Stores the pending request, then asks the user to confirm. OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult checks
	 * for. Cancel or a dismissal clears the pending pair, so nothing is replayed.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent
										.setData(Uri
												.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * statusText is updated even when no title view can be found. playTrackAt and onStop drop
	 * trackTitleView, so the next call looks it up again.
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
	 * Both indicators are redrawn from the stored modes rather than from the playlist fields.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Hands adopt to the service while keeping the service's place in it. With no service list,
	 * adopt is installed directly. Otherwise, unless the service list isEqualTo the current
	 * playlist, it must be the same playlist as adopt, or nothing is handed over. Its current
	 * index is kept if it still points at the service's current item; otherwise that item is
	 * looked up in adopt with indexOfItem, then with indexOfUri. The service's playback state is
	 * copied before adopt is installed.
	 */
	private void adoptPlaylist(Playlist adopt) {
		if (audioService != null && adopt != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.syncState();
				if (!serviceList.isEqualTo(playlist)) {
					if (serviceList.isSamePlaylist(adopt)) {
						int index = serviceList.getCurrentIndex();
						// For example, if the service list's index 4 no longer holds the service's
						// current item, and adopt has that item at 2, then adopt's current index
						// becomes 2.
						if (index == -1
								|| !AudioItem.areSame(serviceList.getItem(index),
								audioService.getCurrentItem())) {
							AudioItem current = audioService.getCurrentItem();
							if (current != null) {
								index = adopt.indexOfItem(current);
								if (index == -1) {
									index = adopt.indexOfUri(current.uri);
								}
							} else {
								index = -1;
							}
						}
						// A result of -1, from a missing item or from both failed lookups, goes
						// through isValidIndex like any other index, so adopt's index changes only
						// for a value that check accepts.
						if (adopt.isValidIndex(index)) {
							adopt.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}
				adopt.playerState = audioService.getState();
			}
			audioService.setPlaylist(adopt);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is playing this activity's list, so a different list playing elsewhere still shows
	 * the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean realPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (realPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (realPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A color of -1 means primaryColor comes from the text color of the theme named by the
	 * toolbar_theme attribute, and it stays unchanged when that attribute is unset; any other
	 * value is used as is. secondaryColor then comes from the same theme with primaryColor passed
	 * along, or equals primaryColor when no theme is set. The controls and labels get
	 * primaryColor, and the indicators get secondaryColor.
	 */
	private void applyToolbarTheme(int color) {
		int resId = 0;
		if (color == -1) {
			resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId),
					primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Moves the local cursor, then takes the item at index from the adapter; without both an item
	 * and a service, nothing is sent. The service gets this playlist and a play intent carrying
	 * TRACK_INDEX. trackTitleView is dropped so that updateSeekBar refreshes the title from the
	 * service, either here when already bound or later from onServiceConnected. When unbound, the
	 * same intent is used to bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX",
					index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Seeds the manager, through its static setCurrentPlaylist, with a playlist built from this
	 * builder without addTracks: name, source, current modes and activity class. It then starts
	 * the EXPAND action with the track resource arrays and the json file name, and asks for a save
	 * afterwards. The answer arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and
	 * both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.action.EXPAND",
				null, context, Audio301858_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio301858/playlist_785340_592877_301858";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityName = getClass().getName();
		Audio301858_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio301858_track_files);
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio301858_track_titles);
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio301858_track_descriptions);
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio301858_track_types);
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
				"Audio301858_playlist.json");
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * type is a RingtoneManager type. A long toast explains each refusal: storage not mounted, no
	 * playlist, no item at index, a live stream, or a phone ringtone requested on a device without
	 * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 * getRingtoneTypeName, used in two of the messages, throws for any type other than ringtone,
	 * notification or alarm.
	 */
	private void setRingtoneOfType(int index, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE reports a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Write-settings access needs an explicit user grant only from API 23 (M) onward. Earlier
	 * versions are treated as already granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * maxAge is passed to the manager in milliseconds as MAX_AGE_MILLISECS. onCreate and onRestart
	 * pass 24 * 60 * 60 * 1000 = 86,400,000, which is one day, or 0 when track info must be
	 * rebuilt after recreation. The answer comes back as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.action.LOAD",
				null, this, Audio301858_PlaylistManager.class);
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
				"Audio301858_playlist.json");
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Expanding the refresh item's action view shows the refresh in progress. Before
	 * onCreateOptionsMenu has set refreshItem, the request is only recorded in refreshAnimating,
	 * which the menu code replays and onSaveInstanceState keeps.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Clears the recorded request too, so a later menu rebuild does not start the spinner again.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * True when the service is bound and its playlist isSamePlaylist as ours, whether or not audio
	 * is sounding. The play/pause buttons, the seek bar, prev and next, and the service receiver
	 * all use it to decide between commanding the service and only updating local state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Resets the progress to 0 and the elapsed-time label to 0:00; the total time label is left as
	 * it is.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Always looks the seek bar up again, because onStop clears it. The bar is enabled only when
	 * the service plays this list. With a track loaded, it sets the maximum to the duration, fills
	 * in the position and total time (-1 shows 0:00), fetches the title if trackTitleView was
	 * dropped, and starts progressUpdater if playing. A new change listener is installed on every
	 * call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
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
					public final void onProgressChanged(SeekBar seekBar,
														int progress, boolean fromUser) {
						// Only user drags act. While a different list is playing, the label still
						// follows the thumb but no seek reaches the service.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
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
	 * Both helpers tolerate a null blinker. resetBlinker also needs the time view, because it
	 * forces that view visible after stopping.
	 */
	private void startBlinker() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetBlinker() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row index that savePlaylistPosition stored, or to 0 if none is stored. When a
	 * load was awaited, it starts track 0 if the service is stopped, or if the service is paused
	 * on a different list, and then clears the flag.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio301858));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (awaitingPlaylistLoad && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
				awaitingPlaylistLoad = false;
			}
		}
	}

	/**
	 * Builds the share text. For example, title "Song" with artist "A" and album "B" gives "Song
	 * (A, B)", and a shareable item then gets a space and its uri. Without a title, the uri alone is
	 * used. A non-empty result is wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackDetails = "";
		if (item != null) {
			trackDetails = item.title;
			if (trackDetails != null && trackDetails.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0 ? true
						: false;
				boolean hasAlbum = album != null && album.length() > 0 ? true
						: false;
				boolean hasYear = year != null && year.length() > 0 ? true : false;
				// Only the non-empty parts are joined with ", " in artist, album, year order. For
				// example, album "B" and year "Y" with no artist give "Song (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDetails += " (";
					if (hasArtist) {
						trackDetails += artist;
						if (hasAlbum) {
							trackDetails += ", " + album;
						}
						if (hasYear) {
							trackDetails += ", " + year;
						}
					} else if (hasAlbum) {
						trackDetails += album;
						if (hasYear) {
							trackDetails += ", " + year;
						}
					} else if (hasYear) {
						trackDetails += year;
					}
					trackDetails += ")";
				}
				if (item.isShareable()) {
					if (trackDetails.length() > 0) {
						trackDetails += " ";
					}
					trackDetails += item.uri;
				}
			} else {
				// A titleless item shows its uri alone, whether it is shareable or not, and an
				// item with neither title nor uri gives the empty string.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDetails = item.uri;
				} else {
					trackDetails = "";
				}
			}
		} else {
			trackDetails = "";
		}
		return trackDetails.length() > 0 ? getString(R.string.listening_to, trackDetails) : "";
	}

	/**
	 * Stores the first fully visible row under listIndex in this activity's own preferences, or 0
	 * when no row is fully visible and the layout manager returns -1. It also stores the
	 * playlist's player state and current index. commit() writes synchronously, so the values
	 * exist before onPause returns; refreshTrackList reads listIndex back.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static setCurrentPlaylist rather than in the
	 * intent, so it is set before the SAVE intent starts the service. The PLAYLIST_SAVED answer
	 * needs no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.action.SAVE",
				null, this, Audio301858_PlaylistManager.class);
		intent.putExtra(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
				"Audio301858_playlist.json");
		Audio301858_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Play hands this playlist to the service and asks it to start the current index, or 0 with no
	 * playlist, with PLAYER_TYPE 0. Pause and stop only send actions. Prev and next go to the
	 * service when it plays this list; otherwise they move the local cursor and redraw the rows.
	 * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE",
							0);
					startService(intent);
					// analytics values, currently unused
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * type is the menu group (1 ringtone, 2 notification, 3 alarm), mapped to a RingtoneManager
	 * constant once WRITE_EXTERNAL_STORAGE is granted. Without the permission, it asks, with an
	 * explanation dialog first when the platform wants a rationale. The group is used as the
	 * request code, so onRequestPermissionsResult can tell the kinds apart. An unknown group does
	 * nothing except clear the pending pair.
	 */
	private void requestAndSetRingtone(int type, int index) {
		pendingRequestCode = type;
		pendingRingtoneType = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio301858.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
						new android.content.DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
	 * code is not consulted; canWriteSettings checks the grant itself. When access was granted,
	 * the stored group and position are replayed through requestAndSetRingtone, which may still
	 * ask for storage access. Otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestAndSetRingtone(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the menu groups. On a grant, the track at the stored position in
	 * pendingRingtoneType is set with type 1, 2 or 4, the values of RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM. Other codes go to the superclass, and the pending pair is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grants) {
		switch (requestCode) {
			case 1:
				if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, 1);
				}
				break;
			case 2:
				if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, 2);
				}
				break;
			case 3:
				if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grants);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return sThemeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch color other than -1 becomes the background of the music controls. The second
	 * argument is passed to applyToolbarTheme as its color, where -1 selects the theme's text
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int darkMutedHeight) {
		if (darkMutedColor != -1) {
			toolbarColor = darkMutedColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(darkMutedHeight);
	}

	/**
	 * Inflates the music-controls stub, wires the click listeners and sets up the list. Saved
	 * state brings back the track-info data, the title and the menu flags. When the manager is not
	 * already loading, an expandable playlist is requested from it, and a plain one is built at
	 * once from the resource arrays. When it is already loading, the result will arrive by
	 * broadcast, and only the spinner state is restored.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setToolbarTitle(R.string.Audio301858_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file. A
			// null inflation result hides the stub.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The row content does not change the list's size, so the layout can skip size
		// recalculation when the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppLabelHelper.getThemeId(this);
		}
		boolean restoring = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState; the two
			// have to change together.
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoring = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = icicle.getBoolean("StartProgressWhenActionReady");
			needRefresh = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		awaitingPlaylistLoad = false;
		if (!Audio301858_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio301858_track_types,
					R.array.Audio301858_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A load with max age 0 is requested when the info dialog was open or a fetch was
				// pending; otherwise a stored copy up to 86,400,000 ms old is accepted.
				requestPlaylistLoad(showingTrackInfo || restoring ? 0
						: 24 * 60 * 60 * 1000);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.name = "Audio301858/playlist_785340_592877_301858";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
						this,
						R.array.Audio301858_track_files,
						R.array.Audio301858_track_titles,
						R.array.Audio301858_track_descriptions,
						R.array.Audio301858_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}
		} else {
			// Only a fresh start recomputes expandability and the refresh flag; a recreated
			// activity keeps the values it saved.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio301858_track_types,
						R.array.Audio301858_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio301858_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, adContainer);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * The share item is pinned to the toolbar with its icon, or removed when shareAction is off.
	 * The refresh item is kept only when needRefresh is set, and a spinner start recorded earlier
	 * is replayed at that point. Otherwise refreshItem is nulled, so later spinner calls only
	 * record their state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes every time the menu
	 * opens; an unexpected repeat value checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem choiceItem = shuffleModeMenu
						.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (choiceItem != null) {
					choiceItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem choiceItem = null;
				switch (repeatMode) {
					case OFF:
						choiceItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						choiceItem = repeatModeMenu
								.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						choiceItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						choiceItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (choiceItem != null) {
					choiceItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry carries the row position as its item id and the action number as its group id,
	 * and onContextItemSelected reads both back. 6 is info and appears only when the row has an
	 * item; 1 is ringtone and also needs telephony; 2 is notification, 3 alarm and 4 share.
	 * Positions outside the playlist get no entries.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * The item id is the row position and the group id is the action. Groups 1 to 3 go straight to
	 * requestAndSetRingtone when settings can be written, or through the write-settings screen
	 * first. Every group listed here reports the item as handled even when a flag or missing data
	 * made it do nothing. Only other groups, or an id of -1, fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean handled = false;
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestAndSetRingtone(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestAndSetRingtone(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestAndSetRingtone(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String text = buildNowPlayingText(selectedItem);
								// When the item yields no text, the app label stands in, so the
								// share intent always carries some text.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppLabelHelper.getAppName(this,
													accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case 6:
					// show track info
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							infoItem.trackType.isLiveStream();
							// Dialog 3 is the progress dialog; its onPrepareDialog starts the
							// fetch for pendingItem.
							pendingItem = infoItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					// play from cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()) {
								if (!selectedItem.trackType.isLiveStream()) {
									if (cacheService != null) {
										cacheService.startDownload(selectedItem.uri,
												false, true);
									} else {
										Intent intent = new Intent(
												"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI",
												selectedItem.uri);
										intent.putExtra(
												"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY",
												true);
										startService(intent);
									}
									// analytics values, currently unused
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					handled = true;
					break;
				case 12:
					// download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()) {
								if (!selectedItem.trackType.isLiveStream()) {
									if (cacheService != null) {
										cacheService.startDownload(selectedItem.uri,
												false, false);
									} else {
										Intent intent = new Intent(
												"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI",
												selectedItem.uri);
										intent.putExtra(
												"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY",
												false);
										startService(intent);
									}
								}
							}
						}
					}
					handled = true;
					break;
				case 13:
					// cancel download
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;
				case 19:
					// delete from cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(selectedItem.uri);
							} else {
								Intent intent = new Intent(
										"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI",
										selectedItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 18:
					// reset progress
					if (audioService != null && playlist != null) {
						boolean letInvalidate = false;
						// Rewinding the player applies only when the service plays this list and
						// the index is its current track. Otherwise only the stored cache progress is
						// cleared, and that needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							letInvalidate = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							letInvalidate = true;
						}
						if (letInvalidate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Both groups start the row through playTrackAt, the same path a row tap takes.
				case 14:
				case 15:
					// play
					playTrackAt(index);
					// analytics values, currently unused
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					// pause
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 17:
					// stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}
					handled = true;
					break;
				default:
					break;
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	// ////////////////////////////////////
	// Methods
	// ///////////////////////////////////

	@Override
	protected void onStart() {
		// Binds the service unless it is already bound or binding, with the START action and
		// PLAYER_TYPE 0. Each receiver is registered only if it is not already held, and onStop
		// unregisters and nulls it, so each start/stop pair registers it once. updateSeekBar then
		// draws whatever state is known, and onServiceConnected repeats that once the service is
		// bound.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE",
					0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * The scroll offset is read from the dialog's scroll view only while the info dialog is
	 * showing; otherwise the stored value is not written. Every key here has to match the one
	 * onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		if (pendingItem != null) {
			icicle.putParcelable("GettingTrackInfo", pendingItem);
		}
		icicle.putString("LastBad7Html", lastBadHtml);
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		icicle.putBoolean("NeedRefreshAction", needRefresh);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		icicle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache-status
	 * task, then unbinds the service and unregisters the receivers. trackTitleView and seekBar are
	 * dropped, so the next setTrackTitle and updateSeekBar look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The blink starts again in onServiceConnected when the service is bound and paused.
		resetBlinker();
		if (playlistExpandable) {
			if (!Audio301858_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and player state are written on every pause, before onStop runs.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Cancels a running info fetch and forgets the service reference; the unbinding itself already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Applies only to expandable playlists: an EXPANDED status triggers a fresh expansion, and a
	 * SAVED status loads the stored copy if it is at most a day old. Other statuses leave the list
	 * as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio301858_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * goto_current_track only shows the no_current_track toast. Shuffle choices leave handled
	 * false, so the superclass sees them too. Repeat choices count as handled only when a playlist
	 * exists. Stop sends the stop action when a service is bound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		MenuItem shareTarget = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				// analytics values, currently unused
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				shareTarget = item;
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// The share text prefers the service's now-playing title, unless it is the no-track
		// placeholder, and appends the uri for shareable items. Otherwise it uses the list's current
		// item. The last fallback is the app label.
		if (handled) {
			if (shareTarget != null) {
				String url = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null
							&& nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						url = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isShareable()) {
						if (url.length() > 0) {
							url += " ";
						}
						url += current.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					url = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (url.length() == 0) {
					url = getString(R.string.listening_to, AppLabelHelper
							.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(intent);
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog 2 shows track info inside the audio_track_info view, kept in trackInfoView for
	 * onPrepareDialog; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
	 * dialog. Cancelling it also cancels the fetch, forgets pendingItem and removes the dialog,
	 * but only while a task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream status and description) has
	 * a heading, a divider and a text, all shown only when its value is non-empty. A missing title
	 * shows the track_has_no_title text. For dialog 3, this is where the metadata fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View ln = trackInfoView.findViewById(R.id.artist_heading);
				View view = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (ln != null)
						ln.setVisibility(View.VISIBLE);
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (ln != null)
						ln.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				ln = trackInfoView.findViewById(R.id.album_heading);
				view = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (ln != null)
						ln.setVisibility(View.VISIBLE);
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (ln != null)
						ln.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				ln = trackInfoView.findViewById(R.id.year_heading);
				view = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (ln != null)
						ln.setVisibility(View.VISIBLE);
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (ln != null)
						ln.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				ln = trackInfoView.findViewById(R.id.shoutcast_heading);
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (ln != null)
						ln.setVisibility(View.VISIBLE);
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (ln != null)
						ln.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				ln = trackInfoView.findViewById(R.id.description_heading);
				view = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (ln != null)
						ln.setVisibility(View.VISIBLE);
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the dialog has not been laid out yet,
							// so an immediate scrollTo would have no content height to scroll
							// within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (ln != null)
						ln.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == 3) {
			// Live streams fetch their remote status unless their url equals lastBadHtml, in which
			// case the info dialog opens at once with empty stream info. Files read their tags:
			// assets through a file descriptor under the playlist folder, anything else through
			// the cached-file task. Without a pendingItem, the progress dialog is removed on the
			// next handler turn.
			AudioItem itemToShow = pendingItem;
			if (itemToShow != null) {
				if (itemToShow.trackType.isLiveStream()) {
					if (hasNewHtml(itemToShow.uri)) {
						MetadataCallbackListener listener = new MetadataCallbackListener() {
							@Override
							public final void onMetadataRetrieved(String html,
																   ShoutcastInfo info) {
								// A non-null html is the stream url whose status page could not be
								// read; kept in lastBadHtml, it is not fetched again.
								if (html != null) {
									lastBadHtml = html;
								}
								showTrackInfo(itemToShow, info, null);
							}
						};
						pendingItem = itemToShow;
						RemoteMetadataTask task = new RemoteMetadataTask(
								listener);
						infoTask = task;
						task.execute(itemToShow.uri);
					} else {
						showTrackInfo(itemToShow, ShoutcastInfo.empty(), null);
					}
				} else {
					pendingItem = itemToShow;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							// No tags means the file could not be read.
							if (info == null) {
								onMetadataFailed();
								return;
							}
							showTrackInfo(itemToShow, ShoutcastInfo.empty(), info);
						}

						public final void onMetadataFailed() {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(
												Audio301858.this,
												R.string.no_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					MetadataTask task = null;
					if (itemToShow.isAsset()) {
						task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							String uri = itemToShow.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3". A null or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							((AssetMetadataTask) task).execute(getAssets()
									.openFd(uri));
						} catch (IOException e) {
							// An asset that cannot be opened ends like a failed tag read: the task
							// and the item are dropped, the progress dialog is removed and the
							// no_track_info toast is shown.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(
												Audio301858.this,
												R.string.no_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						task = new CachedFileMetadataTask(listener);
						infoTask = task;
						((CachedFileMetadataTask) task).execute(itemToShow
								.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Called from the fetch callbacks. The task state is cleared at once, but all UI work is
	 * deferred to the handler, where the progress dialog is replaced by dialog 2, filled from
	 * applyTrackInfo and scrolled back to the top.
	 */
	private void showTrackInfo(final AudioItem item,
							   final ShoutcastInfo info, final TrackInfo tags) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, info, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// /////////////////////////////////////////
	// Inner classes
	// /////////////////////////////////////////

	/**
	 * AudioService broadcast receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service plays this activity's list. Preparing shows
		 * the new title and the pause button with the time reset; Stopped resets the bar and
		 * blanks a real title; Playing refreshes the seek bar; Paused shows play and starts the
		 * blink. The rows are redrawn after any state change.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateStr = intent
							.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
					intent.getIntExtra(
							"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE",
							0);
					// valueOf throws for a null or unknown state name, so the service must always
					// send a valid PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateStr);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							resetBlinker();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							resetBlinker();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							resetBlinker();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinker();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// A broadcast without the position extra moves the bar and the label to 0.
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
				} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. A real text that arrives
					// while the service is stopped is blanked, unless the title currently shows
					// the placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// track changes need no handling here
				} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * PlaylistManager broadcast receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both take the manager's current playlist, reapply the stored modes,
		 * let adoptPlaylist align it with the service, and redraw. The service receives the list
		 * again only when it is bound and either has no list or already has the same playlist,
		 * which is decided before the swap. LOADED also saves and resumes the pause blink, and
		 * EXPANDED stops the spinner. NOT_LOADED falls back to an expansion, and ERROR stops the
		 * spinner only for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean doServiceSetPlaylist = true;
			String action = intent.getAction();
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// For example, a bound service with no list keeps the flag true, while a service
				// already on another playlist sets it false, so that list is not replaced.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					doServiceSetPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Audio301858_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshTrackList();
					refreshIndicators();
					savePlaylist();
					if (doServiceSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinker();
							}
						}
					}
				}
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do once the playlist is saved
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					doServiceSetPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Audio301858_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshTrackList();
					refreshIndicators();
					if (doServiceSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301858.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * SetRingtone broadcast receiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * AudioCacheService broadcast receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles each playlist row's cache entry with the disk and with the player, working
	 * through its activity field on a background thread. onPostExecute redraws the rows only when
	 * something changed and the task was not cancelled. onStop cancels it, and cancellation is
	 * checked before each row.
	 */
	final class CacheStatusTask extends
			AsyncTask<Object, Object, Boolean> {
		Audio301858 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean dataChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean deleteUnused = CachePreferences.isCacheAvailable();
				boolean autoDownload = CachePreferences.resumeInterruptedQueue();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int n = 0; n < count; ++n) {
						if (isCancelled()) {
							break;
						}
						AudioItem entry = activity.playlist.getItem(n);
						if (entry != null) {
							String uri = entry.uri;
							boolean contained = entry.isSameTrack(current);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.cached) {
									// The cached flag survives only when deleteUnused is on and
									// the cached file still exists. In every other case it is
									// cleared.
									boolean exists = deleteUnused && activity.cachedFileExists(uri);
									if (!exists) {
										activity.cacheService.setFlag(uri,
												false);
										dataChanged = true;
									}
								}
								CacheItem.CacheState state = item.state;
								// Queued entries restart their download when resuming is allowed,
								// except for items that are not downloadable and for live streams.
								// Entries marked playing or streaming that are not the service's
								// current item in this list are set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (entry.isDownloadable()) {
										if (!entry.trackType.isLiveStream()) {
											activity.cacheService.startDownload(
													entry.uri, false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !contained) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The service's current item then gets STREAMING, PLAYING or PAUSED
							// from the service's state; a stopped service leaves its entry
							// unchanged.
							if (samePlaylist && contained) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										dataChanged = true;
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										dataChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the cached flags are checked.
					int count = activity.playlist.size();
					for (int n = 0; n < count; ++n) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(n);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean exists = deleteUnused && activity.cachedFileExists(uri);
									if (!exists) {
										activity.cacheService.setFlag(uri,
												false);
										dataChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return dataChanged;
		}

		@Override
		protected final void onPostExecute(Boolean dataChanged) {
			if (!isCancelled()) {
				if (dataChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

}
