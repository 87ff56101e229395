package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

public class Audio301851Test extends AudioScreenJobs<Audio301851> {
    public Audio301851Test() {
        super(Audio301851.class, R.string.Audio301851_activity_title);
    }

    /** A file's info is titled by its title tag and keeps its artist and album, but no year or description. */
    @Override
    protected void assertShowsTags(Dialog info, int track) {
        assertEquals("Insha Allah", text(info, R.id.title_text));
        assertEquals("Maher Zain", text(info, R.id.artist_text));
        assertEquals("Thank You Allah", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** With no info nothing of the track shows: no title tag, stream numbers or description. */
    @Override
    protected void assertShowsNoInfo(Dialog info, int track) {
        assertEquals(screen.getString(R.string.track_has_no_title), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
    }
}
