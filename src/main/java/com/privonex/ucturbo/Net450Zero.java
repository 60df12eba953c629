package com.privonex.ucturbo;

import java.util.BitSet;

/**
 * URL-pattern matching for filter-list body patterns, plus first-party rule
 * helpers. A bounded fast scan runs first; when its step budget runs out the
 * memoized matcher decides.
 */
final class Net450Zero {

    private Net450Zero() {}

    static final String DL_WIFI_SUB = "New downloads wait for Wi-Fi. With the app closed, a hotspot or metered Wi-Fi won't start them.";
    static final String LISTS_WIFI_HEAD = "On: automatic updates run only on an unmetered network (normal Wi-Fi; a hotspot or metered Wi-Fi waits). Off: lists also update on mobile data, up to ";

    /** Step budget of the fast scan. */
    static final int FAST_STEPS = 4096;

    /** Due when in scope and the limit is unset (zero/negative) or not yet reached. */
    static boolean recheckFirst(boolean scope, long now, long until) {
        // until <= 0 means no limit; now == until already counts as past it.
        return scope && (until <= 0L || now < until);
    }

    /** True for a first-party, non-navigation request blocked by an explicit
     *  first-party block rule that no page allow (or, unless the rule is
     *  important, no request allow) overrides. */
    static boolean firstPartyStrong(FilterEngine engine, FilterEngine.Req req) {
        // Third-party requests, navigations and null input are never strong first-party blocks.
        if (engine == null || req == null || req.thirdParty || req.nav) return false;
        FilterEngine.Rule block = engine.findBlock(req);
        if (!explicitFirstParty(block)) return false;
        // An important rule ignores request allows; only a page allow overrides it.
        if (block.important) return !engine.pageAllowed(req.page);
        if (engine.pageAllowed(req.page)) return false;
        if (engine.findAllow(req) != null) return false;
        return true;
    }

    /** A block rule restricted to first-party requests. */
    static boolean explicitFirstParty(FilterEngine.Rule rule) {
        return rule != null && !rule.allow && rule.party == 2;
    }

    static boolean m(String patternLc, int pp, String urlLc, int uu, boolean end) {
        // The one-element array lets every recursive call share and spend one counter.
        int[] budget = new int[] { FAST_STEPS };
        int fast = fast(patternLc, pp, urlLc, uu, end, budget);
        // fast returns -1 only when its budget is spent; memo then restarts from the same
        // positions and discards the partial scan.
        if (fast >= 0) return fast == 1;
        return memo(patternLc, pp, urlLc, uu, end, new BitSet());
    }

    /** The memoized matcher alone, without the fast path in front. */
    static boolean mMemo(String patternLc, int pp, String urlLc, int uu, boolean end) {
        return memo(patternLc, pp, urlLc, uu, end, new BitSet());
    }

    /** Budgeted scan. Signs: 1 match, 0 mismatch, -1 budget exhausted. */
    private static int fast(String p, int pp, String u, int uu, boolean end,
                            int[] budget) {
        // Every call spends one step, recursive ones included, so 4096 calls at most before -1.
        if (--budget[0] < 0) return -1;
        int pl = p.length(), ul = u.length();
        while (pp < pl) {
            char c = p.charAt(pp);
            if (c == '*') {
                while (pp < pl && p.charAt(pp) == '*') pp++;
                if (pp == pl) return 1; // trailing * matches rest
                char nx = p.charAt(pp);
                if (nx == '^') {
                    // '^' can match the URL end, so every position up to and including ul is a
                    // candidate.
                    for (int i = uu; i <= ul; i++) {
                        int r = fast(p, pp, u, i, end, budget);
                        // Both a match (1) and exhaustion (-1) return at once; only 0 tries the
                        // next candidate.
                        if (r != 0) return r;
                    }
                    return 0;
                }
                // For a literal next char, only positions holding that char are tried.
                int i = u.indexOf(nx, uu);
                while (i >= 0) {
                    int r = fast(p, pp, u, i, end, budget);
                    if (r != 0) return r;
                    i = u.indexOf(nx, i + 1);
                }
                return 0;
            } else if (c == '^') {
                // '^' at the URL end matches empty and consumes only the pattern.
                if (uu == ul) { pp++; continue; }
                if (!FilterEngine.sep(u.charAt(uu))) return 0;
                pp++; uu++;
            } else {
                if (uu < ul && u.charAt(uu) == c) { pp++; uu++; }
                else return 0;
            }
        }
        // With end set, the URL must be fully consumed; otherwise a prefix match suffices.
        return end ? (uu == ul ? 1 : 0) : 1;
    }

    private static boolean memo(String p, int pp, String u, int uu, boolean end,
                                BitSet memo) {
        return memo(p, pp, u, uu, end, memo, new BitSet());
    }

    /** {@code memo} records (pattern, url) positions known to fail. */
    private static boolean memo(String p, int pp, String u, int uu, boolean end,
                                BitSet memo, BitSet walking) {
        int ul = u.length();
        // uu spans 0..ul, so each (pp, uu) pair gets its own key: ul=10, pp=2, uu=3 gives 25. Only
        // failures are stored.
        int key = pp * (ul + 1) + uu;
        if (memo.get(key)) return false;
        boolean r = memo0(p, pp, u, uu, end, memo, walking, p.length(), ul);
        if (!r) memo.set(key);
        return r;
    }

    private static boolean memo0(String p, int pp, String u, int uu, boolean end,
                                 BitSet memo, BitSet walking, int pl, int ul) {
        while (pp < pl) {
            char c = p.charAt(pp);
            if (c == '*') {
                while (pp < pl && p.charAt(pp) == '*') pp++;
                if (pp == pl) return true;
                char nx = p.charAt(pp);
                int first = nx == '^' ? uu : u.indexOf(nx, uu);
                int i = first;
                int wBase = pp * (ul + 1);
                // Stops at a candidate that another branch has already walked, since retrying it
                // cannot newly succeed.
                while (i >= 0 && i <= ul && !walking.get(wBase + i)) {
                    if (memo(p, pp, u, i, end, memo, walking)) return true;
                    i++; i = nx == '^' ? i : u.indexOf(nx, i);
                }
                // mark the candidates just tried so another branch skips them
                for (int w = first; w >= 0 && w <= ul && w != i; ) {
                    walking.set(wBase + w);
                    w++; w = nx == '^' ? w : u.indexOf(nx, w);
                }
                return false;
            } else if (c == '^') {
                if (uu == ul) { pp++; continue; }
                if (!FilterEngine.sep(u.charAt(uu))) return false;
                pp++; uu++;
            } else {
                if (uu < ul && u.charAt(uu) == c) { pp++; uu++; }
                else return false;
            }
        }
        // Same end rule as the fast scan, so both paths agree.
        return end ? (uu == ul) : true;
    }
}
