package com.privonex.ucturbo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/** Open animation for dialogs: the dialog's content grows out of the tapped card. arm() records the card on tap,
 *  prepare() hooks the dialog that is about to show, play() runs on its first frame. */
final class CardOpen435 {
  private CardOpen435() {
  }

  /**
   * Snapshot of the tapped card: left, top, width and height are screen pixels, color is opaque,
   * and at is uptimeMillis() at the time of the tap.
   */
  static final class Pending {
    @androidx.annotation.NonNull
    WeakReference<MainActivity> act;
    int left;
    int top;
    int width;
    int height;
    int color;
    long at;
  }

  @androidx.annotation.Nullable
  static Pending pending;
  /** Emphasized easing curve of the open animation. */
  @androidx.annotation.NonNull
  static android.view.animation.PathInterpolator emphasized() {
    android.graphics.Path path = new android.graphics.Path();
    path.moveTo(0f, 0f);
    // The curve runs from (0,0) to (1,1). It reaches 0.4 of the progress at about 1/6 of the time,
    // then eases slowly into 1.
    path.cubicTo(0.05f, 0f, 0.133333f, 0.06f, 0.166666f, 0.4f);
    path.cubicTo(0.208333f, 0.82f, 0.25f, 1f, 1f, 1f);
    return new android.view.animation.PathInterpolator(path);
  }

  static long duration(@androidx.annotation.NonNull MainActivity a) {
    // Level 1 gives 220 ms and level 3 gives 400 ms. Any other level, including unknown ones,
    // gives 300 ms.
    int n = RabexMotion.level(a, "pages");
    if (n == 1) {
      return 220L;
    }
    if (n == 3) {
      return 400L;
    }
    return 300L;
  }

  /** How long an armed card waits for its dialog. */
  static final long WINDOW_MS = 450L;
  /** Scale the dialog content starts from. */
  static final float START_SCALE = 0.92f;

  /** Arms the open animation on a tap: snapshots the on-screen rect of the tapped view and its color; prepare()
   *  reads it within WINDOW_MS. */
  static void arm(@Nullable MainActivity a, @Nullable android.view.View from, int scrimColor) {
    // Cleared first, so a tap that is declined or throws never leaves an older card armed.
    pending = null;
    try {
      // A detached or zero-width view has no usable on-screen rect.
      if (a == null || from == null || !from.isAttachedToWindow() || from.getWidth() <= 0) {
        return;
      }
      if (!RabexMotion.famOn(a, "pages")) {
        return;
      }
      int[] loc = new int[2];
      from.getLocationOnScreen(loc);
      // What the user saw (honoring a press-scale in flight), not the stored layout bounds.
      int vw = Math.round(from.getWidth() * from.getScaleX());
      int vh = Math.round(from.getHeight() * from.getScaleY());
      Pending pe = new Pending();
      pe.act = new WeakReference<>(a);
      pe.left = loc[0];
      pe.top = loc[1];
      pe.width = vw;
      pe.height = vh;
      // Only the RGB of scrimColor is kept and alpha is forced to 0xFF, e.g. 0x80123456 becomes
      // 0xFF123456. The scrim's fade is driven by setAlpha instead.
      pe.color = 0xFF000000 | (scrimColor & 0xFFFFFF);
      pe.at = android.os.SystemClock.uptimeMillis();
      pending = pe;
      final Pending armed = pe;
      // Expiry timer. It checks identity so that an older timer never clears a newer tap.
      a.ui.postDelayed(() -> {
        if (pending == armed) {
          pending = null;
        }
      }, WINDOW_MS);
    } catch (Throwable t) {
      pending = null;
    }
  }

  /** Hooks the open animation into a dialog that is about to show. Returns true if handled. */
  static boolean prepare(@Nullable MainActivity a, @Nullable android.app.Dialog d) {
    Pending p = pending;
    if (p == null) {
      return false;
    }
    // A tap is consumed once, even when the checks below reject it, so one tap animates at most
    // one dialog.
    pending = null;
    try {
      if (p.act.get() != a || android.os.SystemClock.uptimeMillis() - p.at > WINDOW_MS) {
        return false;
      }
      if (d == null || d.getWindow() == null) {
        return false;
      }
      if (!RabexMotion.famOn(a, "pages")) {
        return false;
      }
      Window w = d.getWindow();
      // Read before setWindowAnimations(0), so putAnim() can restore the dialog's own animation.
      final int oldAnim = w.getAttributes().windowAnimations;
      // Make the window translucent for the animation; CardOpen450Zero puts the old format back.
      CardOpen450Zero.keep(w);
      w.setFormat(android.graphics.PixelFormat.TRANSLUCENT);
      // This animation replaces the window animation; putAnim() restores it.
      w.setWindowAnimations(0);
      // Start on the first pre-draw, once the content is laid out.
      final View decor = w.getDecorView();
      decor.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
        boolean done;

        @Override
        public boolean onPreDraw() {
          // Guards against a second pre-draw that arrives before the removal takes effect.
          if (done) {
            return true;
          }
          done = true;
          try {
            decor.getViewTreeObserver().removeOnPreDrawListener(this);
          } catch (Throwable ignore) {
          }
          return play(a, w, decor, p, oldAnim);
        }
      });
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Restores the window format and the window animations. */
  static void putAnim(@Nullable Window w, int oldAnim) {
    CardOpen450Zero.back(w);
    try {
      // Only writes when the value differs, so an unchanged window is left alone.
      if (w != null && w.getAttributes().windowAnimations != oldAnim) {
        w.setWindowAnimations(oldAnim);
      }
    } catch (Throwable ignore) {
    }
  }

  /** Runs the open animation on the dialog's content view (id content, else the decor): it starts at the tapped
   *  card's rect, filled with the card's color, and grows to full size. Returns true so the frame is drawn. */
  static boolean play(@NonNull MainActivity a, @NonNull Window w, @NonNull View decor,
                      @NonNull Pending p, int oldAnim) {
    View to = decor.findViewById(android.R.id.content);
    View target = to != null ? to : decor;
    int tHere = target.getWidth();
    int tHereH = target.getHeight();
    if (tHere <= 0 || tHereH <= 0) {
      // No layout yet: nothing to animate from, simply reveal.
      putAnim(w, oldAnim);
      return true;
    }
    int[] toLoc = new int[2];
    target.getLocationOnScreen(toLoc);

    // Pivot = the card's center in the content's coordinates, so the content grows out of the card.
    final float pivotX = p.left - toLoc[0] + p.width / 2f;
    final float pivotY = p.top - toLoc[1] + p.height / 2f;
    // The content starts at START_SCALE, so the unscaled clip rect is the card grown by 1 / START_SCALE.
    final float grow = 1.0869565f;
    final android.graphics.RectF start = new android.graphics.RectF(pivotX - p.width * grow / 2f,
        pivotY - p.height * grow / 2f, p.width * grow / 2f + pivotX, p.height * grow / 2f + pivotY);
    final android.graphics.RectF end = new android.graphics.RectF(0f, 0f, tHere, tHereH);
    // 20dp on screen, grown the same way as the rect.
    final float r0 = a.dp(20f) * grow;
    // State put back by revert.
    final Drawable baseBg = decor.getBackground();
    final Drawable baseFg = target.getForeground();
    final android.view.ViewOutlineProvider baseOp = target.getOutlineProvider();
    final boolean baseClip = target.getClipToOutline();
    final float baseZ = target.getTranslationZ();
    final int baseStatusBar = w.getStatusBarColor();
    final int baseNavBar = w.getNavigationBarColor();
    // The card's color covers the content at first and fades out.
    final ColorDrawable scrim = new ColorDrawable(p.color);

    final android.graphics.RectF rect = new android.graphics.RectF(start);
    final float[] rr = {r0};
    final Runnable revert = () -> {
      try {
        target.setScaleX(1f);
        target.setScaleY(1f);
        target.setTranslationZ(baseZ);
        target.setClipToOutline(baseClip);
        target.setOutlineProvider(baseOp);
        target.setForeground(baseFg);
        // When the decor had no background, the dialog gets a.cBg() rather than staying
        // transparent.
        w.setBackgroundDrawable(baseBg != null ? baseBg : new ColorDrawable(a.cBg()));
        w.setStatusBarColor(baseStatusBar);
        w.setNavigationBarColor(baseNavBar);
      } catch (Throwable ignore) {
      }
      putAnim(w, oldAnim);
    };
    try {
      // Transparent window background and bars while the content grows.
      w.setBackgroundDrawable(new ColorDrawable(0x00000000));
      w.setStatusBarColor(0x00000000);
      w.setNavigationBarColor(0x00000000);
      target.setPivotX(pivotX);
      target.setPivotY(pivotY);
      target.setScaleX(START_SCALE);
      target.setScaleY(START_SCALE);
      // Clip the content to the rounded rect that moves from the card to the full content.
      target.setOutlineProvider(new android.view.ViewOutlineProvider() {
        @Override
        public void getOutline(View v, android.graphics.Outline o) {
          o.setRoundRect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom), rr[0]);
        }
      });
      target.setClipToOutline(true);
      target.setTranslationZ(a.dp(6f));
      scrim.setAlpha(0xFF);
      target.setForeground(scrim);
    } catch (Throwable t) {
      // Undoes whatever part of the setup was applied. It still returns true, so the dialog is
      // drawn unanimated.
      revert.run();
      return true;
    }

    final View view = target;
    ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
    va.setDuration(duration(a));
    va.setInterpolator(emphasized());
    va.addUpdateListener(anim -> {
      // f is the eased value and drives the geometry. e is linear and drives only the fade.
      float f = (Float) anim.getAnimatedValue();
      // Linear progress, used for the fade of the card's color.
      float e = anim.getAnimatedFraction();
      rect.set(start.left + (end.left - start.left) * f, start.top + (end.top - start.top) * f,
        start.right + (end.right - start.right) * f, start.bottom + (end.bottom - start.bottom) * f);
      // The corner radius goes from r0 down to 0, so the final frame has square corners.
      rr[0] = r0 * (1f - f);
      // The scale runs 0.92 → 1; at f = 0.5 it is 0.96.
      float sc = START_SCALE + (1f - START_SCALE) * f;
      view.setScaleX(sc);
      view.setScaleY(sc);
      target.setTranslationZ(a.dp(6f) * (1f - f));
      // The card's color is gone after 70% of the time.
      float t2 = Math.min(1f, e / 0.70f);
      // Example: e = 0.35 gives t2 = 0.5 and alpha 128. From e = 0.70 on, alpha stays 0.
      scrim.setAlpha(Math.round(0xFF * (1f - t2)));
      // The outline provider is only queried again after invalidation, so without this the clip
      // would not move.
      view.invalidateOutline();
    });
    va.addListener(new AnimatorListenerAdapter() {
      boolean ended;

      @Override
      public void onAnimationEnd(Animator a0) {
        // cancel() reports both cancel and end, so this flag keeps revert to one run.
        if (ended) {
          return;
        }
        ended = true;
        revert.run();
      }

      @Override
      public void onAnimationCancel(Animator a0) {
        if (ended) {
          return;
        }
        ended = true;
        revert.run();
      }
    });
    // If the dialog is dismissed mid-animation, stop the animator.
    decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        try {
          // Canceling fires the listener above, which restores the window and the view.
          va.cancel();
        } catch (Throwable ignore) {
        }
        v.removeOnAttachStateChangeListener(this);
      }
    });
    va.start();
    return true;
  }
}
