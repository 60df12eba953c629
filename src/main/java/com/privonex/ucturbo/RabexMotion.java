/*
 * Animation helpers for views, dialogs and windows. Each helper first reads motion settings from
 * the "uct" SharedPreferences through enabled(), level() and famOn(), and when motion is off it
 * sets the end values directly and runs any callback at once. Small property changes use
 * ViewPropertyAnimator with the Spec timings. Screen, sheet and dialog transitions use Progress,
 * whose spring drives a 0..1 value that each caller maps onto translation, scale or alpha in its
 * Update callback. Dialog and sheet springs are remembered in weak maps so that repeat calls
 * return early or replace the running spring, and onGone cancels them when the decor view
 * detaches.
 */
package com.privonex.ucturbo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.PopupMenu;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Motion helpers: property animations and spring-driven transitions, gated by the
 * user's motion preferences and the system animator settings.
 */
final class RabexMotion {

    /** Timing for small property changes. */
    static final class Spec {
        /**
         * Milliseconds, passed straight to ViewPropertyAnimator.setDuration.
         */
        final long duration;
        final TimeInterpolator interpolator;

        Spec(long duration, TimeInterpolator interpolator) {
            this.duration = duration;
            this.interpolator = interpolator;
        }
    }

    /** Spring stiffness and damping ratio. */
    static final class SpringSpec {
        final float stiffness;
        final float damping;

        SpringSpec(float stiffness, float damping) {
            this.stiffness = stiffness;
            this.damping = damping;
        }
    }

    /**
     * Closed-form step response of a spring with unit mass, for use as a TimeInterpolator. omega
     * is sqrt(stiffness) and damped is omega times sqrt(1 - damping²). Example: stiffness 100 and
     * damping 0.6 give omega 10 and damped 10 × 0.8 = 8.
     */
    static final class SpringInterpolator implements TimeInterpolator {
        final float stiffness;
        final float damping;
        final float omega;
        final float damped;

        SpringInterpolator(float stiffness, float damping) {
            this.stiffness = stiffness;
            this.damping = damping;
            this.omega = (float) Math.sqrt(stiffness);
            // The 0.01 floor keeps the square root real when damping is 1 or more, so the
            // frequency never becomes NaN.
            this.damped = omega * (float) Math.sqrt(Math.max(0.01f, 1f - damping * damping));
        }

        @Override public float getInterpolation(float t) {
            // The animator's 0..1 fraction is used directly as time, so how settled the curve is
            // at t = 1 depends on stiffness. This line forces the exact end value.
            if (t >= 1f) return 1f;
            float e = (float) Math.exp(-damping * omega * t);
            // Gives 0 at t = 0 and rises toward 1. Because the cosine and sine terms oscillate,
            // values above 1 appear when damping is below 1.
            return 1f - e * ((float) Math.cos(damped * t) + (damping * omega / damped) * (float) Math.sin(damped * t));
        }
    }

    /** A 0..1 progress value driven by a spring, reported through callbacks. */
    static final class Progress {
        /**
         * Last value reported to Update. to() restarts from here, so a spring interrupted midway
         * continues from where it stopped instead of jumping back.
         */
        float value;
        /**
         * The spring animates this bare holder rather than a view property, which leaves the
         * mapping to the Update callback.
         */
        private final FloatValueHolder holder = new FloatValueHolder(0f);
        private SpringAnimation anim;
        private final SpringSpec spec;
        private final Update update;
        private final End end;

        interface Update { void onUpdate(float p); }
        interface End { void onEnd(float p); }

        Progress(SpringSpec spec, Update update, End end) {
            this.spec = spec;
            this.update = update;
            this.end = end;
        }

        /**
         * Jumps to p without animating. The spring is cancelled first so its updates cannot
         * overwrite p. End is not called.
         */
        void set(float p) {
            cancel();
            value = p;
            holder.setValue(p);
            update.onUpdate(p);
        }

        void to(float target, float velocity) {
            // A cancelled spring's end listener returns early on its canceled flag, so End fires
            // only for a spring that actually reaches its target.
            cancel();
            // Re-seeds the holder from value so a new spring starts at the last reported point.
            holder.setValue(value);
            SpringAnimation a = new SpringAnimation(holder);
            SpringForce force = new SpringForce(target);
            force.setStiffness(spec.stiffness);
            force.setDampingRatio(spec.damping);
            a.setSpring(force);
            a.setStartVelocity(velocity);
            // The threshold is sized for a 0..1 range. A pixel-sized threshold would let the
            // spring stop long before it visibly settles.
            a.setMinimumVisibleChange(0.001f);
            a.addUpdateListener((animation, progress, currentVelocity) -> {
                value = progress;
                update.onUpdate(progress);
            });
            // The spring stops within the threshold, not exactly on the target, so the end
            // listener writes the exact target before calling End.
            a.addEndListener((animation, canceled, progress, currentVelocity) -> {
                if (canceled) return;
                value = target;
                update.onUpdate(target);
                if (end != null) end.onEnd(target);
            });
            anim = a;
            try {
                // SpringAnimation.start throws when called off the main thread. The catch then
                // completes the transition synchronously, and End still runs.
                a.start();
            } catch (Throwable ignored) {
                // Could not start: jump straight to the target.
                anim = null;
                value = target;
                holder.setValue(target);
                update.onUpdate(target);
                if (end != null) end.onEnd(target);
            }
        }

        /**
         * Safe to call repeatedly; anim is nulled so a second call does nothing.
         */
        void cancel() {
            if (anim != null) {
                anim.cancel();
                anim = null;
            }
        }
    }

    /**
     * Stiffness and damping-ratio pairs for SpringForce. A lower ratio gives more overshoot, so
     * DIALOG at 0.61 bounces more than SCREEN at 0.91.
     */
    static final SpringSpec SCREEN = new SpringSpec(190f, 0.91f);
    static final SpringSpec SHEET = new SpringSpec(250f, 0.85f);
    static final SpringSpec DIALOG = new SpringSpec(330f, 0.61f);
    static final SpringSpec TOAST = new SpringSpec(320f, 0.67f);
    static final SpringSpec POPOVER = new SpringSpec(420f, 0.63f);
    static final SpringSpec DLBAR = new SpringSpec(120f, 0.91f);

    static final SpringSpec PRESS_SPRING = new SpringSpec(10000f, 0.7f);
    static final SpringSpec PTR_SPRING = new SpringSpec(220f, 0.74f);

    /**
     * Durations are in milliseconds, and each Spec uses a decelerating curve.
     */
    static final Spec PRESS = new Spec(180L, new DecelerateInterpolator());
    static final Spec ENTER = new Spec(220L, new DecelerateInterpolator());
    static final Spec REVEAL = new Spec(140L, new DecelerateInterpolator());

    /**
     * Holds a running spring per dialog so a repeat call returns early. The weak keys do not keep
     * dismissed dialogs alive.
     */
    private static final WeakHashMap<Dialog, Progress> dlgSprung = new WeakHashMap<>();
    private static final WeakHashMap<Dialog, Progress> sheetSprung = new WeakHashMap<>();

    /**
     * Global motion gate: off for reduced animation, safe mode, motion level 0,
     * or when the system has animators disabled.
     */
    static boolean enabled(Context c) {
        SharedPreferences p = c.getSharedPreferences("uct", Context.MODE_PRIVATE);
        // Either flag turns all motion off, whatever the level settings say.
        if (p.getBoolean("reduceAnim", false) || p.getBoolean("safeMode", false)) return false;
        // A global level of 0 means off, the same rule level() applies.
        if (p.getInt("motionSpeed", 2) == 0) return false;
        try {
            // On O and later the platform reports directly whether animators run. On older
            // versions only the duration scale is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return false;
            // A scale of 0 disables animators system-wide. If reading the setting throws, motion
            // stays on.
            return Settings.Global.getFloat(c.getContentResolver(), "animator_duration_scale", 1f) > 0f;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Return to the base state. Clears ViewPropertyAnimator listeners so stale end
     * callbacks do not fire.
     */
    static void rest(View v) {
        if (v == null) return;
        // The animator object belongs to the view and is reused, so a listener set by an earlier
        // caller would otherwise still receive the cancel.
        v.animate().setListener(null);
        v.animate().cancel();
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setTranslationX(0f);
        v.setTranslationY(0f);
    }

    /** Fade in with a small upward slide. */
    static void enter(View v) {
        if (v == null) return;
        // Resetting first means that when motion is off the view is left fully visible in place.
        rest(v);
        if (!enabled(v.getContext())) return;
        v.setAlpha(0.35f);
        // 8dp converted to pixels; at density 2.75 the view starts 22px lower.
        v.setTranslationY(8f * v.getResources().getDisplayMetrics().density);
        v.animate().alpha(1f).translationY(0f)
            .setStartDelay(0L).setDuration(ENTER.duration)
            .setInterpolator(ENTER.interpolator).start();
    }

    /** Opacity-only reveal. */
    static void reveal(View v) {
        if (v == null) return;
        rest(v);
        if (!enabled(v.getContext())) return;
        v.setAlpha(0f);
        v.animate().alpha(1f)
            .setStartDelay(0L).setDuration(REVEAL.duration)
            .setInterpolator(REVEAL.interpolator).start();
    }

    /** Scale/fade press feedback; the listener never consumes touches. */
    static void press(View v) {
        // setOnTouchListener replaces any touch listener already on v. Returning false from every
        // branch lets click and long-press handling proceed.
        TapFeedback.apply(v);
        v.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The gate is read on every touch, so a settings change applies without
                    // rebinding the listener.
                    if (!enabled(view.getContext())) return false;
                    view.animate().cancel();
                    view.animate().scaleX(0.97f).scaleY(0.97f).alpha(0.88f)
                        .setStartDelay(0L).setDuration(PRESS.duration)
                        .setInterpolator(PRESS.interpolator).start();
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().cancel();
                    // When motion is off on release, the view snaps back instead of animating.
                    if (!enabled(view.getContext())) {
                        rest(view);
                        return false;
                    }
                    view.animate().scaleX(1f).scaleY(1f).alpha(1f)
                        .setStartDelay(0L).setDuration(PRESS.duration)
                        .setInterpolator(PRESS.interpolator).start();
                    return false;
                default:
                    return false;
            }
        });
    }

    /** Page window animations, off when motion is disabled. */
    static void page(Window w) {
        ScreenshotPolicy.publicWindow(w);
        if (w != null) {
            // Window animation 0 means the window opens and closes with no animation.
            w.setWindowAnimations(enabled(w.getContext()) ? R.style.PageAnim : 0);
        }
    }

    static void sheet(Window w) {
        ScreenshotPolicy.publicWindow(w);
        CardMotion.sheet(w);
    }

    static void dialog(Window w) {
        ScreenshotPolicy.publicWindow(w);
        CardMotion.window(w);
    }

    /**
     * Toast entrance: fade, scale up from the bottom edge and slide up, gated by the
     * "toasts" family.
     */
    static void toastIn(View v) {
        if (v == null) return;
        v.animate().cancel();
        float density = v.getResources().getDisplayMetrics().density;
        float distance = 12f * density;
        // Toasts can be switched off on their own through the "toasts" family level.
        if (!famOn(v.getContext(), "toasts")) {
            v.setAlpha(1f); v.setScaleX(1f); v.setScaleY(1f); v.setTranslationY(0f);
            return;
        }
        int h = v.getHeight();
        // Pivots on the bottom edge so the toast grows upward. Before layout the height is 0 and
        // the pivot falls on the top edge.
        v.setPivotY(h > 0 ? h : 0f);
        v.setAlpha(0f); v.setScaleX(0.94f); v.setScaleY(0.94f); v.setTranslationY(distance);
        v.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                .setStartDelay(0L).setDuration(180L)
                .setInterpolator(CardMotion.openCurve())
                .withEndAction(() -> {
                    // withEndAction does not run if the animation is cancelled, so this snap
                    // applies only after a full run.
                    v.setAlpha(1f); v.setScaleX(1f); v.setScaleY(1f); v.setTranslationY(0f);
                }).start();
    }

    /** Toast exit: shrink, fade and slide down, then run the callback once. */
    static void toastOut(View v, Runnable after) {
        if (v == null) { if (after != null) after.run(); return; }
        v.animate().cancel();
        if (!famOn(v.getContext(), "toasts")) { if (after != null) after.run(); return; }
        float density = v.getResources().getDisplayMetrics().density;
        float distance = 12f * density;
        // The single-element array lets the lambda set a flag so after runs no more than once.
        final boolean[] ended = new boolean[] {false};
        v.animate().alpha(0f).scaleX(0.94f).scaleY(0.94f).translationY(distance)
                .setStartDelay(0L).setDuration(140L)
                .setInterpolator(CardMotion.closeCurve())
                .withEndAction(() -> {
                    if (ended[0]) return;
                    ended[0] = true;
                    if (after != null) after.run();
                }).start();
    }

    /** Animate a dragged view back to its resting position. */
    static void gestureReset(View v) {
        if (v == null) return;
        v.animate().cancel();
        if (!enabled(v.getContext())) { rest(v); return; }
        // withLayer renders through a hardware layer for the animation's duration. Scale is not
        // touched here.
        v.animate().translationX(0f).translationY(0f).alpha(1f)
                .setDuration(PRESS.duration).setInterpolator(PRESS.interpolator)
                .withLayer().start();
    }

    /** Slide the view out horizontally, then reset it and run the callback. */
    static void gestureCommit(View v, float tx, Runnable after) {
        if (v == null) { if (after != null) after.run(); return; }
        v.animate().cancel();
        // When motion is off, the view is reset to its base state rather than left at tx, and the
        // callback runs immediately.
        if (!enabled(v.getContext())) { rest(v); if (after != null) after.run(); return; }
        v.animate().translationX(tx).alpha(0.82f)
                .setDuration(ENTER.duration).setInterpolator(ENTER.interpolator)
                .withLayer().withEndAction(() -> {
                    rest(v);
                    if (after != null) after.run();
                }).start();
    }

    /**
     * Show the menu, then animate its list view in from the top edge. The list view
     * is reached through reflection; any failure leaves the menu as shown.
     * Gated on the "popovers" family; level 1 shortens it, level 3 lengthens it.
     */
    static void popupMenu(PopupMenu menu, View anchor) {
        // The menu is shown before any check, so it appears even when the animation is skipped or
        // fails.
        menu.show();
        if (anchor == null) return;
        final Context ctx = anchor.getContext();
        if (!famOn(ctx, "popovers")) return;
        // Posted so the popup's list view exists and has a width by the time it is read.
        anchor.post(new Runnable() {
            @Override public void run() {
                try {
                    // Walks PopupMenu's private field, then getPopup(), then getListView(). Any
                    // missing member throws and ends the attempt.
                    Field f = PopupMenu.class.getDeclaredField("mPopup");
                    f.setAccessible(true);
                    Object helper = f.get(menu);
                    if (helper == null) return;
                    Method gp = helper.getClass().getMethod("getPopup");
                    gp.setAccessible(true);
                    Object popup = gp.invoke(helper);
                    if (popup == null) return;
                    Method lv = popup.getClass().getMethod("getListView");
                    lv.setAccessible(true);
                    View list = (View) lv.invoke(popup);
                    if (list == null) return;
                    int level = level(ctx, "popovers");
                    // Example: level 2 gives 220 ms.
                    long dur = level == 1 ? 160L : (level == 3 ? 300L : 220L);
                    list.setPivotX(list.getWidth() / 2f);
                    // The pivot sits at the top centre, so the list grows down from the anchor
                    // side.
                    list.setPivotY(0f);
                    list.setAlpha(0f);
                    list.setScaleX(0.94f);
                    list.setScaleY(0.94f);
                    list.animate().alpha(1f).scaleX(1f).scaleY(1f)
                            .setDuration(dur).setInterpolator(new OvershootInterpolator(1.05f)).start();
                } catch (Throwable ignored) {
                    // Reflection can fail on some builds. The menu is already shown.
                }
            }
        });
    }

    // ---- Per-family motion levels ----

    /** Effective level 0..3 for a family (0 off). Unknown/none -> the global default. */
    static int level(Context c, String family) {
        SharedPreferences p = c.getSharedPreferences("uct", Context.MODE_PRIVATE);
        int base = p.getInt("motionSpeed", 2);
        // An out-of-range global value is treated as the default of 2.
        if (base < 0 || base > 3) base = 2;
        if (base == 0) return 0;
        if (family == null) return base;
        // The per-family key is "motionSpeed_" plus the family, so "dialogs" reads
        // motionSpeed_dialogs. A stored 0 turns just that family off.
        int fl = p.getInt("motionSpeed_" + family, -1);
        if (fl < 0) return base;      // no per-family override -> inherit
        // Overrides above 3 are capped. Example: global 2 with an override of 5 gives 3. A global
        // 0 returns 0 before any override is read.
        return Math.min(fl, 3);
    }

    /** Family not disabled AND global master gate not hard-off. */
    static boolean famOn(Context c, String family) {
        // Both checks are needed: level() ignores the reduceAnim and safeMode flags and the system
        // animator settings, while enabled() ignores per-family levels.
        return level(c, family) > 0 && enabled(c);
    }

    /**
     * Family spring spec: level 1 uses the given spec, level 3 the second pair of
     * values, any other level the first pair.
     */
    static SpringSpec fam(Context c, String family, SpringSpec plain,
                          float liveStiff, float liveDamp, float poseStiff, float poseDamp) {
        // Example with dialogSpring's arguments: level 1 gives DIALOG (330, 0.61), level 3 gives
        // (200, 0.72), and level 2 gives (250, 0.75). Level 0 also falls to the first pair, but
        // callers check famOn beforehand.
        int l = level(c, family);
        if (l == 1) return plain;
        if (l == 3) return new SpringSpec(poseStiff, poseDamp);
        return new SpringSpec(liveStiff, liveDamp);
    }

    /**
     * One-shot spring to a target with optional end callback. Honours the global
     * master gate: hard-off → immediate jump + callback.
     */
    static SpringAnimation springTo(View view, DynamicAnimation.ViewProperty prop,
                                    float target, SpringSpec spec, float startVel,
                                    Runnable onEnd) {
        if (view == null) return null;
        if (!enabled(view.getContext())) {
            // The property is set directly and null is returned, so callers must not rely on
            // getting an animation back.
            prop.setValue(view, target);
            if (onEnd != null) onEnd.run();
            return null;
        }
        SpringAnimation a = new SpringAnimation(view, prop);
        SpringForce f = new SpringForce(target);
        f.setStiffness(spec.stiffness);
        f.setDampingRatio(spec.damping);
        a.setSpring(f);
        a.setStartVelocity(startVel);
        // Threshold matched to the property's unit so the spring settles promptly.
        a.setMinimumVisibleChange(
                prop == DynamicAnimation.ALPHA ? (1f / 256f)
                : (prop == DynamicAnimation.SCALE_X || prop == DynamicAnimation.SCALE_Y
                    ? 0.002f        // 0.2% of a scale unit
                    : DynamicAnimation.MIN_VISIBLE_CHANGE_PIXELS));
        if (onEnd != null) {
            // Cancelled springs skip onEnd, unlike Progress, which never reports a cancel either
            // way.
            a.addEndListener((an, canceled, v, vel) -> { if (!canceled) onEnd.run(); });
        }
        a.start();
        return a;
    }

    /** Collapse and fade out a row, then run the callback once. */
    static void rowRemove(View v, Runnable d) {
        // Any of these cases skips the collapse and runs the callback immediately: motion off, not
        // laid out, detached, or no layout params to change.
        if (v == null || !enabled(v.getContext()) || v.getHeight() <= 0 || !v.isAttachedToWindow()
                || v.getLayoutParams() == null) {
            if (d != null) d.run();
            return;
        }
        final int h0 = v.getHeight();
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        final boolean[] done = new boolean[] {false};
        // Disabling the row blocks further taps while it collapses.
        v.setEnabled(false);
        ValueAnimator a = ValueAnimator.ofFloat(1f, 0f);
        a.setDuration(180L);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(val -> {
            float p = (Float) val.getAnimatedValue();
            // Height follows the animated fraction. Example: h0 120 at p 0.5 gives 60. The row
            // ends with height 0 and alpha 0.
            lp.height = Math.max(0, Math.round(h0 * p));
            v.setLayoutParams(lp);
            v.setAlpha(p);
        });
        a.addListener(new AnimatorListenerAdapter() {
            // A cancel is followed by an end callback, so both route to one handler and the done
            // flag keeps the callback to a single run.
            @Override public void onAnimationCancel(Animator unused) { onAnimationEnd(unused); }
            @Override public void onAnimationEnd(Animator unused) {
                if (done[0]) return;
                done[0] = true;
                if (d != null) d.run();
            }
        });
        a.start();
    }

    /**
     * Centred dialogs: fade and scale in from the centre on a spring, then restore
     * DlgAnim as the window animation. Call after show(). Bottom-gravity dialogs
     * are skipped.
     */
    static void dialogSpring(Dialog d, Window w) {
        if (d == null || w == null) return;
        if (!famOn(d.getContext(), "dialogs")) return;
        // Bottom-gravity windows are left to sheetMotion.
        if ((w.getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) return;
        // The dim amount is applied even when a spring is already running for this dialog.
        w.setDimAmount(0.55f);
        if (dlgSprung.containsKey(d)) return;
        final SpringSpec spec = fam(d.getContext(), "dialogs", DIALOG, 250f, 0.75f, 200f, 0.72f);
        int level = level(d.getContext(), "dialogs");
        // Starting scale depends on the motion level.
        final float start = level == 1 ? 0.88f : (level == 3 ? 0.8f : 0.85f);
        // The spring replaces the window animation while it runs.
        w.setWindowAnimations(0);
        // The decor view stays hidden until the first spring update, avoiding a full-size frame
        // before the scale-in.
        w.getDecorView().setAlpha(0f);
        w.getDecorView().setScaleX(start);
        w.getDecorView().setScaleY(start);
        // Up to 10 retries 16 ms apart, roughly 160 ms in total. After that the dialog is shown at
        // full alpha and scale without a spring.
        final int[] tries = new int[] {0};
        w.getDecorView().post(new Runnable() {
            @Override public void run() {
                // If the dialog was dismissed while waiting, nothing further is done.
                if (!d.isShowing()) return;
                int dw = w.getDecorView().getWidth();
                int dh = w.getDecorView().getHeight();
                if (dw <= 0 || dh <= 0) {
                    // Wait a few frames for layout, then show the dialog as is.
                    if (tries[0]++ < 10) w.getDecorView().postDelayed(this, 16);
                    else {
                        w.getDecorView().setAlpha(1f);
                        w.getDecorView().setScaleX(1f); w.getDecorView().setScaleY(1f);
                    }
                    return;
                }
                // Centre pivot so the dialog scales around its middle.
                w.getDecorView().setPivotX(dw / 2f);
                w.getDecorView().setPivotY(dh / 2f);
                Progress pr = new Progress(spec,
                        p -> {
                            // Alpha is clamped because an underdamped spring passes 1.
                            w.getDecorView().setAlpha(Math.max(0f, Math.min(1f, p)));
                            // Scale is not capped above, so overshoot briefly enlarges the dialog.
                            // Example: start 0.85 with p 0.5 gives 0.925, and p 1.05 gives about
                            // 1.0075.
                            float s = start + (1f - start) * Math.max(0f, p);
                            w.getDecorView().setScaleX(s);
                            w.getDecorView().setScaleY(s);
                        },
                        q -> {
                            w.getDecorView().setAlpha(1f);
                            w.getDecorView().setScaleX(1f); w.getDecorView().setScaleY(1f);
                            try {
                                // The window animation is restored only after the spring ends, so
                                // dismissal still uses DlgAnim.
                                w.setWindowAnimations(R.style.DlgAnim);
                            } catch (Throwable ignored) {}
                        });
                // Registering before the spring starts means a repeat call made during the spring
                // returns at the containsKey check.
                dlgSprung.put(d, pr);
                // Detaching the decor view removes the entry and stops the spring, so it does not
                // keep writing to a dead window.
                onGone(w.getDecorView(), () -> {
                    Progress s = dlgSprung.remove(d);
                    if (s != null) s.cancel();
                });
                // A new Progress starts at value 0, so this runs 0 to 1 from rest.
                pr.to(1f, 0f);
            }
        });
    }

    /**
     * Bottom sheets: spring the sheet view up from below the screen once the dialog
     * is showing and laid out, then restore SheetOpaqueAnim as the window animation.
     */
    static void sheetMotion(Dialog d, View sheet) {
        if (d == null || sheet == null) return;
        if (!famOn(sheet.getContext(), "sheets")) return;
        Window w = d.getWindow();
        if (w == null) return;
        // Only bottom-gravity windows count as sheets here.
        if ((w.getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM) return;
        if (sheetSprung.containsKey(d)) return;   // spring already running
        SpringSpec spec = fam(sheet.getContext(), "sheets", SHEET, 190f, 0.80f, 140f, 0.78f);
        // Park the sheet below the screen until it is shown and laid out.
        sheet.setTranslationY(sheet.getResources().getDisplayMetrics().heightPixels);
        // One counter serves both waits. Tries spent waiting for show (up to 40, 25 ms apart)
        // count against the layout limit of 10.
        final int[] tries = new int[] {0};
        sheet.post(new Runnable() {
            @Override public void run() {
                if (!d.isShowing()) {
                    // Bounded wait for the dialog to show.
                    if (tries[0]++ < 40) sheet.postDelayed(this, 25);
                    else sheet.setTranslationY(0f);
                    return;
                }
                int h = sheet.getHeight();
                if (h <= 0) {
                    if (tries[0]++ < 10) sheet.postDelayed(this, 16);
                    else sheet.setTranslationY(0f);
                    return;
                }
                // Start 50dp beyond the sheet's own height.
                float travel = h + 50f * sheet.getResources().getDisplayMetrics().density;
                Progress pr = new Progress(spec,
                        p -> sheet.setTranslationY(travel * (1f - p)),
                        q -> {
                            sheet.setTranslationY(0f);
                            try {
                                // Restored after the spring so dismissal uses SheetOpaqueAnim.
                                w.setWindowAnimations(R.style.SheetOpaqueAnim);
                            } catch (Throwable ignored) {}
                        });
                sheetSprung.put(d, pr);
                // Keyed on the dialog, like dlgSprung, and cleared when the window's decor view
                // detaches.
                onGone(w.getDecorView(), () -> {
                    Progress s = sheetSprung.remove(d);
                    if (s != null) s.cancel();
                });
                pr.to(1f, 0f);
            }
        });
    }

    /** Run r once when the view is detached from its window. */
    static void onGone(View v, Runnable r) {
        if (v == null || r == null) return;
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View x) {}
            @Override public void onViewDetachedFromWindow(View x) {
                // The listener removes itself first, so r runs on the first detach only. Errors
                // from r are swallowed.
                x.removeOnAttachStateChangeListener(this);
                try { r.run(); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Running sheetSpringIn springs keyed by view, so a new call can cancel the old spring for the
     * same view.
     */
    static final WeakHashMap<View, Progress> sheetIn = new WeakHashMap<>();

    /** Cancel any running sheetSpringIn spring for this view. */
    static void stopSheetSpring(View shell) {
        if (shell == null) return;
        Progress existing = sheetIn.remove(shell);
        if (existing != null) existing.cancel();
    }

    /** Spring a view up from below the screen, gated by the "sheets" family. */
    static void sheetSpringIn(final View v) {
        if (v == null) return;
        // When the family is off, the view is reset to its base state.
        if (!famOn(v.getContext(), "sheets")) { rest(v); return; }
        final SpringSpec spec =
                fam(v.getContext(), "sheets", SHEET, 190f, 0.80f, 140f, 0.78f);
        // Parked one screen height down until the posted check.
        v.setTranslationY(v.getResources().getDisplayMetrics().heightPixels);
        v.post(new Runnable() { @Override public void run() {
            int h = v.getHeight();
            // Unlike sheetMotion, there is no retry. A view with no height yet is simply shown in
            // place.
            if (h <= 0) { v.setTranslationY(0f); return; }
            float travel = h + 50f * v.getResources().getDisplayMetrics().density;
            Progress pr = new Progress(spec,
                    p -> v.setTranslationY(travel * (1f - p)),
                    q -> { sheetIn.remove(v); v.setTranslationY(0f); });
            // Cancels an earlier spring for this view before replacing it. Otherwise two springs
            // would fight over translationY.
            stopSheetSpring(v);
            sheetIn.put(v, pr);
            pr.to(1f, 0f);
        }});
    }

    /** Slide a new screen in from the right while the one below shifts left and dims. */
    static void screenPush(View top, View below) {
        if (top == null) return;
        // Travel is the display width, not the view's own width.
        float width = top.getResources().getDisplayMetrics().widthPixels;
        if (!famOn(top.getContext(), "pages")) {
            top.setTranslationX(0f);
            if (below != null) {
                below.setTranslationX(0f);
                below.setAlpha(1f);
            }
            return;
        }
        // top starts one screen width to the right. below is reset first so the shift starts from
        // rest.
        top.setTranslationX(width);
        if (below != null) {
            below.setTranslationX(0f);
            below.setAlpha(1f);
        }
        new Progress(fam(top.getContext(), "pages", SCREEN, 150f, 0.88f, 110f, 0.86f),
                p -> {
                    top.setTranslationX((1f - p) * width);
                    if (below != null) {
                        // At p 1, below sits 28% of the width to the left at 0.88 alpha. On a
                        // 1080px screen that is -302.4px. Only top is reset at the end, so below
                        // stays shifted and dimmed.
                        below.setTranslationX(width * -0.28f * p);
                        below.setAlpha(1f - p * 0.12f);
                    }
                },
                q -> top.setTranslationX(0f)).to(1f, 0f);
    }

    /** Slide the top screen out to the right, restore the one below, then run the callback. */
    static void screenPop(View top, View below, Runnable after) {
        if (top == null) { if (after != null) after.run(); return; }
        float width = top.getResources().getDisplayMetrics().widthPixels;
        // When motion is off, the view below is restored and the callback runs at once.
        if (!famOn(top.getContext(), "pages")) {
            if (below != null) {
                below.setTranslationX(0f);
                below.setAlpha(1f);
            }
            if (after != null) after.run();
            return;
        }
        // The same mapping run in reverse: top moves from 0 to the full width while below returns
        // from -0.28 × width and alpha 0.88 to its rest state.
        new Progress(fam(top.getContext(), "pages", SCREEN, 150f, 0.88f, 110f, 0.86f),
                p -> {
                    top.setTranslationX(width * p);
                    if (below != null) {
                        below.setTranslationX(width * -0.28f * (1f - p));
                        below.setAlpha(p * 0.12f + 0.88f);
                    }
                },
                q -> {
                    // The end callback writes below's exact rest values, since the spring can stop
                    // slightly off 1. top is left off-screen for the callback to handle.
                    if (below != null) {
                        below.setTranslationX(0f);
                        below.setAlpha(1f);
                    }
                    if (after != null) after.run();
                }).to(1f, 0f);
    }

}
