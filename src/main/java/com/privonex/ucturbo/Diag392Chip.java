/*
 * Builds a custom-drawn round chip: a filled disc, an outline ring and a centered "392" label, all
 * sized from s. Tapping runs the supplied listener, and the content description gives the chip a
 * spoken label.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/** Round "392" chip that saves render diagnostics when tapped. */
final class Diag392Chip {
    static View make(Activity a, int s, View.OnClickListener click) {
        View v = new View(a) {
            private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                fill.setColor(0xFF283C50);
                ring.setColor(0xFF78B4FF);
                ring.setStyle(Paint.Style.STROKE);
                // Stroke and text scale with s; for example, s 100 gives a 3.6 px ring and 17 px
                // text.
                ring.setStrokeWidth(s * 0.036f);
                text.setColor(0xFFB4DCFF);
                text.setTextSize(s * 0.17f);
                text.setTextAlign(Paint.Align.CENTER);
                text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
            @Override protected void onDraw(Canvas c) {
                // The radius comes from the smaller side. The disc is inset by the full stroke,
                // and the ring is centered half a stroke in, so its outer edge stays inside the
                // view and covers the disc's edge.
                float r = Math.min(getWidth(), getHeight()) / 2f;
                c.drawCircle(getWidth() / 2f, getHeight() / 2f, r - ring.getStrokeWidth(), fill);
                c.drawCircle(getWidth() / 2f, getHeight() / 2f, r - ring.getStrokeWidth() / 2f, ring);
                // Shifting the baseline by half of descent plus ascent centers the glyphs
                // vertically on the midpoint.
                c.drawText("392", getWidth() / 2f, getHeight() / 2f - (text.descent() + text.ascent()) / 2f, text);
            }
        };
        v.setContentDescription(UiText.t("Save render diagnostics (statistics only)"));
        v.setOnClickListener(click);
        return v;
    }
}
