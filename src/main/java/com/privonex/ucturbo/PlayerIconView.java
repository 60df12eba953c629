/*
 * Draws a 24-unit stroked player glyph and, when its state key changes, animates for 200 ms from
 * the old glyph and color to the new one. state() saves the outgoing name and color, swaps in the
 * new ones and drives progress from 0 to 1. While progress is below 1, onDraw stacks two layers:
 * the old glyph fades out while turning toward -16 degrees, and the new one fades in from +16
 * degrees. finishMotion, which also runs on detach, stops any transition and shows the settled
 * glyph.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

/** Icon view that rotates and cross-fades between player glyphs when its state changes. */
final class PlayerIconView extends IconView {
    /**
     * 1 means settled, and onDraw then draws only the current glyph; values below 1 mean a
     * cross-fade is running.
     */
    float progress = 1f;
    /**
     * Null until the first state() call, so that first call never animates.
     */
    String stateKey;
    String previousName;
    int previousColor;
    ValueAnimator transition;

    PlayerIconView(Context c, String name, int color) {
        super(c, name, color);
    }

    /**
     * A call with the current key is ignored even if newName or newColor differ. Animation also
     * needs the view to be attached and RabexMotion.enabled to be true.
     */
    void state(String key, String newName, int newColor) {
        if (key.equals(stateKey)) return;
        boolean animate = stateKey != null && isAttachedToWindow()
                && RabexMotion.enabled(getContext());
        stateKey = key;
        // A transition cut short is not finished first, so the new fade starts from the
        // interrupted target glyph rather than from what was on screen.
        if (transition != null) { transition.cancel(); transition = null; }
        previousName = name;
        previousColor = color;
        name = newName;
        color = newColor;
        // Starting at 0 makes the next frame show the old glyph at full strength, with the new one
        // invisible.
        progress = animate ? 0f : 1f;
        if (animate) {
            transition = ValueAnimator.ofFloat(0f, 1f);
            transition.setDuration(200L);
            transition.setInterpolator(new DecelerateInterpolator());
            transition.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
            });
            transition.start();
        }
        // Needed even without animation so the swapped glyph appears.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (progress >= 1f) {
            drawCurrent(c);
            return;
        }
        // Fits a centred 24x24 square. Example: 48x32 content gives s = 32/24 ≈ 1.33, an x offset
        // of (48 - 32) / 2 = 8 and a y offset of 0.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h) / 24f;
        c.save();
        c.translate(getPaddingLeft() + (w - 24f * s) / 2f,
                getPaddingTop() + (h - 24f * s) / 2f);
        c.scale(s, s);
        // At progress 0.25 the old layer has alpha 0.75 and is rotated -4 degrees; the new layer
        // has alpha 0.25 and is rotated +12 degrees.
        layer(c, previousName, previousColor, 1f - progress, -16f * progress);
        layer(c, name, color, progress, 16f * (1f - progress));
        c.restore();
    }

    /**
     * Uses a fresh Paint, so the shared paint p is untouched. Alpha is the color's own alpha times
     * a, and the glyph shrinks to 0.9 at a = 0, scaled about the icon centre (12, 12).
     */
    void layer(Canvas c, String n, int col, float a, float rot) {
        Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
        pa.setColor(col);
        pa.setAlpha(Math.round(Color.alpha(col) * a));
        pa.setStyle(Paint.Style.STROKE);
        pa.setStrokeWidth(strokeW);
        pa.setStrokeCap(Paint.Cap.ROUND);
        pa.setStrokeJoin(Paint.Join.ROUND);
        c.save();
        c.rotate(rot, 12f, 12f);
        float z = 0.9f + 0.1f * a;
        c.scale(z, z, 12f, 12f);
        if (PlayerIconArt.hasArt(n)) PlayerIconArt.draw(c, n, pa);
        else IconView.draw(c, n, pa);
        c.restore();
    }

    /**
     * Glyphs without PlayerIconArt fall back to the inherited drawing. Otherwise the same stroke
     * setup is applied to p, with any shader cleared.
     */
    void drawCurrent(Canvas c) {
        if (!PlayerIconArt.hasArt(name)) {
            super.onDraw(c);
            return;
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h) / 24f;
        c.save();
        c.translate(getPaddingLeft() + (w - 24f * s) / 2f,
                getPaddingTop() + (h - 24f * s) / 2f);
        c.scale(s, s);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeW);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setShader(null);
        // The shadow copy is offset (1, 1.5) icon units and drawn first, so it sits beneath the
        // glyph.
        if (glyphShadow) {
            Paint sh = new Paint(p);
            sh.setColor(0x66000000);
            c.save();
            c.translate(1f, 1.5f);
            PlayerIconArt.draw(c, name, sh);
            c.restore();
        }
        // The outline is a stroke 1.8 units wider, drawn under the main pass. p is then reset so
        // the final pass uses color and strokeW.
        if (outlineColor != 0) {
            p.setColor(outlineColor);
            p.setStrokeWidth(strokeW + 1.8f);
            PlayerIconArt.draw(c, name, p);
            p.setColor(color);
            p.setStrokeWidth(strokeW);
        }
        PlayerIconArt.draw(c, name, p);
        c.restore();
    }

    /**
     * Cancelling without letting the animator run on leaves progress to be forced to 1 here.
     */
    void finishMotion() {
        if (transition != null) { transition.cancel(); transition = null; }
        progress = 1f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running animator from continuing to invalidate a detached view.
        finishMotion();
        super.onDetachedFromWindow();
    }
}
