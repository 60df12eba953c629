package com.privonex.ucturbo;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Page-edge haptics: a tick when a live scroll reaches the top or bottom edge
 * after having moved away from it by more than a threshold. Kept out of
 * MainActivity so the state machine can be tested as plain Java.
 *
 * Small changes of the scroll range are collected as slack, which the bottom
 * edge has to clear before it re-arms.
 */
final class EdgeHaptics442 {
    /** Kill switch for the whole feature. */
    static final boolean ENABLED = true;
    /** How long after a touch event scrolling still counts as live. */
    static final long SETTLE_MS = 600;
    /** Range changes up to this size are collected as slack. */
    static final int RESIZE_DP = 160;
    /** Distance from an edge that re-arms it. */
    static final int REARM_DP = 48;
    /** Tolerance, in pixels, for reaching an edge. */
    static final int EDGE_PX = 2;
    /** Scrolling while live keeps the watch open at least this long. */
    static final long FLING_GAP_MS = 250;

    /**
     * Finger state and the live deadline are only changed by touch(); step() reads them and
     * extends liveUntil.
     */
    boolean down;
    long liveUntil;
    /**
     * -1 means no range has been seen yet, so the first step never adds slack.
     */
    int lastSpan = -1;
    int slack;

    boolean armTop, armBottom;

    /** Mirror the activity's touch sequence; call from dispatchTouchEvent. */
    void touch(MotionEvent ev) {
        if (ev == null) return;
        // uptimeMillis matches the clock scrolled() passes to step().
        touch(ev.getActionMasked(), SystemClock.uptimeMillis());
    }

    void touch(int action, long now) {
        if (action == MotionEvent.ACTION_DOWN) down = true;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) down = false;
        // Any action, including UP and CANCEL, keeps scrolling live for another 600 ms.
        liveUntil = Math.max(liveUntil, now + SETTLE_MS);
    }

    /** Scroll callback body: ticks when an edge is reached. */
    void scrolled(View v, int y, int oldY, int top, int height, int viewHeight) {
        if (v == null) return;
        int delta = y - oldY;
        int threshold = Math.round(REARM_DP * v.getResources().getDisplayMetrics().density);
        // The edge position passed in is the current scroll offset; the range is content height
        // minus viewport.
        int edge = step(delta, top, height - viewHeight, threshold, SystemClock.uptimeMillis(),
                Math.round(RESIZE_DP * v.getResources().getDisplayMetrics().density));
        if (edge != 0) RabexHaptics.tick(v);
    }

    /** Pure state machine: +1 entered the bottom edge, -1 the top, 0 nothing. */
    int step(int delta, int y, int range, int threshold, long now) {
        // 10/3 of the re-arm distance is the same ratio as 160dp to 48dp. A 96 px threshold gives
        // 320 px.
        return step(delta, y, range, threshold, now, 10 * threshold / 3);
    }

    int step(int delta, int y, int range, int threshold, long now, int maxResize) {
        // Only changes up to maxResize count; a larger jump leaves slack unchanged. The total is
        // capped at maxResize.
        if (lastSpan >= 0 && range != lastSpan && !armBottom &&
                Math.abs(range - lastSpan) <= maxResize)
            // Small range changes while the bottom is not armed add to the slack.
            slack = Math.min(maxResize, slack + Math.abs(range - lastSpan));
        lastSpan = range;
        boolean live = down || now <= liveUntil;
        // Scrolling while live extends the watch, so a fling's tail still counts.
        if (live && delta != 0) liveUntil = Math.max(liveUntil, now + FLING_GAP_MS);
        // A page scrolling no more than the threshold never ticks and loses both arms.
        if (range <= threshold) {
            armTop = armBottom = false;
            return 0;
        }
        int top = Math.max(0, y);
        int bottom = Math.max(0, range - y);
        // Uses the arm state from earlier calls; the re-arming below only affects later steps.
        int edge = edge(top, bottom, delta, armTop, armBottom, live);
        // Moving far enough away from an edge re-arms it.
        if (top > threshold) armTop = true;
        if (bottom - slack > threshold) {
            armBottom = true;
            slack = 0;
        }
        // A bottom tick also drops collected slack, so the next re-arm needs the full threshold.
        if (edge == 1) { armBottom = false; slack = 0; }
        if (edge == -1) armTop = false;
        return edge;
    }

    /** Pure edge decision; the caller supplies what was armed. */
    static int edge(int top, int bottom, int delta, boolean armTop, boolean armBottom, boolean live) {
        if (!live) return 0;
        if (delta > 0 && armBottom && bottom <= EDGE_PX) return 1;
        if (delta < 0 && armTop && top <= EDGE_PX) return -1;
        return 0;
    }
}
