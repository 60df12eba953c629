/*
 * Draws seven daily counts as rounded bars scaled to the largest value, each with its count above
 * and its day label below. The seventh bar is the current day, drawn in the accent (or cyan) with
 * bold ink text. palette, accent and setData each change state and then request a redraw.
 */
package com.privonex.ucturbo;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Seven-day bar chart, drawn with the theme's ink and accent; the last bar is highlighted. */
final class WeekBarsView extends View {
    private static final int BLUE = 0xFF0878FF;
    private static final int CYAN = 0xFF00D9FF;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF r = new RectF();
    private long[] vals = new long[7];
    private String[] days = new String[]{"", "", "", "", "", "", ""};
    private int ink = 0xFF101A28, mut = 0xFF5F6E87;
    private int loBar, hiBar = CYAN;

    WeekBarsView(Context c) {
        super(c);
        tp.setTextAlign(Paint.Align.CENTER);
    }

    void palette(int inkColor, int mutedColor) {
        ink = inkColor;
        mut = mutedColor;
        invalidate();
    }

    void accent(int a) {
        hiBar = a;
        // Keeps the accent's RGB and sets alpha to 0x99, so the other days show the accent at
        // about 60% opacity.
        loBar = (a & 0x00FFFFFF) | 0x99000000;
        invalidate();
    }

    void setData(long[] v, String[] d) {
        // Arrays of any other length are ignored so onDraw can always index 0 to 6; cloning keeps
        // later caller edits out.
        if (v != null && v.length == 7) vals = v.clone();
        if (d != null && d.length == 7) days = d.clone();
        invalidate();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int w, int h) {
        setMeasuredDimension(MeasureSpec.getSize(w), MeasureSpec.makeMeasureSpec((int) dp(150), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        // Starting at 1 means an all-zero week divides by one, not zero.
        long max = 1;
        for (long v : vals) max = Math.max(max, v);
        // Each day gets a seventh of the width; its bar fills 52% of that band and stands on a
        // baseline 20 dp above the bottom, leaving room for the day label.
        float band = w / 7f, bw = band * 0.52f, base = h - dp(20);
        for (int i = 0; i < 7; i++) {
            boolean today = i == 6;
            // Height is the value's share of the maximum times the view height minus 56 dp, with
            // at least 2 dp; e.g. value 5 of max 10 in a 300 px view at density 1 gives 122 px.
            float bh = Math.max(dp(2), (vals[i] / (float) max) * (h - dp(56)));
            float cx = i * band + band / 2f;
            r.set(cx - bw / 2f, base - bh, cx + bw / 2f, base);
            // without an accent the default blue/cyan colours are used
            p.setColor(loBar == 0 ? (today ? CYAN : lerp(BLUE, CYAN, 0.35f)) : today ? hiBar : loBar);
            cv.drawRoundRect(r, dp(3), dp(3), p);
            tp.setTextSize(dp(10));
            tp.setFakeBoldText(today);
            tp.setColor(today ? ink : mut);
            cv.drawText(String.valueOf(vals[i]), cx, base - bh - dp(5), tp);
            tp.setTextSize(dp(10));
            tp.setFakeBoldText(false);
            tp.setColor(mut);
            cv.drawText(days[i], cx, h - dp(5), tp);
        }
    }

    static int lerp(int a, int b, float t) {
        return (int) new ArgbEvaluator().evaluate(t, a, b);
    }
}
