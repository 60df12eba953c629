/*
 * Holds one pending update notification while the activity cannot show it yet, and releases it
 * from a TICK that polls on the main handler. post either runs the runnable at once or stores it
 * with its owner, code and flush flag, then schedules TICK. On each tick the code re-adopts
 * UpdGate453r7's live activity if the owner has died, asks Fix453r9.tick whether to keep polling,
 * leave the note or fire it, and reschedules as needed. All of this state is static, so a later
 * post replaces the held runnable, and fire or drop clears everything.
 */
package com.privonex.ucturbo;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

final class UpdNote453r6 {


    static final Handler H = new Handler(Looper.getMainLooper());

    static Runnable held;
    static WeakReference<MainActivity> owner;
    static int heldCode;
    static boolean heldFlush;
    static final Upd453r6.Hold HOLD = new Upd453r6.Hold();
    static int ticks;
    static int goneTicks;

    private UpdNote453r6() { }

    static final Runnable TICK = new Runnable() {
        @Override public void run() { tick(); }
    };

    static boolean introUp(MainActivity a) {
        return a.introPresentationPending || a.introCover != null;
    }

    static boolean blocked(MainActivity a) {
        return a.privateWorldActive || a.lockShowing || a.externalLocked();
    }

    static boolean front(MainActivity a) {
        return a != null && !a.isFinishing() && !a.isDestroyed()
                && !a.stopped453r9;
    }

    static void post(MainActivity a, int code, Runnable r) {
        post(a, code, false, r);
    }


    static void post(MainActivity a, int code, boolean flush, Runnable r) {
        // When Fix453r9.hold declines to hold, any earlier held note is discarded without running,
        // and r runs immediately.
        if (!Fix453r9.hold(true, front(a), introUp(a), held != null)) {

            if (held != null) drop();
            r.run();
            return;
        }
        owner = new WeakReference<>(a);
        held = r;
        heldCode = code;
        // The flag is OR'd, so a flush request survives being replaced by a later non-flush post.
        heldFlush = (heldFlush || flush);
        ticks = 0;
        goneTicks = 0;
        HOLD.clearSince = -1;
        // Removing TICK before reposting keeps exactly one tick queued and restarts the timing for
        // the new note.
        H.removeCallbacks(TICK);
        H.postDelayed(TICK, Upd453r6.HOLD_STEP_MS);
    }




    static void drop() {
        held = null;
        owner = null;
        heldFlush = false;
        ticks = 0;
        goneTicks = 0;
        HOLD.clearSince = -1;
        H.removeCallbacks(TICK);
    }




    static void away(MainActivity a) {
        try {

            // Nothing happens when no note is held, when another activity owns it, or when the
            // leave is only a configuration change. Exceptions drop the note.
            MainActivity ow = owner == null ? null : owner.get();
            if (held == null) return;
            if (a == null || (ow != null && ow != a)) return;
            if (a.isChangingConfigurations()) return;

            fire(a);
        } catch (RuntimeException e) {

            drop();
        }
    }


    static void fire(MainActivity a) {
        Runnable r = held;
        int code = heldCode;
        // The state is cleared before r runs, so a post made from inside r is not wiped
        // afterwards.
        drop();
        if (r == null) return;
        if (a != null) {
            try {
                // The note is skipped when the autoUpd preference is off or the code is not newer
                // than the installed version code. If reading the preference fails, the note still
                // runs.
                if (!a.sp.getBoolean("autoUpd", true)
                        || code <= a.verCode()) return;
            } catch (RuntimeException ignored) {

            }
        }
        try { r.run(); } catch (RuntimeException ignored) { }
    }

    static void tick() {
        if (held == null) { drop(); return; }
        MainActivity a = owner == null ? null : owner.get();
        // ticks counts every tick since the post. goneTicks counts consecutive ticks without a
        // live activity, and it resets when a new one is adopted.
        ticks++;
        try {
            boolean dead = a == null || a.isDestroyed()
                    || a.isFinishing();
            // A dead owner that is in the middle of a configuration change is reported as turning.
            boolean turning = dead && a != null
                    && a.isChangingConfigurations();

            if (dead) {
                MainActivity next = UpdGate453r7.live.get();
                if (next != null && next != a
                        && !next.isFinishing() && !next.isDestroyed()) {
                    owner = new WeakReference<>(next);
                    a = next;
                    dead = false;
                    goneTicks = 0;
                } else {
                    goneTicks++;
                }
            }
            boolean intro = !dead && introUp(a);
            // The Hold wait is measured only while an activity is alive. The blocked check runs
            // only after that wait has reached zero.
            long wait = dead ? 0 : HOLD.step(intro,
                    SystemClock.elapsedRealtime());
            boolean busy = !dead && wait <= 0
                    && blocked(a);

            int action = Fix453r9.tick(dead, turning, goneTicks,
                    !dead && !a.stopped453r9, wait > 0, busy, ticks);
            // Action 1 reschedules: a fixed HOLD_STEP_MS while no activity is alive, otherwise
            // Fix453r9.step. Action 2 stops polling but keeps the note held for a later away or
            // post. Any other action fires it.
            if (action == 1) {
                long step = dead ? Upd453r6.HOLD_STEP_MS
                        : Fix453r9.step(wait, intro, busy, ticks);
                H.postDelayed(TICK, step);
            } else if (action == 2) {
                // 2: leave the held note as it is
            } else {
                fire(a);
            }
        } catch (RuntimeException e) {

            drop();
        }
    }
}
