/*
 * Calls Audio301831_PlaylistManager's onHandleIntent directly with LOAD, EXPAND, SAVE and CANCEL
 * intents built the way the screen builds them. Each test checks the broadcasts the manager sends,
 * the status getStatus reports and the static current playlist. The current playlist is static
 * state shared by every test, so it is reset before each one. handle runs a request synchronously
 * and then idles the main looper so its broadcasts reach the receiver. A manager from
 * cancelledManager has already had CANCEL delivered through startCommand, which is how a cancel
 * that arrives during a request is reproduced.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Audio301831_PlaylistManager driven by the intents Audio301831 sends it. */
@RunWith(RobolectricTestRunner.class)
public class Audio301831PlaylistManagerTest {
    /**
     * Action and broadcast names are built from the package plus an Audio301831.PlaylistManager
     * segment, while extra names carry only PlaylistManager, with no Audio301831 segment.
     */
    private static final String PFX = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
    private static final String ACTION = PFX + ".Audio301831.PlaylistManager.action.";
    private static final String BROADCAST = PFX + ".Audio301831.PlaylistManager.broadcast.";
    private static final String EXTRA = PFX + ".PlaylistManager.extra.";
    private static final String FILE = "Audio301831_playlist.json";
    /**
     * The playlist name the template and builders are given; an expand reports it back as the
     * PLAYLIST_ID extra.
     */
    private static final String KEY = "Audio301831/playlist_785340_592877_301831";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void listen() {
        // Cleared so that no test sees a playlist left behind by an earlier one.
        Audio301831_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered as not exported, so it takes broadcasts from the app only.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private Audio301831_PlaylistManager handle(Audio301831_PlaylistManager manager, Intent intent) {
        // A null manager means a fresh service built with this intent; passing a manager reuses
        // it, which is how a cancelled manager receives the request.
        if (manager == null) {
            manager = Robolectric.buildService(Audio301831_PlaylistManager.class, intent).create().get();
        }
        manager.onHandleIntent(intent);
        // Broadcasts are delivered on the main looper, so they only reach the list after this
        // idle.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /**
     * maxAge is in milliseconds; 0 means no age limit, so any existing file loads however old it
     * is.
     */
    private Intent load(long maxAge) {
        return new Intent(ACTION + "LOAD", null, app, Audio301831_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** An expand of the playlist from Audio301831's track arrays. */
    private Intent expand() {
        return new Intent(ACTION + "EXPAND", null, app, Audio301831_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio301831_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio301831_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio301831_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio301831_track_types);
    }

    /** A manager that has been sent CANCEL, as the screen sends it while a request runs. */
    private Audio301831_PlaylistManager cancelledManager() {
        Intent cancel = new Intent(ACTION + "CANCEL", null, app, Audio301831_PlaylistManager.class);
        // startCommand delivers CANCEL to the new instance before handle runs a request on that
        // same instance.
        return Robolectric.buildService(Audio301831_PlaylistManager.class, cancel).create().startCommand(0, 1).get();
    }

    /** The last broadcast's action suffix and STATUS extra, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND". */
    private String last() {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // A missing STATUS extra prints as null, so a save with no status reads "PLAYLIST_SAVED
        // null".
        return intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndLoadsBack() {
        // The template's name and AUTOMATIC source are carried into the expanded playlist, as the
        // PLAYLIST_ID and source checks below show.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.name = KEY;
        template.source = Playlist.PlaylistSource.AUTOMATIC;
        Audio301831_PlaylistManager.setCurrentPlaylist(template.build());
        // One intent both expands and saves, so PLAYLIST_EXPANDED is the first broadcast and
        // PLAYLIST_SAVED is the last.
        handle(null, expand()
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED null", last());
        assertEquals(PlaylistStatus.SAVED, Audio301831_PlaylistManager.getStatus(app));
        Playlist expanded = Audio301831_PlaylistManager.getCurrentPlaylist();
        // Four tracks come from the arrays: item 0 is an asset, item 2 is downloadable and item 3
        // is a live stream.
        assertEquals(4, expanded.size());
        assertEquals("Audio301831", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isDownloadable());
        assertTrue(expanded.getItem(3).trackType.isLiveStream());
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, expanded.source);

        // Cleared so that the load below can only get its playlist by reading the saved file.
        Audio301831_PlaylistManager.setCurrentPlaylist(null);
        // The limit is 24 hours, or 86,400,000 ms, and the file was written just now, so it is
        // FRESH.
        handle(null, load(24 * 60 * 60 * 1000));
        assertEquals("PLAYLIST_LOADED null", last());
        assertEquals(PlaylistStatus.FRESH, Audio301831_PlaylistManager.getStatus(app));
        Playlist loaded = Audio301831_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
        assertEquals(expanded.getItem(1).description, loaded.getItem(1).description);
        assertEquals("Audio301831", loaded.folder);
    }

    @Test
    public void loadReportsMissingStaleCorruptAndCancelled() throws Exception {
        // No file has been written yet, so the load reports NOT_FOUND.
        handle(null, load(1000));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio301831_PlaylistManager.getStatus(app));

        // Builds from the same four arrays an expand uses and writes the result with
        // PlaylistStore, giving a valid file to age.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app,
                R.array.Audio301831_track_files, R.array.Audio301831_track_titles,
                R.array.Audio301831_track_descriptions, R.array.Audio301831_track_types);
        builder.name = KEY;
        new Playlist.PlaylistStore(builder.build()).write(app, FILE);
        // The file is back-dated by 25 hours, which is 90,000,000 ms; that is more than the
        // 86,400,000 ms limit, so the load reports STALE.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        handle(null, load(24 * 60 * 60 * 1000));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // No age limit: the same old file loads.
        handle(null, load(0));
        assertEquals("PLAYLIST_LOADED null", last());

        // A cancel drops the playlist read; the one loaded before stays.
        Playlist before = Audio301831_PlaylistManager.getCurrentPlaylist();
        // The cancelled manager reports CANCELLED_LOADING and keeps the earlier playlist object,
        // checked by identity.
        handle(cancelledManager(), load(0));
        assertEquals("ERROR CANCELLED_LOADING", last());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio301831_PlaylistManager.getStatus(app));
        assertTrue(before == Audio301831_PlaylistManager.getCurrentPlaylist());

        // Text that is not a playlist is written over the valid file, so the read fails with
        // ERROR_LOADING.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        handle(null, load(0));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio301831_PlaylistManager.getStatus(app));
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnce() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.name = KEY;
        Audio301831_PlaylistManager.setCurrentPlaylist(template.build());
        handle(cancelledManager(), expand());
        // A cancel before the expand yields exactly one broadcast, the error, and no
        // PLAYLIST_EXPANDED.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio301831_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        // A SAVE while no playlist is current reports ERROR_SAVING, carries the file name, writes
        // no file and leaves the playlist null.
        handle(null, new Intent(ACTION + "SAVE", null, app, Audio301831_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR ERROR_SAVING", last());
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio301831_PlaylistManager.getStatus(app));
        assertTrue(!app.getFileStreamPath(FILE).exists());
        assertNull(Audio301831_PlaylistManager.getCurrentPlaylist());
    }
}
