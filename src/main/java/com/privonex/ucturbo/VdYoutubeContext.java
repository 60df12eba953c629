/*
 * Decides whether a YouTube-related action may proceed, returning short reason codes in which an
 * empty string means allowed. entry covers activity and tab state, preflight adds permission and
 * network checks, and reason adds checks that the tab, WebView and page context are unchanged.
 * message turns any code into user text. An instance can also give a blank current tab a temporary
 * WebView in prepare and destroy it in release.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.util.function.BooleanSupplier;

final class VdYoutubeContext {
    final MainActivity a;
    final MainActivity.Tab tab;
    WebView owned;
    String block;

    VdYoutubeContext(MainActivity activity) {
        this.a = activity;
        // tab is null only when there are no tabs, in which case entry returns "tab", so prepare
        // exits before using it.
        tab = activity.tabs.isEmpty() ? null : activity.tab();
        block = entry(activity);
    }

    void prepare(MainActivity host) {
        if (!block.isEmpty()) return;
        if (tab.wv != null) return;
        // Only a blank tab, with url exactly "", gets a temporary view; a null or non-empty url
        // blocks with "anchor".
        if (tab.url == null || !tab.url.isEmpty()) { block = "anchor"; return; }
        WebView web = null;
        try {
            web = host.makeWebView(tab, true);
            web.getSettings().setMediaPlaybackRequiresUserGesture(true);
            // owned records that this object created the view, so release never destroys a WebView
            // it did not make.
            tab.wv = web; owned = web;
        } catch (RuntimeException ignored) {
            if (web != null) try { WebViewLife445.destroy(tab, web); } catch (RuntimeException ignored2) {}
            block = "anchor";
        }
    }

    void release() {
        WebView web = owned; owned = null;
        if (web == null) return;
        // owned is cleared first, so a second release does nothing. The view is left alone if the
        // tab was closed, given another view, or navigated away from blank.
        if (!a.tabs.contains(tab) || tab.wv != web || !"".equals(tab.url)) return;
        tab.wv = null;
        try { web.stopLoading(); } catch (RuntimeException ignored) {}
        try { WebViewLife445.destroy(tab, web); } catch (RuntimeException ignored) {}
    }

    static String entry(MainActivity activity) {
        // Checks run in order and the first match wins; a finishing activity that is also locked
        // reports "closed".
        if (activity.isFinishing() || activity.isDestroyed()) return "closed";
        if (activity.motionPaused) return "foreground";
        if (activity.lockShowing) return "locked";
        if (activity.privateWorldActive) return "private";
        if (activity.tabs.isEmpty()) return "tab";
        MainActivity.Tab tab = activity.tab();
        if (tab.incognito || tab.privateWorld) return "private";
        if (tab.localDocument) return "document";
        return "";
    }

    static String preflight(MainActivity activity, BooleanSupplier attached,
            String host, DlCore.Item item) {
        if (!attached.getAsBoolean()) return "closed";
        String value = entry(activity);
        if (!value.isEmpty()) return value;
        // dlPerm defaults to 1 when unset, and a value of 2 on either YouTube host refuses the
        // action.
        if (activity.t9().blocked(host)
                || activity.siteInt("youtube.com", "dlPerm", 1) == 2
                || activity.siteInt("www.youtube.com", "dlPerm", 1) == 2)
            return "permission";
        if (!activity.dl().e.online()) return "offline";
        return activity.dl().e.networkBlock(item).isEmpty() ? "" : "network-policy";
    }

    static String reason(MainActivity activity, MainActivity.Tab tab, WebView viewer,
            long epoch, String requestedPage, String requestedHost, BooleanSupplier attached,
            boolean cleanupOnly, DlCore.Item item) {
        // cleanupOnly always reports "closed", whatever the activity state.
        if (cleanupOnly || !attached.getAsBoolean()) return "closed";
        String value = entry(activity);
        if (!value.isEmpty()) return value;
        if (tab == null || !activity.tabs.contains(tab) || activity.tab() != tab) return "tab";
        if (viewer == null || tab.wv != viewer) return "anchor";
        if (!activity.mediaQuality().current(tab, viewer, epoch, requestedPage)) return "context";
        if (activity.t9().blocked(requestedHost)
                || activity.siteInt("youtube.com", "dlPerm", 1) == 2
                || activity.siteInt("www.youtube.com", "dlPerm", 1) == 2)
            return "permission";
        if (!activity.dl().e.online()) return "offline";
        return activity.dl().e.networkBlock(item).isEmpty() ? "" : "network-policy";
    }

    static String message(String value) {
        // Only the listed codes pass as a whole match. Null or any other value becomes "context",
        // so "offline" gives "Source unavailable (offline). Nothing downloaded."
        String code = value == null || !value.matches(
                "closed|foreground|locked|private|tab|document|anchor|context|permission|offline|network-policy")
                ? "context" : value;
        return "Source unavailable (" + code + "). Nothing downloaded.";
    }
}
