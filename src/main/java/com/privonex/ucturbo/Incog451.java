package com.privonex.ucturbo;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Keeps a short-lived, bounded in-memory snapshot of the incognito tabs so that
 * they can be re-added when the activity is recreated shortly afterwards.
 */
final class Incog451 {
    private Incog451() {
    }

    /** Bounds: tab count and lifetime. */
    static final int MAX_TABS = 100;
    static final long MAX_MS = 10_000L;

    private static String[][] held;
    private static int heldCur = -1;
    private static long heldAt;

    /** Whether a tab may be kept in the snapshot. */
    static boolean keepable(boolean incog, boolean privateWorld,
                            boolean localDoc, boolean hidden) {
        return incog && !privateWorld && !localDoc && !hidden;
    }

    /** A future/clock-backwards stamp is never fresh. */
    static boolean fresh(long at, long now) {
        // With at = 5 000 and MAX_MS = 10 000, now = 14 000 is fresh and now = 16 000 is not. A
        // stamp of 0 means no snapshot.
        return at > 0L && now >= at && now - at <= MAX_MS;
    }

    /** Snapshots the incognito tabs that can be restored. */
    static void keep(MainActivity a) {
        // State is cleared first, so any early return or failure leaves no stale snapshot behind.
        held = null;
        heldCur = -1;
        heldAt = 0L;
        Incog452.clear();
        if (a == null) {
            return;
        }
        try {
            if (a.isFinishing() || a.privateWorldActive) {
                return;
            }
            ArrayList<String[]> out = new ArrayList<>();
            int active = -1;
            // At most MAX_TABS (100) tabs are kept; the rest are dropped.
            for (int i = 0; i < a.tabs.size() && out.size() < MAX_TABS; i++) {
                MainActivity.Tab t = a.tabs.get(i);
                if (t == null || !keepable(t.incognito, t.privateWorld,
                        t.localDocument, t.hiddenPopup)) {
                    continue;
                }
                // The live WebView URL is preferred over the stored tab URL.
                String url = t.wv != null && t.wv.getUrl() != null
                        ? t.wv.getUrl() : t.url;
                if (i == a.cur) {
                    // The active index refers to the kept list. It stays -1 when the current tab
                    // is not kept.
                    active = out.size();
                }
                out.add(new String[]{
                        url == null ? "" : url, t.title == null ? "" : t.title});
            }
            if (out.isEmpty()) {
                return;
            }
            held = out.toArray(new String[0][]);
            heldCur = active;
            // uptimeMillis ignores wall-clock changes, so freshness cannot be faked by moving the
            // clock.
            heldAt = SystemClock.uptimeMillis();
            Incog452.keep(a);
        } catch (Throwable t) {
            held = null;
        }
    }

    /** Drops the snapshot unless the activity is only being recreated for a configuration change. */
    static void gone(MainActivity a) {
        try {
            // During a configuration change, the snapshot is left for the new activity instance.
            if (a != null && !a.isChangingConfigurations()) {
                held = null;
                heldCur = -1;
                heldAt = 0L;
                Incog452.clear();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Claims the snapshot, clears it, and re-adds its tabs if it is still fresh. */
    static void back(MainActivity a) {
        String[][] s = held;
        int cur = heldCur;
        long at = heldAt;
        // Clearing before any check makes the snapshot claimable only once.
        held = null;
        heldCur = -1;
        heldAt = 0L;
        if (a == null || s == null
                || !fresh(at, SystemClock.uptimeMillis())) {
            Incog452.clear();
            return;
        }
        Incog452.adopt(a);
        try {
            // Adding is posted so it runs after the current setup work on the UI thread.
            a.ui.post(() -> add(a, s, cur));
        } catch (Throwable ignored) {
        }
    }

    /** Re-adds the retained tabs as incognito tabs, preserving order and focus. */
    static void add(MainActivity a, String[][] s, int cur) {
        try {
            if (a.isFinishing() || a.isDestroyed() || a.privateWorldActive
                    || a.tabs.isEmpty()) {
                Incog452.drop(a);
                return;
            }
            // Session recovery still pending: do not add the tabs.
            if (a.sessionRecovery != null && a.sessionRecovery.pending) {
                Incog452.drop(a);
                return;
            }
            int activePos = -1;
            for (int i = 0; i < s.length; i++) {
                MainActivity.Tab t = new MainActivity.Tab();
                t.incognito = true;
                t.url = s[i][0];
                // An empty stored title leaves the tab's title unset.
                if (!s[i][1].isEmpty()) {
                    t.title = s[i][1];
                }
                a.tabs.add(t);
                if (i == cur) {
                    // The focus position is the tab's index in a.tabs after it is appended.
                    activePos = a.tabs.size() - 1;
                }
            }
            if (activePos >= 0) {
                a.showTab(activePos);
            } else {
                a.syncTabIndicators();
            }
        } catch (Throwable ignored) {
        }
    }
}
