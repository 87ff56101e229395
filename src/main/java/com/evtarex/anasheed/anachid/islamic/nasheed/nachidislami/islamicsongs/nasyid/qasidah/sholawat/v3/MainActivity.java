/*
 * Shows the section titles in a list, and on a tap shows the interstitial helper's ad with a
 * callback that opens the chosen section. SECTIONS and TITLES are parallel arrays of 18 entries,
 * and a list position indexes both. The two Market entries open through their own runIntent, and
 * the others open as activities.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the app's sections by their titles and opens the one chosen. */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * The order must match TITLES entry for entry, since a title's list position picks the class
     * here.
     */
    static final Class<?>[] SECTIONS = {
            Audio301831.class, Audio301833.class, Audio301836.class, Audio301837.class,
            Audio301838.class, Audio301839.class, Audio301842.class, Audio301844.class,
            Audio301845.class, Audio301846.class, Audio301849.class, Audio301851.class,
            Audio301854.class, Audio301855.class, Audio301857.class, Audio301858.class,
            Market243419.class, Market243420.class };
    static final int[] TITLES = {
            R.string.Audio301831_activity_title,
            R.string.Audio301833_activity_title,
            R.string.Audio301836_activity_title,
            R.string.Audio301837_activity_title,
            R.string.Audio301838_activity_title,
            R.string.Audio301839_activity_title,
            R.string.Audio301842_activity_title,
            R.string.Audio301844_activity_title,
            R.string.Audio301845_activity_title,
            R.string.Audio301846_activity_title,
            R.string.Audio301849_activity_title,
            R.string.Audio301851_activity_title,
            R.string.Audio301854_activity_title,
            R.string.Audio301855_activity_title,
            R.string.Audio301857_activity_title,
            R.string.Audio301858_activity_title,
            R.string.Market243419_activity_title, R.string.Market243420_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView sections = (ListView) findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        sections.setOnItemClickListener(this);
    }

    /**
     * Built with the activity, before onCreate runs. Its timing is RUN_ON_CLOSED, and its empty ad
     * calls onClosed 500 ms after it shows.
     */
    private final InterstitialHelperBase interstitial = new EmptyInterstitialHelper();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the adapter built from TITLES, so it stays within SECTIONS as
        // long as both arrays have the same length.
        final Class<?> section = SECTIONS[position];
        interstitial.showWithCallback(this, new Runnable() {
            @Override
            public void run() {
                openSection(section);
            }
        });
    }

    private void openSection(Class<?> section) {
        // Compared by class identity; these two are created as objects and handed this activity
        // rather than started as activities.
        if (section == Market243419.class) {
            new Market243419().runIntent(this);
        } else if (section == Market243420.class) {
            new Market243420().runIntent(this);
        } else {
            // Every other entry is started as an activity of this app, so each must be declared as
            // one in the manifest, or startActivity throws ActivityNotFoundException.
            startActivity(new Intent(this, section));
        }
    }
}
