/*
 * Touch listener that turns a horizontal drag on a view into a delete gesture. Once the movement
 * passes the sideways test, the view follows the finger and fades. If it is released past 35% of
 * its width, it slides out and runs the delete action; otherwise it springs back. After a commit,
 * done makes the listener consume every later touch, so the action can't run twice. Animations are
 * skipped when RabexMotion reports motion disabled.
 */
package com.privonex.ucturbo;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

final class SwipeDelete436 implements View.OnTouchListener {
    final Runnable onDelete; final int slop; float x0, y0; boolean swiping, done;
    SwipeDelete436(View v, Runnable action) { onDelete = action; slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop(); }
    static void attach(View v, Runnable action) { TapFeedback.apply(v); v.setOnTouchListener(new SwipeDelete436(v, action)); }
    /**
     * Requires horizontal travel above 1.5 × slop and above 1.6 × the vertical travel. For
     * example, with slop 8, dx must exceed 12, and dx 20 with dy 15 fails because 20 < 24.
     */
    static boolean sideways(float dx, float dy, int slop) { return Math.abs(dx) > slop * 1.5f && Math.abs(dx) > Math.abs(dy) * 1.6f; }
    /**
     * For example, width 400 commits at |dx| ≥ 140; a zero-width view never commits.
     */
    static boolean commits(float dx, int width) { return width > 0 && Math.abs(dx) >= width * 0.35f; }
    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent e) {
        if (done) return true; boolean motion = RabexMotion.enabled(v.getContext());
        switch (e.getActionMasked()) {
            // Returns false so taps and long presses still reach the view.
            case MotionEvent.ACTION_DOWN: x0 = e.getRawX(); y0 = e.getRawY(); swiping = false; if (motion) { v.animate().cancel(); v.animate().scaleX(0.98f).scaleY(0.98f).setDuration(90).start(); } return false;
            // Once swiping starts, every ancestor is told not to intercept, so a scrolling parent
            // can't take over the drag. Alpha falls linearly with distance and never goes below
            // 0.25.
            case MotionEvent.ACTION_MOVE: float dx = e.getRawX() - x0, dy = e.getRawY() - y0; if (!swiping && sideways(dx, dy, slop)) { swiping = true; v.cancelLongPress(); v.setPressed(false); ViewParent p = v.getParent(); while (p != null) { p.requestDisallowInterceptTouchEvent(true); p = p.getParent(); } } if (swiping) { v.setTranslationX(dx); v.setAlpha(Math.max(0.25f, 1f - Math.abs(dx) / Math.max(1, v.getWidth()))); return true; } return false;
            // Only ACTION_UP can commit; a cancel past the threshold still springs back.
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: v.animate().cancel(); v.setScaleX(1); v.setScaleY(1); if (!swiping) return false; dx = e.getRawX() - x0; swiping = false; if (e.getActionMasked() == MotionEvent.ACTION_UP && commits(dx, v.getWidth())) { done = true; if (motion) v.animate().translationX(Math.signum(dx) * v.getWidth()).alpha(0f).setDuration(160).withEndAction(onDelete).start(); else { v.setAlpha(0f); onDelete.run(); } } else { if (motion) v.animate().translationX(0).alpha(1f).setDuration(160).start(); else { v.setTranslationX(0); v.setAlpha(1f); } } return true;
            default: return false;
        }
    }
}
