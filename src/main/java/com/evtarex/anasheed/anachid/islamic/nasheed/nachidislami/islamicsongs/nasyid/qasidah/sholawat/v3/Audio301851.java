package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301851_PlaylistManager, and its
 * track info from its helpers StreamListener (a stream's status), TagsListener (a file's tags),
 * NoInfoTask (no info) and ErrorTask (the error toast). A file's info is titled by its title tag.
 */
public class Audio301851 extends AudioScreen {
	// The track's own artist and its album art, kept by the tags and no-info helpers; the track
	// info dialog has no section for them.
	String mTrackArtistHeader;
	String mAlbumArt;
	String mAlbumArtFilename;

	public Audio301851() {
		super("Audio301851", Audio301851_PlaylistManager.class, R.string.Audio301851_activity_title,
				R.array.Audio301851_track_files, R.array.Audio301851_track_titles,
				R.array.Audio301851_track_descriptions, R.array.Audio301851_track_types,
				R.layout.audio_list_row_audio301851);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio301851_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio301851_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	MetadataCallbackListener newStreamListener(AudioItem item) {
		return new StreamListener(this, item);
	}

	@Override
	TrackInfoListener newTagsListener(AudioItem item) {
		return new TagsListener(this, item);
	}

	@Override
	Runnable newNoInfoTask(AudioItem item) {
		return new NoInfoTask(this, item);
	}

	@Override
	Runnable newErrorTask() {
		return new ErrorTask(this);
	}

	/**
	 * Stream status listener bound to one AudioItem. The result is forwarded together with that item
	 * to showTrackInfo.
	 */
	static final class StreamListener
	    implements MetadataCallbackListener
	{

	    final Audio301851 owner;
	    final AudioItem item;

	    @Override
	    public final void onMetadataRetrieved(String s, ShoutcastInfo shoutcastinfo)
	    {
	        // Only a status page that could not be read is kept in lastBadHtml.
	        if (s != null)
	        {
	            owner.lastBadHtml = s;
	        }
	        owner.showTrackInfo(item, shoutcastinfo);
	    }

	    StreamListener(Audio301851 audio, AudioItem audioItem)
	    {
	        owner = audio;
	        item = audioItem;
	    }
	}

	static final class TagsListener
	    implements TrackInfoListener
	{

	    final Audio301851 owner;
	    final AudioItem item;

	    @Override
	    public final void onTrackInfo(TrackInfo trackinfo)
	    {
	        // The progress dialog is removed here, before the info dialog is shown at the end.
	        owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        owner.hideRefreshSpinner();
	        owner.mTrackArtistHeader = item.artist;
	        // With no track info, the fields are reset to empty strings so nothing from a previous
	        // track remains.
	        if (trackinfo != null)
	        {
	            owner.trackInfoTitle = trackinfo.track;
	            owner.trackInfoAlbum = trackinfo.album;
	            owner.trackInfoArtist = trackinfo.artist;
	        } else
	        {
	            owner.trackInfoTitle = "";
	            owner.trackInfoAlbum = "";
	            owner.trackInfoArtist = "";
	        }
	        // Album art is cleared in both cases, and only its filename comes from the item.
	        owner.mAlbumArt = "";
	        owner.mAlbumArtFilename = item.albumArtFilename;
	        owner.populateTrackInfo();
	        owner.showingTrackInfo = true;
	        owner.updateTrackInfoViews();
	        owner.showDialog(DIALOG_TRACK_INFO);
	    }

	    TagsListener(Audio301851 audio, AudioItem audioItem)
	    {
	        owner = audio;
	        item = audioItem;
	    }
	}

	/**
	 * Same outcome as TagsListener with no track info. The one difference is that
	 * updateTrackInfoViews runs before the header and info fields are set rather than after.
	 */
	static final class NoInfoTask
	    implements Runnable
	{

	    final Audio301851 owner;
	    final AudioItem item;

	    @Override
	    public final void run()
	    {
	        owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        owner.hideRefreshSpinner();
	        owner.updateTrackInfoViews();
	        owner.mTrackArtistHeader = item.artist;
	        owner.trackInfoTitle = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoArtist = "";
	        owner.mAlbumArt = "";
	        owner.mAlbumArtFilename = item.albumArtFilename;
	        owner.populateTrackInfo();
	        owner.showingTrackInfo = true;
	        owner.showDialog(DIALOG_TRACK_INFO);
	    }

	    NoInfoTask(Audio301851 audio, AudioItem audioItem)
	    {
	        owner = audio;
	        item = audioItem;
	    }
	}

	static final class ErrorTask
	    implements Runnable
	{

	    final Audio301851 owner;

	    @Override
	    public final void run()
	    {
	        owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        // The progress dialog is removed before the message appears.
	        Toast.makeText(owner, com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	    ErrorTask(Audio301851 audio)
	    {
	        owner = audio;
	    }
	}
}
