package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Translucent dialog hosting a sheet that animates in on reveal and animates out before
 *  the dialog is dismissed. */
final class RabexMenuDialog extends Dialog {
    View sheet;
    boolean closing;

    RabexMenuDialog(Context c) {
        super(c, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /** Shows the sheet: attaches swipe-to-dismiss, then animates it in, or rests it when motion
     *  is off. */
    void reveal(View measured) {
        sheet = measured;
        // Stops any earlier animation before the drag handler and the entry animation take over.
        measured.animate().cancel();
        SwipeSheet445.sheetDrag(this, measured);
        if (!RabexMotion.enabled(getContext())) { RabexMotion.rest(measured); return; }
        Motion445.sheetIn(measured);
    }

    @Override
    public void dismiss() {
        // The closing flag makes repeated dismiss calls during the exit animation no-ops.
        if (closing || !isShowing()) return;
        // Without a sheet or with motion off, the dialog closes immediately.
        if (sheet == null || !RabexMotion.enabled(getContext())) { closeNow(); return; }
        closing = true;
        disableChildren(sheet);                      // no further input during the exit animation
        RabexMotion.stopSheetSpring(sheet);
        // closeNow runs at the end of the exit animation and resets closing.
        Motion445.sheetOut(sheet, this::closeNow);
    }

    void disableChildren(View v) { v.setEnabled(false); if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) { for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { disableChildren(((ViewGroup) v).getChildAt(i)); } } }

    /** Clears pending end actions and cancels running animations across the sheet's views. */
    void cancelChildren(View v) {
        // Drops end actions as well as running animations, so none fires after the dialog is gone.
        v.animate().withEndAction(null);
        v.animate().cancel();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) cancelChildren(g.getChildAt(i));
        }
    }

    void closeNow() {
        closing = false;
        if (sheet != null) { RabexMotion.stopSheetSpring(sheet); cancelChildren(sheet); }
        // Failures from the window being already gone are ignored so the sheet still gets reset.
        try { super.dismiss(); } catch (RuntimeException ignored) {}
        // Resets the sheet after the dialog is gone so a later reveal starts from rest.
        if (sheet != null) RabexMotion.rest(sheet);
    }

}
