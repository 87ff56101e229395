package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301849_PlaylistManager, and its
 * track info from its helpers StreamListener (a stream's status), TagsListener (a file's tags),
 * NoInfoTask (no info) and ErrorTask (the error toast).
 */
public class Audio301849 extends AudioScreen {

	public Audio301849() {
		super("Audio301849", Audio301849_PlaylistManager.class, R.string.Audio301849_activity_title,
				R.array.Audio301849_track_files, R.array.Audio301849_track_titles,
				R.array.Audio301849_track_descriptions, R.array.Audio301849_track_types,
				R.layout.audio_list_row_audio301849);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio301849_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio301849_PlaylistManager.setCurrentPlaylist(playlist);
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

	static final class StreamListener implements MetadataCallbackListener {
	  final Audio301849 owner;
	  final AudioItem item;

	  StreamListener(Audio301849 audio, AudioItem audioItem) {
	    this.owner = audio;
	    this.item = audioItem;
	  }

	  @Override
	  public final void onMetadataRetrieved(String html, ShoutcastInfo shoutcastinfo) {
	    // A status page that could not be read keeps the stream's URL on the activity.
	    if (html != null) {
	      owner.lastBadHtml = html;
	    }
	    owner.showTrackInfo(item, shoutcastinfo);
	  }
	}

	static final class TagsListener implements TrackInfoListener {
	  final Audio301849 owner;
	  final AudioItem item;

	  TagsListener(Audio301849 audio, AudioItem audioItem) {
	    this.owner = audio;
	    this.item = audioItem;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackinfo) {
	    // The progress dialog is removed first, so only the info dialog is open once the fields are filled in.
	    owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

	    owner.hideRefreshSpinner();

	    owner.trackInfoTitle = item.title;
	    // A null trackinfo gives empty artist, album and year rather than leaving the previous track's
	    // values.
	    if (trackinfo != null) {
	      owner.trackInfoArtist = trackinfo.artist;
	      owner.trackInfoAlbum = trackinfo.album;
	      owner.trackInfoYear = trackinfo.year;
	    } else {
	      owner.trackInfoArtist = "";
	      owner.trackInfoAlbum = "";
	      owner.trackInfoYear = "";
	    }
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;

	    owner.populateTrackInfo();

	    owner.showingTrackInfo = true;
	    owner.updateTrackInfoViews();
	    owner.showDialog(DIALOG_TRACK_INFO);
	  }
	}

	/**
	 * Fallback display: only title and description come from the item, and every other track info
	 * field is blank.
	 */
	static final class NoInfoTask implements Runnable {
	  final Audio301849 owner;
	  final AudioItem item;

	  NoInfoTask(Audio301849 audio, AudioItem audioItem) {
	    this.owner = audio;
	    this.item = audioItem;
	  }

	  @Override
	  public final void run() {
	    owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

	    owner.hideRefreshSpinner();
	    owner.updateTrackInfoViews();

	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;

	    owner.populateTrackInfo();

	    owner.showingTrackInfo = true;

	    owner.showDialog(DIALOG_TRACK_INFO);
	  }
	}

	static final class ErrorTask implements Runnable {
	  final Audio301849 owner;

	  ErrorTask(Audio301849 audio) {
	    this.owner = audio;
	  }

	  @Override
	  public final void run() {
	    // The progress dialog is removed before the toast reports that track info could not be fetched.
	    owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
}
