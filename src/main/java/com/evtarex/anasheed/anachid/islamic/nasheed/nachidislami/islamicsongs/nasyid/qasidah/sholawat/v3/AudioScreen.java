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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Base of the Audio screens that survive only as their track-info helpers (Audio301838, 45, 49,
 * 51, 57). It lists the screen's tracks through the screen's playlist manager, plays a tapped
 * track on AudioService, and shows a track's info: dialog 3 while the metadata task runs with the
 * screen's stream or tags helper, then dialog 2 filled by that helper, or the error helper's
 * toast. A screen names itself, its manager, its arrays and its row layout, and creates its
 * helpers.
 */
public abstract class AudioScreen extends AndromoActivity implements
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static final String APP_PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
	private static final String AUDIO_ACTION_START = APP_PACKAGE + ".audio.action.START";
	private static final String EXTRA_TRACK_INDEX = APP_PACKAGE + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = APP_PACKAGE + ".extra.PLAYER_TYPE";
	private static final String PLAYLIST_EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * The screen's name, e.g. "Audio301838": it names its manager's actions and broadcasts, the
	 * saved playlist file, and the assets folder of its tracks (the part of the playlist key
	 * before '/').
	 */
	final String screenName;
	final Class<?> managerClass;
	final int titleRes;
	final int filesRes;
	final int titlesRes;
	final int descriptionsRes;
	final int typesRes;
	final int rowLayoutRes;

	protected RecyclerView recyclerView;
	Playlist playlist;
	AudioService audioService;
	private boolean serviceBound;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The Handler is tied to the looper of the thread that builds the activity.
	 */
	final Handler handler = new Handler();

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	// Stream URL whose status page could not be read
	volatile String lastBadHtml;

	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;

	// Content view of the track info dialog
	private View trackInfoView;

	protected AudioScreen(String screenName, Class<?> managerClass, int titleRes, int filesRes,
			int titlesRes, int descriptionsRes, int typesRes, int rowLayoutRes) {
		this.screenName = screenName;
		this.managerClass = managerClass;
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** The playlist the screen's manager loaded or expanded last: its getCurrentPlaylist(). */
	abstract Playlist getCurrentPlaylist();

	/** Hands the manager the playlist to expand: its setCurrentPlaylist(playlist). */
	abstract void setCurrentPlaylist(Playlist playlist);

	/** The screen's stream helper: hands a live stream's status to showTrackInfo. */
	abstract MetadataCallbackListener newStreamListener(AudioItem item);

	/** The screen's tags helper: fills the track info from a file's tags and shows dialog 2. */
	abstract TrackInfoListener newTagsListener(AudioItem item);

	/** The screen's no-info helper: shows dialog 2 with the item's own title and description. */
	abstract Runnable newNoInfoTask(AudioItem item);

	/** The screen's error helper: removes dialog 3 and tells that no track info could be had. */
	abstract Runnable newErrorTask();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleRes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private String playlistAction(String name) {
		return APP_PACKAGE + "." + screenName + ".PlaylistManager." + name;
	}

	private String getPlaylistFilename() {
		return screenName + "_playlist.json";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		if (savedInstanceState != null) {
			// A fetch that was running is not restarted: its progress dialog comes back with no
			// item waiting, and the error helper takes it down.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}
		playlistManagerReceiver = new PlaylistManagerReceiver();
		IntentFilter filter = new IntentFilter(playlistAction("broadcast.PLAYLIST_LOADED"));
		filter.addAction(playlistAction("broadcast.PLAYLIST_NOT_LOADED"));
		filter.addAction(playlistAction("broadcast.PLAYLIST_EXPANDED"));
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(playlistManagerReceiver, filter);
		// The playlist saved by an earlier run is used while it is up to one day old. Otherwise
		// the manager answers PLAYLIST_NOT_LOADED and the playlist is expanded from the arrays.
		startPlaylistLoad(24*60*60*1000);
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	private void startPlaylistLoad(long maxAgeMilliSeconds) {
		Intent intent = new Intent(playlistAction("action.LOAD"), null, this, managerClass);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, getPlaylistFilename());
		intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSeconds);
		startService(intent);
	}

	/** Builds the playlist from the arrays in the manager, which saves it once built. */
	private void expandPlaylist() {
		Intent intent = new Intent(playlistAction("action.EXPAND"), null, this, managerClass);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = screenName + "/playlist";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		setCurrentPlaylist(builder.build());
		intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, filesRes);
		intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, titlesRes);
		intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, descriptionsRes);
		intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, typesRes);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, getPlaylistFilename());
		intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (playlistAction("broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else if (getCurrentPlaylist() != null) {
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager's playlist is shown.
				playlist = getCurrentPlaylist();
				if (recyclerView.getAdapter() == null) {
					recyclerView.setAdapter(new PlaylistAdapter(AudioScreen.this, AudioScreen.this,
							AudioScreen.this, playlist, rowLayoutRes));
				} else {
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
				}
			}
		}
	}

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = ((ServiceBinder<AudioService>) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the audio service, creating it if needed.
		if (!serviceBound) {
			Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			serviceBound = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled so its callback does not reach a destroyed
		// activity.
		super.onDestroy();
		unregisterReceiver(playlistManagerReceiver);
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * The tapped track becomes the playlist's current one and the service plays the playlist from
	 * it. Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
			playlist.setCurrentIndex(position);
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
		}
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == MENU_GROUP_TRACK_INFO && playlist != null
				&& playlist.getItem(item.getItemId()) != null) {
			pendingTrackItem = playlist.getItem(item.getItemId());
			// The last track's stream numbers and description are dropped: some screens' tags and
			// no-info helpers fill neither.
			trackInfoShoutcast = "";
			trackInfoDescription = "";
			// Showing the progress dialog triggers onPrepareDialog, which starts the metadata
			// fetch for pendingTrackItem.
			showDialog(DIALOG_TRACK_INFO_PROGRESS);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Both closing and cancelling mark the info dialog as hidden, so it is not restored
			// after rotation.
			return (new android.app.AlertDialog.Builder(this)).
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels a running fetch, so no info dialog
					// appears later.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						hideRefreshSpinner();
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			populateTrackInfo();
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				// No track is waiting for its info, as after a rotation during a fetch.
				handler.post(newErrorTask());
			} else if (item.trackType.isLiveStream()) {
				// A stream whose status page could not be read is not asked again: its dialog
				// opens straight away without stream info.
				if (isNewBadHtml(item.uri)) {
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(newStreamListener(item));
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				} else {
					handler.post(newNoInfoTask(item));
				}
			} else if (item.isAsset()) {
				// Assets are read through a file descriptor, at folder + "/" + uri.
				AssetMetadataTask assetTask = new AssetMetadataTask(newTagsListener(item));
				trackInfoTask = assetTask;
				try {
					assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
				} catch (IOException e) {
					// An asset that cannot be opened still shows its own title and description.
					e.printStackTrace();
					handler.post(newNoInfoTask(item));
				}
			} else {
				CachedFileMetadataTask fileTask = new CachedFileMetadataTask(newTagsListener(item));
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
			}
		}
	}

	/**
	 * Shows a stream's info. The UI work is posted to the handler, which runs it on the thread
	 * that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		hideRefreshSpinner();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
				String newLine = System.getProperty("line.separator");
				// With no stream info, the title is the track title alone and the Shoutcast
				// section stays empty, so it is hidden.
				if (info == null || info == ShoutcastInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					// A non-empty stream title goes under the track title after a blank line.
					trackInfoTitle = info.getStreamTitle().length() > 0
							? item.title + newLine + newLine + info.getStreamTitle() : item.title;
					trackInfoShoutcast = getString(info.streamStatus != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
							+ getString(R.string.metadata_current_listeners, info.currentListeners,
									info.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * This is true for any non-null uri that does not equal lastBadHtml.
	 */
	boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The fetch is over and its progress dialog gone: the screen no longer waits for it, so a
	 * cancel or a rotation leaves it alone.
	 */
	void hideRefreshSpinner() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields, once the dialog exists. Each
	 * section is hidden when its text is null or empty.
	 */
	void populateTrackInfo() {
		if (trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
					trackInfoShoutcast);
			showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription);
			// The scroll is posted so it runs after layout, when the content height is known.
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * New info opens scrolled to the top. Only a restored dialog reuses the saved scroll offset.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, and only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}
}
