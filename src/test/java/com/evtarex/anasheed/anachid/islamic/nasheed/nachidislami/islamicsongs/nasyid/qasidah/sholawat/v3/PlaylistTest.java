/*
 * Checks how Playlist moves between tracks and how it shuffles, running under Robolectric with
 * playlists built from the four Audio301831 resource arrays. walk() starts a fresh playlist at a
 * chosen index and steps with next or previous. It records each resulting index, so one expected
 * string such as "0 1 2 3 -1" checks a whole sequence. The shuffle test compares a shuffled
 * playlist with a fresh sequential one built from the same resources.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The navigation rules the screens and the audio service rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new playlist, so the tests never share a current index or a track order.
     */
    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app,
                R.array.Audio301831_track_files, R.array.Audio301831_track_titles,
                R.array.Audio301831_track_descriptions, R.array.Audio301831_track_types);
        builder.name = "Audio301831/playlist_785340_592877_301831";
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    /** The indexes that next(reason) or previous() (reason null) step through from index. */
    private String walk(Playlist.RepeatMode mode, int index, Playlist.AdvanceReason reason, int steps) {
        Playlist playlist = playlist(mode);
        // Index -1 stands for no current track; with repeat OFF the first next() from -1 gives 0.
        playlist.setCurrentIndex(index);
        StringBuilder indexes = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            if (reason == null) {
                playlist.previous();
            } else {
                playlist.next(reason);
            }
            indexes.append(playlist.getCurrentIndex()).append(' ');
        }
        // trim() removes the space left after the last index.
        return indexes.toString().trim();
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        // The assertions imply four tracks, at indexes 0 to 3; with repeat OFF, stepping past the
        // last track leaves the index at -1 rather than wrapping.
        assertEquals("0 1 2 3 -1", walk(Playlist.RepeatMode.OFF, -1, manual, 5));
        assertEquals("3 -1", walk(Playlist.RepeatMode.OFF, 2, ended, 2));
        assertEquals("3 0 1", walk(Playlist.RepeatMode.ALL_TRACKS, 2, manual, 3));
        // With ONE_TRACK, a MANUAL next still moves on and ends at -1 as OFF does; only
        // TRACK_ENDED repeats the track, as the next line checks.
        assertEquals("3 -1", walk(Playlist.RepeatMode.ONE_TRACK, 2, manual, 2));
        assertEquals("3 3", walk(Playlist.RepeatMode.ONE_TRACK, 3, ended, 2));

        // previous() with repeat OFF stops at 0, while ALL_TRACKS wraps from 0 back to 3.
        assertEquals("0 0", walk(Playlist.RepeatMode.OFF, 1, null, 2));
        assertEquals("0 3 2", walk(Playlist.RepeatMode.ALL_TRACKS, 1, null, 3));
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndTheCurrentOne() {
        Playlist sequential = playlist(Playlist.RepeatMode.OFF);
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(2);
        String current = shuffled.getCurrentItem().uri;
        // One shuffle can give back the same order by chance, so it retries up to 20 times before
        // checking that the order changed.
        for (int round = 0; round < 20 && shuffled.isSameOrder(sequential); round++) {
            shuffled.shuffle();
        }
        assertFalse(shuffled.isSameOrder(sequential));
        assertFalse(shuffled.isEqualTo(sequential));
        // isSamePlaylist holds although isSameOrder and isEqualTo fail, so it compares tracks
        // without regard to their order.
        assertTrue(shuffled.isSamePlaylist(sequential));
        // The track that was current before the shuffle is still current afterwards, compared by
        // uri.
        assertEquals(current, shuffled.getCurrentItem().uri);
        Set<String> uris = new HashSet<String>();
        for (int i = 0; i < shuffled.size(); i++) {
            uris.add(shuffled.getUri(i));
            // indexOfItem must give back the position that getItem read the item from, in the new
            // order.
            assertEquals(i, shuffled.indexOfItem(shuffled.getItem(i)));
        }
        // With no duplicates (size check) and every sequential uri present (loop below), the
        // shuffled tracks are a permutation of the originals.
        assertEquals(sequential.size(), uris.size());
        for (int i = 0; i < sequential.size(); i++) {
            assertTrue(uris.contains(sequential.getUri(i)));
        }
    }
}
