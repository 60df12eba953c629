package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;

/** Header rules for media requests that are redirected across origins or to plain http. */
final class MediaInputUtils {
    private MediaInputUtils() {}

    /**
     * The Referer to send on a hop: the whole address on the same origin, only its origin across
     * origins, and none after a downgrade from https to http (or when it can't be parsed).
     */
    static String refererAcross(String referer, boolean cross, boolean downgrade) {
        if (referer == null || referer.isEmpty() || downgrade) return null;
        if (!cross) return referer;
        try {
            URI u = new URI(referer);
            if (u.getScheme() == null || u.getHost() == null) return null;
            return u.getScheme().toLowerCase(Locale.US) + "://" + u.getHost().toLowerCase(Locale.US)
                    + (u.getPort() == -1 ? "" : ":" + u.getPort()) + "/";
        } catch (Exception e) {
            return null;
        }
    }

    /** An https to http redirect is followed only when the request carries no credentials. */
    static boolean allowDowngrade(boolean credentials) {
        return !credentials;
    }
}
