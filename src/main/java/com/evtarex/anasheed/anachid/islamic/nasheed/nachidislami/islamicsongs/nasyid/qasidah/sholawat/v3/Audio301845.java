package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301845_PlaylistManager, and its
 * track info from its helpers Audio301845$16 (a stream's status), $17 (a file's tags), $18 (no
 * info) and $19 (the error toast). It has no anonymous classes, whose class files javac would
 * name like its helpers.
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
		return new Audio301845$16(this, item);
	}

	@Override
	TrackInfoListener newTagsListener(AudioItem item) {
		return new Audio301845$17(this, item);
	}

	@Override
	Runnable newNoInfoTask(AudioItem item) {
		return new Audio301845$18(this, item);
	}

	@Override
	Runnable newErrorTask() {
		return new Audio301845$19(this);
	}
}
