/*
 * Drives the app's ad shield under Robolectric: each test starts MainActivity as a returning user,
 * waits for the shield's background loads, then calls the current tab's WebViewClient directly
 * with page starts, requests and finishes, and reads the outcome from intercept responses, the
 * scripts the page ran, preferences and on-screen texts. A WebView shadow records every evaluated
 * script in one static list, which phone() clears before each test; phone() also resets Fix440f's
 * static "shared" field and raises the memory class. The UI helpers search the newest showing
 * dialog for a label, so taps must follow the order in which the menu screens open. The update
 * test points list downloads at a local HTTPS MockWebServer through a system property and a
 * swapped default socket factory, and restores both at the end.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The ad shield from the app's start: filter and hosts lists, cosmetics, list updates, its pages and statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShieldTest.Scripts.class)
public class ShieldTest {
    /**
     * The site most tests visit; the files under it, such as PAGE + "app.js" and
     * "banner_ads/top.png", serve as the site's own requests.
     */
    static final String PAGE = "https://news.example.in/";

    /** Keeps every script the app runs on its pages. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Static, so one list collects scripts from every tab's WebView; phone() empties it before
         * each test, and some tests also empty it between visits.
         */
        static final List<String> run = new ArrayList<>();

        /**
         * Records the script before passing it to ShadowWebView, so the test sees it whatever the
         * shadow then does with it.
         */
        @Implementation protected void evaluateJavascript(String js, ValueCallback<String> done) {
            run.add(js);
            super.evaluateJavascript(js, done);
        }

        /**
         * A substring match over all recorded scripts, so a test can check that a CSS rule reached
         * the page without knowing how the app wraps it.
         */
        static boolean any(String part) {
            for (String js : run) if (js.contains(part)) return true;
            return false;
        }
    }

    @Before public void phone() {
        Scripts.run.clear();
        // A fresh process: no tab store of an earlier test's files.
        org.robolectric.util.ReflectionHelpers.setStaticField(Fix440f.class, "shared", null);
        // A phone with room for all three lists (Robolectric's default memory class is a low-memory one).
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
    }

    /** The app as a returning user starts it, with its filter lists loaded. */
    static MainActivity start() throws Exception {
        // Without settle() the first blocked() checks could run before the filter lists have
        // finished loading.
        MainActivity a = StartTest.start();
        settle();
        return a;
    }

    /** Waits for the shield's loads, then runs what they posted. */
    static void settle() throws Exception {
        // Submits an empty task and waits on its Future, so the test waits until the executor has
        // run it; after 30 seconds a TimeoutException fails the test.
        Net450.SHIELD_IO.submit(() -> {}).get(30, TimeUnit.SECONDS);
        // Then runs the main-thread work the loads posted.
        ShadowLooper.idleMainLooper();
    }

    /** Types an address and lets its page start and finish as the WebView reports them. */
    static void visit(MainActivity a, String url) {
        a.urlEdit.setText(url);
        // Sends the keyboard's Go action to the address bar; idling the looper lets the load the
        // app starts go ahead.
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        load(a, url);
    }

    /**
     * Calls the client's callbacks in the order a real page would: started, the main-frame
     * request, then finished.
     */
    static void load(MainActivity a, String url) {
        WebView wv = a.tab().wv;
        WebViewClient c = client(a);
        c.onPageStarted(wv, url, null);
        c.shouldInterceptRequest(wv, req(url, true, false));
        c.onPageFinished(wv, url);
        // Lets anything the callbacks posted run before the caller checks Scripts.run or the
        // counts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The client the app installed on the current tab's WebView, as the shadow recorded it.
     */
    static WebViewClient client(MainActivity a) { return shadowOf(a.tab().wv).getWebViewClient(); }

    /**
     * A minimal request: main marks a main-frame load and gesture a user-started one; the method
     * is always GET and the headers are always empty.
     */
    static WebResourceRequest req(String url, boolean main, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page's request to url is answered empty (true) or left to load (false). */
    static boolean blocked(MainActivity a, String url) throws Exception {
        // Asked as a subresource of the page: not the main frame and with no gesture.
        WebResourceResponse r = client(a).shouldInterceptRequest(a.tab().wv, req(url, false, false));
        // A null response lets WebView load the resource itself.
        if (r == null) return false;
        // A blocked answer must carry an empty body, so its first read returns -1; a response that
        // has content fails the test instead of counting as blocked.
        assertEquals(-1, r.getData().read());
        return true;
    }

    /** Taps the view showing label (its clickable row or button). */
    static void tap(View root, String label) {
        View v = StartTest.find(root, label);
        assertNotNull("no " + label, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The newest screen still open. */
    static Dialog front() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from newest to oldest and skips dialogs that were dismissed but are still in
        // Robolectric's shown list.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /**
     * Throws NullPointerException when no dialog is showing.
     */
    static View top() { return front().getWindow().getDecorView(); }

    static void back() {
        // Closes only the newest dialog, which brings back the one beneath it; the first test uses
        // this to go from Filter list back to the Ad Block page.
        front().dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the app's toast pill on any open window, null when none shows. */
    static String toast(MainActivity a) {
        String text = null;
        List<View> roots = new ArrayList<>();
        roots.add(a.getWindow().getDecorView());
        // Collects the main window first, then every dialog that is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        for (View r : roots) {
            View t = r.findViewWithTag("rabexToast");
            // A later root overwrites an earlier match, so when several windows hold a toast pill,
            // the text from the last dialog in the list wins.
            if (t != null) text = shown(t).trim();
        }
        return text;
    }

    /** Menu, then each label on the screen it opens. */
    static void menu(MainActivity a, String... path) {
        tap(a.rabexNav, "Menu");
        // Each label is looked up on whichever screen is newest at that moment, so the path must
        // follow the order in which the screens open.
        for (String label : path) tap(top(), label);
    }

    /** The Ad Block page: Menu, Settings, Privacy tools, Ad Block. */
    static void adBlockPage(MainActivity a) { menu(a, "Settings", "Privacy tools", "Ad Block"); }

    /**
     * Walks the tree depth first and appends each TextView's text followed by a newline; hidden
     * views are included, so order-sensitive checks such as "Ads: 7\nToday: 2" depend on the
     * layout order.
     */
    static String shown(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(shown(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test public void listedAdAndTrackerHostsAreAnsweredEmptyAndCountedWhileTheShieldIsOn() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        String own = PAGE + "banner_ads/top.png";
        assertTrue(blocked(a, "https://securepubads.doubleclick.net/tag/js/gpt.js")); // hosts list, ad
        assertTrue(blocked(a, "https://www.google-analytics.com/collect?v=1"));       // hosts list, tracker
        assertTrue(blocked(a, "https://ads.rediff.com/banner.js"));                    // IndianList
        assertFalse(blocked(a, PAGE + "app.js"));
        assertFalse(blocked(a, own)); // Strong leaves the site's own files alone
        // Runs anything the blocks posted before the counts are read.
        ShadowLooper.idleMainLooper();
        // Three blocks so far: the doubleclick and rediff hosts count as ads and google-analytics
        // as a tracker, so {2, 1, 0, 0} in the order ads, trackers, pop-ups, redirects, the same
        // order the Ad Block page shows them in.
        assertArrayEquals(new long[] {2, 1, 0, 0}, a.shieldStats.values());

        adBlockPage(a);
        tap(top(), "Filter list");
        tap(top(), "Maximum (opt-in)");
        assertTrue(blocked(a, own));

        back();
        // With "Block ads" off, none of the three requests blocked above is blocked any more,
        // including the own-site banner that Maximum caught.
        tap(top(), "Block ads");
        assertFalse(a.sp.getBoolean("adblock", true));
        assertFalse(blocked(a, "https://securepubads.doubleclick.net/tag/js/gpt.js"));
        assertFalse(blocked(a, "https://ads.rediff.com/banner.js"));
        assertFalse(blocked(a, own));
    }

    @Test public void adElementsAreHiddenByGenericAndPerSiteCss() throws Exception {
        MainActivity a = start();
        visit(a, "https://timesofindia.indiatimes.com/india");
        // The per-site rule appears only on its site, while the generic rules appear on every
        // site, as the example.org visit below checks.
        assertTrue(Scripts.any(".ad-slot{display:none!important}"));   // IndianList, this site
        assertTrue(Scripts.any(".adsbygoogle{display:none!important}")); // res/raw/cosmetic
        assertTrue(Scripts.any("#ad-top"));                               // advanced/cosmetic-generic.json

        Scripts.run.clear();
        visit(a, "https://example.org/");
        assertFalse(Scripts.any(".ad-slot"));
        assertTrue(Scripts.any(".adsbygoogle{display:none!important}"));

        // The preference is changed directly rather than through the page, and takes effect on the
        // next visit.
        a.sp.edit().putBoolean("adblock", false).apply();
        Scripts.run.clear();
        visit(a, "https://timesofindia.indiatimes.com/india");
        assertFalse(Scripts.any("display:none!important") || Scripts.any("#ad-top"));
    }

    @Test public void filterListPageSwitchesTheShieldItsListsAndUpdates() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        adBlockPage(a);
        tap(top(), "Filter list");
        String page = shown(top());
        assertTrue(page, page.contains("On - EasyPrivacy + IndianList")); // the bundled EasyList fails its pin
        assertTrue(page.contains("Last check: not yet. Bundled lists are used until then."));
        assertTrue(page.contains("This month"));

        tap(top(), "IndianList");
        // Switching a list reloads the shield in the background, so the checks wait for it.
        settle();
        assertFalse(blocked(a, "https://ads.rediff.com/banner.js"));
        assertTrue(blocked(a, "https://static.hotjar.com/c/hotjar.js")); // EasyPrivacy still on

        tap(top(), "Update automatically");
        tap(top(), "Wi-Fi only");
        assertFalse(a.sp.getBoolean("abl_auto", true));
        assertTrue(a.sp.getBoolean("abl_wifi_only", false));

        tap(top(), "Advanced ad blocking");
        settle();
        // With advanced blocking off, EasyPrivacy's tracker rule stops matching, while the
        // hosts-list block keeps working.
        assertEquals("Off", a.advancedShield.state());
        assertFalse(blocked(a, "https://static.hotjar.com/c/hotjar.js"));
        assertTrue(blocked(a, "https://securepubads.doubleclick.net/x.js")); // the hosts list stays
        assertTrue(shown(top()).contains("Off"));
    }

    @Test public void hostsFileUpdateBlocksItsHostsAndABrokenOneFallsBackToTheBundledList() throws Exception {
        // Written into the app's files directory before start(), so the shield reads it during its
        // first load.
        File ads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "adhosts_update.txt");
        Files.write(ads.toPath(), "# hosts\n0.0.0.0 ads.newnetwork.example pop.newnetwork.example\n"
                .getBytes(StandardCharsets.UTF_8));
        MainActivity a = start();
        visit(a, PAGE);
        assertTrue(blocked(a, "https://pop.newnetwork.example/p.js"));
        assertFalse(blocked(a, "https://securepubads.doubleclick.net/x.js")); // the update replaces the bundled ad hosts
        assertTrue(blocked(a, "https://www.google-analytics.com/collect"));   // bundled trackers stay

        // None of these lines is an address followed by a valid host name, so the next start is
        // expected to set the file aside.
        Files.write(ads.toPath(), "not a host\nnor this one\n::\n0.0.0.0\nbad host name\nx\n"
                .getBytes(StandardCharsets.UTF_8));
        // A second activity in the same test; its start reloads the lists and rereads the file.
        MainActivity b = start();
        visit(b, PAGE);
        assertTrue(blocked(b, "https://securepubads.doubleclick.net/x.js"));
        assertFalse(blocked(b, "https://pop.newnetwork.example/p.js"));
    }

    @Test public void resourceRulesBlockAndAllowByLineAndABadLineRejectsTheText() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        adBlockPage(a);
        // Each line holds an action, a host, a path prefix and two more fields ("script", "image"
        // or "any" here); the "#" line is not counted, so four lines give 3 rules saved; the allow
        // line's longer prefix lets /ads/ok/ through.
        saveRules("# mine\nblock cdn.example.net /ads/ any any\nallow cdn.example.net /ads/ok/ script any\n"
                + "block news.example.in /promo/ image any");
        assertEquals("3 rules saved", toast(a));
        assertTrue(blocked(a, "https://cdn.example.net/ads/a.js"));
        assertFalse(blocked(a, "https://cdn.example.net/ads/ok/b.js"));
        assertTrue(blocked(a, PAGE + "promo/p.png"));

        // The second line's prefix "ads" does not start with "/", so the whole text is rejected:
        // neither of its rules applies, and the earlier set stays in force and in the preferences.
        saveRules("block cdn.example.net /x/ any any\nblock cdn.example.net ads any any");
        assertEquals("Use a literal path prefix, no wildcard/query", toast(a));
        assertTrue(front() instanceof AlertDialog); // kept open to mend the text
        assertTrue(blocked(a, "https://cdn.example.net/ads/a.js"));
        assertFalse(blocked(a, "https://cdn.example.net/x/a.js"));
        assertTrue(a.sp.getString("resourceRules", "").startsWith("block cdn.example.net /ads/ any any\n"));
    }

    static void saveRules(String text) {
        // Opens the rules editor from the Ad Block page, which must be the newest screen at the
        // time.
        tap(top(), "URL / resource rules");
        AlertDialog d = (AlertDialog) front();
        // The first EditText in the dialog is the rules box.
        EditText box = (EditText) find(d.getWindow().getDecorView(), EditText.class);
        box.setText(text);
        // The positive button runs the save; idling lets the toast and the dialog's state settle.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View find(View root, Class<?> type) {
        // Depth-first, root included; returns the first view of the type, or null.
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View hit = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }

    /** IndianList text of n rules, each padded to size. */
    static String indianList(int n, String pad) {
        // Example: indianList(2, "p") gives the header, "||ad0.p.in^$third-party",
        // "||ad1.p.in^$third-party", then "||fresh-ads.example^"; a longer pad makes the text
        // bigger without changing how many rules it has.
        StringBuilder b = new StringBuilder("[Adblock Plus 2.0]\n! Title: IndianList\n! Version: 202701010000\n");
        for (int i = 0; i < n; i++) b.append("||ad").append(i).append('.').append(pad).append(".in^$third-party\n");
        return b.append("||fresh-ads.example^\n").toString();
    }

    @Test public void dailyWorkerAndUpdateNowStoreNewerListsButRefuseAShrunkOrBrokenOne() throws Exception {
        // A certificate valid for both local names, so HTTPS to the MockWebServer passes host
        // checks.
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
        MockWebServer web = new MockWebServer();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // An array, so the dispatcher always serves the current body and the test can swap it
        // between updates.
        String[] body = {indianList(2500, "list-update-network-example")};
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // Only /indianlist.txt gets a body; every other path gets a 404.
                return "/indianlist.txt".equals(r.getPath())
                        ? new MockResponse().setBody(body[0]) : new MockResponse().setResponseCode(404);
            }
        });
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default HTTPS factory now trusts the test certificate; the original is restored in
        // finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        try {
            web.start();
            // The list base points at the mock server for the app's downloads.
            System.setProperty("rabex.lists.base", web.url("/").toString());
            MainActivity a = start();
            visit(a, PAGE);
            FilterLists.L indian = FilterLists.ALL[2];
            assertFalse(blocked(a, "https://fresh-ads.example/x.js"));

            // The daily job, made and run as WorkManager does.
            java.lang.reflect.Constructor<androidx.work.WorkerParameters> params = androidx.work.WorkerParameters.class
                    .getDeclaredConstructor(java.util.UUID.class, androidx.work.Data.class, int.class);
            params.setAccessible(true);
            new FilterListWorker(a.getApplicationContext(), params.newInstance(java.util.UUID.randomUUID(),
                    androidx.work.Data.EMPTY, 0)).doWork();
            assertEquals("downloaded", FilterLists.info(a, indian).source);
            String sha = a.sp.getString("abl_sha_indianlist", "");
            // The stored hash must match the bytes of the saved file.
            assertEquals(sha, AdvancedShield.sha256(Files.readAllBytes(FilterLists.file(a, indian).toPath())));
            settle();
            assertTrue(blocked(a, "https://fresh-ads.example/x.js"));

            adBlockPage(a);
            tap(top(), "Filter list");
            // 1100 rules against 2500 is fewer than half; the longer pad keeps the file large, so
            // only the rule count drops.
            body[0] = indianList(1100, "list-update-network-example-padded-out-to-keep-the-list-over-the-size-floor");
            assertTrue(updateNow(a).contains("IndianList: kept current copy")); // half the rules missing
            assertEquals("Could not update, current lists kept", toast(a));
            body[0] = "<!doctype html><html><body>Sign in to continue</body></html>";
            String page = updateNow(a);
            assertTrue(page, page.contains("Last check: Failed"));  // a web page, not a list
            // Neither failed update changed the stored hash or the file, and the fresh-ads rule
            // still blocks after reloading.
            assertEquals(sha, a.sp.getString("abl_sha_indianlist", ""));
            assertEquals(sha, AdvancedShield.sha256(Files.readAllBytes(FilterLists.file(a, indian).toPath())));
            settle();
            assertTrue(blocked(a, "https://fresh-ads.example/x.js"));
        } finally {
            // Undone even when an assertion fails, so later tests use the default list base and
            // socket factory.
            System.clearProperty("rabex.lists.base");
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
            web.shutdown();
        }
    }

    /** Taps "Update now" on the filter list page and waits for its report; returns the page's texts. */
    static String updateNow(MainActivity a) throws Exception {
        tap(top(), "Update now");
        // Polls every 20 ms while the page shows "Checking lists", running main-thread posts each
        // time; after 30 seconds the test fails.
        for (long end = System.currentTimeMillis() + 30_000; shown(top()).contains("Checking lists"); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("no outcome");
            ShadowLooper.idleMainLooper();
        }
        return shown(top());
    }

    @Test public void shieldPageShowsTodaysBlocksAndTheWeeksTotals() throws Exception {
        // Yesterday as a yyyyMMdd key, the format the shield's day counts use.
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date(System.currentTimeMillis() - 86_400_000L));
        // Seeds yesterday with 5 ads (index 0) and 2 redirects (index 3), written with commit so
        // they are stored before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit()
                .putLong("shield_" + yesterday + "_0", 5).putLong("shield_" + yesterday + "_3", 2).commit();
        MainActivity a = start();
        visit(a, PAGE);
        blocked(a, "https://securepubads.doubleclick.net/x.js");
        blocked(a, "https://www.googletagmanager.com/gtm.js");
        blocked(a, "https://ads.rediff.com/banner.js");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS); // the day's counts are written
        adBlockPage(a);
        String page = shown(top());
        // Today doubleclick and rediff are ads and googletagmanager is a tracker; the totals add
        // yesterday: 5 + 2 = 7 ads and 0 + 2 = 2 redirects.
        assertTrue(page, page.contains("Ads: 7\nToday: 2\nTrackers: 1\nToday: 1\nPop-ups: 0\nToday: 0\nRedirects: 2\nToday: 0"));
        // Today's stored ads count, under index 0, is 2.
        assertEquals(2, a.sp.getLong("shield_" + Net450.dayKey() + "_0", 0));
    }
}
