/*
 * Runs MainActivity under Robolectric to test the first-run intro tour, the switch between English
 * and Hindi, the welcome sheet, and whether the welcome choices take effect in a later search. A
 * second test checks that the tour shows once more after an update and can be reopened by
 * long-pressing the About row in Settings. The tests detect an open tour through the static
 * IntroOnce440.showing and VersionIntro441.showing fields. They check saved choices by reading the
 * "uct" shared preferences. The static helpers idle, tap, top, pill and prefs are shared by both
 * tests.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The intro tour on first run and after an update, its language switch, and the welcome sheet. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    /**
     * Runs the main looper and advances its clock by one second, so tasks posted with delays up to
     * that long also run.
     */
    static void idle() { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); }

    /** Taps the view showing label, as a finger does: the nearest ancestor that takes clicks. */
    static void tap(android.view.View root, String label) {
        android.view.View v = StartTest.find(root, label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
        v.performClick();
        // Idling after the click lets work posted by the click handler run before the caller
        // asserts.
        idle();
    }

    static android.view.View top() {
        // Returns the decor view of the most recently created dialog, which is where newly opened
        // sheets and menus are found.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The text of the status pill (RabexToast) showing in any window, or null. */
    static String pill(MainActivity a) {
        java.util.ArrayList<android.view.View> roots = new java.util.ArrayList<>();
        // Dialogs that are showing are searched before the activity's own window, so a pill on top
        // of a dialog is found first.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        roots.add(a.getWindow().getDecorView());
        for (android.view.View r : roots) {
            android.view.View p = r.findViewWithTag(RabexToast.TAG);
            // The tagged view must be a ViewGroup whose first child is a TextView holding the
            // pill's text.
            if (p != null) return ((android.widget.TextView) ((android.view.ViewGroup) p).getChildAt(0)).getText().toString();
        }
        return null;
    }

    static SharedPreferences prefs() {
        // Robolectric gives each test a fresh application, so these preferences start empty and
        // each test begins as a first run.
        return RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE);
    }

    @Test public void firstRunTourThenWelcomeSavesChoicesThatSearchesUse() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The tour publishes itself in this static field while it is on screen. It is null once
        // the tour has closed.
        IntroV2 tour = IntroOnce440.showing;
        assertNotNull(tour);
        assertEquals(9, tour.pages.length);
        assertEquals("Skip", tour.skip.getText().toString());

        // Tapping the language row builds a new tour in Hindi, so a different instance takes the
        // field's place.
        StartTest.find(tour.root, "Language: English. Tap for Hindi").performClick();
        IntroV2 hindi = IntroOnce440.showing;
        assertTrue(hindi != tour && hindi.hindi);
        assertEquals("छोड़ें", hindi.skip.getText().toString());
        assertEquals("hi", prefs().getString("lang", ""));
        // Intro450Lang.describe(true) supplies the label that the Hindi tour shows, so the test
        // does not have to spell it out.
        StartTest.find(hindi.root, Intro450Lang.describe(true)).performClick();
        IntroV2 english = IntroOnce440.showing;
        assertFalse(english.hindi);

        // Skip both closes the tour and records it as seen, under "onboarded" and
        // IntroOnce440.KEY.
        english.skip.performClick();
        idle();
        assertNull(IntroOnce440.showing);
        assertTrue(prefs().getBoolean("onboarded", false));
        assertTrue(prefs().getBoolean(IntroOnce440.KEY, false));

        // After the tour, the welcome sheet is the latest dialog. Each choice opens a list whose
        // item is then picked.
        android.view.View welcome = top();
        tap(welcome, "Search engine");
        // Item 2 of the search engine list is the choice that later reads back as "ddg".
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Tapping Home shortcuts turns homeCtx off. The default of true in the check below shows
        // it was written as false.
        tap(welcome, "Home shortcuts");
        tap(welcome, "Theme");
        // Theme item 1 is saved as 1, which the new activity shows as a dark theme.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap(welcome, "Start browsing");
        idle();
        assertEquals("ddg", prefs().getString("engine", ""));
        assertFalse(prefs().getBoolean("homeCtx", true));
        assertEquals(1, prefs().getInt("theme", 2));
        // Start browsing recreates the activity, so the old instance is destroyed and Act449.get()
        // returns the new one.
        assertTrue(a.isDestroyed());
        a = Act449.get();
        assertTrue(a.dark());

        a.urlEdit.setText("rabex tips");
        // The GO action submits the text as a search. The space is encoded as %20 in the engine's
        // query URL.
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("https://duckduckgo.com/?q=rabex%20tips", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());
    }

    @Test public void tourReplaysOnceAfterAnUpdateAndOnLongPressOfAbout() {
        // Setting "onboarded" and "welcomed" without IntroOnce440.KEY stands for a user who
        // finished the earlier onboarding, so only the post-update tour should appear.
        prefs().edit().putBoolean("onboarded", true).putBoolean("welcomed", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(IntroOnce440.showing);
        // Back closes the tour and still records its key, as Skip does.
        a.onBackPressed();
        idle();
        assertNull(IntroOnce440.showing);
        assertTrue(prefs().getBoolean(IntroOnce440.KEY, false));

        // A second launch with the key already saved must not show the tour again.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(IntroOnce440.showing);
        tap(b.rabexNav, "Menu");
        tap(top(), "Settings");
        android.app.Dialog settings = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.View about = StartTest.find(settings.getWindow().getDecorView(), "About Rabex Browser");
        while (!about.isLongClickable()) about = (android.view.View) about.getParent();
        about.performLongClick();
        idle();
        assertNotNull(VersionIntro441.showing);
        assertFalse(settings.isShowing());
        assertTrue(prefs().getBoolean("onboarded", false));
        b.onBackPressed();
        idle();
        assertNull(VersionIntro441.showing);
        assertTrue(settings.isShowing());
    }
}
