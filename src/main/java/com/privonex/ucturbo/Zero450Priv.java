/*
 * Holds static helpers for WebView tabs, session saves, the knowledge index and the downloads
 * list. A tab gets file access only when its requested URL, or an entry in its restored history,
 * is a file: URL. Saves are deduplicated in two ways. Session bytes are hashed with the time stamp
 * zeroed and compared per writer. A tab's encoded WebView state is cached against a key built from
 * its back/forward list. A delayed job prunes knowledge_fts rows. Download list writes are
 * numbered so that an older snapshot cannot replace a newer one, and park/wake lets an idle engine
 * ticker stop and later be reposted.
 */
package com.privonex.ucturbo;

import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class Zero450Priv {
    /**
     * Callback that dlWarm and dlReady hand the loaded DlEngine to.
     */
    interface DlUse { void run(DlEngine d); }

    private Zero450Priv() {}

    static boolean isFileUrl(String u) {
        return u != null && u.regionMatches(true, 0, "file:", 0, 5);
    }

    // Only a file: URL asks for file access when it is not on yet.
    static boolean fileAccess(boolean on, String u) {
        return u != null && !on && isFileUrl(u);
    }

    /**
     * Popup tabs and tabs without a WebView are left alone, and this path only ever turns access
     * on.
     */
    static void before(MainActivity.Tab t, String u) {
        try {
            if (t == null || t.wv == null || t.popupCreated) return;
            if (!isFileUrl(u)) return; // plain http/https never enables it here
            if (!t.wv.getSettings().getAllowFileAccess()) t.wv.getSettings().setAllowFileAccess(true);
        } catch (Throwable ignored) {}
    }

    /**
     * Checks both the final and the original URL of every history entry, so a session restored
     * from a file: page gets access back; the first match enables it and stops the scan.
     */
    static void restored(MainActivity.Tab t) {
        try {
            if (t == null || t.wv == null || t.popupCreated) return;
            android.webkit.WebBackForwardList l = t.wv.copyBackForwardList();
            for (int i = 0; i < l.getSize(); i++) {
                android.webkit.WebHistoryItem it = l.getItemAtIndex(i);
                if (it != null && (isFileUrl(it.getUrl()) || isFileUrl(it.getOriginalUrl()))) {
                    t.wv.getSettings().setAllowFileAccess(true);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    // Session files embed a rewritten time stamp on every save, so content is
    // compared with that stamp normalised away.
    static String sessionKey(byte[] b) {
        try {
            // Only the first "time" field is zeroed, so two buffers that differ only in "time":-5
            // versus "time":17 give the same 64-hex-digit digest; any failure returns null.
            String s = new String(b, "UTF-8").replaceFirst("\"time\":-?\\d+", "\"time\":0");
            byte[] h = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : h) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Throwable t) { return null; }
    }

    static boolean skipSync(boolean check, long seq, long written,
                            String prev, String key) {
        // Skips only when no snapshot was queued since the last write (seq equals written) and
        // both keys exist and match; a null key from a failed hash always forces a write.
        return check && seq == written && prev != null && key != null
                && prev.equals(key);
    }

    /**
     * Last written session key per writer; weak keys let a discarded writer drop out.
     */
    private static final Map<SessionWriter443, String> LAST = Collections
            .synchronizedMap(new WeakHashMap<SessionWriter443, String>());

    static boolean sameSession(SessionWriter443 w, byte[] b) {
        try {
            return skipSync(true, w.seq, w.writtenSeq, LAST.get(w), sessionKey(b));
        } catch (Throwable t) { return false; }
    }

    static void sessionWritten(SessionWriter443 w, byte[] b) {
        try {
            String k = sessionKey(b);
            // Call this after a successful write so the next comparison is made against the disk
            // contents; an unhashable buffer clears the entry, so no stale key can suppress a
            // write.
            if (k == null) LAST.remove(w); else LAST.put(w, k);
        } catch (Throwable ignored) {}
    }

    private static final class Nav {
        final WeakReference<WebView> wv;
        /**
         * key is the history list key at capture time; nav is the encoded state captured then.
         */
        final String key, nav;
        Nav(WebView v, String k, String n) {
            this.wv = new WeakReference<>(v);
            this.key = k;
            this.nav = n;
        }
    }

    private static final Map<MainActivity.Tab, Nav> NAV = Collections
            .synchronizedMap(new WeakHashMap<MainActivity.Tab, Nav>());

    static String cachedNav(MainActivity.Tab t) {
        Nav n = NAV.get(t);
        return n == null ? null : n.nav;
    }

    static boolean reuse(boolean current, boolean sameWv, String cur, String prev) {
        // The current tab is never reused, since its state can change while its history stays the
        // same. A tab whose WebView was replaced is not reused either.
        return !current && sameWv && cur != null && cur.equals(prev);
    }

    /**
     * Builds the key as size|index followed by one line per entry with URL and original URL, for
     * example "2|1\nA\tA\nB\tB"; a null entry adds empty fields, and any failure gives null.
     */
    static String listKey(WebView wv) {
        try {
            android.webkit.WebBackForwardList l = wv.copyBackForwardList();
            StringBuilder b = new StringBuilder();
            b.append(l.getSize()).append('|').append(l.getCurrentIndex());
            for (int i = 0; i < l.getSize(); i++) {
                android.webkit.WebHistoryItem it = l.getItemAtIndex(i);
                b.append('\n').append(it == null ? "" : it.getUrl())
                        .append('\t').append(it == null ? "" : it.getOriginalUrl());
            }
            return b.toString();
        } catch (Throwable t) { return null; }
    }

    // One shared encoder: the encoding is part of the cache contract.
    static String encode(Bundle b, int cap) {
        if (b == null) return null;
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            p.writeBundle(b);
            byte[] raw = p.marshall();
            if (raw.length > cap) return null;
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } finally { p.recycle(); }
    }

    static String nav(MainActivity a, MainActivity.Tab t, int cap) {
        if (a.sp.getBoolean("clearExit", false)) { NAV.remove(t); return null; } // close-and-clear
        // This path neither reads nor updates the cache.
        if (t.wv == null) return encode(t.state, cap); // evicted: the exact saved nav
        boolean current = a.cur >= 0 && a.cur < a.tabs.size() && a.tabs.get(a.cur) == t;
        String lk = listKey(t.wv);
        Nav prev = NAV.get(t);
        if (prev != null && reuse(current, prev.wv.get() == t.wv, lk, prev.key)) return prev.nav;
        Bundle b = new Bundle();
        // A null saveState result means nothing was captured, so the old cache entry is dropped as
        // well.
        if (t.wv.saveState(b) == null) { NAV.remove(t); return null; }
        String nav = encode(b, cap);
        // An entry is cached only when a list key exists, because without one reuse could never be
        // checked; a null result from an over-cap bundle is cached like any other.
        if (lk != null) NAV.put(t, new Nav(t.wv, lk, nav)); else NAV.remove(t);
        return nav;
    }

    /**
     * Rows younger than ten minutes are never deleted for a missing URL, and pruning runs at most
     * once a day.
     */
    static final long PRUNE_GRACE_MS = 10 * 60 * 1000L;
    static final long PRUNE_EVERY_MS = 24 * 60 * 60 * 1000L;
    static final String PRUNE_PREF = "kdbPrune450";
    static final int HISTORY_CAP = 1000;

    /**
     * Collects the non-empty "url" strings; a null array gives an empty set, and elements that are
     * not objects are skipped.
     */
    static java.util.Set<String> urls(org.json.JSONArray a) {
        java.util.Set<String> s = new java.util.HashSet<>();
        if (a == null) return s;
        for (int i = 0; i < a.length(); i++) {
            org.json.JSONObject o = a.optJSONObject(i);
            if (o != null && !o.optString("url").isEmpty())
                s.add(o.optString("url"));
        }
        return s;
    }

    /**
     * Each row is {rowid, kind, url, saved_at}. Example: with now = 1,000,000,000, a history row
     * saved at 1 whose URL is absent from a non-empty hist is deleted, while one saved at
     * 999,900,000 (100 s earlier) is kept.
     */
    static java.util.List<Long> prunePlan(java.util.List<Object[]> rows,
                                          java.util.Set<String> hist,
                                          java.util.Set<String> bm, long now) {
        java.util.List<Long> kill = new java.util.ArrayList<>();
        java.util.List<Object[]> hr = new java.util.ArrayList<>();
        for (Object[] r : rows) {
            long rid = (Long) r[0];
            String kind = (String) r[1], url = (String) r[2];
            long ts = (Long) r[3];
            boolean old = ts > 0 && ts < now - PRUNE_GRACE_MS; // unknown age is never proof of deletion
            if ("history".equals(kind)) {
                // An empty or null set counts as unknown and deletes nothing, so a failed list
                // load cannot wipe the index.
                if (old && hist != null && !hist.isEmpty() && !hist.contains(url))
                    kill.add(rid);
                else
                    hr.add(r);
            } else if ("bookmark".equals(kind)) {
                if (old && bm != null && !bm.isEmpty() && !bm.contains(url))
                    kill.add(rid);
            }
            // other kinds are never pruned
        }
        // Surviving history rows are sorted newest first, and everything past the first 1000 is
        // deleted; with 1003 survivors, the three oldest go, and rows with saved_at 0 sort last.
        if (hr.size() > HISTORY_CAP) {
            Collections.sort(hr, (x, y) -> Long.compare((Long) y[3], (Long) x[3]));
            for (int i = HISTORY_CAP; i < hr.size(); i++) kill.add((Long) hr.get(i)[0]);
        }
        return kill;
    }

    static boolean pruneDue(long lastMs, long now) {
        // Pruning is due when it never ran, when a day has passed, or when the clock went
        // backwards (lastMs 5000, now 4000).
        return lastMs <= 0 || now - lastMs >= PRUNE_EVERY_MS || now < lastMs;
    }

    static void scheduleIndexPrune(MainActivity a) {
        try {
            // Runs 30 s after posting and reads the lists on the UI thread. Deletion runs on the
            // KDB executor, and the run time is stored only when pruneIndex returns true.
            a.ui.postDelayed(() -> {
                try {
                    if (a.isDestroyed() || a.privateWorldActive || !a.sp.getBoolean("kIndexOn", true))
                        return;
                    long now = System.currentTimeMillis();
                    if (!pruneDue(a.sp.getLong(PRUNE_PREF, 0), now)) return;
                    java.util.Set<String> hist = urls(a.arr("history"));
                    java.util.Set<String> bm = urls(a.arr("bookmarks"));
                    android.content.Context app = a.getApplicationContext();
                    Priv450.KDB.execute(() -> {
                        try {
                            if (pruneIndex(app, hist, bm, now))
                                app.getSharedPreferences("uct", 0).edit()
                                        .putLong(PRUNE_PREF, now).apply();
                        } catch (Throwable ignored) {}
                    });
                } catch (Throwable ignored) {}
            }, 30000L);
        } catch (Throwable ignored) {}
    }

    static boolean pruneIndex(android.content.Context app, java.util.Set<String> hist,
                              java.util.Set<String> bm, long now) {
        KnowledgeDb db = KnowledgeDb.get(app);
        // Holds the db monitor for the whole read, plan and delete sequence. An unparsable
        // saved_at becomes 0, so that row is never deleted for a missing URL.
        synchronized (db) {
            android.database.sqlite.SQLiteDatabase d = db.getWritableDatabase();
            java.util.List<Object[]> rows = new java.util.ArrayList<>();
            try (android.database.Cursor c = d.rawQuery(
                    "SELECT rowid, kind, url, saved_at FROM knowledge_fts", null)) {
                while (c.moveToNext()) {
                    long ts;
                    try { ts = Long.parseLong(c.getString(3)); }
                    catch (Throwable t) { ts = 0; }
                    rows.add(new Object[]{c.getLong(0), c.getString(1),
                            c.getString(2) == null ? "" : c.getString(2), ts});
                }
            }
            java.util.List<Long> kill = prunePlan(rows, hist, bm, now);
            if (kill.isEmpty()) return true;
            // If any delete throws, every delete from this run is rolled back and the exception
            // propagates.
            d.beginTransaction(); // one transaction, one durable commit
            try {
                for (long r : kill) d.execSQL("DELETE FROM knowledge_fts WHERE rowid=?",
                        new Object[]{r});
                d.setTransactionSuccessful();
            } finally { d.endTransaction(); }
            return true;
        }
    }

    /**
     * dlSeq counts queued snapshots and dlWritten is the newest one on disk; both change only
     * under DL_FILE.
     */
    static long dlSeq = 0, dlWritten = 0;
    static final Object DL_FILE = new Object();
    static final java.util.concurrent.ExecutorService DL_W =
            Priv450.pool("rabex-dlsave450", 1);

    /**
     * A snapshot is stale once the same or a later number has been written, for example seq 4
     * after written 5.
     */
    static boolean dlStale(long seq, long written) { return seq <= written; }

    static boolean dlPut(DlEngine eng, String json, boolean async) {
        return dlPut(eng, json, async, null);
    }

    static boolean dlPut(DlEngine eng, String json, boolean async, String[] wadPaths) {
        long seq;
        // The number is taken at call time, so call order decides which snapshot wins. If the
        // executor rejects the task, the write runs on the caller's thread.
        synchronized (DL_FILE) { seq = ++dlSeq; }
        if (async) {
            try {
                DL_W.execute(() -> {
                    // Sync the given paths first, then persist the list.
                    Dl453Durable.sync(wadPaths);
                    if (!dlWrite(eng.store, json, seq)) {
                        // A failed background write marks the engine dirty, which keeps it from
                        // looking idle, and reposts any parked ticker.
                        synchronized (eng) { eng.dirty = true; }
                        wake(eng);
                    }
                });
                return true;
            } catch (Throwable ignored) {}
        }
        return dlWrite(eng.store, json, seq);
    }

    static boolean dlWrite(File store, String json, long seq) {
        synchronized (DL_FILE) {
            if (dlStale(seq, dlWritten)) return true; // superseded: nothing to lose
            try {
                // The list is written to a .tmp sibling and fsynced before the rename, so the
                // store holds either the old list or the complete new one; dlWritten moves only
                // after the rename succeeds.
                File tmp = new File(store.getPath() + ".tmp");
                try (FileOutputStream o = new FileOutputStream(tmp)) {
                    o.write(json.getBytes("UTF-8"));
                    o.getFD().sync();
                }
                if (!tmp.renameTo(store)) return false;
                dlWritten = seq;
                return true;
            } catch (Throwable t) { return false; }
        }
    }

    /**
     * A running row is never idle. Statuses 3 and 6 always count as idle and 4 counts unless net
     * is 3. Status 2 counts only when not auto-paused and net is not 3.
     */
    static boolean idleRow(boolean running, int st, boolean autoPaused, int net) {
        if (running) return false;
        if (st == 3 || st == 6) return true;
        if (net == 3) return false;
        if (st == 4) return true;
        return st == 2 && !autoPaused;
    }

    static boolean idle(DlEngine eng) {
        // Any positive lastActive, a dirty flag or a running service blocks parking; an empty item
        // list passes.
        if (eng.dirty || eng.lastActive > 0 || eng.svcUp) return false;
        for (DlCore.Item it : eng.items)
            if (!idleRow(it.running, it.status, it.autoPaused, it.networkMode)) return false;
        return true;
    }

    // Set by park() and cleared by wake(), which reposts the parked ticker.
    static final AtomicBoolean PARKED = new AtomicBoolean();
    /**
     * Volatile so that a wake on another thread sees the ticker park stored.
     */
    static volatile Runnable parkedTicker;

    static boolean park(DlEngine eng, Runnable ticker) {
        try {
            if (!idle(eng)) return false;
            parkedTicker = ticker;
            PARKED.set(true);
            // Seal: a racing wake() wins only if it flips the flag first.
            if (!idle(eng) && PARKED.compareAndSet(true, false)) return false;
            return true;
        } catch (Throwable t) { PARKED.set(false); return false; }
    }

    static void wake(DlEngine eng) {
        try {
            Runnable r = parkedTicker;
            // The compareAndSet lets only one wake repost the ticker per park.
            if (r != null && PARKED.compareAndSet(true, false)) eng.bg.post(r);
        } catch (Throwable ignored) {}
    }

    static void dlWarm(MainActivity a, DlUse fn) {
        android.content.Context app = a.getApplicationContext();
        try {
            // Loads the engine on a new thread and runs fn on the UI thread only if the activity
            // still exists. If the thread cannot start, the engine is loaded and fn is run on the
            // caller's thread.
            new Thread(() -> {
                try {
                    DlEngine d = DlEngine.get(app);
                    a.ui.post(() -> {
                        try { if (!a.isDestroyed() && fn != null) fn.run(d); }
                        catch (Throwable ignored) {}
                    });
                } catch (Throwable ignored) {}
            }, "rabex-dlload450").start();
        } catch (Throwable t) {
            try { DlEngine d = DlEngine.get(app); if (fn != null) fn.run(d); }
            catch (Throwable ignored) {}
        }
    }

    static void dlReady(MainActivity a, DlUse fn) {
        DlEngine warm = DlEngine.peek450();
        if (warm != null) { fn.run(warm); return; } // loaded: no thread, no loading state
        // On the slow path, fn runs only if the activity is on screen when loading finishes.
        dlWarm(a, d -> { if (a.onScreen437) fn.run(d); });
    }
}
