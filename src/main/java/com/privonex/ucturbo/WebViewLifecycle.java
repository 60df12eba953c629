package com.privonex.ucturbo;

import android.webkit.WebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks retired WebViews so that none is cleaned up or destroyed twice, and runs
 * the per-view cleanup hooks registered for a view when it is retired.
 */
final class WebViewLife445 {

    private WebViewLife445() {
    }

    /**
     * Retired views, held weakly (an entry vanishes when its view is GC'd) and
     * synchronized.
     */
    private static final Set<Object> DEAD_SET =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Is `v` already retired (or null)? */
    static boolean dead(Object v) {
        return v == null || DEAD_SET.contains(v);
    }

    /** Is `v` non-null and not yet retired? */
    static boolean live(Object v) {
        return v != null && !DEAD_SET.contains(v);
    }

    /** Test hook: record a view as retired without running any cleanup. */
    static void markDeadForTest(Object v) {
        if (v != null) DEAD_SET.add(v);
    }

    /** May `toKill` be released? Only if it is non-null, the same object as
     *  `liveBackingWebView`, and not already retired. */
    static boolean mayRelease(Object toKill, Object liveBackingWebView) {
        // Reference comparison: it must be the very same view object, not an equal one.
        return toKill != null && toKill == liveBackingWebView && !DEAD_SET.contains(toKill);
    }

    /** Cleanup hooks per view, run once when the view is retired; guarded by
     *  synchronizing on the map itself. */
    private static final java.util.WeakHashMap<Object, java.util.ArrayList<Runnable>>
            PENDING_CLEANUPS = new java.util.WeakHashMap<>();

    /** Registers a cleanup to run when `v` is retired; ignored for a view that is
     *  already retired. */
    static void onRetire(Object v, Runnable cleanup) {
        // Hooks added after retirement are dropped and never run.
        if (v == null || cleanup == null || DEAD_SET.contains(v)) return;
        synchronized (PENDING_CLEANUPS) {
            java.util.ArrayList<Runnable> list = PENDING_CLEANUPS.get(v);
            if (list == null) { list = new java.util.ArrayList<>(3); PENDING_CLEANUPS.put(v, list); }
            list.add(cleanup);
        }
    }

    static void retire(Object v) {
        // A repeat call returns here, so hooks, dropShared and detach run at most once per view.
        if (v == null || DEAD_SET.contains(v)) return;
        java.util.ArrayList<Runnable> hooks;
        // Hooks are taken out under the lock and run outside it. A throwing hook does not stop the
        // rest.
        synchronized (PENDING_CLEANUPS) { hooks = PENDING_CLEANUPS.remove(v); }
        if (hooks != null) for (Runnable h : hooks) {
            try { h.run(); } catch (Throwable ignored) { }
        }
        if (v instanceof WebView) {
            try { dropShared((WebView) v); } catch (Throwable ignored) { }
            Fix453r5.detach((WebView) v);
        }
        // The view is marked only after cleanup, so live() still reports true while hooks run.
        DEAD_SET.add(v);
        retired++;
    }

    static volatile int retired;

    /** Drops the view from the shared helpers that keep per-view state.
     *  Runs after the registered cleanup hooks. */
    private static void dropShared(WebView v) {
        try { CookieBanner435.drop(v); } catch (Throwable ignored) { }
        MainActivity a = host(v);
        // Only a MainActivity context, directly or one MutableContextWrapper level down, carries
        // per-tab state.
        if (a == null) return; // not hosted by MainActivity — no per-tab state
        try { a.genericCssDrop(v); } catch (Throwable ignored) { }
        try { a.nightDocDrop(v); } catch (Throwable ignored) { }
        try { if (a.desktopSites != null) a.desktopSites.forget(v); } catch (Throwable ignored) { }
        try { if (a.loginManager != null) a.loginManager.forget(v); } catch (Throwable ignored) { }
    }

    static MainActivity host(WebView v) {
        try {
            Object c = v.getContext();
            if (c instanceof MainActivity) return (MainActivity) c;
            if (c instanceof android.content.MutableContextWrapper) {
                Object b = ((android.content.MutableContextWrapper) c).getBaseContext();
                if (b instanceof MainActivity) return (MainActivity) b;
            }
        } catch (Throwable ignored) { }
        return null;
    }

    static void destroy(MainActivity.Tab t, WebView v) {
        if (v == null) return;
        if (t != null) {
            try { if (t.popupShim != null) t.popupShim.detach(v); } catch (Throwable ignored) { }
            try {
                // fsCross is detached and cleared only when it belongs to this view.
                if (t.fsCross != null && t.fsCross.owns(v)) { t.fsCross.detach(); t.fsCross = null; }
            } catch (Throwable ignored) { }
        }
        retire(v);
        // destroy() comes last, so tab detach, hooks and dropShared all see an undestroyed view.
        try { v.destroy(); } catch (Throwable ignored) { }
    }

}
