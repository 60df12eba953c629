/*
 * Wraps the caller's EditText in a padded box inside a dialog and loads Audius results through
 * OnlineMediaHome in one of three ways: the Search button or the keyboard's search action loads
 * the typed text, while Speed dial loads an empty query.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

/** The Audius search box: Search loads the results, Speed dial goes back to trending. */
final class AudiusSearchPopup {
    private AudiusSearchPopup() {}

    static void show(MediaLibrary lib, EditText input) {
        MainActivity a = lib.a;
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout box = new LinearLayout(a);
        box.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
        box.addView(input, new LinearLayout.LayoutParams(-1, a.dp(48)));
        AlertDialog d = lib.newChildBuilder().setTitle(UiText.t("Search Audius"))
                .setView(box)
                .setPositiveButton(UiText.t("Search"), (x, w) -> OnlineMediaHome.load(lib, input.getText().toString()))
                .setNeutralButton(UiText.t("Speed dial"), (x, w) -> OnlineMediaHome.load(lib, ""))
                .setNegativeButton(UiText.t("Cancel"), null).create();
        // The dialog is created first because this listener dismisses it itself before loading.
        // Anything other than the search action or an Enter key-down returns false, so the field
        // handles it normally.
        input.setOnEditorActionListener((v, action, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (action != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
            d.dismiss();
            OnlineMediaHome.load(lib, input.getText().toString());
            return true;
        });
        d.show();
    }
}
