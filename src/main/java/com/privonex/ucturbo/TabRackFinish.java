/*
 * Paints a raised, rounded plate as a Drawable. The constructor reads the dark flag and the
 * display density from the activity, then loads one PNG asset chosen by style and that flag.
 * draw() stacks two offset shadow slabs, then a clipped fill with the bitmap stretched over it, a
 * top highlight gradient and three edge lines, and finally an outline stroke. Every length is a dp
 * value scaled by unit.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

final class TabRackFinish extends Drawable {
    /**
     * Display density, so 16 dp corners become 48 px at density 3.
     */
    final float unit;
    final boolean dark;
    /**
     * Null when the asset cannot be opened or decoded; draw() then shows only the flat fill.
     */
    final Bitmap art;
    /**
     * One paint is shared by every step of draw(), so each step sets the shader, color and style
     * it needs. The style is put back to FILL at the end, or the next frame's fills would come out
     * as outlines.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    TabRackFinish(MainActivity activity, int style, int face) {
        dark = activity.dark();
        unit = activity.getResources().getDisplayMetrics().density;
        Bitmap bitmap = null;
        try {
            // For example, style 2 in dark mode opens tab-rack18b/patch-2-1.png.
            InputStream in = activity.getAssets().open("tab-rack18b/patch-" + style + "-" + (dark ? 1 : 0) + ".png");
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception ignored) {
        }
        art = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF plate = new RectF(bounds);
        float corner = 16f * unit;
        float lift = 7f * unit;
        // Raises the plate's bottom by 7 dp to leave room for the shadow below it. At density 2,
        // bounds 100 px tall give a plate 86 px tall.
        plate.bottom -= lift;

        paint.setShader(null);
        paint.setColor(dark ? 0xff2a455b : 0xffb1c7d6);
        // The first slab sits 3.5 dp below the plate. The second is narrowed by 2 dp on each side
        // and moved back up 1.5 dp, so two bands show under the bottom edge.
        RectF shadow = new RectF(plate);
        shadow.offset(0f, 3.5f * unit);
        canvas.drawRoundRect(shadow, corner, corner, paint);
        paint.setColor(dark ? 0xff3d586d : 0xffb6c9d8);
        shadow.inset(2f * unit, 0f);
        shadow.offset(0f, -1.5f * unit);
        canvas.drawRoundRect(shadow, corner, corner, paint);

        // The clip keeps the fill, bitmap, gradient and inner lines inside the rounded corners.
        // restoreToCount removes it before the outline stroke, which straddles the edge.
        int saved = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(plate, corner, corner, Path.Direction.CW);
        canvas.clipPath(clip);
        paint.setColor(dark ? 0xff344b5f : 0xffbacbd7);
        canvas.drawRect(plate, paint);
        if (art != null) {
            // The null source rectangle stretches the whole bitmap over the plate without keeping
            // its aspect ratio.
            canvas.drawBitmap(art, null, plate, paint);
        }
        // Fades from translucent white at the top to clear over 65 dp; CLAMP keeps everything
        // below that clear.
        paint.setShader(new LinearGradient(0f, plate.top, 0f, plate.top + 65f * unit,
                0x2cffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        canvas.drawRect(plate, paint);
        // The shader is cleared first, or the lines would be drawn with the gradient instead of
        // their colors.
        paint.setShader(null);
        paint.setStrokeWidth(0.5f * unit);
        paint.setColor(dark ? 0xff91b7d1 : 0xffeff8ff);
        // The side lines sit 2 dp inside each edge, from 20 dp below the top to 16 dp above the
        // bottom; the third runs 5 dp under the top.
        canvas.drawLine(plate.left + 2f * unit, plate.top + 20f * unit,
                plate.left + 2f * unit, plate.bottom - 16f * unit, paint);
        paint.setColor(dark ? 0xff294259 : 0xffa6bdce);
        canvas.drawLine(plate.right - 2f * unit, plate.top + 20f * unit,
                plate.right - 2f * unit, plate.bottom - 16f * unit, paint);
        paint.setColor(dark ? 0xff70869b : 0xfff1f7fc);
        canvas.drawLine(plate.left + 18f * unit, plate.top + 5f * unit,
                plate.right - 16f * unit, plate.top + 5f * unit, paint);
        canvas.restoreToCount(saved);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.4f * unit);
        paint.setColor(dark ? 0xffabcde4 : 0xffe0efff);
        canvas.drawRoundRect(plate, corner, corner, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        // Reports TRANSLUCENT because the corners and the lift area stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
