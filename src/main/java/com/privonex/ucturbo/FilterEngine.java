/*
 * Parses EasyList-style filter text into host-keyed, token-keyed and fallback network rule buckets
 * plus per-domain element-hiding selectors, then answers block and allow questions for requests
 * and navigations and can persist the built state to a cache file. parse runs a badfilter
 * pre-pass, parses each surviving line, lets assignKeys choose every network rule's bucket key
 * from token frequencies across the whole set, and hands everything to build, which freezes the
 * lists into lookup maps. load feeds a cached flat rule list through the same build step. Matching
 * starts with req, which lowercases the URL and locates its host once; find then walks host
 * suffixes, URL tokens and the fallback list in that order. The lookup maps are filled only by
 * build, so an engine answers queries only after parse or a successful load.
 */
package com.privonex.ucturbo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Hostname-sharded native EasyList engine. Rules keyed by exact host,
 * otherwise by their rarest safe literal token (common tokens are
 * penalised by a deny-list), otherwise in a tiny fallback bucket. Cosmetic
 * (##/#@#) rules are leading-domain keyed ONLY and emitted as
 * display:none stylesheets.
 *
 * Correctness is guarded by two rules:
 *  1. Parser: fail-closed - any unknown option => rule not applied; any
 *     regex rule (/.../) => skipped; $badfilter / ! lines stripped before
 *     matching.
 *  2. Keying: a rule is host-keyed ONLY when its ||host is terminated by
 *     /, ^, :, ?, or end-of-pattern (never by '*') and the host passes
 *     structural validation; anything else is tokenised, and tokens
 *     adjacent to '*' are rejected (e.g. |http://*.mail.ru/...| must never
 *     yield token "mail").
 */
final class FilterEngine {

    /**
     * Written by save and compared by load, which returns null on any other value, so raising it
     * discards every older cache when the serialised layout changes.
     */
    static final int CACHE_VERSION = 4;
    /**
     * parse drops trimmed lines longer than this before dedup; it also bounds pat and hostLen, so
     * the short written for hostLen and the UTF strings in save stay in range (2048 chars at up to
     * 3 bytes each is 6144 bytes).
     */
    static final int MAX_LINE = 2048;

    // ---- request types ----
    static final int T_SCRIPT = 1 << 0, T_IMAGE = 1 << 1, T_STYLE = 1 << 2, T_XHR = 1 << 3,
            T_FRAME = 1 << 4, T_MEDIA = 1 << 5, T_FONT = 1 << 6, T_PING = 1 << 7,
            T_OTHER = 1 << 8, T_OBJECT = 1 << 9, T_SOCKET = 1 << 10, T_POPUP = 1 << 11,
            T_DOCUMENT = 1 << 12, T_ALL = 0x7ff;

    // ---- party ----
    static final byte P_ANY = 0, P_THIRD = 1, P_FIRST = 2;

    // ---- rule storage ----
    static final class Rule {
        /**
         * Pattern body left after options, anchors and outer '*' are stripped, lowercased; it can
         * be empty for rules scoped only by options.
         */
        String pat;
        /**
         * Bits combine: ||ads.com^| yields 5; a leading '*' clears bits 1 and 2, a trailing '*'
         * clears bit 4.
         */
        byte anchor;                 // 1=|| 2=| 4=end-at
        /**
         * One of P_ANY, P_THIRD, P_FIRST; a negated party option selects the opposite value.
         */
        byte party;
        boolean allow;
        /**
         * find returns an important block rule ahead of others, and blocks and navBlock then skip
         * the exception lookup.
         */
        boolean important;
        /**
         * Such rules never enter the block or allow buckets; only pageAllowed consults them.
         */
        boolean doc;                 // @@...$document page-wide allow
        /**
         * Bitmask of T_* bits; parseNetwork rewrites a full T_ALL mask to 0.
         */
        int types;                   // 0 = any type
        /**
         * Set by assignKeys and stored in the cache, so load can rebuild buckets without
         * recomputing keys.
         */
        byte kind;                   // 0=host 1=token 2=fallback
        /**
         * Exact host for kind 0, chosen token for kind 1, null for fallback rules.
         */
        String key;
        /**
         * For ||ads.example.com^ pat is "ads.example.com^" and hostLen 15, so matchHostRule
         * resumes at the '^'.
         */
        int hostLen;                 // chars of pat covered by the host key
        /**
         * Included $domain entries; null means the rule applies on any page.
         */
        String[] inc;
        /**
         * Excluded (~) domains; domainOk tests these before inc.
         */
        String[] exc;
    }

    /**
     * Keyed by the exact host taken from ||host; find looks up every suffix of the request host
     * here.
     */
    private final Map<String, Rule[]> hostBlock = new HashMap<>();
    private final Map<String, Rule[]> hostAllow = new HashMap<>();
    /**
     * Keyed by one literal token; find looks up each maximal token run of two or more characters
     * in the lowercased URL.
     */
    private final Map<String, Rule[]> tokBlock = new HashMap<>();
    private final Map<String, Rule[]> tokAllow = new HashMap<>();
    /**
     * Rules without a usable key, scanned linearly on every lookup that found nothing earlier, so
     * its size sets the worst-case cost.
     */
    private Rule[] fbBlock = new Rule[0];
    private Rule[] fbAllow = new Rule[0];
    /**
     * pageAllowed walks the site's suffixes here, stopping before a single-label suffix.
     */
    private final Map<String, Rule[]> docAllow = new HashMap<>();   // host-keyed $document allows
    private Rule[] docAllowFallback = new Rule[0];                  // other $document allows -> scan

    /**
     * One hiding selector with its ~domain exclusions; the same instance is shared by every
     * include domain of its rule.
     */
    static final class Cos {
        String sel;
        String[] exc;
    }

    /**
     * Include domain to selectors; siteCss gathers these by walking the site's suffixes.
     */
    private final Map<String, Cos[]> cosmetic = new HashMap<>();
    /**
     * #@# exception selectors per domain, subtracted from what siteCss collects.
     */
    private final Map<String, String[]> cosmeticExc = new HashMap<>();
    /**
     * Selectors of domainless #@# rules, removed for every site; domainless ## rules are not
     * stored at all.
     */
    private Set<String> cosmeticExcGlobal = new HashSet<>();

    // ---- stats ----
    int blockRules, allowRules, cosmeticRules, skipped, regexSkipped,
            optionSkipped, badfiltered, fallbackRules, docRules;
    /**
     * parse sets parseMs and load sets loadMs; the other stays 0.
     */
    long parseMs, loadMs;
    /**
     * Written to and read from the cache; parse leaves it empty.
     */
    String source = "";

    // ====================================================================
    // BUILD
    // ====================================================================

    static FilterEngine parse(List<String> sources) {
        long t0 = System.nanoTime();
        FilterEngine e = new FilterEngine();

        // Pass 1: badfiltered TARGETS (canonicalised original lines without
        // the $...badfilter option). A rule whose canonical form matches a
        // target is cancelled whether it appears before or after the cancel.
        Set<String> targets = new HashSet<>();
        // Every source is scanned first, so a $badfilter line cancels its target whichever list or
        // position the target comes from.
        for (String src : sources)
            eachLine(src, l -> {
                String t = badTarget(l);
                if (t != null) targets.add(t);
            });

        // Pass 2: parse + exact-dup removal + badfilter filtering.
        final ArrayList<Rule> all = new ArrayList<>(140000);
        // Cosmetic rules gather here as per-domain lists; build converts them to arrays.
        final HashMap<String, List<Cos>> cos = new HashMap<>();
        final HashMap<String, List<String>> cexc = new HashMap<>();
        // Dedup works on trimmed text, so a rule repeated in two lists is parsed once.
        final HashSet<String> seen = new HashSet<>(200000);
        for (String src : sources)
            eachLine(src, l -> {
                String line = l.trim();
                // '!' lines are comments and '[' lines are list headers.
                if (line.isEmpty() || line.charAt(0) == '!' || line.charAt(0) == '[')
                    return;
                if (line.length() > MAX_LINE) return;
                // Dedup precedes the badfilter check, so a cancelled rule listed twice counts once
                // in badfiltered.
                if (!seen.add(line)) return;   // exact duplicate
                // Targets are the trimmed line minus the badfilter option, so
                // "||x.com^$script,badfilter" cancels exactly "||x.com^$script"; options must
                // appear in the same order to match.
                if (!targets.isEmpty() && targets.contains(line)) {
                    e.badfiltered++;
                    return;
                }
                // Cosmetic detection runs before network parsing, so a line with any cosmetic
                // separator is never read as a network rule.
                int c = cosmeticSplit(line);
                if (c >= 0) {
                    e.parseCosmetic(line, c, cos, cexc);
                    return;
                }
                // strip badfilter option for network rules
                if (line.indexOf("badfilter") >= 0 && badTarget(line) != null) return;
                Rule r = parseNetwork(line, e);
                if (r != null) all.add(r);
            });

        // Keying needs token frequencies over the complete rule set, so it runs only after every
        // line is parsed.
        e.assignKeys(all);
        e.build(all, cos, cexc);
        e.parseMs = (System.nanoTime() - t0) / 1_000_000L;
        return e;
    }

    interface LineSink {
        void line(String l);
    }

    /** Streams a blob line by line without splitting it into an array first. */
    private static void eachLine(String s, LineSink sink) {
        // Handles LF and CRLF, delivers a final line that lacks a newline, and never delivers
        // empty lines (a lone "\r" line is skipped too).
        int len = s.length();
        for (int p = 0; p < len; ) {
            int nl = s.indexOf('\n', p);
            if (nl < 0) nl = len;
            int end = nl > p && s.charAt(nl - 1) == '\r' ? nl - 1 : nl;
            if (end > p) sink.line(s.substring(p, end));
            p = nl + 1;
        }
    }

    /** Canonical original text of a $...badfilter line, else null. */
    static String badTarget(String line) {
        // Uses the last '$', so a '$' inside the pattern stays in the body; option names are
        // compared case-insensitively but kept ones are rejoined as written.
        String t = line.trim();
        if (t.startsWith("!") || t.indexOf("badfilter") < 0) return null;
        int dollar = t.lastIndexOf('$');
        if (dollar < 0) return null;
        String opts = t.substring(dollar + 1);
        List<String> keep = new ArrayList<>();
        boolean found = false;
        // "||a.com^$script,badfilter" keeps [script] and returns "||a.com^$script";
        // "||a.com^$badfilter" returns "||a.com^".
        for (String o : opts.split(",")) {
            if (o.trim().equalsIgnoreCase("badfilter")) found = true;
            else keep.add(o);
        }
        if (!found) return null;
        String body = t.substring(0, dollar);
        return keep.isEmpty() ? body : body + "$" + String.join(",", keep);
    }

    /** '##', '#@#', '#?#', '#$#', '#%#' as the cosmetic separator. */
    private static int cosmeticSplit(String line) {
        // Returns the first '#' followed by a marker character; "example.com##.ad" returns 11, and
        // a trailing lone '#' is ignored.
        for (int i = line.indexOf('#'); i >= 0; i = line.indexOf('#', i + 1)) {
            if (i + 1 < line.length()) {
                char c = line.charAt(i + 1);
                if (c == '#' || c == '@' || c == '?' || c == '$' || c == '%')
                    return i;
            }
        }
        return -1;
    }

    /**
     * Only ## hides and #@# exceptions with a safe selector and at least one valid include domain
     * are kept; each rejected rule increments skipped.
     */
    private void parseCosmetic(String line, int sep, Map<String, List<Cos>> cos, Map<String, List<String>> cexc) {
        String domains = line.substring(0, sep);
        String rest = line.substring(sep);
        boolean exception;
        String sel;
        if (rest.startsWith("##")) {
            exception = false;
            sel = rest.substring(2);
        } else if (rest.startsWith("#@#")) {
            exception = true;
            sel = rest.substring(3);
        } else {
            // Extended, scriptlet and procedural separators are counted and dropped.
            skipped++; // #?#, #$#, #%#
            return;
        }
        sel = sel.trim();
        if (sel.isEmpty() || sel.startsWith("+js") || !safeSelector(sel)) {
            skipped++;
            return;
        }
        // Domainless exceptions apply globally; domainless hides are dropped without counting as
        // skipped.
        if (domains.isEmpty()) {
            if (exception) cosmeticExcGlobal.add(sel);
            return; // global generic cosmetic: not supported
        }
        List<String> includes = new ArrayList<>(), excludes = new ArrayList<>();
        for (String raw : domains.split(",")) {
            String d = raw.trim().toLowerCase(Locale.ROOT);
            boolean neg = d.startsWith("~");
            if (neg) d = d.substring(1);
            // Invalid entries are ignored one by one, except a ".*" suffix, which rejects the
            // whole rule; "localhost" lacks a dot and is silently dropped.
            if (!validHost(d)) {
                if (d.endsWith(".*")) { // entity-style domain - unsupported
                    skipped++;
                    return;
                }
                continue;
            }
            (neg ? excludes : includes).add(d);
        }
        // A list of only ~ entries would hide on every other site, which the per-domain store
        // cannot express, so the rule is skipped.
        if (includes.isEmpty()) {
            skipped++;
            return;
        }
        // Exceptions ignore their ~ entries and are stored under each include domain.
        if (exception) {
            for (String d : includes)
                cexc.computeIfAbsent(d, k -> new ArrayList<>()).add(sel);
        } else {
            Cos c = new Cos();
            c.sel = sel;
            // null when there are no exclusions, so siteCss skips the check.
            c.exc = excludes.isEmpty() ? null : excludes.toArray(new String[0]);
            for (String d : includes)
                cos.computeIfAbsent(d, k -> new ArrayList<>()).add(c);
            // Counted once per rule, not once per domain.
            cosmeticRules++;
        }
    }

    /** Fail-closed selector safety: uBO procedural/native extensions skipped. */
    static boolean safeSelector(String sel) {
        // siteCss pastes each selector verbatim in front of a declaration block, so over-long
        // selectors and those holding the listed characters or a comment opener are refused.
        if (sel.length() > 400 || sel.indexOf(123) >= 0 || sel.indexOf(125) >= 0
                || sel.contains("/*") || sel.indexOf('\\') >= 0 || sel.indexOf('<') >= 0)
            return false;
        // Lowercased so mixed-case spellings of the procedural names are caught too.
        String lc = sel.toLowerCase(Locale.ROOT);
        String[] bad = {":-abp-", ":has-text(", ":xpath(", ":upward(", ":remove(", ":style(",
                ":matches-css", ":min-text-length", ":watch-attr", ":others(", ":matches-path(",
                ":matches-attr(", ":matches-media(", ":remove-attr(", ":remove-class(",
                ":nth-ancestor(", ":contains(", ":if(", ":if-not(", ":-ext-"};
        for (String b : bad) if (lc.contains(b)) return false;
        int h = lc.indexOf(":has(");
        if (h >= 0) return false; // :has not supported
        return true;
    }

    /**
     * Returns null and bumps a counter for anything not fully understood; on success exactly one
     * of docRules, allowRules or blockRules grows.
     */
    private static Rule parseNetwork(String line, FilterEngine e) {
        Rule r = new Rule();
        String rest = line;
        if (rest.startsWith("@@")) {
            r.allow = true;
            rest = rest.substring(2);
        }
        // The last '$' starts options unless the rule starts with '/' and has a '/' after it:
        // "/ads$/" keeps the '$' and is then skipped as regex, while "/ads/$script" is split.
        int dollar = rest.lastIndexOf('$');
        String optPart = null;
        if (dollar >= 0 && !(rest.startsWith("/") && rest.lastIndexOf('/') > dollar)) {
            optPart = rest.substring(dollar + 1);
            rest = rest.substring(0, dollar);
        }
        // regex rules (/.../ , also /.../$opts) -> skipped
        if (rest.length() > 1 && rest.startsWith("/") && rest.endsWith("/")) {
            e.regexSkipped++;
            return null;
        }
        int typeMask = 0, typeNeg = 0;
        if (optPart != null) {
            for (String raw : optPart.split(",")) {
                // Options are trimmed and lowercased; empty entries such as those from ",," are
                // ignored.
                String o = raw.trim().toLowerCase(Locale.ROOT);
                if (o.isEmpty()) continue;
                boolean neg = o.startsWith("~");
                if (neg) o = o.substring(1);
                int eq = o.indexOf('=');
                String name = eq < 0 ? o : o.substring(0, eq);
                switch (name) {
                    // "~third-party" means first-party only, and the strict variants are treated
                    // like the plain ones.
                    case "third-party", "3p", "strict3p" -> r.party = neg ? P_FIRST : P_THIRD;
                    case "first-party", "1p", "strict1p" -> r.party = neg ? P_THIRD : P_FIRST;
                    case "important" -> r.important = true;
                    // A value is required and every '|' entry must pass validHost, so entries such
                    // as "example.*" or a bare "com" reject the whole rule.
                    case "domain", "from" -> {
                        if (eq < 0) {
                            e.optionSkipped++;
                            return null;
                        }
                        List<String> inc = new ArrayList<>(), exc = new ArrayList<>();
                        for (String d : o.substring(eq + 1).split("\\|")) {
                            boolean dn = d.startsWith("~");
                            if (dn) d = d.substring(1);
                            if (!validHost(d)) {
                                e.optionSkipped++;
                                return null; // unsupported domain entry -> fail closed
                            }
                            (dn ? exc : inc).add(d);
                        }
                        // "$domain=~a.com" gives inc null (any page) and exc [a.com].
                        r.inc = inc.isEmpty() ? null : inc.toArray(new String[0]);
                        r.exc = exc.isEmpty() ? null : exc.toArray(new String[0]);
                    }
                    case "match-case" -> { /* treated as case-insensitive: safe over-match */ }
                    // A negated popup option is accepted and has no effect.
                    case "popup", "popunder" -> { if (!neg) typeMask |= T_POPUP; }
                    // A positive $document marks an exception as page-wide and adds T_DOCUMENT to
                    // a block rule; negated it is ignored.
                    case "document", "doc" -> {
                        if (r.allow && !neg) r.doc = true;   // @@...$document: page-wide carve-out
                        else if (!neg) typeMask |= T_DOCUMENT; // $document block -> nav rules
                    }
                    // "all" sets every T_ALL bit, which the normalisation below turns into 0,
                    // meaning any type.
                    case "all" -> {
                        if (neg) { e.optionSkipped++; return null; }
                        typeMask |= T_ALL;
                    }
                    default -> {
                        // Only known type names without '=' are accepted, so "script=x" rejects
                        // the rule.
                        int t = typeBit(name);
                        if (t != 0 && eq < 0) {
                            if (neg) typeNeg |= t;
                            else typeMask |= t;
                        } else {
                            e.optionSkipped++;
                            return null; // unknown/unsupported option -> fail closed
                        }
                    }
                }
            }
        }
        // Negations subtract from the positive list, or from T_ALL when none was given: "$~script"
        // gives 0x7fe.
        if (typeNeg != 0) {
            int base = typeMask == 0 ? T_ALL : typeMask;
            typeMask = base & ~typeNeg;
        }
        // 0 means any type in optionsOk.
        if (typeMask == T_ALL) typeMask = 0;
        // Reached when negations cancel everything, as in "$image,~image"; the rule is dropped
        // rather than becoming any-type.
        if (typeMask == 0 && optPart != null && typeNeg != 0) {
            e.optionSkipped++; // negative-only type list would over-block
            return null;
        }
        r.types = typeMask;

        // anchors
        if (rest.startsWith("||")) {
            // || sets bit 1 (host-label anchor), a single | sets bit 2 (URL start).
            r.anchor |= 1;
            rest = rest.substring(2);
        } else if (rest.startsWith("|")) {
            r.anchor |= 2;
            rest = rest.substring(1);
        }
        // A trailing "||" is not treated as an end anchor; it remains in the pattern and is
        // rejected below.
        if (rest.endsWith("|") && !rest.endsWith("||")) {
            r.anchor |= 4;
            rest = rest.substring(0, rest.length() - 1);
        }
        // Matching compares against the lowercased URL, so the pattern must be lowercase too.
        rest = rest.toLowerCase(Locale.ROOT); // match-case tolerated
        // "||*ads" degrades to the unanchored pattern "ads", since a start anchor next to '*'
        // constrains nothing.
        while (rest.startsWith("*")) {
            rest = rest.substring(1);
            r.anchor &= ~3; // degrade start anchor on * adjacency
        }
        while (rest.endsWith("*")) {
            rest = rest.substring(0, rest.length() - 1);
            r.anchor &= ~4;
        }
        // An empty pattern survives only when options scope it: an exception with $domain, or any
        // rule with $domain, a type or $document; a bare "*" is dropped.
        if (rest.isEmpty() && !(r.allow && r.inc != null)) {
            if (r.inc == null && r.types == 0 && !r.doc) { // $domain=x bare still meaningful
                e.optionSkipped++;
                return null;
            }
        }
        // regex-ish survivors (contain '|' from alternation or spaces) -> skip
        if (rest.indexOf('|') >= 0 || rest.indexOf(' ') >= 0) {
            e.optionSkipped++;
            return null;
        }
        r.pat = rest;
        if (r.doc) e.docRules++;
        else if (r.allow) e.allowRules++;
        else e.blockRules++;
        return r;
    }

    /**
     * Unknown names return 0 so parseNetwork fails closed; popup, document and all are handled by
     * the caller.
     */
    static int typeBit(String name) {
        return switch (name) {
            case "script" -> T_SCRIPT;
            case "image" -> T_IMAGE;
            case "stylesheet", "css" -> T_STYLE;
            case "xmlhttprequest", "xhr" -> T_XHR;
            case "subdocument", "frame" -> T_FRAME;
            case "media" -> T_MEDIA;
            case "font" -> T_FONT;
            case "ping", "beacon" -> T_PING;
            case "other" -> T_OTHER;
            case "object", "object-subrequest" -> T_OBJECT;
            case "websocket" -> T_SOCKET;
            default -> 0;
        };
    }

    /** Structural host check: [a-z0-9._-]+ with a dot, no leading/trailing dot. */
    static boolean validHost(String h) {
        // Needs at least one dot, so "localhost" or "com" fail; only lowercase is accepted, which
        // is why callers lowercase first.
        if (h == null || h.isEmpty() || h.length() > 253 || h.indexOf('.') < 0) return false;
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_'))
                return false;
        }
        return !h.startsWith(".") && !h.endsWith(".") && !h.contains("..");
    }

    // ====================================================================
    // KEYING
    // ====================================================================

    private static final Set<String> BAD_TOKENS = new HashSet<>(Arrays.asList(
            "http", "https", "www", "com", "net", "org", "js", "html", "php", "png",
            "jpg", "gif", "css", "cdn", "static", "assets", "in", "co", "io"));

    /**
     * Host-keyable rules are keyed immediately; the rest get their token lists counted, then each
     * picks its lowest score of frequency plus 100000 for a deny-listed token minus min(length,
     * 8). "adserve" in 3 rules scores -4, "com" in 3 rules scores 100000; ties keep the earlier
     * token.
     */
    private void assignKeys(List<Rule> all) {
        // First pass for frequency: safe tokens per rule.
        Map<String, Integer> freq = new HashMap<>();
        List<List<String>> tokens = new ArrayList<>(all.size());
        for (Rule r : all) {
            // host-key attempt
            if ((r.anchor & 1) == 1) {
                // The host ends at the first '/', '^', '*', ':' or '?'.
                int end = 0;
                while (end < r.pat.length() && "/^*:?".indexOf(r.pat.charAt(end)) < 0) end++;
                String host = r.pat.substring(0, end);
                // "||ads.example*" could match "ads.example.com", so a host ending at '*' cannot
                // be an exact key and is tokenised instead.
                boolean termOk = end == r.pat.length() || r.pat.charAt(end) != '*';
                if (termOk && validHost(host)) {
                    r.kind = 0;
                    r.key = host;
                    r.hostLen = end;
                    // The null placeholder keeps tokens index-aligned with all.
                    tokens.add(null);
                    continue;
                }
            }
            List<String> ts = safeTokens(r);
            tokens.add(ts);
            for (String t : ts) freq.merge(t, 1, Integer::sum);
        }
        for (int i = 0; i < all.size(); i++) {
            Rule r = all.get(i);
            List<String> ts = tokens.get(i);
            if (ts == null) continue;
            String best = null;
            int bestScore = Integer.MAX_VALUE;
            for (String t : ts) {
                // freq.get never returns null here, because every token in ts was merged in the
                // first loop.
                int score = freq.get(t) + (BAD_TOKENS.contains(t) ? 100_000 : 0) - Math.min(t.length(), 8);
                if (score < bestScore) {
                    bestScore = score;
                    best = t;
                }
            }
            // No safe token leaves the rule in the linearly scanned fallback bucket.
            if (best == null) {
                r.kind = 2;
                fallbackRules++;
            } else {
                r.kind = 1;
                r.key = best;
            }
        }
    }

    /**
     * Tokens wholly inside one maximal literal run. A token at the pattern
     * start needs a start anchor, otherwise it must not be preceded by '*';
     * a token ending the pattern needs the end anchor, otherwise it must not
     * be followed by '*'. Runs never span ([a-z0-9%]+ only).
     */
    static List<String> safeTokens(Rule r) {
        // find looks tokens up as whole maximal runs of the URL, so a token qualifies only if it
        // must equal such a run: "/ads/" yields "ads", while in unanchored "banner" the token
        // could sit inside "xbanner1" and is rejected.
        List<String> out = new ArrayList<>(4);
        String p = r.pat;
        int i = 0, len = p.length();
        while (i < len) {
            char c = p.charAt(i);
            if (!tokChar(c)) {
                i++;
                continue;
            }
            int s = i;
            while (i < len && tokChar(p.charAt(i))) i++;
            int e = i;
            // A start anchor bounds the left edge (|, or || whose label start follows '.' or
            // "://"); elsewhere any non-'*' neighbour is a non-token literal or '^', which sep
            // never matches to a token character.
            boolean leftOk = s == 0 ? (r.anchor & 3) != 0 : p.charAt(s - 1) != '*';
            boolean rightOk = e == len ? (r.anchor & 4) != 0 : p.charAt(e) != '*';
            if (leftOk && rightOk && e - s >= 2)
                out.add(p.substring(s, e));
        }
        return out;
    }

    private static boolean tokChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '%';
    }

    // ====================================================================
    // BUILD MAPS
    // ====================================================================

    private void build(List<Rule> all, Map<String, List<Cos>> cos, Map<String, List<String>> cexc) {
        // $document exceptions go to their own buckets; the rest split by kind and allow. Each
        // bucket keeps input order, which decides which rule find reports first.
        Map<String, List<Rule>> hb = new HashMap<>(), ha = new HashMap<>(),
                tb = new HashMap<>(), ta = new HashMap<>(), da = new HashMap<>();
        List<Rule> fb = new ArrayList<>(), fa = new ArrayList<>(), dfa = new ArrayList<>();
        for (Rule r : all) {
            if (r.doc) {
                if (r.kind == 0) da.computeIfAbsent(r.key, k -> new ArrayList<>()).add(r);
                else dfa.add(r);
                continue;
            }
            if (r.kind == 0) (r.allow ? ha : hb).computeIfAbsent(r.key, k -> new ArrayList<>()).add(r);
            else if (r.kind == 1) (r.allow ? ta : tb).computeIfAbsent(r.key, k -> new ArrayList<>()).add(r);
            else (r.allow ? fa : fb).add(r);
        }
        freeze(hb, hostBlock);
        freeze(ha, hostAllow);
        freeze(tb, tokBlock);
        freeze(ta, tokAllow);
        freeze(da, docAllow);
        fbBlock = fb.toArray(new Rule[0]);
        fbAllow = fa.toArray(new Rule[0]);
        docAllowFallback = dfa.toArray(new Rule[0]);
        for (Map.Entry<String, List<Cos>> en : cos.entrySet())
            cosmetic.put(en.getKey(), en.getValue().toArray(new Cos[0]));
        for (Map.Entry<String, List<String>> en : cexc.entrySet())
            cosmeticExc.put(en.getKey(), en.getValue().toArray(new String[0]));
    }

    private static void freeze(Map<String, List<Rule>> from, Map<String, Rule[]> to) {
        for (Map.Entry<String, List<Rule>> en : from.entrySet())
            to.put(en.getKey(), en.getValue().toArray(new Rule[0]));
    }

    // ====================================================================
    // MATCH
    // ====================================================================

    /** Per-request normalised URL cache (lowercased once). */
    static final class Req {
        /**
         * lower is the lowercased url; host is taken from it; page is the caller's page string
         * used for party and domain checks.
         */
        String url, lower, host, page;
        boolean thirdParty;
        /**
         * hostStart and hostEnd index into lower and bound the host.
         */
        int type, hostStart, hostEnd;
        boolean nav;          // main-frame navigation check
    }

    static Req req(String url, String host, String page, int type) {
        Req q = new Req();
        q.url = url;
        q.lower = url.toLowerCase(Locale.ROOT);
        q.page = page;
        q.type = type;
        // Without "://" the host is read from position 0.
        int s = q.lower.indexOf("://");
        q.hostStart = s < 0 ? 0 : s + 3;
        int e = q.hostStart;
        while (e < q.lower.length() && "/?#".indexOf(q.lower.charAt(e)) < 0) e++;
        // strip userinfo and port
        int at = q.lower.lastIndexOf('@', e - 1);
        if (at >= q.hostStart) q.hostStart = at + 1;
        int colon = q.lower.indexOf(':', q.hostStart);
        q.hostEnd = colon >= 0 && colon < e ? colon : e;
        while (q.hostEnd > q.hostStart && q.lower.charAt(q.hostEnd - 1) == '.') q.hostEnd--; // FQDN '.'
        q.host = q.lower.substring(q.hostStart, q.hostEnd);
        if (q.host.isEmpty() && host != null) q.host = host; // fall back to the caller's host
        q.thirdParty = !AbpSubset.sameSite(q.host, page);
        return q;
    }

    /**
     * First-party requests on unprotected pages take a separate path; otherwise a block rule is
     * needed, page-wide allows override it, and an exception is looked up only after a block rule
     * is found.
     */
    boolean blocks(Req q, boolean genericOnProtected) {
        // first-party requests go through the strict first-party check
        if (!q.thirdParty && !genericOnProtected)
            return Net450Zero.firstPartyStrong(this, q);
        Rule b = findBlock(q);
        if (b == null) return false;
        if (b.important) return !pageAllowed(q.page);   // $important > page-protection
        if (pageAllowed(q.page)) return false;
        return findAllow(q) == null;
    }

    /**
     * Checks one third-party main-frame navigation hop against the block
     * rules. Page-allow, domain options, exceptions, and $important are
     * honoured. Returns the matching rule text, or null when not blocked.
     */
    String navBlock(String targetUrl, String sourceUrl, int type) {
        // sourceUrl becomes the page, so party and domain options are judged against the
        // navigating page.
        Req q = req(targetUrl, null, sourceUrl, type);
        if (q.host.isEmpty() || !q.thirdParty) return null;
        // An allow on either the target host or the source suppresses the check.
        if (pageAllowed(q.host) || pageAllowed(sourceUrl)) return null;
        // nav makes optionsOk admit only plain host rules among untyped block rules.
        q.nav = true;
        Rule b = findBlock(q);
        if (b == null) return null;
        if (!b.important && findAllow(q) != null) return null;
        // Rebuilds readable text: "||ads.example.com^$popup" comes back as written, but other
        // options and a single | anchor are not reproduced.
        String pat = b.pat == null ? "" : b.pat;
        return ((b.anchor & 1) != 0 ? "||" : "") + pat +
                (b.types != 0 ? "$" + ((b.types & T_POPUP) != 0 ? "popup" : "document") : "");
    }

    boolean pageAllowed(String site) {
        if (site == null || site.isEmpty() || (docAllow.isEmpty() && docAllowFallback.length == 0)) return false;
        Req dq = req("https://" + site + "/", site, site, 0);
        // "a.b.example.com" tries a.b.example.com, b.example.com and example.com, then the unkeyed
        // $document rules.
        for (String h = site; ; ) {
            Rule[] rr = docAllow.get(h);
            if (rr != null)
                for (Rule r : rr)
                    if (matchHostRule(r, dq, h) && domainOk(r, site)) return true;
            int dot = h.indexOf('.');
            // Stops while h still has two labels, so a bare top-level label is never looked up.
            if (dot < 0 || h.indexOf('.', dot + 1) < 0) break;
            h = h.substring(dot + 1);
        }
        for (Rule r : docAllowFallback)
            if (domainOk(r, site) && matchPattern(r, dq)) return true;
        return false;
    }

    Rule findBlock(Req q) {
        return find(q, hostBlock, tokBlock, fbBlock, true);
    }

    Rule findAllow(Req q) {
        return find(q, hostAllow, tokAllow, fbAllow, false);
    }

    /**
     * Host stage first, then tokens, then fallback. Allow lookups return the first hit; block
     * lookups return an important hit at once, otherwise the first non-important hit of a stage,
     * and a host-stage hit ends the search before token rules are examined.
     */
    private Rule find(Req q, Map<String, Rule[]> hosts, Map<String, Rule[]> toks, Rule[] fallback, boolean block) {
        // 1) host-suffix walk (most specific host first)
        Rule host = null;
        // "a.b.com" is tried as "a.b.com", "b.com", then "com".
        for (String h = q.host; !h.isEmpty(); ) {
            Rule[] rr = hosts.get(h);
            if (rr != null) {
                for (Rule r : rr)
                    if (optionsOk(r, q, block) && matchHostRule(r, q, h)) {
                        if (!block) return r;
                        if (r.important) return r;
                        if (host == null) host = r;
                    }
            }
            int dot = h.indexOf('.');
            if (dot < 0) break;
            h = h.substring(dot + 1);
        }
        if (host != null) return host;
        // 2) token walk
        String u = q.lower;
        Rule strict = null;
        Set<String> checked = null;
        // Splits the URL into the same runs safeTokens uses (token characters, length at least 2).
        for (int i = 0, len = u.length(); i < len; ) {
            if (!tokChar(u.charAt(i))) {
                i++;
                continue;
            }
            int s = i;
            while (i < len && tokChar(u.charAt(i))) i++;
            if (i - s < 2) continue;
            String t = u.substring(s, i);
            Rule[] rr = toks.get(t);
            if (rr == null) continue;
            // The set is created on the first token hit and skips repeated tokens such as "ads"
            // appearing in both host and path.
            if (checked == null) checked = new HashSet<>();
            if (!checked.add(t)) continue;
            for (Rule r : rr)
                if (optionsOk(r, q, block) && matchPattern(r, q)) {
                    if (!block || r.important) return r;
                    if (strict == null) strict = r;
                }
        }
        if (strict != null) return strict;
        // 3) fallback
        for (Rule r : fallback)
            if (optionsOk(r, q, block) && matchPattern(r, q)) return r;
        return null;
    }

    // ---- option contract + domain scoping ----

    private static boolean optionsOk(Rule r, Req q, boolean block) {
        // On navigations an untyped block rule applies only if host-keyed, with at most a trailing
        // '^' and no $domain includes: "||ads.example.com^" applies, "||ads.example.com/banner"
        // does not.
        if (q.nav && block && r.types == 0) {
            if ((r.anchor & 1) == 0 || r.kind != 0) return false;
            int extra = r.pat.length() - r.hostLen;
            if (extra > 1 || (extra == 1 && r.pat.charAt(r.hostLen) != '^')) return false;
            if (r.inc != null) return false;
        }
        // A request of type 0 never meets a typed block rule but does meet typed exceptions.
        if (r.types != 0) {
            if (q.type == 0) {
                if (block) return false;
            } else if ((r.types & q.type) == 0) return false;
        }
        if (r.party == P_THIRD && !q.thirdParty) return false;
        if (r.party == P_FIRST && q.thirdParty) return false;
        // Domain scoping is judged against the page, not the requested host.
        return domainOk(r, q.page);
    }

    /**
     * Exclusions are tested first, so a page falling under both an include and an exclude entry is
     * rejected.
     */
    private static boolean domainOk(Rule r, String page) {
        if (r.exc != null)
            for (String d : r.exc) if (AbpSubset.within(page, d)) return false;
        if (r.inc == null) return true;
        for (String d : r.inc) if (AbpSubset.within(page, d)) return true;
        return false;
    }

    // ---- matchers ----

    private static boolean matchHostRule(Rule r, Req q, String h) {
        // suffix must cover the host ENDING exactly at hostEnd
        if (q.hostEnd - h.length() < q.hostStart) return false;
        // h is a suffix of q.host because callers walk suffixes, so only boundaries are checked:
        // key "example.com" fits host "ads.example.com" but not "badexample.com". The rest of the
        // pattern is then matched from hostEnd, so a port ':' can satisfy '^'.
        if (q.hostEnd - h.length() > q.hostStart && q.lower.charAt(q.hostEnd - h.length() - 1) != '.')
            return false;
        return m(r.pat, r.hostLen, q.lower, q.hostEnd, (r.anchor & 4) != 0);
    }

    /**
     * An empty pattern matches any URL, leaving options alone to decide. || tries each host label
     * start, | only position 0, a leading '^' every position including the end, and otherwise each
     * occurrence of the first character.
     */
    private static boolean matchPattern(Rule r, Req q) {
        String u = q.lower, p = r.pat;
        boolean endA = (r.anchor & 4) != 0;
        if (p.isEmpty()) return true;
        if ((r.anchor & 1) != 0) {
            for (int i = q.hostStart; i < q.hostEnd; i++) {
                // For host "ads.example.com" the starts tried are "ads", "example" and "com",
                // never "s.example".
                if (i != q.hostStart && u.charAt(i - 1) != '.') continue;
                if (m(p, 0, u, i, endA)) return true;
            }
            return false;
        }
        if ((r.anchor & 2) != 0) return m(p, 0, u, 0, endA);
        char c0 = p.charAt(0);
        if (c0 == '^') {
            for (int i = 0; i <= u.length(); i++)
                if (m(p, 0, u, i, endA)) return true;
            return false;
        }
        for (int i = u.indexOf(c0); i >= 0; i = u.indexOf(c0, i + 1))
            if (m(p, 0, u, i, endA)) return true;
        return false;
    }

    /**
     * Letters, digits, '_', '-', '.' and '%' are not separators; '/', ':', '?', '=' and '&' are.
     */
    static boolean sep(char c) {
        return !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.' || c == '%');
    }

    /**
     * Every pattern comparison in this class goes through this delegate to Net450Zero.m.
     */
    static boolean m(String p, int pi, String u, int ui, boolean endA) {
        return Net450Zero.m(p, pi, u, ui, endA);
    }

    /**
     * Iterative matcher that recurses at '*': runs of '*' collapse, a trailing '*' accepts
     * anything, otherwise each later position holding the next pattern character is tried. Pattern
     * "ad^" at "x/ad?y" from index 2 matches 'a', 'd', then '?' as separator. Its recursive calls
     * go through m, not back into m449.
     */
    static boolean m449(String p, int pi, String u, int ui, boolean endA) {
        int pl = p.length(), ul = u.length();
        while (true) {
            // With the end anchor the URL must be fully consumed.
            if (pi >= pl) return !endA || ui == ul;
            char c = p.charAt(pi);
            if (c == '*') {
                while (pi < pl && p.charAt(pi) == '*') pi++;
                // A trailing '*' accepts the rest even under an end anchor.
                if (pi == pl) return true;
                char n = p.charAt(pi);
                if (n == '^') {
                    for (int i = ui; i <= ul; i++)
                        if (m(p, pi, u, i, endA)) return true;
                    return false;
                }
                for (int i = u.indexOf(n, ui); i >= 0; i = u.indexOf(n, i + 1))
                    if (m(p, pi, u, i, endA)) return true;
                return false;
            }
            if (c == '^') {
                // '^' at the end of the URL is consumed without advancing ui.
                if (ui == ul) {
                    pi++;
                    continue; // separator can match end-of-URL
                }
                if (sep(u.charAt(ui))) {
                    pi++;
                    ui++;
                    continue;
                }
                return false;
            }
            if (ui < ul && u.charAt(ui) == c) {
                pi++;
                ui++;
                continue;
            }
            return false;
        }
    }

    // ====================================================================
    // COSMETIC
    // ====================================================================

    /** Selectors to display:none on this site, exceptions subtracted. */
    String siteCss(String site) {
        // Walks suffixes down to two labels, adding the global and per-suffix exceptions and every
        // selector not excluded by its own ~domains; LinkedHashSet keeps first-seen order and
        // drops repeats.
        if (site == null || site.isEmpty() || cosmetic.isEmpty()) return "";
        Set<String> out = new LinkedHashSet<>();
        Set<String> excl = new HashSet<>(cosmeticExcGlobal);
        for (String h = site; ; ) {
            String[] ex = cosmeticExc.get(h);
            if (ex != null) excl.addAll(Arrays.asList(ex));
            Cos[] cc = cosmetic.get(h);
            if (cc != null)
                for (Cos c : cc) {
                    boolean off = false;
                    if (c.exc != null)
                        for (String d : c.exc) if (AbpSubset.within(site, d)) { off = true; break; }
                    if (!off) out.add(c.sel);
                }
            int dot = h.indexOf('.');
            if (dot < 0 || h.indexOf('.', dot + 1) < 0) break;
            h = h.substring(dot + 1);
        }
        // Subtraction happens after the walk, so an exception on a parent domain also removes a
        // selector contributed by a subdomain rule.
        out.removeAll(excl);
        if (out.isEmpty()) return "";
        // one selector per rule declaration, so a single malformed selector
        // does not invalidate the others
        StringBuilder css = new StringBuilder();
        StringBuilder group = new StringBuilder();
        int n = 0;
        for (String s : out) {
            if (group.length() > 0) group.append(',');
            group.append(s);
            // n % 1 is 0 for every n, so each selector gets its own block: ".ad" and "#b" give
            // ".ad{display:none!important}" and "#b{display:none!important}" lines.
            if (++n % 1 == 0) {
                css.append(group).append("{display:none!important}\n");
                group.setLength(0);
            }
        }
        if (group.length() > 0) css.append(group).append("{display:none!important}\n");
        return css.toString();
    }

    /**
     * Network rules only; cosmetic rules are counted separately.
     */
    int ruleCount() {
        return blockRules + allowRules + docRules;
    }

    // ====================================================================
    // CACHE (temp file + rename; version-stamped; end marker verified)
    // ====================================================================

    private static final int MAGIC = 0x52424631, END = 0x454e4421;

    /**
     * Layout: magic, version, fingerprint, source, nine counters, rules, cosmetic map, exception
     * map, global exceptions, end marker; load reads the same order. Writing goes to a .tmp file
     * and the target is replaced only by rename.
     */
    void save(File f, String blobFp) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 65536))) {
            o.writeInt(MAGIC);
            o.writeInt(CACHE_VERSION);
            // load compares this fingerprint and rejects a cache built from different input.
            o.writeUTF(blobFp);
            o.writeUTF(source == null ? "" : source);
            // Counter order must match the reads in load.
            int[] counters = {blockRules, allowRules, docRules, cosmeticRules, skipped, regexSkipped, optionSkipped, badfiltered, fallbackRules};
            for (int i = 0; i < counters.length; i++) o.writeInt(counters[i]);
            // rules as one flat list across all buckets
            List<Rule> all = new ArrayList<>();
            for (Rule[] a : hostBlock.values()) all.addAll(Arrays.asList(a));
            for (Rule[] a : hostAllow.values()) all.addAll(Arrays.asList(a));
            for (Rule[] a : tokBlock.values()) all.addAll(Arrays.asList(a));
            for (Rule[] a : tokAllow.values()) all.addAll(Arrays.asList(a));
            for (Rule[] a : docAllow.values()) all.addAll(Arrays.asList(a));
            all.addAll(Arrays.asList(fbBlock));
            all.addAll(Arrays.asList(fbAllow));
            all.addAll(Arrays.asList(docAllowFallback));
            o.writeInt(all.size());
            for (Rule r : all) {
                o.writeUTF(r.pat);
                o.writeByte(r.anchor);
                o.writeByte(r.party);
                o.writeByte(r.kind);
                // Flags byte: 1 allow, 2 important, 4 doc.
                o.writeByte((r.allow ? 1 : 0) | (r.important ? 2 : 0) | (r.doc ? 4 : 0));
                // The highest bit used is T_DOCUMENT (1 << 12), so the mask fits in 16 bits.
                o.writeShort(r.types);
                // A null key is written as "" and load turns it back into null.
                o.writeUTF(r.key == null ? "" : r.key);
                o.writeShort(r.hostLen);
                writeArr(o, r.inc);
                writeArr(o, r.exc);
            }
            // cosmetic
            o.writeInt(cosmetic.size());
            for (Map.Entry<String, Cos[]> en : cosmetic.entrySet()) {
                o.writeUTF(en.getKey());
                o.writeInt(en.getValue().length);
                for (Cos c : en.getValue()) {
                    o.writeUTF(c.sel);
                    writeArr(o, c.exc);
                }
            }
            o.writeInt(cosmeticExc.size());
            for (Map.Entry<String, String[]> en : cosmeticExc.entrySet()) {
                o.writeUTF(en.getKey());
                writeArr(o, en.getValue());
            }
            // Global exceptions are written as an array even when the set is empty.
            writeArr(o, cosmeticExcGlobal.toArray(new String[0]));
            o.writeInt(END);
        }
        // If the rename fails the old file is deleted and the rename retried once before failing.
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) throw new IOException("cache rename");
        }
    }

    /**
     * Returns null on a missing file, wrong magic or version, fingerprint mismatch, implausible
     * rule count, missing end marker or any failure while reading, letting the caller reparse.
     */
    static FilterEngine load(File f, String blobFp) {
        if (f == null || !f.isFile()) return null;
        long t0 = System.nanoTime();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 65536))) {
            if (in.readInt() != MAGIC || in.readInt() != CACHE_VERSION) return null; // version gate
            if (!blobFp.equals(in.readUTF())) return null;
            FilterEngine e = new FilterEngine();
            e.source = in.readUTF();
            e.blockRules = in.readInt();
            e.allowRules = in.readInt();
            e.docRules = in.readInt();
            e.cosmeticRules = in.readInt();
            e.skipped = in.readInt();
            e.regexSkipped = in.readInt();
            e.optionSkipped = in.readInt();
            e.badfiltered = in.readInt();
            e.fallbackRules = in.readInt();
            int n = in.readInt();
            // Rejects a corrupt count before allocating the list.
            if (n < 0 || n > 1_000_000) return null;
            List<Rule> all = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                Rule r = new Rule();
                r.pat = in.readUTF();
                r.anchor = in.readByte();
                r.party = in.readByte();
                r.kind = in.readByte();
                int fl = in.readByte();
                r.allow = (fl & 1) != 0;
                r.important = (fl & 2) != 0;
                r.doc = (fl & 4) != 0;
                // The mask undoes the sign extension of readShort.
                r.types = in.readShort() & 0xffff;
                String k = in.readUTF();
                r.key = k.isEmpty() ? null : k;
                r.hostLen = in.readShort();
                r.inc = readArr(in);
                r.exc = readArr(in);
                all.add(r);
            }
            HashMap<String, List<Cos>> cos = new HashMap<>();
            int ns = in.readInt();
            for (int i = 0; i < ns; i++) {
                String h = in.readUTF();
                int m = in.readInt();
                List<Cos> cl = new ArrayList<>(m);
                for (int j = 0; j < m; j++) {
                    Cos c = new Cos();
                    c.sel = in.readUTF();
                    c.exc = readArr(in);
                    cl.add(c);
                }
                cos.put(h, cl);
            }
            HashMap<String, List<String>> cexc = new HashMap<>();
            int ne = in.readInt();
            for (int i = 0; i < ne; i++) {
                String h = in.readUTF();
                String[] a = readArr(in);
                // A null array becomes an empty list; build only reads these lists.
                cexc.put(h, a == null ? new ArrayList<>() : Arrays.asList(a));
            }
            String[] gl = readArr(in);
            if (gl != null) e.cosmeticExcGlobal.addAll(Arrays.asList(gl));
            // The end marker confirms every section was read in step with save.
            if (in.readInt() != END) return null; // truncation gate
            // Kinds and keys come from the file, so assignKeys is not rerun.
            e.build(all, cos, cexc);
            e.loadMs = (System.nanoTime() - t0) / 1_000_000L;
            return e;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The length is a short, with -1 marking null so null and empty arrays stay distinct.
     */
    private static void writeArr(DataOutputStream o, String[] a) throws IOException {
        if (a == null) {
            o.writeShort(-1);
            return;
        }
        o.writeShort(a.length);
        for (String s : a) o.writeUTF(s);
    }

    /**
     * A negative count restores null, mirroring writeArr.
     */
    private static String[] readArr(DataInputStream in) throws IOException {
        short n = in.readShort();
        if (n < 0) return null;
        String[] a = new String[n];
        for (int i = 0; i < n; i++) a[i] = in.readUTF();
        return a;
    }
}
