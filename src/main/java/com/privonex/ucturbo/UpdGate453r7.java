/*
 * Delivers an update notification through the currently attached activity on the main thread, or
 * sends it directly when no live activity is attached. attach and detach maintain `live`. post
 * either routes on the spot when already on the main looper, or queues route on the main handler.
 * route passes the send to UpdNote453r6.post, with now as the release callback. now is
 * synchronized. It passes the send a quiet flag that Fix453r7.quiet derives from the last shown
 * code and time, and it records the code and time only when the send reports success.
 */
package com.privonex.ucturbo;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

final class UpdGate453r7 {

    /**
     * These hold the elapsedRealtime and the code of the last send that reported shown; they feed
     * the quiet decision for the next send.
     */
    static long lastAt;
    static int lastCode;
    static final Handler H = new Handler(Looper.getMainLooper());

    private UpdGate453r7() { }

    static volatile WeakReference<MainActivity> live = new WeakReference<>(null);

    static void attach(MainActivity a) { live = new WeakReference<>(a); }

    static void detach(MainActivity a) {
        // Clearing only when the reference still points to the same instance keeps a late detach
        // from an old activity from erasing a newer one.
        if (live.get() == a) live = new WeakReference<>(null);
    }


    static boolean alive(MainActivity a) {
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    interface Send {

        boolean send(boolean quiet);
    }


    static boolean post(final int code, final boolean background,
                        final Send show) {
        return post(code, background, show, null);
    }


    static boolean post(final int code, final boolean background,
                        final Send show, final Runnable posted) {
        // The activity is captured once, so the queued route sees the same instance that was
        // checked here. post returns true whenever it routes or queues, and otherwise returns the
        // result of now.
        final MainActivity a = live.get();
        if (!alive(a)) return now(code, show, posted);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            route(a, code, background, show, posted);
        } else {
            H.post(new Runnable() {
                @Override public void run() {
                    route(a, code, background, show, posted);
                }
            });
        }
        return true;
    }

    static void route(final MainActivity a, final int code,
                      final boolean background, final Send show,
                      final Runnable posted) {
        try {
            if (!alive(a)) { now(code, show, posted); return; }
            UpdNote453r6.post(a, code, background, new Runnable() {
                @Override public void run() { now(code, show, posted); }
            });
        } catch (RuntimeException e) {

            // Any runtime failure while handing the note over falls back to sending it directly.
            now(code, show, posted);
        }
    }

    static boolean now(int code, Send show) { return now(code, show, null); }

    static synchronized boolean now(int code, Send show,
                                    Runnable committed) {
        // Exceptions from the send count as not shown. The committed callback runs only after a
        // successful send, and its own exceptions are swallowed.
        long now = SystemClock.elapsedRealtime();
        boolean shown = false;
        try {
            shown = show.send(Fix453r7.quiet(code, lastCode, lastAt, now));
        } catch (RuntimeException ignored) {
        }
        if (shown) {
            lastCode = code;
            lastAt = now;
            if (committed != null)
                try { committed.run(); } catch (RuntimeException ignored) { }
        }
        return shown;
    }
}
