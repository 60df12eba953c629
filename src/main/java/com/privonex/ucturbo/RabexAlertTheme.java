package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/** The browser's alert look: the glass styling on show, row lines and the rounded ripple mask. */
final class RabexAlertTheme {
    private RabexAlertTheme() {}

    /** Styles the alert with the popup glass each time it shows. */
    static void install(MainActivity a, AlertDialog dialog) {
        dialog.getWindow().getDecorView().post(() -> { if (dialog.isShowing()) PopupGlass.apply(dialog); });
    }

    /** True for the platform's own item lists (setItems and choice lists), not custom adapters. */
    static boolean nativeAdapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return adapter instanceof ArrayAdapter;
    }

    /** A rounded-rectangle mask that keeps a row's ripple inside its card corners. */
    static Drawable rippleMask(MainActivity a) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(a.dp(14));
        return mask;
    }
}
