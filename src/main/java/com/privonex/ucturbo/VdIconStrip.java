/*
 * Builds a horizontally scrolling row with its scroll bar hidden. Each tile is a fixed-width, 76dp
 * card that stacks an outlined glyph above its label. The caller's consumer receives only the
 * tapped tile's position.
 */
package com.privonex.ucturbo;

import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * The row of source tiles on the Video Downloader page, one per Vd450.STRIP name in its order. A
 * tap hands the tile's index on; the sources the app does not support are dimmed but still
 * tappable, so their explanation can show.
 */
final class VdIconStrip {
    private VdIconStrip() {}

    /**
     * Matched by index with Vd450.STRIP, so entry i is the icon for name i; it needs at least as
     * many entries as STRIP, or the loop throws.
     */
    static final String[] GLYPHS = {"play", "insta", "x", "cloud", "send"};

    static View strip(MainActivity a, IntConsumer tap) {
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(2), 0, a.dp(8));
        for (int i = 0; i < Vd450.STRIP.length; i++) {
            // A fixed copy of i for the click lambda, since the lambda cannot capture the loop
            // variable, which keeps changing.
            int index = i;
            // Support is decided by position alone: indexes 0 to 2 get full opacity and the "paste
            // link" description; index 3 and later get 0.55 opacity and "not supported".
            boolean supported = i <= 2;
            LinearLayout tile = VdTheme.card(a, 0xFFFFFFFF);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(6));
            IconView icon = new IconView(a, GLYPHS[i], VdTheme.accent(a)).stroke(1.8f);
            icon.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(a.dp(30), a.dp(30));
            ip.gravity = Gravity.CENTER_HORIZONTAL;
            tile.addView(icon, ip);
            TextView name = VdTheme.text(a, Vd450.STRIP[i], 12);
            name.setGravity(Gravity.CENTER);
            name.setMinHeight(0);
            name.setPadding(0, a.dp(2), 0, 0);
            tile.addView(name);
            tile.setAlpha(supported ? 1f : 0.55f);
            tile.setContentDescription(UiText.f(supported ? "%s - paste link" : "%s - not supported",
                    UiText.t(Vd450.STRIP[i])));
            tile.setClickable(true);
            tile.setOnClickListener(v -> tap.accept(index));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(76), LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = a.dp(6);
            row.addView(tile, lp);
        }
        scroll.addView(row);
        return scroll;
    }
}
