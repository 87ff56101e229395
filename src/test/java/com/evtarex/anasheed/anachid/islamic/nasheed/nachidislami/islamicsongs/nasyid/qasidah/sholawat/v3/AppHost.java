/*
 * Starts the launcher activity under Robolectric inside an AppDevice, prints the texts its window
 * shows and checks that the first section title is among them. When the section property equals a
 * row of the launcher's list, it clicks that row and lets the looper and started services run. It
 * then builds and prints whatever activity the launcher started.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as its host and prints what the screen shows. With
 * -Dsection=TITLE it then opens that section from the launcher and prints it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        // Built before the launcher, so the shadow MediaPlayer and the bound AudioService already
        // exist when the activity binds or plays.
        AppDevice device = new AppDevice();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = print(launcher);
        System.out.println(screen);
        assertTrue(screen.contains(launcher.getString(MainActivity.TITLES[0])));
        String section = System.getProperty("section");
        if (section != null && !section.isEmpty()) {
            ListView sections = (ListView) launcher.findViewById(R.id.sections);
            for (int i = 0; i < sections.getCount(); i++) {
                // Each row's item is compared with the title as a string; every equal row is
                // clicked, and none is clicked if the title matches no row.
                if (section.equals(sections.getItemAtPosition(i))) {
                    sections.performItemClick(null, i, i);
                }
            }
            device.settle();
            // Between the two settles the main looper clock moves on by the helper's SHOW_MILLIS,
            // so tasks posted with a delay up to that run, and whatever they start is then
            // settled.
            ShadowLooper.idleMainLooper(EmptyInterstitialHelper.SHOW_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
            device.settle();
            android.content.Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
            // An unmatched title, or a click that starts nothing, ends here without failing.
            if (next == null) {
                System.out.println("(no screen opened)");
                return;
            }
            System.out.println("Opened: " + next);
            // An implicit intent has no component, so it is only printed.
            if (next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, next).setup();
                    device.settle();
                    System.out.println(print(opened.get()));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The screen's title and the text of every shown text view, one a line. */
    static String print(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getTitle() + " ==\n");
        printTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void printTexts(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), out);
            }
        }
    }
}
