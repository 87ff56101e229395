package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class Audio301844Test extends AudioScreenTest<Audio301844> {
    public Audio301844Test() {
        super(Audio301844.class, R.string.Audio301844_activity_title,
                R.array.Audio301844_track_titles, R.array.Audio301844_track_descriptions);
    }

    @After
    public void forgetTags() {
        DataSource.reset();
    }

    /** This screen reads a file's tags into its info: artist, album and year next to its own texts. */
    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // An asset's descriptor is known by where the asset starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        String file = app.getResources().getStringArray(R.array.Audio301844_track_files)[OTHER_ASSET];
        AssetFileDescriptor asset = app.getAssets().openFd("Audio301844/" + file);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary Alafasy");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Praise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        asset.close();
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
