/*
 * Robolectric tests for the browser's per-page tools, run with PageShadow and its network and
 * traffic shadows installed through @Config. Each test starts the activity, loads a page with
 * typed or engineLoads, opens a tool from the menu or a long press, and then checks the resulting
 * dialogs, toasts, stored lists and scripts run in the page. Work on the offline-pages file
 * threads is waited for with settle, which drains those executors between main-looper idles, so
 * any check on saved pages must come after it. The long-press and speed tests start local servers
 * and shut them down in finally blocks, and the speed test also clears the traffic counters and
 * the system property it sets.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.PagesTest.tap;
import static com.privonex.ucturbo.PagesTest.toast;
import static com.privonex.ucturbo.PagesTest.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** The page tools: the error page, the link sheet, desktop site, saved pages, bookmarks, reader, dark pages, speed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, PageShadow.Net.class, PageShadow.Traffic.class})
public class PageToolsTest {
    /** Lets the pages' file thread finish, then runs what it posted. */
    static void settle() throws Exception {
        // Waiting on an empty task queued behind earlier work lets that work finish first when the
        // executor runs tasks in order; the 10-second limit turns a hang into a TimeoutException.
        OfflinePages435.IO.submit(() -> {}).get(10, TimeUnit.SECONDS);
        OfflinePage436.IO.submit(() -> {}).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // A second round catches file work that the main-thread callbacks just queued back onto
        // OfflinePages435.IO, then runs what that work posted.
        OfflinePages435.IO.submit(() -> {}).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    // The shadow of the current tab's WebView; casting it to PageShadow works because the class's
    // @Config installs that shadow.
    static ShadowWebView page(MainActivity a) { return Shadows.shadowOf(a.tab().wv); }

    /** Opens the menu's "This page" sheet and taps the row. */
    static void pageMenu(MainActivity a, String row) {
        // The sheet has to be opened through Menu and "This page" before the row exists to be
        // tapped.
        StartTest.find(a.rabexNav, "Menu").performClick();
        ShadowLooper.idleMainLooper();
        tap("This page");
        tap(row);
    }

    // Only the error code varies between calls; the description is fixed.
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR"; }
        };
    }

    // With internet true, both INTERNET and VALIDATED are added; with false, the capabilities are
    // empty, which the first test uses to make the app see itself offline.
    static NetworkCapabilities caps(boolean internet) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            Shadows.shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return c;
    }

    @Test public void failedLoadShowsOwnPageWhoseLinksActAndWhichReloadsWhenTheNetworkReturns() throws Exception {
        MainActivity a = StartTest.start();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager net = Shadows.shadowOf(cm);
        Network n = cm.getActiveNetwork();
        net.setNetworkCapabilities(n, caps(true));
        String url = "https://example.org/news";
        typed(a, "example.org/news");
        pageMenu(a, "Save offline");
        settle();
        // The toast text doubles as the failure message, so a failed run shows what actually
        // appeared.
        assertTrue(toast(a), toast(a).startsWith("Saved offline ("));

        net.setNetworkCapabilities(n, caps(false));
        WebView wv = a.tab().wv;
        WebViewClient client = Shadows.shadowOf(wv).getWebViewClient();
        // The first failure is for an ad script request and the second for the page's own address,
        // built with true as its second flag; the error page read afterwards is for that address.
        client.onReceivedError(wv, ShieldTest.req("https://ads.example.net/x.js", false, false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(wv, ShieldTest.req(url, true, false), error(WebViewClient.ERROR_HOST_LOOKUP));
        settle();
        // The error page arrives through loadDataWithBaseURL, so PageShadow's getTitle reads it
        // from the HTML's title tag.
        String html = page(a).getLastLoadDataWithBaseURL().data;
        assertEquals("You're offline", wv.getTitle());
        assertTrue(html.contains("href='" + url + "'>Retry</a>"));
        assertTrue(html.contains(">Open saved copy</a>"));
        // False hands the Retry link back to the engine, which loads it as an ordinary page.
        assertFalse("Retry loads the address as a page", client.shouldOverrideUrlLoading(wv, ShieldTest.req(url, true, true)));

        // Links under OfflinePage436.SCHEME are taken by the app (true): "speed" opens the
        // speed-test dialog and "saved" opens the saved copy.
        assertTrue(client.shouldOverrideUrlLoading(wv, ShieldTest.req(OfflinePage436.SCHEME + "speed", true, true)));
        assertNotNull(PagesTest.shows("READY TO TEST"));
        PagesTest.latest().dismiss();
        client.shouldOverrideUrlLoading(wv, ShieldTest.req(OfflinePage436.SCHEME + "saved", true, true));
        settle();
        assertNotNull(PagesTest.shows("Open live"));
        // The saved copy is shown in a WebView inside the dialog, found by walking its views, and
        // points at an .mht file under offline-pages.
        WebView copy = webView(PagesTest.latest().getWindow().getDecorView());
        assertTrue(Shadows.shadowOf(copy).getLastLoadedUrl().matches("file://.*/offline-pages/.*\\.mht"));
        PagesTest.latest().dismiss();

        // Reports internet back to every registered callback; the 400 ms idle lets the tab's
        // reload run, after which it loads the failed address again and clears ownedErrorUrl.
        for (ConnectivityManager.NetworkCallback cb : net.getNetworkCallbacks()) cb.onCapabilitiesChanged(n, caps(true));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(url, page(a).getLastLoadedUrl());
        assertNull(a.tab().ownedErrorUrl);
    }

    /** The engine's long press on the page reaches the view's long-click listener. */
    static boolean pressed(MainActivity a) {
        // The listener is called directly; its result tells whether the app took the press.
        return page(a).getOnLongClickListener().onLongClick(a.tab().wv);
    }

    /** Long-presses the page where the hit test finds the given kind and address, and taps the sheet's row. */
    static void longPress(MainActivity a, int type, String extra, String row) {
        // The hit test result decides which sheet appears, if any.
        page(a).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        assertTrue(pressed(a));
        ShadowLooper.idleMainLooper();
        // A null row leaves the sheet open so the caller can act on it later.
        if (row != null) tap(row);
    }

    // Native graphics mode decodes and draws bitmaps with real graphics code rather than
    // Robolectric's legacy stubs.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void longPressLinkOrImageOffersTheSheetsActions() throws Exception {
        DlEngine.instance = null; // a new process: a fresh download engine
        MainActivity a = StartTest.start();
        typed(a, "example.org/");
        String link = "https://example.org/story?utm_source=feed&id=3";
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tab count and current index are kept so the background open can be checked to add a tab
        // without switching to it.
        int tabs = a.tabs.size(), shown = a.cur;
        // The clean copy drops utm_source and keeps id: "...story?utm_source=feed&id=3" becomes
        // "...story?id=3".
        longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, "Copy clean URL");
        assertEquals("https://example.org/story?id=3", cb.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, "Save link bookmark");
        // The bookmark keeps the link exactly as pressed, tracking parameter included.
        assertEquals(link, a.arr("bookmarks").optJSONObject(0).optString("url"));
        longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, "Open in background");
        assertEquals(tabs + 1, a.tabs.size());
        assertEquals(shown, a.cur);
        longPress(a, WebView.HitTestResult.IMAGE_TYPE, "https://example.org/cat.jpg", "Copy image address");
        assertEquals("https://example.org/cat.jpg", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // A sheet left open while the page moves on does nothing.
        longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/other", null);
        // Moving the page on while the sheet is open makes its row refuse; the clipboard check
        // after it shows Copy link did not overwrite the image address.
        a.tab().wv.loadUrl("https://example.org/next");
        tap("Copy link");
        assertEquals("Page/session changed; long press again", toast(a));
        assertEquals("https://example.org/cat.jpg", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // Plain text: no sheet, the press is left to the page.
        page(a).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(pressed(a));

        // The new tab becomes the current one, so page(a) now reports the image address as its
        // last loaded URL.
        longPress(a, WebView.HitTestResult.IMAGE_TYPE, "https://example.org/cat.jpg", "Open image in new tab");
        assertEquals(tabs + 2, a.tabs.size());
        assertEquals("https://example.org/cat.jpg", page(a).getLastLoadedUrl());

        // An email link gets its own sheet.
        longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, "mailto:ann@example.org", null);
        // The sheet's title joins "Email" and the address with a middle dot.
        assertNotNull(PagesTest.shows("Email \u00b7 mailto:ann@example.org"));
        tap("Copy link");
        assertEquals("mailto:ann@example.org", cb.getPrimaryClip().getItemAt(0).getText().toString());

        // A file link downloads into Downloads; the image rows copy the picture, show its details and read its text.
        DlHost.MediaStoreHost.install();
        ConnectivityManager net = a.getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), caps(true));
        // The server is built from the bytes of PdfJobsTest.line's file for the sentence the OCR
        // step expects to read back; /report.pdf is registered separately with 60,000 bytes from
        // DlHost.bytes.
        DlHost.Server server = new DlHost.Server(java.nio.file.Files.readAllBytes(PdfJobsTest.line(a, "Rabex reads 2048 words").toPath()));
        server.files.put("/report.pdf", DlHost.bytes(60_000, 5));
        try {
            // Download link opens a confirmation whose Download row starts the job; the test waits
            // for COMPLETED, then asks MediaStore for the file's relative path.
            longPress(a, WebView.HitTestResult.SRC_ANCHOR_TYPE, server.url("/report.pdf"), "Download link");
            tap("Download");
            DlCore.Item item = a.dl().e.all().get(0);
            DlHost.await("download", () -> item.status == DlCore.COMPLETED);
            try (android.database.Cursor c = a.getContentResolver().query(android.net.Uri.parse(item.finalUri), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertTrue(c.getString(c.getColumnIndex("relative_path")).startsWith("Download/"));
            }
            String img = server.url("/file.bin");
            longPress(a, WebView.HitTestResult.IMAGE_TYPE, img, "Copy image");
            // until polls because these rows finish after network work rather than within a single
            // looper idle.
            PagesTest.until(() -> PagesTest.shows("Copy image to clipboard?") != null);
            tap("Continue");
            PagesTest.until(() -> "Image copied".equals(toast(a)));
            assertNotNull(cb.getPrimaryClip().getItemAt(0).getUri());
            longPress(a, WebView.HitTestResult.IMAGE_TYPE, img, "Image info");
            PagesTest.until(() -> PagesTest.shows("Image details") != null);
            // The details report the served image's size of 900 × 160 pixels.
            assertNotNull(PagesTest.shows("900 \u00d7 160 pixels. Exports are metadata-free PNG. Animated images become a still frame."));
            longPress(a, WebView.HitTestResult.IMAGE_TYPE, img, "Read image text (OCR)");
            PagesTest.until(() -> PagesTest.shows("OCR language") != null);
            tap("English");
            PagesTest.until(() -> PagesTest.shows("Rabex reads 2048 words") != null);
        } finally {
            // Pauses the downloads, stops the engine's background looper and shuts the server
            // down, even when an assertion failed.
            a.dl().e.pauseAll();
            a.dl().e.bg.getLooper().quitSafely();
            server.web.shutdown();
        }
    }

    /** The engine starts (and finishes) a page in the current tab. */
    static void engineLoads(MainActivity a, String url, boolean finish) {
        // Drives the WebViewClient callbacks directly; with finish false, only the start is
        // reported.
        WebViewClient client = page(a).getWebViewClient();
        client.onPageStarted(a.tab().wv, url, null);
        if (finish) client.onPageFinished(a.tab().wv, url);
        ShadowLooper.idleMainLooper();
    }

    static String ua(MainActivity a) { return a.tab().wv.getSettings().getUserAgentString(); }

    // Shows that desktop mode follows the site rather than the exact host, survives a settings
    // reapply, and can be switched off from site settings.
    @Test public void desktopSiteIsKeptForTheWholeSiteAndThroughSettings() {
        MainActivity a = StartTest.start();
        typed(a, "news.example.com/a");
        engineLoads(a, "https://news.example.com/a", true);
        assertFalse(MainActivity.DESKTOP_UA.equals(ua(a)));
        // Turning it on changes the user agent at once and reloads the page once.
        pageMenu(a, "Desktop site");
        assertEquals(MainActivity.DESKTOP_UA, ua(a));
        assertEquals(1, page(a).getReloadInvocations());
        engineLoads(a, "https://news.example.com/a", true);
        // reduce keeps the later of each pair, so this is the last script run that contains
        // width=1024, or "" when none did; it must name the host as a JavaScript string.
        String shim = ((PageShadow) page(a)).scripts.stream().filter(s -> s.contains("width=1024")).reduce((x, y) -> y).orElse("");
        assertTrue(shim.contains("String(\"news.example.com\")"));

        // Another host of the same site opens as desktop too, and a settings change keeps it.
        typed(a, "www.example.com/b");
        engineLoads(a, "https://www.example.com/b", false);
        assertEquals(MainActivity.DESKTOP_UA, ua(a));
        // Reapplying every setting must not reset the desktop user agent.
        a.applySettingsAll();
        assertEquals(MainActivity.DESKTOP_UA, ua(a));
        typed(a, "other.org/");
        engineLoads(a, "https://other.org/", false);
        assertFalse(MainActivity.DESKTOP_UA.equals(ua(a)));

        // Turned off from the site's settings page, the site is mobile again.
        typed(a, "news.example.com/a");
        engineLoads(a, "https://news.example.com/a", false);
        pageMenu(a, "Site settings");
        tap("Desktop site");
        assertFalse(MainActivity.DESKTOP_UA.equals(ua(a)));
        assertFalse(a.desktopOn("www.example.com"));
    }

    // Four events 16 ms apart move from x=10 to x=700 at y=40, a 690-pixel sideways drag; each
    // event is recycled after it is dispatched.
    static void swipe(View card) {
        long t = android.os.SystemClock.uptimeMillis();
        int[] xs = {10, 60, 400, 700};
        for (int i = 0; i < xs.length; i++) {
            // The first event is a down, the last an up, and the rest are moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, action, xs[i], 40, 0);
            card.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test public void pageSavedOfflineOpensFromOfflineFilesAndReadLaterKeepsRemovesAndUndoes() throws Exception {
        MainActivity a = StartTest.start();
        String url = "https://example.org/article";
        typed(a, "example.org/article");
        pageMenu(a, "Save offline");
        settle();
        pageMenu(a, "Read later");
        settle();
        assertEquals("Added to Read later", toast(a));
        pageMenu(a, "Read later");
        settle();
        // Adding the same page again does not duplicate it but moves it to the top.
        assertEquals("Already in Read later (moved to the top)", toast(a));

        StartTest.find(a.rabexNav, "Menu").performClick();
        ShadowLooper.idleMainLooper();
        tap("Settings");
        tap("Downloads & Files");
        tap("Offline files");
        settle();
        // The row's label is the address followed by ", saved offline", and tapping it opens the
        // copy.
        tap(url + ", saved offline");
        settle();
        WebView copy = webView(PagesTest.latest().getWindow().getDecorView());
        assertTrue(Shadows.shadowOf(copy).getLastLoadedUrl().matches("file://.*/offline-pages/.*\\.mht"));
        // The offline copy is shown with JavaScript turned off.
        assertFalse(copy.getSettings().getJavaScriptEnabled());
        PagesTest.latest().dismiss();

        tap("Read later list");
        settle();
        Dialog list = PagesTest.latest();
        View card = StartTest.find(list.getWindow().getDecorView(), url + ", example.org, opens the offline copy. Swipe sideways to remove");
        assertNotNull(card);
        swipe(card);
        // Idles a second so timed UI work after the swipe completes before the store is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
        assertTrue(ReadLater435.store(a).findUrl(url) < 0);
        // Undo puts the entry back at the top of the list.
        tap("Undo");
        settle();
        assertEquals(url, ReadLater435.store(a).list().get(0).url);
        // The card is looked up again instead of reusing the view that was swiped.
        card = StartTest.find(list.getWindow().getDecorView(), url + ", example.org, opens the offline copy. Swipe sideways to remove");
        card.performLongClick();
        ShadowLooper.idleMainLooper();
        tap("Remove");
        settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Once the only entry is removed, the list shows its empty-state text.
        assertNotNull(StartTest.find(list.getWindow().getDecorView(), "Nothing saved to read later"));
        assertTrue(ReadLater435.store(a).findUrl(url) < 0);
    }

    @Test public void bookmarkAddedEditedAndMadeFromHistory() throws Exception {
        MainActivity a = StartTest.start();
        typed(a, "example.org/doc");
        // The title the engine reports becomes the dialog's default bookmark title.
        page(a).getWebChromeClient().onReceivedTitle(a.tab().wv, "Doc page");
        pageMenu(a, "Add bookmark");
        assertNotNull(PagesTest.shows("Doc page"));
        tap("Save");
        assertEquals("Bookmarked", toast(a));
        pageMenu(a, "Add bookmark");
        // The first field is the title and the second the address, as the saved values below
        // confirm.
        java.util.List<EditText> fields = PagesTest.edits(PagesTest.latest().getWindow().getDecorView(), new java.util.ArrayList<>());
        fields.get(0).setText("Docs");
        // An address of only spaces is refused with a toast and nothing is saved.
        fields.get(1).setText("  ");
        tap("Save");
        assertEquals("Enter a web address", toast(a));
        pageMenu(a, "Add bookmark");
        // The page is already bookmarked, so the same menu row now opens an editor.
        assertNotNull(PagesTest.shows("Edit bookmark"));
        fields = PagesTest.edits(PagesTest.latest().getWindow().getDecorView(), new java.util.ArrayList<>());
        fields.get(0).setText("Docs");
        fields.get(1).setText("example.org/docs");
        tap("Save");
        assertEquals("Bookmark saved", toast(a));
        assertEquals(1, a.arr("bookmarks").length());
        assertEquals("https://example.org/docs", a.arr("bookmarks").optJSONObject(0).optString("url"));
        assertEquals("Docs", a.arr("bookmarks").optJSONObject(0).optString("title"));

        a.save("history", new org.json.JSONArray("[{\"title\":\"Old news\",\"url\":\"https://news.example.in/old\"}]"));
        StartTest.find(a.rabexNav, "Menu").performClick();
        ShadowLooper.idleMainLooper();
        tap("History");
        View row = PagesTest.shows("Old news");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        tap("Add bookmark");
        assertEquals("Bookmarked", toast(a));
        // The new bookmark is appended at index 1, and the history entry it came from remains.
        assertEquals("https://news.example.in/old", a.arr("bookmarks").optJSONObject(1).optString("url"));
        assertEquals(1, a.arr("history").length());
    }

    // Returns "" when no script has run yet.
    static String lastScript(MainActivity a) {
        java.util.List<String> all = ((PageShadow) page(a)).scripts;
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    @Test public void readerViewAndDarkPagesPerSite() {
        MainActivity a = StartTest.start();
        typed(a, "example.org/story");
        pageMenu(a, "Reader mode");
        String reader = lastScript(a);
        assertTrue(reader.contains("getElementById('rabex-reader')"));
        // The labels are filled in, and no unreplaced %EXIT% placeholder remains.
        assertTrue(reader.contains("\"Reader mode\"") && reader.contains("\"Exit\"") && !reader.contains("%EXIT%"));

        pageMenu(a, "Site settings");
        tap("Dark pages");
        assertTrue(a.siteBool("example.org", "autoDark", false));
        assertEquals(1, page(a).getReloadInvocations());
        // Only scripts run by the following load are inspected, from this count on.
        int before = ((PageShadow) page(a)).scripts.size();
        engineLoads(a, "https://example.org/story", true);
        java.util.List<String> ran = ((PageShadow) page(a)).scripts.subList(before, ((PageShadow) page(a)).scripts.size());
        assertTrue(ran.stream().anyMatch(x -> x.contains("var ON=true,BG='0E1724'") && x.contains("var AH='example.org'")));
        // Dark451.state is keyed by the tab's WebView and records whether its page was darkened.
        assertEquals(Boolean.TRUE, Dark451.state.get(a.tab().wv));

        // Another site is not darkened.
        typed(a, "other.org/");
        before = ((PageShadow) page(a)).scripts.size();
        engineLoads(a, "https://other.org/", true);
        assertFalse(((PageShadow) page(a)).scripts.subList(before, ((PageShadow) page(a)).scripts.size()).stream().anyMatch(x -> x.contains("var ON=true")));
        assertEquals(Boolean.FALSE, Dark451.state.get(a.tab().wv));
    }

    @Test public void speedTestDownloadsAndUploadsFromTheSpeedServerThenDataUsageCounts() throws Exception {
        MockWebServer server = new MockWebServer();
        java.util.concurrent.atomic.AtomicLong taken = new java.util.concurrent.atomic.AtomicLong();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // Upload paths count the bytes they receive; any other path returns as many zero
                // bytes as its "bytes" query parameter asks for, and a missing parameter throws
                // NumberFormatException.
                if (r.getPath().startsWith("/__up")) {
                    taken.addAndGet(r.getBodySize());
                    return new MockResponse();
                }
                int n = Integer.parseInt(r.getRequestUrl().queryParameter("bytes"));
                return new MockResponse().setBody(new Buffer().write(new byte[n]));
            }
        });
        server.start();
        // Points the app's speed test at the local server; it is cleared in finally so other tests
        // use the default.
        System.setProperty("rabex.speed.base", "http://127.0.0.1:" + server.getPort());
        try {
            MainActivity a = StartTest.start();
            // 2 × 1,048,576 = 2,097,152 bytes arrive between the two loads, which the usage screen
            // later shows as 2.0 MB.
            PageShadow.Traffic.rx = 1_000_000;
            PageShadow.Traffic.tx = 100_000;
            typed(a, "example.org/");
            engineLoads(a, "https://example.org/", true);
            PageShadow.Traffic.rx += 2 * 1048576;
            engineLoads(a, "https://example.org/", true);
            // Waits for the shield's executor, then expects an ad script request to be
            // intercepted; that one block is what "Blocked" later counts.
            Net450.SHIELD_IO.submit(() -> {}).get(30, TimeUnit.SECONDS);
            assertNotNull(a.shieldIntercept(a.tab(), ShieldTest.req("https://securepubads.doubleclick.net/tag/js/gpt.js", false, false)));

            StartTest.find(a.rabexNav, "Menu").performClick();
            ShadowLooper.idleMainLooper();
            tap("Settings");
            tap("Network & Connectivity");
            tap("Network Speed Test");
            Dialog speed = PagesTest.latest();
            ShadowConnectivityManager net = Shadows.shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE));
            // With no active default network, the test is refused with a message rather than
            // started.
            net.setDefaultNetworkActive(false);
            tap("Start speed test");
            assertNotNull(PagesTest.shows("No active network. Connect and try again."));
            net.setDefaultNetworkActive(true);
            ((CheckBox) PagesTest.shows("Include upload test (up to 5 seconds / 10 MB)")).setChecked(true);
            tap("Start speed test");
            // currentSpeedProbe returns to null when the run ends.
            PagesTest.until(() -> a.currentSpeedProbe == null);
            String result = text(speed.getWindow().getDecorView(), "MB received in");
            // (?s) lets .* cross the newline between the download line and the upload line.
            assertTrue(result, result.matches("(?s)(Capped short sample|Measured average) · .*\nUpload .* Mbps · .* MB acknowledged"));
            assertTrue(taken.get() > 0);

            tap("Check Data Usage");
            tap("Legacy observed usage");
            View usage = PagesTest.latest().getWindow().getDecorView();
            assertNotNull(StartTest.find(usage, "2.0 MB"));
            // Two finished loads of the page count as 2 pages.
            assertEquals("2", valueOf(StartTest.find(usage, "Pages")));
            assertEquals("1", valueOf(StartTest.find(usage, "Blocked")));
        } finally {
            PageShadow.Traffic.rx = PageShadow.Traffic.tx = 0;
            System.clearProperty("rabex.speed.base");
            server.shutdown();
        }
    }

    /** The text of the first text view under root that contains part, null when none. */
    static String text(View root, String part) {
        // Pre-order depth-first search: the root itself is checked before its children, and the
        // first match wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return ((TextView) root).getText().toString();
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            String t = text(((android.view.ViewGroup) root).getChildAt(i), part);
            if (t != null) return t;
        }
        return null;
    }

    /** A figure's value: the last text in the box holding its label. */
    static String valueOf(View label) {
        // Expects the label's parent to be a ViewGroup whose last child is a TextView; anything
        // else throws ClassCastException.
        android.view.ViewGroup box = (android.view.ViewGroup) label.getParent();
        return ((TextView) box.getChildAt(box.getChildCount() - 1)).getText().toString();
    }

    // Depth-first search returning the first WebView found, or null when the tree holds none.
    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = webView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
