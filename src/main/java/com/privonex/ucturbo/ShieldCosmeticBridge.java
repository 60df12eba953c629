/*
 * Injects or disables the page's cosmetic script in a WebView. It first checks through the
 * caller's Gate that the tab and URL are still current, that the view shows that URL with
 * JavaScript on, and that the page host matches the domain published at navigation.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.util.Objects;

final class ShieldCosmeticBridge {
    interface Gate {
        boolean current(WebView view, long tabId, String url);
    }

    private ShieldCosmeticBridge() {
    }

    /** Runs the given cosmetic script on the current page when enabled, otherwise disables the cosmetic layer. */
    static void apply(WebView view, long tabId, String url, String publishedDomainAtGo,
            boolean cosmeticEnabled, String updaterPrelude, Gate gate) {
        if (view == null || url == null || gate == null || !gate.current(view, tabId, url)) return;
        if (!Objects.equals(url, view.getUrl())
                || !view.getSettings().getJavaScriptEnabled()) return;
        String currentDomain = UserScriptPolicy.pageHost(url);
        if (currentDomain.isEmpty()
                || !currentDomain.equals(UserScriptPolicy.domain(publishedDomainAtGo))) return;
        // The wrapper re-checks location.href in the page, so a navigation after these checks
        // turns the script into a no-op.
        String guard = "(function(){if(location.href!==" + UserScriptPolicy.quote(url) + ")return;";
        String disabled = "if(window.__rabexCosmeticV1)window.__rabexCosmeticV1.disable();";
        String code = cosmeticEnabled ? updaterPrelude : disabled;
        if (cosmeticEnabled && code == null) return;
        if (code != null && code.length() > 32768) return;
        // The Gate is checked once more right before evaluation.
        if (!gate.current(view, tabId, url)) return;
        view.evaluateJavascript(guard + code + "})();", null);
    }
}
