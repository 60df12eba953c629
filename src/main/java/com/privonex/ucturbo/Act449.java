package com.privonex.ucturbo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The MainActivity on screen, for work that finishes after its screen may have gone, and jobs that
 * wait for the next one: a job queued under a key runs once when a MainActivity is resumed; a newer
 * job under the same key replaces the waiting one.
 */
final class Act449 {
    private static WeakReference<MainActivity> live = new WeakReference<>(null);
    private static final Map<String, Runnable> waiting = new LinkedHashMap<>();

    private Act449() {
    }

    /** The resumed MainActivity, or null when none is alive. */
    static MainActivity get() {
        MainActivity a = live.get();
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    static void later(String key, Runnable job) {
        synchronized (waiting) {
            waiting.put(key, job);
        }
        // An activity that is already there runs it on its next loop.
        MainActivity a = get();
        if (a != null) a.ui.post(Act449::runWaiting);
    }

    /** MainActivity calls this when it is resumed; the waiting jobs then run on its thread. */
    static void set(MainActivity a) {
        live = new WeakReference<>(a);
        runWaiting();
    }

    static void runWaiting() {
        List<Runnable> jobs;
        synchronized (waiting) {
            if (get() == null || waiting.isEmpty()) return;
            jobs = new ArrayList<>(waiting.values());
            waiting.clear();
        }
        for (Runnable r : jobs) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
    }
}
