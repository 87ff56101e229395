package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import shoutcast.ShoutcastServer;

/**
 * Runs an Audio screen as a user would under Robolectric, for any of the Audio3018xx screens:
 * opens it from the launcher's list, runs the services it starts as Android would (its playlist
 * manager's intents, SetRingtoneService, and the play actions on the one AudioService it is bound
 * to), and gives the user's gestures: tap or long-press a row, pick a context or options menu item,
 * rotate. A screen's test extends it with the screen's class and title.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenScenario<A extends Activity> {
    /** The port of the stand-in stream server, as the track arrays name it. */
    protected static final int STREAM_PORT = 8765;

    private final Class<A> screenClass;
    protected final int titleRes;

    protected final Application app = RuntimeEnvironment.getApplication();
    private AppDevice device;
    protected AudioService audioService;
    protected ActivityController<A> controller;
    protected A screen;
    /** Every intent the app started a service with, in order. */
    protected List<Intent> startedServices;

    private ShoutcastServer streamServer;

    protected AudioScreenScenario(Class<A> screenClass, int titleRes) {
        this.screenClass = screenClass;
        this.titleRes = titleRes;
    }

    /** The device: a MediaPlayer that plays any source, and the AudioService screens bind to. */
    @Before
    public void startDevice() {
        device = new AppDevice();
        audioService = device.audioService;
        startedServices = device.startedServices;
    }

    @After
    public void stopDevice() {
        device.shutDown();
        if (streamServer != null) {
            streamServer.stop();
        }
        DataSource.reset();
    }

    /** The screen's array of track titles. */
    protected abstract int titlesRes();

    protected String title(int track) {
        return app.getResources().getStringArray(titlesRes())[track];
    }

    protected static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /** Opens the screen by its title in the launcher's list and lets it settle. */
    protected A open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.sections);
        String title = launcher.getString(titleRes);
        for (int i = 0; i < sections.getCount(); i++) {
            if (title.equals(sections.getItemAtPosition(i))) {
                sections.performItemClick(null, i, i);
            }
        }
        letTimePass(EmptyInterstitialHelper.SHOW_MILLIS);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the launcher opens " + title, intent);
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    /** Leaves the screen with the back key, as far as its onDestroy. */
    protected void leave() {
        controller.pause().stop().destroy();
        settle();
    }

    /**
     * Turns the device: the screen is built again from its saved state, and the managed dialog that
     * showed is shown again on the new screen, as Android restores it (Robolectric's recreate leaves
     * that out).
     */
    protected void rotate() {
        settle();
        Integer dialogId = shadowOf(screen).getLastShownDialogId();
        Dialog dialog = dialogId != null ? shadowOf(screen).getDialogById(dialogId) : null;
        boolean showing = dialog != null && dialog.isShowing();
        controller.recreate();
        screen = controller.get();
        if (showing) {
            screen.showDialog(dialogId);
        }
        settle();
    }

    /** Runs the main looper and the services the app starts until neither has work left. */
    protected void settle() {
        device.settle();
    }

    /** Settles until the condition holds, waiting for work on other threads (tasks, servers). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /** Lets the stand-in device's clock run, as while a track plays. */
    protected void letTimePass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** What the screen asked its playlist manager so far, e.g. [LOAD, EXPAND]. */
    protected List<String> managerActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : startedServices) {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    /** Starts the stand-in stream server the live-stream tracks point at. */
    protected void startStreamServer(String streamFile, int maxListeners) throws IOException {
        streamServer = new ShoutcastServer(STREAM_PORT, new File("src/main/assets"), streamFile, maxListeners);
        streamServer.start();
    }

    /** A listener of the stream served on the port, once the server counts it. */
    static Socket listen(int port) throws IOException {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), port);
        client.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        InputStream in = client.getInputStream();
        while (in.read() != '\n') {
            // the status line: the server counts this client now
        }
        return client;
    }

    /** Gives the asset (its path under the assets) the tags the device reads from it; a null tag it lacks. */
    protected void tagAsset(String path, String title, String artist, String album, String year) throws IOException {
        // An asset's descriptor is known by where the asset starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        asset.close();
    }

    protected String textOf(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    protected void click(int viewId) {
        screen.findViewById(viewId).performClick();
        settle();
    }

    protected RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The row shown for the track at the position. */
    protected View row(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", holder);
        return holder.itemView;
    }

    /** The texts of the shown rows' titles, in order. */
    protected List<String> rowTitles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    protected void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /** Long-presses the row and picks the context menu item with the title. */
    protected void chooseFromContextMenu(int position, int titleRes) {
        assertTrue(row(position).performLongClick());
        settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String title = screen.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** The options menu as the user sees it on opening it (prepared again). */
    protected Menu optionsMenu() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull("the screen has an options menu", menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks an options menu item, as the action bar or the overflow menu would. */
    protected void chooseFromOptionsMenu(int itemId) {
        optionsMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** The current screen's dialog on top, or null. */
    protected Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        while (context != screen && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == screen ? dialog : null;
    }

    /** The shown track info dialog, once its info has arrived. */
    protected Dialog trackInfo() {
        waitFor("the track info", () -> shownDialog() != null && shownDialog().findViewById(R.id.title_text) != null);
        return shownDialog();
    }
}
