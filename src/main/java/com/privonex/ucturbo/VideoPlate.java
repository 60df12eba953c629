/*
 * Draws its bounds as a filled rectangle, then a translucent white play triangle centred on them.
 * The one shared paint takes the colour filter and is recoloured for each shape on every draw.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** The stand-in picture of a video without a thumbnail: a dark plate with a play mark. */
final class VideoPlate extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean dark;

    /**
     * The theme is read only here, into a final field, so a plate made in one theme keeps its
     * colour after the theme changes.
     */
    VideoPlate(Context c) { dark = PopupGlass.dark(c); }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        paint.setColor(dark ? 0xFF0A121E : 0xFF24384C);
        c.drawRect(b, paint);
        // The triangle scales with the shorter side: bounds of 200 by 100 give s = 36, so it runs
        // from cx - 14.4 to cx + 18 across and 18 above and below the centre.
        float s = Math.min(b.width(), b.height()) * 0.36f, cx = b.exactCenterX(), cy = b.exactCenterY();
        Path play = new Path();
        play.moveTo(cx - s * 0.4f, cy - s * 0.5f);
        play.lineTo(cx + s * 0.5f, cy);
        play.lineTo(cx - s * 0.4f, cy + s * 0.5f);
        play.close();
        paint.setColor(0xCCFFFFFF);
        c.drawPath(play, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
