package com.privonex.ucturbo;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A tab's chain of page loads that follow each other quickly: it flags the load that brings the
 * chain to several different sites, which unwanted ad pages do by bouncing through redirects.
 */
final class RedirectChain {
    /** Different sites in one chain that count as rapid cross-site navigation. */
    static final int SITES = 4;
    /** A load more than this long after the previous one starts a new chain. */
    static final long GAP_MS = 3000L;

    private final ArrayList<String> sites = new ArrayList<>();
    private long last;

    /** Notes a load of url starting at now (elapsedRealtime); true when the chain reached SITES sites. */
    boolean started(String url, long now) {
        String host;
        try { host = Uri.parse(url).getHost(); } catch (Throwable t) { host = null; }
        if (host == null || host.isEmpty()) return false;
        host = host.toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
        if (last == 0L || now < last || now - last > GAP_MS) sites.clear();
        last = now;
        if (!sites.contains(host)) sites.add(host);
        return sites.size() >= SITES;
    }

    /** Starts over: the next load begins a new chain. */
    void reset() {
        sites.clear();
        last = 0L;
    }
}
