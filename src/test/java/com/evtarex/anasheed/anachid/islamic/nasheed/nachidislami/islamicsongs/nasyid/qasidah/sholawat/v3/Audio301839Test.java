package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Audio301839Test extends AudioScreenTest<Audio301839> {
    public Audio301839Test() {
        super(Audio301839.class, R.string.Audio301839_activity_title,
                R.array.Audio301839_track_titles, R.array.Audio301839_track_descriptions);
    }

    /**
     * A stream whose status page can't be read is told once; the screen keeps its url and from
     * then on shows its info without numbers, without asking the server again.
     */
    @Override
    @Test
    public void aStreamWhoseStatusPageCouldNotBeReadIsNotAskedAgain() throws Exception {
        open();
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        String noInfo = screen.getString(R.string.no_track_info);
        waitFor("the failure", () -> noInfo.equals(ShadowToast.getTextOfLatestToast()));

        startStreamServer("Nasheed Radio.wav", 32);
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title(LIVE_STREAM), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
