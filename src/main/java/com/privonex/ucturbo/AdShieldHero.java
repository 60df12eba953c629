/*
 * A custom View that draws a hero banner. It paints a background asset scaled to cover the view,
 * or a plain gold fill if the asset cannot be decoded. Over it, the wordmark's upper part and a
 * translated label are centred together. Calling `label(String, boolean)` swaps the text, either
 * at once or through a 220 ms animation. During that animation, `onDraw` draws the old and new
 * label groups with opposite fades and vertical shifts. `pageSurface` separately supplies a
 * hatched page-background Drawable, and `mix` blends two ARGB colours.
 */
package com.privonex.ucturbo;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.io.InputStream;

/**
 * Hero banner: a background image scaled to cover the view, with the
 * wordmark and a label centred on it. Label changes can cross-fade.
 */
final class AdShieldHero extends View {

    /** Fallback fills used when the background asset cannot be loaded. */
    static final int GOLD_DAY  = 0xFFE8B84B;
    static final int GOLD_NIGHT = 0xFF28200D;
    static int ink(boolean dark)    { return dark ? 0xFFEAF2FA : 0xFF513A08; }
    static int titleC(boolean dark) { return dark ? 0xFFF0B44F : 0xFF6B4A0C; }

    private final boolean dark;
    private Bitmap wordmark;
    private Bitmap background;
    /**
     * Limits the wordmark decode to one attempt. The background has no such flag, so it is retried
     * on every draw while it remains null.
     */
    private boolean tried;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripe = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String label = Net450.heroLabel();
    private String previousLabel;
    /**
     * Transition progress from 0 to 1, where 1 means no cross-fade is in progress.
     */
    private float labelProgress = 1f;
    private ValueAnimator labelAnimator;

    AdShieldHero(Context c, boolean dark) {
        super(c);
        this.dark = dark;
        stripe.setStyle(Paint.Style.STROKE);
        titlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        titlePaint.setColor(titleC(dark));
        if (c instanceof MainActivity) Ui451.insFlush((MainActivity) c);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override protected void onDraw(Canvas canvas) {
        final int w = getWidth(), h = getHeight();
        // Skips drawing when the view is under 2 px in either dimension.
        if (w < 2 || h < 2) return;
        if (background == null) {
            try {
                java.io.InputStream in = getContext().getAssets().open(
                        "hero/shield-soft-" + (dark ? 1 : 0) + ".png");
                background = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception ignored) {}
        }
        if (background != null) {
            // Cover scaling takes the larger ratio so both sides fill the view, and the overflow
            // is centred and cropped. Example: a 1080x400 view with a 540x300 bitmap gives max(2,
            // 1.333) = 2, a 1080x600 image and a top edge of -100.
            float scale = Math.max((float) w / background.getWidth(), (float) h / background.getHeight());
            float dw = background.getWidth() * scale, dh = background.getHeight() * scale;
            RectF dst = new RectF((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f);
            canvas.drawBitmap(background, null, dst, bitmapPaint);
        } else {
            fillPaint.setColor(dark ? GOLD_NIGHT : GOLD_DAY);
            canvas.drawRect(0, 0, w, h, fillPaint);
        }
        if (!tried) {
            tried = true;
            try {
                wordmark = android.graphics.BitmapFactory.decodeResource(getResources(),
                        dark ? R.drawable.rabex_wordmark_light : R.drawable.rabex_wordmark);
            } catch (Throwable ignored) {}
        }
        // Without a decoded wordmark, no label is drawn, only the background.
        if (wordmark == null) return;
        float den = getResources().getDisplayMetrics().density;
        // Old text fades out while rising, and new text fades in from below. At progress 0.5, both
        // groups have alpha 0.5, the old one shifted up 3 dp and the new one down 3 dp.
        if (labelProgress < 1f && previousLabel != null) {
            drawGroup(canvas, w, h, den, previousLabel, 1f - labelProgress,
                    -6f * den * labelProgress);
            drawGroup(canvas, w, h, den, label, labelProgress,
                    6f * den * (1f - labelProgress));
        } else {
            drawGroup(canvas, w, h, den, label, 1f, 0f);
        }
    }

    String label() { return label; }

    void label(String value, boolean cinematic) {
        if (value == null || value.equals(label)) return;
        previousLabel = label;
        label = value;
        // previousLabel takes the label that was current, even if an earlier fade was still
        // running. That animator is cancelled and its progress is replaced below.
        if (labelAnimator != null) labelAnimator.cancel();
        if (!cinematic) {
            labelProgress = 1f;
            previousLabel = null;
            invalidate();
            return;
        }
        // A cinematic change runs progress from 0 to 1 over 220 ms with deceleration, invalidating
        // on every frame.
        labelProgress = 0f;
        labelAnimator = ValueAnimator.ofFloat(0f, 1f);
        labelAnimator.setDuration(220L);
        labelAnimator.setInterpolator(new DecelerateInterpolator());
        labelAnimator.addUpdateListener(animation -> {
            labelProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        labelAnimator.start();
    }

    private void drawGroup(Canvas canvas, int width, int height, float density, String raw,
                           float alpha, float vertical) {
        // Groups that are nearly invisible are skipped, which avoids a layer allocation.
        if (alpha <= .01f) return;
        String text = UiText.t(raw);
        float iconSize = 17f * density;
        // Width follows the bitmap's full aspect ratio while the height is iconSize times 134/199
        // (0.67336684). Only the top 134/199 of the source is sampled, so the proportions are
        // kept.
        float iconWidth = iconSize * wordmark.getWidth() / wordmark.getHeight();
        float gap = 6f * density;
        titlePaint.setTextSize(13.5f * density);
        float totalWidth = iconWidth + gap + titlePaint.measureText(text);
        float x = (width - totalWidth) / 2f;
        float center = height * .5f + vertical;
        Paint.FontMetrics metrics = titlePaint.getFontMetrics();
        // Offsets the baseline by the mean of ascent and descent, so the glyphs sit vertically
        // centred on center.
        float baseline = center - (metrics.ascent + metrics.descent) / 2f;
        // Only the top 134/199 of the wordmark bitmap is drawn.
        RectF bounds = new RectF(x, Math.min(center - iconSize * .67336684f / 2f, baseline + metrics.ascent),
                x + totalWidth, Math.max(center + iconSize * .67336684f / 2f, baseline + metrics.descent));
        // The layer covers the union of icon and text. A partial alpha uses saveLayerAlpha, so the
        // whole group fades as one.
        int layer = alpha >= 1f ? canvas.saveLayer(bounds, null)
                : canvas.saveLayerAlpha(bounds, Math.round(255f * alpha));
        RectF iconBounds = new RectF(x, center - iconSize * .67336684f / 2f,
                x + iconWidth, center + iconSize * .67336684f / 2f);
        android.graphics.Rect iconSource = new android.graphics.Rect(0, 0,
                wordmark.getWidth(), (int) (wordmark.getHeight() * 134f / 199f));
        canvas.drawBitmap(wordmark, iconSource, iconBounds, bitmapPaint);
        canvas.drawText(text, x + iconWidth + gap, baseline, titlePaint);
        gradientPaint.setShader(new LinearGradient(0, bounds.top, 0,
                bounds.top + bounds.height() * .58f, 0x26FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // SRC_ATOP confines the white sheen, which covers the top 58% of bounds, to pixels already
        // drawn in the layer: the icon and the text.
        gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + bounds.height() * .58f, gradientPaint);
        // The mode and shader are cleared so the shared paint carries no state into later draws.
        gradientPaint.setXfermode(null);
        gradientPaint.setShader(null);
        canvas.restoreToCount(layer);
    }

    static int mix(int a, int b, float t) {
        // Linear ARGB interpolation, where t = 0 returns a and t = 1 returns b.
        return (int) new android.animation.ArgbEvaluator().evaluate(t, a, b);
    }

    /** Page background: a flat fill with faint diagonal hatching. */
    static Drawable pageSurface(Context c, boolean dark) {
        // The Drawable holds its own Paint and reads the context's density for dp sizes.
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private float dp(float v) { return v * c.getResources().getDisplayMetrics().density; }

            @Override public void draw(Canvas cv) {
                RectF r = new RectF(getBounds());
                p.setStyle(Paint.Style.FILL);
                p.setColor(dark ? 0xFF121D27 : 0xFFFFFFFF);
                p.setAlpha(255);
                cv.drawRect(r, p);
                p.setColor(dark ? 0xFFE8B84B : 0xFFC8900A);
                p.setAlpha(Math.round(255 * (dark ? .024f : .035f)));
                // Lines start at -height and run to width + height, so the tilted lines (the
                // bottom shifted 0.65 of the height) still cover both corners.
                float spacing = dp(70f), tilt = r.height() * .65f;
                for (float x = -r.height(); x < r.width() + r.height(); x += spacing) {
                    cv.drawLine(r.left + x, r.top, r.left + x + tilt, r.bottom, p);
                }
                p.setStrokeWidth(dp(1));
                p.setAlpha(Math.round(255 * (dark ? .009f : .012f)));
                p.setStyle(Paint.Style.STROKE);
                // A second hatch offset by 30 dp, drawn as 1 dp strokes at even lower alpha.
                for (float x = -r.height(); x < r.width() + r.height(); x += spacing) {
                    cv.drawLine(r.left + x + dp(30), r.top, r.left + x + dp(30) + tilt, r.bottom, p);
                }
            }
            @Override public void setAlpha(int a) { p.setAlpha(a); }
            @Override public void setColorFilter(android.graphics.ColorFilter f) {}
            // Reported as opaque because the first fill covers the bounds at full alpha.
            @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
        };
    }
}
