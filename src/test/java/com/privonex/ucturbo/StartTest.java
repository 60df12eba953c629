/*
 * Starts MainActivity as a returning user, types an address, opens a second tab from the Tabs
 * dialog and switches back, checking the current index and the WebView shown. Its static start()
 * and find() are shared with other tests: start() resets the tab store when it belongs to another
 * test's files, marks the first-run flags and runs the activity's full startup.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app starts as Android starts it, loads a typed address, opens a second tab and switches back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Starts MainActivity past the first-run intro, as a returning user sees it. */
    static MainActivity start() {
        // A tab store over an earlier test's files belongs to another process: this one starts over.
        Fix440f.TabStore store = Fix440f.sharedOrNull();
        // Compares the directory above the store's base with this application's files directory.
        if (store != null && !store.base.getParentFile().equals(RuntimeEnvironment.getApplication().getFilesDir()))
            TabsTest.freshProcess();
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarded", true).putBoolean("welcomed", true)
                .putBoolean(IntroOnce440.KEY, true).commit();
        // setup() takes the activity through create, start and resume to visible, as Android
        // would.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The first view under root whose text or description is label. */
    static View find(View root, String label) {
        CharSequence d = root.getContentDescription();
        // Only exact matches count, so "Tabs" does not match "Tabs (2)"; the description is
        // checked before the text, depth first, and the first hit is returned.
        if (d != null && label.contentEquals(d)) return root;
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static View inLatestDialog(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : find(d.getWindow().getDecorView(), label);
    }

    @Test public void typedAddressLoadsThenSecondTabAndBack() {
        MainActivity a = start();
        a.urlEdit.setText("example.org/start");
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/start", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());

        find(a.rabexNav, "Tabs").performClick();
        ShadowLooper.idleMainLooper();
        inLatestDialog("New tab").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.tabs.size());
        // The new tab becomes the current one, at index 1.
        assertEquals(1, a.cur);

        find(a.rabexNav, "Tabs").performClick();
        ShadowLooper.idleMainLooper();
        View first = inLatestDialog("Tab: example.org");
        assertNotNull(first);
        first.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, a.cur);
        // Switching tabs shows that tab's WebView as the first child of the page area.
        assertEquals(a.tabs.get(0).wv, a.pageArea.getChildAt(0));
    }
}
