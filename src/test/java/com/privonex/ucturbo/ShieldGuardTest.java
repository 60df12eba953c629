/*
 * Exercises the shield's guards end to end from a started activity: popup windows and page
 * redirects, cookie-banner hiding, clipboard reads, the data saver with its usage and network
 * centers, local user scripts and per-site storage. Two shadows replace platform behaviour:
 * Traffic returns static byte counters that the tests bump, and Jar serves one cookie manager per
 * test. phone() resets both before every test. The tests then drive the app through ShieldTest's
 * helpers and the WebView's client and chrome client, idling the main looper after each step so
 * posted work lands before the asserts.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.ShieldTest.PAGE;
import static com.privonex.ucturbo.ShieldTest.Scripts;
import static com.privonex.ucturbo.ShieldTest.adBlockPage;
import static com.privonex.ucturbo.ShieldTest.back;
import static com.privonex.ucturbo.ShieldTest.client;
import static com.privonex.ucturbo.ShieldTest.front;
import static com.privonex.ucturbo.ShieldTest.load;
import static com.privonex.ucturbo.ShieldTest.menu;
import static com.privonex.ucturbo.ShieldTest.req;
import static com.privonex.ucturbo.ShieldTest.shown;
import static com.privonex.ucturbo.ShieldTest.start;
import static com.privonex.ucturbo.ShieldTest.tap;
import static com.privonex.ucturbo.ShieldTest.toast;
import static com.privonex.ucturbo.ShieldTest.top;
import static com.privonex.ucturbo.ShieldTest.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The shield's guards from the app's start: popups, cookie banners, clipboard, data saver, user scripts, site storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShieldTest.Scripts.class, ShieldGuardTest.Traffic.class, ShieldGuardTest.Jar.class})
public class ShieldGuardTest {
    /** The app's traffic counters as Android keeps them. */
    @Implements(TrafficStats.class)
    public static class Traffic {
        /**
         * Shared by every call and every test. phone() sets a baseline of 1,000,000 received and
         * 10,000 sent, and tests add bytes to it.
         */
        static long rx, tx;

        /**
         * The uid is ignored, so every uid reads the same counter.
         */
        @Implementation protected static long getUidRxBytes(int uid) { return rx; }

        @Implementation protected static long getUidTxBytes(int uid) { return tx; }
    }

    /** Android's cookie jar, which drops a cookie set again with Max-Age=0 (Robolectric's keeps the old one). */
    @Implements(CookieManager.class)
    public static class Jar extends ShadowCookieManager {
        /**
         * Built lazily on the first getInstance and cleared in phone(), so each test starts with
         * an empty jar.
         */
        static CookieManager jar;

        @Implementation protected static CookieManager getInstance() {
            if (jar == null) jar = new RoboCookieManager() {
                @Override public void setCookie(String url, String value) {
                    super.setCookie(url, value);
                    // Only a value containing exactly ';Max-Age=0', with no space after the
                    // semicolon, triggers removal. Any other value is kept as the base jar stores
                    // it.
                    if (!value.contains(";Max-Age=0")) return;
                    // The name is the text before the first '=', and the host comes from the URL.
                    String name = value.substring(0, value.indexOf('=')), host = android.net.Uri.parse(url).getHost();
                    // Reaches RoboCookieManager's private 'store' list and its cookies' 'mName'
                    // and 'mHostname' fields by reflection, so this depends on those field names.
                    // Every cookie matching both the name and the host is deleted.
                    java.util.List<?> store = ReflectionHelpers.getField(this, "store");
                    store.removeIf(c -> name.equals(ReflectionHelpers.getField(c, "mName")) && host.equals(ReflectionHelpers.getField(c, "mHostname")));
                }
            };
            return jar;
        }
    }

    @Before public void phone() {
        // The jar is dropped before ShieldTest's setup so any cookie work there uses a fresh one.
        // The counters are set last as this test's baseline.
        Jar.jar = null;
        new ShieldTest().phone();
        Traffic.rx = 1_000_000;
        Traffic.tx = 10_000;
    }

    /** A window the page opens (tabChrome.onCreateWindow); its WebView, or null when none was made. */
    static WebView newWindow(MainActivity a, boolean gesture) {
        WebView wv = a.tab().wv;
        // The transport travels in the message as its obj. If the app makes a window, its WebView
        // ends up in the transport.
        WebView.WebViewTransport transport = wv.new WebViewTransport();
        Message m = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // isDialog is always false here. The gesture flag tells whether a user tap started the
        // window.
        shadowOf(wv).getWebChromeClient().onCreateWindow(wv, false, gesture, m);
        ShadowLooper.idleMainLooper();
        // Null when the app declined to make a window.
        return transport.getWebView();
    }

    /** The window's first address, as its WebView asks the app; true when the app stops it. */
    static boolean goes(WebView w, String url, boolean gesture) {
        // Returns the client's own verdict: true means the app took over the navigation instead of
        // letting the WebView load it.
        boolean stopped = shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, req(url, true, gesture));
        ShadowLooper.idleMainLooper();
        return stopped;
    }

    // Null when no pill is showing, which some tests assert.
    static View pill(MainActivity a) { return a.getWindow().getDecorView().findViewWithTag("rabexPopupSnackbar"); }

    @Test public void popupsAndCrossSiteRedirectsAreBlockedWithThePillAndCanBeAllowed() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        WebView page = a.tab().wv;
        // A script's window to a popunder network: stopped and counted, no pill.
        WebView ad = newWindow(a, false);
        // No gesture and an ad-network address: the window is blocked silently, with no pill and
        // still one tab.
        assertTrue(goes(ad, "https://go.popads.net/pop.php?zoneid=1", false));
        assertNull(pill(a));
        assertEquals(1, a.tabs.size());
        // A tapped link of the site that opens a new window: it opens as a tab in front.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE + "story/1"));
        // The hit-test result makes the tap look like a link to the site's own story. The window
        // loads and becomes the second tab, now current.
        assertFalse(goes(newWindow(a, true), PAGE + "story/1", true));
        assertEquals(2, a.tabs.size());
        assertEquals(1, a.cur);
        // Returns to the first tab so the next window is opened from the original page.
        a.showTab(0);
        // A tap that opens another site's window: blocked with the pill; Allow opens it in a new tab.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // An unknown hit result with a gesture to another host is blocked. Allow in the pill then
        // opens the address as a third tab.
        assertTrue(goes(newWindow(a, true), "https://deals.example.com/offer", true));
        assertTrue(shown(pill(a)).contains("Popup blocked"));
        tap(pill(a), "Allow");
        assertEquals(3, a.tabs.size());
        assertEquals("https://deals.example.com/offer", a.tab().url);
        a.showTab(0);
        // The page jumping to a shop by itself: stopped with the "Redirect blocked" pill; Allow goes there.
        assertTrue(client(a).shouldOverrideUrlLoading(page, req("https://www.flipkart.com/deal", true, false)));
        // Lets the posted pill appear before its text is read.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(pill(a)).contains("Redirect blocked"));
        assertFalse(client(a).shouldOverrideUrlLoading(page, req(PAGE + "next", true, false))); // its own pages pass
        tap(pill(a), "Allow");
        // For a redirect, Allow loads the address into the same page rather than a new tab.
        assertEquals("https://www.flipkart.com/deal", shadowOf(page).getLastLoadedUrl());
        // Two popups were counted (the ad window and the cross-site tap) and one redirect.
        // Same-site navigations add nothing.
        assertEquals(2, a.shieldStats.values()[MainActivity.ST_POPUPS]);
        assertEquals(1, a.shieldStats.values()[MainActivity.ST_REDIRECTS]);

        // Always allow on this site (a long press on the pill): its windows open at once.
        assertTrue(goes(newWindow(a, true), "https://deals.example.com/more", true));
        // A long press opens a popup list whose first item is the per-site always-allow choice.
        // Choosing it also opens the pending window as the current tab.
        pill(a).performLongClick();
        PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView items = (android.widget.ListView) ShieldTest.find(options.getContentView(), android.widget.ListView.class);
        assertEquals("Always allow on this site", items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("https://deals.example.com/more", a.tab().url);
        a.showTab(0);
        // The page's host now stores blockPopups false. A later window without a gesture therefore
        // becomes the current tab at once, and its first address passes.
        assertFalse(a.siteBool("news.example.in", "blockPopups", true));
        WebView next = newWindow(a, false);
        assertSame(next, a.tab().wv);
        assertFalse(goes(next, "https://elsewhere.example.org/", false));
    }

    @Test public void pageJumpsSpareSignInButStopSearchHijacksAndOnMaximumEveryAutomaticJump() throws Exception {
        MainActivity a = start();
        visit(a, "https://blog.example.org/post");
        WebView page = a.tab().wv;
        // A sign-in address passes, while a search-results address with a query is stopped. A
        // plain jump to another site passes at the default level.
        assertFalse(client(a).shouldOverrideUrlLoading(page, req("https://accounts.google.com/o/oauth2/auth?client_id=1", true, false)));
        assertTrue(client(a).shouldOverrideUrlLoading(page, req("https://www.google.com/search?q=cheap+flights", true, false)));
        assertFalse(client(a).shouldOverrideUrlLoading(page, req("https://other.example.net/", true, false))); // Strong
        ShadowLooper.idleMainLooper();
        assertNull(pill(a)); // a hijack is stopped quietly
        assertEquals(1, a.shieldStats.values()[MainActivity.ST_REDIRECTS]);

        // Switching the filter list to Maximum stops every automatic cross-site jump but lets a
        // gesture through, and the stop now shows a pill.
        adBlockPage(a);
        tap(top(), "Filter list");
        tap(top(), "Maximum (opt-in)");
        assertTrue(client(a).shouldOverrideUrlLoading(page, req("https://other.example.net/", true, false)));
        assertFalse(client(a).shouldOverrideUrlLoading(page, req("https://other.example.net/", true, true))); // a tapped link
        ShadowLooper.idleMainLooper();
        assertNotNull(pill(a));
    }

    @Test public void cookieBannersAreHiddenByTheGlobalSwitchAndEachSitesOwnChoice() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        // Scripts.any looks for the text in the scripts injected so far.
        assertFalse(Scripts.any("#onetrust-banner-sdk")); // off until switched on
        adBlockPage(a);
        tap(top(), "Hide cookie banners");
        // Turning the switch on injects into the open page at once, not only on its next load.
        assertTrue(Scripts.any("#onetrust-banner-sdk")); // the open page follows at once
        back();
        back();
        // Cleared so the next check sees only scripts injected for the new page.
        Scripts.run.clear();
        visit(a, "https://shop.example.net/");
        assertTrue(Scripts.any("#onetrust-banner-sdk"));

        // This site's own choice, from its Site settings (Settings, Privacy & Security, Cookies).
        CookieManager.getInstance().setCookie("https://shop.example.net/", "consent=no");
        // The cookie makes the shop appear in the Cookies list. The site's own settings open from
        // its row as item 1.
        menu(a, "Settings", "Privacy & Security", "Cookies", "shop.example.net");
        shadowOf(((AlertDialog) front()).getListView()).performItemClick(1); // Site settings
        ShadowLooper.idleMainLooper();
        Scripts.run.clear();
        tap(top(), "Hide cookie banners");
        // The site's switch writes false under CookieBanner435.SITE_KEY. The re-injected script
        // carries the host in its exclusion list.
        assertFalse(a.siteBool("shop.example.net", CookieBanner435.SITE_KEY, true));
        assertTrue(Scripts.any("[\"shop.example.net\"]")); // the open page leaves it out now
    }

    /** The page reads the clipboard through the guard's prompt; the answer the app gives it. */
    static String read(MainActivity a) {
        // The result callback does nothing; only the text the app writes into r matters.
        JsPromptResult r = new JsPromptResult(res -> {});
        // The app must claim the guard's clipboard-read prompt. Its answer is 'allow', 'deny', or
        // 'mask:' followed by the masked text.
        assertTrue(shadowOf(a.tab().wv).getWebChromeClient().onJsPrompt(a.tab().wv, PAGE, "rabex-clip:read", "", r));
        return r.getStringResult();
    }

    static void clip(String text) {
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
    }

    static void guardMode(MainActivity a, int mode) {
        adBlockPage(a);
        tap(top(), "Clipboard guard");
        // The list position is the mode constant itself, so OFF and BLOCK must equal their row
        // indexes.
        shadowOf(((AlertDialog) front()).getListView()).performItemClick(mode);
        ShadowLooper.idleMainLooper();
        back();
        back();
        back();
    }

    @Test public void pageReadingTheClipboardGetsCodesAndCardsMaskedOrRefusedByTheMode() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        clip("Your OTP is 482913");
        // Six code digits become six bullets. Below, the valid card's whole 16-digit number
        // becomes four bullets plus its last group, and the expiry is kept.
        assertEquals("mask:Your OTP is \u2022\u2022\u2022\u2022\u2022\u2022", read(a)); // Mask is the default
        clip("Card 4111 1111 1111 1111 exp 12/29");
        assertEquals("mask:Card \u2022\u2022\u2022\u2022 1111 exp 12/29", read(a));
        clip("Card 4111 1111 1111 1112"); // fails the Luhn check: not a card
        // Text with no code and no valid card is allowed untouched.
        assertEquals("allow", read(a));

        guardMode(a, ClipboardShield.BLOCK);
        clip("482913");
        // Block refuses a bare code but still allows plain text. Off then allows even the code.
        assertEquals("deny", read(a));
        clip("meet at 5 pm");
        assertEquals("allow", read(a));

        guardMode(a, ClipboardShield.OFF);
        clip("482913");
        assertEquals("allow", read(a));
    }

    /** Flips the n-th (0 first) switch named label. */
    static void flip(View root, String label, int n) {
        // Matches are collected in tree order first. An n past the number found throws
        // IndexOutOfBoundsException.
        java.util.List<View> hits = new java.util.ArrayList<>();
        switches(root, label, hits);
        hits.get(n).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void switches(View v, String label, java.util.List<View> out) {
        // Matches on content description, not visible text, and only for compound buttons such as
        // switches.
        if (v instanceof android.widget.CompoundButton && label.contentEquals(String.valueOf(v.getContentDescription()))) out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) switches(((android.view.ViewGroup) v).getChildAt(i), label, out);
    }

    static String image(MainActivity a, String url) throws Exception {
        // A blocked image comes back as a response typed 'image/gif'. Null means the request is
        // left to the network.
        WebResourceResponse r = client(a).shouldInterceptRequest(a.tab().wv, req(url, false, false));
        return r == null ? null : r.getMimeType();
    }

    @Test public void dataSaverBlocksImagesPerSiteAndStopsAutoplayAndTrackingForAllSites() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        menu(a, "This page", "Data saver");
        flip(top(), "Block images", 0); // this site
        back();
        assertEquals(PAGE, shadowOf(a.tab().wv).getLastLoadedUrl()); // reloaded
        load(a, PAGE);
        // With images blocked for the site, images from it and from other hosts on its page are
        // swapped. Scripts are not, and automatic image loading is off.
        assertEquals("image/gif", image(a, PAGE + "photo.jpg"));
        assertEquals("image/gif", image(a, "https://img.cdn.example.net/p/1.webp"));
        assertNull(image(a, PAGE + "app.js"));
        assertFalse(a.tab().wv.getSettings().getLoadsImagesAutomatically());
        int reloads = shadowOf(a.tab().wv).getReloadInvocations();
        menu(a, "This page", "Data saver");
        // Going back to the all-sites default reloads exactly once, counted against the total
        // taken just before.
        tap(top(), "Use all-sites default for this site");
        ShadowLooper.idleMainLooper();
        assertEquals(reloads + 1, shadowOf(a.tab().wv).getReloadInvocations()); // reloaded once

        visit(a, "https://example.org/");
        // The other site keeps its images and autoplay until the all-sites switches change.
        assertNull(image(a, "https://example.org/photo.jpg"));
        assertFalse(a.tab().wv.getSettings().getMediaPlaybackRequiresUserGesture());
        menu(a, "This page", "Data saver");
        // Index 1 is the all-sites copy of the autoplay switch. The next load picks up both
        // changes.
        flip(top(), "Stop autoplay video", 1); // all sites
        flip(top(), "Remove tracking from links", 0);
        back();
        Scripts.run.clear();
        load(a, "https://example.org/");
        assertTrue(a.tab().wv.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(Scripts.any("__rbxNoAuto"));
        WebView wv = a.tab().wv;
        // The tapped link with tracking parameters is stopped and loaded without utm_source and
        // fbclid, keeping id and the fragment. An already clean link passes.
        assertTrue(client(a).shouldOverrideUrlLoading(wv, req("https://shop.example.net/item?id=7&utm_source=mail&fbclid=x9#top", true, true)));
        assertEquals("https://shop.example.net/item?id=7#top", shadowOf(wv).getLastLoadedUrl());
        assertFalse(client(a).shouldOverrideUrlLoading(wv, req("https://shop.example.net/item?id=8", true, true)));
    }

    static void network(int transport) {
        // Sets the active network's transport, with internet and not-roaming, so bytes counted now
        // belong to that kind of network.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test public void dataSaverCenterCountsObservedUsageByNetworkAndBillingCycle() throws Exception {
        // Starts on Wi-Fi before the activity, so the first counted bytes are billed there.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        MainActivity a = start();
        visit(a, PAGE);
        menu(a, "Settings", "Network & Connectivity", "Data used by Rabex Browser");
        tap(top(), "Observe app data usage");
        Traffic.rx += 3 * 1024 * 1024;
        // Thirty seconds of looper time let the page's delayed work read the counters after each
        // bump.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        Traffic.rx += 1024 * 1024; // spans the change of network
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        Traffic.tx += 512 * 1024;
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        tap(top(), "Refresh");
        String page = shown(top());
        // Traced: 3 MB received on Wi-Fi, the 1 MB that spans the switch as unknown, and 512 KB
        // sent on cellular as mobile, for 4.50 MB in total with no roaming.
        assertTrue(page, page.contains("Observed total: 4.50 MB\nwifi: 3.00 MB\nmobile: 512 KB\nroaming: 0 B\nunknown: 1.00 MB"));

        tap(top(), "Cycle reset day");
        // Picks a day from 1 to 28 that is never today: the 28th gives 1 and the 31st gives 4. The
        // list is zero-based, hence day - 1, and choosing it must clear the observed total.
        int day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) % 28 + 1;
        shadowOf(((AlertDialog) front()).getListView()).performItemClick(day - 1);
        ShadowLooper.idleMainLooper();
        page = shown(top());
        assertTrue(page, page.contains("Observed total: 0 B") && page.contains("Reset day: " + day));
    }

    /** A page that takes ms to load, as the tab's WebView reports it. */
    static void slowLoad(MainActivity a, String url, long ms) {
        // Moves the system clock between start and finish, so the app measures exactly ms as the
        // load time.
        client(a).onPageStarted(a.tab().wv, url, null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        client(a).onPageFinished(a.tab().wv, url);
        ShadowLooper.idleMainLooper();
    }

    @Test public void networkCenterConservesOnRepeatedSlowLoadsAndCountsFailedPages() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        menu(a, "Settings", "Network & Connectivity", "Network check");
        tap(top(), "Adaptive behavior");
        ((AlertDialog) front()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Enable
        // Enabling adaptive behaviour starts it in Monitoring.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(top()).contains("Adaptive mode: Monitoring"));

        slowLoad(a, PAGE + "a", 9000);
        slowLoad(a, PAGE + "b", 2000); // a fast one in between starts the count again
        slowLoad(a, PAGE + "c", 9000);
        // At d's start only one slow load is in a row, so media still plays without a gesture. d
        // finishes with no clock advance, so it counts as fast too.
        client(a).onPageStarted(a.tab().wv, PAGE + "d", null);
        assertFalse(a.tab().wv.getSettings().getMediaPlaybackRequiresUserGesture());
        client(a).onPageFinished(a.tab().wv, PAGE + "d");
        // e and f are two slow loads in a row, so g starts in Conserve mode: media needs a gesture
        // and a prefetch-related script is injected.
        slowLoad(a, PAGE + "e", 9000);
        slowLoad(a, PAGE + "f", 8500);
        Scripts.run.clear();
        client(a).onPageStarted(a.tab().wv, PAGE + "g", null);
        assertTrue(a.tab().wv.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(Scripts.any("link[rel=prefetch]"));

        android.webkit.WebResourceError e = new android.webkit.WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A host-lookup failure on the page counts as one main-frame failure, reported with its
        // error code -2.
        client(a).onReceivedError(a.tab().wv, req(PAGE + "g", true, false), e);
        ShadowLooper.idleMainLooper();
        tap(top(), "Refresh status");
        String page = shown(top());
        assertTrue(page, page.contains("Main-frame failures: 1\nLatest failure: Page didn't load (-2)"));
        assertTrue(page.contains("Adaptive mode: Conserve"));
    }

    /** Fills the script editor the page opened and saves it. */
    static void saveScript(MainActivity a, String name, String domain, String source, boolean subdomains) throws Exception {
        // Expects the editor to be the front dialog.
        AlertDialog d = (AlertDialog) front();
        java.util.List<View> fields = new java.util.ArrayList<>();
        // Tree order gives name, domain, the subdomain checkbox, then source; the casts below rely
        // on that order.
        fields(d.getWindow().getDecorView(), fields);
        ((EditText) fields.get(0)).setText(name);
        ((EditText) fields.get(1)).setText(domain);
        ((CheckBox) fields.get(2)).setChecked(subdomains);
        ((EditText) fields.get(3)).setText(source);
        // Saving hands work to the store's worker, so the settle waits for it before anything is
        // read.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settleScripts(a);
    }

    static void fields(View v, java.util.List<View> out) {
        if (v instanceof EditText || v instanceof CheckBox) out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) fields(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** Lets the script store's worker finish, then the page show its result. */
    static void settleScripts(MainActivity a) throws Exception {
        // Idle first so the UI queues its store work. Then wait on an empty task queued behind it
        // on the private 'worker' executor, for at most 10 seconds before TimeoutException. Then
        // idle again so results post back.
        ShadowLooper.idleMainLooper();
        ((java.util.concurrent.ExecutorService) ReflectionHelpers.getField(a.userScripts(), "worker")).submit(() -> {}).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a script's row, then the menu item. */
    static void scriptMenu(String name, int item) {
        // Rows are found by visible name. As used here, the menu items are 0 edit, 1 enable and 2
        // remove.
        tap(top(), name);
        shadowOf(((AlertDialog) front()).getListView()).performItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    @Test public void userScriptsAreAddedEditedEnabledAfterConfirmingAndRunOnlyOnMatchingNormalPages() throws Exception {
        MainActivity a = start();
        menu(a, "Settings", "Advanced & System", "User scripts");
        settleScripts(a);
        tap(top(), "Add local script");
        saveScript(a, "Dark", "https://example.com", "document.body.style.background='#000'", false);
        // A domain with a scheme is refused with a toast, and the editor stays open for another
        // try.
        assertTrue(toast(a).startsWith("Check the name, domain and script")); // a URL is not a domain
        assertTrue(front() instanceof AlertDialog);
        saveScript(a, "Dark", "example.com", "document.body.style.background='#000'", true);
        tap(top(), "Add local script");
        saveScript(a, "Wide", "news.example.in", "document.body.style.maxWidth='none'", false);
        // New scripts are listed Off until enabled.
        assertTrue(shown(top()).contains("Dark\nOff \u00b7 example.com\nWide\nOff \u00b7 news.example.in"));

        scriptMenu("Dark", 1); // Enable asks first
        ((AlertDialog) front()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settleScripts(a);
        scriptMenu("Wide", 1);
        ((AlertDialog) front()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settleScripts(a);
        assertTrue(shown(top()).contains("Dark\nOn \u00b7 example.com\nWide\nOn \u00b7 news.example.in"));
        scriptMenu("Wide", 0); // an edited source is saved switched off
        saveScript(a, "Wide", "news.example.in", "document.body.style.maxWidth='90em'", false);
        assertTrue(shown(top()).contains("Wide\nOff \u00b7 news.example.in"));
        scriptMenu("Wide", 2); // Remove, after confirming
        ((AlertDialog) front()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settleScripts(a);
        // The removal was confirmed, so only Dark remains.
        assertFalse(shown(top()).contains("Wide"));
        back();
        back();
        back();

        Scripts.run.clear();
        visit(a, "https://www.example.com/");
        // Dark runs on the subdomain. The news page runs nothing, since Wide is gone and Dark does
        // not match.
        assertTrue(Scripts.any("document.body.style.background='#000'"));
        Scripts.run.clear();
        visit(a, PAGE);
        assertFalse(Scripts.any("document.body.style"));

        menu(a, "New incognito tab");
        Scripts.run.clear();
        visit(a, "https://www.example.com/");
        // Incognito tabs get no user scripts, even on a matching host.
        assertTrue(a.tab().incognito);
        assertFalse(Scripts.any("document.body.style"));
    }

    @Test public void aScriptOverTheLimitIsRefusedAndTheSavedOnesKeepRunning() throws Exception {
        MainActivity a = start();
        UserScriptStore store = a.userScripts().store;
        for (int i = 0; i < UserScriptPolicy.MAX_SCRIPTS; i++)
            store.put(new UserScriptStore.Script(java.util.UUID.randomUUID().toString(), "S" + i, "example.com", "document.title='s" + i + "'", true, false));
        // Fills the store to its limit directly, without the editor, then enables the first script
        // so there is one that must keep running.
        store.setEnabled(store.read().get(0), true);
        menu(a, "Settings", "Advanced & System", "User scripts");
        settleScripts(a);
        tap(top(), "Add local script");
        saveScript(a, "Extra", "example.org", "document.title='x'", false);
        // The extra script is refused with a toast, and s0 still runs afterwards.
        assertTrue(toast(a).startsWith("Script was not saved"));
        back();
        back();
        back();
        Scripts.run.clear();
        visit(a, "https://www.example.com/");
        assertTrue(Scripts.any("document.title='s0'"));
    }

    @Test public void siteStorageListsSitesWithCookiesAndClearsOne() throws Exception {
        MainActivity a = start();
        visit(a, PAGE);
        // Two cookies for the news site and one for the shop.
        CookieManager.getInstance().setCookie(PAGE, "sid=1");
        CookieManager.getInstance().setCookie(PAGE, "theme=dark");
        CookieManager.getInstance().setCookie("https://shop.example.net/", "cart=3");
        menu(a, "New tab");
        visit(a, "https://shop.example.net/");
        menu(a, "Settings", "Downloads & Files", "Storage and cleanup", "Per-site data");
        // Three seconds of looper time let delayed work finish before the sheet is read.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        String sheet = shown(top());
        // Each row shows the host and counts, with the singular '1 cookie' on the shop's row.
        assertTrue(sheet, sheet.contains("news.example.in\nno local storage  -  2 cookies"));
        assertTrue(sheet.contains("shop.example.net\nno local storage  -  1 cookie"));

        tap(top(), "news.example.in");
        tap(top(), "Clear data for this site");
        // Clearing removes only that site's cookies: the shop keeps 'cart=3', and the news row
        // leaves the list.
        assertNull(CookieManager.getInstance().getCookie(PAGE));
        assertEquals("cart=3", CookieManager.getInstance().getCookie("https://shop.example.net/"));
        assertFalse(shown(top()).contains("news.example.in"));
    }
}
