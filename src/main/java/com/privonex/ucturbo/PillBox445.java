package com.privonex.ucturbo;

import android.content.Context;
import android.widget.FrameLayout;

/** Lets the intended size express centered pill padding while retaining exact parent-supplied sizes. */
final class PillBox445 extends FrameLayout {
  PillBox445(Context context) { super(context); }

  /** Only unspecified or maximum heights yield to child padding; exact heights remain intact. */
  static boolean wrapByContent(int heightMode) { return heightMode != MeasureSpec.EXACTLY; }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    if (!wrapByContent(heightMode)) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    int height = getMeasuredHeight();
    if (heightMode == MeasureSpec.AT_MOST) height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }
}
