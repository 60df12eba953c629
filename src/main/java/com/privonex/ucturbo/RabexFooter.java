/*
 * Styles dialog buttons and builds the app's alert dialogs. builder returns a builder whose create
 * installs window flags, player-menu bookkeeping and per-activity theming. After the decor view
 * attaches, and again when the dialog is shown, it runs apply and the route appearance. apply
 * gives buttons the compact action look, except for dialogs registered by securityConfirmBuilder,
 * which get a filled positive and outlined negative pair. The securityConfirms set is the shared
 * state linking those two paths.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Compact footer-button styling and the shared alert dialog builder. */
final class RabexFooter {
    /**
     * Dialogs made by securityConfirmBuilder; with weak keys, an entry goes away once its dialog
     * is no longer referenced, with no explicit removal.
     */
    private static final Set<AlertDialog> securityConfirms =
            Collections.newSetFromMap(new WeakHashMap<>());

    static Button action(Context c, String text) {
        Button b = new Button(c);
        b.setText(UiText.t(text));
        button(b);
        return b;
    }

    /** Compact action styling for a native button. */
    static void button(Button b) {
        // apply passes getButton results directly, and a dialog without that button yields null,
        // so nulls are skipped.
        if (b == null) return;
        b.setTag("rabexCompactAction");
        PopupGlass.actionButton(b);
        TapFeedback.apply(b);
    }

    static void apply(AlertDialog dialog) {
        // Security dialogs skip buttons with empty labels, leaving them unstyled; the neutral
        // button still gets the compact look.
        if (securityConfirms.contains(dialog)) {
            Button p = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (p != null && p.getText().length() > 0) securityPositive(p);
            Button n = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (n != null && n.getText().length() > 0) securityNegative(n);
            Button l = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (l != null && l.getText().length() > 0) button(l);
            return;
        }
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
            button(dialog.getButton(which));
    }

    /** Filled 48dp primary button for security confirmations. */
    private static void securityPositive(Button b) {
        Context c = b.getContext();
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF079BBC);
        g.setCornerRadius(PopupGlass.dp(c, 16));
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), g, null));
        // Drops any tint so it does not recolour the custom ripple background.
        b.setBackgroundTintList(null);
        b.setTextColor(0xFFFFFFFF);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        b.setAllCaps(false);
        b.setMinHeight(PopupGlass.dp(c, 48));
    }

    /** Outlined 48dp secondary button for security confirmations. */
    private static void securityNegative(Button b) {
        Context c = b.getContext();
        boolean dark = PopupGlass.dark(c);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0x00000000);
        g.setCornerRadius(PopupGlass.dp(c, 16));
        g.setStroke(PopupGlass.dp(c, 1), dark ? 0xFF8C9BAA : 0xFF6B7F93);
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(dark ? 0x448DCBFF : 0x220878CF), g, null));
        b.setBackgroundTintList(null);
        b.setTextColor(dark ? 0xFFC8D2DC : 0xFF33465C);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        b.setAllCaps(false);
        b.setMinHeight(PopupGlass.dp(c, 48));
    }

    static android.app.AlertDialog.Builder builder(Context c, int themeResId) {
        // Plain dialogs get compact buttons and no forced secure window.
        return builder(c, themeResId, false);
    }

    /** Builder for security confirmations: secure window and the filled/outlined button pair. */
    static android.app.AlertDialog.Builder securityConfirmBuilder(Context c, int themeResId) {
        return builder(c, themeResId, true);
    }

    private static android.app.AlertDialog.Builder builder(Context base, int theme, boolean securityConfirm) {
        // Captured when the builder is made and applied to the dialog once attached and shown.
        String routeIntent = RabexAppearance332.captureRoute();
        return new UiText.Builder(base, theme) {
            @Override
            public android.app.AlertDialog create() {
                android.app.AlertDialog dialog = super.create();
                // Window setup happens in create, so both create callers and the overridden show
                // get it.
                ScreenshotPolicy.publicWindow(dialog.getWindow());
                CardMotion.window(dialog.getWindow());
                // Player dialogs count as open menus until dismissed.
                if (base instanceof PlayerActivity) {
                    PlayerActivity p = (PlayerActivity) base;
                    if (p.privateSource) {
                        p.privateDialogs.add(dialog);
                        // Dialogs over a private source get a secure window of their own.
                        if (dialog.getWindow() != null) MainActivity.secureWindow(dialog.getWindow());
                    }
                    // Removes the dialog from privateDialogs, lowers openMenus without going below
                    // zero even if the dialog was never shown, and calls kick.
                    dialog.setOnDismissListener(d -> {
                        p.privateDialogs.remove(dialog);
                        p.openMenus = Math.max(0, p.openMenus - 1);
                        p.kick();
                    });
                }
                if (securityConfirm) {
                    securityConfirms.add(dialog);
                    // Security confirmations get a secure window whatever the host activity is.
                    MainActivity.secureWindow(dialog.getWindow());
                }
                if (base instanceof MainActivity) {
                    RabexAlertTheme.install((MainActivity) base, dialog);
                    ((MainActivity) base).protectWorldDialog(dialog);
                }
                // Posting defers apply until after the current message, once the attached dialog's
                // buttons exist; the show listener repeats the same styling.
                dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) { v.post(() -> { apply(dialog); RabexAppearance332.applyDialog(dialog, routeIntent); }); }
                    @Override public void onViewDetachedFromWindow(View v) {}
                });
                // Only player hosts raise the menu count, cancel the pending hide and get player
                // theming, before the shared button styling runs.
                dialog.setOnShowListener(d -> {
                    if (base instanceof PlayerActivity) {
                        PlayerActivity p = (PlayerActivity) base;
                        p.openMenus++;
                        p.h.removeCallbacks(p.hide); // the counter drops again on dismiss
                        p.themePlayerDialog(dialog);
                    }
                    apply(dialog);
                    RabexAppearance332.applyDialog(dialog, routeIntent);
                });
                return dialog;
            }

            // Routing show through this create means every hook above also applies to show().
            @Override public android.app.AlertDialog show() {
                android.app.AlertDialog dialog = create();
                dialog.show(); // publicWindow runs before this in create()
                return dialog;
            }
        };
    }
}
