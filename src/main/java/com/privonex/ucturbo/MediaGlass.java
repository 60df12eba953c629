/*
 * Supplies colors, dialog theming and background drawables for media popups. Colors have light
 * constants and darker-theme variants chosen through PopupGlass.dark. themeDialog sizes the
 * window, then themes and restyles the whole view tree. The three surface methods fall back to a
 * plain RabexSurface when the context is a private player source, a private world or an incognito
 * tab. Otherwise they use FeatureTheme surfaces.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Shared glass surfaces, colors and typography for media tools and popups. */
final class MediaGlass {
  /**
   * These are light-theme values. blue, muted and text return the dark variants when
   * PopupGlass.dark is true.
   */
  static final int BLUE = 0xFF0878CF, TEXT = 0xFF17233D, MUTED = 0xFF566778, SPACE = 4;
  static final int TOUCH = 48, RADIUS = 12, TITLE_SP = 12, META_SP = 10;

  static int blue(Context c) { return PopupGlass.dark(c) ? 0xFF83B7FF : BLUE; }
  static int muted(Context c) { return PopupGlass.dark(c) ? 0xFFB9CBD9 : MUTED; }
  static int text(Context c) { return PopupGlass.dark(c) ? 0xFFEAF0F6 : TEXT; }

  /**
   * The width is the screen width minus 32dp, capped at 480dp. For example, a 360dp screen at
   * density 2 gives min(720 − 64, 960) = 656 px.
   */
  static void themeDialog(AlertDialog dialog) {
    Window window = dialog.getWindow();
    if (window == null) return;
    window.setBackgroundDrawable(PopupGlass.surface(dialog.getContext()));
    window.setDimAmount(.55f);
    Resources r = dialog.getContext().getResources();
    int width = Math.min(r.getDisplayMetrics().widthPixels
        - (int) (32 * r.getDisplayMetrics().density), (int) (480 * r.getDisplayMetrics().density));
    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    themeTree(window.getDecorView());
    PopupGlass.apply(dialog);
    // The background is set again after PopupGlass.apply, so the glass surface is the last
    // background left on the window.
    window.setBackgroundDrawable(PopupGlass.surface(dialog.getContext()));
    for (int id : new int[]{AlertDialog.BUTTON_POSITIVE,
        AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
      // Buttons the dialog lacks come back null and are skipped.
      Button button = dialog.getButton(id);
      if (button != null) {
        PopupGlass.themeText(button);
        button.setAllCaps(false);
      }
    }
  }

  /**
   * Walks the tree recursively. Every TextView is themed, and all but EditText are set to 14sp, so
   * input fields keep their own size.
   */
  static void themeTree(View view) {
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      PopupGlass.themeText(text);
      if (!(text instanceof EditText)) text.setTextSize(14);
    }
    if (view instanceof ViewGroup) {
      // Clear the framework's own panel backgrounds so the glass surface shows through.
      if (view.getId() != View.NO_ID) {
        String name = "";
        // If the name lookup fails, the name stays empty and the panel keeps its background.
        try { name = view.getResources().getResourceEntryName(view.getId()); }
        catch (Exception ignored) {}
        if (name.equals("parentPanel") || name.equals("topPanel")
            || name.equals("contentPanel") || name.equals("buttonPanel")
            || name.equals("customPanel"))
          view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
      }
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) themeTree(group.getChildAt(i));
    }
  }

  /**
   * The tabs.isEmpty check keeps tab() from being called when there are no tabs.
   */
  static Drawable surface(Context c) {
    if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource)
      return new RabexSurface(false);
    MainActivity privateHost = PopupGlass.settingsActivity(c);
    if (privateHost != null && (privateHost.privateWorldActive
        || (!privateHost.tabs.isEmpty() && privateHost.tab().incognito)))
      return new RabexSurface(false);
    return FeatureTheme.surface(c, FeatureTheme.family(c), false);
  }

  /** Sheet surface; private contexts get the plain surface. */
  static Drawable surfaceSheet(Context c) {
    if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource)
      return new RabexSurface(false);
    MainActivity privateHost = PopupGlass.settingsActivity(c);
    if (privateHost != null && (privateHost.privateWorldActive
        || (!privateHost.tabs.isEmpty() && privateHost.tab().incognito)))
      return new RabexSurface(false);
    // A negative hero family selects the fixed sheet style 4 instead of a popup sheet for that
    // family.
    int dynamic = FeatureTheme.heroFamily(c);
    return dynamic < 0 ? FeatureTheme.surfaceSheet(c, 4)
        : FeatureTheme.popupSheet(c, dynamic);
  }

  /** Rounded surface; private contexts get the plain surface clipped to rounded corners. */
  static Drawable surfaceRounded(Context c) {
    if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource)
      return new RoundedWash(c, false);
    MainActivity privateHost = PopupGlass.settingsActivity(c);
    if (privateHost != null && (privateHost.privateWorldActive
        || (!privateHost.tabs.isEmpty() && privateHost.tab().incognito)))
      return new RoundedWash(c, false);
    return FeatureTheme.surface(c, FeatureTheme.family(c), true);
  }

  /** Clips a plain surface to rounded corners without bitmap allocation. */
  static final class RoundedWash extends Drawable {
    final RabexSurface base;
    final float r;

    RoundedWash(Context c, boolean graphite) {
      base = new RabexSurface(graphite);
      // The same 20dp radius is used for the clip path and for getOutline, so the drawn shape and
      // the outline agree.
      r = FeatureTheme.dp(c, 20);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      Path p = new Path();
      p.addRoundRect(new RectF(bounds), r, r,
          Path.Direction.CW);
      // save and restoreToCount limit the clip to this drawable's own drawing.
      int count = canvas.save();
      canvas.clipPath(p);
      base.setBounds(bounds);
      base.draw(canvas);
      canvas.restoreToCount(count);
    }

    /**
     * Alpha and color filters are ignored, and the opacity is always reported as translucent.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    @Override public void getOutline(Outline outline) {
      outline.setRoundRect(getBounds(), r);
    }
  }

  /**
   * A three-stop top-to-bottom gradient with RADIUS-dp corners and a stroke at least 1px wide.
   */
  static GradientDrawable iconGlass(Context c) {
    float d = c.getResources().getDisplayMetrics().density;
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0xE6FFFFFF, 0x66D7F1FF, 0x99FFF0DE});
    g.setCornerRadius(RADIUS * d); g.setStroke(Math.max(1, (int) d), 0x668CB9D4);
    return g;
  }

  /**
   * The fill depends on both dark mode and selection. The stroke and corners are the same in all
   * four cases.
   */
  static GradientDrawable card(Context c, boolean selected) {
    float d = c.getResources().getDisplayMetrics().density;
    GradientDrawable g = new GradientDrawable();
    g.setColor(PopupGlass.dark(c)
        ? (selected ? 0xFF163B5B : 0xFF172A3B) : (selected ? 0xFFEAF4FF : 0xFFF6FBFF));
    g.setCornerRadius(RADIUS * d);
    g.setStroke(Math.max(1, (int) d), 0x55A9CADA);
    return g;
  }
}
