package com.privonex.ucturbo;

import android.app.AlertDialog;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shows a restore failure in plain words and keeps its technical detail
 * behind a "Copy details" button.
 *
 * A failed restore line starts with "Restore failed — step" (or its
 * translation); that block is replaced by Fix453r14.reason(), and step codes
 * like "(R450, API 35)" are dropped from the shown text. The complete
 * original line stays available through Copy details.
 */
final class Fix453r13 {
    private Fix453r13() {}

    static final String HEAD_EN = "Restore failed — step";
    static final String TRY_EN = "Please try again. Nothing was deleted.";
    static final String TRY_HI = "कृपया फिर से कोशिश करें। कुछ भी डिलीट नहीं हुआ।";

    /**
     * Lower case only; sha() lowercases and trims first, so upper-case input and surrounding
     * spaces are also accepted.
     */
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");
    /**
     * The leading \s* also removes the space before the code, so "failed (R450, API 35)" becomes
     * "failed".
     */
    private static final Pattern CODE = Pattern.compile("\\s*\\(R\\d+, API \\d+\\)");

    /**
     * A 64-character hex hash record as 32 raw bytes; null when the record
     * is missing, empty or not exactly 64 lower-case hex characters after trimming.
     */
    static byte[] sha(String raw) {
        if (raw == null) return null;
        String h = raw.trim().toLowerCase(Locale.ROOT);
        if (h.isEmpty()) return null;
        if (!HEX.matcher(h).matches()) {
            // Only the length is logged, not the record itself.
            try { RingLog439.note("ps453r13.sha unusable record (" + h.length() + " chars)", null); }
            catch (Throwable ignore) {}
            return null;
        }
        byte[] o = new byte[32];
        // Two hex characters make one byte. For example, "ff" parses to 255 and is stored as
        // (byte) -1.
        for (int i = 0; i < 32; i++) o[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        return o;
    }

    static String tryAgain() {
        return "hi".equals(UiText.code()) ? TRY_HI : TRY_EN;
    }

    /**
     * The English line → the words shown to the user.
     * Returns the ORIGINAL untouched when nothing here answers to it,
     * so an ordinary message can never be changed by this file.
     */
    static String shown(String msg) {
        if (msg == null) return null;
        try {
            String head = UiText.t(HEAD_EN);
            int s = block(msg, HEAD_EN);
            // The English head is tried first; the translated head is tried only when it exists
            // and differs.
            if (s < 0 && head != null && !head.equals(HEAD_EN)) s = block(msg, head);
            if (s >= 0) {
                // The search starts at s + 2 so the blank line in front of a mid-message block is
                // not taken as its end. A block with no later blank line runs to the end of the
                // message.
                int e = msg.indexOf("\n\n", s + 2);
                String part = msg.substring(0, s)
                        + (s == 0 ? "" : "\n\n")
                        + Fix453r14.reason(msg.substring(s, e < 0 ? msg.length() : e))
                        + (e < 0 ? "" : msg.substring(e));
                // Step codes are removed from the whole result, not only from the replaced block.
                return CODE.matcher(part).replaceAll("");
            }
            // No restore block: only the step code tail is removed.
            String w = CODE.matcher(msg).replaceAll("");
            // Returns msg itself when no code was found.
            return w.equals(msg) ? msg : w;
        } catch (Throwable t) {
            // Any failure shows the original line unchanged.
            return msg;
        }
    }

    /** The head either reads the block at the very start or starts one after a blank line. */
    private static int block(String msg, String head) {
        // Returns 0 for a head at the start, the index of the preceding "\n\n" for one after a
        // blank line, and -1 when there is none.
        return msg.startsWith(head) ? 0 : msg.indexOf("\n\n" + head);
    }

    /**
     * The one alert these lines should open: the simplified words in the
     * body, the original English kept for Copy details.
     */
    static void notice(final MainActivity a, String title, final String english) {
        String body = shown(english);
        AlertDialog.Builder b = a.ab().setTitle(title).setMessage(body)
            .setPositiveButton(UiText.t("OK"), null);
        // Copy details is offered only when the shown text differs, and it copies the title with
        // the full English line.
        if (body != null && !body.equals(english)) {
            try { RingLog439.note("ps453r13.notice " + english, null); } catch (Throwable ignore) {}
            b.setNegativeButton(UiText.t("Copy details"),
                (d, w) -> Ps450Android.copyDetails(a, title + "\n" + english));
        }
        a.showSecureDialog(b.create());
    }
}
