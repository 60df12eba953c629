/*
 * Adds ripple touch feedback to clickable views. watch() walks a view tree once and again after
 * global layouts, at most once per 120 ms, so views added later also get ripples. tree() skips
 * excluded views together with their subtrees. It puts a rounded ripple foreground on clickable
 * views and a ripple selector on list views. Both maps are weak, so they record installed ripples
 * and exclusions without keeping views alive.
 */
package com.privonex.ucturbo;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.WeakHashMap;

final class TapFeedback {
    /**
     * Maps each view to the ripple put on it, so a later pass sees its own foreground and stops.
     */
    static final WeakHashMap<View, Drawable> installed = new WeakHashMap<>();
    static final WeakHashMap<View, Object> EXCLUDED = new WeakHashMap<>();

    static void exclude(View v) {
        if (v != null) EXCLUDED.put(v, Boolean.TRUE);
    }

    static void apply(View v) {
        if (v == null || v instanceof WebView || v instanceof SurfaceView || v instanceof SeekBar
                || v instanceof EditText) return;
        Drawable existing = v.getForeground();
        if (installed.get(v) == existing && existing != null) return;
        // A non-ripple foreground is left alone. A ripple this map did not record is replaced.
        if (existing != null && !(existing instanceof RippleDrawable)) return;
        boolean dark = PopupGlass.dark(v.getContext());
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        // The white mask with 8 dp corners limits where the ripple shows.
        mask.setCornerRadius(8 * v.getResources().getDisplayMetrics().density);
        RippleDrawable rd = new RippleDrawable(
                ColorStateList.valueOf(dark ? 0x558dccff : 0x440878cf), null, mask);
        v.setForeground(rd);
        installed.put(v, rd);
    }

    static void tree(View v) {
        // Returning here also skips every descendant of an excluded view.
        if (EXCLUDED.containsKey(v)) return;
        if (v instanceof WebView || v instanceof SurfaceView) return;
        if (v.isClickable() || v.isLongClickable()) apply(v);
        // A list view whose selector is not already a ripple gets one drawn on top of its rows.
        if (v instanceof AbsListView) {
            AbsListView lv = (AbsListView) v;
            if (!(lv.getSelector() instanceof RippleDrawable)) {
                lv.setSelector(new RippleDrawable(
                        ColorStateList.valueOf(0x440878cf), null, new ColorDrawable(0xffffffff)));
                lv.setDrawSelectorOnTop(true);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i));
        }
    }

    static void watch(View root) {
        tree(root);
        // A one-element array lets the lambda keep the time of the last walk.
        final long[] last = {0};
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            long now = SystemClock.uptimeMillis();
            // Layouts within 120 ms of the last walk are skipped. With layouts at 1000 and 1080
            // ms, only the first one walks.
            if (now - last[0] < 120) return;
            last[0] = now;
            tree(root);
        });
    }
}
