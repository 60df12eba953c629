/*
 * Paints the rounded card behind the settings detail screens as a Drawable. The chained setters
 * glass(), glassColor() and solid() set flags before drawing, and draw() then either hands off to
 * drawGlass() or paints the opaque or emblem face. Both paths layer a vertical body gradient, a
 * clipped top sheen and a bezel stroke onto a rounded rect inset from the bounds. They share one
 * Paint, the cached gradients, the clip path and the bounds cache key, and each setter resets
 * cachedWidth to -1 so the next draw rebuilds the cached shaders.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Programmatic surface for the settings detail screens. Fill modes: {@code glass(ctx, tint)} = translucent
 * glass card tinted with the feature accent, {@code solid()} = makes the glass fill opaque,
 * {@code glassColor()} = glass tinted with a given color, and the default = the opaque face at the theme
 * corner (or an emblem face when a color is given).
 */
final class SettingsFinish extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final boolean dark, emblem;
    boolean grouped;
    final float radius;
    final int color;
    /**
     * cachedWidth, cachedHeight, cachedLeft and cachedTop form the key for the gradient cache; a
     * width of -1 forces a rebuild on the next draw.
     */
    int heroAccent, cachedWidth = -1, cachedHeight = -1, cachedLeft, cachedTop;
    boolean glass, solidGlass;
    android.graphics.LinearGradient sheenGradient, bodyGradient, washGradient;
    Path clip;
    final RectF boundsRect = new RectF(), gface = new RectF();

    SettingsFinish(boolean dark, float radius, int color) {
        // emblem holds whenever color is nonzero, so passing 0 selects the plain themed face; the
        // stored radius already includes the ThemeStudio.cornerK scale and is used by both the
        // drawing and getOutline().
        this.dark = dark; this.radius = radius * ThemeStudio.cornerK; this.color = color; this.emblem = color != 0;
    }

    /**
     * Does nothing for emblem faces or a null Context, so an emblem keeps its own colored face
     * even when glass is requested.
     */
    SettingsFinish glass(Context c, int self) { if (!emblem && c != null) { glass = true; heroAccent = FeatureTheme.accent(c, self); cachedWidth = -1; } return this; }

    SettingsFinish solid() { solidGlass = true; cachedWidth = -1; return this; }

    SettingsFinish glassColor(int argb) {
        if (emblem) return this;
        // OR-ing in 0xFF000000 gives the accent full alpha before it tints the wash and the rim.
        glass = true; heroAccent = argb | 0xFF000000; cachedWidth = -1; return this;
    }

    void drawGlass(Canvas c) {
        Rect b = getBounds();
        boundsRect.set(b);
        // The bezel scales with the radius: for a scaled radius of 22, s is 2, the face is inset
        // by 1.4 on every side and its corner radius is 20.6; s never drops below 1, so small
        // radii still get a 0.7 inset.
        float s = Math.max(1f, radius / 11f), bezel = 0.7f * s;
        gface.set(boundsRect); gface.inset(bezel, bezel);
        float fr = Math.max(1f, radius - bezel);
        // The gradients are vertical in canvas coordinates, so a move without a resize still needs
        // new shaders, which is why left and top are part of the key.
        if (bodyGradient == null || washGradient == null || cachedWidth != b.width() || cachedHeight != b.height()
                || cachedLeft != b.left || cachedTop != b.top) {
            cachedWidth = b.width(); cachedHeight = b.height(); cachedLeft = b.left; cachedTop = b.top;
            int[] body = dark ? new int[]{0xEB202F3C, 0xE615232F, 0xE614222E}
                              : new int[]{0xF2FFFFFF, 0xE8FAFDFE, 0xE6F4F9FC};
            // solid() keeps each stop's tint but raises its alpha to 255, so 0xEB202F3C becomes
            // 0xFF202F3C.
            if (solidGlass) for (int i = 0; i < body.length; i++) body[i] |= 0xFF000000;
            bodyGradient = new android.graphics.LinearGradient(0, gface.top, 0, gface.bottom, body,
                    new float[]{0f, 0.48f, 1f}, android.graphics.Shader.TileMode.CLAMP);
            washGradient = new android.graphics.LinearGradient(0, gface.top, 0, gface.bottom,
                    new int[]{FeatureTheme.withAlpha(heroAccent, dark ? 16 : 12),
                              FeatureTheme.withAlpha(heroAccent, dark ? 8 : 6),
                              FeatureTheme.withAlpha(heroAccent, dark ? 4 : 3)},
                    new float[]{0f, 0.55f, 1f}, android.graphics.Shader.TileMode.CLAMP);
            sheenGradient = new android.graphics.LinearGradient(0, gface.top, 0, gface.bottom,
                    new int[]{dark ? 0x12FFFFFF : 0x30FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.45f}, android.graphics.Shader.TileMode.CLAMP);
            if (clip == null) clip = new Path(); else clip.rewind();
            clip.addRoundRect(gface, fr, fr, Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.FILL);
        // The Paint is shared, and the stroke color from the previous draw leaves its own alpha on
        // it; shaders are modulated by the paint alpha, so resetting it to 255 keeps the gradients
        // at their own alpha.
        paint.setAlpha(255);
        paint.setShader(bodyGradient); c.drawRoundRect(gface, fr, fr, paint);
        paint.setShader(washGradient); c.drawRoundRect(gface, fr, fr, paint);
        // The sheen is a plain rect clipped to the rounded face so it does not spill past the
        // corners; it fades to transparent by 45% of the face height.
        c.save(); c.clipPath(clip);
        // Clearing the shader lets the stroke below use the paint color.
        paint.setShader(sheenGradient); c.drawRect(gface, paint); paint.setShader(null);
        c.restore();
        paint.setStyle(Paint.Style.STROKE);
        // For s = 2 this gives 1.21, and it is never below 1.
        paint.setStrokeWidth(Math.max(1f, 0.55f * s * 1.1f));
        paint.setColor(FeatureTheme.withAlpha(FeatureTheme.mix(dark ? 0xFF486173 : 0xFFB8CEDD, heroAccent, dark ? 0.40f : 0.34f), 166));
        c.drawRoundRect(gface, fr, fr, paint);
        // Leaves the shared paint in FILL for the next draw.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public void draw(Canvas c) {
        if (glass) { drawGlass(c); return; }
        Rect b = getBounds();
        RectF face = new RectF(b);
        float s = Math.max(1f, radius / 11f), bezel = 0.7f * s;
        RectF fr = new RectF(face); fr.inset(bezel, bezel);
        float inner = Math.max(1f, radius - bezel);
        // accent is the middle stop of the body: the emblem color itself, or the themed face
        // color.
        int accent = emblem ? color : dark ? 0xFF15232F : 0xFFFAFDFE;
        paint.setStyle(Paint.Style.FILL);

        // The body gradient (3 stops) is rebuilt only when the bounds change; the sheen is then rebuilt too.
        if (bodyGradient == null || cachedWidth != (int)face.width() || cachedHeight != (int)face.height()
                || cachedLeft != b.left || cachedTop != b.top) {
            cachedWidth = (int)face.width(); cachedHeight = (int)face.height(); cachedLeft = b.left; cachedTop = b.top;
            int hi = emblem ? bright(color) : (dark ? 0xFF202F3C : 0xFFFFFFFF);
            bodyGradient = new android.graphics.LinearGradient(0, fr.top, 0, fr.bottom,
                    new int[]{hi, accent, emblem ? deeper(color) : (dark ? 0xFF14222E : 0xFFF4F9FC)},
                    new float[]{0f, 0.48f, 1f}, android.graphics.Shader.TileMode.CLAMP);
            sheenGradient = null;
        }

        paint.setAlpha(255);
        paint.setShader(bodyGradient); c.drawRoundRect(fr, inner, inner, paint); paint.setShader(null);

        c.save();
        // Unlike in the glass path, the clip path here is rebuilt on every draw.
        if (clip == null) clip = new Path(); else clip.rewind();
        clip.addRoundRect(fr, inner, inner, Path.Direction.CW); c.clipPath(clip);
        if (sheenGradient == null) sheenGradient = new android.graphics.LinearGradient(fr.left, fr.top, fr.left, fr.bottom,
                new int[]{emblem ? 0x60FFFFFF : (dark ? 0x10FFFFFF : 0x28FFFFFF), 0x00FFFFFF}, new float[]{0f, 0.45f}, android.graphics.Shader.TileMode.CLAMP);
        paint.setShader(sheenGradient);
        c.drawRect(fr, paint); paint.setShader(null);
        c.restore();
        paint.setStyle(Paint.Style.STROKE);
        // For s = 2 the emblem rim is 2.8 wide and the plain rim is 1.1.
        paint.setStrokeWidth(s * (emblem ? 1.4f : 0.55f));
        paint.setColor(emblem ? 0xA8FFFFFF : dark ? 0x99486173 : 0x99B8CEDD);
        c.drawRoundRect(fr, inner, inner, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(android.graphics.ColorFilter f) {}
    /**
     * Always TRANSLUCENT: the rounded corners leave the bounds' corners clear, even when solid()
     * made the glass fill opaque.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    /**
     * The outline covers the full bounds at the scaled radius, while the painted face is inset by
     * the bezel.
     */
    @Override public void getOutline(android.graphics.Outline o) { o.setRoundRect(getBounds(), radius); }

    /**
     * Darkens each channel by 16, clamped at 0, and returns an opaque color: 0xFF3366CC becomes
     * 0xFF2356BC. It forms the bottom stop of the emblem body.
     */
    int deeper(int c) { return Color.rgb(Math.max(0, Color.red(c) - 16), Math.max(0, Color.green(c) - 16), Math.max(0, Color.blue(c) - 16)); }
    /**
     * Lightens each channel by 45, clamped at 255: 0xFF3366CC becomes 0xFF6093F9. It forms the top
     * stop of the emblem body.
     */
    int bright(int c) { return Color.rgb(Math.min(255, Color.red(c) + 45), Math.min(255, Color.green(c) + 45), Math.min(255, Color.blue(c) + 45)); }
}
