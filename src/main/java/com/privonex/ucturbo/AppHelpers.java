package com.privonex.ucturbo;

/** Small text helpers shared by screens. */
final class AppHelpers {
    /** Longest typed signature drawn, in characters. */
    static final int SIG_MAX = 40;

    private AppHelpers() {}

    /** A typed signature as drawn: control characters dropped, runs of spaces made one, trimmed,
     *  and cut to SIG_MAX characters without splitting a surrogate pair. */
    static String sigText(String text) {
        if (text == null) return "";
        String s = text.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        if (s.length() <= SIG_MAX) return s;
        int end = Character.isHighSurrogate(s.charAt(SIG_MAX - 1)) ? SIG_MAX - 1 : SIG_MAX;
        return s.substring(0, end).trim();
    }
}
