package com.privonex.ucturbo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Pure host/path helpers. */
final class Net450Host {

    private Net450Host() {}

    /** Multi-segment public suffixes we honour. */
    static final Set<String> SUFFIX = new HashSet<>(Arrays.asList(
        "co.in", "gov.in", "org.in", "net.in", "ac.in", "edu.in",
        "res.in", "nic.in", "firm.in", "gen.in", "ind.in", "mil.in", "ernet.in",
        "co.uk", "org.uk", "gov.uk", "ac.uk", "me.uk",
        "com.au", "net.au", "org.au", "gov.au", "edu.au",
        "co.nz", "co.jp", "ne.jp", "or.jp",
        "com.br", "com.cn", "com.sg", "com.my", "co.za", "com.pk", "com.bd",
        "com.np", "com.lk", "com.tr", "com.mx", "com.ar", "co.id", "co.kr",
        "com.hk", "com.tw", "com.sa", "com.eg", "com.ng", "co.ke",
        "com.ph", "com.vn", "co.th",
        "gov.pk", "edu.pk",
        "blogspot.com", "blogspot.in", "github.io", "gitlab.io", "cloudfront.net",
        "amazonaws.com", "s3.amazonaws.com", "compute.amazonaws.com",
        "compute-1.amazonaws.com", "elb.amazonaws.com", "appspot.com",
        "herokuapp.com", "netlify.app", "vercel.app", "pages.dev", "workers.dev",
        "firebaseapp.com", "web.app", "azurewebsites.net", "azureedge.net",
        "wordpress.com", "onrender.com", "fly.dev", "glitch.me",
        "akamaized.net", "fastly.net", "b-cdn.net", "r2.dev", "ngrok.io",
        "ngrok-free.app", "000webhostapp.com", "weebly.com", "wixsite.com"
    ));

    /** Whether the bundled suffix rules are active (they always are). */
    static final boolean PSL = true;

    /** Host of an http(s) URL, lowercased, trailing dot stripped; "" for other/invalid. */
    static String httpHost(String url) {
        if (url == null) return "";
        int sep = url.indexOf("://");
        // Rejects strings with no "://" and ones with an empty scheme such as "://h".
        if (sep <= 0) return "";
        String scheme = url.substring(0, sep).trim().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return "";
        return authorityHost(url, sep + 3);
    }

    /** Host of ANY scheme://, lowercased, trailing dot stripped; "" if none. */
    static String anyHost(String url) {
        if (url == null) return "";
        int sep = url.indexOf("://");
        if (sep <= 0) return "";
        return authorityHost(url, sep + 3);
    }

    /** Authority-start .. first of `/ ? # \\` (or end); strip userinfo + port;
     *  unwrap [IPv6]. Shared tail of {@link #httpHost} and {@link #anyHost}. */
    static String authorityHost(String url, int from) {
        int i = from;
        while (i < url.length() && "/?#\\".indexOf(url.charAt(i)) < 0) i++;
        String authority = url.substring(from, i);
        int at = authority.lastIndexOf('@');                  // drop userinfo
        if (at >= 0) authority = authority.substring(at + 1);
        String host;
        if (authority.startsWith("[")) {                      // [::1]:8443 → ::1
            int end = authority.indexOf(']');
            // An unclosed '[' gives ""; anything after ']' (the port) is ignored.
            host = end > 0 ? authority.substring(1, end) : "";
        } else {
            // The first colon ends the host, so an unbracketed IPv6 literal yields "".
            int colon = authority.indexOf(':');               // drop :port
            host = colon >= 0 ? authority.substring(0, colon) : authority;
        }
        // Trim comes before dot stripping: "Example.COM." becomes "example.com".
        host = host.trim().toLowerCase(Locale.ROOT);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    /** Path of a scheme:// URL up to the query or fragment, untouched (original
     *  case + encoding). "" for malformed/no-path URLs. */
    static String rawPath(String url) {
        if (url == null) return "";
        int sep = url.indexOf("://");
        if (sep <= 0) return "";
        int i = sep + 3;
        while (i < url.length() && "/?#".indexOf(url.charAt(i)) < 0) i++;   // skip authority
        if (i >= url.length() || url.charAt(i) != '/') return "";            // no path
        int j = i;
        while (j < url.length() && "?#".indexOf(url.charAt(j)) < 0) j++;    // stop at query/frag
        return url.substring(i, j);
    }

    /** True if the host is an IP literal — IPv4 digits+dots or anything with a colon. */
    static boolean ip(String host) {
        if (host.isEmpty()) return false;
        // Any colon counts as an IP, and so does any all-digit-and-dot string, such as "123".
        if (host.indexOf(':') >= 0) return true;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if ((c < '0' || c > '9') && c != '.') return false;
        }
        return true;
    }

    /**
     * Registrable domain (public suffix + one label) via the bundled suffix set:
     * cdn.example.com → example.com, a.b.example.co.uk → example.co.uk. If no
     * known suffix matches, falls back to the last two labels; a bare suffix or
     * single-label host is returned as-is. IP literals and empty input pass
     * through lowercased.
     */
    static String site(String host) {
        if (host == null) return "";
        String h = host.toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        // An empty host, IP literal or single-label host is returned as-is.
        if (h.isEmpty() || ip(h) || h.indexOf('.') < 0) return h;
        if (SUFFIX.contains(h)) return h;                    // bare suffix
        int startLabel = -1;
        // Dots are scanned left to right, so the longest listed suffix wins: "x.s3.amazonaws.com"
        // matches "s3.amazonaws.com" before "amazonaws.com".
        for (int p = h.indexOf('.'); p >= 0; p = h.indexOf('.', p + 1)) {
            if (SUFFIX.contains(h.substring(p + 1))) { startLabel = p + 1; break; }
        }
        // Only multi-label suffixes are listed, so plain TLDs like "com" land here.
        if (startLabel < 0) {                                // unknown suffix → last two labels
            int dot = h.lastIndexOf('.');
            int prev = dot < 0 ? -1 : h.lastIndexOf('.', dot - 1);
            return prev < 0 ? h : h.substring(prev + 1);
        }
        // Searching back from startLabel - 2 skips the dot before the suffix. For
        // "a.b.example.co.uk", startLabel is 12 and the dot found is 3, giving "example.co.uk".
        return h.substring(h.lastIndexOf('.', startLabel - 2) + 1);
    }
}
