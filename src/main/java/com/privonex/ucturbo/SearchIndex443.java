/*
 * Builds an in-memory index of catalog entries and answers free-text queries against it. Each
 * entry computes its normalized titles, subtitles, sections and keywords once, along with
 * space-free title forms, word start offsets and deduplicated word arrays, so a query only
 * compares strings. search normalizes the query and scores each term against each entry through
 * word. It drops entries where any term fails, orders the rest by a packed long score and
 * collapses duplicate English titles. closest ranks by edit distance alone, highlight returns
 * merged character ranges for display, and catalogOnly parses SearchCatalog443.ROWS in order, so
 * the row index later breaks ties.
 */
package com.privonex.ucturbo;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Search over catalog entries: normalization and tokenizing, per-word scoring with a bounded
 * edit distance, ranking and highlight ranges. Entries are loaded from {@link SearchCatalog443} rows.
 */
final class SearchIndex443 {

    /**
     * Holds one catalog row twice: as display strings, where blank second-language, subtitle and
     * section values fall back to the first-language value, and as search forms derived once in
     * the constructor. Only boost and action are mutable.
     */
    static final class Entry {
        final String id;
        final String en;
        final String hi;
        final String subEn;
        final String subHi;
        final String secEn;
        final String secHi;
        final String pref;
        final boolean prefDef;
        final String history;
        final String route;
        final int order;
        /**
         * Added to the summed word score in score(); parse sets it from the p= token after
         * construction, otherwise it stays 0.
         */
        int boost;
        Object action;

        final String nEn;
        final String nHi;
        final String nSub;
        final String nSec;
        final String nKeys;
        /**
         * Titles with spaces removed, used by word() for matches that cross a word break and by
         * score() for the PREFIX tier.
         */
        final String jEn;
        final String jHi;
        /**
         * Offsets in jEn/jHi where each word of nEn/nHi begins.
         */
        final int[] sEn;
        final int[] sHi;
        final String[] wTitle;
        final String[] wKeys;
        final String[] wSub;

        Entry(
                String id,
                String en,
                String hi,
                String subEn,
                String subHi,
                String secEn,
                String secHi,
                String keys,
                String pref,
                boolean prefDef,
                String history,
                String route,
                int order) {
            this.id = id;
            this.en = en;
            // A blank second-language title falls back to en, and blank optional strings become
            // null, so presence can be tested with a null check as toggle() does.
            this.hi = (hi == null || hi.isEmpty()) ? en : hi;
            this.subEn = nz(subEn);
            this.subHi = nz(subHi).isEmpty() ? nz(subEn) : subHi;
            this.secEn = nz(secEn);
            this.secHi = nz(secHi).isEmpty() ? nz(secEn) : secHi;
            this.pref = nz(pref).isEmpty() ? null : pref;
            this.prefDef = prefDef;
            this.history = nz(history).isEmpty() ? null : history;
            this.route = nz(route).isEmpty() ? null : route;
            this.order = order;
            nEn = norm(en);
            nHi = norm(this.hi);
            nSub = norm(this.subEn + " " + this.subHi);
            nSec = norm(this.secEn + " " + this.secHi);
            nKeys = norm(nz(keys));
            jEn = nEn.replace(" ", "");
            jHi = nHi.replace(" ", "");
            sEn = starts(nEn);
            sHi = starts(nHi);
            // Words of both titles share one array, so a term matching either language counts as a
            // title match.
            wTitle = words(nEn + " " + nHi);
            wKeys = words(nKeys);
            wSub = words(nSub + " " + nSec);
        }

        /**
         * True only when the row had a t= token with a non-empty name, since an empty one becomes
         * null in the constructor.
         */
        boolean toggle() {
            return pref != null;
        }

        String title(boolean hi) {
            return hi ? this.hi : en;
        }

        String sub(boolean hi) {
            return hi ? subHi : subEn;
        }

        String section(boolean hi) {
            return hi ? secHi : secEn;
        }
    }

    /**
     * A scored match; tier is also the top component of score, so callers can group results
     * without decoding the long.
     */
    static final class Hit {
        final Entry e;
        final int tier;
        final long score;

        Hit(Entry e, int tier, long score) {
            this.e = e;
            this.tier = tier;
            this.score = score;
        }
    }

    /**
     * Tiers from strongest to weakest; score multiplies the tier by 10,000,000 so it dominates the
     * packed value.
     */
    static final int EXACT = 6;
    static final int PREFIX = 5;
    static final int TITLE = 4;
    static final int KEYWORD = 3;
    static final int SUBTITLE = 2;
    static final int FUZZY = 1;

    static final int MAX_RESULTS = 30;

    final ArrayList<Entry> entries = new ArrayList<>();

    void add(Entry entry) {
        if (entry != null) {
            entries.add(entry);
        }
    }

    /**
     * Linear scan returning the first entry with an equal id, or null; add() does not check ids
     * for uniqueness.
     */
    Entry byId(String id) {
        for (Entry e : entries) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String norm(String input) {
        if (input == null) {
            return "";
        }
        // NFD splits accented letters into a base letter plus combining marks, so dropping the
        // range below turns "é" into "e".
        String nfd = Normalizer.normalize(input, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(nfd.length());
        // Starts true so leading separators emit nothing and runs of separators collapse to one
        // space.
        boolean prevSpace = true;
        for (int i = 0; i < nfd.length(); i++) {
            char ch = nfd.charAt(i);
            if (ch >= '\u0300' && ch <= '\u036F') {
                continue;
            }
            // Devanagari nukta and zero-width joiners are dropped, candrabindu folds to anusvara
            // and danda marks act as separators, so spelling variants normalize alike.
            if (ch == '\u093C' || ch == '\u200C' || ch == '\u200D') {
                continue;
            }
            if (ch == '\u0901') {
                ch = '\u0902';
            }
            if (ch == '\u0964' || ch == '\u0965') {
                ch = ' ';
            }
            int type = Character.getType(ch);
            // Marks are kept because scripts such as Devanagari carry vowels in them; everything
            // else that is not a letter or digit becomes a single space. Example: "Wi-Fi
            // Calling!" yields "wi fi calling".
            boolean keep =
                    Character.isLetterOrDigit(ch)
                            || type == Character.NON_SPACING_MARK
                            || type == Character.COMBINING_SPACING_MARK;
            if (!keep) {
                if (!prevSpace) {
                    out.append(' ');
                    prevSpace = true;
                }
                continue;
            }
            out.append(Character.toLowerCase(ch));
            prevSpace = false;
        }
        int len = out.length();
        // prevSpace allows at most one trailing space, so a single trim suffices.
        if (len > 0 && out.charAt(len - 1) == ' ') {
            out.setLength(len - 1);
        }
        return out.toString();
    }

    static String[] words(String s) {
        // Empty input needs its own case because "".split(" ") yields one empty word. Duplicates
        // are dropped and first-seen order is kept.
        if (s.isEmpty()) {
            return new String[0];
        }
        LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(s.split(" ")));
        return set.toArray(new String[0]);
    }

    static int dist(String a, String b, int k) {
        // Restricted Damerau-Levenshtein distance, where swapping two adjacent characters costs 1,
        // with early exits. A length gap over k, or a row whose minimum exceeds k, returns k + 1;
        // otherwise the true distance is returned, which callers still compare with k. Example:
        // "wifi" vs "wfii" is 1 via the swapped "if".
        int la = a.length();
        int lb = b.length();
        if (Math.abs(la - lb) > k) {
            return k + 1;
        }
        int[][] d = new int[la + 1][lb + 1];
        for (int i = 0; i <= la; i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= lb; j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= la; i++) {
            int mn = Integer.MAX_VALUE;
            for (int j = 1; j <= lb; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int v = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1
                        && a.charAt(i - 1) == b.charAt(j - 2)
                        && a.charAt(i - 2) == b.charAt(j - 1)) {
                    v = Math.min(v, d[i - 2][j - 2] + 1);
                }
                d[i][j] = v;
                mn = Math.min(mn, v);
            }
            if (mn > k) {
                return k + 1;
            }
        }
        return d[la][lb];
    }

    static int allowed(String query) {
        // Counts code points, not chars: the budget is 0 up to 3, 1 from 4 to 6 and 2 from 7, so
        // "wifi" allows 1 and "bluetooth" allows 2.
        int cps = query.codePointCount(0, query.length());
        if (cps >= 7) {
            return 2;
        }
        if (cps >= 4) {
            return 1;
        }
        return 0;
    }

    static int fuzzy(String query, String[] terms) {
        // Returns the smallest distance within budget, or 99 as the no-match sentinel that word()
        // tests; queries under 4 code points never match here.
        int k = allowed(query);
        if (k == 0) {
            return 99;
        }
        int best = 99;
        for (String term : terms) {
            // Terms under 3 chars are skipped so a short word is not reached with an edit or two.
            if (term.length() < 3) {
                continue;
            }
            best = Math.min(best, dist(query, term, k));
            // Also tries prefixes near the query's length so a misspelled, partly typed word can
            // match. Example: "blutoo" (budget 1) vs "bluetooth" fails whole on length, but prefix
            // lengths 5 to 7 are tried and "bluetoo" is 1 edit away.
            if (term.length() > query.length()) {
                int minPrefix = Math.max(3, query.length() - 1);
                int maxPrefix = Math.min(term.length() - 1, query.length() + 1);
                for (int preLen = minPrefix; preLen <= maxPrefix; preLen++) {
                    best = Math.min(best, dist(query, term.substring(0, preLen), k));
                }
            }
        }
        return best <= k ? best : 99;
    }

    static boolean anyEq(String[] words, String q) {
        for (String w : words) {
            if (w.equals(q)) {
                return true;
            }
        }
        return false;
    }

    static boolean anyPre(String[] words, String q) {
        for (String w : words) {
            if (w.startsWith(q)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Score of one query term against an entry's fields, 0 when nothing matches.
     * {@link #score} requires every term to score non-zero and sums them plus the entry's boost.
     */
    static int word(Entry e, String q) {
        // Checks run in a fixed order and the first hit returns, so a title infix (25) wins before
        // keyword equality (30) is tried. Length guards keep short terms out of the looser joined
        // and infix checks.
        int len = q.length();
        if (anyEq(e.wTitle, q)) {
            return 50;
        }
        if (anyPre(e.wTitle, q)) {
            return 40;
        }
        // Matches the space-free title from any word start, so the term may span words: "wifi"
        // hits a title normalized to "wi fi".
        if (len >= 3 && (atWordStart(e.jEn, e.sEn, q) || atWordStart(e.jHi, e.sHi, q))) {
            return 34;
        }
        if (len >= 4 && anyIn(e.wTitle, q)) {
            return 25;
        }
        if (anyEq(e.wKeys, q)) {
            return 30;
        }
        if (len >= 2 && anyPre(e.wKeys, q)) {
            return 27;
        }
        if (len >= 4 && anyIn(e.wKeys, q)) {
            return 24;
        }
        if (len >= 2 && anyPre(e.wSub, q)) {
            return 20;
        }
        if (len >= 4 && (e.nSub.contains(q) || e.nSec.contains(q))) {
            return 17;
        }
        // Each edit costs 2 points, e.g. a title word 1 edit away scores 10 and a keyword 2 edits
        // away scores 6; every fuzzy score stays below 17, so it maps to FUZZY.
        int td = fuzzy(q, e.wTitle);
        if (td < 99) {
            return 12 - td * 2;
        }
        int kd = fuzzy(q, e.wKeys);
        if (kd < 99) {
            return 10 - kd * 2;
        }
        return 0;
    }

    /** Maps the weakest term's word score to a coarse result tier. */
    static int tierOf(int wordScore) {
        // 34 to 50 (title word, prefix or word start) give TITLE; 24 to 30 give KEYWORD, including
        // the 25 of a title infix; 17 and 20 give SUBTITLE; fuzzy scores give FUZZY.
        if (wordScore >= 31) {
            return TITLE;
        }
        if (wordScore >= 24) {
            return KEYWORD;
        }
        if (wordScore >= 17) {
            return SUBTITLE;
        }
        return FUZZY;
    }

    static boolean anyIn(String[] words, String q) {
        for (String w : words) {
            // indexOf finds the first occurrence, so a word that starts with the term fails here
            // even if the term recurs later in it.
            if (w.length() > q.length() && w.indexOf(q) > 0) {
                return true;
            }
        }
        return false;
    }

    static boolean atWordStart(String collapsed, int[] starts, String q) {
        for (int i : starts) {
            if (collapsed.startsWith(q, i)) {
                return true;
            }
        }
        return false;
    }

    static int[] starts(String s) {
        // Offsets are cumulative word lengths with no space counted, matching jEn/jHi: "wi fi
        // calling" gives [0, 2, 4]. An empty string needs its own case because split would yield
        // one empty word.
        String[] ws = s.isEmpty() ? new String[0] : s.split(" ");
        int[] r = new int[ws.length];
        int pos = 0;
        for (int i = 0; i < ws.length; i++) {
            r[i] = pos;
            pos += ws[i].length();
        }
        return r;
    }

    Hit score(Entry e, String query, String[] terms) {
        // A term scoring 0 rejects the entry with null, so every term must match; worst holds the
        // weakest term and sets the tier when no title-level tier applies.
        int worst = Integer.MAX_VALUE;
        int total = 0;
        for (String t : terms) {
            int ms = word(e, t);
            if (ms == 0) {
                return null;
            }
            worst = Math.min(worst, ms);
            total += ms;
        }
        total += e.boost;
        int tier;
        // Tiers use the whole normalized query: equality with either title gives EXACT, and a
        // leading match, also tried with spaces removed on both sides, gives PREFIX, so "wifi"
        // prefixes "wi fi calling".
        if (query.equals(e.nEn) || query.equals(e.nHi)) {
            tier = EXACT;
        } else if (e.nEn.startsWith(query)
                || e.nHi.startsWith(query)
                || e.jEn.startsWith(query.replace(" ", ""))
                || e.jHi.startsWith(query.replace(" ", ""))) {
            tier = PREFIX;
        } else {
            tier = tierOf(worst);
        }
        // Each title char costs 4 points and each row position 1, floored at 0, so the two
        // tie-breakers sum to at most 1,998, under one word-score step of 10,000. Example: tier 4,
        // total 50, en "Display" (7 chars), order 12 gives 40,000,000 + 500,000 + 971 + 987 =
        // 40,501,958.
        long lenB = Math.max(0, 999 - e.en.length() * 4);
        long orderB = Math.max(0, 999 - e.order);
        // Weighting: tier × 10,000,000, word score × 10,000, then shorter title, then static order.
        long score = tier * 10_000_000L + total * 10_000L + lenB * 1L + orderB;
        return new Hit(e, tier, score);
    }

    List<Hit> search(String raw) {
        String query = norm(raw);
        ArrayList<Hit> hits = new ArrayList<>();
        if (query.isEmpty()) {
            return hits;
        }
        // A single raw token that normalization split, such as "wi-fi" becoming "wi fi", is
        // searched as one joined term "wifi" rather than two terms that must each match.
        boolean oneToken = raw.trim().matches("\\S+") && query.contains(" ");
        String[] terms = oneToken ? new String[] {query.replace(" ", "")} : words(query);
        for (Entry e : entries) {
            Hit h = score(e, query, terms);
            if (h != null) {
                hits.add(h);
            }
        }
        // Highest combined score first; `score` already encodes tier, word score, length and order.
        Collections.sort(hits, (a, b) -> Long.compare(b.score, a.score));
        // Keeps the first, highest-scoring hit per normalized English title; the map's insertion
        // order preserves the sorted order.
        LinkedHashMap<String, Hit> unique = new LinkedHashMap<>();
        for (Hit hit : hits) {
            String key = hit.e.nEn;
            if (!unique.containsKey(key)) {
                unique.put(key, hit);
            }
        }
        ArrayList<Hit> out = new ArrayList<>(unique.values());
        // Capped after deduplication, so the limit counts distinct titles.
        if (out.size() > MAX_RESULTS) {
            out = new ArrayList<>(out.subList(0, MAX_RESULTS));
        }
        return out;
    }

    /**
     * Nearest entries by edit distance of query words against title and keyword words,
     * for use when a search finds nothing. At most {@code limit} entries, one per English title.
     */
    List<Entry> closest(String raw, int limit) {
        String query = norm(raw);
        ArrayList<Entry> out = new ArrayList<>();
        if (query.isEmpty()) {
            return out;
        }
        HashMap<Entry, Integer> scores = new HashMap<>();
        String[] terms = words(query);
        for (Entry e : entries) {
            // best packs distance in tens plus the length gap in units; 99 means no word came
            // within budget.
            int best = 99;
            for (String field : concat(e.wTitle, e.wKeys)) {
                for (String term : terms) {
                    if (term.length() < 2) {
                        continue;
                    }
                    // Looser budget than search: at least 2 and half the term length, so
                    // "bluetooth" allows 4.
                    int k = Math.max(2, term.length() / 2);
                    int d = dist(term, field, k);
                    // Also compares with the field's prefix of the term's length, so a partly
                    // typed word can match a longer field.
                    int dp =
                            field.length() > term.length()
                                    ? dist(term, field.substring(0, term.length()), k)
                                    : 99;
                    d = Math.min(d, dp);
                    if (d > k) {
                        continue;
                    }
                    // Distance dominates and the length gap breaks ties: "blutoth" vs "bluetooth"
                    // is 2 edits and 2 chars apart, giving 22.
                    best = Math.min(best, d * 10 + Math.abs(field.length() - term.length()));
                }
            }
            if (best < 99) {
                scores.put(e, best);
            }
        }
        out.addAll(scores.keySet());
        // Lowest packed value first; equal values fall back to catalog row order.
        Collections.sort(
                out,
                (a, b) -> {
                    int c = Integer.compare(scores.get(a), scores.get(b));
                    return c != 0 ? c : Integer.compare(a.order, b.order);
                });
        LinkedHashMap<String, Entry> unique = new LinkedHashMap<>();
        for (Entry e : out) {
            if (!unique.containsKey(e.nEn)) {
                unique.put(e.nEn, e);
            }
        }
        ArrayList<Entry> result = new ArrayList<>(unique.values());
        if (result.size() > limit) {
            result = new ArrayList<>(result.subList(0, limit));
        }
        return result;
    }

    static String[] concat(String[] a, String[] b) {
        // Copies a padded to the combined length, then writes b into the tail; neither input
        // changes.
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static List<int[]> highlight(String text, String query) {
        // Returns half-open [start, end) ranges into text, found case-insensitively in a
        // lowercased copy of the raw text rather than its normalized form.
        ArrayList<int[]> ranges = new ArrayList<>();
        if (text == null || query == null) {
            return ranges;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        // Marks every occurrence of each query word, resuming after each match so occurrences of
        // one word never overlap.
        for (String w : words) {
            if (w.isEmpty()) {
                continue;
            }
            boolean any = false;
            int start = 0;
            while (true) {
                int at = lower.indexOf(w, start);
                if (at < 0) {
                    break;
                }
                ranges.add(new int[] {at, at + w.length()});
                any = true;
                start = at + w.length();
            }
            // When the raw word never appears, its normalized form of 2 or more chars is tried and
            // only its first occurrence is marked.
            if (!any) {
                String nw = norm(w);
                if (nw.length() >= 2) {
                    int at = lower.indexOf(nw);
                    if (at >= 0) {
                        ranges.add(new int[] {at, at + nw.length()});
                    }
                }
            }
        }
        // Sorting by start lets one pass merge overlapping or touching ranges: [0,3], [3,6],
        // [8,10] become [0,6], [8,10].
        Collections.sort(ranges, (a, b) -> Integer.compare(a[0], b[0]));
        ArrayList<int[]> merged = new ArrayList<>();
        for (int[] r : ranges) {
            if (!merged.isEmpty() && r[0] <= merged.get(merged.size() - 1)[1]) {
                merged.get(merged.size() - 1)[1] =
                        Math.max(merged.get(merged.size() - 1)[1], r[1]);
            } else {
                merged.add(new int[] {r[0], r[1]});
            }
        }
        return merged;
    }

    static Entry parse(String row, int order) {
        // Limit -1 keeps trailing empty fields, so rows ending in empty columns still parse.
        String[] parts = row.split("\\|", -1);
        // Rows need the English title, hi title and keyword columns; shorter rows yield null,
        // which add() ignores.
        if (parts.length < 3) {
            return null;
        }
        String pref = null;
        String history = null;
        String route = null;
        boolean prefDef = false;
        int boost = 0;
        // Column 3 holds space-separated key=value tokens, and unknown tokens are skipped.
        // Example: "t=abc:true h=a_b p=5" sets pref "abc", prefDef true, history "a b" and boost
        // 5.
        if (parts.length > 3) {
            String meta = parts[3].trim();
            for (String token : meta.split("\\s+")) {
                if (token.startsWith("t=")) {
                    String body = token.substring(2);
                    String[] pd = body.split(":");
                    pref = pd[0];
                    // Only the exact text "true" after the colon sets prefDef; any other text, or
                    // no colon, leaves it false.
                    prefDef = pd.length > 1 && "true".equals(pd[1]);
                } else if (token.startsWith("h=")) {
                    history = token.substring(2).replace('_', ' ');
                } else if (token.startsWith("r=")) {
                    route = token.substring(2);
                } else if (token.startsWith("p=")) {
                    // A non-numeric p= value leaves boost at 0 instead of rejecting the row.
                    try {
                        boost = Integer.parseInt(token.substring(2));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        // The trimmed English title is also the id that byId matches; columns 4 to 7 are optional
        // subtitle and section texts.
        Entry e =
                new Entry(
                        parts[0].trim(),
                        parts[0].trim(),
                        parts[1].trim(),
                        parts.length > 4 ? parts[4].trim() : "",
                        parts.length > 5 ? parts[5].trim() : "",
                        parts.length > 6 ? parts[6].trim() : "",
                        parts.length > 7 ? parts[7].trim() : "",
                        parts[2],
                        pref,
                        prefDef,
                        history,
                        route,
                        order);
        // Set after construction because the constructor takes no boost argument.
        e.boost = boost;
        return e;
    }

    static SearchIndex443 catalogOnly() {
        SearchIndex443 idx = new SearchIndex443();
        String[] rows = SearchCatalog443.ROWS;
        // The row index becomes Entry.order, so earlier rows win ties in both search and closest.
        for (int order = 0; order < rows.length; order++) {
            idx.add(parse(rows[order], order));
        }
        return idx;
    }
}
