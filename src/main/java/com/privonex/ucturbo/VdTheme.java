package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The Video Downloader's look: its plum accent on cards, tabs, buttons and sheets, readable in the
 * light and the dark theme. Texts made here follow the card they sit on (see tree); a text given a
 * colour with tint keeps it.
 */
final class VdTheme {
    private VdTheme() {}

    static final int PLUM = 0xFF8E3A60;
    /** Texts made by text(); tree colours only these. */
    static final Set<TextView> made = Collections.newSetFromMap(new WeakHashMap<>());
    /** Texts with their own colour (tint, action); tree leaves them alone. */
    static final Set<TextView> tinted = Collections.newSetFromMap(new WeakHashMap<>());
    /** The fill of each card, so the texts inside it get a readable colour. */
    static final WeakHashMap<View, Integer> cards = new WeakHashMap<>();

    /** Body text colour on the page background. */
    static int ink(MainActivity a) { return a.dark() ? 0xFFEFF3F8 : 0xFF172C3E; }

    /** The accent as text on the page: plum by day, a light rose at night. */
    static int accent(MainActivity a) { return a.dark() ? 0xFFF0BDD4 : PLUM; }

    /** The page colour behind the Video Downloader (also its status bar in a context page). */
    static int background(MainActivity a) { return a.dark() ? 0xFF121D27 : 0xFFFBF6F8; }

    /** A vertical body with the page padding. */
    static LinearLayout body(MainActivity a) {
        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(16));
        return b;
    }

    /** A translated text of size sp; its colour follows the card it ends up on. */
    static TextView text(MainActivity a, String s, int sp) {
        TextView v = new TextView(a);
        v.setText(UiText.t(s == null ? "" : s));
        v.setTextSize(sp);
        v.setTextColor(ink(a));
        v.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
        v.setMinHeight(a.dp(32));
        made.add(v);
        return v;
    }

    /** Gives a text its own colour, kept by tree. */
    static void tint(TextView v, int color) {
        if (v == null) return;
        tinted.add(v);
        v.setTextColor(color);
    }

    /** The fill a card of this colour gets in the current theme. */
    static int cardFill(MainActivity a, int color) {
        if (!a.dark()) return color;
        return (color | 0xFF000000) == 0xFFFFFFFF ? 0xFF1B2A3D : FeatureTheme.mix(color, 0xFF0E1724, 0.35f);
    }

    /** A rounded card of the colour, stacking its children; spaced from the next card. */
    static LinearLayout card(MainActivity a, int color) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        int fill = cardFill(a, color);
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(a.dp(18));
        g.setStroke(Math.max(1, a.dp(1)), FeatureTheme.withAlpha(PLUM, a.dark() ? 0x55 : 0x2E));
        c.setBackground(g);
        c.setPadding(a.dp(6), a.dp(8), a.dp(6), a.dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = a.dp(10);
        c.setLayoutParams(lp);
        cards.put(c, fill);
        return c;
    }

    /** A soft pill of the colour behind a field, tab or badge. */
    static Drawable gloss(MainActivity a, int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(FeatureTheme.withAlpha(color, 0xEE));
        g.setCornerRadius(a.dp(14));
        return g;
    }

    /** A tile or button surface; the selected one is framed in the accent. */
    static Drawable surface(MainActivity a, boolean selected) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(a.dark() ? (selected ? 0xFF452B3C : 0xFF1B2A3D) : (selected ? 0xFFF3E7EE : 0xFFF5F8FA));
        d.setCornerRadius(a.dp(14));
        d.setStroke(a.dp(selected ? 2 : 1), selected ? PLUM : (a.dark() ? 0xFF2A3A50 : 0xFFDCE4EB));
        return d;
    }

    /** A neutral grey button surface. */
    static Drawable graySurface(MainActivity a) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(a.dark() ? 0xFF2A3A50 : 0xFFE9EDF1);
        d.setCornerRadius(a.dp(14));
        return d;
    }

    /**
     * A button: primary is filled plum with white text, the other is framed in the accent. A tap
     * runs the action (callers may set their own listener instead).
     */
    static TextView action(MainActivity a, String label, boolean primary, Runnable run) {
        TextView b = new TextView(a);
        b.setText(UiText.t(label == null ? "" : label));
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(a.dp(48));
        b.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(a.dp(14));
        if (primary) g.setColor(PLUM);
        else {
            g.setColor(Color.TRANSPARENT);
            g.setStroke(Math.max(1, a.dp(1)), accent(a));
        }
        b.setBackground(g);
        tint(b, primary ? Color.WHITE : accent(a));
        b.setClickable(true);
        b.setOnClickListener(v -> { if (run != null) run.run(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Colours the texts made by text() under root for the card they sit on: light text on a dark
     * card, ink on a light one. Tinted texts keep their colour.
     */
    static void tree(MainActivity a, View root) {
        tree(root, a.dark() ? background(a) : 0xFFFFFFFF, a);
    }

    private static void tree(View v, int fill, MainActivity a) {
        if (v == null) return;
        Integer own = cards.get(v);
        if (own != null) fill = own;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (made.contains(t) && !tinted.contains(t))
                t.setTextColor(FeatureTheme.luminance(fill) < 0.3 ? 0xFFF7F1F4 : 0xFF172C3E);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), fill, a);
        }
    }

    /**
     * A bottom sheet (not yet shown) holding root on the Video Downloader's washed surface; a tap
     * above it closes it. It is tracked with the app's alerts.
     */
    static Dialog sheet(MainActivity a, LinearLayout root) {
        Dialog d = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        FrameLayout frame = new FrameLayout(a);
        frame.setOnClickListener(v -> d.dismiss());
        ScrollView scroll = new ScrollView(a);
        scroll.setBackground(FeatureTheme.popupSheet(a, FeatureTheme.VD));
        scroll.setClickable(true);
        root.setPadding(root.getPaddingLeft(), Math.max(root.getPaddingTop(), a.dp(12)), root.getPaddingRight(),
                Math.max(root.getPaddingBottom(), a.dp(16)));
        scroll.addView(root);
        frame.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        d.setContentView(frame);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0x73000000));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        RabexMotion.sheet(w);
        a.regAlert(d);
        return d;
    }

    /** Gives a shown dialog of the Video Downloader its surface and accent buttons; safe to repeat. */
    static void dialog(MainActivity a, AlertDialog d) {
        if (d == null) return;
        Window w = d.getWindow();
        if (w != null) w.setBackgroundDrawable(FeatureTheme.popupSurface(a, FeatureTheme.VD));
        for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d.getButton(id);
            if (b != null) b.setTextColor(accent(a));
        }
    }

    /**
     * A download queued from the Video Downloader: while its page is open, the inline slot shows
     * the item's progress until it ends.
     */
    static void added(MainActivity a, DlCore.Item item) {
        VdInlineUi inline = a.vdPaste().inlineView;
        if (item == null || inline == null || !inline.attached.getAsBoolean()) return;
        inline.slot.setVisibility(View.VISIBLE);
        inline.trackDownload(item);
    }
}
