/*
 * Draws the pull-to-refresh ring and the page loading bar, and holds the pure helpers both use for
 * color blending, contrast and timing. draw() keeps one Bar painter in the drawn view's tag and
 * feeds it size, progress and load state on each frame. Bar schedules its next frame itself while
 * needsFrame() holds. The Ring spins whenever MainActivity.ptrSpinAnim is set. spun() must run
 * when spinning starts so that finish() can keep the spinner visible for MIN_SPIN_MS before fading
 * it out.
 */
package com.privonex.ucturbo;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Ui452r4 — the pull-to-refresh ring and the page loading bar. */
final class Ui452r4 {
    private Ui452r4() {}
    /**
     * Uptime in milliseconds of the last spun() call; finish() measures the spinner's on-screen
     * time from here, and 0 means no delay.
     */
    static long spinT0; // set by spun()

    /* Blue/gold gradient stops for the loading bar, light and dark. */
    static final int GOLD_LIGHT = -10934, BLUE_LIGHT = -4200705;
    static final int GOLD = -674048, BLUE_DARK = -12737025;
    /**
     * Each stop array pairs with POS by index; the gold stop repeats at 0.78 and 1, so the last
     * 22% of the filled width is solid gold.
     */
    static final int[] STOPS_LIGHT = {BLUE_LIGHT, -2231553, GOLD_LIGHT, GOLD_LIGHT};
    static final int[] STOPS_DARK = {BLUE_DARK, -7354384, GOLD, GOLD};
    static final float[] POS = {0f, 0.42f, 0.78f, 1f};
    /* Calm gradient shown while the bar is at rest. */
    static final int[] REST = {-15299607, -13519382, -15299607, 1477609};
    static final float[] REST_POS = {0f, 0.35f, 0.70f, 1f};
    static final long MIN_SPIN_MS = 650; // minimum on-screen life of the refresh spinner
    /**
     * Timing in milliseconds: FADE_MS is the ring's fade-out in finish(), FLOW_DELAY_MS and
     * FLOW_IN_MS set when and how fast the highlight appears, FLOW_PERIOD_MS is one crest cycle,
     * and MIX_MS is a full rest-to-progress crossfade.
     */
    static final long FADE_MS = 200;
    static final long FLOW_DELAY_MS = 450;
    static final long FLOW_IN_MS = 400;
    static final long FLOW_PERIOD_MS = 1150;
    static final long MIX_MS = 350;
    /**
     * The track colors carry their own alpha in the top byte; Bar scales that alpha by mix, and
     * worstContrast composites them over the backgrounds.
     */
    static final int TRACK_LIGHT = -1945492656;
    static final int TRACK_DARK = -1946154988;
    static final int FLOW_PEAK = -922746881;

    static int[] stops(boolean dark) { return dark ? STOPS_DARK : STOPS_LIGHT; }
    static int track(boolean dark) { return dark ? TRACK_DARK : TRACK_LIGHT; }
    /*- Hero backgrounds and the wave overlays drawn on them, used to check
     * the bar's contrast. -*/
    static final int[] HERO_LIGHT = {-9254918, -14190900};
    static final int[] HERO_DARK = {-14992278, -16246212};
    static final int[] HERO_WAVES = {1596638201, -2101285633, -1609069848,
            -2098333441, 1762152884};

    /**
     * Source-over blend of top, using its alpha, onto base treated as opaque; the result is always
     * fully opaque. Example: a red channel of 255 at alpha 128 over a red channel of 0 gives
     * round(255*0.502) = 128.
     */
    static int over(int top, int base) {
        float a = ((top >>> 24) & 255) / 255f;
        int r = Math.round(((top >> 16) & 255) * a + ((base >> 16) & 255) * (1f - a));
        int g = Math.round(((top >> 8) & 255) * a + ((base >> 8) & 255) * (1f - a));
        int b = Math.round((top & 255) * a + (base & 255) * (1f - a));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Converts one 0..255 sRGB channel to linear light using the WCAG threshold: 0 gives 0 and 255
     * gives 1.0.
     */
    static double lin(int c) {
        double v = c / 255.0;
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /** WCAG relative luminance for an opaque color. */
    static double lum(int c) {
        return lin((c >> 16) & 255) * 0.2126
                + lin((c >> 8) & 255) * 0.7152
                + lin(c & 255) * 0.0722;
    }

    /**
     * Contrast ratio (lighter + 0.05) / (darker + 0.05); the argument order does not matter, and
     * the result runs from 1 for equal colors to 21 for black against white.
     */
    static double contrast(int a, int b) {
        double la = lum(a); double lb = lum(b);
        double hi = Math.max(la, lb); double lo = Math.min(la, lb);
        return (hi + 0.05) / (lo + 0.05);
    }

    /* Lowest contrast of any bar stop, and of its flow highlight, against the
     * track over every hero background and wave. */
    static double worstContrast(boolean dark) {
        // 99 is above any possible ratio, so the first comparison always replaces it. wave = -1
        // stands for the bare hero, so each hero is checked in 6 scenes, which gives 2 heroes × 6
        // scenes × 4 stops × 2 checks = 96 comparisons.
        double worst = 99;
        for (int hero : hero(dark)) for (int wave = -1; wave < HERO_WAVES.length; wave++) {
            int scene = wave < 0 ? hero : over(HERO_WAVES[wave], hero);
            int hud = over(track(dark), scene);
            for (int stop : stops(dark)) {
                worst = Math.min(worst, contrast(stop, hud));
                worst = Math.min(worst, contrast(over(FLOW_PEAK, stop), hud));
            }
        }
        return worst;
    }
/**
 * Colors with a luminance above 0.4 count as light backgrounds.
 */
static int ringColor(int background) {
        // Dark ring on a light background, light ring on a dark one.
        return lum(background) > 0.4 ? -14716975 : -9518593;
    }

    static int[] hero(boolean dk) { return dk ? HERO_DARK : HERO_LIGHT; }

    /**
     * Example: at 650 ms of loading the level is (650 - 450) / 400 = 0.5; from 850 ms on it stays
     * at 1.
     */
    static float flowLevel(boolean load, boolean motion, long elapsed) {
        // The flow highlight fades in after FLOW_DELAY_MS of loading.
        return !load || !motion || elapsed < FLOW_DELAY_MS ? 0f
                : Math.min(1f, (elapsed - FLOW_DELAY_MS) / (float) FLOW_IN_MS);
    }
    /**
     * The phase within the period plus offset is wrapped into [0, 1) and mapped onto [-0.3, 1.3).
     * Example: now = 575 with offset 0.5 gives 0.5 + 0.5 = 1.0, which wraps to 0 and maps to -0.3,
     * just before the bar's start.
     */
    static float flowPos(long now, float offset) {
        float f = ((now % FLOW_PERIOD_MS) / (float) FLOW_PERIOD_MS) + offset;
        f -= (float) Math.floor(f);
        return f * 1.6f - 0.3f;     // every crest leaves the bar again
    }

    /** Time-based step of the rest/progress crossfade. */
    static float mixStep(float mix, boolean toBright, long dt) {
        // A negative dt is treated as 0. At dt = 35 each frame moves mix by 0.1, so a full swing
        // takes 350 ms whatever the frame rate.
        float step = Math.max(0L, dt) / (float) MIX_MS;
        return toBright ? Math.min(1f, mix + step)
                : Math.max(0f, mix - step);
    }

    /** Draw another frame only while shown and something can still change. */
    static boolean needsFrame(boolean shown, boolean load, float mix,
                                     boolean enabled) {
        // mix > 0 keeps frames coming while the bar fades back to the rest gradient after loading
        // ends.
        return shown && (load || enabled || mix > 0f);
    }

    /** Remaining minimum lifetime of the spinner started at [spunAt]. */
    static long finishDelay(long spunAt, long now) {
        // Example: with spunAt = 1000 and now = 1200, 450 ms remain; from now = 1650 on the result
        // is 0.
        if (spunAt <= 0L) return 0L;
        long elapsed = now - spunAt;
        if (elapsed < 0L) return MIN_SPIN_MS; // clock went backwards: keep the safe minimum
        return Math.max(0L, MIN_SPIN_MS - elapsed);
    }

    /** Sweep angle: breathes between 40 and 280 degrees while spinning,
     * otherwise maps the pull ratio to 20-290 degrees. */
    static float arc(float ratio, boolean spin, long now) {
        // A cosine ease over a 1300 ms cycle gives 40° at the cycle's start, 280° at 650 ms and
        // 40° again at the end. Without spinning, a pull ratio of 0.5 gives 20 + 135 = 155°.
        if (spin) {
            long cycle = now % 1300;
            double eased = 0.5 - Math.cos((cycle / 1300.0) * Math.PI * 2) * 0.5;
            return (float) (40 + eased * 240);
        }
        float clamped = Math.max(0f, Math.min(1f, ratio));
        return 20 + clamped * 270;
    }

static void spun() { spinT0 = android.os.SystemClock.uptimeMillis(); }
    /**
     * Clears the refreshing flag and the page offset at once. If there is no indicator view it
     * only cancels the spin animator. Otherwise it delays hiding by the spinner's remaining
     * minimum time, which is zero when no animator ran.
     */
    static void finish(MainActivity a, WebView w) {
        a.ptrRefreshing = false;
        if (w != null) w.setTranslationY(0);
        View i = a.ptrView; ObjectAnimator s = a.ptrSpinAnim;
        if (i == null) { if (s != null) { s.cancel(); a.ptrSpinAnim = null; } return; }
        long wait = s == null ? 0 : finishDelay(spinT0, android.os.SystemClock.uptimeMillis());
        Runnable r = () -> { try {
            // Returns early if a new spin replaced the animator or a refresh started again during
            // the delay, so a late hide never removes a fresh spinner.
            if (a.ptrSpinAnim != s || a.ptrRefreshing) return;
            if (s != null) s.cancel(); a.ptrSpinAnim = null; i.animate().cancel();
            // With no animator, or with motion turned off, the ring is hidden instantly instead of
            // shrinking and fading.
            if (s == null || !RabexMotion.enabled(a)) { i.setAlpha(0f); return; }
            i.animate().alpha(0f).scaleX(.6f)
                    .scaleY(.6f).setDuration(FADE_MS).start();
        } catch (Throwable ignored) { try { i.setAlpha(0f); } catch (Throwable t) {} } };
        if (wait > 0) i.postDelayed(r, wait); else r.run();
    }
    /**
     * Only a ViewGroup whose first child is a Ring receives the ratio; any other indicator layout
     * is left untouched.
     */
    static void pull(View i, float ratio) {
        try {
            // The indicator's first child is the ring; drive its arc.
            if (i instanceof ViewGroup) { ViewGroup g = (ViewGroup) i; if (g.getChildCount() > 0) { View s = g.getChildAt(0); if (s instanceof Ring) ((Ring) s).pull(ratio); } }
        } catch (Throwable ignored) {}
    }
/**
 * The ring color comes from ringColor() applied to the given thumb color.
 */
static View ring(Context ctx, int thumb) {
        return new Ring(ctx, ringColor(thumb));
    }

    /* Loading bar painter: a gradient across the progress, a calm rest
     * gradient when idle, and a moving highlight while loading. Kept in the
     * drawn view's tag. */
    static final class Bar {
        /**
         * fill, rest and flow hold shaders built by shaders(). sw, sh and sDark record the size
         * and theme they were built for; the -1 starting values force a build on the first frame.
         */
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint rest = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint groove = new Paint();
        final Paint flow = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Matrix m = new Matrix();
        int sw = -1; int sh = -1; boolean dark; boolean sDark;
        /**
         * last is the previous frame's uptime and loadT0 is when loading last began. mix is 0 for
         * the rest gradient and 1 for the progress fill. checkAt is the next time the theme and
         * motion settings are read again.
         */
        long last; long loadT0; boolean wasLoading; float mix; boolean motion = true; long checkAt;
        void shaders(int w, int h) {
            fill.setShader(new LinearGradient(0, 0, w, 0, stops(dark), POS, Shader.TileMode.CLAMP));
            rest.setShader(new LinearGradient(0, 0, w, 0, REST, REST_POS, Shader.TileMode.CLAMP));
            // The highlight head is 8× the height or 28% of the width, whichever is larger; draw()
            // computes the same width, and the two values must match.
            float head = Math.max(h * 8f, w * .28f);
            flow.setShader(new LinearGradient(0, 0, head, 0,
                new int[]{0x00FFFFFF, FLOW_PEAK, 0x00FFFFFF}, new float[]{0f, .65f, 1f},
                Shader.TileMode.CLAMP));
            groove.setColor(track(dark)); sw = w; sh = h; sDark = dark;
        }
        void draw(View v, Canvas c, int dw, int dh, float progress, boolean load, boolean frames) {
            long now = SystemClock.uptimeMillis();
            // The theme and motion settings are read at most every 500 ms instead of on every
            // frame.
            if (now >= checkAt) {
                checkAt = now + 500;
                Context ctx = v.getContext();
                try { dark = ctx instanceof MainActivity && ((MainActivity) ctx).dark(); } catch (Throwable ignored) {}
                try { motion = RabexMotion.enabled(ctx)
                        && RabexMotion.level(ctx, "dlbar") > 0; }
                catch (Throwable ignored) { motion = true; }
            }
            // Shaders are rebuilt only when the size or the theme changed since the last build.
            if (dw != sw || dh != sh || dark != sDark) shaders(dw, dh);
            // The first frame assumes 16 ms, and later gaps are capped at 50 ms so a stall cannot
            // jump the crossfade; a 200 ms pause moves mix by only 50/350.
            long dt = last == 0 ? 16 : Math.min(50, now - last); last = now;
            // loadT0 resets only when loading starts, so the highlight delay counts from the start
            // of each load.
            if (load && !wasLoading) loadT0 = now; wasLoading = load;
            boolean bright = load || progress < 100;
            // Without motion, mix snaps straight to 1 or 0.
            mix = motion ? mixStep(mix, bright, dt) : bright ? 1f : 0f;
            // Progress is clamped to 3..100 percent: on a 1080 px bar, progress 0 fills 32.4 px
            // and progress 50 fills 540 px.
            float fw = Math.max(3f, Math.min(100f, progress)) * dw / 100f;
            int restAlpha = Math.round((1f - mix) * 255f);
            int alpha = Math.round(mix * 255f);
            // The rest layer and the progress layers crossfade, with alphas adding up to about
            // 255.
            if (restAlpha > 0) {
                rest.setAlpha(restAlpha); c.drawRect(0, 0, dw, dh, rest);
            }
            if (alpha > 0) {
                int ta = (track(dark) >>> 24) & 0xFF;
                groove.setAlpha(Math.round(ta * mix)); c.drawRect(0, 0, dw, dh, groove);
                fill.setAlpha(alpha); c.drawRect(0, 0, fw, dh, fill);
                float flowMix = flowLevel(load, motion, now - loadT0) * mix;
                if (flowMix > 0f) {
                    int save = c.save();
                    // The clip keeps the highlights inside the filled part.
                    c.clipRect(0, 0, fw, dh);
                    float head = Math.max(dh * 8f, dw * .28f);
                    // Two crests run half a period apart, the second at 55% strength; each spans
                    // head pixels ending at flowPos × fw, and is clamped to 0..fw.
                    for (int i = 0; i < 2; i++) {
                        float x = flowPos(now, i * .5f) * fw - head;
                        m.setTranslate(x, 0);
                        flow.getShader().setLocalMatrix(m);
                        flow.setAlpha(Math.round(flowMix * 255f * (i == 0 ? 1f : .55f)));
                        c.drawRect(Math.max(0, x), 0, Math.min(fw, x + head), dh, flow);
                    }
                    c.restoreToCount(save);
                }
            }
            if (needsFrame(v.isShown(), load, mix, frames)) v.postInvalidateOnAnimation();
        }
    }

    /**
     * Reuses the Bar stored in the view tag, or creates one and replaces any other tag. Returns
     * false only when drawing threw.
     */
    static boolean draw(View v, Canvas c, int w, int h, float p, boolean load, boolean frames) {
        try {
            Bar b; Object tag = v.getTag();
            if (tag instanceof Bar) b = (Bar) tag; else { b = new Bar(); v.setTag(b); }
            b.draw(v, c, w, h, p, load, frames);
            return true;
        } catch (Throwable t) { return false; }
    }

    /* Pull-to-refresh ring: the arc follows the pull, then spins while
     * refreshing; a gold dot marks the arc's head. */
    static final class Ring extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF box = new RectF();
        /**
         * The last pull ratio; pull() redraws only when the ratio changes.
         */
        float pr;
        Ring(Context ctx, int color) {
            super(ctx); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setColor(color);
            dot.setStyle(Paint.Style.FILL); dot.setColor(GOLD);
            // Purely decorative; hidden from accessibility services.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        void pull(float ratio) { if (ratio != pr) { pr = ratio; invalidate(); } }
        boolean spinning() { Context c = getContext(); return c instanceof MainActivity && ((MainActivity) c).ptrSpinAnim != null; }
        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight(); if (w == 0 || h == 0) return;
            float s = getResources().getDisplayMetrics().density;
            // The stroke is 2.6 dp. Subtracting it from half the shorter side keeps the
            // round-capped arc inside the view.
            float sw = 2.6f * s, side = Math.min(w, h) / 2f - sw, cx = w / 2f, cy = h / 2f;
            boolean spin = spinning(); long now = android.os.SystemClock.uptimeMillis();
            // While spinning, the start angle turns 0.6 × 360° every 1300 ms; otherwise the arc
            // starts at the top, at -90°.
            float sweep = arc(pr, spin, now); float start = spin ? (now % 1300) * 360f / 1300f * 0.6f : -90f;
            p.setStrokeWidth(sw); box.set(cx - side, cy - side, cx + side, cy + side); c.drawArc(box, start, sweep, false, p);
            // The gold dot sits at the arc's end angle, with a radius of 0.85 stroke widths.
            double a = Math.toRadians(start + sweep);
            c.drawCircle(cx + side * (float) Math.cos(a), cy + side * (float) Math.sin(a), 0.85f * sw, dot);
            if (spin && isShown()) postInvalidateOnAnimation(); // no frame churn while hidden/static
        }
    }
}
