package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The address bar: typed addresses and searches, shortcuts, suggestions and the field's actions. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /** Runs the main looper until done holds (work on other threads posts back to it); fails after 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of the app's toast pill showing now, null when none shows. */
    static String toast(MainActivity a) {
        ShadowLooper.idleMainLooper();
        View pill = a.getWindow().getDecorView().findViewWithTag(RabexToast.TAG);
        return pill == null ? null : ((TextView) ((ViewGroup) pill).getChildAt(0)).getText().toString();
    }

    static String typed(MainActivity a, String text) {
        a.urlEdit.setText(text);
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(a.tab().wv).getLastLoadedUrl();
    }

    @Test public void addressOpensWordsSearchShortcutsPickEngineAndSuggestionsArrive() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8")
                .setBody("[\"kit\",[\"kitten\",\"kit\",\"kite surfing\"]]"));
        server.start();
        System.setProperty("rabex.suggest.host", "http://127.0.0.1:" + server.getPort());
        try {
            MainActivity a = StartTest.start();
            a.sp.edit().putBoolean("dataSaver", true).commit();
            assertEquals("https://example.org/a", typed(a, "example.org/a"));
            assertEquals("on", Shadows.shadowOf(a.tab().wv).getLastAdditionalHttpHeaders().get("Save-Data"));
            assertEquals("https://www.google.com/search?q=cute%20cats", typed(a, "cute cats"));
            assertEquals("https://duckduckgo.com/?q=privacy%20tools", typed(a, "!ddg privacy tools"));
            assertEquals("https://www.bing.com/search?q=news", typed(a, "B: news"));
            // A shortcut no engine has is searched whole with the default engine.
            assertEquals("https://www.google.com/search?q=!zz%20x", typed(a, "!zz x"));

            a.urlEdit.requestFocus();
            a.urlEdit.setText("kit");
            until(() -> StartTest.find(a.topSuggBox, "kitten") != null);
            RecordedRequest asked = server.takeRequest();
            assertEquals("/complete/search?client=firefox&q=kit", asked.getPath());
            assertEquals(3, a.topSuggBox.getChildCount());
            StartTest.find(a.topSuggBox, "kite surfing").performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("https://www.google.com/search?q=kite%20surfing", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());
            assertEquals(View.GONE, a.topSuggSv.getVisibility());
        } finally {
            System.clearProperty("rabex.suggest.host");
            server.shutdown();
        }
    }

    @Test public void addressFieldCopiesSharesAndPastesTheLink() {
        MainActivity a = StartTest.start();
        // Nothing opens the list at start or after a load: only choosing the field does.
        assertFalse(a.urlEdit.hasFocus());
        typed(a, "example.org/page");
        assertFalse(a.urlEdit.hasFocus());
        assertEquals(View.GONE, a.topSuggSv.getVisibility());

        a.urlEdit.requestFocus();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.topSuggSv.getVisibility());
        StartTest.find(a.topSuggBox, "Paste").performClick();
        assertEquals("Clipboard is empty", toast(a));
        StartTest.find(a.topSuggBox, "Copy link").performClick();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/page", cb.getPrimaryClip().getItemAt(0).getText().toString());
        StartTest.find(a.topSuggBox, "Share").performClick();
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/page", send.getStringExtra(Intent.EXTRA_TEXT));

        cb.setPrimaryClip(ClipData.newPlainText("t", "hello world"));
        StartTest.find(a.topSuggBox, "Paste").performClick();
        assertEquals("hello world", a.urlEdit.getText().toString());
    }
}
