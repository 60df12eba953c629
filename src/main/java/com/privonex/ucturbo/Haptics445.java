package com.privonex.ucturbo;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Subtle haptic feedback routed through RabexHaptics.
 *
 * Kind codes used internally: 0 tick, 2 confirm, 3 reject, 4 long press.
 * Every platform call is wrapped in Throwable so the haptic layer can only fall
 * silent, never crash its caller. Nothing buzzes shortly after process start.
 */
final class Haptics445 {

    /** How long after a user tab pick a newly shown tab still counts as that pick. */
    static final long USER_TAB_MS = 700L;

    /** No haptics this soon after the process started. */
    static final long QUIET_AFTER_START_MS = 2_500L;

    /** Root view of the last MainActivity screen that received feedback, held weakly. */
    private static WeakReference<View> screen;
    /**
     * 0 means no pending pick; userTabFresh never accepts a stamp of 0.
     */
    private static long userTabAt;

    private Haptics445() {}

    /** Pure gate: true when the process start is unknown or old enough; a negative
     *  age denies. */
    static boolean awake(long uptimeMs, long startedUptimeMs) {
        // Also covers the case where getStartUptimeMillis threw and the start stayed 0.
        if (startedUptimeMs <= 0) return true; // unknown birth: do not silence a real user
        long age = uptimeMs - startedUptimeMs;
        // Started at 10,000 ms: at 12,000 the age is 2,000, so it stays quiet; at 12,500 it is
        // awake. A clock reading before the start gives a negative age, which is denied.
        return age >= 0 && age >= QUIET_AFTER_START_MS;
    }

    /** Pure: toggle ON confirms, OFF is a plain tick. */
    static int toggleKind(boolean on) {
        return on ? 2 : 0;
    }

    /** Pure: a true flag gives the reject cue, false the confirm cue. */
    static int doneKind(boolean failed) {
        return failed ? 3 : 2;
    }

    /** Uses the process's real start time as reported by Android. */
    private static boolean isProcessAwake() {
        long startUptime = 0;
        try {
            startUptime = android.os.Process.getStartUptimeMillis();
        } catch (Throwable ignored) {
        }
        return awake(SystemClock.uptimeMillis(), startUptime);
    }

    /**
     * Codes 2, 3 and 4 map to confirm, reject and long press; any other code ticks.
     */
    private static void kind(View v, int kind) {
        if (v == null) return;
        // Runs before the quiet gate, so dlStart has a screen to use even if the first feedback
        // came during the quiet period.
        remember(v);
        if (!isProcessAwake()) return; // stay quiet right after process start
        try {
            if (kind == 2) RabexHaptics.confirm(v);
            else if (kind == 3) RabexHaptics.reject(v);
            else if (kind == 4)
                RabexHaptics.longPress(v);
            else RabexHaptics.tick(v);
        } catch (Throwable ignored) {
        }
    }

    static void bar(View anyView) { kind(anyView, 0); }

    static void tab(View anyView) { kind(anyView, 0); }

    /** A human picked a tab. Stamps the clock that tabShown reads; the next shown
     *  tab inside USER_TAB_MS is that pick landing. */
    static void userTab() { userTabAt = SystemClock.uptimeMillis(); }

    /** Pure: a tab becoming visible counts as the user's pick only inside the window
     *  after the pick. Equality is fresh. */
    static boolean userTabFresh(long now, long tappedAt) {
        // Tapped at 5,000: a tab shown at 5,700 counts, one at 5,701 does not, and one shown
        // before 5,000 never counts.
        return tappedAt > 0 && now >= tappedAt && now - tappedAt <= USER_TAB_MS;
    }

    static void tabShown(View anyView) {
        long tappedAt = userTabAt;
        // The stamp is cleared before the check, so one pick yields at most one tick. Later shown
        // tabs stay silent until the next userTab.
        userTabAt = 0;
        if (userTabFresh(SystemClock.uptimeMillis(), tappedAt)) kind(anyView, 0);
    }

    static void sheet(View anyView) { kind(anyView, 0); }

    static void segment(View anyView) { kind(anyView, 0); }

    static void tap(View anyView) { kind(anyView, 0); }

    static void go(View anyView) { kind(anyView, 0); }

    static void longPress(View anyView) { kind(anyView, 4); }

    static void reject(View anyView) { kind(anyView, 3); }

    /** Rejects only when the action was actually blocked. */
    static void blocked(View anyView, boolean blocked) {
        if (blocked) kind(anyView, 3);
    }

    /** A real setting change on a view that is attached and shown: ON confirms,
     *  OFF ticks. */
    static void toggle(View anyView, boolean changed, boolean on) {
        // Any one of these failing drops the cue silently; only a real change on a visible,
        // attached view buzzes.
        if (!changed || anyView == null || !anyView.isAttachedToWindow()
                || !anyView.isShown()) return;
        kind(anyView, toggleKind(on));
    }

    /** An operation finished; see doneKind for the cue chosen. */
    static void done(View anyView, boolean failed) { kind(anyView, doneKind(failed)); }

    /** Keeps the ROOT view weakly, and only while it belongs to a MainActivity, so a
     *  view from another context never replaces it. */
    private static void remember(View v) {
        try {
            View root = v.getRootView();
            if (root == null) return;
            // The same root is already held, so no new reference is made.
            if (screen != null && screen.get() == root) return;
            // Roots from other contexts are ignored, and the previously held screen is kept.
            if (!(root.getContext() instanceof MainActivity)) return;
            screen = new WeakReference<>(root);
        } catch (Throwable ignored) {
        }
    }

    /** Pure liveness gate: attached and on a visible window. */
    static boolean onScreen(boolean attached, int windowVisibility) {
        return attached && windowVisibility == View.VISIBLE;
    }

    /** Posts one check to the given handler; at fire time the remembered screen must
     *  still exist, be attached and be on a visible window before it ticks. */
    static void dlStart(Context ignoredContext, Handler main) {
        if (main == null) return;
        try {
            // The screen is read when the post runs, not when it is queued, so a screen that has
            // since been collected or hidden stays silent.
            main.post(() -> {
                View v = screen == null ? null : screen.get();
                if (v == null || !onScreen(v.isAttachedToWindow(), v.getWindowVisibility()))
                    return;
                kind(v, 0);
            });
        } catch (Throwable ignored) {
        }
    }
}
