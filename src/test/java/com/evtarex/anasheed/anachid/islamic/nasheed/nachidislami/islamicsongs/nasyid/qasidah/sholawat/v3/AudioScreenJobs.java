package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The jobs of every screen built on AudioScreen (Audio301838, 45, 49, 51, 57), run from the
 * launcher: a screen's test extends it with the screen's class and title.
 */
public abstract class AudioScreenJobs<A extends AudioScreen> extends AudioScreenScenario<A> {

    protected AudioScreenJobs(Class<A> screenClass, int titleRes) {
        super(screenClass, titleRes);
    }

    protected List<String> array(int res) {
        return Arrays.asList(app.getResources().getStringArray(res));
    }

    /** The position of the screen's first track of the type (asset, remote_file, live_stream). */
    private int firstOf(String type) {
        return array(screen.typesRes).indexOf(type);
    }

    @Override
    protected int titlesRes() {
        return screen.titlesRes;
    }

    /** Asks for the track's info and gives the info dialog once it shows. */
    private Dialog trackInfo(int track) {
        chooseFromContextMenu(track, R.string.audio_context_menu_track_info);
        return trackInfo();
    }

    @Test
    public void opensWithItsTitleAndListsItsTracksExpandedAndSavedFirstThenLoaded() {
        open();
        assertEquals(screen.getString(screen.titleRes), String.valueOf(screen.getTitle()));
        List<String> titles = array(screen.titlesRes);
        assertEquals(titles, rowTitles());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        leave();

        startedServices.clear();
        open();
        assertEquals(titles, rowTitles());
        assertEquals(Arrays.asList("LOAD"), managerActions());
    }

    @Test
    public void tappingATrackPlaysIt() {
        open();
        int track = array(screen.titlesRes).size() - 1;
        tapRow(track);
        assertTrue(audioService.isPlaying());
        assertEquals(track, audioService.getPlaylist().getCurrentIndex());
        assertEquals(title(track), audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStreamServersNumbers() throws Exception {
        startStreamServer("Nasheed Radio.wav", 32);
        open();
        Dialog info = trackInfo(firstOf("live_stream"));
        assertTrue(text(info, R.id.title_text).startsWith(title(firstOf("live_stream"))));
        String numbers = text(info, R.id.shoutcast_text);
        assertTrue(numbers, numbers.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(numbers, numbers.contains(screen.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAlsoAfterRotation() throws Exception {
        open();
        int track = firstOf("asset");
        tagAsset(screen.playlist.folder + "/" + array(screen.filesRes).get(track),
                "Insha Allah", "Maher Zain", "Thank You Allah", "2009");
        assertShowsTags(trackInfo(track), track);

        rotate();
        assertShowsTags(shownDialog(), track);
    }

    /**
     * The info of the track tagged Insha Allah, Maher Zain, Thank You Allah, 2009: the tags with
     * the track's own title and description. A screen whose tags helper keeps other fields
     * overrides it.
     */
    protected void assertShowsTags(Dialog info, int track) {
        assertEquals(title(track), text(info, R.id.title_text));
        assertEquals("Maher Zain", text(info, R.id.artist_text));
        assertEquals("Thank You Allah", text(info, R.id.album_text));
        assertEquals("2009", text(info, R.id.year_text));
        assertEquals(array(screen.descriptionsRes).get(track), text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusPageCantBeReadShowsNoNumbersAndIsNotAskedAgain() throws Exception {
        open();
        int stream = firstOf("live_stream");
        Dialog info = trackInfo(stream);
        assertEquals(title(stream), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rotate();

        startStreamServer("Nasheed Radio.wav", 32);
        assertShowsNoInfo(trackInfo(stream), stream);
    }

    /**
     * The info of a track with none: no stream numbers, the track's own description. A screen
     * whose no-info helper keeps other fields overrides it.
     */
    protected void assertShowsNoInfo(Dialog info, int track) {
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(array(screen.descriptionsRes).get(track), text(info, R.id.description_text));
    }

    @Test
    public void rotatingWhileTheInfoIsFetchedEndsWithTheErrorToast() {
        // The fetch waits in the background until the screen has turned.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        open();
        chooseFromContextMenu(firstOf("asset"), R.string.audio_context_menu_track_info);
        assertTrue(shownDialog() instanceof ProgressDialog);
        rotate();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
