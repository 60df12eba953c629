package com.privonex.ucturbo;

import java.util.Locale;

/**
 * Checks for homepage values: how a saved value opens, and whether a value
 * may be saved or imported. Side-effect free.
 */
final class HomepageGate {

    private HomepageGate() {}

    /** Shape the string turns into when a tab asks for it; never persisted. */
    static String resolve(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.isEmpty()) return null;
        // Any inner space makes it a search, even when the text looks like an address, such as "a
        // b.com".
        if (t.contains(" ")) return "search:" + t;
        if (t.matches("(?i)^(https?|file|ftp)://.*")) return t;
        if (!Core450Logic.looksUrl(t)) return "search:" + t;
        String proto = t.matches("^[\\d.]+([:/?#].*)?$") || t.startsWith("localhost") ? "http" : "https";
        return proto + "://" + t;
    }

    /** True when the string holds a control or invisible character. */
    private static boolean hasInvisible(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7F || c == 0xA0
                || (c >= 0x200B && c <= 0x200F) || (c >= 0x202A && c <= 0x202E)
                || c == 0x2060 || c == 0xFEFF) return true;
        }
        return false;
    }

    /**
     * Whether a homepage can actually open: it must resolve to a search or to
     * an http(s) URL, and must not contain hidden characters.
     */
    static boolean loadable(String raw) {
        if (raw == null) return false;
        String t = raw.trim();
        // Trimming runs first, so only inner control characters are rejected; leading or trailing
        // ones are dropped.
        if (t.isEmpty() || hasInvisible(t)) return false;
        String resolved = resolve(t);
        if (resolved == null) return false;
        if (resolved.startsWith("search:")) return true;
        String lower = resolved.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Whether an imported value is safe to persist: blank is allowed
     * (the user clears the homepage) and a non-empty address must open.
     */
    static boolean importable(String raw) {
        if (raw == null) return false;
        // Whitespace-only text counts as blank; null is rejected.
        return raw.trim().isEmpty() || loadable(raw);
    }
}
