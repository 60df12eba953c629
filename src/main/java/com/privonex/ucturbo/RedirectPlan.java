package com.privonex.ucturbo;

import java.net.URL;
import java.util.Locale;

/** One redirect hop of a download: where it leads and which Referer may follow it. */
final class RedirectPlan {
    final String url, referer;

    private RedirectPlan(String url, String referer) {
        this.url = url;
        this.referer = referer;
    }

    /**
     * The Location resolved against the current address. Only http and https targets are
     * followed, and never from https down to http; anything else gives null, which the callers
     * report as a refused redirect. The Referer survives only while the hop stays on the same
     * origin, so a page address never leaks to another site.
     */
    static RedirectPlan resolve(String current, String location, String referer) {
        if (current == null || location == null || location.trim().isEmpty()) return null;
        try {
            URL from = new URL(current);
            URL to = new URL(from, location.trim());
            String scheme = to.getProtocol().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return null;
            if (from.getProtocol().equalsIgnoreCase("https") && scheme.equals("http")) return null;
            if (to.getHost() == null || to.getHost().isEmpty()) return null;
            String target = to.toString();
            int hash = target.indexOf('#');
            if (hash >= 0) target = target.substring(0, hash);
            return new RedirectPlan(target, sameOrigin(current, target) ? (referer == null ? "" : referer) : "");
        } catch (Exception malformed) {
            return null;
        }
    }

    /** Same scheme, host and effective port. */
    static boolean sameOrigin(String a, String b) {
        try {
            URL x = new URL(a), y = new URL(b);
            return x.getProtocol().equalsIgnoreCase(y.getProtocol()) && x.getHost().equalsIgnoreCase(y.getHost())
                    && (x.getPort() < 0 ? x.getDefaultPort() : x.getPort()) == (y.getPort() < 0 ? y.getDefaultPort() : y.getPort());
        } catch (Exception malformed) {
            return false;
        }
    }
}
