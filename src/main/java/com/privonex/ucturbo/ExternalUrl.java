package com.privonex.ucturbo;

import android.net.Uri;

import java.util.Locale;

/** The one check for an address handed in from outside: a complete http or https link. */
final class ExternalUrl {
    private ExternalUrl() {}

    /** Longer texts are not taken as one address. */
    static final int MAX = 8192;

    /**
     * The trimmed text when it is one complete http(s) address with a host and no user name or
     * password in it; "" for anything else, null included. "example.com" (no scheme) gives "".
     */
    static String valid(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty() || s.length() > MAX) return "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) return "";
        }
        try {
            Uri u = Uri.parse(s);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return "";
            // "https:foo" has no authority; "https://" has an empty host.
            if (!s.substring(scheme.length()).startsWith("://")) return "";
            String host = u.getHost();
            if (host == null || host.isEmpty()) return "";
            if (u.getUserInfo() != null) return "";
            return s;
        } catch (RuntimeException e) {
            return "";
        }
    }
}
