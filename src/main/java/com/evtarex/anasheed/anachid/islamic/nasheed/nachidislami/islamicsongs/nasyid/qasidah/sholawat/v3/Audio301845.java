package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301845_PlaylistManager, and its
 * track info from its helpers StreamListener (a stream's status), TagsListener (a file's tags),
 * NoInfoTask (no info) and ErrorTask (the error toast).
 */
public class Audio301845 extends AudioScreen {
	// A file's genre tag and the track's duration, kept by the tags and no-info helpers; the
	// track info dialog has no section for them.
	String genre;
	String duration;

	public Audio301845() {
		super("Audio301845", Audio301845_PlaylistManager.class, R.string.Audio301845_activity_title,
				R.array.Audio301845_track_files, R.array.Audio301845_track_titles,
				R.array.Audio301845_track_descriptions, R.array.Audio301845_track_types,
				R.layout.audio_list_row_audio301845);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio301845_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio301845_PlaylistManager.setCurrentPlaylist(playlist);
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
	 * Forwards shoutcast info for item to the owner; a stream whose status page could not be read is
	 * kept in lastBadHtml.
	 */
	static final class StreamListener implements MetadataCallbackListener {
	    final Audio301845 owner;
	    final AudioItem item;

	    StreamListener(Audio301845 audio, AudioItem audioItem) {
	        owner = audio;
	        item = audioItem;
	    }

	    @Override
	    public final void onMetadataRetrieved(String message, ShoutcastInfo info) {
	        // A null message leaves lastBadHtml unchanged.
	        if (message != null) {
	            owner.lastBadHtml = message;
	        }
	        owner.showTrackInfo(item, info);
	    }
	}

	static final class TagsListener implements TrackInfoListener {

	    final Audio301845 owner;
	    final AudioItem item;

	    TagsListener(Audio301845 audio, AudioItem audioItem) {
	        owner = audio;
	        item = audioItem;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo trackinfo) {
	        // Artist, album and genre come from trackinfo, or are blanked when it is null. Title and
	        // duration always come from item, and year is always cleared. The info dialog is shown last,
	        // after showingTrackInfo is set.
	        owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        owner.hideRefreshSpinner();
	        owner.trackInfoTitle = item.title;
	        if (trackinfo != null) {
	            owner.trackInfoArtist = trackinfo.artist;
	            owner.trackInfoAlbum = trackinfo.album;
	            owner.genre = trackinfo.genre;
	        } else {
	            owner.trackInfoArtist = "";
	            owner.trackInfoAlbum = "";
	            owner.genre = "";
	        }
	        owner.trackInfoYear = "";
	        owner.duration = item.duration;
	        owner.populateTrackInfo();
	        owner.showingTrackInfo = true;
	        owner.updateTrackInfoViews();
	        owner.showDialog(DIALOG_TRACK_INFO);
	    }
	}

	static final class NoInfoTask implements Runnable {
	    final Audio301845 owner;
	    final AudioItem item;

	    NoInfoTask(Audio301845 audio, AudioItem audioItem) {
	        owner = audio;
	        item = audioItem;
	    }

	    @Override
	    public final void run() {
	        // Used when no track info is available: only title and duration are kept. Unlike the
	        // listener version, updateTrackInfoViews runs before the fields are filled and before
	        // showingTrackInfo is set.
	        owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        owner.hideRefreshSpinner();
	        owner.updateTrackInfoViews();
	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.genre = "";
	        owner.trackInfoYear = "";
	        owner.duration = item.duration;
	        owner.populateTrackInfo();
	        owner.showingTrackInfo = true;
	        owner.showDialog(DIALOG_TRACK_INFO);
	    }
	}

	static final class ErrorTask implements Runnable {
	    final Audio301845 owner;

	    ErrorTask(Audio301845 audio) {
	        owner = audio;
	    }

	    @Override
	    public final void run() {
	        owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        // The 1 passed is Toast.LENGTH_LONG.
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
