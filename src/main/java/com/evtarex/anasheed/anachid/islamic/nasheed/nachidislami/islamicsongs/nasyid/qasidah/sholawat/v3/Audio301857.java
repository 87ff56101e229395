package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.widget.Toast;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301857_PlaylistManager, and its
 * track info from its helpers StreamListener (a stream's status), TagsListener (a file's tags),
 * NoInfoTask (no info) and ErrorTask (the error toast).
 */
public class Audio301857 extends AudioScreen {

	public Audio301857() {
		super("Audio301857", Audio301857_PlaylistManager.class, R.string.Audio301857_activity_title,
				R.array.Audio301857_track_files, R.array.Audio301857_track_titles,
				R.array.Audio301857_track_descriptions, R.array.Audio301857_track_types,
				R.layout.audio_list_row_audio301857);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio301857_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio301857_PlaylistManager.setCurrentPlaylist(playlist);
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

	/** Anonymous inner-class listener for download events */
	static final class StreamListener implements MetadataCallbackListener {

		final Audio301857 owner;
		final AudioItem item;
	    StreamListener(Audio301857 audio, AudioItem audioitem1) {
	        owner = audio;
	        item = audioitem1;
	    }

	    @Override
	    public final void onMetadataRetrieved(String message, ShoutcastInfo result) {
			// A status page that could not be read keeps the stream's URL in lastBadHtml.
			if (message != null) {
				owner.lastBadHtml = message;
			}
	        // The stream's status is handed to the owner together with the item it belongs to.
	        owner.showTrackInfo(item, result);
	    }
	};

	/**
	 * Called when track information has been loaded:
	 * <p/>
	 * Populate the info dialog properties then display the info
	 */
	static final class TagsListener implements TrackInfoListener {

		final Audio301857 owner;
		final AudioItem item;

	    TagsListener(Audio301857 audio, AudioItem audioItem) {
	        owner = audio;
	        item = audioItem;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo trackinfo) {

			// The progress dialog is removed before the info dialog is shown with the new values.
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

			owner.hideRefreshSpinner();

			owner.trackInfoTitle = item.title;

			// Missing track info gives empty strings instead of null for artist, album and year. The
			// shoutcast field is always cleared.
			if ((trackinfo != null)) {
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

	/** Shows the track info dialog with only the item's own title and description */
	static final class NoInfoTask implements Runnable {

		final Audio301857 owner;
		final AudioItem item;

	    NoInfoTask(Audio301857 audio, AudioItem audioItem) {
	        owner = audio;
	        item = audioItem;
	    }

	    @Override
	    public final void run() {

			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

			owner.hideRefreshSpinner();
			// Artist, album, year and shoutcast are cleared so that values from an earlier track are
			// not shown with this item.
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

	/**
	 * Removes the pending dialog and tells the user that the track info could not be retrieved
	 */
	static final class ErrorTask implements Runnable {

		final Audio301857 owner;

	    ErrorTask(Audio301857 audio) {
	        owner = audio;
	    }

	    @Override
	    public final void run() {
	        // The progress dialog is removed first, so it does not stay open behind the failure message.
	        owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
