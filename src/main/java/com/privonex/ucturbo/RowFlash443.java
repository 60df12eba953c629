/*
 * Draws attention to a row by scrolling the nearest ScrollView ancestor so the row sits about a
 * third of the way down, then fading a rounded accent shade in and out over it. A row not yet
 * attached and laid out is retried up to 8 times, 90 ms apart.
 */
package com.privonex.ucturbo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

final class RowFlash443 {
    static final boolean ON = true;
    static void flash(View row) { if (row != null) flash(row, 0); }
    static void flash(View row, int tries) {
        if (!row.isAttachedToWindow() || row.getWidth() == 0 || row.getHeight() == 0) {
            if (tries < 8) row.postDelayed(() -> flash(row, tries + 1), 90L);
            return;
        }
        try {
            int top = row.getTop(); ViewParent p = row.getParent(); ScrollView scroller = null;
            // Adds each parent's top up to the ScrollView, giving the row's offset inside the
            // scrolled content.
            while (p instanceof View) { if (p instanceof ScrollView) { scroller = (ScrollView) p; break; } top += ((View) p).getTop(); p = p.getParent(); }
            // E.g. a 900 px scroller and a 120 px row scroll to top minus 260, never below 0.
            if (scroller != null) scroller.smoothScrollTo(0, Math.max(0, top - Math.max(0, (scroller.getHeight() - row.getHeight()) / 3)));
            Context ctx = row.getContext(); GradientDrawable shade = new GradientDrawable();
            shade.setColor(FeatureTheme.readableAccent(ctx, 4));
            shade.setCornerRadius(ctx.getResources().getDisplayMetrics().density * 12f);
            shade.setBounds(0, 0, row.getWidth(), row.getHeight()); shade.setAlpha(0);
            row.getOverlay().add(shade);
            // With reduceAnim set the shade pulses once and for a shorter time; otherwise it
            // pulses twice.
            boolean reduce = ctx.getSharedPreferences("uct", Context.MODE_PRIVATE).getBoolean("reduceAnim", false);
            ValueAnimator flash = reduce ? ValueAnimator.ofInt(0, 64, 64, 0) : ValueAnimator.ofInt(0, 72, 8, 72, 0);
            flash.setDuration(reduce ? 900 : 1150); flash.setStartDelay(260);
            flash.addUpdateListener(a -> { shade.setAlpha((Integer) a.getAnimatedValue()); row.invalidate(); });
            flash.addListener(new AnimatorListenerAdapter() {
                // The shade is removed on end or cancel, so it does not stay on the row.
                @Override public void onAnimationEnd(Animator a) { row.getOverlay().remove(shade); row.invalidate(); }
                @Override public void onAnimationCancel(Animator a) { row.getOverlay().remove(shade); }
            });
            flash.start();
        } catch (RuntimeException ignored) {}
    }
}
