/*
 * Checks that MainActivity lists its sections by title, and which VIEW intent a market section
 * starts under each PackageHelper.market setting. open finds a row by its title, clicks it,
 * advances past the interstitial's show time, and returns the next started activity, or null when
 * nothing was started. Tests change the static market field, so playBuild sets it back to PLAY
 * after each test so that later tests are not affected.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * JUnit builds a new test instance for each method, so every test gets its own launcher.
     */
    private final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void playBuild() {
        PackageHelper.market = PackageHelper.Market.PLAY;
    }

    private Intent open(int titleRes) {
        ListView sections = (ListView) launcher.findViewById(R.id.sections);
        String title = launcher.getString(titleRes);
        for (int i = 0; i < sections.getCount(); i++) {
            // Rows are compared to the title string, so this relies on the list's items being the
            // title strings themselves.
            if (title.equals(sections.getItemAtPosition(i))) {
                sections.performItemClick(null, i, i);
                // Waiting SHOW_MILLIS lets the interstitial finish, so the section's start, if
                // any, has happened.
                ShadowLooper.idleMainLooper(EmptyInterstitialHelper.SHOW_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
                return Shadows.shadowOf(launcher).getNextStartedActivity();
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    @Test
    public void listsTheSectionsByTitle() {
        ListView sections = (ListView) launcher.findViewById(R.id.sections);
        // One row per entry in SECTIONS, and row i shows TITLES[i].
        assertEquals(MainActivity.SECTIONS.length, sections.getCount());
        for (int i = 0; i < MainActivity.TITLES.length; i++) {
            assertEquals(launcher.getString(MainActivity.TITLES[i]), sections.getItemAtPosition(i));
        }
    }

    @Test
    public void playStoreLinkOpensTheMarketUri() {
        Intent intent = open(R.string.Market243419_activity_title);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://" + launcher.getString(R.string.Market243419_sublink), intent.getDataString());
    }

    @Test
    public void amazonBuildOpensTheAmazonUri() {
        PackageHelper.market = PackageHelper.Market.AMAZON;
        Intent intent = open(R.string.Market243419_activity_title);
        // For AMAZON, the section's sublink is not used. The URI is built from the app's package
        // name.
        assertEquals("amzn://apps/android?p=" + launcher.getPackageName(), intent.getDataString());
    }

    @Test
    public void amazonBuildWithoutAnAmazonPathShowsAToast() {
        PackageHelper.market = PackageHelper.Market.AMAZON;
        // Under AMAZON, Market243420 starts nothing and a toast shows the unable-to-open text
        // instead.
        assertNull(open(R.string.Market243420_activity_title));
        assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherStoreBuildOpensItsLinkAndSkipsALinkItLacks() {
        PackageHelper.market = PackageHelper.Market.OTHER;
        // Under OTHER, the URI equals what getOtherMarketLink builds from the sublink, while
        // Market243420 starts nothing.
        assertEquals(PackageHelper.getOtherMarketLink(launcher, launcher.getString(R.string.Market243419_sublink)),
                open(R.string.Market243419_activity_title).getDataString());
        assertNull(open(R.string.Market243420_activity_title));
    }

    @Test
    public void webLinkIsUsedWhereNoAppTakesTheMarketUri() {
        // With checkActivities on, starting an intent that no activity resolves fails. Only
        // intents with a registered ResolveInfo can start.
        Shadows.shadowOf(launcher.getApplication()).checkActivities(true);
        Shadows.shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/search?q=nasheed")),
                new android.content.pm.ResolveInfo());
        // Only the web search URL resolves, so the section falls back to it.
        Intent intent = open(R.string.Market243420_activity_title);
        assertEquals("http://play.google.com/store/search?q=nasheed", intent.getDataString());
    }
}
