package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A pill with a solid fill, the shared gloss overlay, an optional top highlight
 * (depending on Gloss.mode) and a horizontal c1 -> c2 gradient stroke.
 */
public class GradPill extends Drawable {
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Gloss.Over gloss = new Gloss.Over(0, null);
    final RectF rect = new RectF();
    final RectF shine = new RectF();
    Shader strokeSh, shineSh;
    int c1, c2;
    /**
     * Starts empty, and lastMode starts at -1, so the first draw builds both shaders unless
     * Gloss.mode is itself -1 and the bounds are empty.
     */
    final Rect lastB = new Rect();
    int lastMode = -1, lastC1, lastC2;
    float stroke;

    public GradPill(int solid, float strokePx, int c1, int c2) {
        this.fillPaint.setColor(solid);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(strokePx);
        this.stroke = strokePx;
        this.c1 = c1;
        this.c2 = c2;
    }

    public void colors(int a, int b) { this.c1 = a; this.c2 = b; invalidateSelf(); }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Half the stroke width: a stroke is centred on its path, so insetting by half keeps it
        // inside the bounds. A 4px stroke insets the pill by 2px on each side.
        float s = stroke / 2f;
        int mode = Gloss.mode;
        // Shaders are rebuilt only when the bounds, the gloss mode or either colour changes;
        // otherwise the cached ones are reused.
        if (!b.equals(lastB) || mode != lastMode || c1 != lastC1 || c2 != lastC2) {
            lastB.set(b); lastMode = mode; lastC1 = c1; lastC2 = c2;
            rect.set(b.left + s, b.top + s, b.right - s, b.bottom - s);
            // Highlight: a small glossy pill near the TOP, fading to transparent
            // by mid-button, never bright at the bottom edge whatever the colour.
            float hi = Math.max(stroke + Gloss.d * 2f, 4f);
            // Each side is inset by 35% of the pill height. For a 40px-high rect that is 14px per
            // side, and the shine ends 18.4px below the rect top.
            shine.set(rect.left + rect.height() * 0.35f, rect.top + hi,
                      rect.right - rect.height() * 0.35f, rect.top + rect.height() * 0.46f);
            // Mode 0 has no shine. Mode 1 starts at alpha 0xB0, any other mode at 0x4C, and every
            // mode fades to fully transparent.
            shineSh = (mode == 0) ? null : new LinearGradient(0, shine.top, 0, shine.bottom,
                    mode == 1 ? 0xB0FFFFFF : 0x4CFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            // This spans the full bounds, not the inset rect, so c1 and c2 sit exactly at the
            // outer edges.
            strokeSh = new LinearGradient(b.left, 0, b.right, 0, c1, c2, Shader.TileMode.CLAMP);
        }
        float r = rect.height() / 2f;
        // The fill is solid; the c1 -> c2 gradient lives only in the stroke.
        canvas.drawRoundRect(rect, r, r, fillPaint);
        // Order matters: fill, then gloss, then shine, with the stroke last so nothing paints over
        // the border.
        gloss.r = r; gloss.setBounds(b); gloss.draw(canvas);
        if (mode != 0 && shineSh != null) {
            shinePaint.setShader(shineSh);
            canvas.drawRoundRect(shine, shine.height() / 2f, shine.height() / 2f, shinePaint);
            shinePaint.setShader(null);
        }
        strokePaint.setShader(strokeSh);
        canvas.drawRoundRect(rect, r, r, strokePaint);
    }
    /**
     * Alpha and colour filters are ignored, so the drawable always reports itself as translucent.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
