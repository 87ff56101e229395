package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the screens' ad helper: ads are not part of this app, so it shows nothing. The
 * screen's ad space is hidden, and there is nothing to reload when a screen comes back.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Hides the screen's ad space. */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }

    /** An interstitial has closed or failed: with no ads there is nothing to reload. */
    public static void onInterstitialDone() {
    }
}
