/*
 * Runs an interstitial ad and one caller-supplied action at the point chosen by the subclass's
 * InterstitialTiming. showWithCallback stores the action, and runPendingAction runs and clears it
 * before showing, after showing, on close or on failure. AdManager.onInterstitialDone is called
 * next to each of these runs. Subclasses supply loading and showing, and onClosed and onFailed are
 * the close and failure hooks. The static part asks AudioService to pause if it is playing,
 * records the paused item from its broadcast, and playIfPaused later asks the service to resume
 * that item.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for Interstitial ad helpers
 */
public abstract class InterstitialHelperBase {

    //region Enable check
    boolean enabled = true;
    //endregion

    //region Callback after closed or failed
    private Runnable pendingAction;

    /**
     * Read again at every hook rather than cached, so it decides which of showWithCallback,
     * onClosed and onFailed runs the stored action.
     */
    protected abstract InterstitialTiming getCallbackTiming();
    //endregion

    //region Show Interstitial
    protected abstract boolean isLoaded();
    /**
     * Returns whether the ad appeared; false makes showWithCallback run the pending action at
     * once.
     */
    protected abstract boolean doShow(final Activity activity);

    protected abstract boolean tryShow(final Activity activity);
    public final boolean showWithCallback(final Activity activity, final Runnable postDismissAction) {
        // Overwrites any action still stored from an earlier call.
        pendingAction = postDismissAction;

        // If callback is set to run before showing, run it now
        if (getCallbackTiming() == InterstitialTiming.RUN_BEFORE_SHOWING) {
            // The action runs and is cleared before doShow, so later hooks find nothing left to
            // run for this call.
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        final boolean successfullyShown = doShow(activity);

        // Call pending action immediately if show is unsuccessful or derived class sets it to run here
        if (!successfullyShown || getCallbackTiming() == InterstitialTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        // Under the close-based timings a true result means the action has not run yet and waits
        // for onClosed or onFailed.
        return successfullyShown;
    }

    protected abstract void load();
    //endregion

    //region Ad delegate callbacks
    protected void onShown() { } // Default no-op

    public void onDismissed() { } // Default no-op

    protected final void onClosed() {
        // AdManager is told the interstitial is done on every close, whatever the timing.
        if (getCallbackTiming() == InterstitialTiming.RUN_ON_CLOSED || getCallbackTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED)
            runPendingAction();

        AdManager.onInterstitialDone();
    }

    /**
     * Only RUN_ON_CLOSED_OR_FAILED runs the action here; under other timings a stored action stays
     * until a later hook runs it or the next showWithCallback replaces it.
     */
    protected final void onFailed() {
        if (getCallbackTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED)
            runPendingAction();

        AdManager.onInterstitialDone();
    }
    //endregion

    private void runPendingAction() {
        // Clearing after the run keeps a second hook from running the same action again.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    //region Static methods and fields
    private static Context appContext;

    /**
     * The receiver is registered and pendingResume set before the pause request goes out, so a
     * Paused broadcast answering it can be captured.
     */
    protected static void initialize(final Context context) {
        appContext = context;
        registerReceiver(context);
        pendingResume = true;
        // startService returns null when no matching service exists, so serviceRunning records
        // whether the pause request reached AudioService.
        serviceRunning = context.startService(new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class)) != null;
        if (!serviceRunning) { // Set this stuff back.
            appContext = null;
            pendingResume = false;
            unregisterReceiver(context);
        }
    }

    private static AudioServiceReceiver stateReceiver;
    static void registerReceiver(final Context context) {
        // The null check keeps at most one receiver registered; a repeated initialize reuses it.
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(final Context context) {
        if (stateReceiver != null) {
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // the field is cleared either way so registerReceiver can register again.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * True from initialize until the first Paused broadcast is captured or playIfPaused finds
     * nothing to resume.
     */
    static boolean pendingResume;
    private static boolean serviceRunning;
    /**
     * Item taken from the first Paused broadcast after initialize; playIfPaused sends it back to
     * AudioService and clears it.
     */
    static AudioItem pendingItem;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent != null && "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String state = intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATE");
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Clearing pendingResume here keeps only the first pause after initialize,
                        // so later pauses do not overwrite the item.
                        if (pendingResume) {
                            pendingItem = intent.getParcelableExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.CURRENT_ITEM");
                            pendingResume = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts only if initialize reached the service, and clears appContext in every case, so a
     * second call without a new initialize does nothing.
     */
    protected static void playIfPaused() {
        final Context context = appContext;
        if (context != null && serviceRunning) {
            // Once unregistered, state broadcasts caused by the resume request are no longer
            // captured.
            unregisterReceiver(context);
            if (pendingItem != null) {
                final Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUDIO_ITEM", pendingItem);
                context.startService(intent);
                pendingItem = null;
            } else {
                // Nothing was paused, so there is nothing to resume
                pendingResume = false;
            }
        }
        appContext = null;
    }
    //endregion
}
