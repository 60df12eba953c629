package com.privonex.ucturbo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MainActivity in front, held weakly, and work waiting for one: each piece under a key, a newer
 * piece replacing an older one of the same key, run on the main thread once an activity is live.
 */
final class Act449 {
    private Act449() {}

    private static WeakReference<MainActivity> live = new WeakReference<>(null);
    private static final Map<String, Runnable> WAITING = new LinkedHashMap<>();

    /** The live activity, or null when none is, or it is finishing or gone. */
    static synchronized MainActivity get() {
        MainActivity a = live.get();
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    /** Called as an activity comes to the front; runs what waited for it. */
    static void live(MainActivity a) {
        ArrayList<Runnable> run;
        synchronized (Act449.class) {
            live = new WeakReference<>(a);
            run = new ArrayList<>(WAITING.values());
            WAITING.clear();
        }
        for (Runnable r : run) a.ui.post(r);
    }

    /** Called as an activity is destroyed. */
    static synchronized void gone(MainActivity a) {
        if (live.get() == a) live = new WeakReference<>(null);
    }

    /** Runs r on the live activity's main thread, or keeps it under key until one is live. */
    static void later(String key, Runnable r) {
        MainActivity a;
        synchronized (Act449.class) {
            a = get();
            if (a == null) { WAITING.put(key, r); return; }
        }
        a.ui.post(r);
    }
}
