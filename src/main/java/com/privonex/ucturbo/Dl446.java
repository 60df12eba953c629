/*
 * Picks the User-Agent for a download request. When a host answers a browser-style agent with a
 * 403 challenge, retryPlain records that host in a shared set and reports that a retry is
 * worthwhile. After that, ua sends a plain downloader agent to that host.
 */
package com.privonex.ucturbo;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class Dl446 {
    /**
     * Hosts that have challenged a browser agent. The set is synchronized so that request threads
     * can add and read hosts concurrently.
     */
    static final Set<String> PLAIN = Collections.synchronizedSet(new HashSet<>());

    private Dl446() {
    }

    static String host(String urlText) {
        try {
            String host = new URL(urlText).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean browserUa(String agent) {
        return agent != null && agent.contains("Mozilla/");
    }

    static String plainUa() {
        String host;
        try {
            host = System.getProperty("http.agent");
        } catch (Throwable ignored) {
            host = null;
        }
        // Uses the fixed agent when the system agent is missing, blank or browser-like, so that
        // the retry never sends a browser agent again.
        if (host == null || host.trim().isEmpty() || host.contains("Mozilla/")) {
            return "RABEX-Downloader/1.0 (Android)";
        }
        return host.trim();
    }

    static String ua(String agent, String urlText) {
        if (browserUa(agent) && PLAIN.contains(host(urlText))) {
            return plainUa();
        }
        return agent;
    }

    static boolean challenge(int code, String type, String challenge) {
        if (code != 403) {
            return false;
        }
        if (challenge != null && challenge.toLowerCase(Locale.ROOT).contains("challenge")) {
            return true;
        }
        // Without a "challenge" hint, a 403 with an HTML body still counts, for example
        // "text/html; charset=utf-8".
        return type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html");
    }

    static boolean retryPlain(String agent, String urlText, int code, String type, String challenge) {
        if (!browserUa(agent) || !challenge(code, type, challenge)) {
            return false;
        }
        String hostName = host(urlText);
        // add returns false for a host already in the set, so each host triggers at most one plain
        // retry. An unparsable URL gives an empty host and never retries.
        return !hostName.isEmpty() && PLAIN.add(hostName);
    }
}
