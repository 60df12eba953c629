package com.privonex.ucturbo.history;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The only names a settings history keeps: general setting words, never free text, so a typed
 * address, name or code is never stored.
 */
public final class Allowlist {
    private Allowlist() {}

    /** Canonical (lower case, single-spaced) setting names. */
    public static final Set<String> NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "settings", "general", "theme", "appearance", "history", "bookmarks", "wallpaper",
            "download", "downloads", "toolbar", "night", "text size", "font size", "privacy",
            "cookies", "storage", "ad block", "speed", "language", "tabs", "homepage", "feedback",
            "reader", "javascript", "images", "web apps", "site settings", "search engine",
            "clear browsing data", "permissions", "data saver", "passwords", "private space",
            "default browser")));

    /** Lower case with underscores as spaces and runs of spaces joined: "Search_engine " -> "search engine". */
    static String canonical(String raw) {
        if (raw == null) return "";
        return raw.replace('_', ' ').trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
