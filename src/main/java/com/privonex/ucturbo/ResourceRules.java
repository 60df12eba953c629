/*
 * Parses a line-based rule list into an immutable per-host index and decides whether a request is
 * allowed, blocked or unmatched. The constructor rejects the whole text on the first malformed
 * line, so a built instance holds only valid rules. type derives the resource kind from the
 * Sec-Fetch-Dest header or else the path extension, and match checks that kind together with host
 * suffix, path prefix and cross-host scope.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ResourceRules {
    /**
     * One parsed line; path is a literal prefix compared with startsWith, and cross limits the
     * rule to cross-host requests.
     */
    static final class Rule {
        final boolean allow;
        final String host;
        final String path;
        final String type;
        final boolean cross;
        Rule(boolean allow, String host, String path, String type, boolean cross) {
            this.allow = allow; this.host = host; this.path = path; this.type = type; this.cross = cross;
        }
    }
    static final int MAX = 256;
    /**
     * index maps an exact host to its rules in file order; source holds the accepted lines,
     * trimmed and joined by newlines, with comments and blanks dropped.
     */
    final Map<String, List<Rule>> index; final int count; final String source;

    ResourceRules(String text) {
        if (text == null || text.length() > 65536) throw new IllegalArgumentException("Rule text too large");
        Map<String, List<Rule>> out = new HashMap<>(); StringBuilder normalized = new StringBuilder(); int n = 0;
        for (String line : text.split("\\r?\\n")) {
            String t = line.trim(); if (t.isEmpty() || t.startsWith("#")) continue;
            String[] p = t.split("\\s+");
            if (p.length != 5 || (!p[0].equals("allow") && !p[0].equals("block"))) throw new IllegalArgumentException("Use: block host /path type scope");
            // The domain form must equal the lowercased input, so a host that domain would have to
            // rewrite is rejected rather than silently changed.
            String host = RequestClassifier.domain(p[1]); if (host.isEmpty() || !host.equals(p[1].toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Use a plain ASCII domain");
            if (!p[2].startsWith("/") || p[2].length() > 512 || p[2].contains("?") || p[2].contains("#") || p[2].contains("*") || p[2].contains("\\")) throw new IllegalArgumentException("Use a literal path prefix, no wildcard/query");
            if (!Arrays.asList("any", "script", "style", "image", "media", "font").contains(p[3])) throw new IllegalArgumentException("Unknown resource hint");
            if (!p[4].equals("any") && !p[4].equals("cross-host")) throw new IllegalArgumentException("Scope: any or cross-host");
            if (++n > MAX) throw new IllegalArgumentException("Maximum 256 rules");
            Rule r = new Rule(p[0].equals("allow"), host, p[2], p[3], p[4].equals("cross-host"));
            out.computeIfAbsent(host, k -> new ArrayList<>()).add(r); normalized.append(t).append('\n');
        }
        Map<String, List<Rule>> frozen = new HashMap<>();
        for (Map.Entry<String, List<Rule>> e : out.entrySet()) frozen.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
        index = Collections.unmodifiableMap(frozen); count = n; source = normalized.toString().trim();
    }
    static ResourceRules empty() { return new ResourceRules(""); }

    static String type(String url, Map<String, String> headers) {
        String d = "";
        // Header names compare case-insensitively; if several match, the last one iterated wins.
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) if ("sec-fetch-dest".equalsIgnoreCase(h.getKey())) d = h.getValue() == null ? "" : h.getValue().toLowerCase(Locale.ROOT);
        if (d.equals("script")) return "script"; if (d.equals("style")) return "style"; if (d.equals("image")) return "image";
        if (d.equals("video") || d.equals("audio")) return "media"; if (d.equals("font")) return "font";
        // Without a usable header the lowercased path extension decides, e.g. /app/Main.MJS gives
        // script; any failure while reading the path yields unknown.
        try { String p = Net450Host.rawPath(url); if (p == null) return "unknown"; p = p.toLowerCase(Locale.ROOT);
            if (p.matches(".*\\.(js|mjs)$")) return "script"; if (p.endsWith(".css")) return "style";
            if (p.matches(".*\\.(png|jpe?g|gif|webp|svg|ico|avif)$")) return "image";
            if (p.matches(".*\\.(mp4|webm|mp3|m4a|m3u8|mpd|ogg|wav)$")) return "media";
            if (p.matches(".*\\.(woff2?|ttf|otf)$")) return "font";
        } catch (Exception ignored) {} return "unknown";
    }

    int match(String url, String page, String type) {
        String host = RequestClassifier.host(url), pageHost = RequestClassifier.host(page); if (host.isEmpty()) return 0;
        String path; try { path = Net450Host.rawPath(url); } catch (Exception ignored) { return 0; } if (path == null || path.isEmpty()) path = "/";
        // With no page host a request never counts as cross-host, so cross-host rules cannot match
        // it.
        boolean cross = !pageHost.isEmpty() && !RequestClassifier.within(host, pageHost) && !RequestClassifier.within(pageHost, host);
        int result = 0;
        // Tries the full host and then each parent while a dot remains: a.cdn.example.com checks
        // a.cdn.example.com, cdn.example.com and example.com, never the bare com.
        for (String h = host; h.contains("."); h = h.substring(h.indexOf('.') + 1)) {
            List<Rule> rules = index.get(h); if (rules == null) continue;
            // Any matching allow returns 1 at once, even after a block matched; a block only sets
            // -1 and keeps searching, and 0 means no rule applied.
            for (Rule r : rules) if (path.startsWith(r.path) && (r.type.equals("any") || r.type.equals(type)) && (!r.cross || cross)) { if (r.allow) return 1; result = -1; }
        }
        return result;
    }
}
