package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.AnimationUtils;
import android.view.View;

/**
 * The VPN page's round logo: a shield in a disc filled with liquid. Off, the liquid sits low and
 * red; connecting or turning off, it moves in gold waves; on, it stands high and green. A change
 * of state moves the level smoothly unless motion is reduced.
 */
final class VpnLiquidView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int face = 0xffffffff, rim = 0xffe0e6f0;
    private boolean still;
    private int state = -1;
    private float level, target, phase;
    private long lastFrame;

    VpnLiquidView(Context c) {
        super(c);
        setClickable(true);
        setFocusable(true);
    }

    /** The disc's face and rim colours; reduced motion shows each state at once, without waves. */
    void palette(int face, int rim, boolean reduceMotion) {
        this.face = face;
        this.rim = rim;
        still = reduceMotion;
        invalidate();
    }

    /** 0 off, 1 connecting, 2 on, 3 turning off. The first state (or no animation) is shown at once. */
    void setState(int s, boolean animate) {
        target = s == Vpn439.ON ? 0.74f : s == Vpn439.CONNECTING ? 0.5f : s == Vpn439.STOPPING ? 0.34f : 0.2f;
        if (state < 0 || !animate || still) level = target;
        state = s;
        lastFrame = 0;
        invalidate();
    }

    int color() {
        return state == Vpn439.ON ? 0xff2ed97f : state == Vpn439.OFF || state < 0 ? 0xffff5c6c : 0xffe8b84b;
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f - 2 * density;
        if (r <= 0) return;
        long now = AnimationUtils.currentAnimationTimeMillis();
        float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // The level eases towards its target; waves run only while the state is busy.
        boolean busy = state == Vpn439.CONNECTING || state == Vpn439.STOPPING;
        if (!still) {
            level += (target - level) * Math.min(1f, dt * 4f);
            if (Math.abs(target - level) < 0.002f) level = target;
            phase += dt * (busy ? 5f : 1.2f);
        }
        int col = color();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(face);
        c.drawCircle(cx, cy, r, paint);

        c.save();
        path.reset();
        path.addCircle(cx, cy, r - 3 * density, Path.Direction.CW);
        c.clipPath(path);
        float amp = still ? 0 : r * (busy ? 0.06f : 0.025f);
        float top = cy + r - 2 * r * level;
        for (int layer = 0; layer < 2; layer++) {
            path.reset();
            path.moveTo(cx - r, cy + r);
            for (int i = 0; i <= 24; i++) {
                float x = cx - r + 2 * r * i / 24f;
                double wave = Math.sin(i / 24.0 * Math.PI * 2 + phase + layer * 1.7);
                path.lineTo(x, top + amp * (float) wave + layer * 3 * density);
            }
            path.lineTo(cx + r, cy + r);
            path.close();
            paint.setColor(FeatureTheme.withAlpha(col, layer == 0 ? 0x55 : 0x99));
            c.drawPath(path, paint);
        }
        c.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(rim);
        c.drawCircle(cx, cy, r, paint);

        // The shield in the middle, outlined in the state's colour.
        float s = r * 0.42f;
        path.reset();
        path.moveTo(cx, cy - s);
        path.lineTo(cx + s * 0.8f, cy - s * 0.62f);
        path.quadTo(cx + s * 0.8f, cy + s * 0.55f, cx, cy + s);
        path.quadTo(cx - s * 0.8f, cy + s * 0.55f, cx - s * 0.8f, cy - s * 0.62f);
        path.close();
        // Filled with the face colour so the shield stands clear of the liquid behind it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(face);
        c.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.2f * density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(col);
        c.drawPath(path, paint);
        if (state == Vpn439.ON) {
            path.reset();
            path.moveTo(cx - s * 0.34f, cy);
            path.lineTo(cx - s * 0.06f, cy + s * 0.28f);
            path.lineTo(cx + s * 0.38f, cy - s * 0.24f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            c.drawPath(path, paint);
        }

        if (!still && (busy || level != target)) postInvalidateOnAnimation();
    }
}
