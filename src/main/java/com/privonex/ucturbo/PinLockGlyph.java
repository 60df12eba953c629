package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** Padlock glyph whose shackle animates between open and closed, gated by motion settings. */
final class PinLockGlyph extends View {
  final MainActivity activity;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final RectF arc = new RectF();
  ValueAnimator animation;
  float closed;
  int ink;

  PinLockGlyph(MainActivity activity) {
    super(activity);
    this.activity = activity;
    setContentDescription(UiText.t("PIN entry lock"));
  }

  void setClosed(boolean closed) {
    float target = closed ? 1f : 0f;
    if (animation != null) animation.cancel();
    if (!RabexMotion.enabled(activity) || activity.motionPaused) {
      this.closed = target;
      invalidate();
      return;
    }
    animation = ValueAnimator.ofFloat(this.closed, target);
    animation.setDuration(260);
    animation.setInterpolator(new DecelerateInterpolator());
    animation.addUpdateListener(animator -> {
      this.closed = (float) animator.getAnimatedValue();
      invalidate();
    });
    animation.start();
  }

  @Override protected void onDraw(Canvas canvas) {
    int saved = canvas.save();
    float scale = Math.min(getWidth(), getHeight()) / 24f;
    canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
    canvas.scale(scale, scale);
    paint.setColor(ink != 0 ? ink : activity.headColor(0xFF0878FF));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.5f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    canvas.drawRoundRect(new RectF(5f, 11f, 19f, 21f), 3f, 3f, paint);
    arc.set(8f, 3f, 16f, 15f);
    float opening = 1f - closed;
    canvas.drawArc(arc, 180f + 25f * opening, 180f - 70f * opening, false, paint);
    canvas.drawLine(8f, 9f, 8f, 11f, paint);
    canvas.drawLine(16f, 9f - 4f * opening, 16f, 11f - 5f * opening, paint);
    canvas.drawCircle(12f, 15.5f, 1f, paint);
    canvas.drawLine(12f, 16.5f, 12f, 18f, paint);
    canvas.restoreToCount(saved);
  }

  @Override protected void onDetachedFromWindow() {
    if (animation != null) animation.cancel();
    super.onDetachedFromWindow();
  }
}
