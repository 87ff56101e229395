package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's section screens: lays out the screen, sets up the action bar with its title
 * and up navigation, and hands the theme's colours to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Hands the theme's colours to the screen once its onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray colors = obtainStyledAttributes(new int[] {
                    android.R.attr.colorPrimary, android.R.attr.colorPrimaryDark });
            onToolbarSwatchReady(colors.getColor(1, -1), colors.getColor(0, -1));
            colors.recycle();
        }
    }

    /** Sets the screen's layout; called by onCreate, so the views exist once it returns. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names up navigation may go to, the first one that exists first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Called with the status bar and toolbar colours of the theme, -1 for a colour not found. */
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = NavigationHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent to navigate up to. */
    public static class NavigationHelper {
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // Try the next one.
                    }
                }
            }
            return null;
        }
    }
}
