package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301851_PlaylistManager, and its
 * track info from its helpers Audio301851$16 (a stream's status), $17 (a file's tags), $18 (no
 * info) and $19 (the error toast). A file's info is titled by its title tag. It has no anonymous
 * classes, whose class files javac would name like its helpers.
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
		return new Audio301851$16(this, item);
	}

	@Override
	TrackInfoListener newTagsListener(AudioItem item) {
		return new Audio301851$17(this, item);
	}

	@Override
	Runnable newNoInfoTask(AudioItem item) {
		return new Audio301851$18(this, item);
	}

	@Override
	Runnable newErrorTask() {
		return new Audio301851$19(this);
	}
}
