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
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.net.Network;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** The page tools: the error page, the link sheet, desktop site, saved pages, reader, dark pages, speed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PageToolsTest {
    /** Lets the pages' file thread finish, then runs what it posted. */
    static void settle() throws Exception {
        OfflinePages435.IO.submit(() -> {}).get(10, TimeUnit.SECONDS);
        OfflinePage436.IO.submit(() -> {}).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        OfflinePages435.IO.submit(() -> {}).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static ShadowWebView page(MainActivity a) { return Shadows.shadowOf(a.tab().wv); }

    /** Opens the menu's "This page" sheet and taps the row. */
    static void pageMenu(MainActivity a, String row) {
        StartTest.find(a.rabexNav, "Menu").performClick();
        ShadowLooper.idleMainLooper();
        tap("This page");
        tap(row);
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR"; }
        };
    }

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
        assertTrue(toast(a), toast(a).startsWith("Saved offline ("));

        net.setNetworkCapabilities(n, caps(false));
        WebView wv = a.tab().wv;
        WebViewClient client = Shadows.shadowOf(wv).getWebViewClient();
        client.onReceivedError(wv, ShieldTest.req("https://ads.example.net/x.js", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(wv, ShieldTest.req(url, true), error(WebViewClient.ERROR_HOST_LOOKUP));
        settle();
        String html = page(a).getLastLoadDataWithBaseURL().data;
        assertEquals("You're offline", wv.getTitle());
        assertTrue(html.contains("href='" + url + "'>Retry</a>"));
        assertTrue(html.contains(">Open saved copy</a>"));
        assertFalse("Retry loads the address as a page", client.shouldOverrideUrlLoading(wv, ShieldTest.req(url, true)));

        assertTrue(client.shouldOverrideUrlLoading(wv, ShieldTest.req(OfflinePage436.SCHEME + "speed", true)));
        assertNotNull(StartTest.inLatestDialog("READY TO TEST"));
        PagesTest.latest().dismiss();
        client.shouldOverrideUrlLoading(wv, ShieldTest.req(OfflinePage436.SCHEME + "saved", true));
        settle();
        assertNotNull(StartTest.inLatestDialog("Open live"));
        WebView copy = webView(PagesTest.latest().getWindow().getDecorView());
        assertTrue(Shadows.shadowOf(copy).getLastLoadedUrl().matches("file://.*/offline-pages/.*\\.mht"));
        PagesTest.latest().dismiss();

        for (ConnectivityManager.NetworkCallback cb : net.getNetworkCallbacks()) cb.onCapabilitiesChanged(n, caps(true));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(url, page(a).getLastLoadedUrl());
        assertNull(a.tab().ownedErrorUrl);
    }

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
