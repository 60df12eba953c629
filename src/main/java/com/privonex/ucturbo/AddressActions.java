/*
 * Fills the address bar's suggestion box with a row of Copy link, Paste and Share buttons. `show`
 * runs only while the address field is focused, the lock screen is not showing, motion is not
 * paused and at least one tab exists; it clears the box and then calls `append`. `append` captures
 * the current tab, its permission epoch, the private-search epoch and the tab's validated URL when
 * the row is built. Each tap re-checks that state and ignores the tap if any of it changed.
 */
package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Shows copy, paste and share actions for the address bar in the suggestion box. */
final class AddressActions {
    static void show(MainActivity host) {
        if (host.urlEdit == null || !host.urlEdit.hasFocus() || host.lockShowing
                || host.motionPaused || host.tabs.isEmpty()) return;
        host.topSuggBox.removeAllViews();
        // The sequence is bumped and the pending suggestion request cancelled before the box is
        // refilled.
        host.suggSeq++;
        host.cancelSuggestionRequest();
        append(host, host.topSuggBox);
        // Placed 4dp from the address bar, below it or, with the bar at the bottom, above it.
        host.placeSuggestions();
    }

    static void append(MainActivity host, LinearLayout target) {
        MainActivity.Tab owner = host.tab();
        // Snapshot compared by each tap handler, which drops the tap if the tab or either epoch
        // has changed.
        long tabEpoch = owner.permissionEpoch, privateEpoch = host.privateSearchEpoch;
        // Read once at build time, so Copy and Share use this URL even if the tab later navigates
        // within the same epochs.
        String current = ExternalUrl.valid(owner.url);
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
        String[] labels = {"Copy link", "Paste", "Share"};
        for (int index = 0; index < labels.length; index++) {
            final int action = index;
            TextView button = host.tv(labels[index], 13, host.cText());
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(host.dp(48));
            button.setMaxLines(2);
            host.rip(button);
            // Paste (index 1) is always enabled. Copy and Share need a non-empty valid URL, and
            // disabled buttons are dimmed to 40% alpha.
            button.setEnabled(index == 1 || !current.isEmpty());
            button.setAlpha(button.isEnabled() ? 1f : .4f);
            row.addView(button, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            button.setOnClickListener(view -> {
                // Ignore taps once the tab, its permissions or the private search state have changed.
                if (host.tabs.isEmpty() || host.tab() != owner
                        || owner.permissionEpoch != tabEpoch
                        || host.privateSearchEpoch != privateEpoch
                        || host.lockShowing || host.motionPaused) return;
                // Any RuntimeException from the clipboard, the text field or startActivity becomes
                // a single toast.
                try {
                ClipboardManager cb =
                        (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                if (action == 0) { // Copy
                    if (cb != null) {
                        cb.setPrimaryClip(ClipData.newPlainText("Link", current));
                        RabexToast.show(host, "Link copied", Toast.LENGTH_SHORT);
                    }
                } else if (action == 1) { // Paste
                    if (cb == null || !cb.hasPrimaryClip()) {
                        RabexToast.show(host, "Clipboard is empty", Toast.LENGTH_SHORT);
                        return;
                    }
                    ClipData data = cb.getPrimaryClip();
                    CharSequence text = data != null && data.getItemCount() > 0
                            ? data.getItemAt(0).getText() : null;
                    // Rejects a clip without text in its first item, or text over 16,384
                    // characters.
                    if (text == null || text.length() > 16_384) {
                        RabexToast.show(host, "Clipboard text unavailable or too long",
                                Toast.LENGTH_SHORT);
                        return;
                    }
                    // Puts the pasted text in the address field with the caret at its end, without
                    // loading it.
                    host.urlEdit.setText(text);
                    host.urlEdit.setSelection(host.urlEdit.length());
                    host.urlEdit.requestFocus();
                } else { // Share
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, current);
                    // The chooser title is passed through UiText.t, like the other visible
                    // strings.
                    host.startActivity(Intent.createChooser(send, UiText.t("Share link")));
                }
                } catch (RuntimeException error) {
                    RabexToast.show(host, "Link action unavailable",
                            Toast.LENGTH_SHORT);
                }
            });
        }
        target.addView(row);
    }
}
