/*
 * Static helpers used by the browser activity to tear down closing tabs and offer an undo that
 * re-adds them as unloaded tabs, to track tabs opened for another app so Back can close them and
 * return to that app, and to pick a usable MIME type for an incoming intent. They also keep the
 * stored closed-tab list in step after history clears, wipe caches, and recognise error pages the
 * app itself put into a WebView. Shared state is the weak EXTERNAL set, the weak SECURE_FAIL map
 * and the lastWaitNote throttle. Index rebuilds and file pruning run on one background thread, so
 * they execute in the order submitted.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared runtime helpers: background I/O, external-open tab tracking,
 * closed-tab cleanup and undo, wait-state prompts and cache wiping.
 */
final class Core450 {
    private Core450() {}

    /** Serial executor for file pruning and search indexing. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        // Daemon threads never keep the JVM alive, so a queued prune or index job cannot delay
        // process exit.
        Thread t = new Thread(r, "rabex-core450");
        t.setDaemon(true);
        return t;
    });

    /**
     * Tab identity keys in a weak map, so tabs that are collected drop out by themselves;
     * closeRemoved and backToCaller also remove entries explicitly.
     */
    static final Set<MainActivity.Tab> EXTERNAL = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * elapsedRealtime of the last "link waiting" toast, in milliseconds; used to show it at most
     * once per 4 seconds.
     */
    static long lastWaitNote;

    static boolean looksUrl(String raw) { return Core450Logic.looksUrl(raw); }

    /**
     * Each cleanup step has its own catch so one failing step does not stop teardown of this tab
     * or the rest of the list; only tabs with a restorable address are collected for Undo.
     */
    static void closeRemoved(MainActivity a, List<MainActivity.Tab> removed, String message) {
        ArrayList<String[]> closed = new ArrayList<>();
        boolean privateClosed = false;
        for (MainActivity.Tab tab : removed) {
            if (tab == null) continue;
            try { a.siteNotify().clearFor(tab); } catch (Throwable ignored) {}
            if (tab.incognito) {
                try { a.clearPrivateSearch(); } catch (Throwable ignored) {}
                // Private World tabs share one session, so closing one of them
                // does not end the private session.
                if (!tab.privateWorld) privateClosed = true;
            }
            // The read-aloud session belongs to one tab, so closing that tab stops speech and its
            // dialog.
            if (tab == a.speechTab) {
                try {
                    a.stopReadAloud("Stopped - tab closed");
                    a.closeSpeechDialog();
                } catch (Throwable ignored) {}
            }
            Home450Keep.leave(a, tab);
            // Popups, private tabs and local documents are never offered for Undo or pushed to the
            // closed list.
            boolean hasUrl = !tab.hiddenPopup && !tab.incognito && !tab.localDocument && tab.url != null && !tab.url.isEmpty();
            if (hasUrl) {
                // The WebView's current address is preferred over the stored url when the WebView
                // reports one.
                String restored = tab.wv != null && tab.wv.getUrl() != null ? tab.wv.getUrl() : tab.url;
                try { a.pushClosed(restored, tab.title); } catch (Throwable ignored) {}
                closed.add(new String[]{restored, tab.title == null ? "" : tab.title});
            }
            // Detached and nulled before the WebView is destroyed below.
            if (tab.fsCross != null) { try { tab.fsCross.detach(); } catch (Throwable ignored) {} tab.fsCross = null; }
            if (tab.wv != null) {
                // Private tabs also lose back-forward history and form data before the WebView is
                // destroyed.
                if (tab.incognito) { try { tab.wv.clearHistory(); tab.wv.clearFormData(); } catch (Throwable ignored) {} }
                try { a.privateSession.destroy(tab.wv); } catch (Throwable ignored) {}
                WebViewLife445.destroy(tab, tab.wv);
            }
            // Any tab opened from this one forgets it, so no reference to the closed tab survives.
            for (MainActivity.Tab other : a.tabs) if (other.opener == tab) other.opener = null;
            tab.opener = null;
            try {
                tab.recovery.clear();
                tab.redirectChain.reset();
                tab.navigationIntent.clear();
                tab.popupPending = false;
            } catch (Throwable ignored) {}
            EXTERNAL.remove(tab);
        }
        // The private session ends only when no incognito tab is left in a.tabs.
        if (privateClosed) {
            boolean any = false;
            for (MainActivity.Tab other : a.tabs) if (other.incognito) { any = true; break; }
            if (!any) {
                try { a.privateSession.finish(); } catch (Throwable ignored) {}
                Priv450.incogEnded(a);
            }
        }
        Sess451.shownGone(a);
        // Example: two restorable tabs and a null message show "2 tabs closed" with Undo; with
        // nothing restorable, only a supplied message is shown, without Undo.
        if (!closed.isEmpty()) {
            String msg = message != null ? message
                    : closed.size() == 1 ? "1 tab closed" : UiText.f("%s tabs closed", closed.size());
            RabexToast.show(a, msg, 1, a.tr("Undo"), () -> restoreClosed(a, closed));
        } else if (message != null) RabexToast.show(a, message, 0);
    }

    static void restoreClosed(MainActivity a, List<String[]> r) {
        // Nothing is restored while private world is on or the activity is ending.
        if (a.isFinishing() || a.isDestroyed() || a.privateWorldActive || r.isEmpty()) return;
        // A lone tab with no WebView, no address and not private counts as blank and is replaced
        // rather than kept beside the restored tabs.
        MainActivity.Tab blank = a.tabs.size() == 1 ? a.tabs.get(0) : null;
        boolean replaceBlank = blank != null && !blank.incognito && blank.wv == null
                && (blank.url == null || blank.url.isEmpty());
        // Entries are walked from last to first, so closed [A, B] are appended as B then A; each
        // restored tab has only url and title and loads later.
        for (int i = r.size() - 1; i >= 0; i--) {
            MainActivity.Tab t = new MainActivity.Tab();
            t.url = r.get(i)[0]; t.title = r.get(i)[1].isEmpty() ? a.hostOf(t.url) : r.get(i)[1];
            a.tabs.add(t);
            // Removes the address from the stored closed-tab list so the restored page is not
            // offered again.
            a.dropClosedUrl(t.url);
        }
        // Once the blank tab is removed the first appended tab sits at index 0 and is shown.
        if (replaceBlank) { a.tabs.remove(blank); a.cur = 0; a.showTab(0); }
        else a.syncTabIndicators();
        try { a.persistTabs(); } catch (Throwable ignored) {}
        // An open switcher shows the restored tabs at once.
        if (a.tabMotionDialog != null && a.tabMotionDialog.isShowing()) a.showTabsNow();
    }

    /**
     * Returns the same tab so the call can wrap an expression.
     */
    static MainActivity.Tab external(MainActivity.Tab tab) {
        if (tab != null) EXTERNAL.add(tab);
        return tab;
    }

    static boolean backToCaller(MainActivity a, MainActivity.Tab tab) {
        // Only tabs marked by external(), not pinned, and outside private world close on Back.
        if (tab == null || !EXTERNAL.contains(tab) || tab.pinned || a.privateWorldActive) return false;
        int i = a.tabs.indexOf(tab);
        // A marked tab no longer in the list is a stale entry and is dropped.
        if (i < 0) { EXTERNAL.remove(tab); return false; }
        EXTERNAL.remove(tab); a.closeTab(i);
        try { a.persistTabs(); } catch (Throwable ignored) {}
        // Sends the task to the back so the app that opened the link comes forward.
        try { a.moveTaskToBack(true); } catch (Throwable ignored) {}
        return true;
    }

    static void linkWaiting(MainActivity a, boolean fromSticky) {
        try {
            // A sticky caller shows the note even with no pending link queued.
            if (!fromSticky && a.pendingExternalWeb.first() == null) return;
            long now = SystemClock.elapsedRealtime();
            // Example: calls at 10000 and 12000 ms show one toast; a call at 14000 ms shows again.
            if (now - lastWaitNote < 4000L) return;
            lastWaitNote = now;
            RabexToast.show(a, "Link waiting \u2014 return to Normal Mode to open it",
                    1, a.tr("Normal Mode"), () -> {
                        try { a.leavePrivateWorld(true); } catch (Throwable ignored) {}
                    });
        } catch (Throwable ignored) {}
    }

    /**
     * Falls through intent type, then the content resolver for content URIs, then the file
     * extension; if none gives a type the intent's own type, possibly null or generic, is
     * returned.
     */
    static String type(MainActivity a, Intent i) {
        String t = i == null ? null : i.getType();
        // Generic types are skipped so a better guess can be tried.
        if (t != null && !t.isEmpty() && !"application/octet-stream".equalsIgnoreCase(t) && !"*/*".equals(t)) return t;
        Uri u = i == null ? null : i.getData();
        if (u == null) return t;
        try {
            if ("content".equalsIgnoreCase(u.getScheme())) {
                String r = a.getContentResolver().getType(u);
                if (r != null && !r.isEmpty() && !"application/octet-stream".equalsIgnoreCase(r)) return r;
            }
        } catch (Throwable ignored) {}
        try {
            String p = u.getLastPathSegment();
            if (p != null) {
                String l = p.toLowerCase(Locale.ROOT);
                if (l.endsWith(".pdf")) return "application/pdf";
                if (l.endsWith(".html") || l.endsWith(".htm")) return "text/html";
                if (l.endsWith(".xhtml")) return "application/xhtml+xml";
            }
        } catch (Throwable ignored) {}
        return t;
    }

    static void dropClosed(MainActivity a, int index) {
        try { a.save("closedTabs", Core450Logic.without(a.arr("closedTabs"), index)); } catch (Throwable ignored) {}
    }

    /**
     * range == 2 is passed to closedAfterClear as its flag; the list is saved only when its length
     * changed.
     */
    static void historyCleared(MainActivity a, JSONArray removed, JSONArray remaining, int range) {
        try {
            JSONArray oldArr = a.arr("closedTabs");
            JSONArray newArr = Core450Logic.closedAfterClear(oldArr, Core450Logic.removedUrls(removed, remaining), range == 2);
            if (newArr.length() != oldArr.length()) a.save("closedTabs", newArr);
        } catch (Throwable ignored) {}
        // The application context is captured so the queued job does not hold the activity.
        Context app = a.getApplicationContext();
        IO.execute(() -> {
            try {
                KnowledgeDb db = KnowledgeDb.get(app);
                // The history index is rebuilt from scratch: all history entries are cleared, then
                // each remaining entry is indexed with its title, url and time.
                db.clearKind("history");
                for (int i = 0; i < remaining.length(); i++) {
                    JSONObject o = remaining.optJSONObject(i);
                    if (o != null) db.index("history", o.optString("title"), o.optString("url"), "", o.optLong("t"));
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * WebView cache is per application, so one successful clearCache covers every tab.
     */
    static void wipeCache(MainActivity a) {
        boolean cleared = false;
        for (MainActivity.Tab tab : a.tabs) if (tab.wv != null) {
            try { tab.wv.clearCache(true); cleared = true; } catch (Throwable ignored) {}
        }
        // With no tab WebView, the prewarmed one is used, else a temporary one that is destroyed
        // afterwards; the pooled one is kept.
        if (!cleared) {
            WebView probe = null; boolean pooled = false;
            try {
                if (a.prewarmedWeb != null) { probe = a.prewarmedWeb; pooled = true; }
                else probe = new WebView(a);
                probe.clearCache(true);
            } catch (Throwable ignored) {
            } finally {
                if (probe != null && !pooled) WebViewLife445.destroy(null, probe);
            }
        }
        try { a.save("closedTabs", new JSONArray()); } catch (Throwable ignored) {}
        try { RabexSnapshots.purge(); } catch (Throwable ignored) {}
        try { a.icons().clear(); } catch (Throwable ignored) {}
    }

    /**
     * Maps a WebView to the url and title of the secure-failure page last shown in it.
     */
    static final WeakHashMap<WebView, String[]> SECURE_FAIL = new WeakHashMap<>();

    static void secureFailShown(WebView v, String url, String title) { if (v != null) SECURE_FAIL.put(v, new String[]{url, title}); }

    /**
     * A page counts as owned only when its address matches and the WebView's current title equals
     * the recorded title, checked first against the tab's own error page and then against
     * SECURE_FAIL.
     */
    static boolean ownedPage(MainActivity a, String url) {
        try {
            if (url == null || url.isEmpty() || a.tabs.isEmpty()) return false;
            MainActivity.Tab tab = a.tab();
            if (tab.wv == null) return false;
            String title = tab.wv.getTitle();
            if (tab.ownedErrorUrl != null && Core450Logic.sameAddress(url, tab.ownedErrorUrl)
                    && tab.ownedErrorTitle != null && tab.ownedErrorTitle.equals(title)) return true;
            String[] f = SECURE_FAIL.get(tab.wv);
            return f != null && Core450Logic.sameAddress(url, f[0]) && f[1] != null && f[1].equals(title);
        } catch (Throwable ignored) {}
        return false;
    }

    static String[] engineNames(MainActivity a) {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray arr = a.t8().engines();
            for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null && !o.optString("name").isEmpty()) out.add(o.optString("name")); }
        } catch (Throwable ignored) {}
        // Falls back to three fixed names when the engine list is empty or unreadable.
        if (out.isEmpty()) { out.add("Google"); out.add("Bing"); out.add("DuckDuckGo"); }
        return out.toArray(new String[0]);
    }

    static void reloadCurrent(MainActivity a) {
        // Tabs with no address or showing a local document are not reloaded.
        try { MainActivity.Tab t = a.tab(); if (t.wv != null && t.url != null && !t.url.isEmpty() && !t.localDocument) t.wv.reload(); } catch (Throwable ignored) {}
    }

    static String htmlText(String html) {
        if (html == null) return "";
        // Non-breaking spaces become plain spaces; if Html fails, tags are stripped and only
        // &amp;, &lt; and &gt; are decoded.
        try { return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00a0', ' ').trim(); }
        catch (Throwable t) { return html.replaceAll("<[^>]*>", "").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").trim(); }
    }

    static void pruneHeld(MainActivity a, String days) {
        try {
            File dir = a.getNoBackupFilesDir();
            // Read on the calling thread; the job only gets the value.
            String active = a.sp.getString("p08SnoozeId", "");
            IO.execute(() -> {
                try {
                    File[] files = dir.listFiles();
                    if (files == null) return;
                    // dropHeld decides per file name from days and the active snooze id; a null
                    // listing deletes nothing.
                    for (File f : files) if (Core450Logic.dropHeld(f.getName(), days, active)) f.delete();
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    static String bgTitle(MainActivity a, String title, String url) {
        // Example: "  A\n\n B " becomes "A B"; text longer than 80 characters is cut to 80 and
        // trimmed, and an empty result falls back to the URL's host.
        String t = title == null ? "" : title.replaceAll("\\s+", " ").trim();
        if (t.length() > 80) t = t.substring(0, 80).trim();
        return t.isEmpty() ? a.hostOf(url) : t;
    }
}
