/*
 * Robolectric tests that start the app through StartTest.start(), type into the address bar, call
 * the tab's WebChromeClient and WebViewClient callbacks directly, and then check what the app
 * shows and answers. The helpers until, toast, tap, shows and latest all read the same list of
 * shown dialogs and treat the latest one still showing as the one in front, so a test taps and
 * reads in the order the dialogs open. Tests that need a network answer point a system property at
 * a local MockWebServer and clear it in a finally block so later tests never see it.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The address bar, page dialogs, text from other apps, page info and the search engines, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /** Runs the main looper until done holds (work on other threads posts back to it); fails after 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, so about 10 s; each round runs the main looper so
        // results posted back from worker threads get handled.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last run after the loop handles work posted during the final sleep before the check
        // decides.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of the app's toast pill showing now, null when none shows. */
    static String toast(MainActivity a) {
        // Runs pending main-looper work first so a toast posted but not yet shown is found.
        ShadowLooper.idleMainLooper();
        View pill = null;
        // Dialogs are searched newest first, so the pill in the front dialog that still shows wins
        // over older ones.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs(); // over an open page the pill shows on it
        for (int i = shown.size() - 1; pill == null && i >= 0; i--)
            if (shown.get(i).isShowing()) pill = shown.get(i).getWindow().getDecorView().findViewWithTag(RabexToast.TAG);
        // With no dialog holding the pill, the activity's own window is searched.
        if (pill == null) pill = a.getWindow().getDecorView().findViewWithTag(RabexToast.TAG);
        // The pill is read as a ViewGroup whose first child is the TextView with the message.
        return pill == null ? null : ((TextView) ((ViewGroup) pill).getChildAt(0)).getText().toString();
    }

    /**
     * Returns the URL the current tab's WebView loaded last, which stays the previous one if
     * typing loaded nothing.
     */
    static String typed(MainActivity a, String text) {
        a.urlEdit.setText(text);
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(a.tab().wv).getLastLoadedUrl();
    }

    @Test public void addressOpensWordsSearchShortcutsPickEngineAndSuggestionsArrive() throws Exception {
        MockWebServer server = new MockWebServer();
        // The body follows the [query, [suggestions]] shape; its three suggestions should give
        // exactly three rows below.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8")
                .setBody("[\"kit\",[\"kitten\",\"kit\",\"kite surfing\"]]"));
        server.start();
        // Set before the activity starts; the recorded request below shows suggestions are then
        // fetched from the local server.
        System.setProperty("rabex.suggest.host", "http://127.0.0.1:" + server.getPort());
        try {
            MainActivity a = StartTest.start();
            // commit() writes at once, so the next load already sends the Save-Data header checked
            // below.
            a.sp.edit().putBoolean("dataSaver", true).commit();
            assertEquals("https://example.org/a", typed(a, "example.org/a"));
            assertEquals("on", Shadows.shadowOf(a.tab().wv).getLastAdditionalHttpHeaders().get("Save-Data"));
            assertEquals("https://www.google.com/search?q=cute%20cats", typed(a, "cute cats"));
            // Both shortcut forms, "!key words" and "key: words", switch engines; "B:" reaches
            // Bing despite the capital.
            assertEquals("https://duckduckgo.com/?q=privacy%20tools", typed(a, "!ddg privacy tools"));
            assertEquals("https://www.bing.com/search?q=news", typed(a, "B: news"));
            // A shortcut no engine has is searched whole with the default engine.
            assertEquals("https://www.google.com/search?q=!zz%20x", typed(a, "!zz x"));

            // Suggestions only appear while the field has focus, so focus comes before the text.
            a.urlEdit.requestFocus();
            a.urlEdit.setText("kit");
            // The fetch runs off the main thread, so the test waits for the row rather than idling
            // once.
            until(() -> StartTest.find(a.topSuggBox, "kitten") != null);
            RecordedRequest asked = server.takeRequest();
            // The request carries the typed text as q together with the client parameter.
            assertEquals("/complete/search?client=firefox&q=kit", asked.getPath());
            assertEquals(3, a.topSuggBox.getChildCount());
            StartTest.find(a.topSuggBox, "kite surfing").performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("https://www.google.com/search?q=kite%20surfing", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());
            // Choosing a suggestion loads its search and hides the list.
            assertEquals(View.GONE, a.topSuggSv.getVisibility());
        } finally {
            System.clearProperty("rabex.suggest.host");
            server.shutdown();
        }
    }

    @Test public void addressFieldCopiesSharesAndPastesTheLink() {
        // With the address bar at the bottom, the list opens above it.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit()
                .putBoolean("bottomAddress", true).commit();
        MainActivity a = StartTest.start();
        // Nothing opens the list at start or after a load: only choosing the field does.
        assertFalse(a.urlEdit.hasFocus());
        typed(a, "example.org/page");
        assertFalse(a.urlEdit.hasFocus());
        assertEquals(View.GONE, a.topSuggSv.getVisibility());

        a.urlEdit.requestFocus();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.topSuggSv.getVisibility());
        // Moves the looper clock 100 ms so delayed layout work runs before positions are read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        int[] box = new int[2], bar = new int[2];
        a.topSuggSv.getLocationInWindow(box);
        a.topBar.getLocationInWindow(bar);
        // The list's top is below the window top and its bottom at or above the bar's top, so it
        // sits wholly above the bar; the message prints the three numbers on failure.
        assertTrue(box[1] + " " + a.topSuggSv.getHeight() + " " + bar[1], box[1] > 0 && box[1] + a.topSuggSv.getHeight() <= bar[1]);
        StartTest.find(a.topSuggBox, "Paste").performClick();
        // Pasting from an empty clipboard changes nothing and only shows this toast.
        assertEquals("Clipboard is empty", toast(a));
        StartTest.find(a.topSuggBox, "Copy link").performClick();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/page", cb.getPrimaryClip().getItemAt(0).getText().toString());
        StartTest.find(a.topSuggBox, "Share").performClick();
        // Share starts a chooser; the SEND intent it wraps carries the page address as its text.
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/page", send.getStringExtra(Intent.EXTRA_TEXT));

        cb.setPrimaryClip(ClipData.newPlainText("t", "hello world"));
        StartTest.find(a.topSuggBox, "Paste").performClick();
        // With text on the clipboard, Paste puts it into the field as it is.
        assertEquals("hello world", a.urlEdit.getText().toString());
    }

    /** The page's side of a dialog: what the app answered ("cancel", "true" or the prompt's text). */
    static final class Page implements android.webkit.JsResult.ResultReceiver {
        final java.util.List<String> answers = new java.util.ArrayList<>();
        /**
         * A JsPromptResult serves every dialog kind, since it carries both a text answer and a
         * true/false one.
         */
        final JsPromptResult result = new JsPromptResult(this);
        @Override public void onJsResultComplete(android.webkit.JsResult r) {
            String text = ((JsPromptResult) r).getStringResult();
            // A prompt's text is kept when present, else the true/false result as a word.
            answers.add(text != null ? text : String.valueOf(r.getResult()));
        }
        /** Robolectric records a cancel instead of answering the receiver. */
        String said() {
            // A cancel is put first so it appears before any later answer.
            if (Shadows.shadowOf(result).wasCancelled()) answers.add(0, "cancel");
            // A single answer is returned bare; two or more print as a list, so an answer given
            // twice fails a one-word check.
            return answers.size() == 1 ? answers.get(0) : String.valueOf(answers);
        }
    }

    /** Taps the latest dialog's button with this label, else the first view showing it. */
    static View tap(String label) {
        Dialog d = latest();
        // Buttons are tried first, then list rows, then any view in the dialog showing the label.
        View v = d instanceof android.app.AlertDialog ? button((android.app.AlertDialog) d, label) : null;
        android.widget.ListView items = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : null;
        for (int i = 0; v == null && items != null && i < items.getAdapter().getCount(); i++) {
            if (!label.contentEquals(String.valueOf(items.getAdapter().getItem(i)))) continue;
            // The row's view is built from the adapter so the item click listener gets a real view
            // and position.
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            ShadowLooper.idleMainLooper();
            return items;
        }
        // With no dialog showing, v stays null and the next line fails with the label as its
        // message.
        if (v == null && d != null) v = StartTest.find(d.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        // A row's label is tapped through the row that holds its click.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
        return v;
    }

    static View button(android.app.AlertDialog d, String label) {
        // Checks positive, negative and neutral buttons, comparing their shown text with the
        // label.
        for (int w : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
            View b = d.getButton(w);
            if (b != null && label.contentEquals(((TextView) b).getText())) return b;
        }
        return null;
    }

    /** The view showing label in the dialog in front, null when none. */
    static View shows(String label) { return StartTest.find(latest().getWindow().getDecorView(), label); }

    /** The dialog in front: the latest shown that still shows. */
    static Dialog latest() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dismissed dialogs stay in the shown list, so isShowing picks the front one; null when
        // none shows.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    @Test public void pageAlertConfirmPromptAndLeaveAnswerOnceUnderTheRateCap() {
        MainActivity a = StartTest.start();
        typed(a, "example.org/");
        WebView wv = a.tab().wv;
        WebChromeClient chrome = Shadows.shadowOf(wv).getWebChromeClient();
        String url = "https://example.org/";
        Page alert = new Page(), confirm = new Page(), prompt = new Page(), flood = new Page(), leave = new Page();
        assertTrue(chrome.onJsAlert(wv, url, "Saved", alert.result));
        // The alert's title names the page's host.
        assertNotNull(PagesTest.shows("example.org says"));
        tap("OK");
        assertTrue(chrome.onJsConfirm(wv, url, "Delete it?", confirm.result));
        tap("Cancel");
        assertTrue(chrome.onJsPrompt(wv, url, "Your name?", "Ann", prompt.result));
        Dialog asked = latest();
        ((EditText) shows("Ann")).setText("Bea");
        tap("OK");
        asked.dismiss(); // a late dismiss answers nothing more
        assertEquals("true", alert.said());
        assertEquals("cancel", confirm.said());
        assertEquals("Bea", prompt.said());

        // A fourth dialog within five seconds is refused, and the page stays quiet for ten.
        assertTrue(chrome.onJsBeforeUnload(wv, url, "Is it OK to leave/reload this page?", flood.result));
        // Alert, confirm and prompt were three within five seconds, so this fourth is cancelled
        // without a dialog and a toast names the site.
        assertEquals("cancel", flood.said());
        assertEquals("example.org: more pop-ups blocked", toast(a));
        assertNull(latest());
        // Eleven seconds passes the ten-second quiet, after which the earlier dialogs no longer
        // count.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(11));
        assertTrue(chrome.onJsBeforeUnload(wv, url, "Is it OK to leave/reload this page?", leave.result));
        // The browser's own wording replaces the page's leave text.
        assertNotNull(PagesTest.shows("Changes you made may not be saved."));
        tap("Leave");
        // Leave answers true.
        assertEquals("true", leave.said());
    }

    @Test public void signInFormAndTwoStepCertificateCard() {
        MainActivity a = StartTest.start();
        typed(a, "example.org/");
        WebView wv = a.tab().wv;
        WebViewClient client = Shadows.shadowOf(wv).getWebViewClient();
        java.util.List<String> got = new java.util.ArrayList<>();
        client.onReceivedHttpAuthRequest(wv, new HttpAuthHandler() {
            // Records a sign-in as user/password so the list shows exactly what was handed to the
            // page.
            @Override public void proceed(String user, String pass) { got.add(user + "/" + pass); }
            @Override public void cancel() { got.add("cancel"); }
        }, "example.org", " Admin ");
        assertNotNull(PagesTest.shows("example.org needs a username and password (\"Admin\"). They are not saved."));
        // EditTexts are collected in view order: the first is the username, the second the
        // password.
        java.util.List<EditText> fields = edits(latest().getWindow().getDecorView(), new java.util.ArrayList<>());
        fields.get(0).setText("ann");
        fields.get(1).setText("pw");
        tap("Sign in");
        assertEquals(java.util.Arrays.asList("ann/pw"), got);

        SslCertificate cert = new SslCertificate("example.org", "Bad CA", "01.01.2020", "01.01.2030");
        // Answers are appended rather than set, so a handler answered twice would read
        // "cancelcancel" or "proceedproceed".
        class Ssl extends SslErrorHandler {
            String answer = "";
            @Override public void proceed() { answer += "proceed"; }
            @Override public void cancel() { answer += "cancel"; }
        }
        Ssl trusted = new Ssl(), declined = new Ssl(), again = new Ssl(), other = new Ssl();
        client.onReceivedSslError(wv, trusted, new SslError(SslError.SSL_UNTRUSTED, cert, "https://example.org/"));
        assertNotNull(PagesTest.shows("Connection not secure"));
        // Trusting a bad certificate takes two taps: the card, then a confirm naming the host.
        tap("Continue anyway");
        assertNotNull(PagesTest.shows("Continue to example.org?"));
        tap("Continue");
        assertEquals("proceed", trusted.answer);
        client.onReceivedSslError(wv, declined, new SslError(SslError.SSL_EXPIRED, cert, "https://example.org/x"));
        tap("Go back");
        assertEquals("cancel", declined.answer);
        // Declined a moment ago: no new card; another site's certificate never asks in this tab.
        client.onReceivedSslError(wv, again, new SslError(SslError.SSL_EXPIRED, cert, "https://example.org/y"));
        client.onReceivedSslError(wv, other, new SslError(SslError.SSL_EXPIRED, cert, "https://ads.example.net/"));
        // Both end in one cancel without a dialog: the same host was just declined, and
        // ads.example.net is not the tab's site.
        assertEquals("cancel", again.answer);
        assertEquals("cancel", other.answer);
        assertNull(latest());
    }

    /** The text another app's selection menu hands to ProcessText435, as MainActivity then receives it. */
    static Intent processText(String selected) {
        // Runs the selection step with the selected text; it should finish at once after handing
        // the text on.
        ProcessText435 step = Robolectric.buildActivity(ProcessText435.class, new Intent(Intent.ACTION_PROCESS_TEXT)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, selected)).setup().get();
        assertTrue(step.isFinishing());
        // The intent it started for MainActivity, or null when it started nothing.
        return Shadows.shadowOf(step).getNextStartedActivity();
    }

    @Test public void selectedTextFromAnotherAppOpensInATabAsSearchOrPage() {
        MainActivity a = StartTest.start();
        typed(a, "example.org/");
        int tabs = a.tabs.size();
        // Line breaks and the U+202E control are dropped and runs of spaces become one.
        Intent search = processText("  best\n\n tea\u202E  shops ");
        assertEquals("best tea shops", search.getStringExtra(ProcessText435.EXTRA));
        // Each handed-on text opens in a new tab, so the tab count grows by one.
        a.onNewIntent(search);
        ShadowLooper.idleMainLooper();
        assertEquals(tabs + 1, a.tabs.size());
        assertEquals("https://www.google.com/search?q=best%20tea%20shops", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());
        a.onNewIntent(processText("https://example.com/x?y=1"));
        ShadowLooper.idleMainLooper();
        assertEquals(tabs + 2, a.tabs.size());
        assertEquals("https://example.com/x?y=1", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());
        // Text that is blank after cleaning starts no activity.
        assertNull("blank text hands nothing on", processText(" \n\t "));
    }

    @Test public void pageInfoCleansTheLinkAndRapidRedirectsCanBlockASite() {
        MainActivity a = StartTest.start();
        // A raw IP over plain http with a tracking parameter gives both warnings and the
        // clean-copy offer.
        typed(a, "http://198.51.100.7/login?utm_source=mail&id=5");
        PageToolsTest.pageMenu(a, "Page info");
        assertNotNull(shows("The address is a raw IP number, not a name\nNot encrypted (http)"));
        assertNotNull(shows("This link has tracking parameters. A cleaned copy is available."));
        tap("More");
        tap("Copy clean link");
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clean link drops utm_source and keeps id.
        assertEquals("http://198.51.100.7/login?id=5", cb.getPrimaryClip().getItemAt(0).getText().toString());

        typed(a, "example.org/");
        // Three different sites in a row give no card.
        for (String site : new String[]{"https://example.org/", "https://a.test/r", "https://b.test/r"}) {
            PageToolsTest.engineLoads(a, site, false);
            assertNull(latest());
        }
        PageToolsTest.engineLoads(a, "https://win.prize.test/", false);
        // The fourth different site in a row raises the rapid-navigation card.
        assertNotNull(shows("Rapid cross-site navigation"));
        tap("Block site");
        assertTrue(a.siteBool("win.prize.test", "blockedSite", false));
        // Blocking sends the tab to about:blank.
        assertEquals("about:blank", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());
        PageToolsTest.engineLoads(a, "https://win.prize.test/again", false);
        // A later load of the blocked host shows the app's own "Site blocked" page instead.
        assertTrue(Shadows.shadowOf(a.tab().wv).getLastLoadDataWithBaseURL().data.contains("Site blocked"));
    }

    @Test public void searchEnginesChosenAddedAndRemoved() {
        MainActivity a = StartTest.start();
        StartTest.find(a.rabexNav, "Menu").performClick();
        ShadowLooper.idleMainLooper();
        tap("Settings");
        tap("Browser & Tabs");
        tap("Search engine");
        // The first pass has no %s in the address and is refused with a toast; the second is
        // saved.
        for (String slot : new String[]{"", "%s"}) {
            tap("Add search engine");
            java.util.List<EditText> fields = edits(latest().getWindow().getDecorView(), new java.util.ArrayList<>());
            fields.get(0).setText("Wiki");
            fields.get(1).setText("https://en.wikipedia.org/w/index.php?search=" + slot);
            // The key is typed with spaces; "w: dogs" working below shows it is stored trimmed.
            fields.get(2).setText(" w ");
            tap("Save");
            if (slot.isEmpty()) assertEquals("Needs a name and an http(s) address containing %s", toast(a));
        }
        tap("Wiki");
        tap("Set as default");
        assertNotNull(shows("Wiki  (default)"));
        tap("Wiki  (default)");
        tap("Remove");
        // The default engine cannot be removed until another is default.
        assertEquals("Pick another default first", toast(a));
        tap("Bing");
        tap("Remove");
        // Removing Bing takes its row out of the list.
        assertNull(shows("Bing"));
        latest().dismiss();
        latest().dismiss();
        typed(a, "cats");
        // Plain words now search with the new default.
        assertEquals("https://en.wikipedia.org/w/index.php?search=cats", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());
        // The key g still reaches Google.
        assertEquals("https://www.google.com/search?q=dogs", typed(a, "!g dogs"));
        // With Bing gone, "!b" matches no engine, so the whole text is searched with the default.
        assertEquals("https://en.wikipedia.org/w/index.php?search=!b%20news", typed(a, "!b news"));
        assertEquals("https://en.wikipedia.org/w/index.php?search=dogs", typed(a, "w: dogs"));
    }

    static java.util.List<EditText> edits(View v, java.util.List<EditText> out) {
        // Walks the view tree depth first, so fields come out in layout order.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
