/*
 * Draws the background of one download row: a glass panel, a gradient fill whose width follows the
 * item's done/total ratio and whose colour follows its status, a thin line at the fill's end, and
 * an optional selection outline. While the item is running and its host view is truly on screen,
 * draw advances a sheen phase from elapsed time and asks the host to redraw 125 ms later, so the
 * animation sustains itself and stops once any check fails. bind must be called first for motion
 * to happen.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Glass progress background for a download row. A moving sheen is drawn only while the row
 * is running and visible; otherwise it is a static tint.
 */
final class DownloadCardWash extends Drawable {

    final MainActivity activity;
    final DlCore.Item item;
    final boolean selected;
    final RabexGlass glass;
    /**
     * One paint serves every layer, so each step clears its shader or restores its style before
     * the next step uses it.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Rect visible = new Rect();
    /**
     * Reused within one draw, first for the rounded clip and then for the sheen outline.
     */
    final Path clip = new Path();
    final RectF tmpRect = new RectF();
    View host;
    /**
     * Sheen position in [0, 1); lastMotion is 0 when the previous frame was not animating, so the
     * first animating frame only records the time.
     */
    float phase;
    long lastMotion;

    DownloadCardWash(MainActivity activity, DlCore.Item item, boolean selected) {
        this.activity = activity;
        this.item = item;
        this.selected = selected;
        // Corner radius 16 dp, matching the clip below; the stroke width never drops below 1.
        this.glass = new RabexGlass(activity.dark(), activity.dp(16f),
                Math.max(1, activity.dp(0.7f)));
    }

    void bind(View host) {
        this.host = host;
    }

    /**
     * Example: done 250 of total 1000 gives 0.25; a total of zero or less gives 0, and ratios
     * outside 0..1 are clamped.
     */
    float fraction() {
        if (item.total <= 0) return 0f;
        double v = item.done.get() / (double) item.total;
        return Math.max(0f, Math.min(1f, (float) v));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        glass.setBounds(b);
        glass.draw(canvas);

        int save = canvas.save();
        clip.reset();
        tmpRect.set(b);
        clip.addRoundRect(tmpRect, activity.dp(16f), activity.dp(16f), Path.Direction.CW);
        canvas.clipPath(clip);

        float progress = fraction();
        float right = b.left + b.width() * progress;
        if (item.total > 0 && right > b.left) {
            int base = item.status == 4 ? 0xE34D63
                    : item.status == 2 ? 0xFFAB26
                    : item.status == 3 ? 0x24C982
                    : 0x0088FF;
            // Alpha runs from 24 at no progress to 84 when complete; at 0.25 it is 24 + 15 = 39.
            int alpha = 24 + Math.round(progress * 60);
            // The end point is kept at least 1 px right of the start so the gradient never has
            // zero length.
            paint.setShader(new LinearGradient(b.left, b.top,
                    Math.max(b.left + 1, right), b.top,
                    new int[]{(0x0C << 24) | base, (alpha << 24) | base},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(b.left, b.top, right, b.bottom, paint);
            paint.setShader(null);

            boolean moving = item.status == 1 && item.stop == 0 && host != null
                    && host.isAttachedToWindow() && host.isShown() && host.hasWindowFocus()
                    && host.getWindowVisibility() == View.VISIBLE
                    && host.getLocalVisibleRect(visible)
                    && RabexMotion.enabled(activity) && !activity.motionPaused
                    && !activity.lockShowing;
            long now = SystemClock.uptimeMillis();
            if (moving) {
                if (lastMotion > 0L) {
                    // Elapsed time is clamped to 0..250 ms and a full sweep takes 12000 ms, so a
                    // 125 ms frame adds about 0.0104 and a long stall cannot make the sheen jump.
                    phase = (phase + Math.min(250L, Math.max(0L, now - lastMotion))
                            / 12000f) % 1f;
                }
                lastMotion = now;
            } else {
                lastMotion = 0L;
            }

            if (moving) {
                int fillSave = canvas.save();
                canvas.clipRect(b.left, b.top, right, b.bottom);
                // Width is 18% of the filled width, held between 18 and 34 dp; travel adds one
                // width on each side so the band starts and ends fully outside the fill.
                float wash = Math.max(activity.dp(18f), Math.min(activity.dp(34f),
                        (right - b.left) * 0.18f));
                float travel = (right - b.left) + 2f * wash;
                float x = b.left - wash + travel * phase;
                paint.setShader(new LinearGradient(x, b.top, x + wash, b.top,
                        new int[]{0, activity.dark() ? 0x387DEBFF : 0x30FFFFFF, 0},
                        new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
                clip.reset();
                clip.moveTo(x + .35f * wash, b.top);
                clip.lineTo(x + wash, b.top);
                clip.lineTo(x + .65f * wash, b.bottom);
                clip.lineTo(x, b.bottom);
                clip.close();
                canvas.drawPath(clip, paint);
                paint.setShader(null);
                canvas.restoreToCount(fillSave);
                // Only the animating branch schedules another frame, so motion ends once any check
                // above fails.
                host.postInvalidateDelayed(125L);
            }

            paint.setColor(activity.dark() ? 0xAA7DEBFF : 0x880066B8);
            canvas.drawRect(right - activity.dp(1f), b.top, right, b.bottom, paint);
        }
        canvas.restoreToCount(save);

        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(activity.dp(2f));
            paint.setColor(FeatureTheme.readableAccent(activity, 7));
            // tmpRect still holds the bounds set before the clip; insetting by 1 dp keeps the 2 dp
            // stroke inside them, and the outline comes after the restore so it is not clipped.
            tmpRect.inset(activity.dp(1f), activity.dp(1f));
            canvas.drawRoundRect(tmpRect, activity.dp(16f), activity.dp(16f), paint);
            // Reset to fill because the next draw reuses this paint for the filled rectangles.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void setAlpha(int a) {
    }

    @Override
    public void setColorFilter(ColorFilter c) {
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the fills and sheen use partial alpha over whatever lies
        // behind.
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
