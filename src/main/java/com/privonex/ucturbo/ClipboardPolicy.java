package com.privonex.ucturbo;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What counts as sensitive clipboard text (a one-time code or a payment card number), how it is
 * masked for a page, and how long clipboard history keeps an entry.
 */
final class ClipboardPolicy {
    private ClipboardPolicy() {}

    /** Clipboard history keeps an entry for seven days. */
    static final long KEEP = 7L * 24 * 60 * 60 * 1000;
    /** 13 to 19 digits, single spaces or dashes allowed between them. */
    static final Pattern CARD = Pattern.compile("(?<![0-9])[0-9](?:[ -]?[0-9]){12,18}(?![0-9])");
    /** A standalone run of 4 to 8 digits. */
    static final Pattern CODE = Pattern.compile("(?<![0-9])[0-9]{4,8}(?![0-9])");
    /** Words that mark a number as a one-time code. */
    static final Pattern CODE_WORDS = Pattern.compile(
            "\\b(otp|code|passcode|pin|verification|verify|one[- ]time|2fa|login)\\b");

    /** A card number that passes the Luhn check, or a one-time code. */
    static boolean sensitive(String s) {
        if (s == null || s.trim().isEmpty()) return false;
        Matcher m = CARD.matcher(s);
        while (m.find()) if (luhn(m.group())) return true;
        return code(s);
    }

    /** The text is a code on its own ("482913", "482 913") or a code next to a code word. */
    static boolean code(String s) {
        String t = s.trim();
        if (t.length() <= 9 && t.replaceAll("[ -]", "").matches("[0-9]{4,8}")) return true;
        return CODE.matcher(t).find() && CODE_WORDS.matcher(t.toLowerCase(Locale.ROOT)).find();
    }

    /** Luhn checksum over the digits of n; other characters are skipped. */
    static boolean luhn(String n) {
        if (n == null) return false;
        int sum = 0, count = 0;
        for (int i = n.length() - 1; i >= 0; i--) {
            char c = n.charAt(i);
            if (c < '0' || c > '9') continue;
            int d = c - '0';
            if (count++ % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return count >= 13 && sum % 10 == 0;
    }

    /** Card numbers keep only their last four digits; one-time codes are hidden whole. */
    static String mask(String s) {
        if (s == null) return "";
        StringBuffer out = new StringBuffer();
        Matcher m = CARD.matcher(s);
        while (m.find()) {
            String digits = m.group().replaceAll("[^0-9]", "");
            m.appendReplacement(out, luhn(digits)
                    ? "\u2022\u2022\u2022\u2022 " + digits.substring(digits.length() - 4)
                    : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(out);
        if (!code(out.toString())) return out.toString();
        String t = out.toString();
        if (t.trim().length() <= 9 && t.trim().replaceAll("[ -]", "").matches("[0-9]{4,8}"))
            return t.replaceAll("[0-9]", "\u2022");
        Matcher c = CODE.matcher(t);
        StringBuffer hidden = new StringBuffer();
        while (c.find()) c.appendReplacement(hidden, c.group().replaceAll("[0-9]", "\u2022"));
        c.appendTail(hidden);
        return hidden.toString();
    }

    /** An entry saved at t is gone once more than KEEP has passed. */
    static boolean expired(long t, long now) {
        return now - t > KEEP;
    }
}
