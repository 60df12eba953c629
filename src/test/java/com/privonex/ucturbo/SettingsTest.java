/*
 * Robolectric tests that start the app, open Settings from the bottom menu and drive pages by
 * tapping visible text with the IntroTest and StartTest helpers. Settings pages are dialogs kept
 * on a.pageStack, and close() and page() act only on its topmost entry, so each test closes pages
 * in the reverse order it opened them. The tests cover a language switch to Hindi and back, every
 * main row opening its page, the settings search with typos, Hindi and history, and What's New
 * with its badge and step guide.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.IntroTest.idle;
import static com.privonex.ucturbo.IntroTest.prefs;
import static com.privonex.ucturbo.IntroTest.tap;
import static com.privonex.ucturbo.IntroTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings pages, their search, the language and What's New, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Starts the app and opens Menu, then Settings; top() is the newest visible window.
     */
    static MainActivity openSettings() {
        MainActivity a = StartTest.start();
        tap(a.rabexNav, "Menu");
        tap(top(), "Settings");
        return a;
    }

    @Test public void hindiChosenShowsHindiAcrossTheAppAndEnglishComesBack() {
        MainActivity a = openSettings();
        tap(top(), "Personalize Rabex Browser");
        tap(top(), "Language");
        // The second item of the language list stores "hi".
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("hi", prefs().getString("lang", ""));
        // Kept for later: after switching back, the test taps "भाषा" on this same view.
        View personalize = top();
        assertNotNull(StartTest.find(personalize, "थीम"));
        tap(a.rabexNav, "मेनू");
        assertNotNull(StartTest.find(top(), "बुकमार्क"));
        assertNotNull(StartTest.find(top(), "नया टैब"));
        tap(top(), "सेटिंग्स");
        View main = top();
        assertNotNull(StartTest.find(main, "सामान्य"));
        assertNotNull(StartTest.find(main, "सिस्टम"));
        tap(main, "प्राइवेसी और सुरक्षा");
        assertNotNull(StartTest.find(page(a), "ब्राउज़िंग हिस्ट्री सेव करें"));
        close(a);
        // Closes the privacy page and then the Settings dialog before the other screens are
        // checked in Hindi.
        a.setDlg.dismiss();
        tap(a.rabexNav, "टैब");
        assertNotNull(StartTest.find(top(), "नया प्राइवेट टैब"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(a.rabexNav, "मेनू");
        tap(top(), "डाउनलोड");
        assertNotNull(StartTest.find(a.hubDlg.getWindow().getDecorView(), "फ़ाइलें"));
        a.hubDlg.dismiss();

        tap(personalize, "भाषा");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("en", prefs().getString("lang", ""));
        // Switching back to English relabels the page that is now on top.
        assertNotNull(StartTest.find(top(), "Theme"));
        tap(a.rabexNav, "Menu");
        assertNotNull(StartTest.find(top(), "New tab"));
    }

    static void close(MainActivity a) {
        // Dismisses the topmost page; an empty stack throws IndexOutOfBoundsException.
        a.pageStack.get(a.pageStack.size() - 1).dismiss();
        idle();
    }

    static View page(MainActivity a) {
        return a.pageStack.get(a.pageStack.size() - 1).getWindow().getDecorView();
    }

    @Test public void mainPageSectionsAndRowsOpenTheirPages() throws Exception {
        MainActivity a = openSettings();
        View main = top();
        assertTrue(a.setDlg.isShowing());
        // Section headers are shown in upper case.
        for (String section : SettingsDiscovery.SECTIONS) assertNotNull(section, StartTest.find(main, section.toUpperCase()));
        String[] titles = {"Personalize Rabex Browser", "Browser & Tabs", "Home, tabs and toolbar", "Privacy & Security",
                "Privacy tools", "Network & Connectivity", "Downloads & Files", "Media & Smart Tools",
                "Sound & Accessibility", "Notifications", "Advanced & System", "Backup & Data Control", "About"};
        // NAMES[i] and titles[i] are paired by index, so the two lists must stay in the same
        // order.
        for (int i = 0; i < titles.length; i++) {
            tap(main, SettingsDiscovery.NAMES[i]);
            assertNotNull(titles[i], StartTest.find(page(a), titles[i]));
            close(a);
        }

        tap(main, "Privacy tools");
        View tools = page(a);
        tap(tools, "Sleep unused tabs after");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The second item of the sleep list stores 5 minutes.
        assertEquals(5, prefs().getInt("tabSleepMin", 0));
        tap(tools, "Security center");
        assertNotNull(StartTest.find(page(a), "Safe Browsing"));
        close(a);
        tap(tools, "App lock");
        assertNotNull(StartTest.find(top(), "Set a PIN"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(tools, "Ad Block");
        assertNotNull(StartTest.find(page(a), "Blocked this week"));
        assertNotNull(StartTest.find(page(a), "Clipboard guard"));
        close(a);
        // The first close pops the Ad Block page and the second pops Privacy tools.
        close(a);

        tap(main, "About Rabex Browser");
        tap(page(a), "Open-source licenses");
        assertNotNull(StartTest.find(page(a), "Open-source licenses"));
        close(a);
        assertNotNull(StartTest.find(page(a), "Download updates automatically"));
        // The row opens the update sheet (the check itself is the updates part's job).
        for (int i = 0; i < 100 && UpdateAuto444.RUNNING.get(); i++) { idle(); Thread.sleep(50); }
        tap(page(a), "Check for updates");
        assertNotNull(StartTest.find(top(), "Installed " + a.verName()));
    }

    static View type(SettingsHome home, String query, boolean submit) {
        home.input.setText(query);
        // Submitting with the search action is what records the query in history, as the "theme"
        // check below shows.
        if (submit) home.input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        idle();
        return home.content;
    }

    @Test public void settingsSearchForgivesTyposReadsHindiAndKeepsHistoryAndGuides() {
        MainActivity a = openSettings();
        tap(top(), "Search settings");
        SettingsHome home = a.settingsHome();
        assertNotNull(StartTest.find(home.content, "Try searching"));
        assertNotNull(StartTest.find(home.content, "No recent searches"));

        View results = type(home, "javascrpt", false);
        assertNotNull(StartTest.find(results, "JavaScript"));
        View js = null;
        for (View v : results.getFocusables(View.FOCUS_FORWARD)) if (v instanceof RabexSwitch) js = v;
        js.performClick();
        // The JavaScript pref reads true by default, and the switch in the results must turn it
        // off.
        assertFalse(prefs().getBoolean("js", true));
        assertNotNull(StartTest.find(type(home, "भाषा", false), "Language"));
        // The search finds Language from both Devanagari and a romanized word.
        assertNotNull(StartTest.find(type(home, "bhasha", false), "Language"));
        results = type(home, "wallpxxxr", false);
        assertNotNull(StartTest.find(results, "No setting matches that name."));
        assertNotNull(StartTest.find(results, "Did you mean"));
        assertNotNull(StartTest.find(results, "Wallpaper"));

        type(home, "theme", true);
        type(home, "", false);
        assertNotNull(StartTest.find(home.content, "theme"));
        tap(type(home, "wallpaper", false), "Wallpaper");
        // Tapping a result leaves the search dialog closed and opens the Wallpapers page.
        assertNull(home.dialog);
        assertNotNull(StartTest.find(page(a), "Wallpapers"));
        close(a);
        tap(a.setDlg.getWindow().getDecorView(), "Search settings");
        // "wallpaper" was tapped rather than submitted, yet it still shows in the history.
        assertNotNull(StartTest.find(home.content, "wallpaper"));

        a.showSettingsSearch();                      // opened again over itself: the new page keeps searching
        idle();
        assertNotNull(StartTest.find(type(home, "javascrpt", false), "JavaScript"));

        // A question-like query that is submitted offers a guide, and accepting it shows the
        // appearance entry's text.
        results = type(home, "how to change the theme", true);
        tap(results, "Yes, show guide");
        assertNotNull(StartTest.find(home.content, "What is it?"));
        assertNotNull(StartTest.find(home.content, GuideText325.entry("appearance", false)[0]));
    }

    @Test public void whatsNewListsEachReleaseClearsItsBadgeAndGuidesStepByStep() {
        MainActivity a = openSettings();
        View main = top();
        View badge = StartTest.find(main, "New");
        assertEquals(View.VISIBLE, badge.getVisibility());
        tap(main, "What's New");
        View news = page(a);
        for (Changelog443.Release r : Changelog443.RELEASES) assertNotNull(r.name, StartTest.find(news, "Version " + r.name));
        assertNotNull(StartTest.find(news, "Earlier changes"));
        // Opening the page hides the badge at once and marks every release as seen.
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(new WhatsNewPage(a).unseen());

        tap(news, "Night hours");
        assertNotNull(StartTest.find(top(), "Step 1 of 4"));
        tap(top(), "Next");
        assertNotNull(StartTest.find(top(), "Step 2 of 4"));
        // Step 2 marks the General row with a GradientDrawable background, and the last step does
        // the same on the Night starts row.
        assertTrue(((View) StartTest.find(a.setDlg.getWindow().getDecorView(), "General").getParent()).getBackground()
                instanceof android.graphics.drawable.GradientDrawable);
        tap(top(), "Next");
        tap(top(), "Next");
        assertNotNull(StartTest.find(top(), "Step 4 of 4"));
        tap(top(), "Show entry");
        View prefsPage = page(a);
        assertNotNull(StartTest.find(prefsPage, "Browser preferences"));
        assertTrue(((View) StartTest.find(prefsPage, "Night starts").getParent()).getBackground()
                instanceof android.graphics.drawable.GradientDrawable);
        assertNull(IntroTest.pill(a));

        a.onBackPressed();
        tap(a.rabexNav, "Menu");
        tap(top(), "Settings");
        // The badge stays hidden when Settings is opened again.
        assertEquals(View.GONE, StartTest.find(top(), "New").getVisibility());
    }
}
