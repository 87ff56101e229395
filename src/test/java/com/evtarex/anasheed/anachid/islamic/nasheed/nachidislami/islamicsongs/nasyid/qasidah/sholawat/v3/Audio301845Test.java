package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

public class Audio301845Test extends AudioScreenJobs<Audio301845> {
    public Audio301845Test() {
        super(Audio301845.class, R.string.Audio301845_activity_title);
    }

    /** A file's info keeps its artist and album, but its year is cleared and no description shows. */
    @Override
    protected void assertShowsTags(Dialog info, int track) {
        assertEquals(title(track), text(info, R.id.title_text));
        assertEquals("Maher Zain", text(info, R.id.artist_text));
        assertEquals("Thank You Allah", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** With no info only the title shows: no stream numbers, no description of an earlier track. */
    @Override
    protected void assertShowsNoInfo(Dialog info, int track) {
        assertEquals(title(track), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
    }
}
