/*
 * Decides whether a host under an SSL guard belongs to a tab's main page, and steps a WebView back
 * when its committed page is on an expected host. Matching goes through Auto439a.mainHost. The
 * tab's own URL host is tried first. Then, unless the tab is a hidden popup, the advertised main
 * URL host and the host of the current history entry are tried.
 */
package com.privonex.ucturbo;

import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

/** Host predicates for SSL guards. */
final class Ssl451 {
    private Ssl451() {}

    static boolean pageHost(String requested, String tabHost, String advertisedHost,
                            String committedHost, boolean hiddenTab) {
        if (Auto439a.mainHost(requested, tabHost)) return true;
        // A hidden popup tab matches only its own URL host.
        if (hiddenTab) return false;
        return Auto439a.mainHost(requested, advertisedHost) ||
                Auto439a.mainHost(requested, committedHost);
    }

    static boolean pageHost(MainActivity a, MainActivity.Tab t, WebView owner, String requested) {
        try {
            String advHost = t.advMainUrl;
            String committed = null;
            try { committed = committedUrl(owner); } catch (Throwable ignored) { }
            // Null URLs become "" before hostOf. Any exception returns false, so the host is
            // treated as not the page's.
            return pageHost(requested, a.hostOf(t.url != null ? t.url : ""),
                a.hostOf(advHost != null ? advHost : ""),
                a.hostOf(committed != null ? committed : ""), t.hiddenPopup);
        } catch (Throwable ignored) { return false; }
    }

    static String committedUrl(WebView owner) {
        try {
            WebBackForwardList list = owner.copyBackForwardList();
            WebHistoryItem item = list == null ? null : list.getCurrentItem();
            return item != null ? item.getUrl() : null;
        } catch (Throwable ignored) { return null; }
    }

    static boolean shouldGoBack(String expectedHost, String currentHost) {
        // A null or empty expected host never matches. The comparison ignores case.
        return expectedHost != null && !expectedHost.isEmpty()
                && expectedHost.equalsIgnoreCase(currentHost == null ? "" : currentHost);
    }

    static void back(MainActivity a, MainActivity.Tab t, WebView owner, String expectedHost) {
        try {
            // Only a WebView that is still the tab's own view, and has history, is stepped back.
            if (t.wv != owner || !owner.canGoBack()) return;
            String current = committedUrl(owner);
            if (!shouldGoBack(expectedHost, a.hostOf(current != null ? current : ""))) return;
            owner.goBack();
        } catch (Throwable ignored) { }
    }
}
