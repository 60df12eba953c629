/*
 * Turns a showing Dialog into a bottom sheet that can be dragged down to close. apply runs style
 * now, on the next frame and 90 ms later. style exits while the dialog is not showing. On each
 * pass it re-applies the window layout, dim and surface, but it adds the handle pill and touch
 * grip only once, and it wires the grip through drag to slide the window's decor view. sheetDrag
 * is a separate handler for any host view, and both handlers use follow for the offset and
 * shouldClose for the decision, with velocity in dp per second.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

final class SwipeSheet445 {

    static final String TAG = "rabexSwipeSheet445";

    /**
     * True only when neither aurora nor materialYou is set and at least one of dark or matchSystem
     * is; for example dark false, matchSystem true and both others false gives true.
     */
    static boolean wantsSheet(boolean dark, boolean matchSystem, boolean aurora, boolean materialYou) {
        return !aurora && !materialYou && (dark || matchSystem);
    }

    static final int SWIPE_DP = 56;

    static final boolean ALL_CARDS = false;

    static final float DIM = 0.45f;

    static final long CLOSE_MS = 160L;

    static final long OPEN_MS = 220L;

    static final int R_TAG = R.id.rabexSwipeSheet445;

    private SwipeSheet445() {}

    /**
     * dragged is a downward offset in pixels and velocity is in dp per second. A fast fling closes
     * once past 8 dp; otherwise the offset must reach SWIPE_DP. At density 2 a 20 px drag at 1000
     * dp/s closes (20 > 16), while a slow drag needs 112 px. Zero or negative offsets and a
     * non-positive density never close.
     */
    static boolean shouldClose(float dragged, float density, float velocity) {
        if (dragged <= 0f || density <= 0f) return false;
        if (velocity >= 900f && dragged > 8f * density) return true;
        return dragged >= SWIPE_DP * density;
    }

    /**
     * Clamps upward movement to zero so the sheet follows the finger downward only and never rises
     * above its resting place.
     */
    static float follow(float rawDelta) {
        return rawDelta < 0f ? 0f : rawDelta;
    }

    /**
     * State lives in one-element arrays because the lambda cannot reassign captured locals; each
     * call gets its own set, so handlers on different hosts do not share it. ACTION_DOWN returns
     * true so the host keeps receiving the rest of the gesture.
     */
    static void sheetDrag(Dialog dialog, View host) {
        if (dialog == null || host == null) return;
        final float[] downY = {0f};
        final boolean[] dragging = {false};
        final VelocityTracker[] vt = {null};
        host.setOnTouchListener((v, e) -> {
            float d = v.getResources().getDisplayMetrics().density;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY[0] = e.getRawY();
                    dragging[0] = true;
                    v.animate().cancel();
                    vt[0] = VelocityTracker.obtain();
                    vt[0].addMovement(e);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once an up or cancel has cleared dragging, stray moves are passed on instead
                    // of moving the host.
                    if (!dragging[0]) return false;
                    if (vt[0] != null) vt[0].addMovement(e);
                    v.setTranslationY(follow(e.getRawY() - downY[0]));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging[0]) return false;
                    dragging[0] = false;
                    float vel = 0f;
                    if (vt[0] != null) {
                        vt[0].addMovement(e);
                        vt[0].computeCurrentVelocity(1000);
                        // computeCurrentVelocity(1000) yields pixels per second; dividing by
                        // density gives dp per second as shouldClose expects.
                        vel = vt[0].getYVelocity() / d;
                        vt[0].recycle();
                        vt[0] = null;
                    }
                    float offset = v.getTranslationY();
                    // A cancel never closes, it only snaps back; only a released finger past the
                    // threshold dismisses.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && shouldClose(offset, d, vel)) {
                        Haptics445.tap(v);
                        // RabexMenuDialog is dismissed at once; other dialogs first run
                        // Motion445.sheetOut on the host and dismiss in its end callback,
                        // rechecking isShowing since the dialog may already be gone by then.
                        if (dialog instanceof RabexMenuDialog) {
                            dialog.dismiss();
                        } else {
                            Motion445.sheetOut(v, () -> {
                                try {
                                    if (dialog.isShowing()) dialog.dismiss();
                                } catch (Throwable ignored) {}
                            });
                        }
                    } else if (offset != 0f) {
                        // Snaps back only when the host has moved; with motion off the reset is
                        // immediate.
                        if (RabexMotion.enabled(v.getContext())) {
                            v.animate().translationY(0f).setDuration(CLOSE_MS).start();
                        } else {
                            v.setTranslationY(0f);
                        }
                    }
                    return true;
                default:
                    return false;
            }
        });
    }

    static void card(MainActivity a, AlertDialog d) {
    }

    /**
     * Searches depth-first up to 12 levels below v for a visible ProgressBar; SeekBar is excluded
     * because it is a ProgressBar subclass. Visibility is tested on the bar itself, not on its
     * ancestors.
     */
    private static boolean hasProgress(View v, int depth) {
        if (v == null || depth > 12) return false;
        if (v instanceof ProgressBar && !(v instanceof SeekBar)
                && v.getVisibility() == View.VISIBLE) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasProgress(g.getChildAt(i), depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * Running style three times lets the styling land whether or not the dialog is already showing
     * when apply is called; repeat passes cannot duplicate the pill and grip because of the TAG
     * lookup in style.
     */
    static void apply(MainActivity a, Dialog d, int role) {
        if (a == null || d == null) return;
        style(a, d, role);
        Window w = d.getWindow();
        if (w == null) return;
        View content = w.getDecorView();
        content.post(() -> style(a, d, role));
        content.postDelayed(() -> style(a, d, role), 90L);
    }

    /**
     * Clearing the window background and the decor padding and background leaves the content
     * FrameLayout's surface as the only visible backdrop.
     */
    private static void style(MainActivity a, Dialog d, int role) {
        try {
            if (!d.isShowing()) return;
            Window w = d.getWindow();
            if (w == null) return;
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setDimAmount(DIM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            View decor = w.getDecorView();
            decor.setPadding(0, 0, 0, 0);
            decor.setBackground(null);
            View contents = w.findViewById(android.R.id.content);
            if (!(contents instanceof FrameLayout)) return;
            final FrameLayout sheet = (FrameLayout) contents;
            // unpattern must run before setBackground: the surface is a FeatureTheme.GlossCard,
            // whose class name starts with FeatureTheme$, so on later passes unpattern clears it
            // and the next line puts a fresh one back.
            unpattern(sheet, 0);
            sheet.setBackground(surface(a, role));
            sheet.setClipToOutline(true);
            // The grip carries TAG, so once it exists later passes stop here and never add a
            // second pill or grip.
            if (sheet.findViewWithTag(TAG) != null) return;
            sheet.setPadding(sheet.getPaddingLeft(), a.dp(18),
                    sheet.getPaddingRight(), sheet.getPaddingBottom());
            View pill = new View(a);
            GradientDrawable pg = new GradientDrawable();
            pg.setCornerRadius(a.dp(3));
            pg.setColor(a.dark() ? 0x66FFFFFF : 0x40000000);
            pill.setBackground(pg);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    a.dp(38), a.dp(4), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The 18 dp top padding plus this -10 dp margin places the 4 dp pill 8 dp below the
            // sheet's top edge.
            lp.topMargin = a.dp(-10);
            pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            sheet.addView(pill, lp);
            // The grip is an invisible full-width strip 44 dp tall starting at the sheet's top
            // edge (18 dp padding minus 18 dp margin); added after the pill, it draws over it and
            // gets touches first. It holds the accessibility description, while the pill is hidden
            // from accessibility.
            View grip = new View(a);
            grip.setTag(TAG);
            grip.setContentDescription(UiText.t("Swipe down to close"));
            FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, a.dp(44), Gravity.TOP);
            gp.topMargin = a.dp(-18);
            sheet.addView(grip, gp);
            // drag translates the decor view, so the whole window slides, not only the content.
            drag(a, d, decor, grip);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the sheet background from FeatureTheme.GlossCard for the given role, setting topOnly
     * on the card and on its pattern and turning on wash.
     */
    static Drawable surface(MainActivity a, int role) {
        FeatureTheme.GlossCard card = new FeatureTheme.GlossCard(a, role, true);
        card.topOnly = true;
        card.pattern.topOnly = true;
        card.wash = true;
        return card;
    }

    /**
     * Walks v and at most three levels of descendants, removing any background that is a
     * Gloss.Marked or an instance of a class nested in FeatureTheme.
     */
    private static void unpattern(View v, int depth) {
        if (v == null || depth > 3) return;
        Drawable bg = v.getBackground();
        if (bg instanceof Gloss.Marked || (bg != null
                && bg.getClass().getName().startsWith("com.privonex.ucturbo.FeatureTheme$"))) {
            v.setBackground(null);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) unpattern(g.getChildAt(i), depth + 1);
        }
    }

    /**
     * Unlike sheetDrag there is no dragging flag, so every move translates decor. Closing uses
     * cancel rather than dismiss, which also fires the dialog's cancel listener.
     */
    private static void drag(MainActivity a, Dialog d, View decor, View grip) {
        final float[] downY = {0f};
        final VelocityTracker[] vt = {null};
        grip.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY[0] = e.getRawY();
                    decor.animate().cancel();
                    vt[0] = VelocityTracker.obtain();
                    vt[0].addMovement(e);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (vt[0] != null) vt[0].addMovement(e);
                    decor.setTranslationY(follow(e.getRawY() - downY[0]));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float vel = 0f;
                    if (vt[0] != null) {
                        vt[0].addMovement(e);
                        vt[0].computeCurrentVelocity(1000);
                        vel = vt[0].getYVelocity()
                                / a.getResources().getDisplayMetrics().density;
                        vt[0].recycle();
                        vt[0] = null;
                    }
                    float dy = decor.getTranslationY();
                    // The exit target of h plus 24 dp moves the window more than its own height
                    // downward, out of view at the bottom.
                    int h = decor.getHeight();
                    if (e.getActionMasked() == MotionEvent.ACTION_UP
                            && shouldClose(dy, a.getResources().getDisplayMetrics().density, vel)) {
                        Haptics445.tap(decor);
                        if (RabexMotion.enabled(a)) {
                            decor.animate().translationY(h + a.dp(24)).setDuration(CLOSE_MS)
                                    .withEndAction(() -> {
                                        // isShowing is rechecked because the dialog may have
                                        // closed during the slide.
                                        try { if (d.isShowing()) d.cancel(); }
                                        catch (Throwable ignored) {}
                                    }).start();
                        } else {
                            try { d.cancel(); } catch (Throwable ignored) {}
                        }
                    } else if (RabexMotion.enabled(a)) {
                        // The snap back runs on every release that does not close, even at zero
                        // offset, and takes 180 ms rather than CLOSE_MS.
                        decor.animate().translationY(0f).setDuration(180L).start();
                    } else {
                        decor.setTranslationY(0f);
                    }
                    return true;
                default:
                    return false;
            }
        });
    }
}
