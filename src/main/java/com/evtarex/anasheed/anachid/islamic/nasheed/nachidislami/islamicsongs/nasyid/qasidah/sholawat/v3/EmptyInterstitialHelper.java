package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for an interstitial-ad service: ads are not part of this app, so its ad is empty. Showing
 * it pauses the playing audio, closes after a moment (time for the player to answer the pause) and
 * resumes the same track, so the base class's own pause, callback and resume logic runs.
 */
class EmptyInterstitialHelper extends InterstitialHelperBase {
    /** How long the empty ad stays up. */
    static final long SHOW_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected InterstitialTiming getCallbackTiming() {
        return InterstitialTiming.RUN_ON_CLOSED;
    }

    @Override
    protected boolean isLoaded() {
        return true;
    }

    @Override
    protected boolean doShow(final Activity activity) {
        initialize(activity.getApplicationContext());
        onShown();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onClosed();
                playIfPaused();
            }
        }, SHOW_MILLIS);
        return true;
    }

    @Override
    protected boolean tryShow(final Activity activity) {
        return isLoaded() && doShow(activity);
    }

    @Override
    protected void load() {
    }
}
