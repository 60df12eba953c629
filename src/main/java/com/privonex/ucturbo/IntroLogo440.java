/*
 * Renders an animated logo from a downsampled bitmap and the welcome scene around it. draw()
 * paints a soft halo, a blurred alpha shadow and the logo. It then opens an offscreen layer and
 * paints a liquid fill with a wavy surface line and rising bubbles, a gloss band that follows the
 * swipe, a moving diagonal sheen and a rim. At the end the layer is masked to the logo's alpha, so
 * these effects stay inside its shape. welcome() adds a themed halo, three pulsing rings and a
 * tilted orbit ellipse. Icons are drawn in a pass behind and a pass in front of the logo, and a
 * mark fades in late. The bitmap and shadow are decoded lazily and cached, and all paints, paths,
 * rects and arrays are mutable fields reused on every frame.
 */
package com.privonex.ucturbo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Squirrel logo drawn with a glow, a drop shadow, a liquid fill with a wavy
 * surface and bubbles, a glossy highlight, a passing sheen and a rim, plus the
 * welcome screen with rings and orbiting icons around it. */
final class IntroLogo440 {
    static final int LOGO_RES = R.drawable.logo_squirrel;
    static final int LOGO_SRC_PX = 1024;
    static final boolean LIQUID_SWIPE = true;
    static final boolean USE_ORIGINAL_LOGO = true;
    static final float AMP = 3f, RIM = 0.014f, TILT = 0.22f, SIZE = 124f;
    static final float LEVEL = 0.3f, FILL_AT = 0.3f, FILL_LEN = 1f, SHEEN_AT = 1.25f, SHEEN_LEN = 1f, STILL = 3f;
    static final boolean SHOW_WORDMARK = true;
    static final boolean ORBIT_440 = true;
    static final float ORBIT_RX = 140f, ORBIT_RY = 58f, ORBIT_TILT = -10f, ICON = 32f;
    /**
     * Each row is {horizontal position as a fraction of the size, rise-speed multiplier, radius at
     * SIZE}.
     */
    static final float[][] BUBBLES = {{0.28f, 0.9f, 2.2f}, {0.62f, 1.2f, 1.6f}, {0.8f, 0.75f, 1.9f}};

    final Resources res;
    Bitmap logo, shadow;
    boolean tried;
    /**
     * Filled by extractAlpha with the blurred shadow's position relative to the logo, in bitmap
     * pixels; it is negative because the blur spreads past the edges.
     */
    final int[] shadowOffset = new int[2];
    final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * DST_IN keeps what is already in the layer only where the bitmap is opaque; DST_OUT (next
     * line) erases it there.
     */
    final Paint maskInPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint maskOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    final RectF rect = new RectF(), innerRect = new RectF(), shadowRect = new RectF();
    final float[] orbitOut = new float[3];
    /**
     * One row per orbit item: x, y, depth and appear scale; at most 12 items fit, and orbitHalf
     * overwrites the scale with -9 once an item is consumed.
     */
    final float[][] points = new float[12][4];
    final RectF orbitRect = new RectF();
    final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static boolean once() { return true; }

    IntroLogo440(Resources res) { this.res = res; maskInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); maskOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT)); }

    /**
     * Doubles the sample while half the width still covers 1.15 times the target, up to 8.
     * Example: width 1024, target 277.76 gives 319.4; 512 ≥ 319.4 so the sample becomes 2, and 256
     * < 319.4 stops there.
     */
    static int sampleFor(int width, float screenPx) {
        int sample = 1;
        while (sample < 8 && width / (sample * 2) >= screenPx * 1.15f) sample *= 2;
        return sample;
    }

    /**
     * Clamps t to 0..1, then applies the cubic ease: 0.5 maps to 0.5 with flat ends.
     */
    static float smoothstep(float t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    /**
     * The fill eases from 0 to LEVEL over the progress window starting at FILL_AT. Example: p 0.8
     * gives 0.5, which eases to 0.5 and yields a level of 0.15.
     */
    static float level(float p, boolean still) {
        if (still) return LEVEL;
        return LEVEL * smoothstep((p - FILL_AT) / FILL_LEN);
    }

    /**
     * The wave amplitude swings between 0.6 and 1.0 times AMP when animated, and is fixed at 0.8
     * times AMP when still.
     */
    static float amp(float p, boolean still) {
        if (still) return AMP * 0.8f;
        return AMP * (0.8f + 0.2f * (float) Math.sin(p * 1.7f));
    }

    /**
     * Height offset at horizontal fraction u: two sines of 1.15 and 2.1 cycles across the width,
     * the second at 0.45 strength, plus a linear tilt that is zero at the centre.
     */
    static float surface(float u, float p, boolean still, float a, float tilt) {
        double t = u * Math.PI * 2;
        double phase = still ? 1.2f : p * 2.4f;
        return a * (float) Math.sin(t * 1.15 + phase) + 0.45f * a * (float) Math.sin(t * 2.1 + phase * 1.6)
                + tilt * (u - 0.5f);
    }

    /**
     * Returns sheen progress 0..1 inside [SHEEN_AT, SHEEN_AT + SHEEN_LEN] and -1 outside it; p
     * 1.75 gives 0.5.
     */
    static float sheen(float p, boolean still) {
        if (still) return -1f;
        float s = (p - SHEEN_AT) / SHEEN_LEN;
        return s < 0 || s > 1 ? -1f : s;
    }

    /**
     * Maps the swipe to a tilt in the opposite direction, scaled by 0.9 and clamped to ±1; x 0.5
     * gives -0.45.
     */
    static float tiltFor(float x) { return Math.max(-1f, Math.min(1f, -x * 0.9f)); }

    Bitmap logo() {
        if (!tried) {
            // Set before decoding, so a failed decode is never retried and every later call
            // returns null.
            tried = true;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = sampleFor(LOGO_SRC_PX, res.getDisplayMetrics().density * 138.88f);
                logo = BitmapFactory.decodeResource(res, LOGO_RES, o);
                if (logo != null) {
                    Paint blur = new Paint();
                    blur.setMaskFilter(new BlurMaskFilter(
                            Math.max(2f, logo.getWidth() * 0.043f), BlurMaskFilter.Blur.NORMAL));
                    // Blurring the alpha gives a soft silhouette larger than the logo, with its
                    // offset written into shadowOffset.
                    shadow = logo.extractAlpha(blur, shadowOffset);
                }
            } catch (Throwable ignored) {
                logo = null;
                shadow = null;
            }
        }
        return logo;
    }

    void welcome(Canvas canvas, float p, boolean still, boolean dim, int theme, float swipeX, Drawable mark) {
        float hero = still ? 0.64285713f : p;
        float cx = 170, cy = 145;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(cx, cy, 205, FeatureTheme.withAlpha(theme, 52),
                FeatureTheme.withAlpha(theme, 0), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, 205, paint);
        paint.setShader(null);
        for (int boot = 0; boot < 3; boot++) {
            // Each ring cycles at 0.55 per unit of progress, offset by a third from the previous
            // one. Alpha starts at 0.30, 0.20 and 0.10 and drops by up to 35% as the ring grows up
            // to 6 units past radius 70, 104 or 138.
            float phase = still ? 0.5f : (p * 0.55f + boot * 0.33f) % 1f;
            float alpha = (0.30f - boot * 0.10f) * (1f - phase * 0.35f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            paint.setColor(FeatureTheme.withAlpha(theme, (int) (alpha * 255)));
            canvas.drawCircle(cx, cy, 70 + boot * 34 + phase * 6, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        int items = IntroOrbit440.welcomeItems();
        canvas.save();
        // Only the ellipse is drawn rotated; the icons' positions come from place(), which gets
        // the tilt itself.
        canvas.rotate(ORBIT_TILT, cx, cy);
        orbitRect.set(cx - ORBIT_RX, cy - ORBIT_RY, cx + ORBIT_RX, cy + ORBIT_RY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(FeatureTheme.withAlpha(theme, 56));
        canvas.drawOval(orbitRect, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
        for (int i = 0; i < items; i++) {
            IntroOrbit440.place(i, items, hero, ORBIT_RX, ORBIT_RY, ORBIT_TILT, orbitOut);
            points[i][0] = cx + orbitOut[0];
            points[i][1] = cy + orbitOut[1];
            points[i][2] = orbitOut[2];
            // Icons pop in one after another, 0.12 apart, starting at progress 0.55.
            points[i][3] = still ? 1f : IntroV2.spring((p - 0.55f - i * 0.12f) / 0.45f);
        }
        // Back icons, then the logo, then front icons, so the logo hides the icons behind it.
        orbitHalf(canvas, items, false, dim);
        // The logo springs to SIZE over the first 0.70 of progress; its animation time wraps at
        // IntroV2.LOOP[0].
        draw(canvas, cx, cy, IntroV2.spring(p / 0.70f) * SIZE, still ? p : p % IntroV2.LOOP[0], still, dim,
                theme, swipeX);
        orbitHalf(canvas, items, true, dim);
        // Over progress 0.90 to 1.40 the mark fades in and slides up from 10 units lower.
        float unlock = IntroV2.eo((p - 0.90f) / 0.50f);
        if (unlock > 0 && mark != null) {
            float height = 26f;
            // Keeps the mark's aspect ratio at a height of 26; the max avoids dividing by zero or
            // a negative intrinsic height.
            float width = mark.getIntrinsicWidth() * height / Math.max(1f, mark.getIntrinsicHeight());
            float y = 280f + (1f - unlock) * 10f;
            mark.setBounds(Math.round(cx - width / 2), Math.round(y), Math.round(cx + width / 2f),
                    Math.round(y + height));
            mark.setAlpha((int) (unlock * 255));
            mark.draw(canvas);
            // setAlpha changes the drawable's own state, so full alpha is put back after drawing.
            mark.setAlpha(255);
        }
    }

    /** Draws the icons behind (toViewer false) or in front of the logo, farthest first. */
    void orbitHalf(Canvas canvas, int items, boolean toViewer, boolean dim) {
        // Selection by depth: each pass picks the farthest unconsumed item in this half and marks
        // it with -9 so later passes skip it. Items whose scale is not positive are consumed
        // without being drawn.
        for (int pass = 0; pass < items; pass++) {
            int index = -1;
            float nearest = 9;
            for (int i = 0; i < items; i++) {
                if ((points[i][2] > 0) != toViewer || points[i][3] < -1) continue;
                if (points[i][2] < nearest) {
                    nearest = points[i][2];
                    index = i;
                }
            }
            if (index < 0) return;
            float alpha = points[index][3];
            points[index][3] = -9f;
            if (!(alpha > 0)) continue;
            IntroOrbit440.icon(canvas, iconPaint, orbitRect, index, points[index][0], points[index][1],
                    alpha * ICON * IntroOrbit440.depthScale(points[index][2]),
                    IntroOrbit440.depthAlpha(points[index][2]), false, dim);
        }
    }

    void draw(Canvas canvas, float cx, float cy, float size, float p, boolean still, boolean dim, int theme, float swipeX) {
        draw(canvas, cx, cy, size, p, still, dim, theme, swipeX, level(p, still));
    }

    void draw(Canvas canvas, float cx, float cy, float size, float p, boolean still, boolean dim, int theme, float swipeX, float level) {
        // Nothing is drawn while the springing size is 1 or less.
        if (size <= 1) return;
        Bitmap bitmap = logo();
        paint.setStyle(Paint.Style.FILL);
        // The halo is drawn even when the bitmap failed to load.
        paint.setShader(new RadialGradient(cx, cy, size * 0.66f,
                dim ? 0x1AFFFFFF : 0x8CFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, size * 0.66f, paint);
        paint.setShader(null);
        if (bitmap == null) return;
        float x = cx - size / 2, y = cy - size / 2;
        // drawScale converts bitmap pixels to canvas units; the shadow is scaled the same way and
        // dropped by 4.5% of the size.
        float drawScale = size / bitmap.getWidth();
        rect.set(x, y, x + size, y + size);
        if (shadow != null) {
            shadowRect.set(x + shadowOffset[0] * drawScale, y + shadowOffset[1] * drawScale + size * 0.045f,
                    x + (shadowOffset[0] + shadow.getWidth()) * drawScale,
                    y + (shadowOffset[1] + shadow.getHeight()) * drawScale + size * 0.045f);
            shadowPaint.setColor(dim ? 0x8C000000 : 0x42000000);
            canvas.drawBitmap(shadow, null, shadowRect, shadowPaint);
        }
        basePaint.setAlpha(255);
        canvas.drawBitmap(bitmap, null, rect, basePaint);
        // Everything up to restoreToCount(clip) goes into this layer, with a 2-unit margin, and is
        // masked to the logo at the end.
        int clip = canvas.saveLayer(x - 2, y - 2, x + size + 2, y + size + 2, null);
        // Example: swipeX 0.5 at size 124 gives -0.45 × 0.22 × 124 ≈ -12.3. The surface then sits
        // about 6.1 lower at the left edge and 6.1 higher at the right.
        float hero = still ? 0 : tiltFor(swipeX) * TILT * size;
        float a = amp(p, still) * size / SIZE;
        if (level > 0.005f) {
            // The baseline sits at (1 - level) of the height; level 0.3 puts it 70% down.
            float ay = y + size * (1f - level);
            path.reset();
            // 41 surface samples form the top of a polygon that closes 2 units below the logo, so
            // the antialiased bottom edge stays covered.
            path.moveTo(x, y + size + 2);
            for (int i = 0; i <= 40; i++) {
                float u = i / 40f;
                path.lineTo(x + size * i / 40f, ay + surface(u, p, still, a, hero));
            }
            path.lineTo(x + size, y + size + 2);
            path.close();
            // The gradient runs from the highest possible crest to the bottom, deepening towards
            // the surface.
            paint.setShader(new LinearGradient(0, ay - a, 0, y + size,
                    FeatureTheme.withAlpha(theme, dim ? 0x57 : 0x4D), FeatureTheme.withAlpha(theme, dim ? 0x33 : 0x29), Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
            paint.setShader(null);
            // The same 41 samples are rebuilt as an open path for the bright surface line.
            path.reset();
            for (int i = 0; i <= 40; i++) {
                float u = i / 40f;
                float sx = x + size * i / 40f;
                float sy = ay + surface(u, p, still, a, hero);
                if (i == 0) path.moveTo(sx, sy);
                else path.lineTo(sx, sy);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 0.012f * size));
            paint.setColor(0xBFFFFFFF);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            if (!still) for (int boot = 0; boot < BUBBLES.length; boot++) {
                // Each bubble's phase cycles 0..1 at its own speed. It rises from the bottom to
                // the current fill height while its alpha fades from 140 to 0.
                float bp = (p * BUBBLES[boot][1] + boot * 0.37f) % 1f;
                paint.setColor(FeatureTheme.withAlpha(0xFFFFFFFF, (int) (140 * (1f - bp))));
                canvas.drawCircle(x + BUBBLES[boot][0] * size, y + size - bp * size * level,
                        BUBBLES[boot][2] * size / SIZE, paint);
            }
        }
        // The gloss shifts sideways with the clamped swipe, by up to 18% of the size.
        float drop = still ? 0 : Math.max(-1f, Math.min(1f, swipeX)) * size * 0.18f;
        path.reset();
        // The gloss covers the top 40%, and its lower edge curves down towards the middle.
        path.moveTo(x + drop, y);
        path.lineTo(x + size + drop, y);
        path.lineTo(x + size + drop, y + size * 0.40f);
        path.cubicTo(x + size * 0.7f + drop, y + size * 0.5f, x + size * 0.3f + drop, y + size * 0.5f, x + drop, y + size * 0.40f);
        path.close();
        paint.setShader(new LinearGradient(0, y, 0, y + size * 0.5f,
                dim ? 0x4DFFFFFF : 0x6BFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
        float s = sheen(p, still);
        if (s >= 0) {
            // Brightness is zero at both ends of the sweep and peaks at s = 0.5.
            float head = (float) Math.pow(Math.sin(s * Math.PI), 0.75);
            float band = size * 0.32f;
            int center = FeatureTheme.withAlpha(0xFFFFFFFF, (int) (0xCC * head));
            int soft = FeatureTheme.withAlpha(0xFFFFFFFF, (int) (0x70 * head));
            canvas.save();
            // The band centre travels from -0.4 to 1.4 times the size across the logo. Its rect is
            // three sizes tall so it still covers the logo after the -14° rotation.
            canvas.translate(x + (-0.4f + 1.8f * s) * size, y + size * 0.5f);
            canvas.rotate(-14f);
            paint.setShader(new LinearGradient(-band, 0, band, 0,
                    new int[]{0x00FFFFFF, soft, center, soft, 0x00FFFFFF},
                    new float[]{0, 0.30f, 0.50f, 0.70f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(-band, -size * 1.5f, band, size * 1.5f, paint);
            paint.setShader(null);
            canvas.restore();
        }
        // Nested layer: fill the square white, then erase where the inset logo is opaque. After
        // the DST_IN below, only a band about RIM × size wide along the logo's outline remains,
        // e.g. 1.74 at size 124.
        int rim = canvas.saveLayer(x - 2, y - 2, x + size + 2, y + size + 2, null);
        float width = Math.max(1.2f, RIM * size);
        paint.setColor(dim ? 0x8CFFFFFF : 0xD9FFFFFF);
        canvas.drawRect(rect, paint);
        innerRect.set(x + width, y + width, x + size - width, y + size - width);
        canvas.drawBitmap(bitmap, null, innerRect, maskOutPaint);
        canvas.restoreToCount(rim);
        // Masks the whole outer layer to the logo's alpha: fill, bubbles, gloss, sheen and rim.
        canvas.drawBitmap(bitmap, null, rect, maskInPaint);
        canvas.restoreToCount(clip);
    }
}
