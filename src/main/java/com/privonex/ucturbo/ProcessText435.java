/*
 * Receives text from the system process-text action, sanitizes it, and relays it to MainActivity
 * under a private action. On the MainActivity side, handle consumes that action once and opens the
 * text either as a link or as a search.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ProcessText435 extends Activity {
    static final String ACTION = "com.privonex.ucturbo.SEARCH_TEXT";
    static final String EXTRA = "rabexQuery";
    static final int MAX = 1000;

    @Override
    protected void onCreate(Bundle saved) {
        UiText.use(this);
        super.onCreate(saved);
        try {
            Intent incoming = getIntent();
            if (incoming != null && Intent.ACTION_PROCESS_TEXT.equals(incoming.getAction())) {
                CharSequence raw = incoming.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                String query = clean(raw == null ? null : raw.toString());
                if (!query.isEmpty()) {
                    startActivity(new Intent(this, MainActivity.class)
                            .setAction(ACTION).putExtra(EXTRA, query));
                }
            }
        } catch (Throwable ignored) {}
        finish();
    }

    /**
     * Matches Unicode embedding, override and isolate controls and the left-to-right and
     * right-to-left marks.
     */
    static boolean bidi(char value) {
        return value >= 0x202A && value <= 0x202E || value >= 0x2066 && value <= 0x2069 ||
                value == 0x200E || value == 0x200F;
    }

    static String clean(String raw) {
        if (raw == null) return "";
        StringBuilder value = new StringBuilder();
        boolean pendingSpace = false;
        for (int i = 0; i < raw.length() && value.length() < MAX; i++) {
            char current = raw.charAt(i);
            if (Character.isWhitespace(current) || Character.isSpaceChar(current)) {
                pendingSpace = value.length() > 0;
            } else if (!Character.isISOControl(current) && !bidi(current)) {
                if (pendingSpace) {
                    // At 999 characters the space would leave no room for the character, so the
                    // loop stops; at 998 both fit, reaching exactly 1000.
                    if (value.length() + 1 >= MAX) break;
                    value.append(' ');
                    pendingSpace = false;
                }
                value.append(current);
            }
        }
        return value.toString();
    }

    /**
     * Requires an http or https scheme, a host containing a dot, and no spaces; anything else is
     * treated as a search query.
     */
    static boolean isLink(String value) {
        return value != null && value.indexOf(' ') < 0 &&
                value.matches("(?i)https?://[^\\s/?#]+\\.[^\\s/?#]+([/?#]\\S*)?");
    }

    static boolean handle(MainActivity activity, Intent incoming) {
        if (incoming == null || !ACTION.equals(incoming.getAction())) return false;
        String query = clean(incoming.getStringExtra(EXTRA));
        // Clearing the action and extra keeps a redelivered or recreated intent from running the
        // search twice.
        incoming.setAction(null);
        incoming.removeExtra(EXTRA);
        activity.externalIntentHandled = true;
        if (!query.isEmpty()) activity.presentExternal(() -> {
            try {
                activity.openExternalUrl(isLink(query) ? query : activity.searchUrl(query));
            } catch (Throwable ignored) {
                try { RabexToast.show(activity, "Couldn't open the search. Try again.",
                        android.widget.Toast.LENGTH_SHORT); } catch (Throwable ignoredToo) {}
            }
        }, () -> {});
        // Returns true whenever the action matched, even for an empty query.
        return true;
    }
}
