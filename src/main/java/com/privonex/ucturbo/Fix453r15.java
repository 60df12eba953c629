/*
 * Turns raw update and download failure text into fixed, readable messages and supplies their
 * Hindi counterparts. upd swaps blank or stack-shaped text for UPD. dl checks the lowercased stage
 * text against storage, checksum, connection and save keywords, in that order, before falling back
 * to the prefixed raw stage. Both use the private substring scan any. fill seeds a translation
 * table from ROWS, and confirmedTail chooses a language through hi.
 */
package com.privonex.ucturbo;

import android.content.SharedPreferences;

import java.util.Locale;
import java.util.regex.Pattern;

/** Readable update, download and storage failure messages, with their Hindi
 *  counterparts. Raw, stack-shaped text never replaces a calm message. */
final class Fix453r15 {
    private Fix453r15() {}

    /**
     * True only when the current UI language code is exactly "hi".
     */
    static boolean hi() { return "hi".equals(UiText.code()); }

    static final String UPD =
        "No internet, or updates.example can't be reached. Check your connection and try again.";
    static final String DL_SHA =
        "The file check code (SHA-256) did not match. The file was not saved; the downloaded part is kept.";
    static final String DL_SAVE =
        "Couldn't save the file to Downloads. The downloaded part is kept \u2014 tap Retry.";
    static final String UPD_HI =
        "\u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0928\u0939\u0940\u0902 \u0939\u0948 \u092f\u093e updates.example \u0924\u0915 \u0928\u0939\u0940\u0902 \u092a\u0939\u0941\u0901\u091a \u092a\u093e \u0930\u0939\u0947\u0964 \u0915\u0928\u0947\u0915\u094d\u0936\u0928 \u0926\u0947\u0916\u0915\u0930 \u092b\u093f\u0930 \u0915\u094b\u0936\u093f\u0936 \u0915\u0930\u0947\u0902\u0964";
    static final String DL_SHA_HI =
        "\u092b\u093c\u093e\u0907\u0932 \u0915\u093e \u091a\u0947\u0915 \u0915\u094b\u0921 \u092e\u0947\u0932 \u0928\u0939\u0940\u0902 \u0916\u093e\u092f\u093e\u0964 \u092b\u093c\u093e\u0907\u0932 \u0938\u0947\u0935 \u0928\u0939\u0940\u0902 \u0939\u0941\u0908; \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u0941\u0906 \u0939\u093f\u0938\u094d\u0938\u093e \u0930\u0916\u093e \u0917\u092f\u093e \u0939\u0948\u0964";
    static final String DL_SAVE_HI =
        "\u092b\u093c\u093e\u0907\u0932 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u092e\u0947\u0902 \u0938\u0947\u0935 \u0928\u0939\u0940\u0902 \u0939\u094b \u0938\u0915\u0940\u0964 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u0941\u0906 \u0939\u093f\u0938\u094d\u0938\u093e \u0930\u0916\u093e \u0917\u092f\u093e \u0939\u0948 \u2014 \u201c\u092b\u093f\u0930 \u0915\u094b\u0936\u093f\u0936\u201d \u0926\u092c\u093e\u090f\u0901\u0964";
    static final String TAIL =
        " (Android confirmed the delete; allow photo access so Rabex Browser can double-check.)";
    static final String TAIL_HI =
        " (\u090f\u0902\u0921\u094d\u0930\u0949\u092f\u0921 \u0928\u0947 \u0921\u093f\u0932\u0940\u091f \u0915\u0940 \u092a\u0941\u0937\u094d\u091f\u093f \u0915\u0940 \u0939\u0948; \u0910\u092a \u0926\u094b\u092c\u093e\u0930\u093e \u091c\u093e\u0901\u091a \u0938\u0915\u0947, \u0907\u0938\u0915\u0947 \u0932\u093f\u090f \u092b\u093c\u094b\u091f\u094b \u0915\u0940 \u0905\u0928\u0941\u092e\u0924\u093f \u0926\u0947\u0902\u0964)";

    static String upd(String raw) {
        // Null, blank, or the literal text "null" all become UPD.
        if (raw == null || raw.trim().isEmpty() || "null".equals(raw.trim())) return UPD;
        // Text that is already UPD returns at once, without the keyword scan.
        if (UPD.equals(raw)) return raw;
        String l = raw.toLowerCase(Locale.ROOT);
        // NET is matched against the lowercased text, while RAW carries its own (?i) flag and so
        // runs on the raw text. Example: "java.net.SocketTimeoutException" hits "timeout" and
        // becomes UPD, while "HTTP 404" matches neither and is returned unchanged.
        return any(l, NET) || RAW.matcher(raw).find() ? UPD : raw;
    }
    /**
     * Entries are lowercase because they are compared with lowercased text. Short entries such as
     * "closed", "abort" or "ssl" match inside longer words too.
     */
    private static final String[] NET = {
        "unable to resolve host","no address associated","unknownhost","failed to connect",
        "connection refused","timed out","timeout","software caused","abort","connection reset",
        "reset by peer","end of stream","closed","broken pipe","ssl","tls","handshake",
        "trust anchor","certpath","certificate","unreachable","enetunreach","econn","etimedout",
        "socket","cleartext","proxy","network","hostname","dns","chain validation","no route",
        "internet","permission denied"};
    /**
     * Any one of these makes the text stack-shaped: a dotted IPv4 address, a bracketed IPv6
     * address, "exception", a java./javax./android. package, "okhttp", "libcore", "://" or "(port
     * N)".
     */
    private static final Pattern RAW = Pattern.compile(
        "(?i)\\d{1,3}(?:\\.\\d{1,3}){3}|\\[[0-9a-f:]{3,}\\]|exception|java\\.|javax\\.|okhttp|libcore|android\\.|:/{2}|\\(port \\d+\\)");

    static String dl(Throwable cause, String stage) {
        // A null stage becomes "null", so a null stage with an IOException cause is reported as
        // "Connection lost".
        String s = stage == null ? "null" : stage.toLowerCase(Locale.ROOT);
        // Storage is tested first, so text with both "no space" and "broken pipe" reports storage
        // rather than a lost connection. Fix453r16.FULL lands here through "no space".
        if ((s.contains("not enough") && s.contains("storage"))
                || s.contains("no space") || s.contains("enospc") || s.contains("insufficient storage"))
            return "Not enough storage";
        if (s.contains("sha-256 mismatch")) return DL_SHA;
        if (any(s, CONN) || (cause instanceof java.io.IOException && "null".equals(s.trim())))
            return "Connection lost";
        if (any(s, SAVE)) return DL_SAVE;
        // The fallback keeps the stage's original case. A null stage with a non-IO cause yields
        // "Error: null".
        return (cause instanceof java.io.IOException ? "Network error: " : "Error: ") + stage;
    }
    private static final String[] CONN = {"end of stream","closed by peer","connection closed",
        "broken pipe","software caused","ssl","handshake","stream was reset"};
    private static final String[] SAVE = {"downloads item","file in downloads","publication",
        "publish","destination","working bytes kept"};

    private static boolean any(String text, String[] bits) {
        // Returns on the first contained entry, and an empty array gives false.
        for (String b : bits) if (text.contains(b)) return true;
        return false;
    }

    /** The "safeMode" flag; false when missing or unreadable. */
    static boolean safe(SharedPreferences prefs) {
        // Any failure while reading, such as a non-boolean value stored under the key, yields
        // false.
        try { return prefs != null && prefs.getBoolean("safeMode", false); }
        catch (Throwable t) { return false; }
    }

    static String confirmedTail() { return hi() ? TAIL_HI : TAIL; }

    /** English source text and its Hindi translation. */
    static final String[][] ROWS = {
        {UPD, UPD_HI},
        {DL_SHA, DL_SHA_HI},
        {DL_SAVE, DL_SAVE_HI},
    };

    static void fill(java.util.Map<String, String> table) {
        // putIfAbsent keeps any translation already present, so entries added earlier win over
        // ROWS.
        for (String[] row : ROWS) { table.putIfAbsent(row[0], row[1]); }
    }
}
