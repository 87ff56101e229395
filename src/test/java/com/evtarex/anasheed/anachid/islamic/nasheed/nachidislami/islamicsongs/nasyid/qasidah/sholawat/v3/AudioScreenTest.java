package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs every Audio screen does, run from the launcher as a user would. A screen's test extends it
 * with the screen's class, title and track arrays (two assets, a remote file, then the live stream).
 */
public abstract class AudioScreenTest<A extends Activity> extends AudioScreenScenario<A> {
    /**
     * Every test takes the four track arrays to be in this order. One index therefore picks the
     * row, the playlist position and the entry in the titles, descriptions or files array alike.
     */
    protected static final int ASSET = 0;
    protected static final int OTHER_ASSET = 1;
    protected static final int REMOTE_FILE = 2;
    protected static final int LIVE_STREAM = 3;

    /**
     * The array given to the constructor; titlesRes() returns it, so the scenario's title(track)
     * reads this screen's titles.
     */
    private final int titlesRes;
    /**
     * Read only by the asset info test, which compares the dialog's description with the entry at
     * ASSET.
     */
    private final int descriptionsRes;

    /**
     * titleRes goes to the scenario, where open() looks for that title in the launcher's list.
     */
    protected AudioScreenTest(Class<A> screenClass, int titleRes, int titlesRes, int descriptionsRes) {
        super(screenClass, titleRes);
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
    }

    @Override
    protected int titlesRes() {
        return titlesRes;
    }

    /**
     * Reads the index from the service's playlist rather than from the rows, so it shows where
     * next and prev actually moved the player.
     */
    private int playingIndex() {
        return audioService.getPlaylist().getCurrentIndex();
    }

    /** The visibilities the elapsed time takes while the clock runs for a while. */
    private Set<Integer> elapsedTimeVisibilities() {
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            letTimePass(250);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void opensWithItsTitleAndListsItsTracksExpandedFirstThenLoadedFromTheSavedFile() {
        open();
        assertEquals(screen.getString(titleRes), String.valueOf(screen.getTitle()));
        List<String> titles = Arrays.asList(app.getResources().getStringArray(titlesRes));
        assertEquals(titles, rowTitles());
        // The first open finds no saved list, so it loads and then expands.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        leave();
        // Leaving adds SAVE after the two actions of the first open, so it sits at index 2.
        assertEquals("SAVE", managerActions().get(2));

        // Clearing the started intents makes the second open's actions start at index 0.
        startedServices.clear();
        open();
        assertEquals(titles, rowTitles());
        assertEquals("LOAD", managerActions().get(0));
        assertFalse(managerActions().contains("EXPAND"));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowItsTitleAndTime() {
        open();
        tapRow(OTHER_ASSET);
        assertTrue(audioService.isPlaying());
        assertEquals(title(OTHER_ASSET), audioService.getCurrentItem().title);
        assertEquals(title(OTHER_ASSET), textOf(R.id.track_title));
        // The total is shown as minutes and seconds, as 65 s becomes 1:05.
        assertEquals("1:05", textOf(R.id.time_total));
        letTimePass(3500);
        assertEquals("0:03", textOf(R.id.time_current));
        assertTrue(row(OTHER_ASSET).isActivated());
        assertEquals(View.VISIBLE, row(OTHER_ASSET).findViewById(R.id.row_indicator).getVisibility());
        assertFalse(row(ASSET).isActivated());
    }

    @Test
    public void playPauseSeekNextAndPreviousControlThePlayer() {
        open();
        // Nothing has been chosen yet, so play starts the first track, ASSET.
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(ASSET, playingIndex());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms becomes
        // position 30 s, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        assertEquals(30, audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", textOf(R.id.time_current));

        click(R.id.next);
        assertEquals(OTHER_ASSET, playingIndex());
        assertEquals(title(OTHER_ASSET), textOf(R.id.track_title));
        click(R.id.prev);
        assertEquals(ASSET, playingIndex());
        assertTrue(audioService.isPlaying());
    }

    /** The elapsed time blinks while paused, and stays shown while playing. */
    @Test
    public void theElapsedTimeBlinksWhilePausedOnly() {
        open();
        tapRow(ASSET);
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE)), elapsedTimeVisibilities());
        click(R.id.pause);
        assertTrue(elapsedTimeVisibilities().contains(View.INVISIBLE));
        // A screen out of sight stops blinking, and blinks again when it comes back.
        controller.pause().stop();
        // Out of sight the display no longer changes, so every sample gives the same single
        // visibility.
        assertEquals(1, elapsedTimeVisibilities().size());
        controller.restart().resume();
        assertTrue(elapsedTimeVisibilities().contains(View.INVISIBLE));
        click(R.id.play);
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE)), elapsedTimeVisibilities());
    }

    @Test
    public void leavingBeforeTheAudioServiceConnectsReleasesTheBinding() {
        // The AudioService binding is declared unbindable, so it never connects. Leaving must
        // still release it, and exactly one unbound connection is counted.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        open();
        leave();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeTheModesAndKeepThem() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator moves to the next mode: the first to the current song,
        // the second to all songs.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The menu then sets single repeat, which the service reports as ONE_TRACK once play is
        // clicked.
        chooseFromOptionsMenu(R.id.repeat_mode_single);
        click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        leave();
        // After leaving and opening again, the checked menu items show that both modes were kept.
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        chooseFromOptionsMenu(R.id.shuffle_mode_off);
        chooseFromOptionsMenu(R.id.repeat_mode_all);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuRefreshesTheListSharesTheTrackAndStops() {
        open();
        startedServices.clear();
        Menu menu = optionsMenu();
        // No settle follows the action, so the refresh progress view can be seen expanded before
        // the EXPAND intent runs; settling finishes the refresh and collapses it.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue("the refresh progress shows", menu.findItem(R.id.refresh).isActionViewExpanded());
        settle();
        assertEquals("EXPAND", managerActions().get(0));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());

        tapRow(REMOTE_FILE);
        chooseFromOptionsMenu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The options menu share appends the current item's uri after the listening text. The
        // context menu share at the end of the file checks the text alone.
        assertEquals(screen.getString(R.string.listening_to, title(REMOTE_FILE)) + " "
                + audioService.getCurrentItem().uri, share.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromOptionsMenu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStreamServersNumbers() throws Exception {
        // Started before the screen opens, on STREAM_PORT with 32 as its listener limit. The
        // dialog's stream text must begin with the online status and contain that 32.
        startStreamServer("Nasheed Radio.wav", 32);
        open();
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertTrue(text(info, R.id.title_text).startsWith(title(LIVE_STREAM)));
        String numbers = text(info, R.id.shoutcast_text);
        assertTrue(numbers, numbers.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(numbers, numbers.contains(screen.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void aStreamWhoseStatusPageCouldNotBeReadIsNotAskedAgain() throws Exception {
        // No stream server is running here, so reading the status page fails and the stream text
        // stays GONE.
        open();
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title(LIVE_STREAM), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is closed before turning, so rotate() has no shown dialog to restore.
        rotate();

        // The server is up now, but the stream's status page is remembered as unreadable.
        startStreamServer("Nasheed Radio.wav", 32);
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals(title(LIVE_STREAM), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleDescriptionAndTags() throws Exception {
        open();
        // The screen's assets are in the folder named after it.
        String folder = screen.getClass().getSimpleName();
        String[] files = app.getResources().getStringArray(
                app.getResources().getIdentifier(folder + "_track_files", "array", app.getPackageName()));
        // The title tag is null, so the asset carries none. The dialog's title must then still
        // come from the titles array, next to the three given tags.
        tagAsset(folder + "/" + files[ASSET], null, "Mishary Alafasy", "Praise", "2016");
        chooseFromContextMenu(ASSET, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title(ASSET), text(info, R.id.title_text));
        assertEquals(app.getResources().getStringArray(descriptionsRes)[ASSET],
                text(info, R.id.description_text));
        assertEquals("Mishary Alafasy", text(info, R.id.artist_text));
        assertEquals("Praise", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void rotationKeepsAnOpenTrackInfoDialog() {
        open();
        chooseFromContextMenu(OTHER_ASSET, R.string.audio_context_menu_track_info);
        trackInfo();
        rotate();
        // rotate() showed the managed dialog again on the new screen, so it is found through the
        // new screen's context.
        Dialog info = shownDialog();
        assertNotNull(info);
        assertEquals(title(OTHER_ASSET), text(info, R.id.title_text));
    }

    @Test
    public void rotatingWhileAnAssetsInfoIsReadKeepsTheScreen() {
        // The read waits in the background until the screen has turned.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        open();
        chooseFromContextMenu(ASSET, R.string.audio_context_menu_track_info);
        // The paused executor holds the background read, so rotation happens while it is still
        // pending. The check is that the rebuilt list still shows the asset's title.
        rotate();
        assertEquals(title(ASSET), rowTitles().get(ASSET));
    }

    @Test
    public void setAsRingtoneAsksForTheWriteSettingsAndStoragePermissionsFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED means write settings are not allowed yet. Accepting the confirm dialog must
        // then start the system settings screen for this package, for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        chooseFromContextMenu(ASSET, R.string.audio_context_menu_ringtone);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The user allows it in the settings and comes back; the app then asks for the storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The result code is RESULT_CANCELED, yet the flow goes on to ask for storage. So the
        // screen acts on the app-op mode set just before, not on the code.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // The ringtone stays unset until storage is granted, and only then is it written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetAtOnceWhenAllowedButNotFromALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage granted and the mount set up, no dialogs come up. The notification sound is
        // set as soon as the item is picked.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        chooseFromContextMenu(OTHER_ASSET, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // A live stream is refused with a toast naming the alarm sound, and the alarm stays unset
        // until an asset is chosen.
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        chooseFromContextMenu(ASSET, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextMenuSharesTheTrack() {
        open();
        chooseFromContextMenu(ASSET, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, title(ASSET)), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
