/*
 * Draws one item's progress from its done and total counters. update() is called from outside to
 * sync the target fraction, the boost flag and the accessibility text; onDraw() paints the track,
 * fill, wave, bolt and running marker from the shown fraction. The wave and bolt keep moving by
 * advancing the shared phase and posting another frame 50 ms later from inside onDraw, so they
 * animate only while their conditions still hold on each frame. Besides the constructor and
 * update(), only the ValueAnimator writes shown, and it is canceled when replaced and on detach.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Progress bar for a download item. The fill animates to the polled
 *  fraction; while running, a wave overlay and a leading marker are drawn,
 *  and a bolt marks the boosted transport. Animations stop when motion is
 *  disabled. */
final class DownloadProgress extends View {
    final MainActivity a;
    final DlCore.Item item;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * target is the last polled fraction; shown is what is drawn and lags behind it while
     * animating; phase stays in 0..1.
     */
    float target, shown, phase;            // fraction of the bar filled / animation phase
    boolean boost;                         // draw the bolt marker
    /**
     * Shared by the wave fill and the bolt outline, and reset before each use.
     */
    final Path bolt = new Path();
    ValueAnimator move;

    DownloadProgress(MainActivity a, DlCore.Item item) {
        super(a);
        this.a = a;
        this.item = item;
        // Starting both at the current fraction keeps a new bar from animating up from zero.
        target = shown = fraction();
        setContentDescription(UiText.t("Download progress"));
    }

    /**
     * Computed in double and clamped to 0..1. For example, 750 of 1000 gives 0.75, done above
     * total gives 1, and a zero or unknown total gives 0.
     */
    float fraction() {
        return item.total > 0
            ? Math.max(0f, Math.min(1f, (float)((double) item.done.get() / item.total))) : 0f;
    }

    /**
     * Running means status 1 with no stop requested.
     */
    boolean running() { return item.status == 1 && item.stop == 0; }

    boolean motion() {
        return RabexMotion.enabled(a) && !a.motionPaused && !a.lockShowing;
    }

    /** Move the fill to the polled fraction. Snaps instead of animating when
     *  motion is off, and invalidate() is always called so the accessible
     *  percentage stays accurate. */
    void update() {
        // Only this line can set boost, while onDraw can only clear it, so a dropped bolt returns
        // after the next update().
        boost = running() && DlEngine.get(a).transport(0) && DlEngine.get(a).strictNR();
        float fraction = fraction();
        // Only a changed fraction restarts the animation, so polls at an unchanged value leave a
        // running one alone.
        if (fraction != target) {
            target = fraction;
            if (move != null) move.cancel();
            if (motion()) {
                // Starts from the shown value, not the old target, so a poll mid-animation
                // continues from where the bar is.
                move = ValueAnimator.ofFloat(shown, fraction);
                move.setDuration(220);
                move.setInterpolator(new LinearInterpolator());
                move.addUpdateListener(v -> {
                    shown = (float) v.getAnimatedValue();
                    invalidate();
                });
                move.start();
            } else shown = fraction;
        }
        // The percentage truncates, e.g. 0.999 reads 99, so 100 appears only when the fill is
        // complete.
        setContentDescription(item.total > 0
            ? UiText.f("Download progress %s percent", String.valueOf((int) (target * 100)))
            : UiText.t("Download size unknown"));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (boost && (!running() || !DlEngine.get(a).transport(0)
                || !DlEngine.get(a).strictNR())) boost = false;   // drop the bolt once its conditions no longer hold
        // height is the vertical centre line; the track reaches 2 dp each side of it, or 3 dp when
        // boosted.
        float height = getHeight() / 2f, radius = a.dp(boost ? 3f : 2f), width = getWidth();
        p.setColor(a.dark() ? 0xFF33424F : 0xFFE3E6EC);
        canvas.drawRoundRect(0, height - radius, width, height + radius, radius, radius, p);
        float fill = width * shown;
        // Status 3 and status 2 each have a fixed colour; every other status uses the theme
        // accent.
        p.setColor(item.status == 3 ? 0xFF20C978
            : item.status == 2 ? 0xFFFF9900 : FeatureTheme.readableAccent(a, 7));
        // With an unknown total only the empty track is drawn.
        if (item.total > 0) canvas.drawRoundRect(0, height - radius, fill, height + radius, radius, radius, p);
        if (running() && motion() && item.total > 0 && fill > 0) {
            int save = canvas.save();
            canvas.clipRect(0, height - radius, fill, height + radius);
            // Keeps the fill's RGB and replaces its alpha with a fixed partial value, so the wave
            // tints the fill.
            p.setColor((p.getColor() & 0xFFFFFF) | 0x59000000);
            float wave = radius * 0.6f, length = a.dp(18f);
            bolt.reset();
            bolt.moveTo(0, height + radius);
            // Samples the sine every 2 px; each 18 dp span is one full cycle, and phase shifts it
            // sideways so the wave travels.
            for (float x = 0; x <= fill + 2; x += 2) {
                float y = (float)(height - 0.3f * wave
                    + wave * Math.sin(x / length * 6.283f + phase * 6.283f));
                bolt.lineTo(x, y);
            }
            bolt.lineTo(fill, height + radius);
            bolt.close();
            canvas.drawPath(bolt, p);
            canvas.restoreToCount(save);
            // At 0.06 per frame and 50 ms per frame, a cycle takes about 17 frames, roughly 0.83
            // s.
            phase = (phase + 0.06f) % 1f;
            postInvalidateDelayed(50);
        }
        if (boost) {
            // The bolt tip sits at the fill end, or at full width for an unknown total, but never
            // nearer than 28 dp to the left edge, so the shape fits. With width 300 and fill 150
            // the tip is at 150.
            float drawn = item.total > 0 ? fill : width, travel = Math.max(a.dp(28f), Math.min(width, drawn));
            if (motion() && item.total > 0) {
                // With motion the tip sweeps from 28 dp behind that point up to it as phase runs
                // 0..1, still clamped to 28 dp..width.
                travel = Math.max(a.dp(28f), Math.min(width,
                    travel - a.dp(28f) + phase * a.dp(28f)));
            }
            p.setColor(a.dark() ? 0xFF8EEBFF : 0xFF008DA8);
            p.setStrokeWidth(a.dp(2.2f));
            p.setStyle(Paint.Style.STROKE);
            bolt.reset();
            bolt.moveTo(Math.max(0, travel - a.dp(26f)), height);
            bolt.lineTo(Math.max(0, travel - a.dp(18f)), height - a.dp(6f));
            bolt.lineTo(Math.max(0, travel - a.dp(13f)), height + a.dp(5f));
            bolt.lineTo(Math.max(0, travel - a.dp(6f)), height - a.dp(5f));
            bolt.lineTo(travel, height);
            canvas.drawPath(bolt, p);
            p.setStyle(Paint.Style.FILL);
            // When the wave also runs, phase advances by both steps in one frame and two delayed
            // redraws are posted.
            if (motion() && item.total > 0) {
                phase = (phase + 0.08f) % 1f;
                postInvalidateDelayed(50);
            }
        }
        // A running item gets a dot at the fill end, or a short centred dash when the total is
        // unknown.
        if (running()) {
            p.setColor(0xFF00D9FF);
            if (item.total > 0) canvas.drawCircle(fill, height, a.dp(3f), p);
            else {
                p.setColor(0xFF66748F);
                p.setStrokeWidth(a.dp(1f));
                canvas.drawLine(width * 0.42f, height, width * 0.58f, height, p);
            }
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Stops a pending animation so its listener no longer invalidates a detached view.
        if (move != null) move.cancel();
        super.onDetachedFromWindow();
    }
}
