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
 * The glass surface of a download card: a translucent tint (Card452's GLASS colours), a soft sheen
 * over its top half, and a hairline edge, all inside the rounded outline.
 */
final class RabexGlass extends Drawable {
    final boolean dark;
    final float radius;
    final int stroke;
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF box = new RectF();
    int sheenTop = Integer.MIN_VALUE, sheenBottom;

    RabexGlass(boolean dark, float radius, int stroke) {
        this.dark = dark;
        this.radius = radius;
        this.stroke = Math.max(1, stroke);
        fill.setColor(dark ? Card452.GLASS_DARK : Card452.GLASS_LIGHT);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(this.stroke);
        edge.setColor(dark ? 0x38FFFFFF : 0x240B2A4A);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.width() <= 0 || b.height() <= 0) return;
        box.set(b);
        canvas.drawRoundRect(box, radius, radius, fill);
        // The sheen shader is rebuilt only when the card's height changes.
        if (sheenTop != b.top || sheenBottom != b.bottom) {
            sheenTop = b.top;
            sheenBottom = b.bottom;
            sheen.setShader(new LinearGradient(0, b.top, 0, b.top + b.height() / 2f,
                    dark ? 0x14FFFFFF : 0x33FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        }
        canvas.drawRoundRect(box, radius, radius, sheen);
        // The edge is inset by half its width so the whole line stays inside the bounds.
        float half = stroke / 2f;
        box.inset(half, half);
        canvas.drawRoundRect(box, Math.max(0, radius - half), Math.max(0, radius - half), edge);
    }

    @Override public void setAlpha(int alpha) {}

    @Override public void setColorFilter(ColorFilter filter) {}

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
