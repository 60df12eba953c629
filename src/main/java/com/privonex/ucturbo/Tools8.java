/*
 * Builds the browser's tools for search engines, @ commands, tab history, cookies and site
 * storage, all as dialogs and menus shown through the shared MainActivity. Search engines are a
 * JSON list under "engines" plus a default engine name in the "engine" preference; searchUrl reads
 * both, and the manager and editor rewrite them, reopening the manager page so it shows fresh
 * data. The cookie and storage pages build their site lists by merging hosts from open tabs and
 * history with what CookieManager and WebStorage report. After clearing data, each page dismisses
 * itself and calls its own builder again to redraw.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Search engine manager with bangs, @command palette,
// per-tab back/forward history, per-site cookie browser, and per-site
// storage.
public class Tools8 {
    /**
     * Activity that owns preferences, tabs and the dialog builders; every method here goes through
     * it.
     */
    final MainActivity a;

    Tools8(MainActivity a) {
        this.a = a;
    }

    // ---------- search engines ----------
    JSONArray engines() {
        // Returns the stored list when it has entries; an empty list is seeded and then saved, so
        // the defaults are written only while nothing is stored.
        JSONArray list = a.arr("engines");
        if (list.length() > 0) {
            return list;
        }
        try { // first use: seed the default engines
            String[][] seed = {
                    {"Google", "https://www.google.com/search?q=%s", "g"},
                    {"Bing", "https://www.bing.com/search?q=%s", "b"},
                    {"DuckDuckGo", "https://duckduckgo.com/?q=%s", "ddg"},
                    {"Brave Search", "https://search.brave.com/search?q=%s", "br"},
                    {"Ecosia", "https://www.ecosia.org/search?q=%s", "e"}
            };
            for (String[] s : seed) {
                list.put(new JSONObject().put("name", s[0]).put("url", s[1]).put("key", s[2]));
            }
            // The seeded list is saved as well as returned, so later calls take the early return
            // instead of seeding again.
            a.save("engines", list);
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Maps the lowercase preference values google, bing and ddg to their display names; any other
     * value is returned as is, because the manager and editor store the display name itself.
     */
    String defName() {
        String d = a.sp.getString("engine", "google");
        if (d.equals("google")) {
            return "Google";
        }
        if (d.equals("bing")) {
            return "Bing";
        }
        if (d.equals("ddg")) {
            return "DuckDuckGo";
        }
        return d;
    }

    /**
     * A shortcut match wins over the default engine; with no match, the query goes to the engine
     * whose name equals defName(); null means no engine had that name.
     */
    String searchUrl(String raw) {
        JSONArray list = engines();
        // shortcut form: split into engine key and query
        String[] bang = Bang449.split(raw);
        if (bang != null) {
            String key = bang[0];
            for (int i = 0; i < list.length(); i++) {
                JSONObject g = list.optJSONObject(i);
                if (g != null && !g.optString("key").isEmpty() && g.optString("key").equalsIgnoreCase(key)) {
                    // String.replace substitutes every %s in the template, and Uri.encode turns
                    // spaces into %20.
                    return g.optString("url").replace("%s", Uri.encode(bang[1]));
                }
            }
        }
        String def = defName();
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.optJSONObject(i);
            if (g != null && g.optString("name").equals(def)) {
                // The whole raw text, shortcut syntax included, is encoded here when no key
                // matched.
                return g.optString("url").replace("%s", Uri.encode(raw));
            }
        }
        return null;
    }

    void engineMgr() {
        LinearLayout body = a.mbody();
        Dialog d = a.mpage("Search engines", body);
        JSONArray list = engines();
        String def = defName();
        TextView hint = a.tv("Tap an engine to make it default, edit or remove it. A shortcut lets you type "
                + "e.g. \"!ddg privacy\" or \"ddg: privacy\" in the address bar to search with that engine once.", 12.5f, a.cSub());
        hint.setPadding(0, a.dp(10), a.dp(8), a.dp(6));
        body.addView(hint);
        // Index -1 tells edit to append a new engine rather than overwrite one.
        body.addView(a.mrow("Add search engine", "Use %s where the search words go", () -> edit(-1, d)));
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.optJSONObject(i);
            if (g == null) {
                continue;
            }
            // Captured index into this snapshot of the list; Edit and Remove use it to locate the
            // row.
            final int idx = i;
            String name = g.optString("name") + (g.optString("name").equals(def) ? UiText.t("  (default)") : "");
            String info = g.optString("key").isEmpty() ? "no shortcut" : UiText.t("shortcut: ") + "!" + g.optString("key");
            body.addView(a.mrow(name, info, () -> a.ab()
                    .setTitle(g.optString("name"))
                    .setItems(UiText.t(new String[]{"Set as default", "Edit", "Remove"}), (x, c) -> {
                        if (c == 0) {
                            a.sp.edit().putString("engine", g.optString("name")).apply();
                        } else if (c == 1) {
                            // Returns before the dismiss below, because edit's Save button
                            // dismisses this page and reopens it itself.
                            edit(idx, d);
                            return;
                        } else {
                            // The current default cannot be removed, so defName() keeps resolving
                            // to an existing entry.
                            if (g.optString("name").equals(def)) {
                                RabexToast.show(a, "Pick another default first", 0);
                                return;
                            }
                            // Rebuilds the list without position idx, calling engines() each pass,
                            // so the result follows the stored list rather than this page's
                            // snapshot.
                            JSONArray n2 = new JSONArray();
                            for (int k = 0; k < engines().length(); k++) {
                                if (k != idx) {
                                    n2.put(engines().optJSONObject(k));
                                }
                            }
                            a.save("engines", n2);
                        }
                        // Closing and reopening the page redraws the rows with the new default or
                        // shortened list.
                        d.dismiss();
                        engineMgr();
                    }).show()));
        }
        d.show();
    }

    void edit(int idx, Dialog parent) {
        // Add mode starts from an empty object, so every optString below fills its field with an
        // empty string.
        JSONObject g = idx >= 0 ? engines().optJSONObject(idx) : new JSONObject();
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
        EditText name = new EditText(a);
        EditText url = new EditText(a);
        EditText key = new EditText(a);
        name.setHint(UiText.t("Name"));
        url.setHint(UiText.t("https://example.com/search?q=%s"));
        key.setHint(UiText.t("Shortcut (optional, e.g. ex)"));
        name.setText(g.optString("name"));
        url.setText(g.optString("url"));
        key.setText(g.optString("key"));
        name.setSingleLine(true);
        url.setSingleLine(true);
        key.setSingleLine(true);
        box.addView(name);
        box.addView(url);
        box.addView(key);
        a.ab().setTitle(UiText.t(idx >= 0 ? "Edit engine" : "Add engine")).setView(box)
                .setPositiveButton(UiText.t("Save"), (x, c) -> {
                    String n = name.getText().toString().trim();
                    String u = url.getText().toString().trim();
                    // Spaces are stripped from the shortcut because a key containing a space could
                    // not be typed as one shortcut word.
                    String k = key.getText().toString().trim().replace(" ", "");
                    // A valid template needs a name, a %s placeholder and an http or https scheme
                    // in any letter case; failing input leaves the editor dialog's work undone and
                    // saves nothing.
                    if (n.isEmpty() || !u.contains("%s") || !u.matches("(?i)^https?://.*")) {
                        RabexToast.show(a, "Needs a name and an http(s) address containing %s", 1);
                        return;
                    }
                    try {
                        JSONArray list = engines();
                        String oldName = g.optString("name");
                        JSONObject ng = new JSONObject().put("name", n).put("url", u).put("key", k);
                        if (idx >= 0) {
                            list.put(idx, ng);
                            // When the renamed engine was the default, the preference is moved to
                            // the new name; otherwise searchUrl would find no engine named like
                            // the default and return null.
                            if (oldName.equals(defName())) {
                                a.sp.edit().putString("engine", n).apply();
                            }
                        } else {
                            list.put(ng);
                        }
                        a.save("engines", list);
                    } catch (Exception ignored) {
                    }
                    parent.dismiss();
                    engineMgr();
                })
                .setNegativeButton(UiText.t("Cancel"), null)
                .show();
    }

    // ---------- @ command palette ----------
    boolean command(String raw) {
        // Returns false for text that is not a command, so the caller can handle it as ordinary
        // input.
        String t = raw.trim();
        if (!t.startsWith("@")) {
            return false;
        }
        // The command name sits before the first space; the rest is the query.
        int start = t.indexOf(' ');
        // Lowercasing comes before the "@" is dropped: "@History samsung" gives cmd "history" and
        // query "samsung"; a bare "@" gives an empty cmd.
        String cmd = (start < 0 ? t : t.substring(0, start)).toLowerCase().substring(1);
        String query = start < 0 ? "" : t.substring(start + 1).trim();
        List<String> find = Arrays.asList("history", "bookmarks", "downloads", "tabs", "videos", "files", "notes");
        if (find.contains(cmd)) {
            // The seven listed names all go to the same search routine, with the command name as
            // the section.
            a.tl().search(cmd, query);
            return true;
        }
        if (cmd.equals("settings")) {
            a.showSettings();
            return true;
        }
        if (cmd.equals("ai")) {
            RabexToast.show(a, UiText.t("The AI assistant is not set up in this build yet, so there is nothing to ask."), 0);
            return true;
        }
        if (cmd.isEmpty() || cmd.equals("help")) {
            PlainPopupCard.present(a, a.ab(), "Unknown command", "Commands: @history @bookmarks @downloads @tabs @videos "
                    + "@files @notes @settings\nExample: @history samsung")
                    .setPositiveButton(UiText.t("OK"), null).show();
            return true;
        }
        // Any other @word is not claimed here, so the caller still receives the text.
        return false;
    }

    // ---------- per-tab back / forward history ----------
    void navHistory() {
        MainActivity.Tab t = a.tab();
        if (t.wv == null) {
            RabexToast.show(a, "Open a page first", 0);
            return;
        }
        // Works on a copy, so the index math below stays fixed even if the tab navigates while the
        // menu is open.
        WebBackForwardList wbl = t.wv.copyBackForwardList();
        // A single entry is just the current page, leaving nowhere to jump.
        if (wbl.getSize() <= 1) {
            RabexToast.show(a, "No other pages in this tab's history", 0);
            return;
        }
        int cur = wbl.getCurrentIndex();
        int size = wbl.getSize();
        String[] items = new String[size];
        // Newest first.
        for (int i = 0; i < size; i++) {
            // Display row i shows list entry size-1-i, so the newest page comes first; the bullet
            // marks the entry at the current index.
            WebHistoryItem it = wbl.getItemAtIndex(wbl.getSize() - 1 - i);
            String title = it.getTitle() == null || it.getTitle().isEmpty() ? a.hostOf(it.getUrl()) : it.getTitle();
            items[i] = (wbl.getSize() - 1 - i == cur ? "● " : "") + title + "\n" + a.hostOf(it.getUrl());
        }
        a.ab().setTitle(UiText.t("Back / forward history")).setItems(items, (d, which) -> {
            // Converts the tapped row back to a list index and then to an offset from the current
            // page: with 4 entries and current index 1, tapping the top row gives target 3 and
            // offset +2, two steps forward.
            int target = wbl.getSize() - 1 - which;
            int off = target - wbl.getCurrentIndex();
            if (off != 0 && t.wv.canGoBackOrForward(off)) {
                t.wv.goBackOrForward(off);
            }
        }).show();
    }

    // ---------- per-site cookies ----------
    List<String> hosts() {
        // Keeps first-seen order and drops duplicate hosts.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // Hosts of open non-incognito http(s) tabs come first, with no cap on how many.
        for (MainActivity.Tab tb : a.tabs) {
            if (!tb.incognito && tb.url != null && tb.url.startsWith("http")) {
                set.add(a.hostOf(tb.url));
            }
        }
        JSONArray h = a.arr("history");
        // History is walked from its last entry backwards and stops once the set holds 60 hosts,
        // tab hosts included.
        for (int i = h.length() - 1; i >= 0 && set.size() < 60; i--) {
            JSONObject o = h.optJSONObject(i);
            if (o != null && o.optString("url").startsWith("http")) {
                set.add(a.hostOf(o.optString("url")));
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Counts distinct cookie names, not values, across three address forms of the host.
     */
    int cookieCount(String host) {
        HashSet<String> names = new HashSet<>();
        // The bare, www and plain-http forms may each show different cookies; merging names into
        // one set counts a cookie seen under several forms only once.
        String[] urls = {"https://" + host, "https://www." + host, "http://" + host};
        for (String u : urls) {
            String all = CookieManager.getInstance().getCookie(u);
            if (all == null) {
                continue;
            }
            for (String part : all.split(";")) {
                // "a=1; b=2" splits into the names a and b; the value part is thrown away.
                String name = part.trim().split("=")[0];
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
        }
        return names.size();
    }

    /**
     * Overwrites each cookie with an already expired empty one, since this removal works through
     * setCookie rather than per-site deletion.
     */
    void clearCookies(String host) {
        CookieManager cm = CookieManager.getInstance();
        String[] urls = {"https://" + host, "https://www." + host, "http://" + host};
        for (String u : urls) {
            String all = cm.getCookie(u);
            if (all == null) {
                continue;
            }
            for (String part : all.split(";")) {
                String name = part.trim().split("=")[0];
                if (name.isEmpty()) {
                    continue;
                }
                // Expire it under several domain scopes.
                for (String dom : new String[]{"", "; Domain=" + host, "; Domain=." + host, "; Domain=www." + host}) {
                    cm.setCookie(u, name + "=; Max-Age=0; Path=/" + dom);
                }
            }
        }
        // Writes the expirations to storage before the page is rebuilt and recounted.
        cm.flush();
    }

    void cookies() {
        // The normal cookie store is not shown while the private profile is active.
        if (a.privateWorldActive) {
            a.unavailableFeature("Normal cookies",
                    "Normal cookie manager is not opened from Private Mode. Use the current site inspector for its private profile.");
            return;
        }
        LinearLayout body = a.mbody();
        Dialog d = a.mpage("Cookies", body);
        body.addView(a.ptog("Block third-party cookies", "Always on in incognito tabs", "block3p", false));
        body.addView(a.mtog("Block all cookies", "Sites cannot save logins or settings. Many sites will stop working.",
                a.sp.getBoolean("blockAllCookies", false), (x, on) -> {
                    a.sp.edit().putBoolean("blockAllCookies", on).apply();
                    // Turning the block on stops cookie acceptance, so the value passed is the
                    // inverse of the toggle.
                    CookieManager.getInstance().setAcceptCookie(!on);
                    Priv450.cookiesAll(a, !on);
                }));
        body.addView(a.mrow("Clear all cookies", null, () -> PlainPopupCard.present(a, a.ab(), "Clear all cookies?", "You will be signed out of websites. Bookmarks and downloads are not touched.")
                .setPositiveButton(UiText.t("Clear"), (x, c) -> {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                    RabexToast.show(a, "Cookies cleared", 0);
                    d.dismiss();
                    // Reopening recounts every host, so the site rows drop away after a full
                    // clear.
                    cookies();
                })
                .setNegativeButton(UiText.t("Cancel"), null).show()));
        body.addView(a.msec("Sites (from open tabs and history)"));
        body.addView(a.tv("Only the number of cookies is shown. Cookie values are never displayed.", 11.5f, a.cSub()));
        // Each host is counted once here; hosts with no cookies get no row.
        for (String host : hosts()) {
            int n = cookieCount(host);
            if (n == 0) {
                continue;
            }
            body.addView(a.mrow(host, n + UiText.t(n == 1 ? " cookie" : " cookies"),
                    () -> a.ab().setTitle(host).setItems(UiText.t(new String[]{"Clear cookies for this site", "Site settings"}), (x, c) -> {
                        if (c == 0) {
                            clearCookies(host);
                            // Rebuilds the page so the cleared host disappears from the list.
                            d.dismiss();
                            cookies();
                        } else {
                            a.showSiteSettings(host);
                        }
                    }).show()));
        }
        d.show();
    }

    // ---------- per-site storage ----------
    void storage() {
        if (a.privateWorldActive) {
            a.unavailableFeature("Normal site storage",
                    "Normal storage manager is not opened from Private Mode. Use the current site inspector for its private profile.");
            return;
        }
        LinearLayout body = a.mbody();
        Dialog d = a.mpage("Site storage", body);
        TextView hint = a.tv("Clearing a site removes its cookies, local storage and IndexedDB. Downloads and bookmarks"
                + " are never touched. The page cache cannot be cleared per site; use Storage and cleanup for that.", 12f, a.cSub());
        hint.setPadding(0, a.dp(10), a.dp(8), a.dp(8));
        body.addView(hint);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
        // Shown before the origins arrive, because getOrigins reports back later through a
        // callback.
        d.show();
        try {
            // The callback is moved onto the UI thread before fill touches views.
            WebStorage.getInstance().getOrigins(values -> a.runOnUiThread(() -> fill(list, values, d)));
        } catch (Throwable t) {
            // If the WebStorage query throws, the page is still filled, listing only hosts that
            // have cookies.
            fill(list, null, d);
        }
    }

    /**
     * The map is untyped because it comes straight from the getOrigins callback; a null map means
     * no storage data.
     */
    void fill(LinearLayout list, Map values, Dialog d) {
        list.removeAllViews();
        // Keyed by origin string, holding usage at index 0 and quota at index 1.
        HashMap<String, long[]> sizeOf = new HashMap<>();
        if (values != null) {
            for (Object k : values.keySet()) {
                try {
                    // An entry that is not a WebStorage.Origin is skipped, not allowed to abort
                    // the list.
                    WebStorage.Origin o = (WebStorage.Origin) values.get(k);
                    sizeOf.put(o.getOrigin(), new long[]{o.getUsage(), o.getQuota()});
                } catch (Throwable ignored) {
                }
            }
        }
        // Storage origins come first; cookie hosts are added as https origins, and an identical
        // string is not added twice.
        LinkedHashSet<String> hosts = new LinkedHashSet<>(sizeOf.keySet());
        for (String host : hosts()) {
            if (cookieCount(host) > 0) {
                hosts.add("https://" + host); // appears even if the WebStorage API is silent
            }
        }
        if (hosts.isEmpty()) {
            list.addView(a.empty("No site data found"));
            return;
        }
        for (String origin : hosts) {
            String host = a.hostOf(origin);
            // Null for entries that came only from cookies, so no stored size is shown for them.
            long[] u = sizeOf.get(origin);
            int cookies = cookieCount(host);
            String info = (cookies > 0 ? cookies + UiText.t(" cookies") : UiText.t("no cookies"))
                    + (u != null ? "  -  " + DlEngine.size(u[0]) + UiText.t(" stored") : "");
            list.addView(a.mrow(host, info, () -> a.ab().setTitle(host).setItems(UiText.t(new String[]{"Clear site data", "Site settings"}), (x, c) -> {
                if (c == 0) {
                    // Removes cookies first and then the origin's web storage; a failing
                    // deleteOrigin still leaves the cookies cleared.
                    clearCookies(host);
                    try {
                        WebStorage.getInstance().deleteOrigin(origin);
                    } catch (Throwable ignored) {
                    }
                    RabexToast.show(a, UiText.t("Cleared data for ") + host, 0);
                    d.dismiss();
                    // Restarts the whole storage page so the asynchronous origin query runs again.
                    storage();
                } else {
                    a.showSiteSettings(host);
                }
            }).show()));
        }
    }
}
