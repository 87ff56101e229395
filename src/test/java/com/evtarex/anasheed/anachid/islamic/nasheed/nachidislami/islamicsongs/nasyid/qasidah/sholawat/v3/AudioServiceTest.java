/*
 * Drives AudioService under Robolectric the way the screens and the interstitial helper do:
 * start-command intents for play, pause, stop, next, previous and the pause/resume pair, plus
 * direct calls for seek and repeat mode. bind creates the service and gives it a four-track
 * playlist, and a shadow MediaPlayer makes every source last DURATION ms, so advancing the main
 * looper's clock stands for playback time. A receiver logs every broadcast in order, and received
 * filters that log by action so tests can assert exact state sequences, errors and seek positions.
 * send idles the main looper after each command, so callbacks and broadcasts have arrived before
 * any assertion runs.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The player service as the screens and the interstitial helper drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name used here. It equals the package name, so a
     * change in one must be matched in the other or the receiver's filter matches nothing.
     */
    private static final String P = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
    /**
     * Length in ms the shadow reports for every source. Tests advance the clock by this amount to
     * reach a track's end, and getDuration must return it.
     */
    private static final int DURATION = 1500;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of every MediaPlayer created, in creation order, so the last one belongs to the most
     * recently opened track.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Every matching broadcast since bind, in arrival order. It is never cleared within a test, so
     * received sees the whole history.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // Every source the device can open plays for DURATION ms and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Records each new player's shadow so tests can read back the data source it was opened
        // with.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(P + ".broadcast.STATE_CHANGED");
        filter.addAction(P + ".broadcast.POSITION_CHANGED");
        filter.addAction(P + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + ".broadcast.TRACK_CHANGED");
        filter.addAction(P + ".broadcast.ERROR");
        // An intent matches only if all of its categories are in the filter, so adding DEFAULT
        // also admits broadcasts that carry that category, not only those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created so no broadcast is missed. The @After method
        // removes it after each test.
        app.registerReceiver(receiver, filter);

        Intent start = new Intent(P + ".audio.action.START", null, app, AudioService.class);
        // Only onCreate runs here. Each later command goes through send.
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = controller.get();
        // As Audio301831 builds its playlist: two assets, a remote file and a live stream.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app,
                R.array.Audio301831_track_files, R.array.Audio301831_track_titles,
                R.array.Audio301831_track_descriptions, R.array.Audio301831_track_types);
        builder.name = "Audio301831/playlist_785340_592877_301831";
        playlist = builder.build();
        // The service and the tests share this one Playlist object, so getCurrentIndex, repeatMode
        // and playerState show how the service moved it.
        service.setPlaylist(playlist);
    }

    @After
    public void unregister() {
        app.unregisterReceiver(receiver);
    }

    private void send(Intent intent) {
        // Replays onStartCommand with the given intent, using flags 0 and start id 1 for every
        // command.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs looper tasks that are already due without moving the clock, so the playback
        // position is unchanged.
        ShadowLooper.idleMainLooper();
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void play(int index) {
        // The play action is read from the service. PLAYER_TYPE 0 is echoed in the Playing
        // broadcast, as the first test checks.
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + ".extra.TRACK_INDEX", index);
        intent.putExtra(P + ".extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private List<String> received(String broadcast, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ((P + ".broadcast." + broadcast).equals(intent.getAction())) {
                // With a null extra each match adds an empty string, so only the count is
                // meaningful. Otherwise String.valueOf gives the extra's text, and "null" when it
                // is absent. For example, the STATE extras of a play print as "[Preparing,
                // Playing]".
                values.add(extra != null ? String.valueOf(intent.getExtras().get(P + ".extra." + extra)) : "");
            }
        }
        return values;
    }

    @Test
    public void playsTheGivenTrackAndBroadcastsIt() {
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(1).isSameTrack(service.getCurrentItem()));
        assertEquals("Assalamu alaikum", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        assertEquals(1, received("TRACK_CHANGED", null).size());
        assertEquals("[Assalamu alaikum]", received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals("[Preparing, Playing]", received("STATE_CHANGED", "STATE").toString());
        // The last broadcast is the Playing state change, which carries both the player type and
        // the current item.
        Intent playing = broadcasts.get(broadcasts.size() - 1);
        assertEquals(0, playing.getIntExtra(P + ".extra.PLAYER_TYPE", -1));
        AudioItem item = playing.getParcelableExtra(P + ".extra.CURRENT_ITEM");
        assertTrue(playlist.getItem(1).isSameTrack(item));
    }

    @Test
    public void aLiveStreamPlaysByUrl() {
        play(3);
        assertTrue(service.isPlaying() && service.isStreaming());
        // Both sides are converted with DataSource.toDataSource, so the stream's URI is compared
        // in the same form the shadow stores.
        assertEquals(DataSource.toDataSource(playlist.getUri(3)), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void pausesResumesAndStops() {
        play(0);
        // The clock moves 500 ms while playing, so the position reaches 500.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // Another 500 ms while paused must leave the position at 500, not 1000.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int position = service.getCurrentPosition();
        assertEquals(500, position);
        // Play on the paused track resumes it where it was.
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());

        send(service.getStopAction());
        assertTrue(service.isStopped() && !service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
        // The resume goes from Paused straight to Playing, with no second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", received("STATE_CHANGED", "STATE").toString());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // All modes share one service and playlist. Calling play(2) at the start of each pass
        // resets the index, whatever the previous pass left.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            assertEquals(mode, playlist.repeatMode);
            play(2);
            send(service.getNextAction());
            assertEquals(3, playlist.getCurrentIndex());
            assertTrue(service.isPlaying());
            send(service.getNextAction());
            // Next on the last track (index 3) wraps to 0 only in ALL_TRACKS. In every other mode
            // playback stops and the index becomes -1.
            if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                assertTrue(service.isPlaying() && playlist.isCurrentIndex(0));
            } else {
                // mode + "" puts the failing mode in the assertion message.
                assertTrue(mode + "", service.isStopped() && playlist.getCurrentIndex() == -1);
            }
            play(0);
            send(service.getPreviousAction());
            // Previous on track 0 wraps to 3 only in ALL_TRACKS. Otherwise the index stays 0 and
            // playback continues.
            assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS ? 3 : 0, playlist.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void theEndOfATrackMovesOn() {
        play(1);
        // A full DURATION lets track 1 end, and playback continues at track 2.
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(2));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // In ONE_TRACK the end of track 2 restarts that same track at position 0 instead of moving
        // on to 3.
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(2));
        assertEquals(0, service.getCurrentPosition());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(3);
        // In OFF the end of track 3, the last one, stops playback.
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesThePositionAndBroadcastsIt() {
        play(0);
        // The seek is a direct call. The idle then delivers the POSITION_CHANGED broadcast, whose
        // SEEK_POSITION is 900.
        service.seekTo(900);
        ShadowLooper.idleMainLooper();
        assertEquals(900, service.getCurrentPosition());
        assertEquals("[900]", received("POSITION_CHANGED", "SEEK_POSITION").toString());
    }

    @Test
    public void anInterstitialPausesAndResumesTheSameTrack() {
        // Nothing plays: no Paused broadcast, so the helper has nothing to resume.
        send(P + ".audio.action.PAUSE_IF_PLAYING");
        assertTrue(broadcasts.isEmpty());

        play(1);
        // Track 1 is now playing, so this pause takes effect and broadcasts Paused.
        send(P + ".audio.action.PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        Intent paused = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Paused", paused.getStringExtra(P + ".extra.STATE"));
        // The Paused broadcast's item is what a later PLAY_IF_PAUSED must carry to resume.
        AudioItem item = paused.getParcelableExtra(P + ".extra.CURRENT_ITEM");

        Intent other = new Intent(P + ".audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        other.putExtra(P + ".extra.AUDIO_ITEM", playlist.getItem(0));
        send(other);
        // PLAY_IF_PAUSED with a different item (track 0) leaves the service paused.
        assertTrue(service.isPaused());

        Intent resume = new Intent(P + ".audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        resume.putExtra(P + ".extra.AUDIO_ITEM", item);
        send(resume);
        assertTrue(service.isPlaying() && playlist.getItem(1).isSameTrack(service.getCurrentItem()));
    }

    @Test
    public void anUnplayableTrackGivesError() {
        // Opening track 2's URI throws IOException in the shadow, so playback fails before it
        // starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("404"));
        play(2);
        assertTrue(service.isStopped());
        // The error text names the failed track's title, and the state broadcasts end in Stopped.
        assertEquals("[Unable to play Hasbi Rabbi]", received("ERROR", "ERROR_MESSAGE").toString());
        assertTrue(received("STATE_CHANGED", "STATE").toString().endsWith("Stopped]"));
    }

    @Test
    public void aStreamThatFailsOnceIsOpenedAgain() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        failing.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        List<ShadowMediaPlayer.MediaInfo> infos = new ArrayList<ShadowMediaPlayer.MediaInfo>();
        infos.add(failing);
        // The first source opened gets the failing MediaInfo. Every later open gets a clean one,
        // so reopening after the error succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> infos.isEmpty() ? new ShadowMediaPlayer.MediaInfo(DURATION, 0) : infos.remove(0));
        play(3);
        // 300 ms passes the scheduled error at 200 ms. The service must be playing again, with
        // retryCount at 0 and no ERROR broadcast.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        assertEquals(0, service.retryCount);
        assertTrue(received("ERROR", null).isEmpty());
    }
}
