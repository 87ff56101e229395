/*
 * Plays a track on the Audio301831 screen, then taps the launcher's last section to walk through
 * the interstitial. While the ad shows, the track is paused and nothing starts. After
 * EmptyInterstitialHelper.SHOW_MILLIS the section's VIEW intent starts exactly once and the same
 * track plays again. open, tapRow, settle and letTimePass come from the AudioScreenScenario base.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher's interstitial: it pauses the playing track, then opens the section once and resumes it. */
public class InterstitialTest extends AudioScreenScenario<Audio301831> {

    public InterstitialTest() {
        super(Audio301831.class, R.string.Audio301831_activity_title);
    }

    @Override
    protected int titlesRes() {
        return R.array.Audio301831_track_titles;
    }

    @Test
    public void openingASectionPausesThePlayingTrackUntilTheAdClosesThenOpensItOnce() {
        open();
        tapRow(0);
        AudioItem playing = audioService.getCurrentItem();
        assertTrue(audioService.isPlaying());

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.sections);
        // The last row is the one clicked, and its start is asserted to be an ACTION_VIEW intent.
        int market = sections.getCount() - 1;
        sections.performItemClick(null, market, market);
        settle();
        assertTrue("the ad's show pauses the track", audioService.isPaused());
        assertNull("the section waits for the ad", shadowOf(launcher).getNextStartedActivity());

        // Advancing the full show time ends the ad, which releases both the section start and the
        // resume.
        letTimePass(EmptyInterstitialHelper.SHOW_MILLIS);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // A second poll returning null proves there was one start, not two.
        assertNull("the section opens once", shadowOf(launcher).getNextStartedActivity());
        assertTrue("the same track plays again", audioService.isPlaying());
        assertTrue(AudioItem.areSame(playing, audioService.getCurrentItem()));
    }
}
