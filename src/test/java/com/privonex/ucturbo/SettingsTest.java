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
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("hi", prefs().getString("lang", ""));
        View personalize = top();
        assertNotNull(StartTest.find(personalize, "थीम"));
        tap(a.rabexNav, "मेनू");
        assertNotNull(StartTest.find(top(), "सेटिंग्स"));
        assertNotNull(StartTest.find(top(), "बुकमार्क"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(personalize, "Language");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("en", prefs().getString("lang", ""));
        assertNotNull(StartTest.find(top(), "Theme"));
        tap(a.rabexNav, "Menu");
        assertNotNull(StartTest.find(top(), "Settings"));
    }

    static void close(MainActivity a) {
        a.pageStack.get(a.pageStack.size() - 1).dismiss();
        idle();
    }

    static View page(MainActivity a) {
        return a.pageStack.get(a.pageStack.size() - 1).getWindow().getDecorView();
    }

    @Test public void mainPageSectionsAndRowsOpenTheirPages() {
        MainActivity a = openSettings();
        View main = top();
        assertTrue(a.setDlg.isShowing());
        for (String section : SettingsDiscovery.SECTIONS) assertNotNull(section, StartTest.find(main, section.toUpperCase()));
        String[] titles = {"Personalize Rabex Browser", "Browser & Tabs", "Home, tabs and toolbar", "Privacy & Security",
                "Privacy tools", "Network & Connectivity", "Downloads & Files", "Media & Smart Tools",
                "Sound & Accessibility", "Notifications", "Advanced & System", "Backup & Data Control", "About"};
        for (int i = 0; i < titles.length; i++) {
            tap(main, SettingsDiscovery.NAMES[i]);
            assertNotNull(titles[i], StartTest.find(page(a), titles[i]));
            close(a);
        }

        tap(main, "Privacy tools");
        View tools = page(a);
        tap(tools, "Sleep unused tabs after");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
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
        close(a);

        tap(main, "About Rabex Browser");
        tap(page(a), "Open-source licenses");
        assertNotNull(StartTest.find(page(a), "Open-source licenses"));
        close(a);
        assertNotNull(StartTest.find(page(a), "Download updates automatically"));
        System.setProperty("rabex.update.base", "http://127.0.0.1:9");
        try {
            tap(page(a), "Check for updates");
            assertNotNull(StartTest.find(top(), "Checking for updates…"));
        } finally {
            System.clearProperty("rabex.update.base");
        }
    }
}
