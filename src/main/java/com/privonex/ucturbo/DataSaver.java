/*
 * Keeps data saver choices as two JSON objects saved as strings in the "uct" shared preferences.
 * One holds the all-sites flags and one maps each host to its own flags; a host's stored flag
 * wins, and a missing one falls back to the all-sites flag. intercept, applySettings and
 * injectAutoplay reduce a page URL to a host and look up the flags. Depending on the flags, they
 * replace image subresources with a placeholder, adjust WebSettings or run page scripts. strip and
 * cleanUrl rebuild link queries without tracking parameters, and two session counters record
 * replaced images and changed links.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URLDecoder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data saver choices: per-site and all-sites flags kept in prefs, the image-blocking request hook,
 * the page scripts for autoplay, preloading and background media, and tracking-parameter stripping.
 */
final class DataSaver {
    /**
     * Flag names used inside both the all-sites object and each host's object; K_STRIP is read
     * only through global, via stripEnabled.
     */
    static final String K_IMG = "img";
    static final String K_AUTO = "auto";
    static final String K_PRELOAD = "preload";
    static final String K_BACKGROUND = "background";
    static final String K_STRIP = "strip";
    /**
     * Preference keys under which the two JSON maps are saved as strings.
     */
    static final String GLOBAL = "ds2_global";
    static final String SITES = "ds2_sites";

    /** Counts for this session only; never persisted. */
    static final AtomicInteger blockedImages = new AtomicInteger();
    static final AtomicInteger strippedLinks = new AtomicInteger();

    static SharedPreferences sp(Context c) { return c.getSharedPreferences("uct", Context.MODE_PRIVATE); }

    /**
     * Parses the stored map fresh on every call. An absent key gives an empty object, and a string
     * that fails to parse is treated as empty rather than thrown, so the next write replaces it.
     */
    static JSONObject obj(Context c, String key) {
        try { return new JSONObject(sp(c).getString(key, "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

    // ---- policy storage (per-site override falls back to global) ----

    static boolean global(Context c, String k) { return obj(c, GLOBAL).optBoolean(k, false); }

    /**
     * Loads the all-sites object, sets one flag and saves the whole object back; apply() commits
     * without waiting for disk.
     */
    static void setGlobal(Context c, String k, boolean on) {
        try { JSONObject g = obj(c, GLOBAL); g.put(k, on); sp(c).edit().putString(GLOBAL, g.toString()).apply(); }
        catch (JSONException ignored) {}
    }

    /**
     * A stored per-host entry wins even when it is false; otherwise the all-sites value is used,
     * which defaults to false. A null host is looked up as the empty string, which setSite never
     * stores, so it always falls through to the all-sites value.
     */
    static boolean site(Context c, String host, String k) {
        JSONObject s = obj(c, SITES).optJSONObject(host == null ? "" : host);
        if (s != null && s.has(k)) return s.optBoolean(k);
        return global(c, k);
    }

    /**
     * True only when the host has its own entry, so callers can tell an explicit false from an
     * inherited one.
     */
    static boolean hasSiteChoice(Context c, String host, String k) {
        JSONObject s = obj(c, SITES).optJSONObject(host == null ? "" : host);
        return s != null && s.has(k);
    }

    /**
     * Null or empty hosts are ignored. The host's object is created on first use and put back into
     * the map after the change.
     */
    static void setSite(Context c, String host, String k, boolean on) {
        if (host == null || host.isEmpty()) return;
        try {
            JSONObject all = obj(c, SITES);
            JSONObject s = all.optJSONObject(host);
            if (s == null) s = new JSONObject();
            s.put(k, on);
            all.put(host, s);
            // At most one host is dropped per write, chosen by key iteration order. The host just
            // written is skipped, so if it comes first the map stays at 513 entries until a later
            // write.
            if (all.length() > 512) { // evict the first stored site so the map cannot grow without bound
                Iterator<String> it = all.keys();
                if (it.hasNext()) { String first = it.next(); if (!first.equals(host)) all.remove(first); }
            }
            sp(c).edit().putString(SITES, all.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /** Reset this site to use the global default (the key vanishes, so the global default applies). */
    static void clearSite(Context c, String host, String k) {
        // Removing a host's last flag also removes the host, so siteCount counts only hosts that
        // still hold a choice. A host with no entry returns without writing, and any exception
        // leaves the stored data as it was.
        try {
            JSONObject all = obj(c, SITES);
            JSONObject s = all.optJSONObject(host);
            if (s == null) return;
            s.remove(k);
            if (s.length() == 0) all.remove(host);
            sp(c).edit().putString(SITES, all.toString()).apply();
        } catch (Exception ignored) {}
    }

    // ---- host helpers (a leading "www." is dropped) ----

    static String host(String url) {
        String h = RequestClassifier.host(url == null ? "" : url);
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    /**
     * Image and autoplay checks resolve per host with the all-sites fallback; stripping has only
     * an all-sites setting.
     */
    static boolean imagesBlocked(Context c, String url) { return site(c, host(url), K_IMG); }

    static boolean autoplayBlocked(Context c, String url) { return site(c, host(url), K_AUTO); }

    static boolean stripEnabled(Context c) { return global(c, K_STRIP); }

    // ---- request hook: replaces image subresources with a placeholder gif while images are blocked ----
    // Main frames and data:/blob: URLs pass through.
    static WebResourceResponse intercept(Context c, WebResourceRequest req, String url) {
        // Returning null lets WebView load the request normally; main-frame loads are never
        // replaced, so the page itself still opens.
        if (req == null || req.isForMainFrame()) return null;
        // The decision uses the page URL passed in, while the type check uses the request's own
        // URL, so images from other hosts are replaced when the page's site blocks images.
        if (!imagesBlocked(c, url)) return null;
        String u = req.getUrl().toString();
        if (u.startsWith("data:") || u.startsWith("blob:")) return null;
        // Anything ResourceRules.type does not label "image" loads normally.
        if (!"image".equals(ResourceRules.type(u, req.getRequestHeaders()))) return null;
        // This count feeds the session summary shown in the data saver sheet.
        blockedImages.incrementAndGet();
        return new WebResourceResponse("image/gif", null, Net450.gif());
    }

    // ---- apply a site's policy onto a live WebSettings ----

    static void applySettings(Context c, WebView v, String url) {
        if (v == null) return;
        WebSettings s = v.getSettings();
        // Inside MainActivity, DataSaverPolicy combines several inputs into the final values: the
        // "images", "dataSaver" and "noAutoplay" prefs (per-site through siteBool, with their
        // global defaults), the metered state and this class's flags.
        if (c instanceof MainActivity) {
            MainActivity m = (MainActivity) c;
            String h = m.hostOf(url);
            boolean metered = false;
            // A failure reading the network state counts as not metered.
            try { metered = Net447.metered(m); } catch (Exception ignored) {}
            boolean loads = DataSaverPolicy.images(m.siteBool(h, "images", m.sp.getBoolean("images", true)),
                    m.sp.getBoolean("dataSaver", false), metered, imagesBlocked(c, url));
            // The two setters are kept opposite, so blocked images neither load automatically nor
            // fetch from the network.
            s.setLoadsImagesAutomatically(loads);
            s.setBlockNetworkImage(!loads);
            // The data saver pref counts toward the gesture rule only on a metered network.
            s.setMediaPlaybackRequiresUserGesture(DataSaverPolicy.gesture(autoplayBlocked(c, url),
                    m.sp.getBoolean("dataSaver", false) && metered,
                    m.siteBool(h, "noAutoplay", m.sp.getBoolean("noAutoplay", false))));
            return;
        }
        // Outside MainActivity only the image choice applies.
        if (imagesBlocked(c, url)) { s.setLoadsImagesAutomatically(false); s.setBlockNetworkImage(true); }
    }

    /**
     * Best-effort autoplay, preload and background-media scripts for the page's site. Autoplay blocks
     * play() without a recent user gesture; preload removes prefetch/preload hints and sets media
     * preload=none; background pauses media while document.hidden is set. None of this stops requests
     * already in flight.
     */
    static void injectAutoplay(Context c, WebView v, String url) {
        // Each script runs independently for its own flag. AUTOPLAY_JS and BACKGROUND_JS guard
        // against running twice in one window, while PRELOAD_JS has no guard and repeats its
        // one-time sweep.
        if (v == null) return;
        if (autoplayBlocked(c, url)) {
            v.evaluateJavascript(AUTOPLAY_JS, null);
        }
        if (site(c, host(url), K_PRELOAD)) {
            v.evaluateJavascript(PRELOAD_JS, null);
        }
        if (site(c, host(url), K_BACKGROUND)) {
            v.evaluateJavascript(BACKGROUND_JS, null);
        }
    }

    /**
     * Any touch, pointer, mouse, key or click in the last 1500 ms counts as a gesture. Outside
     * that window the patched play() pauses a video and rejects with NotAllowedError; audio is
     * untouched. Videos lose autoplay and get preload none once (marked with data-rbx-p). A
     * MutationObserver and a capturing play listener re-check videos added or changed later.
     */
    static final String AUTOPLAY_JS =
            "(function(){if(window.__rbxNoAuto)return;window.__rbxNoAuto=1;var last=0;"
            + "function g(){last=Date.now()}"
            + "['touchstart','pointerdown','mousedown','keydown','click'].forEach(function(e){addEventListener(e,g,true)});"
            + "var P=HTMLMediaElement.prototype.play;HTMLMediaElement.prototype.play=function(){"
            + "if(this.tagName==='VIDEO'&&Date.now()-last>1500){try{this.pause()}catch(e){}return Promise.reject(new DOMException('Autoplay blocked by Rabex Browser data saver','NotAllowedError'))}"
            + "return P.apply(this,arguments)};"
            + "function fix(v){if(v.tagName!=='VIDEO')return;"
            + "if(v.autoplay)v.autoplay=false;v.removeAttribute('autoplay');"
            + "if(v.preload!=='none'&&!v.dataset.rbxP){v.dataset.rbxP=1;v.preload='none'}"
            + "if(!v.paused&&Date.now()-last>1500){try{v.pause()}catch(e){}}}"
            + "function scan(){document.querySelectorAll('video').forEach(fix)}scan();"
            + "new MutationObserver(scan).observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['autoplay']});"
            + "document.addEventListener('play',function(e){fix(e.target)},true);})()";

    /**
     * Runs once: removes prefetch, preload, preconnect and dns-prefetch links present at that
     * moment and sets preload to none on current media; elements added later are untouched.
     */
    static final String PRELOAD_JS =
            "(function(){document.querySelectorAll('link[rel=prefetch],link[rel=preload],link[rel=preconnect],link[rel=dns-prefetch]').forEach(function(n){n.remove()});"
            + "document.querySelectorAll('video,audio').forEach(function(n){n.preload='none'});})()";

    /**
     * Pauses all media while the page is hidden, both on visibility change and whenever playback
     * starts while hidden; visible pages are unaffected.
     */
    static final String BACKGROUND_JS =
            "(function(){if(window.__rbxBackground)return;window.__rbxBackground=1;"
            + "function pause(){if(document.hidden)document.querySelectorAll('video,audio').forEach(function(n){try{n.pause()}catch(e){}})}"
            + "document.addEventListener('visibilitychange',pause,true);document.addEventListener('play',pause,true);pause();})()";

    // ---- tracking-parameter stripping (builds a new URL, the input is left as is) ----

    static final Set<String> TRACKING = new HashSet<>(Arrays.asList(
            "fbclid", "gclid", "gclsrc", "dclid", "gbraid", "wbraid", "msclkid", "yclid", "twclid", "ttclid",
            "li_fat_id", "igshid", "igsh", "mc_eid", "mc_cid", "_hsenc", "_hsmi", "__hssc", "__hstc", "mkt_tok",
            "vero_id", "wickedid", "s_cid", "oly_enc_id", "oly_anon_id", "rb_clickid", "ref_src", "_openstat",
            "ml_subscriber", "ml_subscriber_hash"));

    /**
     * Case-insensitive: "UTM_Source" lowercases to "utm_source" and matches the prefix.
     */
    static boolean isTracking(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith("utm_") || TRACKING.contains(n);
    }

    /**
     * Only http and https URLs are rewritten. The fragment is split off first so a '?' inside it
     * is not taken as the query, and a URL with no query or an empty one returns unchanged.
     */
    static String strip(String url) {
        if (url == null) return null;
        if (!url.startsWith("http://") && !url.startsWith("https://")) return url;
        int h = url.indexOf('#');
        String frag = h >= 0 ? url.substring(h) : "";
        String base = h >= 0 ? url.substring(0, h) : url;
        int q = base.indexOf('?');
        if (q < 0 || q == base.length() - 1) return url;
        String path = base.substring(0, q);
        String query = base.substring(q + 1);
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        // The -1 limit keeps empty pieces, which are skipped, so "a=1&&b=2" becomes "a=1&b=2" only
        // when a tracking pair was also removed.
        for (String pair : query.split("&", -1)) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String decoded;
            // Keys are percent-decoded so "utm%5Fsource" is still recognised, falling back to the
            // raw key on failure; kept pairs are appended in their original encoding.
            try { decoded = URLDecoder.decode(key, "UTF-8"); } catch (Exception e) { decoded = key; }
            if (isTracking(decoded)) { changed = true; continue; }
            if (kept.length() > 0) kept.append('&');
            kept.append(pair);
        }
        // Returning the input itself when nothing matched lets cleanUrl detect no change by
        // equality.
        if (!changed) return url;
        return path + (kept.length() > 0 ? "?" + kept : "") + frag;
    }

    /** Apply stripping if enabled; null when nothing should change. */
    static String cleanUrl(Context c, String url) {
        // Null both when stripping is off and when nothing was removed; only real rewrites
        // increase strippedLinks.
        if (!stripEnabled(c)) return null;
        String clean = strip(url);
        if (clean == null || clean.equals(url)) return null;
        strippedLinks.incrementAndGet();
        return clean;
    }

    /** Number of sites with their own choices. */
    static int siteCount(Context c) { return obj(c, SITES).length(); }
}
