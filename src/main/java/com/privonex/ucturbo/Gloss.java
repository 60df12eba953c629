package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * The shared gloss: a soft light over the top half of glossy surfaces. mode 0 draws none, 1 the
 * strong light, any other value the soft one; d, sw and sh cache the display density and size.
 */
final class Gloss {
    private Gloss() {}

    static int mode;
    static float d = 1f;
    static int sw, sh;

    /** Marks a background drawn with the gloss, so screens that strip patterns can find it. */
    interface Marked {}

    /** The gloss light over a rounded shape of corner radius r, or over the given path. */
    static final class Over extends Drawable implements Marked {
        float r;
        final int tint;
        final Path shape;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF box = new RectF();

        Over(int tint, Path shape) {
            this.tint = tint;
            this.shape = shape;
        }

        @Override public void draw(Canvas canvas) {
            if (mode == 0) return;
            Rect b = getBounds();
            if (b.isEmpty()) return;
            int top = (mode == 1 ? 0x38 : 0x1C) << 24 | (tint == 0 ? 0xFFFFFF : tint & 0xFFFFFF);
            paint.setShader(new LinearGradient(0, b.top, 0, b.top + b.height() * 0.5f,
                    top, top & 0xFFFFFF, Shader.TileMode.CLAMP));
            if (shape != null) canvas.drawPath(shape, paint);
            else {
                box.set(b);
                canvas.drawRoundRect(box, r, r, paint);
            }
            paint.setShader(null);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Redraws every glossy background in a view tree, for example after the mode changed. */
    static void walk(View v) {
        if (v == null) return;
        Drawable bg = v.getBackground();
        if (bg instanceof Marked || bg instanceof GradPill) bg.invalidateSelf();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i));
        }
    }
}
