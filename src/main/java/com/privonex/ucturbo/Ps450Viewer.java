/*
 * Adds a row of two pill buttons across the top of an already built image viewer dialog for a
 * private file. The restore pill hands the file to Ps451.restore and the more pill to
 * Img450.privateMore, and both get the same callback, which closes the dialog once the file is
 * gone from disk. Pills are styled by pill and sized in pixels by dp. Any failure while building
 * is logged to RingLog439 and leaves the dialog as it was.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Private viewer controls: restore and more-actions pills over the image. */
final class Ps450Viewer {
  private Ps450Viewer() {}

  static void attach(MainActivity a, Dialog d, File file) {
    if (a == null || d == null || file == null) return;
    try {
      // Passed to both actions as their finish callback, so the viewer closes only when the action
      // really removed the file; if the file still exists the dialog stays open.
      Runnable viewerImageGone = () -> {
        try {
          if (!file.exists() && d.isShowing()) d.dismiss();
        } catch (Throwable ignored) {}
      };
      LinearLayout bar = new LinearLayout(a);
      bar.setOrientation(LinearLayout.HORIZONTAL);
      bar.setGravity(Gravity.END);
      int p = dp(a, 10);
      bar.setPadding(p, p, p, p);
      TextView restore = pill(a, UiText.t("Restore to Gallery"));
      restore.setContentDescription(UiText.t("Restore to Gallery"));
      restore.setOnClickListener(v -> Ps451.restore(a, file, viewerImageGone, (TextView) v));
      TextView more = pill(a, "⋯");
      more.setContentDescription(UiText.t("More"));
      more.setOnClickListener(v -> Img450.privateMore(a, d, v, file, viewerImageGone));
      bar.addView(restore, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(a, 48)));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48));
      lp.leftMargin = dp(a, 8);
      bar.addView(more, lp);
      // The bar is MATCH_PARENT wide, WRAP_CONTENT high and pinned to the top; addContentView
      // layers it over the dialog's existing content rather than replacing it.
      d.addContentView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
    } catch (Throwable t) { RingLog439.note(a, "ps450.viewer", t); }
  }

  static TextView pill(MainActivity a, String s) {
    TextView tv = new TextView(a);
    tv.setText(s);
    tv.setTextColor(0xFFFFFFFF);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    tv.setGravity(Gravity.CENTER);
    tv.setPadding(dp(a, 16), 0, dp(a, 16), 0);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0x99000000);
    bg.setCornerRadius(dp(a, 24));
    bg.setStroke(Math.max(1, dp(a, 1)), 0x55FFFFFF);
    tv.setBackground(bg);
    tv.setClickable(true);
    tv.setFocusable(true);
    return tv;
  }

  /**
   * Example: density 2.75 turns 10 into 27.5, rounded to 28 pixels.
   */
  static int dp(MainActivity a, int v) {
    float density = a.getResources().getDisplayMetrics().density;
    return Math.round(v * density);
  }
}
