/*
 * Plays short haptic cues for UI events. Public cue methods such as tick and confirm pair a kind
 * with a platform feedback constant and pass both to fire. fire keeps the shared lastAt and
 * lastStrong state. vibrate escalates through API-level helper classes, reaching each newer
 * framework call only after a matching SDK_INT check.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * The app's haptic feedback. Each call is rate-limited and honours the "haptics" preference; it
 * prefers the device vibrator (composed, predefined or one-shot effects) and falls back to the
 * view's platform haptic feedback when the vibrator cannot be used.
 */
final class RabexHaptics {
    private RabexHaptics() {}

    static final boolean VIBRATOR_442 = true;

    /**
     * Kinds are plain ints; a value not matched by a specific branch falls through to the plain
     * click durations and effects.
     */
    static final int TICK = 0;
    static final int SOFT = 1;
    static final int CONFIRM = 2;
    static final int REJECT = 3;
    static final int LONG = 4;
    static final int BURST = 5;

    /** Primitive intensity scales (0-1) for tick and soft kinds. */
    static final float TICK_SCALE = 0.6f;
    static final float SOFT_SCALE = 0.8f;

    /** One-shot pulse lengths used when no composed or predefined effect is available. */
    static final long CLICK_MS = 30, TICK_MS = 18, SOFT_MS = 22;

    static boolean enabled(Context c) {
        // Haptics are on unless the "uct" preferences hold haptics=false; a null context counts as
        // off.
        return c != null && c.getSharedPreferences("uct", 0).getBoolean("haptics", true);
    }

    static boolean strong(int kind) { return kind == CONFIRM || kind == REJECT || kind == BURST || kind == LONG; }

    /** True when {@code now} is at least the gap after the previous tap, or when a strong tap
     *  follows a soft one. A strong tap does not bypass the gap after another strong one. */
    static boolean due(long now, long lastAt, boolean lastStrong, int kind) {
        // Worked example with the 40 ms gap: a soft tick at 100 and then a confirm at 120 both
        // play, because the confirm is strong after soft. A second confirm at 130 is dropped and
        // would first be accepted at 160.
        long gap = 40;
        return now - lastAt >= gap || (strong(kind) && !lastStrong);
    }

    /**
     * Timestamp and strength of the last accepted cue, shared by every view.
     */
    private static long lastAt;
    private static boolean lastStrong;

    private static void fire(View v, int platformConstant) {
        fire(v, platformConstant, TICK);
    }

    /** @return true when the device vibrator played the effect. */
    private static boolean fire(View v, int platformConstant, int kind) {
        long now = SystemClock.uptimeMillis();
        boolean vibrated = false;
        if (v == null || !due(now, lastAt, lastStrong, kind) || !enabled(v.getContext())) return false;
        // Only accepted cues are recorded, so skipped calls do not extend the gap.
        lastAt = now;
        lastStrong = strong(kind);
        try {
            vibrated = vibrate(v.getContext(), kind);
        } catch (Throwable ignored) {}
        if (!vibrated) {
            try {
                v.performHapticFeedback(platformConstant);
            } catch (Throwable ignored) {}
        }
        return vibrated;
    }

    static void tick(View v) { fire(v, Build.VERSION.SDK_INT >= 34 ? HapticFeedbackConstants.SEGMENT_TICK : HapticFeedbackConstants.CLOCK_TICK, TICK); }
    static void soft(View v) { fire(v, HapticFeedbackConstants.CONTEXT_CLICK, SOFT); }
    static void confirm(View v) { fire(v, Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.LONG_PRESS, CONFIRM); }
    static void reject(View v) { fire(v, Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS, REJECT); }
    static void burst(View v) { fire(v, Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.LONG_PRESS, BURST); }
    static void longPress(View v) {
        if (fire(v, HapticFeedbackConstants.LONG_PRESS, LONG) && v != null) {
            // The vibrator already played; suppress the view's own long-press haptic for this event.
            try {
                if (v.isHapticFeedbackEnabled()) {
                    v.setHapticFeedbackEnabled(false);
                    // Posted so the flag is restored after the current event finishes.
                    v.post(() -> v.setHapticFeedbackEnabled(true));
                }
            } catch (Throwable ignored) {}
        }
    }

    /** The device vibrator, cached once; prefers the API-31 vibrator manager. */
    private static Vibrator cachedVibrator;
    static Vibrator vibrator(Context c) {
        // A found vibrator is cached for later calls. A null result is not kept, so the lookup is
        // retried next time. The application context keeps the cache from holding an activity.
        if (cachedVibrator != null) return cachedVibrator;
        Context ctx = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        Vibrator v = null;
        if (Build.VERSION.SDK_INT >= 31) v = Api31.vibrator(ctx);
        if (v == null) v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        return cachedVibrator = v;
    }

    /** Plays the kind on the vibrator: composition on API 30, then system predefined effects,
     *  then an explicit waveform or duration. */
    static boolean vibrate(Context c, int kind) {
        Vibrator v = vibrator(c);
        // Without vibrator hardware, fire falls back to the view's platform haptic.
        if (v == null || !v.hasVibrator()) return false;
        if (Build.VERSION.SDK_INT >= 26) {
            return Api26.vibrate(v, kind);
        }
        // Below API 26 only a duration can be played: 18 ms for tick, 22 ms for soft, 30 ms
        // otherwise.
        long ms = ms(kind);
        v.vibrate(ms);
        return true;
    }

    static long ms(int kind) { return kind == TICK ? TICK_MS : (kind == SOFT ? SOFT_MS : CLICK_MS); }

    static final class Api31 {
        static Vibrator vibrator(Context c) {
            VibratorManager manager = (VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }
    }

    static final class Api26 {
        static boolean vibrate(Vibrator v, int kind) {
            // Falls through in order: composition on API 30+, predefined effect on 29+. Otherwise
            // BURST gets a waveform (wait 0, buzz 30, pause 40, buzz 30, no repeat) and any other
            // kind a one-shot at maximum amplitude.
            VibrationEffect effect = Build.VERSION.SDK_INT >= 30 ? Api30.composed(v, kind) : null;
            if (effect == null && Build.VERSION.SDK_INT >= 29) effect = Api29.predefined(kind);
            if (effect == null) effect = kind == BURST ? VibrationEffect.createWaveform(new long[]{0, 30, 40, 30}, -1)
                    : VibrationEffect.createOneShot(ms(kind), 255);
            // API 33+ tags the effect as hardware feedback; older levels pass sonification audio
            // attributes.
            if (Build.VERSION.SDK_INT >= 33) Api33.vibrate(v, effect);
            else v.vibrate(effect, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // Success is reported once vibrate returns; an exception propagates to the catch in
            // fire.
            return true;
        }
    }

    static final class Api33 {
        static void vibrate(Vibrator v, VibrationEffect effect) {
            v.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_HARDWARE_FEEDBACK));
        }
    }

    static final class Api30 {
        static VibrationEffect composed(Vibrator v, int kind) {
            // TICK needs only the tick primitive; every other kind needs the click primitive, or
            // returns null so the predefined effect is tried.
            if (kind == TICK) return v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK)
                    ? VibrationEffect.startComposition().addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, TICK_SCALE).compose()
                    : null;
            if (!v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK)) return null;
            if (kind == SOFT) return VibrationEffect.startComposition()
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, SOFT_SCALE).compose();
            // BURST is a click followed by a thud 30 ms later, or by a second click 60 ms later
            // when thud is unsupported.
            if (kind == BURST) return v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_THUD)
                    ? VibrationEffect.startComposition().addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f)
                        .addPrimitive(VibrationEffect.Composition.PRIMITIVE_THUD, 1f, 30).compose()
                    : VibrationEffect.startComposition().addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f)
                        .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 60).compose();
            return VibrationEffect.startComposition().addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f).compose();
        }
    }

    static final class Api29 {
        /**
         * TICK maps to the tick effect, BURST to heavy click, every other kind to click.
         */
        static VibrationEffect predefined(int kind) {
            return VibrationEffect.createPredefined(kind == TICK ? VibrationEffect.EFFECT_TICK
                    : kind == BURST ? VibrationEffect.EFFECT_HEAVY_CLICK
                    : VibrationEffect.EFFECT_CLICK);
        }
    }
}
