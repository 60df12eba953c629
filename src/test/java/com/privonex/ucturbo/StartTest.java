package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The app starts as Android starts it, loads a typed address, opens a second tab and switches back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void typedAddressLoadsThenSecondTabAndBack() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.urlEdit.setText("example.org/start");
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/start", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());

        a.rabexNav.getChildAt(2).performClick(); // New tab
        assertEquals(2, a.tabs.size());
        assertEquals(1, a.cur);
        a.showTab(0);
        assertEquals("https://example.org/start", a.urlEdit.getText().toString());
        assertTrue(a.pageArea.getChildAt(0) == a.tabs.get(0).wv);
    }
}
