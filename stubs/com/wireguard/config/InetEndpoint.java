// Stands in for com.wireguard.config.InetEndpoint of wireguard-android: a peer's "host:port" or
// "[ipv6]:port", checked without any name lookup.
package com.wireguard.config;

import java.net.InetAddress;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * This stub has no getHost(), getPort() or getResolved(), so a parsed endpoint can only be
 * compared with another; wireguard-android's InetEndpoint offers all three.
 */
public final class InetEndpoint {
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
    private final String host;
    private final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static InetEndpoint parse(String endpoint) throws ParseException {
        String host;
        String port;
        if (endpoint.startsWith("[")) {
            int end = endpoint.indexOf("]:");
            if (end < 0) throw new ParseException(InetEndpoint.class, endpoint, "missing port");
            host = endpoint.substring(1, end);
            port = endpoint.substring(end + 2);
            literal(host, InetEndpoint.class);
        } else {
            int colon = endpoint.lastIndexOf(':');
            if (colon <= 0 || endpoint.indexOf(':') != colon) throw new ParseException(InetEndpoint.class, endpoint, "must be host:port");
            host = endpoint.substring(0, colon);
            port = endpoint.substring(colon + 1);
            if (!HOST.matcher(host).matches()) throw new ParseException(InetEndpoint.class, endpoint, "bad host name");
        }
        int p;
        try {
            p = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ParseException(InetEndpoint.class, endpoint, "port is not a number");
        }
        if (p < 1 || p > 65535) throw new ParseException(InetEndpoint.class, endpoint, "port out of range");
        return new InetEndpoint(host, p);
    }

    /** A numeric IPv4 or IPv6 address; names are refused, so nothing is looked up. */
    static InetAddress literal(String text, Class<?> parsing) throws ParseException {
        boolean v4 = text.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        if (v4) for (String part : text.split("\\.")) if (Integer.parseInt(part) > 255) v4 = false;
        if (!v4 && !(text.contains(":") && text.matches("[0-9A-Fa-f:.]+"))) throw new ParseException(parsing, text, "not a numeric IP address");
        try {
            return InetAddress.getByName(text);
        } catch (Exception e) {
            throw new ParseException(parsing, text, "not a valid IP address");
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof InetEndpoint && ((InetEndpoint) o).host.equals(host) && ((InetEndpoint) o).port == port;
    }

    @Override public int hashCode() {
        return Objects.hash(host, port);
    }
}
