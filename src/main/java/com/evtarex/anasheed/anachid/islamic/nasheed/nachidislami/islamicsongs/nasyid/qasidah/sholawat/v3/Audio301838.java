package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301838_PlaylistManager, and its
 * track info from its helpers TrackLoadHandler (a stream's status), TrackInfoReadyHandler (a
 * file's tags), TrackInfoDefaultsTask (no info) and TrackInfoFailureTask (the error toast).
 */
public class Audio301838 extends AudioScreen {

	public Audio301838() {
		super("Audio301838", Audio301838_PlaylistManager.class, R.string.Audio301838_activity_title,
				R.array.Audio301838_track_files, R.array.Audio301838_track_titles,
				R.array.Audio301838_track_descriptions, R.array.Audio301838_track_types,
				R.layout.audio_list_row_audio301838);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio301838_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio301838_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	MetadataCallbackListener newStreamListener(AudioItem item) {
		return new TrackLoadHandler(this, item);
	}

	@Override
	TrackInfoListener newTagsListener(AudioItem item) {
		return new TrackInfoReadyHandler(this, item);
	}

	@Override
	Runnable newNoInfoTask(AudioItem item) {
		return new TrackInfoDefaultsTask(this, item);
	}

	@Override
	Runnable newErrorTask() {
		return new TrackInfoFailureTask(this);
	}
}
