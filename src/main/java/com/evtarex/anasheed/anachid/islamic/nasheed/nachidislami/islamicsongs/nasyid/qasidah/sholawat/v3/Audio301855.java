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

import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Playlist.RepeatMode;
import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity that plays the tracks of a playlist.
 * <p/>
 */
public class Audio301855 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /** Helper for parent navigation */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    private static boolean enabled = true;

    private String statusText;
	private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private View infoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem pendingItem;
    MetadataTask currentTask;
    /**
     * Marked volatile so that writes from metadata callbacks are visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Sentinel -1 until onCreate fills it in.
     */
    int accentColor = -1;
    private int toolbarSwatch;
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;

    private boolean cacheBound;
    private boolean serviceBinding;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Set when refresh progress was requested before the refresh menu item existed.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists.
     */
    private boolean needsRefresh;

    boolean showingTrackInfo;

	/** The pending request type: 1 ringtone, 2 notification, 3 alarm */
	private int pendingType = -1;

	/** The position of the selected item in the list */
	private int pendingIndex = -1;

	/** The player type to use */
	private PlayerType playerType = PlayerType.STREAM;

	/** A toast for showing messages */
	private Toast toast = null;

    /** The playlist */
    private Playlist playlist;

    private CacheHelper cacheInfo;

    /** The SeekBar used to display progress */
    private SeekBar seekBar;

    /** The TextView for the current time */
    private TextView currentTimeView;

    /** The TextView for the finish time */
    private TextView totalTimeView;

    /** The TextView for the track's title */
    private TextView trackTitleView;

    /** The play button */
    private ImageButton playButton;

    /** The pause button */
    private ImageButton pauseButton;

    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private boolean blinkVisible = false;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /** Posts work to the UI thread */
    private final Handler handler = new Handler();

    /** Last display rotation */
    private int displayRotation = -1;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState   Saved state information
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Call the parent class
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio301855_activity_title);
		
		// Show the progress-bar controls
		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout rather than being
			// renamed after the stub.
			controls.setInflatedId(-1);
			View control = controls.inflate();
			if (control == null) {
				controls.setVisibility(View.GONE); //in case inflate() didn't work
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
		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes don't force a relayout
        // of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // Set up the LayoutManager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 means the label id has not been looked up yet. The value is later passed to
		// AppLabelHelper.getAppName.
		if (accentColor == -1) {
			accentColor = AppLabelHelper.getThemeId(this);
		}

        boolean startMetadata = false; 
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	startMetadata = showingTrackInfo;
        	// The key must match the one written in onSaveInstanceState.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		startMetadata = true;
        	}
        	infoTitle = savedInstanceState.getString("TrackInfoTitle");
        	infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	infoArtist = savedInstanceState.getString("TrackInfoArtist");
        	infoYear = savedInstanceState.getString("TrackInfoYear");
        	infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	infoDescription = savedInstanceState.getString("TrackInfoDescription");
        	infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	progressPending = 
        		savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needsRefresh =
        		savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable =
        		savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        boolean loaded = false;
    	// If the manager is already loading, no second load is started. The result arrives through
    	// PlaylistManagerReceiver, which onStart registers.
    	if (!Audio301855_PlaylistManager.isLoading(this)) {
    		// Load the playlist
    		playlistExpandable =
    			Playlist.isExpandable(this, R.array.Audio301855_track_types, R.array.Audio301855_track_files);
        	if (playlistExpandable) {
        		// We have an expandable playlist
        		// Post the GET now, and refresh the list when it comes back
        		needsRefresh = true;
        		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A max age of 0 is passed instead
        		// when track info was showing, or being fetched, before the activity was
        		// recreated.
        		long maxAgeMillis = (showingTrackInfo || startMetadata) ? 0L : (24 * 60 * 60 * 1000);
        		loadPlaylist(maxAgeMillis);
        	} else {
        		// We're using a static playlist
        		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        		builder.name = "Audio301855/playlist_785340_592877_301855";
        		final Playlist.PlaylistBuilder trackBuilder =
        			builder.addTracks(this, R.array.Audio301855_track_files, R.array.Audio301855_track_titles,
        						R.array.Audio301855_track_descriptions, R.array.Audio301855_track_types);
        		trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        		trackBuilder.shuffleMode = getShuffleMode();
        		trackBuilder.repeatMode = getRepeatMode();
        		trackBuilder.activityName = getClass().getName();
        		playlist = trackBuilder.build();
        		
                // Show the list
        		refreshTrackList();
        	}
        	loaded = true;
        }
        if (!loaded) {
    		// On a fresh start the expandable flag is computed here. On recreation it was already
    		// restored from the bundle, along with needsRefresh.
    		if (savedInstanceState == null) {
        		// Figure out the playlist type if we haven't already
        		needsRefresh = playlistExpandable =
        			Playlist.isExpandable(this, R.array.Audio301855_track_types, R.array.Audio301855_track_files);
    		}
        	if (Audio301855_PlaylistManager.isExpanding(this)) {
        		// The playlist is being fetched
        		showRefreshAction();
        	}
        }
        
        // Manage the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set up ad manager
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        // Remember the display rotation
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
		}
        
		// -1 derives the colors from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Name of the analytics event for this activity.
	 */
	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301855_activity_title);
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
	 * Provides the names of all parent classes with screens that will launch
	 * this one.
	 * 
	 * @return An array of strings of activity names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Returns whether this is a detail activity
	 * 
	 * @return true if this is a detail activity, false if it's not
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns whether the parent activity is reachable
	 * 
	 * @return true if the parent activity is reachable, false if not or the
	 *     concept does not apply
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}
	
	/**
	 * Returns whether the Toolbar should be used
	 * 
	 * @return true
	 */
	@Override
	protected boolean isToolbarEnabled() {
	    return true;
	}
	
	 /**
     * @inheritDoc
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
        	final MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists. Otherwise it is removed, and
        // refresh progress has nothing to show on.
        if (needsRefresh) {
        	refreshItem = menu.findItem(R.id.refresh);
        	// Shows refresh progress requested before the menu existed.
        	if (progressPending) {
                showRefreshAction();
        	}
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	// Check the correct shuffle option
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		final SubMenu sub = item.getSubMenu();
    		if (sub != null) {
    			int id = R.id.shuffle_mode_on;
    			// Every mode other than SEQUENTIAL checks the "on" entry.
    			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
    				id = R.id.shuffle_mode_off;
    			}
    			item = sub.findItem(id);
            	if (item != null) {
            	    item.setChecked(true);
            	}
    		}
    	}
    	
    	// Check the correct repeat option
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		final SubMenu sub = item.getSubMenu();
    		if (sub != null) {
        		RepeatMode mode = getRepeatMode();
    			int id;
    			switch (mode) {
    			case ALL_TRACKS:
    				id = R.id.repeat_mode_all;
    				break;
    			case ONE_TRACK:
    				id = R.id.repeat_mode_single;
    				break;
    			default:
    				id = R.id.repeat_mode_off;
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
     * @inheritDoc
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog = null;
    	
	    switch (id) {
	    case (2):
	    	// Set up the track info view
			final LayoutInflater factory = LayoutInflater.from(this);
			infoView = factory.inflate(R.layout.audio_track_info, null);

	    	// Dialog 2 hosts the track info view. The click and cancel handlers both clear
	    	// showingTrackInfo, so the info is not filled in again after recreation.
	    	dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
	    		.setView(infoView)
	    		.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
			        	/**
			        	 * @inheritDoc
			        	 */
						@Override
			        	public void onClick(final DialogInterface dialogInterface, final int which) {
			        		showingTrackInfo = false;
			            }
			        }
				)
	        	.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
			        	/**
			        	 * @inheritDoc
			        	 */
						@Override
			        	public void onCancel(final DialogInterface dialogInterface) {
			        		showingTrackInfo = false;
			        	}
			        }
				)
	        	.create();
	        break;
	    case (3):
	    	// Track metadata is loading
	        final ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	/**
	        	 * @inheritDoc
	        	 */
	        	@Override
	        	public void onCancel(final DialogInterface dialogInterface) {
	        		// Only acts while a task is running. removeDialog discards the managed dialog,
	        		// so the next showDialog(3) builds and prepares a fresh one.
	        		if (currentTask != null) {
	        			currentTask.cancel(true);
	        			currentTask = null;
	        			pendingItem = null;
	        			removeDialog(3);
	        		}
	        	}
	        });
	        dialog = progressDialog;
	        break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    }
	    
	    return dialog;
	}

    /**
     * @inheritDoc
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
    	super.onPrepareDialog(dialogId, dialog);
    	
    	switch (dialogId) {
	    case 2:
	    	// Track info
	    	if ((showingTrackInfo) && (infoView != null)) {
	    		// The views are filled only while showingTrackInfo is set. A managed dialog
	    		// restored after recreation relies on the restored info fields.
	    		TextView titleText =
	    			(TextView) infoView.findViewById(R.id.title_text);
	    		if (titleText != null) {
	    			if ((infoTitle != null) &&
	    				(infoTitle.length() > 0)) {
	    				titleText.setText(infoTitle);
	    			} else {
	    				titleText.setText(
	    						getString(R.string.track_has_no_title));
	    			}
	    		}

	    		View artistHeading =
	    			infoView.findViewById(R.id.artist_heading);
	    		View artistLine =
	    			infoView.findViewById(R.id.artist_line);
	    		TextView artistText =
	    			(TextView) infoView.findViewById(R.id.artist_text);
				// A null or empty value hides the heading, the divider line and the text.
				// showTrackInfo clears artist, album and year when a track has no tags, so those rows
				// are hidden then.
				if ((infoArtist != null) &&
					(infoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
	    		
	    		View albumHeading =
	    			infoView.findViewById(R.id.album_heading);
	    		View albumLine =
	    			infoView.findViewById(R.id.album_line);
	    		TextView albumText =
	    			(TextView) infoView.findViewById(R.id.album_text);
				if ((infoAlbum != null) &&
					(infoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
	    		}
	    		
	    		View yearHeading =
	    			infoView.findViewById(R.id.year_heading);
	    		View yearLine =
	    			infoView.findViewById(R.id.year_line);
	    		TextView yearText =
	    			(TextView) infoView.findViewById(R.id.year_text);
				if ((infoYear != null) &&
					(infoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
	    		}
	    		
	    		View shoutcastHeading =
	    			infoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastLine =
	    			infoView.findViewById(R.id.shoutcast_line);
	    		TextView shoutcastText =
	    			(TextView) infoView.findViewById(R.id.shoutcast_text);
				if ((infoShoutcast != null) &&
					(infoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
	    		}
	    		
	    		View descriptionHeading =
	    			infoView.findViewById(R.id.description_heading);
	    		View descriptionLine =
	    			infoView.findViewById(R.id.description_line);
	    		TextView descriptionText =
	    			(TextView) infoView.findViewById(R.id.description_text);
				if ((infoDescription != null) &&
					(infoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text is laid out.
							// Scrolling before layout would clamp to the old content height.
							scrollView.post(
								new Runnable() {
									/**
									 * @inheritDoc
									 */
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								}
							);
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
	    	}
	    	break;
	    case 3:
	    	// Track metadata is loading
	    	final AudioItem item = pendingItem;
	    	if (item != null) {
	    		// Live streams query the server unless the same URL failed last time. Other items
	    		// read their metadata from the asset or from the cached file.
	    		if (item.trackType.isLiveStream()) {
	    			// A Shoutcast stream - grab the stream metadata
	    			if (isNewHtml(item.uri)) {
	    				// We can get the metadata from the server
	    				pendingItem = item;
	    				final MetadataCallbackListener listener =
							new MetadataCallbackListener() {
								/**
								 * @inheritDoc
								 */
						    	@Override
						    	public void onMetadataRetrieved(final String url,
										final ShoutcastInfo info) {
									showTrackInfo(item, info, null);

									// This is a reference comparison, so it only matches when the
									// task passes the very object returned by
									// ShoutcastInfo.empty(). The URL is then remembered in
									// lastBadHtml, and isNewHtml rejects it on the next request.
									// That request shows the info without contacting the server.
									if (info == ShoutcastInfo.empty()) {
										lastBadHtml = url;
									}
						    	}
							};
	    				final RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
	    				currentTask = remoteTask;
	    				remoteTask.execute(new String[] { item.uri });
	    			} else {
	    				// We can't get the metadata from the server
	    				showTrackInfo(item, ShoutcastInfo.empty(), null);
	    			}
	    		} else {
    				// A local or on-demand stream - read its metadata
	    			pendingItem = item;
	    			final TrackInfoListener listener =
	    				new TrackInfoListener() {
	    			    	/**
	    			    	 * @inheritDoc
	    			    	 */
	    			    	@Override
	    			    	public void onTrackInfo(final TrackInfo info) {
	    			    		if (currentTask != null) {
	    			    			currentTask = null;
	    			    		}
	    			    		pendingItem = null;
	    			    		showTrackInfo(item, ShoutcastInfo.empty(), info);
	    			    	}
	    				};
	    			if (item.isAsset()) {
	    				final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						currentTask = assetTask;
	    				try {
		    				// A non-empty folder is prefixed. For example, folder "a" and uri
		    				// "b.mp3" give "a/b.mp3".
		    				String uri = item.uri;
		    				String folder = playlist != null ? playlist.folder : null;
		    				if ((folder != null) && 
		    					(!folder.equals(""))) {
		    					uri = folder + "/" + uri;
		    				}
	    					// openFd fails with an IOException for compressed assets or a missing
	    					// file. That path shows the info without metadata.
	    					AssetFileDescriptor afd = getAssets().openFd(uri);
	    					assetTask.execute(new AssetFileDescriptor[] { afd });
	    				} catch (IOException e1) {
	    					e1.printStackTrace();
	    					currentTask = null;
	    					pendingItem = null;
	    					// Posted so that the progress dialog is removed after the current
	    					// prepare and show have finished.
	    					if (handler != null) {
								handler.post(
									new Runnable() {
										/**
										 * @inheritDoc
										 */
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(item, ShoutcastInfo.empty(), null);
										}
									}
								);
	    					}
	    				}
	    			} else {
	    				final CachedFileMetadataTask fileTask = new CachedFileMetadataTask(listener);
						currentTask = fileTask;
		    			fileTask.execute(new String[] { item.uri });
	    			}
	    		}
	        } else {
	        	// No track was selected
	        	if (handler != null) {
	        		// Reached when no item was pending, for example after recreation without a
	        		// stored item. The progress dialog is dropped and an error is shown.
	        		handler.post(
						new Runnable() {
							/**
							 * @inheritDoc
							 */
							@Override
							public void run() {
				        		removeDialog(3);
				        		showToast(getString(R.string.error_could_not_get_selected_item));
							}
						}
					);
	        	}
	        }
	    	break;
    	}
    }

    /**
     * Called when the activity is finishing
     */
    @Override
    protected void onDestroy() {
        // Call the parent class
        super.onDestroy();

    	// Cancel any metadata thread
    	if (currentTask != null) {
            // cancel(true) may interrupt a running metadata task. Its listener is not called
            // afterwards for this activity.
            currentTask.cancel(true);
            currentTask = null;
    	}
		pendingItem = null;
    	
    	// Get rid of the player reference - just in case
        audioService = null;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onPause() {
        // Call the parent class
        super.onPause();
        
        // Save the list position
        saveListPosition();
        
        // We're not retaining the cache instance
        retainingInstance = false;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onRestart() {
        // Call the parent class
        super.onRestart();
        
        // Set the view state
        if (playlistExpandable) {
			AdManager.onActivityRestart();
	        final PlaylistStatus playlistStatus = Audio301855_PlaylistManager.getStatus(this);
	        // An expanded playlist is fetched again. A saved one is reloaded if it is at most a
	        // day old.
	        if (playlistStatus == PlaylistStatus.EXPANDED) {
	        	// Expand the playlist
	        	expandPlaylist();
	        } else if (playlistStatus == PlaylistStatus.SAVED) {
	        	// The playlist was saved - load it
	        	long maxAgeMillis = 24 * 60 * 60 * 1000;
	    		loadPlaylist(maxAgeMillis);
	        }        
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onResume() {
        super.onResume();
	}

    /**
     * @inheritDoc
     */
    @Override
    protected void onStart() {
		// Call the parent class
        super.onStart();
        
		// Update the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !serviceBinding) {
			// Guards against binding twice before onServiceConnected arrives.
			serviceBinding = true;
			final Intent intent =
				new Intent(
					"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create and register the service broadcast receiver
		if (audioReceiver == null) {
			// Set up an intent filter for action codes
	        final IntentFilter filter = new IntentFilter(
	        		"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.TRACK_CHANGED");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create the receiver
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				// Register the receiver
				registerReceiver(audioReceiver, filter);
			}
		}
		
		// Create and register the ringtone receiver
		if (ringtoneReceiver == null) {
			// Set up an intent filter for action codes
	        final IntentFilter filter = new IntentFilter(
	        		"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create the receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				// Register the receiver
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Create and register the playlist manager receiver
		if (playlistReceiver == null) {
			// Set up an intent filter for action codes
	        final IntentFilter filter = new IntentFilter(
	        		"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create the receiver
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				// Register the receiver
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Update the UI if we have a service connection
		updateSeekBar();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onStop() {
		// Call the parent class
        super.onStop();
        // The blink starts again in onServiceConnected when the service is bound and paused.
        stopBlinking();

        // Save the playlist if it isn't being saved already
        if (playlistExpandable && 
            !Audio301855_PlaylistManager.isSaving(this)) {
        	// Saving is skipped for static playlists, and while a save is already running.
        	savePlaylist();
        }
        
        // Stop any cacheTask
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbind anything we're bound to
        if (serviceBound || serviceBinding) {
            // Stop listening for updates from the audio service
            // but keep playing audio in the service
			unbindService(serviceConnection);
			// serviceBinding is reset too, so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
        }

		// Unregister our receivers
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
    	
        // Release the references
		trackTitleView = null;
		// Views are dropped on stop. updateSeekBar and setTrackTitle look them up again when
		// needed.
		seekBar = null;
		
        // Restore any refresh action
    	hideRefreshAction();
    }

    /**
     * @inheritDoc
     */
	@Override
    public void onBackPressed() {
        // Do the default action
		super.onBackPressed();
    }

    /**
     * Save any state information in an external bundle
     * 
     * @param bundle the bundle in which to save the state
     */
	@Override
    public void onSaveInstanceState(final Bundle bundle) {
    	// Save the parent class information
		super.onSaveInstanceState(bundle);

        // Save any track being fetched
    	if (pendingItem != null) {
    		// The pending item is saved so that the recreated progress dialog can restart the
    		// fetch in onPrepareDialog.
    		bundle.putParcelable("GettingTrackInfo", pendingItem);
    	}
		// Keys must match the ones read in onCreate, including the "LastBad7Html" spelling.
		bundle.putString("LastBad7Html", lastBadHtml);
    	
    	// Save any track info dialog
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing. Otherwise no key is
		// written, and the restore falls back to 0.
		if ((showingTrackInfo) && (infoView != null)) {
			final View scrollView =
				infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		
		bundle.putString("TrackInfoTitle", infoTitle);
		bundle.putString("TrackInfoAlbum", infoAlbum);
		bundle.putString("TrackInfoArtist", infoArtist);
		bundle.putString("TrackInfoYear", infoYear);
		bundle.putString("TrackInfoShoutcast", infoShoutcast);
		bundle.putString("TrackInfoDescription", infoDescription);
    	
    	// Save any refresh information
    	bundle.putBoolean(
    		"StartProgressWhenActionReady", 
    		progressPending);
    	bundle.putBoolean("NeedRefreshAction", needsRefresh);
    	bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	// Save the status text
    	bundle.putString("StatusText", statusText);
    }
    
	/**
     * @inheritDoc
     */
	@Override
    protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
    }
    
	/**
	 * Respond to a request to retain task information
	 * 
     * @return the parent class's retained information
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Cleared again by the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * @inheritDoc
	 */
    @Override
	protected void onUserLeaveHint() {
        // Do nothing
    }

	/**
	 * Handle the result of the write settings screen.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code used when opening the write-settings screen. The result code is
		// not consulted: permission is read again from canWriteSettings(). The stored request is
		// replayed only if both pending values are still set.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingIndex != -1)) {
					handleSetRequest(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handle the result of a storage permission request.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				// The grant array can be empty when the permission interaction is interrupted, so
				// a length check comes before reading the first result.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after every permission result, even for codes handled by the
		// parent. pendingIndex is read above before this reset.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Plays the track selected in the list.
	 * 
	 * @param position the selected list position
	 */
	@Override
	public void onTrackSelected(final int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
     * @inheritDoc
     */
	@Override
	public void onClick(final View view) {
	    if (view != null) {
			final int targetId = view.getId();
			
			if (targetId == R.id.play) {
				// Start or resume playing this item
				if (audioService != null) {
					// Our playlist is handed over on every play tap. The service is then told
					// which index to start.
					audioService.setPlaylist(playlist);
					// When there is no playlist, track 0 is requested. Otherwise the playlist's
					// current index is sent.
					audioService.retryCount = 0;
					int track = 0;
					if (playlist != null) {
						track = playlist.getCurrentIndex();
					}
					
					// Tell it what track we're playing
					final Intent intent =
						new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", track);
					intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (targetId == R.id.pause) {
				// Pause playing this item
				if (audioService != null) {
					startService(
						new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (targetId == R.id.stop) {
				// Stop playing this item
				if (audioService != null) {
					startService(
						new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (targetId == R.id.prev) {
				// Jump to the previous item
				if (isPlaylistPlaying()) {
					// While the service holds this playlist, prev and next go to the service.
					// Otherwise only the local index moves and the rows are redrawn; playback is
					// not started.
					startService(
						new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					// Go to the previous track in the playlist
					playlist.previous();
					
                    // Set the status flags to be consistent with the position
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (targetId == R.id.next) {
				// Jump to the next item
				if (isPlaylistPlaying()) {
					startService(
						new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					// Go to the next track in the playlist
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
                    // Set the status flags to be consistent with the position
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (targetId == R.id.indicator_shuffle) {
				// Manage shuffle mode
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (targetId == R.id.indicator_repeat) {
				// Manage repeat mode
	    		RepeatMode mode = getRepeatMode();
	    		// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS, then back to OFF.
	    		switch (mode) {
	    		case OFF:
	    			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK:
	    			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS:
	    			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		default:
	    			break;
	    		}
			}
	    }
	}
	
    /**
     * Respond to a request to show the context menu for a track
     * 
     * @param menu     the context menu
     * @param position the selected list position
     */
	@Override
    public void onTrackContextMenu(final ContextMenu menu, final int position) {
		// Options are added only for a valid index. A null item at a valid index still gets the
		// sharing and sound options, but no track info and a generic header.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
	    		menu.setHeaderTitle(item.title);
	        	
	    		// Add track info option
	        	menu.add(
	        		6,
	        		position, 0, 
	        		R.string.audio_context_menu_track_info);
			} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
        	
			// Add ringtone option if it's allowed and we have a telephone
        	if ((ringtoneAllowed) && 
        		(hasTelephony())) {
	        	// The ringtone option is offered only on devices with a phone radio.
	        	menu.add(
	        		1,
	        		position, 0, 
	        		R.string.audio_context_menu_ringtone);
        	}
        	
        	// Add notification option if it's allowed
        	if (notificationAllowed) {
	        	menu.add(
	        		2,
	        		position, 0, 
	        		R.string.audio_context_menu_notification_sound);
        	}
        	
        	// Add alarm option if it's allowed
        	if (alarmAllowed) {
	        	menu.add(
	        		3,
	        		position, 0, 
	        		R.string.audio_context_menu_alarm_sound);
        	}
        	
        	// Add share option
        	if (shareAllowed) {
	        	menu.add(
	        		4,
	        		position, 0, 
	        		R.string.audio_context_menu_share);
        	}
		}
    }
    
	/**
     * Respond to an item in the context menu being selected
     * 
     * @param item the selected item
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
    	boolean handled = false;
    	
    	final int index = item.getItemId();
    	// Each track menu entry uses the group id for the action and the item id for the list
    	// position, as set in onTrackContextMenu. An item id of -1 goes straight to the
    	// parent.
    	if (index != -1) {
	    	switch (item.getGroupId()) {
	    	case 1: 
	    		// Set ringtone
	    		if (ringtoneAllowed) {
	    			if (canWriteSettings()) {
	    				handleSetRequest(1, index);
	    			} else {
	    				requestWriteSettings(1, index);
	    			}
	    		}
				break;
	    	case 2: 
	    		// Set notification sound
	    		if (notificationAllowed) {
	    			if (canWriteSettings()) {
	    				handleSetRequest(2, index);
	    			} else {
	    				requestWriteSettings(2, index);
	    			}
	    		}
				break;
	    	case 3: 
	    		// Set alarm sound
	    		if (alarmAllowed) {
	    			if (canWriteSettings()) {
	    				handleSetRequest(3, index);
	    			} else {
	    				requestWriteSettings(3, index);
	    			}
	    		}
	    		break;
	    	case 4: 
	    		// Share this audio clip
	    		if (shareAllowed) {
	    			Intent i = null;
	    			if (playlist != null) {
	    				final AudioItem current = playlist.getItem(index);
	    				if (current != null) {
	    					String text = describeItem(current);
	    					if (text.length() == 0) {
	    						text = getString(
	    							R.string.listening_to, 
	    							AppLabelHelper.getAppName(this, accentColor));
	    					}
	    					i = new Intent(Intent.ACTION_SEND);
	    					i.setType("text/plain");
	    					i.putExtra(Intent.EXTRA_TEXT, text);
	    				} else {
	    					Toast.makeText(this, R.string.error_could_not_get_selected_item,
	    							Toast.LENGTH_LONG).show();
	    				}
	    			} else {
    					Toast.makeText(this, R.string.error_no_playlist,
    							Toast.LENGTH_LONG).show();
	    			}
	    			if (i != null) {
	    				startActivity(i);
	    			}
	    		}
	    		break;
	    	case 6:
	    		// Get track info
	    		if (playlist != null) {
    				final AudioItem current = playlist.getItem(index);
    				if (current != null) {
    					// The item is stored before showDialog, because preparing dialog 3 reads
    					// pendingItem to choose the metadata source.
    					pendingItem = current;
    					showDialog(3);
    			    }
	    		}
				break;
	    	case 11:
	    		// Download this item and play it
	    		if (playlist != null) {
		    		AudioItem current = playlist.getItem(index);
		    		// Only downloadable, non-live items are fetched. Without a bound cache service
		    		// the request goes to AudioCacheService by intent, with AUTOPLAY true here and
		    		// false in the background case below.
		    		if ((current != null) &&
		    			current.isDownloadable() &&
		    			!current.trackType.isLiveStream()) {
		    			if (cacheService != null) {
    						cacheService.startDownload(
    							current.uri, false, true);
		    			} else {
		    				// We can't use the service to download the file
		    				Intent downloadIntent =
		    					new Intent(
		    						"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
	    							null, getApplicationContext(),
	    							AudioCacheService.class);
		    				downloadIntent.putExtra(
								"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", current.uri);
		    				downloadIntent.putExtra(
								"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", true);
		    				startService(downloadIntent);
		    			}

						getEventName();
						getActivityTitleForAnalytics();
		    		}
	    		}
	    		break;
	    	case 12:
	    		// Download this item in the background
	    		if (playlist != null) {
		    		AudioItem current = playlist.getItem(index);
		    		if ((current != null) &&
		    			current.isDownloadable() &&
		    			!current.trackType.isLiveStream()) {
		    			if (cacheService != null) {
		    				cacheService.startDownload(
		    						current.uri, false, false);
		    			} else {
		    				// We can't use the service to download the file
		    				Intent downloadIntent =
		    					new Intent(
		    						"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD",
		    						null, getApplicationContext(),
		    						AudioCacheService.class);
		    				downloadIntent.putExtra(
								"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", current.uri);
		    				downloadIntent.putExtra(
								"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", false);
		    				startService(downloadIntent);
		    			}
		    		}
	    		}
	    		break;
	    	case 13:
	    		// Cancel downloading this item
	    		if ((playlist != null) &&
		    			(cacheService != null)) {
		    		AudioItem current = playlist.getItem(index);
		    		if (current != null) {
		    			// Stop downloading the corresponding file, if any
		    			cacheService.cancelDownload(current.uri);
		    		}
        		}
        		break;
	    	case 14:
	    		// Play this item
	    		playTrack(index);
	    		getEventName();
	    		getActivityTitleForAnalytics();
	    		break;
	    	case 15:
		    	// Play this item
		    	playTrack(index);
		    	getEventName();
		    	getActivityTitleForAnalytics();
		    	break;
	    	case 16:
	    		// Pause this item
	    		if ((audioService != null) &&
	    			(playlist != null) &&
	    			playlist.isSamePlaylist(audioService.getPlaylist()) &&
	    			playlist.isCurrentIndex(index)) {
	    			// Reset the retry count
	    			audioService.retryCount = 0;
	    			audioService.setAutoPlay(false);
					startService(
						new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass()));
                }
	    		break;
	    	case 17:
	    		// Stop this item
	    		if ((audioService != null) &&
	    			(playlist != null) &&
	    			playlist.isSamePlaylist(audioService.getPlaylist()) &&
	    			playlist.isCurrentIndex(index)) {
	    			// Reset the retry count
	    			audioService.retryCount = 0;
	    			audioService.setAutoPlay(false);
					startService(
						new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
	    		}
	    		break;
	    	case 18:
	    		// Start this item from the beginning
				if ((audioService != null) &&
					(playlist != null)) {
					boolean changed;
		    		// For the current track of this playlist in the service, playback is rewound
		    		// as well. For any other track only the saved progress is reset, which needs
		    		// the cache service. Without it nothing changes and the rows are not
		    		// refreshed.
		    		if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
		    			playlist.isCurrentIndex(index)) {
		    			// Reset the retry count
		    			audioService.retryCount = 0;
		    			audioService.setAutoPlay(false);
		    			audioService.seekTo(0);
    					if (cacheService != null) {
    						cacheService.setProgress(
    							playlist.getUri(index), 0);
						}
    					changed = true;
        			} else if (cacheService != null) {
    					cacheService.setProgress(
							playlist.getUri(index), 0);
    					changed = true;
	    			} else {
	    				changed = false;
	    			}
		    		if (changed) {
	                    // Set the status flags to be consistent with the position
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
		    		}
				}
	    		break;
	    	case 19:
	    		// Delete the downloaded file of this item
	    		if (playlist != null) {
		    		AudioItem current = playlist.getItem(index);
		    		if (current != null) {
		    			// First try to use the background service
		    			if (cacheService != null) {
		    				cacheService.deleteFile(current.uri);
		    			} else {
		    				// We can't use the service to delete the file
		    				Intent deleteIntent =
		    					new Intent(
		    						"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE",
		    						null, getApplicationContext(),
		    						AudioCacheService.class);
		    				deleteIntent.putExtra(
								"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", current.uri);
		    				startService(deleteIntent);
		    			}
		    		}
	    		}
	    		break;
    		default:
    			// Unknown groups return the parent's answer directly and skip the handled flag
    			// below.
    			return super.onContextItemSelected(item);
	    	}
	    	handled = true;
    	} else {
    		handled = super.onContextItemSelected(item);
    	}
    	
    	return handled;
    }
    
	/**
     * Respond to an item in the options menu being selected
     * 
     * @param item the selected item
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.goto_current_track:
			// This option always answers with the "no current track" message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
        case R.id.refresh:
        	// Refresh the playlist
        	saveListPosition();
        	expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
			handled = true;
			break;
        case R.id.shuffle_mode_off:
			// Switch from shuffle mode to sequential mode
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
        case R.id.shuffle_mode_on:
			// Switch from sequential mode to shuffle mode
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
        // Repeat choices are ignored, and left unhandled, while there is no playlist.
        case R.id.repeat_mode_all:
        	// Repeat all
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
            break;
        case R.id.repeat_mode_single:
        	// Repeat the current track
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
            break;
        case R.id.repeat_mode_off:
        	// Turn off repeat mode
        	if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
        		handled = true;
        	}
            break;
        case R.id.share:
			// Share this audio clip
			String text = "";
			if ((audioService != null) &&
				audioService.isTrackLoaded()) {
				// The placeholder text for no track is not shared as a title. A web link is still
				// appended when the current item has one.
				String track = audioService.getNowPlayingText();
				if ((track != null) &&
					 (track.length() > 0) &&
					 !track.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, track);
				}
					
				AudioItem item2 = audioService.getCurrentItem();
				if ((item2 != null) &&
					 item2.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if ((playlist != null) &&
					   (playlist.getCurrentIndex() != -1)) {
				// When the service has no current track, the playlist's current item is described
				// instead. An index of -1 leaves the text empty, and the generic label is used.
				final AudioItem item2 = playlist.getCurrentItem();
				text = describeItem(item2);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppLabelHelper.getAppName(this, accentColor));
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(i);
			handled = true;
            break;
		case R.id.stop:
			// Stop playing
			if (audioService != null) {
				startService(
					new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			
			// Handled either way
			handled = true;
			break;
        }
        
        // Items left unhandled, including both shuffle choices, are also passed to the parent.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Update the activity's colors.
     * 
     * @param color the new theme color; or -1 if this activity should determine it
     */
	protected void applyTheme(final int color) {
		// Set the default color
	    int newColor = color;
	    // Without a toolbar theme attribute, primaryColor keeps its previous value.
	    if (newColor == -1) {
			final int toolbarThemeRes =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				Context themedContext =
					ThemeUtils.createThemedContext(
						this,
						toolbarThemeRes);
				primaryColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		} else {
			primaryColor = newColor;
		}
	    
	    // The secondary color equals the primary one unless a toolbar theme supplies a swatch.
	    secondaryColor = primaryColor;
		final int toolbarThemeRes =
			ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			Context themedContext =
				ThemeUtils.createThemedContext(
					this,
					toolbarThemeRes);
			secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
		}
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
        	play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
        	pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
        	trackTitle.setTextColor(primaryColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
        	timeCurrent.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
        	prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
        	next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
        	shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
        	repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
        	timeTotal.setTextColor(primaryColor);
        }
	}

    /**
     * Refresh the display after the toolbar swatch is set.
     * 
     * @param swatch the new swatch; or -1 if there is none
     * @param color the new theme color
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int color) {
	    int newSwatch = swatch;
	    // A swatch of -1 leaves the control background as it was, but the colors are still
	    // reapplied.
	    if (newSwatch != -1) {
			toolbarSwatch = newSwatch;
			final LinearLayout musicControls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
	    }
		
		applyTheme(color);
	}
	
    /**
     * Show the UI elements
     */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Connects the player service
     * <p/>
     * This receiver gets called when the service is connected and disconnected.
     */
	private ServiceConnection serviceConnection = 
		new ServiceConnection() {
			/** 
			 * @inheritDoc
			 */
			@Override
			public void onServiceConnected(final ComponentName className,
					                       final IBinder iBinder) {
				// Get the service instance
				final ServiceBinder binder =
					(ServiceBinder) iBinder;
				audioService =
					(AudioService) binder.serviceRef.get();
				serviceBound = true;
				
                updateSeekBar();

				// A paused service starts the blinking clock as soon as it connects.
				if (audioService.getState() ==
						AudioService.PlaybackState.Paused) {
					// We're paused
					if (blinker != null) {
				    	blinker.start();
					}
				}
				
				if ((playlist != null) &&
					(audioService != null)) {
					// Use the service's playlist if it's the same as ours,
					// otherwise give ours to the service
					final Playlist tempList = audioService.getPlaylist();
					// A null or empty service playlist is replaced with ours. A non-empty one that
					// doesn't match is left alone, and the activity keeps its own list.
					if ((tempList != null) &&
						(tempList.size() != 0)) {
						if (playlist.isSamePlaylist(tempList)) {
							// The service's own instance is adopted, so the activity and the
							// service share one Playlist object and the same current index. The
							// adapter is switched to it as well.
							playlist = tempList;
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
                            
                            // Reset the list adapter
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(tempList);
                            }
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}
					
					// The first track is played at most once per pending refresh. The flag is
					// cleared right after.
					if (refreshPending) {
						// Set the track to play
						playTrack(0);
						
						refreshPending = false;
					}
				}
		    	updateShuffleIcon(getShuffleMode());
		    	updateRepeatIcon(getRepeatMode());
			}
			
			/** 
			 * @inheritDoc
			 */
			@Override
			public void onServiceDisconnected(final ComponentName arg0) {
				serviceBound = false;
			}
	};
	
    /**
     * Connects the cache service
     * <p/>
     * This receiver gets called when the service is connected and disconnected.
     */
	private ServiceConnection cacheConnection = 
		new ServiceConnection() {
			/** 
			 * @inheritDoc
			 */
			@Override
			public void onServiceConnected(final ComponentName className,
					                       final IBinder iBinder) {
				// Get the service instance
				final ServiceBinder binder = (ServiceBinder) iBinder;
				cacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;
				
                // The cache data file is requested as soon as the cache service connects.
                cacheService.requestLoad("Audio301855_cache.dat");
			}
			
			/** 
			 * @inheritDoc
			 */
			@Override
			public void onServiceDisconnected(final ComponentName arg0) {
				cacheBound = false;
				cacheInfo = null;
			}
	};
	
    /**
     * Blinks the current time while playback is paused
     */
	private Blinker blinker = 
		new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						// Visibility alternates on each tick. The flag is flipped after it is
						// applied.
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
	    );

    /**
     * Stops the blinking clock and shows the current time.
     */
    private void stopBlinking() {
    	// Leaves the time visible once blinking stops. It does nothing while the view isn't looked
    	// up yet.
    	if ((blinker != null) && (currentTimeView != null)) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Gets the text to use for sharing an item
     * 
     * @return the formatted text
     */
    private String describeItem(final AudioItem item) {
    	// Build the message from the item's information
    	String text = "";
    	// The format is "Title (Artist, Album, Year) uri", with missing parts dropped. For
    	// example, title "T", artist "A" and year "Y" give "T (A, Y)". A null item gives an empty
    	// text.
    	if (item != null) {
    		if ((item.title != null) &&
    			(item.title.length() > 0)) {
    			text = item.title;
    			final String artist = item.artist;
    			final String album = item.album;
    			final String year = item.year;
    			final boolean hasArtist = 
    				((artist != null) && (artist.length() > 0));
    			final boolean hasAlbum = 
    				((album != null) && (album.length() > 0));
    			final boolean hasYear = 
    				((year != null) && (year.length() > 0));
    			if (hasArtist || hasAlbum || hasYear) {
    				// We have at least one of the optional parts
    				text += " (";
    				if (hasArtist) {
    					text += artist;
    					if (hasAlbum) {
    						text += ", " + album;
    					}
    					if (hasYear) {
    						text += ", " + year;
    					}
    				} else if (hasAlbum) {
    					text += album;
    					if (hasYear) {
    						text += ", " + year;
    					}
    				} else if (hasYear) {
    					text += year;
    				}
    				text += ")";
    			}
    			
				// The URI is appended only for items with a web link, after a space.
				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if ((item.uri != null) &&
					   (item.uri.length() > 0)) {
				text = item.uri;
			}
    	}
    	
    	// An empty text stays empty, so the caller falls back to the app name.
    	return text.length() == 0 ? "" :
    		getString(
	    		R.string.listening_to, 
                text);
    }
    
	/**
	 * Responds to a request to set a ringtone or sound
	 * 
	 * @param type the request type: 1 ringtone, 2 notification, 3 alarm
	 * @param position the list position of the selected file
	 */
    private void handleSetRequest(int type, int position) {
    	// Save state information in case we have to call handleSetRequest again
    	pendingType = type;
    	// The request is stored first so that a permission result or settings-screen result can
    	// replay it later. It is cleared again once it has been handled directly.
    	pendingIndex = position;
		
		// Save a ringtone if we can write to external storage
		int permissionCheck =
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// We can't write to the external storage - request permission
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(
                    		this,
                    		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Explain to the user why we need the permission
		        // and then request it
				showChoiceDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int choice) {
							switch(choice) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type (1 ringtone, 2
								// notification, 3 alarm). onRequestPermissionsResult maps those
								// codes back to ringtone types. The direct request below passes
								// the same value.
								ActivityCompat.
									requestPermissions(
										Audio301855.this,
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingType
								    );
								break;
							default:
								// Cancel the pending request
								pendingType = -1;
								pendingIndex = -1;
								break;
						    }
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							// Cancel the pending request
							pendingType = -1;
							pendingIndex = -1;
						}
					});
            } else {
                // Request permission from the system
                ActivityCompat.
                    requestPermissions(
                    		this,
                    		new String[] {
                    			Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    		type
					    );
			}
		} else {
			// We have permission to write to the external storage
			switch (type) {
			case 1:
				setRingtoneFromItem(
					position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(
					position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(
					position, RingtoneManager.TYPE_ALARM);
				break;
			}

	    	// Reset globals
	    	pendingType = -1;
	    	// Cleared only on the granted path. The permission paths clear it in their result or
	    	// cancel handlers.
	    	pendingIndex = -1;
		}
	}
    
    /**
     * Displays track info
     *    
     * @param item the audio item
     * @param info the stream metadata, if any
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
		// Clearing these first means a cancel of the progress dialog, or a save of state, no
		// longer sees a running fetch. The dialog work is posted to the UI thread.
		currentTask = null; 			
		pendingItem = null;
		
		// Show the dialog on the event thread
		if (handler != null) {
			handler.post(
				new Runnable() {
					/**
					 * @inheritDoc
					 */
					@Override
					public void run() {
						//Dismiss the current progress message
						removeDialog(3);

						String lineSeparator =
							System.getProperty("line.separator");
						
						// A null info is treated the same as ShoutcastInfo.empty(). A non-zero
						// streamStatus is reported as online.
						if ((info != null) &&
							(info != ShoutcastInfo.empty())) {
							// We have metadata
							if (info.getStreamTitle().length() > 0) {
								// The song title is appended after two line separators, giving
								// "Title", a blank line, then "Song".
								infoTitle = item.title + lineSeparator + lineSeparator
									 + info.getStreamTitle();
							} else {
								infoTitle = item.title;
							}
							
							// Listener counts
							infoShoutcast = (info.streamStatus != 0) ? getString(R.string.metadata_status_online)
											: getString(R.string.metadata_status_offline);
							infoShoutcast += lineSeparator +
									getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
									lineSeparator +
									getString(
										R.string.metadata_peak_listeners,
										info.peakListeners) +
									lineSeparator +
									getString(
										R.string.metadata_max_listeners,
										info.maxListeners) +
									lineSeparator +
									getString(
										R.string.metadata_bitrate,
										info.bitrate);
						} else {
							// We have no Shoutcast metadata
							infoTitle = item.title;
							infoShoutcast = "";
						}
						infoArtist = tags != null ? tags.artist : "";
						infoAlbum = tags != null ? tags.album : "";
						infoYear = tags != null ? tags.year : "";
						// Scroll is reset for new info. The saved offset only applies to dialogs
						// restored after recreation.
						infoDescription = item.description;
						infoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				}
			);
		}
    }

    /**
     * Tests whether the specified Shoutcast URL differs from the last bad one
     * 
     * @param     metadataUrl the URL to check
     * @return    true if the URL is not null and not the last bad URL
     */
    private boolean isNewHtml(final String metadataUrl) {
    	// A null URL counts as not new. Live streams without a URI therefore skip the remote fetch
    	// and show info without stream metadata.
    	return (metadataUrl != null) &&
    		   !metadataUrl.equals(lastBadHtml);
    }
    
	/**
	 * Update the shuffle icon.
	 */
    private void updateShuffleIcon(final ShuffleMode mode) {
    	final ImageButton shuffle =
    		(ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffle != null) {
	    	switch (mode) {
	    	case SEQUENTIAL:
	    		// In SHUFFLE mode only the tint changes. The drawable from the previous state is
	    		// kept.
	    		shuffle.setImageDrawable(
					getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
    	        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case SHUFFLE:
    	        shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	default:
	    		// Unsupported mode
	    		shuffle.setImageDrawable(
					getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
    	        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    	}
    	}
	}
    
	/**
	 * Set shuffle mode.
	 * 
	 * @param mode the new mode
	 * @param description a human-readable description of the mode
	 */
    private void setShuffleMode(ShuffleMode mode, String description) {
		// Save the information
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist serviceList = (audioService != null) ?
				audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// After our list was shuffled, the service's list is shuffled only if its order
			// differs from ours. When both are the same object, isSameOrder prevents a second
			// shuffle that would change the order again.
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					serviceList.shuffle();
				} else if (!serviceList.isSameOrder(playlist)){
					serviceList.shuffle();
				}
			}
		}
		
		// Update the UI
    	updateShuffleIcon(mode);
    	
		// Save the mode
        final SharedPreferences prefs = 
        	getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", mode.name());
        		// The keys written here are read back by getShuffleMode and getRepeatMode from the
        		// same preferences file.
        		editor.commit();
        	}
        }
		
		// Show a toast if we have text
		if ((description != null) &&
			(description.length() > 0)) {
		    showToast(description);
		}
	}

	/**
	 * Update the repeat icon.
	 */
    private void updateRepeatIcon(RepeatMode mode) {
    	final ImageView ri =
    		(ImageView) findViewById(R.id.indicator_repeat);
    	if (ri != null) {
	    	switch (mode) {
	    	case ALL_TRACKS:
	    		ri.setImageDrawable(
					getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
	            ri.setColorFilter(ThemeUtils.resolveColor(
	            		this,
	            		R.attr.colorPrimary));
	            ri.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case OFF:
	    		ri.setImageDrawable(
					getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
	    		ri.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case ONE_TRACK:
	    		ri.setImageDrawable(
					getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		ri.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	default:
	    		// Unsupported mode
	    		ri.setImageDrawable(
					getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
        		ri.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    	}
    	}
	}
    
	/**
	 * Set repeat mode.
	 * 
	 * @param mode the new mode
	 * @param description a human-readable description of the mode
	 */
    private void setRepeatMode(RepeatMode mode, String description) {
		// Save the information
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Update the UI
    	updateRepeatIcon(mode);
    	
		// Save the mode
        final SharedPreferences prefs = 
        	getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", mode.name());
        		editor.commit();
        	}
        }
		
		// Show a toast if we have text
		if ((description != null) &&
			(description.length() > 0)) {
			showToast(description);
		}
	}

	/**
	 * Get the saved repeat mode, falling back to the playlist's or the service's.
	 */
    private RepeatMode getRepeatMode() {
    	RepeatMode mode = null;
        final SharedPreferences prefs = 
        	getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	// The stored string must be a RepeatMode constant name, because valueOf throws on
        	// anything else. setRepeatMode writes mode.name() under the same key. When nothing is
        	// stored, the default is OFF.
        	mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.repeatMode;
        	} else if (audioService != null) {
        		mode = audioService.getRepeatMode();
        	} else {
        		mode = RepeatMode.OFF;
        	}
        }
        return mode;
    }

	/**
	 * Get the saved shuffle mode, falling back to the playlist's or the service's.
	 */
    private ShuffleMode getShuffleMode() {
    	ShuffleMode mode = null;
        final SharedPreferences prefs = 
        	getSharedPreferences("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	// The same rule as for repeat mode: "PLAYLIST_MODE" must hold a ShuffleMode constant
        	// name. It defaults to SEQUENTIAL when absent.
        	mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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
     * Shows a message in a reusable toast
     * 
     * @param message the message to show
     */
    private void showToast(final String message) {
    	// A single toast is reused, so a new message replaces the one showing instead of queueing
    	// behind it.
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
     * Shows an OK/Cancel dialog box with a message
     * 
     * @param message the message to show
     * @param listener the listener to call when the user makes a choice
     * @param cancelListener the listener to call when the user cancels a dialog,
     *                       such as by pressing the back button
     */
    private void showChoiceDialog(
    		final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
    	// The same listener receives every choice. Callers treat anything but BUTTON_POSITIVE as a
    	// cancel.
    	new android.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
	    	setNegativeButton(android.R.string.cancel, listener).
	    	setOnCancelListener(cancelListener).
			create().
			show();
    }

    /**
     * Show the play or the pause button.
     * 
     * @param isPlaying   true if the player is playing
     */
    private void updatePlayButtons(final boolean isPlaying) {
        // Pause is shown only while the service is playing this activity's playlist. Playback of
        // another list still shows the play button.
        boolean shouldShowPause = ((isPlaying &&
        						 isPlaylistPlaying()));
    	
		// Manage the play button
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
		if (playButton != null) {
	    	if (shouldShowPause) {
	    		// Hide the play button
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		// Show the play button
	    		playButton.setVisibility(View.VISIBLE);
	    	}
		}
    	
		// Manage the pause button
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
		if (pauseButton != null) {
	    	if (shouldShowPause) {
	    		// Show the pause button
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		// Hide the pause button
	    		pauseButton.setVisibility(View.GONE);
	    	}
		}
    }

	/**
	 * Launch a task to load the playlist information.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// The manager loads the cached JSON file if it is not older than maxAgeMillis. 0 is passed
		// right after recreation with track info.
		final Intent intent =
			new Intent(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.action.LOAD",
				null, this, Audio301855_PlaylistManager.class);
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
			"Audio301855_playlist.json");
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
    }
    
	/**
	 * Launch a task to save the playlist information.
	 */
	private void savePlaylist() {
		final Intent intent =
			new Intent(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.action.SAVE",
				null, this, Audio301855_PlaylistManager.class);
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
			"Audio301855_playlist.json");
		// The playlist is registered with the manager before the SAVE request is started.
		Audio301855_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
	/**
	 * Ask the user for permission to write to Settings.System.
     */
	private void requestWriteSettings(final int type, final int position) {
    	// Save state information in case we have to call handleSetRequest again
    	pendingType = type;
    	pendingIndex = position;
		
        // Show a dialog with a message
		showChoiceDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int choice) {
					switch(choice) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app's package, or the settings screen
						// opens for a different app.
						intent.setData(Uri.parse("package:com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3"));
						startActivityForResult(intent, 50);
						break;
					default:
						// Cancel the pending request
						pendingType = -1;
						pendingIndex = -1;
						break;
				    }
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancel the pending request
					pendingType = -1;
					pendingIndex = -1;
				}
			});
    }
	
	/**
	 * Check whether Settings.System is writable.
	 */
	private boolean canWriteSettings() {
		boolean answer;
		// Before API 23 there is no runtime grant for writing system settings, so it is treated as
		// allowed. Settings.System.canWrite is only called on API 23 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			answer = Settings.System.canWrite(this);
		} else {
			answer = true;
		}
		return answer;
	}
	
	/**
	 * Check whether a phone is present.
	 */
	private boolean hasTelephony() {
		// Assumes a phone when the telephony service is unavailable.
		boolean hasTel =
			true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasTel = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTel;
	}
	
	/**
	 * Set the specified item as a ringtone, notification or alarm sound.
	 */
	private void setRingtoneFromItem(final int index, final int ringtoneType) {
    	// "mounted" is the value of Environment.MEDIA_MOUNTED.
    	if ("mounted".equals(Environment.getExternalStorageState())) {
    		// The external storage is available
	    	if (playlist != null) {
		    	// Get the item from the playlist
		    	AudioItem current = (playlist.isValidIndex(index)) ?
		    			playlist.getItem(index) : null;
		    	if (current != null) {
			    	// Live streams cannot become sounds, and ringtones are refused on devices
			    	// without a phone.
			    	if (current.trackType.isLiveStream()) {
			    		// We can't set live streams as ringtones
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
			    	} else if ((!hasTelephony()) &&
			    			   (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			    		// We can't set ringtones on non-telephony devices
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
			    	} else {
			    		Intent service = new Intent(this, SetRingtoneService.class);
			    		service.putExtra(
			    				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_ITEM", current);
			    		service.putExtra(
			    				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		service.putExtra(
			    				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    		startService(service);
			    	}
		    	} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
		    	}
	    	} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
	    	}
    	} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Get the string associated with the specified ringtone type.
	 */
	private String getTypeLabel(int ringtoneType) {
		final String label;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used here are valid. Any other value
				// throws.
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}
		return label;
	}
	
	/**
	 * Set the total time
	 */
	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Set the current time
	 */
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Set the track title
	 */
	private void setTrackTitle(final String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}
	
	/**
	 * Plays the specified track.
	 * 
	 * @param position the selected list position
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
	    	playlist.setCurrentIndex(position);
		}
		    		
 		// Set the track to play and play it
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter at the given position. With no adapter, or no item
		// there, nothing is sent to the service. The playlist index has already moved.
		AudioItem item = (adapter != null) ?
				(AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				// The service is given our playlist before the play request, so TRACK_INDEX refers
				// to positions in this list.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				final Intent intent =
					new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached view makes updateSeekBar write the service's now-playing
				// text, because it only sets the title while this reference is null.
				trackTitleView = null;
				// When unbound, the play intent itself is used to bind. The seek bar is then
				// updated from onServiceConnected instead of here.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the player service, keeping the service's
	 * current track selected when both playlists hold the same tracks.
	 */
	private void syncServicePlaylist(final Playlist presentPlaylist) {
		if ((audioService != null) && (presentPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// When the service already holds an equal playlist, the index does not need
				// realigning; only the player state and the hand-over below run. isEqualTo is
				// checked against the field, which the shown callers have just set to the same
				// object as the parameter.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist with different tracks is left untouched. The method
					// returns before the hand-over, so the service keeps playing its own list.
					if (!servicePlaylist.isSamePlaylist(presentPlaylist)) {
						return;
					}
					// The service playlist's index is reused only if it still points at the item
					// the service reports as current. Otherwise the current item is looked up in
					// the new playlist, first as an item and then by URI. The result is -1 when
					// nothing is found.
					int track = servicePlaylist.getCurrentIndex();
					if ((track == -1) ||
							!AudioItem.areSame(
								servicePlaylist.getItem(track),
								audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = presentPlaylist.indexOfItem(item);
							if (track == -1) {
								track = presentPlaylist.indexOfUri(item.uri);
							}
						} else {
							track = -1;
						}
					}
					// An index of -1, or any other out-of-range value, leaves the new playlist's
					// own current index unchanged.
					if (presentPlaylist.isValidIndex(track)) {
						presentPlaylist.setCurrentIndex(track);
					}
				}
				presentPlaylist.playerState = audioService.getState();
			}
			// Reached whenever the service is bound, including when the service had no playlist
			// before. The retry count is cleared on every hand-over.
			audioService.setPlaylist(presentPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Receives broadcasts from the player service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/** 
		 * @inheritDoc
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Get the action information from the message
			final String action = intent.getAction();
			
            // This also drops every broadcast while the service is unbound or this activity has no
            // playlist. Errors and position updates are lost in those windows, not just state
            // changes.
            if (!isPlaylistPlaying()) {
            	// The service is playing another playlist - ignore it
            	return;
            }
    	    // The STATE extra must name a PlaybackState constant. valueOf throws on null or on an
    	    // unknown name, so the service and this switch must agree on the enum names.
    	    if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(action)) {
				// The playback state changed
				final String stateText =
					intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
				
				// Update the UI according to the state
				switch (AudioService.PlaybackState.valueOf(stateText)) {
				case Preparing:
					// Update the Now Playing text
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Update the buttons
					updatePlayButtons(true);
					
					// Stop the blinking clock
					stopBlinking();
					
					if (seekBar != null) {
	                	seekBar.setProgress(0);
					}
					// Resets the clock before the new track has a position.
					setCurrentTime("0:00");
				    break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
	                	seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					
					// Update the buttons
					updatePlayButtons(false);
					
		    		// Stop the blinking clock
					stopBlinking();
					// The title is cleared on stop unless it already shows the "no track"
					// placeholder.
					if ((statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				    break;
				case Playing:
					// Update the action pane
					updateSeekBar();
					// Update the buttons
					updatePlayButtons(true);
					
		    		// Stop the blinking clock
					stopBlinking();
				    break;
				case Paused:
					// Update the buttons
					updatePlayButtons(false);
					
					// Blink the clock
					if (blinker != null) {
				    	blinker.start();
					}
				    break;
				default:
					break;
				}
				
				// Set the icons for the selected track
               	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
            		adapter.notifyDataSetChanged();
                }
    	    } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.POSITION_CHANGED".equals(action)) {
	            	// Update the position
					if (seekBar != null) {
					    final int position =
					    	intent.getIntExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.SEEK_POSITION", 0);
    			    	// The service sends the same position value for the seek bar and for the
    			    	// formatted clock.
    			    	seekBar.setProgress(position);
    			    	setCurrentTime(TimeFormatter.formatTime(position));
					}
	            
    	    } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// The now-playing text changed
	            String nowPlayingText =
	            	intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.NOW_PLAYING_TEXT");
            	if ((nowPlayingText == null) ||
            		(nowPlayingText.length() == 0)) {
            		// Empty or missing text shows the "no track" placeholder.
            		nowPlayingText = getString(R.string.no_track);
            	} else {
            		if (audioService != null) {
            			// Same rule for now-playing updates: after a stop the text is blanked
            			// unless the placeholder is showing.
            			if ((audioService.getState() ==
            				 AudioService.PlaybackState.Stopped) &&
		    				(statusText != null) &&
		    				!statusText.equals(getString(R.string.no_track))) {
            				nowPlayingText = "";
            			}
            		}
            	}

            	setTrackTitle(nowPlayingText);
    	    } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.ERROR".equals(action)) {
	            // An error occurred
		        String errorText =
		        	intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");
		        if (errorText != null) {
			    	setTrackTitle(errorText);	        
		        }
		    }
		}
    }
	
	/**
	 * Receives broadcasts from the cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		/** 
		 * @inheritDoc
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
    }
	
	/**
	 * Receives broadcasts from the ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		/** 
		 * @inheritDoc
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			// Get the action information from the message
			final String action = intent.getAction();
			
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to report
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to report
			}
		}
    }
	
	/**
	 * Receives broadcasts from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/** 
		 * @inheritDoc
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Get the action information from the message
			final String action = intent.getAction();
			
			// React accordingly
			if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the list
				boolean shareWithService = true;
				// This must be decided before the assignment below replaces the playlist field. It
				// compares the service's playlist with the old playlist. When the service has no
				// playlist yet, the loaded one is shared with it.
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					 !audioService.getPlaylist().isSamePlaylist(playlist))) {
					shareWithService = false;
				}
				RepeatMode rm = getRepeatMode();
				ShuffleMode sm = getShuffleMode();
				final Playlist loadedPlaylist =
					Audio301855_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshTrackList();
			    	updateShuffleIcon(getShuffleMode());
			    	updateRepeatIcon(getRepeatMode());

					// Save the playlist
					savePlaylist();

					if (shareWithService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
			        updateSeekBar();

					if ((audioService != null) &&
						isPlaylistPlaying()) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused) {
							// We're paused
							if (blinker != null) {
						    	blinker.start();
							}
						}
					}
				}
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
	        	expandPlaylist();
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the list
				boolean shareWithService = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					 !audioService.getPlaylist().isSamePlaylist(playlist))) {
					shareWithService = false;
				}
				RepeatMode rm = getRepeatMode();
				ShuffleMode sm = getShuffleMode();
				final Playlist loadedPlaylist =
					Audio301855_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshTrackList();
			    	updateShuffleIcon(getShuffleMode());
			    	updateRepeatIcon(getRepeatMode());

					// No savePlaylist call here, because the expand request already asks the
					// manager to save after expanding.
					if (shareWithService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
                
                // Turn off the refresh icon
				hideRefreshAction();
        	} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusInfo = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.STATUS");
				if (statusInfo != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING changes the UI: it stops the refresh progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusInfo);
					switch (status) {
					case ERROR_EXPANDING:
		                // Turn off the refresh icon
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
     * Shows the playlist in the list and restores the list's scroll position
     */
    private void refreshTrackList() {
		if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
	    		// Set up the RecyclerView
	    		recyclerView.setAdapter(new PlaylistAdapter(
	    				this, this, this, playlist, R.layout.audio_list_row_audio301855));
    		} else {
            	final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            	if (adapter != null) {
		    		adapter.setPlaylist(playlist);
            	}
    		}
    		
			// Restore the list's scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Defaults to the top of the list when no position was saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending &&
					(playlist != null) &&
					(audioService != null)) {
				boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback of track 0 starts only if the service is stopped, or paused on a
				// different playlist. A paused service on this same playlist keeps its position.
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					 !equal)) {
					// Play the track
					playTrack(0);
				}
				// Cleared whether or not playback started, so the auto-play runs at most once.
				refreshPending = false;
			}
    	}
    }
    
	/**
	 * Expand the playlist
	 */
	private void expandPlaylist() {
		// Uses the application context, like the download and delete requests.
		final Intent intent =
			new Intent(
				"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.Audio301855.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio301855_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio301855/playlist_785340_592877_301855";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityName = getClass().getName();
		// Seeds the manager with an empty playlist that carries the current modes and name
		// before the EXPAND request starts.
		Audio301855_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio301855_track_files);
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio301855_track_titles);
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio301855_track_descriptions);
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio301855_track_types);
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.FILENAME",
			"Audio301855_playlist.json");
		intent.putExtra(
			"com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		
        // display a progress icon in the action bar
        showRefreshAction();
	}
	
	/**
	 * Save the list position and the playlist state
	 */
	private void saveListPosition() {
        if (layoutManager != null) {
        	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list. Position 0 is stored instead.
            if (position == RecyclerView.NO_POSITION) {
            	position = 0;
            }

        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
		            editor.putInt("listIndex", position);
		            
		        	if (playlist != null) {
		            	// The player state and current index are saved only when a playlist
		            	// exists. The scroll index is always written.
		            	editor.putString("playerState", playlist.playerState.name());
		            	editor.putInt("currentTrack", playlist.getCurrentIndex());
		        	}
		        	editor.commit();
	            }
	        }
        }
	}

	/**
	 * Determine whether the current playlist is playing in the service.
	 */
	private boolean isPlaylistPlaying() {
		// True only when the service is bound and holds a playlist that matches ours. It does not
		// mean audio is playing: a paused or stopped service still counts. Broadcast handling, the
		// seek bar and the prev/next buttons all depend on this test.
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Show the refresh action icon
	 */
	private void showRefreshAction() {
        // If the menu item doesn't exist yet, progressPending records the request.
        // onCreateOptionsMenu then shows the progress once the item is created.
        if (refreshItem != null) {
        	MenuItem refresh = refreshItem;
        	
        	android.support.v4.view.MenuItemCompat.expandActionView(refresh);
        	progressPending = false;
        } else {
        	progressPending = true;
        }
	}
    
	/**
	 * Hide the refresh action icon
	 */
	private void hideRefreshAction() {
        if (refreshItem != null) {
        	MenuItem refresh = refreshItem;
        	
        	android.support.v4.view.MenuItemCompat.collapseActionView(refresh);
        }
    	progressPending = false;
	}
	
	/**
     * Updates the UI to reflect the current playback state
     */
	private void updateSeekBar() {
		// Show the basic information
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is disabled when the service is unbound or holds a different playlist.
			// The listener and button updates below then do not run.
			if ((audioService == null) ||
				!isPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
        	        if (trackTitleView == null) {
        	        	setTrackTitle(audioService.getNowPlayingText());
        	        }
			        int position = audioService.getCurrentPosition();
			        if (position != -1) {
	                	seekBar.setProgress(position);
		                setCurrentTime(TimeFormatter.formatTime(position));
				    } else {
	                	seekBar.setProgress(0);
		                setCurrentTime("0:00");
				    }
	            	int duration = audioService.getDuration();
	            	// A duration of -1 is shown as "0:00" rather than passed to the formatter.
	            	if (duration != -1) {
		                setTotalTime(TimeFormatter.formatTime(duration));
				    } else {
		                setTotalTime("0:00");
				    }
			        
				    // Check whether we are playing
				    if (audioService.isPlaying()) {
					     // Start updating the seek bar
					     seekBar.postDelayed(seekUpdater, 1000);
				    }
                } else {
                	seekBar.setProgress(0);
                }
	
	            // Listen for user changes
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						/**
						 * @inheritDoc
						 */
				        @Override
				        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				        	// Only user drags seek. The seek bar updates made from service
				        	// positions arrive with fromUser false and are not sent back to the
				        	// service. The clock follows the drag even when the service is playing
				        	// another playlist.
				        	if (fromUser &&
				        		(audioService != null)) {
                               	// Seek to the new position
				        		if (isPlaylistPlaying()) {
				        			audioService.seekTo(progress);
				        		}
				        		setCurrentTime(TimeFormatter.formatTime(progress));
				        	}
				        }
						
						/**
						 * @inheritDoc
						 */
						@Override
						public void onStartTrackingTouch(final SeekBar seekBar) {
							// Ignore
						}
						
						/**
						 * @inheritDoc
						 */
						@Override
						public void onStopTrackingTouch(final SeekBar seekBar) {
							// Ignore
						}
				    }
				);
				
				// Set the buttons
				updatePlayButtons(audioService.isPlaying());
   		    }
		}
	}
	
    /**
     * Updates the UI to reflect the current position
     */
	private Runnable seekUpdater = new Runnable() {
	    @Override
	    public void run() {
	    	// Each run reschedules itself one second later while the service reports playing.
	    	// After a pause or stop the chain ends until updateSeekBar posts it again.
	    	if (audioService != null) {
				if (seekBar != null) {
				    int position = audioService.getCurrentPosition();
					if (position != -1) {
						// Update the seek bar
			        	seekBar.setProgress(position);
		                
		                // Update the clock view
			        	setCurrentTime(TimeFormatter.formatTime(position));
				    } else {
			        	seekBar.setProgress(position);
		                
		                // Update the clock view
			        	setCurrentTime("0:00");
				    }
			        
				    // Check whether we are playing
				    if (audioService.isPlaying()) {
					     // Keep updating the seek bar
					     seekBar.postDelayed(seekUpdater, 1000);
				    }
				}
	    	}
	    }
    };
    
    /**
     * An asynchronous task that updates the cache status of items
     */
    final class CacheSyncTask extends AsyncTask {
    	/** The owner of this task */
    	Audio301855 owner;
    	
    	/**
    	 * @inheritDoc
    	 */
    	@Override
    	protected final Object doInBackground(final Object[] parameters) {
    		boolean contentsChanged = false;
    		
			// owner must be set before execute. The loops stop early on cancel, and the result
			// reports whether any cache entry changed.
			if ((owner.playlist != null) &&
				(owner.cacheService != null)) {
				boolean cache = 
					CachePreferences.isCacheAvailable();
				boolean queue =
					CachePreferences.resumeInterruptedQueue();
				
				if (owner.audioService != null) {
					boolean equal = 
						owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// With a different playlist in the service, every PLAYING or STREAMING entry
					// is reset below. The current-track block does not run.
					final AudioItem nowPlaying = 
						(equal) ?
		    				 owner.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0,
						     count = owner.playlist.size();
						 (i < count) &&
						 !isCancelled();
						 i++) {
						final AudioItem item =
							owner.playlist.getItem(i);
						if (item != null) {
							final String path =
								item.uri;
							final boolean isCurrent =
								item.isSameTrack(nowPlaying);
							if (owner.cacheService.containsItem(path)) {
								// The item is in the cache
								final CacheItem nextItem =
									owner.cacheService.getItem(path);
								
								// Protection is dropped when caching is off, the path is null or
								// empty, or the cached file no longer exists.
								if (nextItem.cached) {
									// Don't protect the file unless
									// caching is on and the file exists
									if (!cache ||
										(owner.cacheService == null) ||
										(path == null) ||
										(path.length() == 0) ||
							    		!(new File(owner.cacheService.getPath(path))).exists()) {
								    	owner.cacheService.setFlag(path, false);
								    	contentsChanged = true;
							    	}
								}
									
								// Now check the track's status
								final CacheItem.CacheState status =
									nextItem.state;
								// Queued items are resumed only while queueing is enabled, and
								// only for downloadable, non-live tracks.
								if (queue &&
									(status == CacheItem.CacheState.
										QUEUED)) {
									if (item.isDownloadable() &&
										!item.trackType.isLiveStream()) {
										owner.cacheService.startDownload(
											item.uri, false, false);
									}
								} else if (((status == CacheItem.CacheState.
										         PLAYING) ||
										        (status == CacheItem.CacheState.
										         STREAMING))) {
									// A stale playing or streaming state is cleared for every
									// track that is not the current one in the service.
									if (!equal || !isCurrent) {
										owner.cacheService.setStatus(
											path,
											CacheItem.CacheState.STOPPED);
										contentsChanged = true;
									}
								}
							}
                            
                            // Set the current track status icons correctly
							if (equal && isCurrent) {
								// Only the current track gets a playing, streaming or paused
								// status. A stopped service leaves its entry as it was.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(
											path,
											CacheItem.CacheState.STREAMING);
										contentsChanged = true;
									} else {
										owner.cacheService.setStatus(
											path,
											CacheItem.CacheState.PLAYING);
										contentsChanged = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(
										path,
										CacheItem.CacheState.PAUSED);
									contentsChanged = true;
								}
							}
						}
					}
				} else {
					// We're not playing anything
					for (int i = 0,
						     count = owner.playlist.size();
						 (i < count) &&
						 !isCancelled();
						 i++) {
						final AudioItem item =
							owner.playlist.getItem(i);
						if (item != null) {
							final String path =
								item.uri;
							if (owner.cacheService.containsItem(path)) {
								// The item is in the cache
								final CacheItem nextItem =
									owner.cacheService.getItem(path);
								
								// Check whether to clear the protection flag
								if (nextItem.cached &&
									(!cache ||
								     (owner.cacheService == null) ||
								     (path == null) ||
								     (path.length() == 0) ||
							    	 !(new File(owner.cacheService.getPath(path))).exists())) {
							    	owner.cacheService.setFlag(path, false);
							    	contentsChanged = true;
								}
							}
						}
					}
				}
			}
    		
    		return Boolean.valueOf(contentsChanged);
    	}
    	
    	/**
    	 * @inheritDoc
    	 */
    	@Override
    	protected final void onCancelled() {
    	}
    	
    	/**
    	 * @inheritDoc
    	 */
    	@Override
    	protected final void onPostExecute(final Object result) {
    		final Boolean called = (Boolean) result;
    		// The adapter is refreshed only when the task was not cancelled and reported a change.
    		// doInBackground always returns a Boolean.
    		if (!isCancelled() &&
    			called.booleanValue()) {
                if (owner.recyclerView != null) {
	            	final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
                }
            }
    	}
    }
}
