/*
 * Paints the mini player's surface as a solid fill with a thin line across its top edge. Light or
 * dark colours are chosen once, in the constructor, from PopupGlass.dark, so a theme change needs
 * a new drawable.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** The mini player's surface: the page's card colour with a hairline on top. */
final class HeroMiniFinish extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean dark;
    final float line;

    HeroMiniFinish(Context c) {
        dark = PopupGlass.dark(c);
        // The line is one dp thick but never thinner than one pixel.
        line = Math.max(1f, c.getResources().getDisplayMetrics().density);
    }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        // Nothing is drawn at zero or negative height.
        if (b.height() <= 0) return;
        paint.setColor(dark ? 0xFF121D27 : 0xFFFFFFFF);
        c.drawRect(b, paint);
        paint.setColor(dark ? 0xFF2C3E4E : 0xFFDCE8F0);
        c.drawRect(b.left, b.top, b.right, b.top + line, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
