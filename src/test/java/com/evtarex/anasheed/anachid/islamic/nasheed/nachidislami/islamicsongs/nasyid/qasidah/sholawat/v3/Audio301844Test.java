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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class Audio301844Test extends AudioScreenScenario<Audio301844> {
    private static final int ASSET = 0;
    private static final int OTHER_ASSET = 1;
    private static final int REMOTE_FILE = 2;
    private static final int LIVE_STREAM = 3;

    public Audio301844Test() {
        super(Audio301844.class, R.string.Audio301844_activity_title);
    }

    private String title(int track) {
        return app.getResources().getStringArray(R.array.Audio301844_track_titles)[track];
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /** The shown track info dialog, once its info has arrived. */
    private Dialog trackInfo() {
        waitFor("the track info", () -> shownDialog() != null && shownDialog().findViewById(R.id.title_text) != null);
        return shownDialog();
    }

    private void closeTrackInfo() {
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void opensWithItsTitleAndListsItsTracksExpandedFirstThenLoadedFromTheSavedFile() {
        open();
        assertEquals(screen.getString(R.string.Audio301844_activity_title), String.valueOf(screen.getTitle()));
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio301844_track_titles));
        assertEquals(titles, rowTitles());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        leave();
        assertEquals("SAVE", managerActions().get(2));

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
        assertEquals(title(OTHER_ASSET), textOf(R.id.track_title));
        assertEquals("1:05", textOf(R.id.time_total));
        letTimePass(3500);
        assertEquals("0:03", textOf(R.id.time_current));
        assertTrue(row(OTHER_ASSET).isActivated());
        assertFalse(row(ASSET).isActivated());
    }

    @Test
    public void playPauseSeekNextAndPreviousControlThePlayer() {
        open();
        click(R.id.play);
        assertEquals(ASSET, audioService.getPlaylist().getCurrentIndex());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        assertEquals(30, audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", textOf(R.id.time_current));

        click(R.id.next);
        assertEquals(title(OTHER_ASSET), textOf(R.id.track_title));
        click(R.id.prev);
        assertEquals(ASSET, audioService.getPlaylist().getCurrentIndex());
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeTheModesAndKeepThem() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        chooseFromOptionsMenu(R.id.repeat_mode_single);
        click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        leave();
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
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue("the refresh progress shows", menu.findItem(R.id.refresh).isActionViewExpanded());
        settle();
        assertEquals("EXPAND", managerActions().get(0));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());

        tapRow(REMOTE_FILE);
        chooseFromOptionsMenu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, title(REMOTE_FILE)) + " "
                + audioService.getCurrentItem().uri, share.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromOptionsMenu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStreamServersNumbers() throws Exception {
        startStreamServer("Nasheed Radio.wav", 32);
        open();
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertTrue(text(info, R.id.title_text).startsWith(title(LIVE_STREAM)));
        String numbers = text(info, R.id.shoutcast_text);
        assertTrue(numbers, numbers.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(numbers, numbers.contains(screen.getString(R.string.metadata_max_listeners, 32)));
    }

    /**
     * The stream's url is kept once its status page failed (also across a rotation): asking again
     * shows the info at once, without the numbers the server now has.
     */
    @Test
    public void aStreamWhoseStatusPageCantBeReadShowsItsInfoWithoutNumbersAndIsNotAskedAgain() throws Exception {
        open();
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title(LIVE_STREAM), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();

        // Robolectric shows a managed dialog again without preparing it; a new screen builds it anew.
        rotate();
        startStreamServer("Nasheed Radio.wav", 32);
        chooseFromContextMenu(LIVE_STREAM, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals(title(LIVE_STREAM), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndDescription() {
        String uri = app.getResources().getStringArray(R.array.Audio301844_track_files)[REMOTE_FILE];
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary Alafasy");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Praise");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        open();
        chooseFromContextMenu(REMOTE_FILE, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title(REMOTE_FILE), text(info, R.id.title_text));
        assertEquals("Mishary Alafasy", text(info, R.id.artist_text));
        assertEquals("Praise", text(info, R.id.album_text));
        assertEquals("2016", text(info, R.id.year_text));
        assertEquals(app.getResources().getStringArray(R.array.Audio301844_track_descriptions)[REMOTE_FILE],
                text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void rotationKeepsAnOpenTrackInfoDialogOfAnAsset() {
        open();
        chooseFromContextMenu(OTHER_ASSET, R.string.audio_context_menu_track_info);
        trackInfo();
        rotate();
        Dialog info = shownDialog();
        assertNotNull(info);
        assertEquals(title(OTHER_ASSET), text(info, R.id.title_text));
        assertEquals(app.getResources().getStringArray(R.array.Audio301844_track_descriptions)[OTHER_ASSET],
                text(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForTheWriteSettingsAndStoragePermissionsFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        chooseFromContextMenu(ASSET, R.string.audio_context_menu_ringtone);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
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
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        chooseFromContextMenu(OTHER_ASSET, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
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
