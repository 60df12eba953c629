package com.privonex.ucturbo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text handed to the app by another app or the clipboard: bounded, and the link found in it. */
final class SharedText {
    private SharedText() {}

    /** Shared text is cut to this many characters. */
    static final int MAX = 10_000;

    private static final Pattern LINK = Pattern.compile("https?://[^\\s<>\"'\u201c\u201d]+", Pattern.CASE_INSENSITIVE);

    /**
     * The text trimmed and cut to MAX characters, with control characters other than line breaks
     * and tabs removed; "" for null.
     */
    static String bounded(CharSequence text) {
        if (text == null) return "";
        String s = text.length() > MAX ? text.subSequence(0, MAX).toString() : text.toString();
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\t' || !Character.isISOControl(c)) b.append(c);
        }
        return b.toString().trim();
    }

    /**
     * The first http(s) link in the text that ExternalUrl.valid accepts, without the sentence
     * punctuation that follows it ("see https://a.org/x." gives "https://a.org/x"); "" when none.
     */
    static String url(String text) {
        if (text == null || text.isEmpty()) return "";
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            String u = m.group();
            while (!u.isEmpty() && ".,;:!?)]}".indexOf(u.charAt(u.length() - 1)) >= 0) {
                // A closing bracket stays when the link itself opened one, as in wiki addresses.
                char last = u.charAt(u.length() - 1);
                if (last == ')' && count(u, '(') >= count(u, ')')) break;
                u = u.substring(0, u.length() - 1);
            }
            String ok = ExternalUrl.valid(u);
            if (!ok.isEmpty()) return ok;
        }
        return "";
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }
}
