package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for a shrunk support-library name that no served jar has: the screens show and hide
 * the progress of their refresh menu item through it. Hands on to {@link MenuItemCompat}: the
 * item's action view (the menu's progress layout) is expanded to show the progress and collapsed
 * to hide it.
 */
public final class g {
    private g() {
    }

    /** Hides the item's progress. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Shows the item's progress. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
