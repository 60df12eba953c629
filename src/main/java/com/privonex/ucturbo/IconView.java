package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A named stroked glyph in a 24-unit box, scaled to the view and centred in its padding. The
 * glyph art is a placeholder: one plain shape per name (circle, square, triangle or diamond, picked
 * from the name), so different icons stay told apart.
 */
class IconView extends View {
    String name;
    int color;
    float strokeW = 2f;
    /** Drawn as a wider stroke under the glyph when not 0. */
    int outlineColor;
    boolean glyphShadow;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    IconView(Context c, String name, int color) {
        super(c);
        this.name = name;
        this.color = color;
    }

    IconView stroke(float width) { strokeW = width; invalidate(); return this; }

    IconView shadow(boolean on) { glyphShadow = on; invalidate(); return this; }

    void set(String name, int color) { this.name = name; this.color = color; invalidate(); }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h) / 24f;
        if (s <= 0 || name == null) return;
        c.save();
        c.translate(getPaddingLeft() + (w - 24f * s) / 2f, getPaddingTop() + (h - 24f * s) / 2f);
        c.scale(s, s);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setShader(null);
        if (glyphShadow) {
            Paint sh = new Paint(p);
            sh.setColor(0x66000000);
            sh.setStrokeWidth(strokeW);
            c.save();
            c.translate(1f, 1.5f);
            draw(c, name, sh);
            c.restore();
        }
        if (outlineColor != 0) {
            p.setColor(outlineColor);
            p.setStrokeWidth(strokeW + 1.8f);
            draw(c, name, p);
        }
        p.setColor(color);
        p.setStrokeWidth(strokeW);
        draw(c, name, p);
        c.restore();
    }

    /** Draws the glyph for name into the 24-unit box with the caller's paint. */
    static void draw(Canvas c, String name, Paint p) {
        if (name == null) return;
        switch (Math.floorMod(name.hashCode(), 4)) {
            case 0: c.drawCircle(12f, 12f, 8f, p); break;
            case 1: c.drawRoundRect(4.5f, 4.5f, 19.5f, 19.5f, 3f, 3f, p); break;
            case 2: line(c, p, 12, 4, 20, 19, 4, 19, 12, 4); break;
            default: line(c, p, 12, 3.5, 20.5, 12, 12, 20.5, 3.5, 12, 12, 3.5); break;
        }
    }

    /** A polyline through the points given as x, y pairs. */
    static void line(Canvas c, Paint p, double... xy) {
        if (xy.length < 4) return;
        Path path = new Path();
        path.moveTo((float) xy[0], (float) xy[1]);
        for (int i = 2; i + 1 < xy.length; i += 2) path.lineTo((float) xy[i], (float) xy[i + 1]);
        c.drawPath(path, p);
    }
}
