package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301857_PlaylistManager, and its
 * track info from its helpers Audio301857$16 (a stream's status), $17 (a file's tags), $18 (no
 * info) and $19 (the error toast). It holds no anonymous classes, whose compiled names would
 * clash with the helpers'.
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
		return new Audio301857$16(this, item);
	}

	@Override
	TrackInfoListener newTagsListener(AudioItem item) {
		return new Audio301857$17(this, item);
	}

	@Override
	Runnable newNoInfoTask(AudioItem item) {
		return new Audio301857$18(this, item);
	}

	@Override
	Runnable newErrorTask() {
		return new Audio301857$19(this);
	}
}
