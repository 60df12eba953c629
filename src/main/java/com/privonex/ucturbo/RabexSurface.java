/*
 * Paints a drawable's whole bounds with a top-to-bottom two-colour gradient, its colour pair fixed
 * by the dark flag given at construction.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** The app's plain surface: a calm vertical gradient, graphite when dark, pale blue when light. */
final class RabexSurface extends Drawable {
    final boolean dark;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    RabexSurface(boolean dark) { this.dark = dark; }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The shader is made anew on each draw from the current top and bottom, so the gradient
        // always spans the bounds exactly, however they change.
        paint.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                dark ? 0xFF17212E : 0xFFF7FAFE, dark ? 0xFF0E1724 : 0xFFE9F1FA, Shader.TileMode.CLAMP));
        canvas.drawRect(b, paint);
    }

    /**
     * Alpha and colour filter go onto the shared paint, so they take effect from the next draw.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
