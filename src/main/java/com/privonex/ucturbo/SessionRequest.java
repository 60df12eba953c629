package com.privonex.ucturbo;

import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * What a request made on the user's behalf from the current tab carries: its user agent, the page
 * as referrer, and its cookies. Made on the UI thread; cookie() may run on any thread. Incognito
 * tabs and Private Mode send no normal cookies.
 */
final class SessionRequest {
    final String ua;
    /** The current tab's http(s) address, or "". */
    final String referer;
    /** The request starts in an incognito tab or in Private Mode. */
    final boolean privateSource;
    private final CookieManager cookies;

    SessionRequest(MainActivity a) {
        MainActivity.Tab t = a.tabs.isEmpty() ? null : a.tab();
        WebView wv = t == null ? null : t.wv;
        String agent;
        try { agent = wv != null ? wv.getSettings().getUserAgentString() : WebSettings.getDefaultUserAgent(a); }
        catch (Throwable e) { agent = null; }
        ua = agent == null ? "" : agent;
        String page = t == null ? null : (wv != null && wv.getUrl() != null ? wv.getUrl() : t.url);
        referer = page != null && (page.startsWith("http://") || page.startsWith("https://")) ? page : "";
        privateSource = a.privateWorldActive || (t != null && t.incognito);
        CookieManager cm = null;
        if (!privateSource) {
            try { cm = wv != null ? PrivateSession.cookies(wv) : CookieManager.getInstance(); } catch (Throwable ignored) {}
        }
        cookies = cm;
    }

    /** The Cookie header for url, or null when there is none or the source is private. */
    String cookie(String url) {
        if (cookies == null || url == null) return null;
        try {
            String c = cookies.getCookie(url);
            return c == null || c.isEmpty() ? null : c;
        } catch (Throwable e) {
            return null;
        }
    }
}
