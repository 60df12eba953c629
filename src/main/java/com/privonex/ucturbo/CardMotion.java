/*
 * Animates popup cards, dialogs and sheets with a fade plus a scale between FROM and full size,
 * and skips animation when on reports motion disabled. open and close drive a view's
 * ViewPropertyAnimator, pivoting on a chosen corner that flips under RTL layout. close runs its
 * end callback once, either from the animation end or from a main-thread fallback timer. animator
 * builds an equivalent AnimatorSet for the Drop popup transition, while window, sheet and dialog
 * set window animation styles and dim amount.
 */
package com.privonex.ucturbo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

final class CardMotion {

    static final long OPEN_MS = 180L;

    static final long CLOSE_MS = 140L;

    static final float FROM = 0.94f;

    /**
     * Dim amount applied behind dialog and sheet windows.
     */
    static final float SCRIM = 0.45f;

    /**
     * Corner codes for pivot. Any value other than TOP_END, BOTTOM_END or BOTTOM pivots at the
     * center.
     */
    static final int TOP_END = 0;

    static final int CENTER = 1;

    static final int BOTTOM = 2;

    static final int BOTTOM_END = 3;

    private CardMotion() {
    }

    static int scrimColor() {
        return 0x73000000;
    }

    static PathInterpolator openCurve() {
        return new PathInterpolator(0f, 0f, 0.2f, 1f);
    }

    static PathInterpolator closeCurve() {
        return new PathInterpolator(0.4f, 0f, 1f, 1f);
    }

    static boolean on(Context ctx) {
        return ctx != null && RabexMotion.enabled(ctx);
    }

    /**
     * Uses the laid-out size, so before layout every corner collapses to (0,0). Under RTL the end
     * corners use x=0. A 200x100 view with BOTTOM pivots at (100,100).
     */
    static void pivot(View v, int corner) {
        int w = v.getWidth();
        int h = v.getHeight();
        boolean rtl = v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        float right = rtl ? 0f : w;
        if (corner == TOP_END) {
            v.setPivotX(right);
            v.setPivotY(0f);
        } else if (corner == BOTTOM_END) {
            v.setPivotX(right);
            v.setPivotY(h);
        } else if (corner == BOTTOM) {
            v.setPivotX(w / 2f);
            v.setPivotY(h);
        } else {
            v.setPivotX(w / 2f);
            v.setPivotY(h / 2f);
        }
    }

    /**
     * The listener is removed before cancelling, so cancel does not notify a listener left from an
     * earlier animation. The view is then snapped to fully visible at full scale.
     */
    static void rest(View v) {
        if (v == null) return;
        v.animate().setListener(null);
        v.animate().cancel();
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
    }

    /**
     * Open fades from 0 to 1 and grows from FROM to 1, and close reverses both. Only open resets
     * properties at the end, so a closed view stays transparent at FROM scale.
     */
    static Animator animator(View v, boolean open, int corner) {
        pivot(v, corner);
        float a0 = open ? 0f : 1f;
        float a1 = open ? 1f : 0f;
        float s0 = open ? FROM : 1f;
        float s1 = open ? 1f : FROM;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(v, View.ALPHA, a0, a1),
                ObjectAnimator.ofFloat(v, View.SCALE_X, s0, s1),
                ObjectAnimator.ofFloat(v, View.SCALE_Y, s0, s1));
        set.setDuration(open ? CardMotion.OPEN_MS : CardMotion.CLOSE_MS);
        set.setInterpolator(open ? openCurve() : closeCurve());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (open) {
                    v.setAlpha(1f);
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                }
            }
        });
        return set;
    }

    /**
     * rest runs even when motion is off, so the view ends up fully shown in that case. The start
     * state is applied at once, and the animation is posted so pivot sees the laid-out size. A
     * view detached by then is reset instead of animated.
     */
    static void open(final View v, int corner) {
        if (v == null) return;
        rest(v);
        if (!on(v.getContext())) return;
        v.setAlpha(0f);
        v.setScaleX(0.94f);
        v.setScaleY(0.94f);
        v.post(() -> {
            if (!v.isAttachedToWindow()) {
                rest(v);
                return;
            }
            pivot(v, corner);
            v.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(0L)
                    .setDuration(CardMotion.OPEN_MS)
                    .setInterpolator(openCurve())
                    .withEndAction(() -> rest(v))
                    .start();
        });
    }

    /**
     * When the view is null, detached or motion is off, end runs synchronously with no animation.
     */
    static void close(final View v, int corner, final Runnable end) {
        if (v == null || !on(v.getContext()) || !v.isAttachedToWindow()) {
            if (v != null) rest(v);
            if (end != null) end.run();
            return;
        }
        v.animate().setListener(null);
        v.animate().cancel();
        pivot(v, corner);
        // withEndAction does not run if the animation is cancelled, so a delayed handler also
        // calls end. done makes whichever path runs first the only one that calls it.
        final boolean[] done = {false};
        v.animate()
                .alpha(0f)
                .scaleX(FROM)
                .scaleY(FROM)
                .setStartDelay(0L)
                .setDuration(CardMotion.CLOSE_MS)
                .setInterpolator(closeCurve())
                .withEndAction(() -> {
                    if (done[0]) return;
                    done[0] = true;
                    if (end != null) end.run();
                })
                .start();
        // The system animator duration scale, read only from API 26, is passed with CLOSE_MS to
        // Fix439b.closeFallbackMs to size the fallback delay.
        float scale = Build.VERSION.SDK_INT >= 26 ? ValueAnimator.getDurationScale() : 1f;
        long guard = Fix439b.closeFallbackMs(CardMotion.CLOSE_MS, scale);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (done[0]) return;
            done[0] = true;
            if (end != null) end.run();
        }, guard);
    }

    /**
     * Bottom-gravity windows get the sheet style and others the dialog style, while 0 clears
     * window animations when motion is off. RuntimeException is swallowed so styling failures do
     * not stop the window from showing.
     */
    static void window(Window w) {
        if (w == null) return;
        try {
            boolean sheet = (w.getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK)
                    == Gravity.BOTTOM;
            w.setWindowAnimations(on(w.getContext())
                    ? (sheet ? R.style.SheetAnim : R.style.DlgAnim) : 0);
        } catch (RuntimeException ignored) {
        }
    }

    static void sheet(Window w) {
        if (w == null) return;
        try {
            w.setWindowAnimations(on(w.getContext()) ? R.style.SheetAnim : 0);
            w.setDimAmount(SCRIM);
        } catch (RuntimeException ignored) {
        }
    }

    static void dialog(Dialog d) {
        if (d == null) return;
        Window w = d.getWindow();
        if (w == null) return;
        window(w);
        try {
            w.setDimAmount(SCRIM);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Visibility transition for a PopupWindow, held weakly so the transition does not keep the
     * popup alive. where grows from the top-end corner, or from bottom-end when the popup sits
     * above its anchor or has already been collected.
     */
    static final class Drop extends Visibility {

        final WeakReference<PopupWindow> pop;

        Drop(PopupWindow pop) {
            this.pop = new WeakReference<>(pop);
        }

        int where() {
            PopupWindow p = pop.get();
            return p != null && p.isAboveAnchor() ? BOTTOM_END : TOP_END;
        }

        @Override
        public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues st,
                                 TransitionValues et) {
            return CardMotion.animator(view, true, where());
        }

        @Override
        public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues st,
                                    TransitionValues et) {
            return CardMotion.animator(view, false, where());
        }
    }
}
