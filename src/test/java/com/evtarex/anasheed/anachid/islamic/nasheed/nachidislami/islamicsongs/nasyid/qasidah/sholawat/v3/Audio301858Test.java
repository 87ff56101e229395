/*
 * Binds AudioScreenTest to the Audio301858 screen and adds two tests of its own. The first checks
 * a live stream's listeners line while two connections are open. The second checks that a remote
 * file whose tags throw gets a toast and no info dialog.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.Socket;

public class Audio301858Test extends AudioScreenTest<Audio301858> {
    public Audio301858Test() {
        super(Audio301858.class, R.string.Audio301858_activity_title,
                R.array.Audio301858_track_titles, R.array.Audio301858_track_descriptions);
    }

    /** The listeners line gives the current listeners, then the unique ones (two from one address). */
    @Test
    public void theListenersLineGivesTheCurrentAndTheUniqueListeners() throws Exception {
        startStreamServer("Nasheed Radio.wav", 32);
        // Both connections come from this host and stay open through the check, so the expected
        // line has 2 current listeners and 1 unique listener; try-with-resources closes them
        // afterwards.
        try (Socket first = listen(STREAM_PORT); Socket second = listen(STREAM_PORT)) {
            open();
            chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
            String numbers = text(trackInfo(), R.id.shoutcast_text);
            assertTrue(numbers, numbers.contains(screen.getString(R.string.metadata_current_listeners, 2, 1)));
        }
    }

    /** A file whose tags can't be read is told with a toast; no info dialog opens. */
    @Test
    public void aFileWhoseTagsCanNotBeReadIsToldWithAToast() {
        String uri = app.getResources().getStringArray(R.array.Audio301858_track_files)[REMOTE_FILE];
        // Registers an exception for the remote file's data source, so setting the retriever to
        // that source throws and its tags can't be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        open();
        chooseFromContextMenu(REMOTE_FILE, R.string.audio_context_menu_track_info);
        String noInfo = screen.getString(R.string.no_track_info);
        waitFor("the failure", () -> noInfo.equals(ShadowToast.getTextOfLatestToast()));
        // Other dialogs may have been shown, so the check is that none of them contains the info
        // layout's title view.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(dialog.findViewById(R.id.title_text));
        }
    }
}
