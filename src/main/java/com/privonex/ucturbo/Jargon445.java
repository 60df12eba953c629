package com.privonex.ucturbo;

/**
 * Screens messages meant for a person (Toasts, diagnosis details, error alerts) for
 * internals: stack traces, exception class names, package-qualified paths, obvious
 * codes. A plain English lead-in is kept; anything else gets one safe generic line.
 */
final class Jargon445 {

    static final boolean ON = true;

    private Jargon445() { }

    /** True if this text still looks like engineer-speak (stack/exception/code). */
    static boolean raw(String s) {
        if (s == null || s.isEmpty()) return false;
        // (?s) lets . cross newlines, so one hit anywhere in a multi-line trace flags the whole
        // text. Examples are "ENOENT (" or text ending in "null".
        return s.matches("(?s).*(Exception|Throwable|java\\.[a-z]|android\\.[a-z]+\\.[A-Za-z]|"
            + "\\bE[A-Z]{3,}\\b \\(|errno|null object reference|Attempt to invoke|\\bNPE\\b|"
            + "SQLite[A-Z]|\\$[A-Za-z]+\\b|at com\\.|\\bnull\\b$).*");
    }

    /** Turn a raw English message into something a person can read. */
    static String plainEn(String raw) {
        if (!raw(raw)) return raw;
        // Keep the human lead-in before ": "; drop whatever engineer-speak follows.
        String head = "";
        int colon = raw.indexOf(": ");
        // A leading ": " at index 0 gives no lead-in.
        if (colon > 0) head = raw.substring(0, colon).trim();
        // For example, "Could not save: java.io.IOException" becomes "Could not save. Please try
        // again."
        if (!head.isEmpty() && head.length() <= 40 && !raw(head)
                && head.matches("[A-Za-z' -]+"))                  // pure English lead-in
            return head + ". Please try again.";
        return "Something went wrong. Please try again.";
    }

    /** Sanitizer for user-facing messages; text that does not look raw is returned
     * unchanged, spans included. */
    static CharSequence plain(CharSequence raw) {
        // Null in gives null out.
        if (raw == null) return raw;
        String s = raw.toString();
        // Unflagged text is returned as the same object, spans intact.
        if (!raw(s)) return raw;
        String fix = plainEn(s);
        // Translate the kept lead-in and append the retry line in the UI language.
        if (fix.endsWith(". Please try again.") && !fix.startsWith("Something went wrong"))
            return UiText.t(fix.substring(0, fix.length()
                - ". Please try again.".length())) + (UiText.code().equals("hi")
                    ? "\u0964 \u092b\u093f\u0930 \u0915\u094b\u0936\u093f\u0936 \u0915\u0930\u0947\u0902\u0964" : ". Please try again.");
        return UiText.t("Something went wrong. Please try again.");
    }
}
