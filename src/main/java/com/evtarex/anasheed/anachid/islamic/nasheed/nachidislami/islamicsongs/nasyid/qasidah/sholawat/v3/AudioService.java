/*
 * Screens drive the service in two ways: through the binder they call setPlaylist, setAutoPlay and
 * the getters directly, and through start intents they send PLAY, PAUSE, STOP, PREVIOUS, NEXT and
 * the conditional actions to onStartCommand. Each track start runs playCurrentTrack, then
 * openCurrentTrack and prepareAsync, and onPrepared finally starts playback. onCompletion advances
 * the playlist, while onError reopens the same track. The state lives in state, currentItem,
 * trackLoaded and player, and setState copies it into the playlist and broadcasts it. Every
 * broadcast is built by newBroadcast, so each one carries CATEGORY_DEFAULT.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service every audio screen binds to. It holds the playlist handed to it and plays its
 * tracks with the platform MediaPlayer: assets from the app's assets, remote files and live
 * streams by URL. It broadcasts its state, position, now-playing text, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from openCurrentTrack until onPrepared or onError, and each state's name is
     * sent as the STATE extra.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String APP_PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
    private static final String ACTION_PLAY = APP_PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = APP_PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = APP_PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = APP_PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = APP_PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PAUSE_IF_PLAYING = APP_PACKAGE + ".audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = APP_PACKAGE + ".audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = APP_PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = APP_PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_AUDIO_ITEM = APP_PACKAGE + ".extra.AUDIO_ITEM";
    private static final String EXTRA_STATE = APP_PACKAGE + ".extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = APP_PACKAGE + ".extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = APP_PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = APP_PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = APP_PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = APP_PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = APP_PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = APP_PACKAGE + ".broadcast.ERROR";

    /** A track that fails is tried again this many times before ERROR is broadcast. */
    private static final int MAX_RETRIES = 2;

    /** How many times the current track has been tried again after an error. */
    public int retryCount;

    /**
     * Set by a bound screen through setPlaylist and null until then; play, previous, next and
     * setRepeatMode do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * Read only in setPlaylist, where it decides whether a stopped player starts the new
     * playlist's current track.
     */
    private boolean autoPlay;
    /**
     * Non-null from openCurrentTrack until releasePlayer, and a new instance is made for each
     * open, including each retry.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only after onPrepared for the current player; it guards getDuration, getCurrentPosition
     * and seekTo, which return -1 or do nothing before then.
     */
    private boolean trackLoaded;
    private String nowPlayingText = "";
    /**
     * Replaced by the PLAYER_TYPE extra of a PLAY intent, and echoed in every state broadcast.
     */
    private int playerType = PlayerType.STREAM.ordinal();

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // A missing index defaults to 0, and play also falls back to 0 for an index out of
            // range.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
            pause();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only when the paused track is the one named in the intent, compared by uri
            // and track type.
            if (isPaused() && AudioItem.areSame(item, currentItem)) {
                resume();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // When the move leaves no valid current index, playCurrentOrStop stops instead of
                // playing.
                playlist.previous();
                playCurrentOrStop();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrentOrStop();
            }
        }
        // The system does not recreate the service by itself after killing it, so playback is not
        // restarted without a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the service goes away, so its native resources are not
        // held.
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist; with autoplay on, a stopped player starts its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Autoplay starts a track only from Stopped and only with a valid current index, so
        // handing over a playlist never interrupts a track that is already playing or paused.
        if (autoPlay && isStopped() && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playCurrentTrack();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network: a remote file or a live stream. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The current track is prepared, so its duration and position are known. */
    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public int getDuration() {
        // Example: right after a PLAY this returns -1, until onPrepared sets trackLoaded.
        return trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int msec) {
        if (trackLoaded) {
            player.seekTo(msec);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Plays the track at the index (the first track when the index is not valid). A paused track
     * asked for again resumes where it was paused.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index 7 in a five-track playlist becomes 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Example: with track 2 paused, a PLAY for index 2 resumes at the paused position. A PLAY
        // for index 3, or for index 2 after that playlist item changed, restarts from the
        // beginning.
        if (isPaused() && playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            playlist.setCurrentIndex(index);
            playCurrentTrack();
        }
    }

    private void playCurrentOrStop() {
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    private void playCurrentTrack() {
        currentItem = playlist.getCurrentItem();
        // The retry budget starts fresh for each new track, and TRACK_CHANGED and the title go out
        // before opening, so listeners see the new track during Preparing.
        retryCount = 0;
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title);
        openCurrentTrack();
    }

    /** Gives the current track to a new MediaPlayer, which starts it once prepared. */
    private void openCurrentTrack() {
        // Any earlier player is released first, which also clears trackLoaded.
        releasePlayer();
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist folder joined to the item's uri with '/'.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed right after setDataSource, since the player keeps
                    // its own reference.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Synchronous failures take the same retry path as player errors, so a track that
            // cannot be opened is tried MAX_RETRIES more times before ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Callers check isPaused first, because start needs a prepared player.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        // currentItem is cleared before setState, so the Stopped broadcast carries a null current
        // item.
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    private void releasePlayer() {
        trackLoaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        trackLoaded = true;
        // A successful prepare resets the counter, so a later error gets the full number of
        // retries again.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // The playlist decides the next index from its shuffle and repeat settings, and an
            // invalid result stops playback.
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            playCurrentOrStop();
        } else {
            stop();
        }
    }

    /** Tries the track again up to MAX_RETRIES times, then stops and broadcasts ERROR. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: the first error raises retryCount from 0 to 1 and reopens, and the second
        // raises it to 2 and reopens. The third error stops and broadcasts ERROR, so a track gets
        // three attempts in all.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            openCurrentTrack();
        } else {
            // The title is read before stop clears currentItem, so the message can name the failed
            // track.
            String title = currentItem.title;
            stop();
            Intent intent = newBroadcast(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_cannot_play, title));
            sendBroadcast(intent);
        }
        // Returning true marks the error as handled, so MediaPlayer does not then call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so code holding the playlist can read it
            // without the service.
            playlist.playerState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null title becomes "", so listeners never receive null text.
        nowPlayingText = text != null ? text : "";
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
