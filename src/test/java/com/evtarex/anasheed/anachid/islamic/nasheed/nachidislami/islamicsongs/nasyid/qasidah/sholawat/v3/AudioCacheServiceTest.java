/*
 * Drives AudioCacheService with the intents a screen sends, against a local ShoutcastServer that
 * serves a temporary folder. Each helper service the cache starts, whether FileDownloader,
 * AudioCacheLoader or AudioCacheSaver, is run by hand, as Android would run it. A receiver records
 * the suffix of every cache broadcast and the status of each STATUS_CHANGE, so tests can check
 * both the order of states and the files on disk. waitFor polls with short sleeps and idles the
 * main looper in between, so work on other threads can finish and its broadcasts are delivered.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String APP = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
    /**
     * Starts with the four RIFF letters, as a WAV file does, and is compared byte for byte with
     * the downloaded copy.
     */
    private static final byte[] TRACK = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5, 6, 7, 8};

    @Rule
    public final TemporaryFolder served = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /** Every AudioCache broadcast's action suffix, and the STATUS of each STATUS_CHANGE. */
    private final List<String> broadcasts = new ArrayList<String>();
    private final List<String> statuses = new ArrayList<String>();
    /**
     * Every helper controller that runStarted builds; tearDown destroys them all before stopping
     * the server.
     */
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<ServiceController<? extends Service>>();
    private ShoutcastServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Incremented on each send, so every startCommand gets a fresh start id, as Android gives one.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Reported as mounted before startCache creates the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(served.newFile("track.wav").toPath(), TRACK);
        Files.write(served.newFile("live.wav").toPath(), new byte[4000]);
        // Given 0 as its port; url reads the real port back with getPort.
        server = new ShoutcastServer(0, served.getRoot(), "live.wav", 4);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(APP + ".AudioCache.broadcast." + action);
        }
        filter.addAction(APP + ".AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the package and the following dot, so an action ending in
                // AudioCache.broadcast.LOADED is recorded as "AudioCache.broadcast.LOADED".
                broadcasts.add(intent.getAction().substring(APP.length() + 1));
                if (intent.getAction().endsWith("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(APP + ".extra.STATUS"));
                }
            }
        }, filter);
        // Only onCreate runs here; each action arrives later through send.
        startCache();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> helper : helpers) {
            helper.destroy();
        }
        server.stop();
    }

    private void startCache() {
        // create() alone, with no start; startCommand is issued per action by send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    private String url(String name) {
        return "http://localhost:" + server.getPort() + "/" + name;
    }

    /** Sends the cache service an action as a screen does. */
    private void send(String action, String uri) {
        // withIntent swaps in this action's intent before startCommand delivers it with the next
        // start id.
        controller.withIntent(new Intent(APP + ".AudioCache.action." + action)
                .putExtra(APP + ".extra.FROM_URI", uri).putExtra(APP + ".extra.AUTOPLAY", false))
                .startCommand(0, ++startId);
    }

    /** Runs the helper service the cache service started last, as Android would. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Each helper is a fresh instance, so its first start uses id 1; a second intent can later
        // be delivered to the same controller.
        ServiceController<T> helper = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        helpers.add(helper);
        return helper;
    }

    /** Lets the helpers' threads and the main looper run until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 10 ms each, about ten seconds, before the final assert fails.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private void waitForStatus(final String uri, final CacheState state) throws Exception {
        waitFor(() -> cache.getStatus(uri) == state);
    }

    private String download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        // QUEUED is already set when send returns, before any downloader has been run.
        assertEquals(CacheState.QUEUED, cache.getStatus(uri));
        runStarted(FileDownloader.class);
        waitForStatus(uri, CacheState.DOWNLOADED);
        return cache.getPath(uri);
    }

    @Test
    public void downloadsATrackOnceThenFindsItInTheCache() throws Exception {
        String uri = url("track.wav");
        String path = download(uri);

        // The full state sequence a single successful download goes through.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(cache.getCacheFolder()));
        assertTrue(cache.getItem(uri).cached);

        // A second DOWNLOAD of a cached uri answers ALREADY_IN_CACHE, sets READY and starts no
        // downloader, so the started-service queue is empty.
        send("DOWNLOAD", uri);
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheState.READY, cache.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());

        // A forced download replaces the cached file with the track as it is now.
        byte[] newer = {'R', 'I', 'F', 'F', 9, 9};
        Files.write(new File(served.getRoot(), "track.wav").toPath(), newer);
        // OVERWRITE forces a new download even though the uri is cached; the file is rewritten at
        // the same path.
        controller.withIntent(new Intent(APP + ".AudioCache.action.DOWNLOAD")
                .putExtra(APP + ".extra.FROM_URI", uri).putExtra(APP + ".extra.OVERWRITE", true))
                .startCommand(0, ++startId);
        runStarted(FileDownloader.class);
        waitForStatus(uri, CacheState.DOWNLOADED);
        assertArrayEquals(newer, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("stream");
        send("DOWNLOAD", uri);
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        waitForStatus(uri, CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // The intent that cancelDownload started is handed to the already running downloader as
        // its second start, as Android delivers a start to a live service.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitForStatus(uri, CacheState.CANCELLED);
        // A cancelled download leaves no partial file and no cache entry.
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("track.wav");
        String path = download(uri);

        send("DELETE", uri);
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // After a delete the uri reads READY, not DOWNLOADED.
        assertEquals(CacheState.READY, cache.getStatus(uri));

        // A delete still ends when the service is gone before it does.
        download(uri);
        broadcasts.clear();
        send("DELETE", uri);
        // The service is destroyed right after the DELETE is sent, and the file is still removed
        // and DELETED still broadcast.
        controller.destroy();
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void indexIsSavedOnDestroyAndLoadedBack() throws Exception {
        // Both loads use test_cache.dat; the first one finishes before the download is added.
        cache.requestLoad("test_cache.dat");
        runStarted(AudioCacheLoader.class);
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.LOADED"));
        String uri = url("track.wav");
        String path = download(uri);
        // An arbitrary marker value, checked after the reload to show that progress is saved in
        // the index.
        cache.setProgress(uri, 1234);

        controller.destroy();
        runStarted(AudioCacheSaver.class);
        waitFor(() -> broadcasts.contains("AudioCacheSaver.broadcast.SAVED"));

        broadcasts.clear();
        // A new service instance, so the item checked below can only come from the saved index.
        startCache();
        cache.requestLoad("test_cache.dat");
        runStarted(AudioCacheLoader.class);
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.LOADED"));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.path);
        assertEquals(1234, item.progress);
    }

    @Test
    public void failingDownloadsEndInError() throws Exception {
        // A missing file, and an HTML page where audio was asked for.
        for (String uri : new String[] {url("missing.wav"), url("7.html")}) {
            // Cleared on each round, so an ERROR from the previous uri can't satisfy the check for
            // this one.
            broadcasts.clear();
            send("DOWNLOAD", uri);
            runStarted(FileDownloader.class);
            waitForStatus(uri, CacheState.ERROR);
            assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
    }
}
