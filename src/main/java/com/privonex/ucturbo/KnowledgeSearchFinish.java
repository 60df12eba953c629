package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The pill behind a settings search bar: a soft filled field with a hairline rim. Settings451
 * finds the search bar of the settings page by this background.
 */
final class KnowledgeSearchFinish extends Drawable {
    final boolean dark;
    final float radius;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF rect = new RectF();

    KnowledgeSearchFinish(boolean dark, float radius) {
        this.dark = dark;
        this.radius = radius * ThemeStudio.cornerK;
    }

    @Override public void draw(Canvas canvas) {
        rect.set(getBounds());
        float stroke = Math.max(1f, rect.height() / 48f);
        // The pill never rounds past half its height.
        float r = Math.min(radius, rect.height() / 2f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dark ? 0xFF1B2A3A : 0xFFF1F6FC);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(dark ? 0x3380C8FF : 0x2E17406E);
        rect.inset(stroke / 2f, stroke / 2f);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
