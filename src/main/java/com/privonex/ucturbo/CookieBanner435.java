/*
 * Builds a script that inserts one tagged style element, which hides known cookie-consent overlays
 * and lifts scroll locks, and installs that script per WebView. The global preference and the
 * per-site entries in a.sites become OFF and ON host lists written into the script text. docStart
 * registers it as a document-start script, and a signature string skips re-registering an
 * unchanged configuration. drop unregisters it. refreshAll reapplies everything after a settings
 * change, and pageEnd runs the same script on a loaded page. handles and sigs are keyed weakly by
 * WebView.
 */
package com.privonex.ucturbo;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Cookie-banner hiding with three separate controls:
 *   1. global master switch, default OFF, applied to ordinary http(s) pages;
 *   2. per-site ON override for ordinary pages where the global switch is OFF;
 *   3. per-site OFF override for a single page.
 *
 * The document-start layer hides known notice/gate shapes and restores narrowly targeted
 * scroll-lock classes. Post-load JS removes only the style this feature added. This implementation
 * never clicks a cookie button; it only injects CSS.
 */
final class CookieBanner435 {
    static final String PREF = "cookieBanner";
    static final String SITE_KEY = "cookieBanner";
    /**
     * Deletes every style carrying the data-rabex-cookie attribute, which is the marker script()
     * puts on its own element, so page styles are left alone.
     */
    static final String REMOVE =
        "(function(){try{var l=document.querySelectorAll('style[data-rabex-cookie]');for(var i=0;i<l.length;i++)l[i].remove();}catch(e){}})();";

    /**
     * css() turns each selector into a display:none!important rule.
     */
    static final String[] HIDE = new String[]{
        // Dedicated consent managers
        "#onetrust-banner-sdk", "#onetrust-consent-sdk .onetrust-pc-dark-filter:not(.ot-hide)",
        "#CybotCookiebotDialog", "#CybotCookiebotDialogBodyUnderlay",
        ".qc-cmp2-container", "#qc-cmp2-container",
        "#truste-consent-track", "#consent_blackbar",
        "#didomi-notice", ".didomi-popup-backdrop",
        ".cky-consent-container", ".cky-overlay",
        ".osano-cm-dialog--type_bar", ".osano-cm-dialog--type_box",
        "#iubenda-cs-banner", "#cookie-notice", "#cookie-law-info-bar",
        ".cli-modal-backdrop", "#cmplz-cookiebanner-container", ".cmplz-cookiebanner",
        "#BorlabsCookieBox", "#moove_gdpr_cookie_info_bar", ".cc-window.cc-banner", ".cc-window.cc-floating",
        ".cc-grower", "#cookiescript_injected", "#hs-eu-cookie-confirmation",
        "#_evidon_banner", ".evidon-banner", ".fc-consent-root",
        "div[id^='sp_message_container_']",
        // Generic selectors
        "#cookie-banner", "#cookieBanner", "#cookie-consent", "#cookieConsent", "#gdpr-cookie-message"
    };

    /**
     * css() gives each of these html/body class selectors overflow:auto!important, so a page stays
     * scrollable while those classes are present.
     */
    static final String[] UNLOCK = new String[]{
        "html.sp-message-open", "html.sp-message-open body", "html.didomi-popup-open",
        "body.didomi-popup-open", "html.qc-cmp-ui-showing", "body.qc-cmp-ui-showing",
        "body.CybotCookiebotDialogActive", "body.cli-barmodal-open",
        "html.fc-consent-root-open", "body.fc-consent-root-open"
    };

    /**
     * handles keeps the ScriptHandler from registration so drop can unregister it. sigs keeps the
     * configuration signature that was last registered for the same WebView.
     */
    static final WeakHashMap<WebView, ScriptHandler> handles = new WeakHashMap<>();
    static final WeakHashMap<WebView, String> sigs = new WeakHashMap<>();

    /**
     * For example, "#cookie-banner" becomes "#cookie-banner{display:none!important}" followed by a
     * newline.
     */
    static String css() {
        StringBuilder s = new StringBuilder();
        for (String sel : HIDE) {
            s.append(sel).append("{display:none!important}\n");
        }
        for (String sel : UNLOCK) {
            s.append(sel).append("{overflow:auto!important}\n");
        }
        return s.toString();
    }

    /** Quotes a value as a JS string literal, escaping everything outside printable ASCII and '<'. */
    static String jsq(String value) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c > 0x7e || c == '<') {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Builds a JS array literal of the host names that look like plain host names. */
    static String arr(Collection<String> values) {
        StringBuilder b = new StringBuilder("[");
        if (values != null) {
            for (String v : values) {
                // Only lowercase letters, digits, dots and hyphens pass, so a value can't break
                // out of its quotes. "Example.com", an empty string or a host with a port is
                // silently dropped.
                if (v == null || !v.matches("[a-z0-9.\\-]+")) continue;
                if (b.length() > 1) b.append(',');
                b.append('"').append(v).append('"');
            }
        }
        return b.append(']').toString();
    }

    /**
     * The script exits on non-http(s) pages or an empty host. For frames, top is the outermost
     * ancestor origin's host. w matches a domain or its subdomains: "m.example.com" matches
     * "example.com" but "badexample.com" does not. NEVER hosts, auth-like subdomains and top-level
     * login or payment paths are skipped. OFF beats both G and ON, and without G a host must match
     * ON. An existing tagged style stops a second insert. If neither head nor documentElement
     * exists yet, a MutationObserver waits for one.
     */
    static String script(boolean global, Collection<String> off, Collection<String> on) {
        String css = jsq(css());
        return "(function(){try{if(!/^https?:$/.test(location.protocol))return;"
            + "var h=(location.hostname||'').toLowerCase();if(!h)return;"
            + "var top=h;try{var ao=location.ancestorOrigins;if(ao&&ao.length)top=new URL(ao[ao.length-1]).hostname.toLowerCase();}catch(e){}"
            + "function w(x,d){return x===d||x.slice(-d.length-1)==='.'+d;}"
            + "function any(x,l){for(var i=0;i<l.length;i++)if(w(x,l[i]))return true;return false;}"
            + "var NEVER=['youtube.com','youtu.be','youtube-nocookie.com','ytimg.com','googlevideo.com',"
            + "'youtubei.googleapis.com','accounts.google.com','consent.google.com','myaccount.google.com','consent.youtube.com'];"
            + "if(any(h,NEVER)||any(top,NEVER))return;"
            + "var AUTH=/^(consent|login|signin|sign-in|accounts?|auth|sso|id|oauth|passport|secure)\\./;"
            + "if(AUTH.test(h)||AUTH.test(top))return;if(/^consent\\.google\\./.test(h)||/^consent\\.google\\./.test(top))return;"
            + "if(top===h&&/(^|\\/)(login|log-in|signin|sign-in|signup|sign-up|oauth2?|authorize|auth|sso|consent|checkout|payment)(\\/|$|\\.|\\?)/i.test(location.pathname||''))return;"
            + "var G=" + (global ? "true" : "false") + ",OFF=" + arr(off) + ",ON=" + arr(on) + ";"
            + "if(any(top,OFF)||any(h,OFF))return;if(!G&&!(any(top,ON)||any(h,ON)))return;"
            + "if(document.querySelector&&document.querySelector('style[data-rabex-cookie]'))return;"
            + "var st=document.createElement('style');st.setAttribute('data-rabex-cookie','1');"
            + "st.textContent=" + css + ";"
            + "var add=function(){var p=document.head||document.documentElement;if(p){p.appendChild(st);return true;}return false;};"
            + "if(!add()){var mo=new MutationObserver(function(){if(add())mo.disconnect();});"
            + "mo.observe(document,{childList:true,subtree:true});}"
            + "}catch(e){}})();";
    }

    static void drop(WebView wv) {
        ScriptHandler h = handles.remove(wv);
        sigs.remove(wv);
        // The map entries go either way, but the handler itself is only removed while
        // WebViewLife445.live reports true.
        if (h != null && WebViewLife445.live(wv)) {
            try { h.remove(); } catch (Throwable ignored) {}
        }
    }

    static void docStart(MainActivity a, MainActivity.Tab tab, WebView wv) {
        try {
            // Local documents, or a false docStartOk, get any earlier registration removed
            // instead.
            if (a == null || wv == null || tab == null || tab.localDocument
                || !a.docStartOk()) {
                if (wv != null) drop(wv);
                return;
            }
            boolean global = a.sp.getBoolean(PREF, false);
            TreeSet<String> off = new TreeSet<>();
            TreeSet<String> on = new TreeSet<>();
            JSONObject ov = a.sites;
            Iterator<String> keys = ov.keys();
            while (keys.hasNext()) {
                String site = keys.next();
                JSONObject o = ov.optJSONObject(site);
                if (o == null || !o.has(SITE_KEY)) continue;
                // true puts the site in ON and false puts it in OFF. The global value is only the
                // fallback when the stored value isn't a boolean.
                if (o.optBoolean(SITE_KEY, global)) on.add(site);
                else off.add(site);
            }
            // With the global switch off and no ON site, no page could qualify, so nothing stays
            // registered.
            if (!global && on.isEmpty()) { drop(wv); return; }
            // TreeSet sorting keeps the signature stable, for example "false|[]|[example.com]", so
            // only a real change re-registers.
            String sig = global + "|" + off + "|" + on;
            if (sig.equals(sigs.get(wv))) return;
            // Dropping first leaves at most one registered handler per WebView.
            drop(wv);
            ScriptHandler h = WebViewCompat.addDocumentStartJavaScript(
                    wv, script(global, off, on),
                    new HashSet<>(Arrays.asList("https://*", "http://*")));
            handles.put(wv, h);
            sigs.put(wv, sig);
        } catch (Throwable ignored) {
            // A failure part-way removes whatever was registered, so a handle is never kept
            // without its signature.
            try { drop(wv); } catch (Throwable ignored2) {}
        }
    }

    /** Re-registers the document-start script for every web tab, removes this feature's style from
     *  loaded pages and applies it again where the feature is still on. */
    static void refreshAll(MainActivity a) {
        try {
        boolean global = a.sp.getBoolean(PREF, false);
        TreeSet<String> off = new TreeSet<>();
        TreeSet<String> on = new TreeSet<>();
        JSONObject ov = a.sites;
        Iterator<String> keys = ov.keys();
        while (keys.hasNext()) {
            String site = keys.next();
            JSONObject o = ov.optJSONObject(site);
            if (o == null || !o.has(SITE_KEY)) continue;
            if (o.optBoolean(SITE_KEY, global)) on.add(site);
            else off.add(site);
        }
        // The lists are rebuilt here because the loaded-page pass below needs the script text.
        // docStart rebuilds its own copy.
        String js = script(global, off, on);
        // Iterates over a copy, so changes to a.tabs during the loop don't affect it.
        for (MainActivity.Tab tab : new ArrayList<>(a.tabs)) {
            if (tab.wv == null || tab.localDocument) continue;
            docStart(a, tab, tab.wv);
            try {
                // REMOVE must run first: the script returns early when its style already exists,
                // so a changed configuration would otherwise not apply.
                tab.wv.evaluateJavascript(REMOVE, null);
                if (global || !on.isEmpty()) tab.wv.evaluateJavascript(js, null);
            } catch (Throwable ignored) {}
        }
        } catch (Throwable ignored) {}
    }

    /**
     * Page end, for WebViews without document-start scripts: the same script on the loaded page,
     * while the global switch or a site's ON choice can apply (the script adds its style once).
     */
    static void pageEnd(MainActivity a, WebView wv) {
        try {
            boolean global = a.sp.getBoolean(PREF, false);
            TreeSet<String> off = new TreeSet<>();
            TreeSet<String> on = new TreeSet<>();
            Iterator<String> keys = a.sites.keys();
            while (keys.hasNext()) {
                String site = keys.next();
                JSONObject o = a.sites.optJSONObject(site);
                if (o == null || !o.has(SITE_KEY)) continue;
                if (o.optBoolean(SITE_KEY, global)) on.add(site);
                else off.add(site);
            }
            // When a document-start run already inserted the style, this run finds it and stops,
            // so the page never gets a second copy.
            if (global || !on.isEmpty()) wv.evaluateJavascript(script(global, off, on), null);
        } catch (Throwable ignored) {}
    }

    static void addSettingsRow(MainActivity a, LinearLayout parent) {
        try {
            boolean current = a.sp.getBoolean(PREF, false);
            String detail = "Hides “Accept cookies” pop-ups. Nothing is accepted for you. To turn it off for one site: that site's Site settings.";
            // Each toggle saves the preference and then refreshes every open web tab at once.
            View sw = a.mtog("Hide cookie banners", detail, current, (buttonView, checked) -> {
                a.sp.edit().putBoolean(PREF, checked).apply();
                refreshAll(a);
            });
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(a.dp(16), a.dp(4), a.dp(6), a.dp(4));
            a.cardify(card, a.dp(22));
            card.addView(sw, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = a.dp(6);
            parent.addView(card, lp);
        } catch (Throwable ignored) {}
    }

    private CookieBanner435() {}
}
