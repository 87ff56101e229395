/*
 * Runs SetRingtoneService's onHandleIntent directly under Robolectric and checks the broadcast it
 * sends back. A receiver registered before each test collects RINGTONE_SET and ERROR intents.
 * setSound builds the service intent with the item, folder and type extras, runs the handler and
 * drains the main looper, then expects exactly one broadcast. The first test serves a generated
 * WAV from ShoutcastServer and checks the media store row and bytes for each sound type. The
 * second checks that unreadable tracks give ERROR and leave no default ringtone.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    // The strings the screens send and listen for
    private static final String P = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
    private static final String SET = P + ".SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = P + ".SetRingtoneService.ERROR";
    /**
     * Filled by the receiver on the main thread and cleared by setSound, so each check sees only
     * the broadcasts of one call.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // An intent matches only if every one of its categories is in the filter, so this lets
        // broadcasts that carry the DEFAULT category through too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + ".SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + ".SetRingtoneService.AUDIO_FOLDER", "Audio301831");
        intent.putExtra(P + ".SetRingtoneService.RINGTONE_TYPE", type);
        received.clear();
        // The service is created and then its handler is called on the test thread, so the work is
        // finished when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The broadcast is delivered on the main looper, so the receiver runs only once the looper
        // is idled; without this received would still be empty.
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void eachTypeMakesTheCopiedTrackThatTypesDefault() throws Exception {
        // A tiny WAV (8 kHz, mono, 8 bits, 8 samples of silence) as a local file track
        ByteBuffer wav = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 44 (52 total minus 8), fmt chunk of 16 bytes, PCM
        // format 1, one channel, 8000 Hz, byte rate 8000 × 1 × 1 = 8000, block align 1, 8 bits,
        // then a data chunk of 8 bytes, which fills 44 + 8 = 52 bytes.
        wav.put("RIFF".getBytes()).putInt(44).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8);
        while (wav.hasRemaining()) {
            // In 8-bit PCM, samples are unsigned and 0x80 is the midpoint, which is silence.
            wav.put((byte) 0x80);
        }
        File track = new File(app.getCacheDir(), "tone.wav");
        Files.write(track.toPath(), wav.array());
        // Port 0 takes any free port, read back with getPort(). The root is the cache dir, where
        // tone.wav was written, so /tone.wav is served as a plain file with its full bytes.
        ShoutcastServer server = new ShoutcastServer(0, app.getCacheDir(), "tone.wav", 8);
        server.start();
        AudioItem item = new AudioItem("http://localhost:" + server.getPort() + "/tone.wav", "Tone", "",
                AudioItem.TrackType.REMOTE_FILE);

        // The three arrays are aligned by index: type i should land in folders[i] and set
        // flags[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SET, setSound(item, types[i]).getAction());
            // The default is the media store's new row: in that type's folder, marked as that type
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The three flags follow the path and title, so flag j is read from column j + 2.
            try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.TITLE, flags[0], flags[1], flags[2]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // startsWith allows for a trailing slash or subfolder after the standard folder
                // name.
                assertTrue(row.getString(0).startsWith(folders[i]));
                assertEquals("Tone", row.getString(1));
                for (int j = 0; j < flags.length; j++) {
                    // Only the flag of the type just set may be 1; for example a notification (i =
                    // 1) needs IS_RINGTONE 0, IS_NOTIFICATION 1, IS_ALARM 0.
                    assertEquals(flags[j], i == j ? 1 : 0, row.getInt(j + 2));
                }
            }
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                // The stored sound must match the served file byte for byte, header included.
                assertArrayEquals(wav.array(), in.readAllBytes());
            }
        }
        server.stop();
    }

    @Test
    public void aTrackThatCannotBeReadGivesError() {
        // One item names an asset that does not exist; the other is a REMOTE_FILE whose uri is a
        // local path to a file that was never written.
        AudioItem missingAsset = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        AudioItem missingFile = new AudioItem(new File(app.getCacheDir(), "missing.wav").getPath(), "Missing", "", AudioItem.TrackType.REMOTE_FILE);
        for (AudioItem item : new AudioItem[]{missingAsset, missingFile}) {
            Intent result = setSound(item, RingtoneManager.TYPE_RINGTONE);
            assertEquals(ERROR, result.getAction());
            // The message extra uses the ".extra." prefix, not the service's own prefix.
            assertNotNull(result.getStringExtra(P + ".extra.ERROR_MESSAGE"));
        }
        // No ringtone was set earlier in this test, so a null here shows that neither failure set
        // a default ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
