/*
 * Builds a bottom sheet that lists sites holding WebView storage or cookies and clears them one
 * site at a time. show opens the sheet with a loading line, then load asks WebStorage for its
 * origins and hands them to build on the UI thread, with a 2.5 second timer as a fallback. build
 * merges origins and history hosts under a www-stripped key, counts cookies, drops sites with no
 * data and sorts the rest by estimated size. fill and rowView draw the rows, and a row's clear
 * action runs clearSite, removes that row and runs the reload callback.
 */
package com.privonex.ucturbo;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-site storage manager: lists the sites that hold data (local storage /
 * IndexedDB plus cookies) and lets you clear one site at a time.
 */
final class SiteStorageSheet {
    /**
     * Receives the sorted rows from build; load calls it once per load.
     */
    interface Done { void on(List<Row> rows); }

    static final class Row {
        String host;
        long usage;
        int cookies;
        long cookieBytes;
        final ArrayList<String> origins = new ArrayList<>();
    }

    static void show(MainActivity a, Collection<String> historyHosts, Runnable reload) {
        // In Private Mode it returns before building any view.
        if (a.privateWorldActive) {
            a.unavailableFeature("Site storage", "The site storage manager works on the normal profile and is not opened from Private Mode.");
            return;
        }
        LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
        RabexMenuDialog sheet = dialog(a, "Site storage", col);
        TextView note = a.tv("Clearing a site removes its cookies and local data (you may be signed out). Downloads, bookmarks and history are never touched. The page cache cannot be cleared per site.", 12, a.cSub());
        note.setPadding(a.dp(4), 0, a.dp(4), a.dp(8));
        col.addView(note);
        LinearLayout list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL);
        TextView loading = a.tv("Reading storage...", 13, a.cSub());
        list.addView(loading);
        col.addView(list);
        sheet.show();
        // The isShowing check stops a sheet dismissed while storage is still being read from being
        // filled.
        load(a, historyHosts, rows -> { if (!sheet.isShowing()) return; fill(a, list, rows, historyHosts, reload); });
    }

    static void load(MainActivity a, Collection<String> historyHosts, Done done) {
        // done_ lets only the first of the storage callback and the timeout run done; a second
        // call returns at once. One-element arrays let the lambdas share this mutable state.
        final boolean[] done_ = new boolean[]{false};
        final Runnable[] finish = new Runnable[1];
        final Map[] originsRef = new Map[]{null};
        finish[0] = () -> {
            if (done_[0]) return; done_[0] = true;
            done.on(build(originsRef[0], historyHosts));
        };
        try {
            // runOnUiThread makes the storage result reach build and done on the UI thread, the
            // same thread the timeout runs on.
            WebStorage.getInstance().getOrigins(values -> a.runOnUiThread(() -> {
                originsRef[0] = values; finish[0].run();
            }));
            // If the timer fires first, originsRef is still null, so build lists only history
            // hosts that have cookies, and the later storage result is ignored.
            a.ui.postDelayed(finish[0], 2500); // if the callback never lands, show what we have
        } catch (Throwable t) { finish[0].run(); }
    }

    static String key(String host) {
        if (host == null) return "";
        host = host.toLowerCase(Locale.ROOT);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    static List<Row> build(Map origins, Collection<String> historyHosts) {
        LinkedHashMap<String, Row> bySite = new LinkedHashMap<>();
        if (origins != null) for (Object origin : origins.keySet()) try {
            WebStorage.Origin o = (WebStorage.Origin) origins.get(origin);
            String originUrl = o.getOrigin();
            String host = key(RequestClassifier.host(originUrl));
            if (host.isEmpty()) continue;
            Row row = bySite.get(host);
            if (row == null) { row = new Row(); row.host = host; bySite.put(host, row); }
            row.usage += Math.max(0, o.getUsage()); row.origins.add(originUrl);
        } catch (Throwable ignored) {}
        if (historyHosts != null) for (String host : historyHosts) {
            // Entries containing '/' are treated as URLs and reduced to their host. History hosts
            // only add rows with zero usage, so they stay in the list only if cookies are found
            // for them.
            String h = key(host == null ? "" : host.contains("/") ? RequestClassifier.host(host) : host);
            if (!h.isEmpty() && !bySite.containsKey(h)) { Row row = new Row(); row.host = h; bySite.put(h, row); }
        }
        CookieManager cm = CookieManager.getInstance();
        ArrayList<Row> rows = new ArrayList<>();
        for (Row row : bySite.values()) {
            String cookies = cm.getCookie("https://" + row.host);
            if (cookies == null || cookies.isEmpty()) cookies = cm.getCookie("https://www." + row.host);
            // The count is the number of ';'-separated pairs and the size is the header length;
            // "a=1; b=2" gives 2 cookies and 8 bytes.
            if (cookies != null && !cookies.isEmpty()) { row.cookies = cookies.split(";").length; row.cookieBytes = cookies.length(); }
            if (row.usage > 0 || row.cookies > 0) rows.add(row);
        }
        // Sorts largest first by usage plus cookie bytes; this stable sort keeps the first-seen
        // order of the LinkedHashMap for ties.
        Collections.sort(rows, (x, y) -> Long.compare(y.usage + y.cookieBytes, x.usage + x.cookieBytes));
        return rows;
    }

    static void fill(MainActivity a, LinearLayout list, List<Row> rows, Collection<String> ha, Runnable reload) {
        list.removeAllViews();
        if (rows.isEmpty()) { list.addView(a.tv("No site data found.", 14, a.cText())); return; }
        // total uses the same sum as the sort key.
        long total = 0; for (Row row : rows) total += row.usage + row.cookieBytes;
        TextView head = a.tv(rows.size() + UiText.t(" sites  -  ") + DlEngine.size(total) + UiText.t(" (cookies sizes are estimates)"), 12, PopupGlass.accent(a));
        head.setTypeface(Typeface.DEFAULT_BOLD); head.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(6));
        list.addView(head);
        for (Row row : rows) list.addView(rowView(a, list, row, ha, reload));
    }

    static View rowView(MainActivity a, LinearLayout list, Row row, Collection<String> ha, Runnable reload) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL); col.setPadding(a.dp(4), a.dp(6), a.dp(4), a.dp(6));
        col.addView(a.tv(row.host, 15, a.cText()));
        col.addView(a.tv((row.usage > 0 ? DlEngine.size(row.usage) + UiText.t(" stored") : UiText.t("no local storage"))
                + "  -  " + (row.cookies > 0 ? row.cookies + UiText.t(row.cookies == 1 ? " cookie" : " cookies") : UiText.t("no cookies")), 11, a.cSub()));
        // The action row starts hidden; tapping the row toggles it and Cancel hides it.
        LinearLayout actions = new LinearLayout(a); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setVisibility(View.GONE);
        TextView clear = a.tv("Clear data for this site", 13, a.dark() ? 0xFFFFB4AB : 0xFFB33149);
        clear.setTypeface(Typeface.DEFAULT_BOLD); clear.setPadding(0, a.dp(10), a.dp(24), a.dp(6)); clear.setClickable(true); TapFeedback.apply(clear);
        TextView cancel = a.tv("Cancel", 13, a.cSub());
        cancel.setPadding(0, a.dp(10), 0, a.dp(6)); cancel.setClickable(true); TapFeedback.apply(cancel);
        actions.addView(clear); actions.addView(cancel); col.addView(actions);
        col.setClickable(true);
        col.setOnClickListener(v -> actions.setVisibility(actions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        TapFeedback.apply(col);
        cancel.setOnClickListener(v -> actions.setVisibility(View.GONE));
        clear.setOnClickListener(v -> {
            clearSite(row);
            RabexToast.show(a, UiText.t("Cleared ") + row.host, 0);
            // Only this row's view is removed; the list is not rebuilt.
            list.removeView(col);
            if (reload != null) reload.run();
        });
        return col;
    }

    static void clearSite(Row row) { clearSite(row.host, row.origins); }

    // Expires every cookie of the site on each parent domain, then deletes its web storage origins.
    static void clearSite(String host, Collection<String> origins) {
        CookieManager cm = CookieManager.getInstance();
        for (String hostname : Priv450.cookieHosts(host, origins)) {
            String cookies = cm.getCookie("https://" + hostname);
            if (cookies == null) continue;
            for (String cookie : cookies.split(";")) {
                int eq = cookie.indexOf('=');
                // The name is the text before '=' trimmed, or the whole entry if it has no '='.
                String name = (eq >= 0 ? cookie.substring(0, eq) : cookie).trim();
                if (name.isEmpty()) continue;
                String domain = hostname;
                // Walks from the hostname up through its parents while a dot remains:
                // a.b.example.com, b.example.com, example.com, then stops at com.
                while (domain.contains(".")) {
                    // Each domain gets six expiry writes, covering no Domain attribute, Domain=d
                    // and Domain=.d, each with and without Secure, all on Path=/.
                    for (String dom : new String[]{"", ";Domain=" + domain, ";Domain=." + domain})
                        for (String dom2 : new String[]{";Secure", ""}) {
                            cm.setCookie("https://" + hostname + "/", name + "=;Max-Age=0;Expires=Thu, 01 Jan 1970 00:00:00 GMT;Path=/" + dom + dom2);
                        }
                    domain = domain.substring(domain.indexOf('.') + 1);
                }
            }
        }
        // Writes the expiries to storage before the web storage origins are deleted.
        cm.flush();
        HashSet<String> urls = new HashSet<>();
        if (origins != null) urls.addAll(origins);
        // The HashSet merges the stored origins with the https, http and www variants of the host
        // without duplicates; a failing deleteOrigin skips only that URL.
        urls.add("https://" + host); urls.add("http://" + host); urls.add("https://www." + host);
        for (String url : urls) {
            try { WebStorage.getInstance().deleteOrigin(url); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns a full-screen transparent dialog with a scrim, and the sheet is pinned to the bottom
     * with 10dp margins; inner is wrapped in a ScrollView so long lists scroll below the title.
     */
    static RabexMenuDialog dialog(MainActivity a, String title, LinearLayout inner) {
        RabexMenuDialog d = new RabexMenuDialog(a);
        FrameLayout root = new FrameLayout(a); root.setBackgroundColor(CardMotion.scrimColor());
        // A tap on the scrim dismisses the dialog unless it is already closing.
        root.setOnClickListener(v -> { if (!d.closing) d.dismiss(); });
        LinearLayout sheet = new LinearLayout(a); sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(12));
        // A clickable sheet takes its own taps, so they do not fall through to the scrim's dismiss
        // listener.
        sheet.setBackground(PopupGlass.surfaceRounded(a)); sheet.setClickable(true); sheet.setElevation(a.dp(8));
        TextView t = a.tv(title, 16, a.cText()); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(a.dp(4), 0, a.dp(4), a.dp(10)); sheet.addView(t);
        ScrollView sv = new ScrollView(a); sv.addView(inner);
        sheet.addView(sv, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        lp.setMargins(a.dp(10), a.dp(10), a.dp(10), a.dp(10)); root.addView(sheet, lp);
        // -1 is MATCH_PARENT, so the window fills the screen, and color 0 makes its background
        // transparent so the scrim shows.
        d.setContentView(root); Window w = d.getWindow(); if (w != null) { w.setLayout(-1, -1); w.setBackgroundDrawable(new ColorDrawable(0)); }
        d.reveal(sheet); return d;
    }
}
