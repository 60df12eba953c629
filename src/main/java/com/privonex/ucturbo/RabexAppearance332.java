package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Dialog appearance: the route is the look in effect when a builder is made (language and gloss). */
final class RabexAppearance332 {
    private RabexAppearance332() {}

    static String captureRoute() { return UiText.code() + "/" + Gloss.mode; }

    /**
     * Themes a shown dialog's views with the popup glass. A dialog whose builder was made under
     * another route is themed again as a whole, so it matches the look in effect now.
     */
    static void applyDialog(Dialog d, String route) {
        if (d == null || !d.isShowing() || d.getWindow() == null) return;
        if (!captureRoute().equals(route)) PopupGlass.apply(d);
        PopupGlass.tree(d.getWindow().getDecorView(), d.getContext());
    }

    /** A rounded field background; an error field gets a red rim. */
    static Drawable inputGlass(Context c, boolean error) {
        boolean dark = PopupGlass.dark(c);
        GradientDrawable g = new GradientDrawable();
        g.setColor(dark ? 0x1FFFFFFF : 0x0F0B2A4A);
        g.setCornerRadius(PopupGlass.dp(c, 12));
        g.setStroke(PopupGlass.dp(c, error ? 2 : 1), error ? 0xFFD93A4A : dark ? 0x4DFFFFFF : 0x330B2A4A);
        return g;
    }
}
