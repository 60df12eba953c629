/*
 * Slides bottom sheets in and out with fixed durations and interpolators, and jumps straight to
 * the end state when RabexMotion reports motion as disabled.
 */
package com.privonex.ucturbo;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

final class Motion445 {
    static final long SHEET_IN_MS = 220;
    static final long SHEET_OUT_MS = 160;
    static final long MENU_MS = 160;
    static final long SNACK_MS = 160;
    static final long CARD_IN_MS = 180;
    static final long CARD_OUT_MS = 140;
    static final float CARD_FROM = 0.94f;
    static final float DIM = 0.45f;

    private Motion445() {}

    static void sheetIn(View sheet) {
        if (sheet == null) return;
        if (!RabexMotion.enabled(sheet.getContext())) {
            sheet.setTranslationY(0f); sheet.setAlpha(1f); return;
        }
        sheet.animate().cancel();
        sheet.setAlpha(1f);
        // Placed a full screen height down at once, so the sheet is not seen at rest before the
        // posted slide starts.
        sheet.setTranslationY(sheet.getResources().getDisplayMetrics().heightPixels);
        // Once laid out, start from the sheet's own height and slide up
        sheet.post(() -> {
            int h = sheet.getHeight();
            // Falls back to half the screen height while the sheet still has zero height.
            sheet.setTranslationY(h > 0 ? h : sheet.getResources().getDisplayMetrics().heightPixels / 2f);
            // Start delay and end action are reset so that settings from an earlier animation on
            // this view are not reused.
            sheet.animate().translationY(0f).setStartDelay(0)
                    .setDuration(SHEET_IN_MS)
                    .setInterpolator(new DecelerateInterpolator(1.6f))
                    .withEndAction(null).start();
        });
    }

    static void sheetOut(View sheet, Runnable end) {
        // end runs at once when there is nothing to animate or the view is detached, so callers
        // get it in every case.
        if (sheet == null || !RabexMotion.enabled(sheet.getContext())
                || !sheet.isAttachedToWindow()) {
            if (end != null) end.run();
            return;
        }
        sheet.animate().cancel();
        // Moves the sheet down by its height (at least 1 px) plus 24 dp, for example 600 + 48 =
        // 648 px at density 2.
        sheet.animate()
                .translationY(Math.max(sheet.getHeight(), 1)
                        + 24f * sheet.getResources().getDisplayMetrics().density)
                .setStartDelay(0).setDuration(SHEET_OUT_MS)
                .setInterpolator(new AccelerateInterpolator(1.4f))
                .withEndAction(() -> { if (end != null) end.run(); })
                .start();
    }

}
