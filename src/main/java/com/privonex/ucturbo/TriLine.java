/*
 * A thin horizontal progress bar that eases a drawn percentage toward a target on each frame.
 * loading and setProgress set the target p, and onDraw advances the drawn value shown by elapsed
 * time, reposting itself while the value is still moving or Fs451.barVis returns true. Fs451 keeps
 * per-view state that decides whether a new load restarts from zero. RabexMotion.level picks the
 * easing speed, and level 0 snaps straight to the target.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public class TriLine extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    long full451;
    long hold451;
    long seen451;
    int p = 100;
    boolean loading = false;
    float shown = 100f;
    float alpha = 1f;
    long last;

    public TriLine(Context c) { super(c); }

    public void loading(boolean v) {
        // A fresh load restarts the bar at zero only when Fs451 is not already holding it;
        // otherwise the current width is kept and only the target drops back to 8.
        if (v && !loading && !Fs451.barHeld(this)) {
            shown = 0f;
            p = 8;
        } else if (v && !loading) {
            p = 8;
        }
        Fs451.barMark(this, v);
        loading = v;
        // Stopping sets the target to 100, so onDraw runs the bar to full and then stops
        // redrawing.
        if (!v) p = 100;
        last = System.nanoTime();
        postInvalidateOnAnimation();
    }

    public void setProgress(int pct) {
        // While loading, progress only moves forward, so a late lower value cannot shrink the bar;
        // when idle any value is taken.
        if (pct > p || !loading) p = pct;
        postInvalidateOnAnimation();
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w == 0) return;

        boolean hold = Fs451.barVis(this);
        long now = System.nanoTime();
        // Elapsed time is capped at 0.05 seconds so a long gap between frames cannot make the bar
        // jump.
        float dt = Math.min(0.05f, (now - last) / 1e9f);
        last = now;

        float target = hold ? Math.min(p, 92) : 100;
        if (hold && p < 90) {
            // Below 90, the target creeps one point past the shown value so the bar keeps crawling
            // when p stalls, but it never goes above 90 this way.
            target = Math.max(target, Math.min(90, shown + 1f));
        }

        int level = RabexMotion.level(getContext(), "dlbar");
        if (level == 0) {
            shown = target;
            if (!hold) shown = 100f;
        }

        float approach = level == 1 ? 6f : level == 3 ? 2.5f : 4f;
        float floor = level == 1 ? 25f : level == 3 ? 12f : 18f;
        float fall = level == 1 ? 300f : level == 3 ? 160f : 220f;
        boolean moving = false;

        if (hold) {
            if (shown < target) {
                // Moves by the larger of a fixed floor rate and a proportional step; at the
                // default level with shown 20, target 60 and dt 0.016 that is max(0.29, 2.56),
                // giving 22.56.
                shown = Math.min(target, shown + Math.max(floor * dt, (target - shown) * approach * dt));
                moving = true;
            }
            if (p >= 92 || shown < 90f) moving = true;
            if (shown >= 90f && p < 92) moving = true;
        } else if (shown < 100f) {
            shown = Math.min(100f, shown + fall * dt);
            moving = true;
        }

        // When Ui452r4.draw returns true it has drawn this frame, and the default gradient drawing
        // below is skipped.
        if (Ui452r4.draw(this, c, w, h, shown, hold, moving)) return;

        int[] ac = {0xFF168BE9, 0xFF31B5EA, 0xFF168BE9, 0x00168BE9};
        paint.setShader(new LinearGradient(0, 0, w, 0, ac, new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP));

        // Once the bar is finished and not held, it is drawn solid at full width and no further
        // frame is posted.
        if (!hold && shown >= 100f) {
            paint.setAlpha(255);
            c.drawRect(0, 0, w, h, paint);
            return;
        }

        paint.setAlpha(60);
        c.drawRect(0, 0, w, h, paint);
        paint.setAlpha(255);
        // The filled part is at least 3 percent wide so a just-started bar stays visible.
        c.drawRect(0, 0, w * Math.max(3f, shown) / 100f, h, paint);

        if (moving || hold) postInvalidateOnAnimation();
    }
}
