package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntSupplier;

/**
 * Phone accent. On Android 12+ the system palette provides accent1, which the
 * theme editor offers as a "Wallpaper colour" choice for the custom accent.
 */
final class DynamicAccent435 {
    /**
     * A stored custom accent of exactly 1 always means "use the wallpaper colour", never the
     * near-black RGB 0x000001.
     */
    static final int SENTINEL = 1;

    private DynamicAccent435() {}

    // ---- pure policy ----

    /** The wallpaper accent only exists from Android 12 (API 31). */
    static boolean available() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S; }

    /** True when the saved custom accent asks for the wallpaper colour. */
    static boolean isWall(int custom) { return custom == SENTINEL; }

    // ---- reading the phone ----

    /**
     * The phone's wallpaper accent, or 0 when there isn't a usable one.
     * Forced opaque so an alpha-less resource value can never read as fully transparent.
     */
    static int read(Context c) {
        // Returns 0 rather than throwing, so callers only ever test for 0 to pick their fallback.
        if (c == null || !available()) return 0;
        try {
            // The theme chooses the shade: 500 when PopupGlass reports dark, 600 otherwise.
            int res = PopupGlass.dark(c)
                    ? android.R.color.system_accent1_500 : android.R.color.system_accent1_600;
            // OR-ing in full alpha means a resource value of 0x336699 comes back as 0xFF336699.
            int col = 0xff000000 | c.getColor(res);
            float[] hsv = new float[3];
            Color.colorToHSV(col, hsv);
            // A near-white accent is not usable; 0 asks the caller for its fallback.
            if (hsv[2] > 0.92f && hsv[1] < 0.15f) return 0;
            // Any failure while reading the system colour also ends as 0.
            return col;
        } catch (Throwable t) { return 0; }
    }

    // ---- live state ----

    // Last colour read for the stored WALL sentinel.
    static volatile int cached;

    /**
     * A failed read stores 0, so later context-less resolves fall back until a good read.
     */
    static void refresh(Context c) { cached = read(c); }

    /**
     * The colour a stored custom accent resolves to. For WALL: a fresh read when
     * a context is given (which also updates the cache), otherwise the cached
     * value; {@code fallback} when neither gives a colour. Other stored values
     * are returned opaque, and 0 means {@code fallback}.
     */
    static int resolve(Context c, int stored, int fallback) {
        // Stored 0 means no custom accent at all, whatever the cache holds.
        if (stored == 0) return fallback;
        if (!isWall(stored)) return 0xFF000000 | stored;
        // With a context, the cache is overwritten even by 0, so a lost accent is not replayed
        // from an old read.
        int live = c != null ? read(c) : cached;
        if (c != null) cached = live;
        return live != 0 ? live : fallback;
    }

    // ---- the theme-editor toggle row ----

    /**
     * Adds the wallpaper-colour row. Not added before Android 12 or when no
     * usable accent can be read.
     */
    static void row(
            MainActivity a, LinearLayout b, IntSupplier customGet, Runnable redraw,
            List<Runnable> sels, List<ThemeStudio.Swatch> sws, ThemeStudio.Swatch custom) {
        // Both checks come first so no partial row is ever added to the layout.
        if (!available()) return;

        int col = read(a);
        if (col == 0) return;
        // Seeds the cache so resolve() without a context matches the colour this row shows.
        cached = col;

        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(10), a.dp(8), a.dp(12), a.dp(8));
        row.setMinimumHeight(a.dp(56));

        Dot mark = new Dot(a, col);
        row.addView(mark, new LinearLayout.LayoutParams(a.dp(34), a.dp(34)));

        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(a.dp(12), 0, 0, 0);
        TextView t = a.tv("Wallpaper colour", 14.5f, a.cText());
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setTag("tsKeep");
        txt.addView(t);
        TextView s = a.tv(
                "Matches your phone's wallpaper. Feature pages keep their own colours.",
                12, a.cSub());
        s.setTag("tsKeep");
        txt.addView(s);
        row.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        row.setContentDescription(UiText.t("Wallpaper colour accent"));
        // The click only redraws; the selector below repaints from what customGet returns.
        row.setOnClickListener(v -> redraw.run());
        RabexMotion.press(row);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(4);
        b.addView(row, lp);

        // Selector: paints the row from the saved custom accent.
        sels.add(() -> {
            boolean on = isWall(customGet.getAsInt());
            if (on) {
                // Mutually exclusive with the other swatches and the custom dot.
                for (ThemeStudio.Swatch sw : sws)
                    if (sw.on) { sw.on = false; sw.invalidate(); }
                // Clearing custom.color as well keeps the custom dot from drawing a stale colour.
                if (custom != null) { custom.on = false; custom.color = 0; custom.invalidate(); }
            }
            mark.on = on;
            mark.invalidate();

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(a.dp(16));
            // The accent's RGB under a low alpha: 0xFF3366CC gives 0x333366CC when dark and
            // 0x1A3366CC when light.
            bg.setColor(on ? (a.dark() ? 0x33000000 : 0x1A000000) | (col & 0xffffff) : 0);
            // At least 1 px, so the outline stays visible at low density.
            if (on) bg.setStroke(Math.max(1, a.dp(1)), 0x80000000 | (col & 0xffffff));
            row.setBackground(bg);
            row.setSelected(on);
        });
    }

    /** Filled dot: a ring and tick when selected, otherwise a small landscape. */
    static final class Dot extends View {
        boolean on;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int color;
        Dot(Context c, int col) { super(c); color = col; setTag("tsKeep"); }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            float r = Math.min(w, h) / 2f;
            float d = getResources().getDisplayMetrics().density;
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
            // Fill radius r-3d leaves room for the ring at r-d with width 2d. At 34dp and density
            // 2: r=34, fill 28, ring 31..33, all inside the view.
            cv.drawCircle(w / 2f, h / 2f, r - 3 * d, p);
            if (on) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2 * d);
                cv.drawCircle(w / 2f, h / 2f, r - d, p);
                p.setColor(0xffffffff);
                p.setStrokeWidth(2.2f * d);
                Path tick = new Path();
                tick.moveTo(0.34f * w, 0.52f * h);
                tick.lineTo(0.45f * w, 0.63f * h);
                tick.lineTo(0.67f * w, 0.40f * h);
                cv.drawPath(tick, p);
            } else {
                // A small landscape: two mountains and a sun.
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xccffffff);
                Path m = new Path();
                m.moveTo(0.26f * w, 0.68f * h);
                m.lineTo(0.44f * w, 0.46f * h);
                m.lineTo(0.56f * w, 0.58f * h);
                m.lineTo(0.64f * w, 0.50f * h);
                m.lineTo(0.76f * w, 0.68f * h);
                m.close();
                cv.drawPath(m, p);
                cv.drawCircle(0.64f * w, 0.34f * h, r * 0.11f, p);
            }
        }
    }
}
