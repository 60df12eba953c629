/*
 * Draws a two-line centered wordmark. Its height is 0.36 of its width, and every text size and
 * position is a fraction of that width. A large bold name sits above a small spaced subtitle, with
 * a short accent line on each side of the subtitle. darkBg picks light text colors for dark
 * backgrounds and dark ones otherwise.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public class WordmarkView extends View {
  /**
   * Read only when drawing, so a new value shows after the next redraw.
   */
  public boolean darkBg = false;
  final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public WordmarkView(Context c) { super(c);
   // The wordmark reads as one name rather than its separate drawn words.
   setContentDescription(UiText.t("Rabex Browser")); }
  @Override protected void onMeasure(int wSpec, int hSpec) {
    int w = MeasureSpec.getSize(wSpec);
    // A width of 500 gives a height of 180.
    setMeasuredDimension(w, (int)(w * 0.36f));
  }
  @Override protected void onDraw(Canvas c) {
    float w = getWidth();
    p.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
    // With the baseline equal to the text size, a 500-wide view gets 112.5px name text on the
    // 112.5 baseline.
    p.setTextSize(w * 0.225f);
    p.setTextAlign(Paint.Align.CENTER);
    p.setColor(darkBg ? 0xFFF6FAFF : 0xFF102443); // adapts to page background
    c.drawText("RABEX", w / 2f, w * 0.225f, p);
    p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    p.setTextSize(w * 0.049f);
    p.setColor(darkBg ? 0xFFA2C5E6 : 0xFF597591);
    c.drawText("B R O W S E R", w / 2f, w * 0.315f, p);
    p.setStrokeWidth(w * 0.004f);
    p.setColor(0xFF12BCE4);
    // The lines sit slightly above the subtitle baseline. At width 500 they run from x 30 to 95
    // and from 405 to 470 at y 147.
    c.drawLine(w * 0.06f, w * 0.294f, w * 0.19f, w * 0.294f, p);
    c.drawLine(w * 0.81f, w * 0.294f, w * 0.94f, w * 0.294f, p);
  }
}
