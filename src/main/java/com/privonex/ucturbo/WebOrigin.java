package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;

/** The origin of a web address: scheme, host and port, as browsers compare them. */
final class WebOrigin {
    private WebOrigin() {}

    /**
     * "scheme://host[:port]" in lower case, the default port (80 for http, 443 for https) left
     * out; null for anything that is not an http(s) address with a host. Path, query and user
     * name are dropped: "HTTPS://Example.com:443/a?b" gives "https://example.com".
     */
    static String normalize(String url) {
        if (url == null) return null;
        try {
            URI u = new URI(url.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return null;
            String host = u.getHost();
            if (host == null || host.isEmpty()) return null;
            host = host.toLowerCase(Locale.ROOT);
            int port = u.getPort();
            boolean standard = port < 0 || (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
            return scheme + "://" + host + (standard ? "" : ":" + port);
        } catch (Exception e) {
            return null;
        }
    }
}
