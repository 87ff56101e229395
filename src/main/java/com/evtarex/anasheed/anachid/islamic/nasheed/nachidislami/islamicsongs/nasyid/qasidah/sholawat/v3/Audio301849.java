package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/**
 * An Audio screen on AudioScreen: its playlist comes from Audio301849_PlaylistManager, and its
 * track info from its helpers Audio301849$16 (a stream's status), $17 (a file's tags), $18 (no
 * info) and $19 (the error toast). It holds no anonymous classes, whose compiled names would
 * clash with the helpers'.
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
		return new Audio301849$16(this, item);
	}

	@Override
	TrackInfoListener newTagsListener(AudioItem item) {
		return new Audio301849$17(this, item);
	}

	@Override
	Runnable newNoInfoTask(AudioItem item) {
		return new Audio301849$18(this, item);
	}

	@Override
	Runnable newErrorTask() {
		return new Audio301849$19(this);
	}
}
