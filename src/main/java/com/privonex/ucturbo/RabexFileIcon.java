/*
 * Draws a square file badge in a View, all on a 54-unit grid scaled to the view's smaller side and
 * centred. The badge is a gradient body, a clipped glossy band, a rim stroke and an inner glint,
 * followed by a glyph built from vector ops. The constructor fixes the kind and night mode, which
 * select entries in the BadgeSpec tables. onDraw rebuilds its shaders only when the scale changes
 * and reuses one Paint, Path and RectF for every step.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Glossy rounded-square file badge drawn on a 54-unit grid from {@link BadgeSpec} colours and
 * glyph data. Static, no animation.
 */
final class RabexFileIcon extends View {
    /**
     * Kind clamped to 0..5 and used as the BadgeSpec column index, so a kind of 9 draws badge 5
     * and -2 draws badge 0.
     */
    private final int k;
    private final boolean night;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private Shader body, gloss;
    private Shader glint;
    /**
     * Scale the cached shaders were built for; -1 forces a build on the first draw.
     */
    private float lastScale = -1f;

    RabexFileIcon(Context context, int kind) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        k = Math.max(0, Math.min(5, kind));
        night = PopupGlass.dark(context);
    }

    /**
     * Replaces the shared path with a single rounded rectangle; the next drawPath uses whatever
     * this set last.
     */
    private void rrect(float left, float top, float right, float bottom, float r) {
        rect.set(left, top, right, bottom);
        path.reset();
        path.addRoundRect(rect, r, r, Path.Direction.CW);
    }

    private void line(Canvas c, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Converts grid units to pixels. For a 108x81 view, s = 1.5, and the translate shifts by
        // (54-40.5, 40.5-40.5) = (13.5, 0) to centre the 81-pixel badge.
        float s = Math.min(getWidth(), getHeight()) / 54f;
        // The view has no size yet, so there is nothing to draw.
        if (s <= 0f) return;
        canvas.save();
        canvas.translate(getWidth() / 2f - 27f * s, getHeight() / 2f - 27f * s);
        // Row index into the BadgeSpec tables: 1 at night, 0 by day.
        int m = night ? 1 : 0;
        rrect(s * 2f, s * 2f, s * 52f, s * 52f, s * 13f);
        paint.setStyle(Paint.Style.FILL);
        // Gradient coordinates are in pixels, so the shaders must be rebuilt whenever the scale
        // changes.
        if (s != lastScale || body == null) {
            lastScale = s;
            int clear = Color.argb(0, 255, 255, 255);
            int glossColor = Color.argb((int) (BadgeSpec.GLOSS[m][k] * 255f), 255, 255, 255);
            body = new LinearGradient(0, s * 2f, 0, s * 52f, BadgeSpec.TOP[m][k], BadgeSpec.BOT[m][k], Shader.TileMode.CLAMP);
            // Glossy top band, clipped to the badge shape when drawn.
            gloss = new LinearGradient(0, s * 4f, 0, s * 22f, new int[]{clear, glossColor, clear}, new float[]{0f, .50f, 1f}, Shader.TileMode.CLAMP);
            // Inner rim glint fading to transparent.
            glint = new LinearGradient(0, 0, 0, s * 18.9f,
                    BadgeSpec.GLINT[m], 0, Shader.TileMode.CLAMP);
        }
        paint.setShader(body);
        canvas.drawPath(path, paint);
        Color.argb(0, 255, 255, 255);
        Color.argb((int) (BadgeSpec.GLOSS[m][k] * 255f), 255, 255, 255);
        paint.setShader(gloss);
        canvas.save();
        // The clip keeps the full-grid gloss rectangle inside the rounded badge; the surrounding
        // save/restore keeps the clip off the rim and glyph.
        canvas.clipPath(path);
        canvas.drawRect(0, 0, s * 54f, s * 54f, paint);
        canvas.restore();
        // Clears the shader so the rim colour set below is not overridden by the body gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(1f * s);
        paint.setColor(BadgeSpec.RIM[m]);
        rrect(s * 2.5f, s * 2.5f, s * 51.5f, s * 51.5f, s * 12.5f);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(0.9f * s);
        paint.setShader(glint);
        rrect(s * 3.5f, s * 3.5f, s * 50.5f, s * 50.5f, s * 11.5f);
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setColor(BadgeSpec.INK[m][k]);
        // Glyph ops: 1 stroked round rect, 2 polyline, 3 filled polygon, 4 filled oval, else a line.
        for (float[] p : BadgeSpec.GLYPH[k]) {
            // p[0] selects the op; the remaining values are grid coordinates, radii or stroke
            // widths, multiplied by s when drawn.
            int op = (int) p[0];
            if (op == 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(p[6] * s);
                rrect(p[1] * s, p[2] * s, p[3] * s, p[4] * s, p[5] * s);
                canvas.drawPath(path, paint);
            } else if (op == 2) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(p[1] * s);
                path.reset();
                path.moveTo(p[2] * s, p[3] * s);
                // Points follow as x,y pairs from index 4; the i + 1 bound drops a trailing
                // unpaired value.
                for (int i = 4; i + 1 < p.length; i += 2) path.lineTo(p[i] * s, p[i + 1] * s);
                canvas.drawPath(path, paint);
            } else if (op == 3) {
                paint.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(p[1] * s, p[2] * s);
                for (int i = 3; i + 1 < p.length; i += 2) path.lineTo(p[i] * s, p[i + 1] * s);
                path.close();
                canvas.drawPath(path, paint);
            } else if (op == 4) {
                paint.setStyle(Paint.Style.FILL);
                rect.set(p[1] * s, p[2] * s, p[3] * s, p[4] * s);
                canvas.drawOval(rect, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(p[1] * s);
                line(canvas, p[2] * s, p[3] * s, p[4] * s, p[5] * s);
            }
        }
        canvas.restore();
    }
}
