package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

public class Audio301854Test extends AudioScreenTest<Audio301854> {
    public Audio301854Test() {
        super(Audio301854.class, R.string.Audio301854_activity_title,
                R.array.Audio301854_track_titles, R.array.Audio301854_track_descriptions);
    }

    /**
     * A stream whose status page can't be read shows no info, only its progress goes; the screen
     * keeps its url (also over a rotation) and from then on shows its info without numbers,
     * without asking the server again.
     */
    @Override
    @Test
    public void aStreamWhoseStatusPageCouldNotBeReadIsNotAskedAgain() throws Exception {
        open();
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        waitFor("the failure", () -> screen.lastFailedUrl != null);
        assertFalse(screen.showingTrackInfo);
        rotate();

        startStreamServer("Nasheed Radio.wav", 32);
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title(LIVE_STREAM), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
