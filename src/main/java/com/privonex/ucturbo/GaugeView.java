/*
 * Draws the speed test dial and animates it. stage() picks what the middle shows and starts or
 * stops the spinner, and set() moves the shared shown value directly or through a 300 ms animator.
 * onDraw reads stage, spin and shown on each frame. Each change to shown goes through show(),
 * which passes it to the listener and redraws. Detaching from the window cancels both animators,
 * so no frames arrive after that.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Locale;

/**
 * The speed test's dial: a 240-degree arc on a logarithmic 0 to 1000 Mbps scale with GO, a
 * spinning segment or the shown value in its middle. Stages: 0 ready, 1 measuring the response,
 * 2 downloading or showing the result. Every value the dial shows, animated or not, is handed to
 * the display listener.
 */
final class GaugeView extends View {
    /**
     * Called from show(), so an animated move reports every intermediate frame and not only its
     * end value.
     */
    interface DisplayListener { void shown(float mbps); }

    static final float MAX_MBPS = 1000f;
    /**
     * Android measures arc angles clockwise from three o'clock, so the dial starts lower left at
     * 150 degrees, passes over the top and ends lower right at 390 degrees, which is 30 degrees.
     */
    static final float START = 150f, SWEEP = 240f;
    /**
     * The first and last colours are equal, so the sweep gradient has no hard edge at 0 degrees,
     * where the dial's right end crosses it.
     */
    static final int[] INK = {0xFF14BC76, 0xFF12BCEE, 0xFF1466E6, 0xFF14BC76};

    final int text, sub;
    final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF box = new RectF();
    int stage;
    float shown;
    float spin;
    ValueAnimator value, spinner;
    DisplayListener listener;

    GaugeView(Context c, int text, int sub) {
        super(c);
        this.text = text;
        this.sub = sub;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeCap(Paint.Cap.ROUND);
        // The track keeps sub's RGB and replaces its alpha with 0x40, about a quarter of full
        // opacity.
        track.setColor((sub & 0x00FFFFFF) | 0x40000000);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeCap(Paint.Cap.ROUND);
        big.setColor(text);
        big.setTextAlign(Paint.Align.CENTER);
        big.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        small.setColor(sub);
        small.setTextAlign(Paint.Align.CENTER);
        setContentDescription(UiText.t("Start speed test"));
    }

    void displayListener(DisplayListener l) { listener = l; }

    /** Position of a speed on the dial, 0 to 1: log(1 + v) over log(1 + 1000). */
    static float fraction(float mbps) {
        // The negated test also sends NaN, zero and negative values to 0.
        if (!(mbps > 0f)) return 0f;
        // log1p(1000) is about 6.91, so 10 Mbps gives 2.40 / 6.91 ≈ 0.35 and 100 Mbps gives 4.62 /
        // 6.91 ≈ 0.67. Speeds above 1000 are capped at 1.
        return (float) Math.min(1.0, Math.log1p(mbps) / Math.log1p(MAX_MBPS));
    }

    void stage(int s, boolean animate) {
        stage = s;
        // The spinner is created only while none exists, so repeated calls for stage 1 keep one
        // running animator. Any other stage, or animate false, stops it.
        if (s == 1 && animate) {
            if (spinner == null) {
                spinner = ValueAnimator.ofFloat(0f, 360f);
                spinner.setDuration(1100);
                spinner.setRepeatCount(ValueAnimator.INFINITE);
                spinner.setInterpolator(new LinearInterpolator());
                spinner.addUpdateListener(a -> { spin = (float) a.getAnimatedValue(); invalidate(); });
                spinner.start();
            }
        } else stopSpin();
        // Stage 2 leaves the description as it was.
        if (s == 0) setContentDescription(UiText.t("Start speed test"));
        else if (s == 1) setContentDescription(UiText.t("Measuring HTTP response"));
        invalidate();
    }

    void stopSpin() {
        if (spinner != null) { spinner.cancel(); spinner = null; }
        spin = 0f;
    }

    /** Moves the dial to the speed, gliding over 300 ms when animated. */
    void set(float mbps, boolean animate) {
        // NaN, negative and zero speeds all become 0.
        float to = mbps > 0f && !Float.isNaN(mbps) ? mbps : 0f;
        // Cancelling first stops an older glide from calling show() alongside the new one.
        if (value != null) { value.cancel(); value = null; }
        if (!animate) { show(to); return; }
        // The glide starts from the current shown value, so an interrupted move continues from
        // where the dial was.
        value = ValueAnimator.ofFloat(shown, to);
        value.setDuration(300);
        value.addUpdateListener(a -> show((float) a.getAnimatedValue()));
        value.start();
    }

    void show(float v) {
        shown = v;
        if (listener != null) listener.shown(v);
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        stopSpin();
        if (value != null) { value.cancel(); value = null; }
        super.onDetachedFromWindow();
    }

    @Override protected void onMeasure(int w, int h) {
        int width = MeasureSpec.getSize(w);
        // A zero width from the measure spec falls back to 260 dp.
        if (width == 0) width = Math.round(260 * getResources().getDisplayMetrics().density);
        // The height is 72% of the width, capped at 240 dp. For example, 1080 px at density 3
        // gives min(777.6, 720) = 720, and resolveSize then applies the parent's limit.
        int height = Math.round(Math.min(width * 0.72f, 240 * getResources().getDisplayMetrics().density));
        setMeasuredDimension(width, resolveSize(height, h));
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float stroke = Math.min(w, h) * 0.075f;
        // The full stroke width is taken off the radius so the thick arc stays closer to the
        // view's edges.
        float radius = Math.min(w / 2f, h * 0.62f) - stroke;
        float cx = w / 2f, cy = h * 0.58f;
        box.set(cx - radius, cy - radius, cx + radius, cy + radius);
        track.setStrokeWidth(stroke);
        fill.setStrokeWidth(stroke);
        c.drawArc(box, START, SWEEP, false, track);
        // The gradient is centred on the dial's own centre, so the colour follows the angle around
        // the arc.
        fill.setShader(new SweepGradient(cx, cy, INK, null));
        if (stage == 1 && spinner != null) {
            // One full spin turn moves the 36-degree segment's start across the whole 240-degree
            // sweep.
            c.drawArc(box, START + spin * SWEEP / 360f, 36f, false, fill);
        } else {
            float f = fraction(shown);
            if (f > 0f) c.drawArc(box, START, SWEEP * f, false, fill);
        }
        big.setTextSize(radius * 0.42f);
        small.setTextSize(radius * 0.16f);
        String middle = stage == 0 ? UiText.t("GO") : stage == 1 ? "\u2026"
                : String.format(Locale.US, "%.1f", shown);
        // Moving the baseline down by 0.35 of the text size roughly centres the digits on cy.
        c.drawText(middle, cx, cy + big.getTextSize() * 0.35f, big);
        // The unit line appears only with a value, in stage 2.
        if (stage == 2) c.drawText(UiText.t("Mbps"), cx, cy + big.getTextSize() * 0.35f + small.getTextSize() * 1.5f, small);
    }
}
