/*
 * Draws a fixed speedometer picture: a gradient arc, a needle and a hub. Every size and position
 * is a fraction of the view's width and height, so the drawing scales with the view. It never
 * shows a live value.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.View;

final class SpeedGauge extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    SpeedGauge(MainActivity c) {
        super(c);
        setContentDescription(UiText.t("Total speed gauge"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width * 0.13f);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The first and last colours are the same, so the sweep closes without a visible seam
        // where 360 degrees meets 0.
        p.setShader(new SweepGradient(width / 2f, height * 0.60f, new int[]{0xFF14BC76, 0xFF12BCEE, 0xFF1466E6, 0xFFE77A88, 0xFFFFAE19, 0xFF14BC76}, null));
        // The arc starts at 155 degrees and runs 230 degrees clockwise, ending at 25 degrees, so
        // the gap sits at the bottom.
        canvas.drawArc(width * 0.12f, height * 0.16f, width * 0.88f, height * 0.92f, 155f, 230f, false, p);
        // The shader is cleared so that the needle and hub use the solid colour set next.
        p.setShader(null);
        p.setColor(0xFF1595E3);
        p.setStrokeWidth(width * 0.09f);
        float cx = width * 0.50f;
        float cy = height * 0.59f;
        canvas.drawLine(cx, cy, width * 0.66f, height * 0.39f, p);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, width * 0.065f, p);
    }
}
