package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

public class Audio301844Test extends AudioScreenTest<Audio301844> {
    public Audio301844Test() {
        super(Audio301844.class, R.string.Audio301844_activity_title,
                R.array.Audio301844_track_titles, R.array.Audio301844_track_descriptions);
    }

    /** This screen reads a file's tags into its info: artist, album and year next to its own texts. */
    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        String file = app.getResources().getStringArray(R.array.Audio301844_track_files)[OTHER_ASSET];
        tagAsset("Audio301844/" + file, null, "Mishary Alafasy", "Praise", "2016");
        open();
        chooseFromContextMenu(OTHER_ASSET, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title(OTHER_ASSET), text(info, R.id.title_text));
        assertEquals("Mishary Alafasy", text(info, R.id.artist_text));
        assertEquals("Praise", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        assertEquals(app.getResources().getStringArray(R.array.Audio301844_track_descriptions)[OTHER_ASSET],
                text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }
}
