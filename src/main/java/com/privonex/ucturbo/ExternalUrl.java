package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;

/** Checks an address that comes from outside the page: a pasted, shared or stored link. */
final class ExternalUrl {
    private ExternalUrl() {}

    /** Longest address accepted. */
    static final int MAX = 8192;

    /**
     * The trimmed text when the whole of it is one absolute http or https address with a host;
     * "" otherwise (null, blank, spaces or control characters inside, other schemes, too long).
     */
    static String valid(String raw) {
        if (raw == null) return "";
        String url = raw.trim();
        if (url.isEmpty() || url.length() > MAX) return "";
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= ' ' || c == 0x7F || Character.isWhitespace(c)) return "";
        }
        try {
            URI u = new URI(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return "";
            String host = u.getHost();
            return host == null || host.isEmpty() ? "" : url;
        } catch (Exception e) {
            return "";
        }
    }
}
