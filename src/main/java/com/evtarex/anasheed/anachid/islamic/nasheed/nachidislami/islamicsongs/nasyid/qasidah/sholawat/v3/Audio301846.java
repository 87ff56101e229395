/*
 * Runs one screen that lists a fixed set of audio tracks, with play, pause, skip, shuffle and
 * repeat controls and a per-track context menu for playback, downloads, sharing, track info and
 * ringtone use. Playback runs in a bound AudioService, driven by intents sent through
 * startService; state changes come back as broadcasts to AudioServiceReceiver. A playlist that
 * Playlist.isExpandable reports as expandable is loaded or expanded by
 * Audio301846_PlaylistManager, which hands the result back through its static current-playlist
 * slot and a broadcast; any other playlist is built directly from array resources. Shuffle and
 * repeat modes are kept in one shared preferences file, so the buttons, the option menu and every
 * rebuilt playlist read the same values. onStart binds the service and registers the receivers,
 * and onStop undoes both, so each started activity holds at most one binding and one registration
 * of each receiver.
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
 * Implements the click listener for the music controls and both PlaylistAdapter callbacks, so row
 * taps and row long-presses from the adapter arrive in onTrackSelected and onTrackContextMenu.
 */
public class Audio301846 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
	public Audio301846()
	{
	}

	/**
	 * A negative index is ignored. Any other index goes to playTrackAt, which moves the playlist
	 * cursor and asks the service to play that row. buildEventName and
	 * getActivityTitleForAnalytics are called after it, as after the other play actions in this
	 * class.
	 */
	@Override
	public final void onTrackSelected(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row. Every item gets the track index as its item id and
	 * an action as its group id, and onContextItemSelected reads both back. The header uses the
	 * track title, or a generic title when the index is valid but the item is null. Nothing is
	 * added when there is no playlist or the index is out of range.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item needs its flag and isNonGsmPhone to return true, which happens
			// when there is no TelephonyManager or its phone type is anything other than
			// PHONE_TYPE_NONE.
			if (ringtoneMenuEnabled && isNonGsmPhone())
			{
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The same title resource is set on the toolbar in onCreate.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio301846_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent class names come from the activity_000_classes array resource, not from code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the static themeHelper, shared by every instance of this class, with the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen that requestWriteSettingsPermission
	 * opens. If the permission is now granted, the flow resumes with the saved type and track
	 * index, and the storage permission check comes next. If it is still denied, the pending
	 * request is dropped. Every result, this one included, is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			// Request write settings permission - Called by Android Settings screen.
			if (canWriteSettings())
			{
				// Settings permission granted. The user must also approve the dangerous
				// WRITE_EXTERNAL_STORAGE permission.
				if (pendingPermissionType != -1 && pendingPermissionMode != -1)
				{
					// Both pending fields are -1 when the user backed out of an earlier dialog,
					// and then nothing resumes.
					checkStoragePermission(pendingPermissionType, pendingPermissionMode);
				}
			}
			else
			{
				// Settings permission denied.
				pendingPermissionType = -1;
				pendingPermissionMode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the tapped view's id. Play, pause and stop always go to the service by intent.
	 * Previous and next go to the service only while it is playing this playlist, and otherwise
	 * move the local cursor only.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands the local playlist to the service, resets its retry counter and sends
				// the play action with the current index and player type 0. startService is used,
				// so playback goes on independently of the binding.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, the index sent is 0.
					intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlaybackActive is true only when the service is bound and holds this playlist.
				// In that case the service moves the track itself.
				if (isPlaybackActive())
				{
					// In case a media source is playing.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// If our audio service is not busy, navigate the Playlist object. This does
					// not attempt to play the track automatically.
					if (playlist != null)
					{
						playlist.previous();
						// The local move does not start playback. Redrawing every row lets the
						// highlighted current row follow the cursor.
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					// In case a media source is playing.
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// If our audio service is not busy, navigate the Playlist object. This does
					// not attempt to play the track automatically.
					if (playlist != null)
					{
						// MANUAL is passed as the reason for a user-driven step, which
						// Playlist.next may treat differently from an automatic advance.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle button was tapped.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The mode is read from preferences, not from the playlist, so the toggle stays in
				// step with the option menu's checkmarks. Any mode other than SEQUENTIAL goes back
				// to SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if (id == R.id.indicator_repeat)
			{
				// Repeat button was tapped.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Each step saves the new mode and
				// shows a toast naming it.
				switch (repeatMode)
				{
					// Loop through the repeat modes.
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
	 * Reverses the encoding made in onTrackContextMenu: the group id picks the action and the item
	 * id is the track index. Each handled group returns true after its break, even when a disabled
	 * flag or a missing service means nothing was done. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// -1 is never a track index, so such items go to the superclass. For the handled groups
		// below, `id` is the track index set in `onTrackContextMenu`.
		if (id != -1)
		{
			switch (item.getGroupId())
			{
				// Setting a ringtone, notification or alarm sound takes up to two permissions.
				// First comes the system write-settings permission, then the storage permission.
				// canWriteSettings decides which step to start from.
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							// Has permission to write settings: check permission to write to shared storage.
							checkStoragePermission(REQUEST_SET_RINGTONE, id);
						}
						else
						{
							// Saves the type and index, then asks the user to open the system
							// settings screen. The answer comes back in onActivityResult.
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							// Has permission to write settings: check permission to write to shared storage.
							checkStoragePermission(REQUEST_SET_NOTIFICATION, id);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
						}
					}
					break;
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							// Has permission to write settings: check permission to write to shared storage.
							checkStoragePermission(REQUEST_SET_ALARM, id);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
						}
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled)
					{
						// The intent stays null when the playlist or item is missing, so a toast
						// is shown and no share sheet opens.
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(id);
							if (track != null)
							{
								String text = formatTrackLabel(track);
								if (text.length() == 0)
								{
									// formatTrackLabel returns an empty string only when the item
									// has neither a title nor a URI. The fallback then shares a
									// listening_to message built from the app name for stationId.
									text = getString(R.string.listening_to, AppLabelHelper.getAppName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null)
						{
							track.trackType.isLiveStream();
							// Saves the track before showing the progress dialog. onPrepareDialog
							// reads gettingTrackInfo to decide which metadata task to start.
							gettingTrackInfo = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_GROUP_QUEUE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						// Only downloadable, non-live tracks are queued. With the cache service
						// bound, the call is made directly; otherwise a DOWNLOAD intent carries
						// the URI and AUTOPLAY true. Queue and plain download differ only in that
						// flag (the third startDownload argument) and in the analytics calls.
						if (track != null && track.isDownloadable() && !track.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(track.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", track.uri);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", true);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null && track.isDownloadable() && !track.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// false here matches the AUTOPLAY false sent by the intent branch
								// below.
								audioCacheService.startDownload(track.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", track.uri);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service. Unlike download and delete, there is
					// no intent to send instead.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(id);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				// Play and play-to-headphone take the same path: playTrackAt with the row's index.
				case MENU_GROUP_PLAY:
					// Play the selected track.
					playTrackAt(id);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PLAY_HEADPHONE:
					playTrackAt(id);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PAUSE:
					// Pause it, if it's the current track.
					if (audioService != null && playlist != null)
					{
						// `isCurrentIndex` is reached only when the service is playing this playlist,
						// because `&&` short-circuits.
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
						// Pauses only when the row is the service's current track. Auto-play is
						// turned off first, so the pause is not followed by a new start.
						if (isCurrentTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case MENU_GROUP_STOP:
					// Stop it, if it's the current track.
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
						if (isCurrentTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case MENU_GROUP_RESET:
					// Reset progress.
					if (audioService != null && playlist != null)
					{
						// For the current track, the player seeks to 0 and the saved cache
						// progress is zeroed. For any other track, only the cache progress is
						// zeroed, which needs the cache service. changed decides whether rows are
						// redrawn.
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
						boolean changed = false;
						if (isCurrentTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}
							changed = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								// Is an inactive track.
								audioCacheService.setProgress(playlist.getUri(id), 0);
								changed = true;
							}
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_GROUP_DELETE:
					if (playlist != null)
					{
						// Deletes the cached file for the row's URI, either directly through the
						// bound cache service or with a DELETE intent.
						AudioItem track = playlist.getItem(id);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(track.uri);
							}
							else
							{
								Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the track list, restores saved
	 * dialog and refresh state, and then gets a playlist by one of three paths. If the manager is
	 * already loading, its broadcast is awaited. An expandable playlist is loaded from file.
	 * Anything else is built at once from resources. Theme colors are applied last, after every
	 * control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio301846_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With no stub in the layout, the controls are not inflated, and every later lookup of
		// their buttons returns null and is skipped.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);	// prevent caching by default stub view ID
			View stubView = stub.inflate();
			// If inflation produced nothing, the stub is hidden so it takes no space.
			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields, which updatePlayControls also fills
		// lazily. The other buttons are only wired here.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Setup ordinary controls.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// trackList is used without null checks elsewhere, so the layout must contain the recycler
		// id.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// -1 means no station id yet. AppLabelHelper.getThemeId supplies it, and the share
		// fallback text uses it.
		if (stationId == -1)
		{
			stationId = AppLabelHelper.getThemeId(this);
		}

		// True when the saved state held a track whose info was still being fetched. The playlist
		// is then reloaded with a maximum age of 0.
		boolean whileShowing = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (gettingTrackInfo != null)
			{
				whileShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// The restored status text is both stored and written to the title view through
			// setTrackTitle.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshActive = savedInstanceState.getBoolean(KEY_REFRESH_ACTIVE);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}
		// Starts false on every creation. refreshTrackList and onServiceConnected check it before
		// auto-playing track 0.
		pendingRefresh = false;

		if (Audio301846_PlaylistManager.isLoading(this))
		{
			// Either loading from file or expanding from resources. The playlist manager will
			// broadcast a notification to our receiver when it is finished.
			if (savedInstanceState == null)
			{
				// On a fresh start, both flags are computed from the resources. After a restore,
				// the values saved in the bundle stand.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio301846_track_types, R.array.Audio301846_track_files);
			}
			// If the menu is not built yet, showRefreshAction only sets refreshActive, and
			// onCreateOptionsMenu shows the spinner later.
			if (Audio301846_PlaylistManager.isExpanding(this))
			{
				// Notify the user that we're now expanding the playlist.
				showRefreshAction();
			}
		}
		else
		{
			// Expandable playlists go through the manager service, and the result arrives as a
			// broadcast. needRefresh keeps the refresh item in the menu for them.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio301846_track_types, R.array.Audio301846_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A 0 maximum age is used when the
				// info dialog was showing or pending; it is sent as the MAX_AGE_MILLISECS extra.
				long maxAge = (showingTrackInfo || whileShowing ? 0L : 24 * 60 * 60 * 1000);	// 24 hours
				loadPlaylist(maxAge);
			}
			else
			{
				// Create the new playlist.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds its preliminary playlist under this same name string.
				playlistBuilder.name = "Audio301846/playlist_785340_592877_301846";
				// The four arrays are read in parallel, one entry per track: files, titles,
				// descriptions and types.
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio301846_track_files, R.array.Audio301846_track_titles, R.array.Audio301846_track_descriptions, R.array.Audio301846_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.activityName = getClass().getName();
				playlist = resourceBuilder.build();
				// Creates the adapter the first time, or gives the new playlist to the existing
				// one.
				refreshTrackList();
			}
		}

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// lastRotation keeps the display rotation at creation; -1 stays when no display is
		// returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Set latest theme.
		applyTheme(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog is an alert wrapping trackInfoView, which is
	 * kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
	 * position. The progress dialog's cancel aborts the running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		ProgressDialog progressDialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Clearing the flag stops onSaveInstanceState from saving a scroll
							// position for a dialog that is gone.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Acts only while a task is still running. removeDialog discards the
						// dialog, so the next request builds a fresh one.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar or removed. The refresh item is kept only when
	 * needRefresh is set. A refresh request made before the menu existed is replayed through
	 * refreshActive. The three-argument superclass call gets false as its last argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			// Kept so that showRefreshAction and hideRefreshAction can expand and collapse its
			// action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActive)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running metadata task and drops the service reference. Any callback that arrives
	 * later sees a null audioService and skips its service work.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Safety measure.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
	}

	/**
	 * Refresh saves the list position, then asks the manager to rebuild the playlist from
	 * resources. Shuffle items leave handled false, so the superclass also sees them. Repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Builds share text in order of preference. If the service has a track loaded, the
			// text is listening_to with the now-playing title, plus the item's URI when it is
			// shareable; a title "X" with a shareable URI "u" gives listening_to(X) + " u".
			// Otherwise it comes from formatTrackLabel for the playlist's current item. Failing
			// both, it uses the app name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is skipped, so "no track" is never shared as a
					// title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareable())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = formatTrackLabel(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppLabelHelper.getAppName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the first fully visible row, the player state and the current track. retaining is set
	 * again only by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		retaining = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog, the title always shows, with
	 * a fallback text. Artist, album, year, Shoutcast status and description each show their
	 * heading, divider and text only when their field is non-empty, and are hidden as a group
	 * otherwise. For the progress dialog, it starts the metadata lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							trackInfoText.setText(trackInfoTitle);
						}
						else
						{
							trackInfoText.setText(getString(R.string.track_has_no_title));
						}
					}
					// The same three-view pattern repeats below for album, year, Shoutcast status
					// and description.
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll position is posted rather than set at once, so it is
							// applied after the new text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore previous scroll position once the view is ready.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Picks the lookup for gettingTrackInfo. A live stream uses RemoteMetadataTask, unless
			// its URI equals lastBadHtml. An asset uses AssetMetadataTask on an opened file
			// descriptor. Anything else uses CachedFileMetadataTask on the URI. Every path ends in
			// showTrackInfo, which closes this dialog.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem track = gettingTrackInfo;
				if (track != null)
				{
					// For a stream, isNewTrackHtml compares the URI with lastBadHtml. A match
					// skips the network request and shows the dialog without Shoutcast data.
					if (track.trackType.isLiveStream())
					{
						// Get shoutcast information.
						if (isNewTrackHtml(track.uri))
						{
							gettingTrackInfo = track;

							RemoteMetadataTask remoteTask = new RemoteMetadataTask(new MetadataCallbackListener()
							{
								@Override
								public void onMetadataRetrieved(String html, ShoutcastInfo info)
								{
									// A non-null html result is stored in lastBadHtml, the value
									// the next isNewTrackHtml call compares against.
									if (html != null)
									{
										lastBadHtml = html;
									}
									showTrackInfo(track, info, null);
								}
							});
							metadataTask = remoteTask;
							remoteTask.execute(new String[] {track.uri});
						}
						else
						{
							// Avoid pinging the Shoutcast server again for a page that was already bad.
							showTrackInfo(track, ShoutcastInfo.empty(), null);
						}
					}
					else	// local file
					{
						gettingTrackInfo = track;

						TrackInfoListener metadataListener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(track, ShoutcastInfo.empty(), info);
							}
						};

						if (track.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
							metadataTask = assetTask;
							try
							{
								String uri = track.uri;
								String folder = (playlist != null ? playlist.folder : null);
								// A folder "audio" with URI "a.mp3" gives "audio/a.mp3". A null or
								// empty folder uses the URI alone.
								String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								gettingTrackInfo = null;
								// If the asset cannot be opened, the info dialog still appears,
								// with title and description only.
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(track, ShoutcastInfo.empty(), null);
										}
									});
								}
							}
						}
						else
						{
							CachedFileMetadataTask cachedTask = new CachedFileMetadataTask(metadataListener);
							metadataTask = cachedTask;
							cachedTask.execute(new String[] {track.uri});
						}
					}
				}
				else
				{
					// Nothing to get information for: just close the progress dialog.
					if (handler != null)
					{
						// With no track, the progress dialog is removed on a later pass of the
						// main thread's message loop, not from inside this callback.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Each time the menu opens, checks the submenu items that match the saved shuffle and repeat
	 * modes. Repeat defaults to the off item if the switch matches nothing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set checked state of shuffle mode menu items.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem checkItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		// Set checked state of repeat mode menu items.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:		id = R.id.repeat_mode_off;		break;
					case ALL_TRACKS:	id = R.id.repeat_mode_all;		break;
					case ONE_TRACK:	id = R.id.repeat_mode_single;		break;
				}
				MenuItem checkItem = repeatSubMenu.findItem(id);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// The request code is the action type passed to checkStoragePermission, and
			// pendingPermissionMode holds the track index. A denied or empty result does nothing.
			// The pending pair is cleared after every result.
			case REQUEST_SET_RINGTONE:
				// The service response will be sent back via broadcast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				// The service response will be sent back via broadcast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				// The service response will be sent back via broadcast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionMode = -1;
	}

	/**
	 * For expandable playlists only, the manager's status decides the next step. EXPANDED triggers
	 * a fresh expansion, SAVED a reload with a one-day maximum age (86,400,000 ms), and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio301846_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);		// 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Flags that a configuration change is keeping this instance's data. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll position is read from the live view
	 * only while the info dialog shows. Otherwise the key is left out, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state.
		super.onSaveInstanceState(savedInstanceState);
		// A pending lookup is saved so the recreated activity knows one was under way and loads
		// the playlist with a 0 maximum age.
		if (gettingTrackInfo != null)
		{
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_REFRESH_ACTIVE, refreshActive);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type, binds AudioService with the START action, registers the audio,
	 * ringtone and playlist receivers, and refreshes the seek bar. onStop undoes each step, and
	 * the null checks stop a receiver from being registered twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start service for audio playback, and connect.
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding is set before bindService, so a second onStart or playTrackAt during
			// the bind does not bind again. onStop unbinds when either flag is set.
			serviceBinding = true;
			Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Setup broadcast handler for audio playback events.
		if (audioReceiver == null)
		{
			// Every action that AudioServiceReceiver tests for is listed here, and only these
			// reach it.
			IntentFilter audioIntentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		// Setup broadcast handler for notifications from SetRingtoneService.
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		// Setup broadcast handler for notifications from background PlaylistManager service.
		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// If the service is not bound yet, this disables the seek bar. onServiceConnected calls
		// updateSeekBar again once the service is available.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// Stops the blinker and saves an expandable playlist unless the manager is already saving.
		// It then cancels the cache sync, unbinds, unregisters the receivers and drops cached
		// views.
		super.onStop();
		// The blink starts again in onServiceConnected when the service is bound and paused.
		stopBlinker();

		// Update the playlist file, but only if we're not busy right now.
		if (playlistExpandable && !Audio301846_PlaylistManager.isSaving(this))
		{
			// Saves only when no save is already running, so two saves of the same file are not
			// started at once.
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Both flags are reset, so the next onStart binds afresh.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached title view makes the next updateSeekBar fetch the view again and
		// write the now-playing text.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor)
	{
		// Set color of music controls.
		if (vibrantColor != -1)
		{
			// -1 means no vibrant color. In that case the controls keep their background, and
			// applyTheme gets the fallback color.
			toolbarSwatch = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}

		applyTheme(fallbackColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the layout that holds the recycler, the controls stub and the ad container.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Menu group IDs
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids tell the context actions apart, and each must be distinct. The item id carries the
	 * track index.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_QUEUE_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_HEADPHONE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * The three action types double as permission request codes in checkStoragePermission. 50
	 * marks the return from the write-settings screen.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys for onSaveInstanceState and onCreate. A key only has to stay the same between
	 * save and restore.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * This key holds the refreshActive field.
	 */
	private static final String KEY_REFRESH_ACTIVE = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	// Variables for track info dialog.
	private View trackInfoView;
	/**
	 * Filled by showTrackInfo, read by onPrepareDialog and saved across recreation, so a showing
	 * info dialog keeps its text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The track whose metadata is being fetched. It is set by the context menu and read by
	 * onPrepareDialog, and showTrackInfo clears it once a result arrives.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata task, kept so a cancel or onDestroy can stop it.
	 */
	MetadataTask metadataTask;
	/**
	 * volatile, so a write made on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Set from Playlist.isExpandable or the saved state. It decides whether the manager is used to
	 * load, save and refresh the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, a bound service with the right state triggers playTrackAt(0) in refreshTrackList
	 * or onServiceConnected, and the flag is then cleared.
	 */
	private boolean pendingRefresh;
	private boolean retaining;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh request made before the menu item existed, so onCreateOptionsMenu can show
	 * it.
	 */
	private boolean refreshActive;
	/**
	 * Keeps the refresh item in the options menu.
	 */
	private boolean needRefresh;
	/**
	 * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
	 * no_track string.
	 */
	private String statusText;

	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. It can be replaced by the manager's playlist in
	 * PlaylistManagerReceiver, or by the service's own instance in onServiceConnected.
	 */
	private Playlist playlist;
	private CacheHelper session;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this class shares one helper.
	 */
	private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

	// Icon colors.
	private int toolbarSwatch;

	/**
	 * -1 until onCreate fills it from AppLabelHelper.
	 */
	int stationId = -1;

	////////////////////////////////////////////////////////
	// Audio service
	////////////////////////////////////////////////////////

	private Toast toastMessage = null;
	/**
	 * Starting values only. applyTheme in onCreate overwrites both before any icon is tinted.
	 */
	private int colorPrimary = -536870913;
	private int colorSecondary = -536870913;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null first.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound is true after onServiceConnected. serviceBinding is true from bindService until
	 * onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	////////////////////////////////////////////////////////
	// Audio cache service
	////////////////////////////////////////////////////////

	// Menu feature options
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags decide which context and option items are added, and are checked again when an
	 * item is picked.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * The action type and track index waiting on permission prompts. -1 means none. They are set
	 * by checkStoragePermission and requestWriteSettingsPermission, and cleared on every outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionMode = -1;

	/**
	 * Set by cacheConnection. While it is null, download and delete requests go to
	 * AudioCacheService as intents.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private CacheSyncTask cacheSyncTask;

	private boolean blinkVisible = false;

	// Broadcast handlers.
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate, -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the share text. For example, title "Song" with artist "A" and album "B" gives "Song
	 * (A, B)", and the URI is appended when the item shows it. Without a title the URI alone is
	 * used. A non-empty result is wrapped in the `listening_to` string.
	 */
	private String formatTrackLabel(AudioItem item)
	{
		// text ends up empty only for a null item, or an item with neither title nor URI.
		String text;

		// Build a text string for sharing.
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty. Year "2001" alone gives "Song (2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else
					if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else
					if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				// The URI is appended only for items that report themselves as shareable.
				if (item.isShareable())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				// Without a title, the URI is used whether or not the item is shareable.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		// Every non-empty label is wrapped in the listening_to string here, so callers must not
		// wrap it again.
		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
		return text;
	}

	/**
	 * Stores the pending action first, so every path below can find it. If storage permission is
	 * granted, the action runs at once and the pending pair is cleared. If not, the system prompt
	 * is raised, after a confirm dialog when a rationale should be shown, and
	 * onRequestPermissionsResult finishes the action.
	 */
	private void checkStoragePermission(int type, int control)
	{
		pendingPermissionType = type;
		pendingPermissionMode = control;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than type, because this callback runs
								// later. The field holds the value saved above unless it was
								// changed in between.
								ActivityCompat.requestPermissions(Audio301846.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							// The negative button shares this listener and lands here, dropping
							// the pending action.
							default:
								pendingPermissionType = -1;
								pendingPermissionMode = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionMode = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Has permission.
			switch (type)
			{
				// Each type maps to a RingtoneManager constant, and the track index travels as
				// control.
				case REQUEST_SET_RINGTONE:
					setAsRingtone(control, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtone(control, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtone(control, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionMode = -1;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI, and an existing file at the cache
	 * path for that URI.
	 */
	private boolean isCachedFile(String uri)
	{
		return (audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists());
	}

	/**
	 * Asks the manager to read the saved playlist file, with a maximum age in milliseconds. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Load the available tracks from file via the background service. The playlist manager
		// will broadcast a notification to our receiver when it is finished.
		Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.action.LOAD", null, this, Audio301846_PlaylistManager.class);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", "Audio301846_playlist.json");
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist goes into the manager's static slot before the service is started, so the SAVE
	 * action has it to write.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.action.SAVE", null, this, Audio301846_PlaylistManager.class);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", "Audio301846_playlist.json");
		Audio301846_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Clears the task fields on the calling thread, then builds the info text and shows the dialog
	 * on the handler's thread. The title gets the stream title after a blank line when one exists:
	 * title "Radio" and stream title "Song" give "Radio", two line separators, then "Song".
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo info, final TrackInfo tags)
	{
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// info can be null if Shoutcast failed.
					if (info != null && info != ShoutcastInfo.empty())
					{
						// Reached only when a real Shoutcast result came back. info is compared by
						// reference with ShoutcastInfo.empty(), the value passed when no remote
						// lookup was made.
						String separator = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0)
						{
							trackInfoTitle = track.title + separator + separator + info.getStreamTitle();
						}
						else
						{
							trackInfoTitle = track.title;
						}

						// A non-zero streamStatus is shown as online. The listener counts and
						// bitrate then follow, one per line.
						trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ separator + getString(R.string.metadata_bitrate, info.bitrate)
							;
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year come from a file's tags; without them they are blanked, so
					// those rows stay hidden in the dialog.
					trackInfoArtist = tags != null ? tags.artist : "";
					// With tags, the values come straight from TrackInfo and may still be empty,
					// which onPrepareDialog treats as hidden.
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					// Set before showDialog, because onPrepareDialog fills the dialog only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Installs a newly loaded playlist in the service and carries the service's place over to it.
	 * If the service holds a different playlist, it returns without touching the service. If the
	 * service holds none, the new playlist is installed directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.syncState();
				if (!currentPlaylist.isEqualTo(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Carry the active track over to the new playlist.
					int index = currentPlaylist.getCurrentIndex();
					// The service playlist's own index is kept only when it is set and points at
					// the item the service is playing. Otherwise the playing item is looked up in
					// the new playlist, first as an item and then by URI, and -1 results if
					// neither matches.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not valid in the new playlist leaves its own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied, so the new playlist's rows show the same playing or
				// paused state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * SHUFFLE tints the icon with the primary color. Every other mode restores the plain shuffle
	 * drawable, tinted with the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(colorSecondary, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(colorSecondary, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, shuffling each at most
	 * once. It then updates the icon and saves the mode name under PLAYLIST_MODE, with a
	 * synchronous commit. Menu callers pass a null message, so no toast appears for them.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only shuffle the service's playlist if it isn't the one already shuffled above.
				boolean needsShuffle = (playlist != null ? !audioPlaylist.isSameOrder(playlist) : true);
				// With no local playlist, the service's playlist is always shuffled. With one, it
				// is skipped when isSameOrder says the two already match.
				if (needsShuffle)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS get the primary tint, and
	 * OFF and any other value the secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(colorSecondary, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int swatch = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(swatch);
					indicator.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(colorSecondary, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the icon, and saves the mode
	 * name under REPEAT_MODE with a synchronous commit. A toast follows only when a non-empty
	 * message is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, so callers tell them apart by the which argument.
	 * Back or outside taps go to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when the caller asks for it and the service is playing this
	 * playlist; the play button shows otherwise. If the service plays another playlist, play stays
	 * visible even while audio is heard.
	 */
	private void updatePlayControls(boolean visible)
	{
		visible = (visible && isPlaybackActive());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for any non-null URL other than the one stored in lastBadHtml.
	 */
	private boolean isNewTrackHtml(String url)
	{
		return (url != null && !url.equals(Audio301846.this.lastBadHtml));
	}

	/**
	 * Saves the pending action, then asks before opening the system write-settings screen for this
	 * package. The screen's result comes back in onActivityResult under code 50. Declining or
	 * cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int control)
	{
		pendingPermissionType = type;
		pendingPermissionMode = control;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionMode = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionMode = -1;
			}
		});
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toastMessage == null)
			{
				toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toastMessage != null)
			{
				toastMessage.setText(message);
				toastMessage.show();
			}
		}
	}

	/**
	 * Looks up the total-time view on first use and caches it.
	 */
	private void setTimeTotal(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * A swatch of -1 takes the primary color from the toolbar theme's primary text color, if that
	 * theme resolves. Any other swatch is used as is. The secondary color is derived from the
	 * theme and the primary, or equals the primary when the theme does not resolve. The shuffle
	 * and repeat icons get the secondary color here, and updateShuffleIcon and updateRepeatIcon
	 * later retint them by mode.
	 */
	private void applyTheme(int swatch)
	{
		if (swatch == -1)
		{
			int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeToolbar != 0)
			{
				colorPrimary = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeToolbar));
			}
		}
		else
		{
			colorPrimary = swatch;
		}

		colorSecondary = colorPrimary;

		int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeToolbar != 0)
		{
			colorSecondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeToolbar), colorPrimary);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(colorPrimary);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(colorPrimary);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(colorSecondary, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(colorSecondary, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(colorPrimary);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused. The
	 * ringtone type is refused when isNonGsmPhone returns false. Otherwise SetRingtoneService gets
	 * the item, the playlist folder and the type, and it reports back by broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (selectedItem != null)
				{
					if (selectedItem.trackType.isLiveStream())
					{
						// Streams can't be used as ringtones.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Ringtones can't be set on devices without telephony (i.e. Wi-Fi-only).
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// getRingtoneTypeName throws for any other type. Every caller passes one of the three
			// RingtoneManager constants it handles.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Caches the current-time view on first use. restartBlinker needs this cached view before it
	 * does anything.
	 */
	private void setTimeCurrent(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Zeroes the bar and shows 0:00, the same pair of steps as the Preparing branch of the
	 * receiver.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Does nothing until setTimeCurrent has cached the time view. The view is made visible as
	 * blinking starts.
	 */
	private void restartBlinker()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Leaves the time view visible, so a stop can never leave it hidden in mid-blink.
	 */
	private void stopBlinker()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the playlist cursor, then needs both an adapter item at that index and a bound
	 * service. The service gets the playlist, a zero retry count, auto-play off and a play intent
	 * carrying the index. When the service is not bound yet, the same intent is used to bind, and
	 * onServiceConnected refreshes the seek bar.
	 */
	private void playTrackAt(int index)
	{
		// Change the active track in our playlist instance.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item != null && audioService != null)
		{
			// Pass the playlist to the audio player for queueing.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", index);
			startService(intent);

			// Remove old track reference to force a UI refresh.
			trackTitleView = null;

			// When already bound, the seek bar and title update at once instead of after a bind.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives a save and
	 * restore.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Hands the manager a preliminary playlist that holds only the name, the stored modes and this
	 * activity's class name. The intent carries the four track array ids and the file name, and
	 * asks for a save once expansion is done. The result arrives as PLAYLIST_EXPANDED, and the
	 * spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301846_PlaylistManager.class);

		// Build a preliminary playlist that only tells the playlist manager how to expand the
		// resources. It broadcasts a notification to our receiver when it is finished.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		// The same name string as the playlist built directly in onCreate.
		playlistBuilder.name = "Audio301846/playlist_785340_592877_301846";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.activityName = getClass().getName();
		Audio301846_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301846_track_files);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301846_track_titles);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301846_track_descriptions);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301846_track_types);
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME", "Audio301846_playlist.json");
		intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter with this activity as its context and both listeners on first use, and
	 * afterwards swaps in the current playlist. It then scrolls to the row saved by
	 * savePlaylistState, which uses the activity's private preferences and not the shared modes
	 * file.
	 */
	private void refreshTrackList()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301846));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// The auto-start only fires if a refresh was requested and the service is bound.
			// Because `&&` binds tighter than `||`, it starts from track 0 when the service is
			// stopped, or when it is paused on a different playlist.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf throws if the stored text is not a
	 * constant name. The fallbacks below run only when getSharedPreferences returns null: the
	 * playlist's mode, then the service's mode, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, plus the player state and current index when a playlist
	 * exists. If row 4 is the first fully visible row, 4 is saved and refreshTrackList later
	 * scrolls there. With no layout manager, nothing is saved.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				// No completely visible item: fall back to the top of the list.
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaybackActive()
	{
		// Returns true if the audio service is playing our playlist.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		// Below API 23 (Marshmallow) there is no separate runtime check, so the answer is always
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// On Android 6.0+, check if the app has been allowed to modify system settings.
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Returns true when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE. A
	 * PHONE_TYPE_NONE device gets false, which hides the ringtone item and blocks the ringtone
	 * type in setAsRingtone.
	 */
	private boolean isNonGsmPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean nonGSM = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return nonGSM;
	}

	/**
	 * With the menu item present, the spinner shows at once. Otherwise refreshActive records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActive = false;
		}
		else
		{
			refreshActive = true;
		}
	}

	/**
	 * Always clears refreshActive, so a later menu rebuild will not show the spinner again.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshActive = false;
	}

	/**
	 * Looks up the bar each time, since onStop clears it. While the service plays this playlist,
	 * the bar is enabled, its maximum set to the duration, its progress and time labels updated,
	 * the seek listener attached, and the play or pause button chosen. Otherwise it is disabled. A
	 * -1 position or duration shows as 0:00.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaybackActive())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is written only after trackTitleView was cleared, for example by
					// playTrackAt or onStop, so a title set by a broadcast is kept.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTimeTotal(TimeFormatter.formatTime(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the one-second progress chain. progressUpdater reposts itself
						// while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						// Only user drags seek. Progress set by code from position broadcasts has
						// fromUser false and is ignored.
						if (fromUser && audioService != null)
						{
							if (isPlaybackActive())
							{
								audioService.seekTo(position);
							}
							setTimeCurrent(TimeFormatter.formatTime(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Brings cache item states in line with the playlist and the player. An item's cached flag
	 * is cleared unless the cache is available and the file is already cached. Queued items start
	 * downloading when auto-caching is on. A `PLAYING` or `STREAMING` state on any track other
	 * than the service's active one becomes `STOPPED`. The active track's state is set from the
	 * service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		// Synchronizes the cache item states with the playlist and the player, and refreshes the
		// list if anything changed.

		Audio301846 activity;

		/**
		 * The activity field must be set before execute, because doInBackground reads through it
		 * without a null check.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Nothing happens without both a playlist and a bound cache service, and the result is
			// then false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean wifiRequirement = CachePreferences.isCacheAvailable();
				// When true, QUEUED items that can be downloaded start downloading during this
				// pass.
				boolean autoCache = CachePreferences.resumeInterruptedQueue();

				if (activity.audioService != null)
				{
					boolean returnToSameTrack = false;
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isSamePlaylist)
					{
						returnToSameTrack = true;
					}
					// When the service plays another playlist, `AudioItem.empty()` stands in for
					// the active item, so no track here counts as active.
					AudioItem activeItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// A cancel stops the loop before the next item, and the flags already changed
					// stay changed.
					int length = activity.playlist.size();
					for (int index = 0; index < length; index++)
					{
						// Allow thread to be cancelled.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String key = item.uri;
							// With another playlist playing, activeItem is the empty item, so
							// isActiveItem stays false for every row.
							boolean isActiveItem = item.isSameTrack(activeItem);

							if (activity.audioCacheService.containsItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);

								// The cached flag is cleared unless wifiRequirement is true and
								// the file exists. A cached item with wifiRequirement false is
								// always cleared.
								if (cacheItem.cached && !(wifiRequirement && activity.isCachedFile(key)))
								{
									activity.audioCacheService.setFlag(key, false);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								if (autoCache && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										activity.audioCacheService.startDownload(item.uri, false, false);
									}
								}
								else
								if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (!returnToSameTrack || !isActiveItem)
									{
										// Not the playing track.
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The active row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused. Any other service state
							// leaves it unchanged.
							if (returnToSameTrack && isActiveItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else
								if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no bound audio service, only the cached-flag pass is made, and play
					// states are left alone.
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++)
					{
						// Allow thread to be cancelled.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							if (activity.audioCacheService.containsItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached && !(wifiRequirement && activity.isCachedFile(key)))
								{
									activity.audioCacheService.setFlag(key, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			// The Boolean is read back by onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread with the result of doInBackground(...).
			if (!isCancelled())
			{
				// When any state changed, every row is redrawn.
				boolean changed = ((Boolean) result).booleanValue();
				if (changed)
				{
					if (activity.trackList != null)
					{
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	/**
	 * Receives broadcasts from the AudioService class.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service is playing this playlist, so another screen's
		 * playback does not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlaybackActive())
			{
				if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
					intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant name, and valueOf throws
					// for anything else, including null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						// A new track is loading: the title is set from the service, the pause
						// button shown, blinking stopped, and the time reset.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayControls(true);
							stopBlinker();

							// Reset the elapsed time
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						// The title is blanked unless it already shows the no_track placeholder or
						// is null.
						case Stopped:
							// Reset the elapsed time.
							resetSeekBar();

							updatePlayControls(false);
							stopBlinker();

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							// Show total duration and scrub position.
							updateSeekBar();

							// updateSeekBar above also restarts the one-second progress chain
							// while playing.
							updatePlayControls(true);
							stopBlinker();
							break;
						case Paused:
							// Shows the play button and makes the paused time blink.
							updatePlayControls(false);
							restartBlinker();
							break;
					}

					// Update highlight on the active track.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED".equals(action))
				{
					// Update the seek bar as the audio plays.
					if (seekBar != null)
					{
						// A missing SEEK_POSITION extra moves the bar to 0.
						int position = intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatTime(position));
					}
				}
				else
				if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update the title as the streaming metadata updates come in.
					String text = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");
					// Empty or missing text shows no_track. Text that arrives after a stop is
					// blanked, unless the title already shows no_track.
					if (text != null && text.length() != 0)
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// Metadata arrived after playback was stopped.
							text = "";
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else
				if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED".equals(action))
				{
					// Do nothing.
				}
				else
				if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR".equals(action))
				{
					// Update the UI to reflect the player's error message.
					String text = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
					// A missing message leaves the title unchanged.
					if (text != null)
					{
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the AudioCacheService class.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives broadcasts from the SetRingtoneService class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives broadcasts from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// PLAYLIST_LOADED adopts the manager's playlist, applies the stored modes, syncs the
			// service, refreshes the list and icons and saves. PLAYLIST_NOT_LOADED falls back to
			// expandPlaylist. PLAYLIST_EXPANDED adopts without saving here, since the expand
			// request already asked the manager to save, and always hides the spinner. ERROR with
			// ERROR_EXPANDING hides the spinner.
			String action = intent.getAction();
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service with the
				// previous playlist. A service with no playlist counts as a match.
				boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio301846_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// The loaded playlist is written back through the manager after it has taken
					// the stored modes.
					savePlaylist();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					// After a load, a paused position resumes blinking.
					if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						restartBlinker();
					}
				}
			}
			else
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist: expand it from the resources.
				expandPlaylist();
			}
			else
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same comparison as in the loaded branch, made against the playlist in use before
				// expansion.
				boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio301846_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs even when the manager's slot is empty, so the spinner never stays up after
				// expansion ends.
				hideRefreshAction();
			}
			else
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing.
			}
			else
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301846.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing STATUS extra is ignored. valueOf throws for a name that is not a
				// PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the visibility of the current-time view, so a paused position blinks.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		// Only acts once the time view is cached. Each tick shows or hides the view by
		// blinkVisible and then flips it, so the view alternates between visible and invisible.
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = (!blinkVisible);
			}
		}
	});

	/**
	 * Posted one second later by updateSeekBar and by itself. The chain ends once the service
	 * stops playing, or when seekBar is null (onStop clears it).
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// Update the seek position slider as audio plays.
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/////////////////////////////////////////////////////////////////////////////////
	// Audio service connectivity
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Marks the binding complete. audioService is set just above from the binder's
			// serviceRef.
			serviceBound = true;

			updateSeekBar();
			// A paused player resumes blinking as soon as the activity connects.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				restartBlinker();
			}

			// If the service has no playlist or an empty one, it gets this one. If it already
			// holds the same playlist, the activity takes the service's instance and gives it to
			// the adapter, so both share one object. If it holds a different playlist, that one
			// stays in place.
			if (playlist != null && audioService != null)
			{
				Playlist latestPlaylist = audioService.getPlaylist();
				if (latestPlaylist == null || latestPlaylist.size() == 0)
				{
					// First-time load of playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(latestPlaylist))
					{
						// Use the service's playlist object.
						playlist = latestPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(latestPlaylist);
						}
					}
				}
				if (pendingRefresh)
				{
					// Return to top of the list and start playing.
					playTrackAt(0);
					// After an auto-play from track 0, pendingRefresh is cleared so it runs once.
					pendingRefresh = false;
				}
			}
			// The icons are refreshed from preferences whether or not a playlist exists yet.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Once bound, the cache service is asked to load this screen's cache file by name.
			cacheBound = true;

			audioCacheService.requestLoad("Audio301846_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// session is cleared along with the bound flag.
			cacheBound = false;
			session = null;
		}
	};

}
