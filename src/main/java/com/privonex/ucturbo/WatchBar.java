/*
 * Draws a rounded track in a faint tint of the accent colour, with a solid accent fill on top
 * whose width follows progress out of 1000. setProgress clamps the value and redraws only when it
 * changes, and onDraw reads the stored value on each pass.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A thin watched-so-far bar under a media row: progress 0..1000 in the accent colour. */
final class WatchBar extends View {
    final int accent;
    int progress;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    WatchBar(Context c, int accent) {
        super(c);
        this.accent = accent;
        // The bar only repeats progress shown elsewhere, so screen readers skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    int getProgress() { return progress; }

    void setProgress(int value) {
        // Out-of-range input is clamped, not refused: setProgress(1500) stores 1000 and
        // setProgress(-5) stores 0.
        int v = Math.max(0, Math.min(1000, value));
        // An unchanged value returns before invalidate(), so repeated updates with the same
        // position cause no redraw.
        if (v == progress) return;
        progress = v;
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // The full-width track uses the accent at alpha 0x33, so the unwatched part shows as a
        // faint strip of the same colour.
        paint.setColor(FeatureTheme.withAlpha(accent, 0x33));
        c.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
        paint.setColor(accent);
        // The 1000f divisor forces float maths: a 200 px wide bar at progress 250 fills 50 px. The
        // h/2 corner radius gives both bars round ends.
        c.drawRoundRect(0, 0, w * progress / 1000f, h, h / 2, h / 2, paint);
    }
}
