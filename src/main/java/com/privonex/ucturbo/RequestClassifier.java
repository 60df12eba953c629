/*
 * Matches a request's host against the ad and tracker domain sets of a Snapshot to decide whether
 * it is blocked. Snapshot normalises both lists through domain() once. classify then only walks
 * the host's parent domains through set lookups, trying ads before trackers, and returns the
 * matched rule or PASS.
 */
package com.privonex.ucturbo;

import java.net.IDN;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Connection-free classifier for immutable ad/tracker domain snapshots. */
final class RequestClassifier {
    enum Kind { PASS, AD, TRACKER }
    static final class Decision {
        final Kind kind; final String rule;
        Decision(Kind kind, String rule) { this.kind = kind; this.rule = rule; }
        boolean blocked() { return kind != Kind.PASS; }
    }
    static final Decision PASS = new Decision(Kind.PASS, "");

    static final class Snapshot {
        final Set<String> ads; final Set<String> trackers; final long version;
        Snapshot(Collection<String> ads, Collection<String> trackers, long version) {
            this.ads = clean(ads); this.trackers = clean(trackers); this.version = version;
        }
        static Set<String> clean(Collection<String> input) {
            // Entries that normalise to empty are dropped, and duplicates collapse in the set.
            HashSet<String> out = new HashSet<>(); for (String item : input) { String d = domain(item); if (!d.isEmpty()) out.add(d); }
            return Collections.unmodifiableSet(out);
        }
    }
    static String domain(String value) {
        if (value == null) return ""; try {
            String h = value.trim().toLowerCase(Locale.ROOT); if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
            // A single trailing dot is stripped. Values with a port, path or user-info separator,
            // or names over 253 characters, are rejected.
            if (h.isEmpty() || h.indexOf(':') >= 0 || h.indexOf('/') >= 0 || h.indexOf('@') >= 0 || h.length() > 253) return "";
            h = IDN.toASCII(h, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
            if (!h.contains(".") || h.matches("[0-9.]+")) return "";
            for (String label : h.split("\\.", -1)) if (label.isEmpty() || label.length() > 63) return "";
            return h;
        } catch (Exception e) { return ""; }
    }
    static String host(String url) { return domain(Net450Host.httpHost(url)); }
    /**
     * The leading dot keeps badnews.com from counting as within news.com, while cdn.news.com does
     * count.
     */
    static boolean within(String host, String domain) { return !host.isEmpty() && !domain.isEmpty() && (host.equals(domain) || host.endsWith("." + domain)); }
    static String matching(String host, Set<String> list) {
        // Example: a.b.example.com checks itself, then b.example.com, then example.com, and stops
        // before the single label com.
        String h = host; while (!h.isEmpty()) { if (list.contains(h)) return h; int i = h.indexOf('.'); if (i < 0) break; h = h.substring(i + 1); if (!h.contains(".")) break; }
        return "";
    }
    static Decision classify(Snapshot s, String rawUrl, String pageUrl, boolean secure, boolean ads, boolean trackers, boolean master) {
        // Trackers are checked whether or not ads is on; secure requests and a null snapshot
        // always pass.
        if (s == null || secure || !master || (!ads && !trackers)) return PASS;
        // A request where either host lies within the other is first-party and passes. An
        // unparsable request host also passes.
        String host = host(rawUrl), page = host(pageUrl); if (host.isEmpty() || within(host, page) || within(page, host)) return PASS;
        if (ads) { String rule = matching(host, s.ads); if (!rule.isEmpty()) return new Decision(Kind.AD, rule); }
        if (trackers) { String rule = matching(host, s.trackers); if (!rule.isEmpty()) return new Decision(Kind.TRACKER, rule); }
        return PASS;
    }
}
