/*
 * Decides whether the device counts as low on memory and, if so, loads only one filter list, read
 * line by line with comment, header and element-hiding lines dropped. low() checks a test
 * override, then the heap and memory-class limits, then a lite deadline kept in shared
 * preferences. lists, sig, texts and save all consult it, and the lite signature suffix keeps lite
 * and full caches apart. parse() is the recovery path: an out-of-memory error on a full parse
 * stores a seven-day lite deadline, reloads in lite form and parses again, while a failure on text
 * that was already lite is rethrown.
 */
package com.privonex.ucturbo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Mem451 {
    static final long LOW_HEAP = 128L * 1024 * 1024;
    static final int LOW_CLASS_MB = 128;
    static final String K_UNTIL = "mem451LiteUntil";
    static final long REMEMBER_MS = 7L * 24 * 60 * 60 * 1000;
    static final String SIG = "|lite451";

    private Mem451() {}

    /**
     * Zero or negative inputs mean unknown and are ignored, and either limit alone is enough.
     * Example: a 96 MiB heap with class 256 gives true, while a 256 MiB heap with class 0 gives
     * false.
     */
    static boolean lowRule(long heap, int classMb) {
        return (heap > 0 && heap < LOW_HEAP)
                || (classMb > 0 && classMb < LOW_CLASS_MB);
    }

    /**
     * When non-null, low() returns this value without probing the device.
     */
    static volatile Boolean testLow;

    /**
     * A failure while reading the stored deadline counts as not low.
     */
    static boolean low(Context c) {
        Boolean forced = testLow;
        if (forced != null) return forced;
        int classMb = 0;
        try {
            ActivityManager am =
                    (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            // Memory class is in megabytes. It stays 0 when the service is missing or throws, and
            // lowRule skips a 0.
            if (am != null) classMb = am.getMemoryClass();
        } catch (Throwable ignored) {}
        if (lowRule(Runtime.getRuntime().maxMemory(), classMb)) return true;
        // Remembered lite mode after an earlier out-of-memory parse
        try {
            return FilterLists.sp(c).getLong(K_UNTIL, 0) > System.currentTimeMillis();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Always returns a new list of at most one entry: the first whose id is easylist, else the
     * first element, else nothing for null or empty input.
     */
    static List<FilterLists.L> pick(List<FilterLists.L> lists) {
        List<FilterLists.L> one = new ArrayList<>(1);
        if (lists == null || lists.isEmpty()) return one;
        for (FilterLists.L fl : lists) {
            if ("easylist".equals(fl.id)) {
                one.add(fl);
                return one;
            }
        }
        one.add(lists.get(0));
        return one;
    }

    static List<FilterLists.L> lists(Context c, List<FilterLists.L> lists) {
        try {
            // A single list is returned unchanged even on a low-memory device.
            if (lists.size() > 1 && low(c)) return pick(lists);
        } catch (Throwable ignored) {}
        return lists;
    }

    static String sig(Context c, List<FilterLists.L> lists) {
        String sig = FilterLists.signature(c, lists);
        boolean low = false;
        try { low = low(c); } catch (Throwable ignored) {}
        // The suffix makes a lite cache signature differ from the full one for the same lists.
        return low ? sig + SIG : sig;
    }

    static final String LITE = "lite (low memory)";
    static String liteName(String name) { return name + " - " + UiText.t(LITE); }
    /**
     * Relies on liteName having put the translated lite label at the end of the engine source.
     */
    static boolean isLite(FilterEngine e) {
        return e != null && e.source != null && e.source.endsWith(UiText.t(LITE));
    }

    /**
     * Adds the suffix only when it is missing, so an already-lite signature is not doubled.
     */
    static String saveSig(boolean lite, String sig) {
        return (lite && !sig.endsWith(SIG)) ? sig + SIG : sig;
    }

    static void save(FilterEngine e, File f, String sig) throws IOException {
        try {
            e.save(f, saveSig(isLite(e), sig));
        } catch (IOException io) {
            // Removes the sibling .tmp path before rethrowing, so a failed save does not leave
            // that file behind.
            new File(f.getPath() + ".tmp").delete();
            throw io;
        }
    }

    /**
     * On a low-memory device this hands off to liteTexts. Otherwise it loads every list whole,
     * skips any list that throws, and joins the loaded names with " + " in src.
     */
    static void texts(Context c, List<FilterLists.L> lists, List<String> out,
                      StringBuilder src) throws IOException {
        boolean low = false;
        try { low = low(c); } catch (Throwable ignored) {}
        if (low) {
            liteTexts(c, lists, out, src);
            return;
        }
        for (FilterLists.L fl : lists) {
            try {
                String[] kind = new String[1];
                String list = FilterLists.text(c, fl, kind);
                out.add(list);
                if ("bundled".equals(kind[0])) {
                    FilterLists.noteBundled(c, fl, list);
                }
                if (src.length() > 0) src.append(" + ");
                src.append(fl.name);
            } catch (Throwable ignored) {
            }
        }
    }

    static void liteTexts(Context c, List<FilterLists.L> lists, List<String> out,
                          StringBuilder src) throws IOException {
        // Clears both outputs so lite text never mixes with anything collected earlier.
        out.clear();
        src.setLength(0);
        for (FilterLists.L fl : pick(lists)) {
            int[][] rules = new int[1][];
            String[] ver = { "" };
            // True means the bundled asset was used, so its version and total rule count are
            // recorded under the list id.
            if (liteRead(c, fl, out, rules[0] = new int[]{0, 0}, ver)) {
                FilterLists.sp(c).edit()
                        .putString("abl_bver_" + fl.id, ver[0])
                        .putInt("abl_brules_" + fl.id, rules[0][0])
                        .apply();
            }
            src.append(liteName(fl.name));
        }
    }

    /**
     * The downloaded copy is tried first. It is used only if it fits fl.maxBytes, streams without
     * error and its SHA-256 equals the stored abl_sha value, in which case false is returned. Any
     * other outcome discards its lines, forgets the download and falls back to the bundled asset,
     * capped at 8 MiB and checked against the bundled pin when one exists.
     */
    static boolean liteRead(Context c, FilterLists.L fl, List<String> keep, int[] rules,
                            String[] version) throws IOException {
        SharedPreferences p = FilterLists.sp(c);
        if (FilterLists.hasDownload(c, fl)) {
            File f = FilterLists.file(c, fl);
            int mark = keep.size();
            try {
                if (f.length() <= fl.maxBytes) {
                    String sha;
                    try (InputStream in = new FileInputStream(f)) {
                        sha = stream(in, fl.maxBytes, keep, rules, version);
                    }
                    if (p.getString("abl_sha_" + fl.id, "").equals(sha)) return false;
                }
            } catch (OutOfMemoryError oom) {
                trim(keep, mark);
                throw oom;
            } catch (Throwable ignored) {}
            trim(keep, mark);
            FilterLists.forgetDownload(c, fl);
        }
        int mark = keep.size();
        // Counters and version are reset because the download attempt may have filled them.
        rules[0] = 0; rules[1] = 0; version[0] = "";
        String sha;
        try (InputStream in = c.getApplicationContext().getAssets().open(fl.asset)) {
            sha = stream(in, 8L * 1024 * 1024, keep, rules, version);
        } catch (IOException io) {
            trim(keep, mark);
            throw io;
        }
        String pin = FilterLists.bundledPin(c, fl);
        // An empty pin skips the check, while a mismatch removes this list's lines and fails.
        if (!pin.isEmpty() && !pin.equals(sha)) {
            trim(keep, mark);
            throw new IOException("bundled " + fl.name + " failed its check");
        }
        return true;
    }

    /**
     * Removes only entries added after mark, leaving lines from earlier lists in place.
     */
    static void trim(List<String> keep, int mark) {
        while (keep.size() > mark) keep.remove(keep.size() - 1);
    }

    /**
     * Drops blank lines, lines over 2048 characters after trimming, '!' comments, '[' headers and
     * element-hiding rules.
     */
    static boolean keep(String raw) {
        String l = raw.trim();
        if (l.isEmpty() || l.length() > 2048) return false;
        char c = l.charAt(0);
        if (c == '!' || c == '[') return false;
        return !cosmetic(l);
    }

    // Element-hiding style rules: '#' followed by '#', '@', '?', '$' or '%'
    static boolean cosmetic(String l) {
        // Example: "example.com##.ad" returns true, while "||x.com^#foo" finds one '#' followed by
        // 'f' and returns false.
        int i = l.indexOf('#');
        while (i >= 0) {
            if (i + 1 >= l.length()) break;
            char n = l.charAt(i + 1);
            if (n == '#' || n == '@' || n == '?' || n == '$' || n == '%') return true;
            i = l.indexOf('#', i + 1);
        }
        return false;
    }

    // Reads lines up to cap bytes, collecting kept rules; returns the SHA-256 hex of the bytes read
    static String stream(InputStream in, long cap, List<String> keep, int[] rules,
                         String[] version) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) { throw new IOException("sha"); }
        final long[] seen = { 0 };
        InputStream counted = new FilterInputStream(in) {
            @Override public int read() throws IOException {
                int b = super.read();
                // Both read paths add to the shared byte count and fail with "too big" as soon as
                // the total passes cap.
                if (b >= 0 && ++seen[0] > cap) throw new IOException("too big");
                return b;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0 && (seen[0] += n) > cap) throw new IOException("too big");
                return n;
            }
        };
        // The digest sits beneath the reader, so it covers every byte the reader pulls through,
        // which at end of input is the whole stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(
                new DigestInputStream(counted, digest), "UTF-8"), 16384);
        String line;
        int lines = 0;
        while ((line = br.readLine()) != null) {
            String t = line.trim();
            // Only the first 60 lines are searched, and substring(10) skips the ten-character "!
            // version:" prefix.
            if (lines < 60 && version[0].isEmpty()
                    && t.toLowerCase(Locale.ROOT).startsWith("! version:")) {
                version[0] = t.substring(10).trim();
            }
            lines++;
            // rules[0] counts every non-comment line, and rules[1] counts only the lines keep()
            // accepts, which are stored trimmed.
            if (!t.isEmpty() && t.charAt(0) != '!' && t.charAt(0) != '[') rules[0]++;
            if (keep(line)) { keep.add(t); rules[1]++; }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest())
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    static FilterEngine parse(Context c, List<FilterLists.L> lists, List<String> texts,
                              StringBuilder src) throws IOException {
        try {
            FilterEngine e = FilterEngine.parse(texts);
            e.source = src.toString();
            return e;
        } catch (OutOfMemoryError oom) {
            // Lite input is recognised by the translated label that liteName appended to src.
            boolean wasLite = src.indexOf(UiText.t(LITE)) >= 0;
            // Clearing the texts before System.gc lets the full-size strings be reclaimed. Lite
            // input that still fails is rethrown.
            texts.clear();
            src.setLength(0);
            if (wasLite) throw oom;
            System.gc();
            try {
                // Stores a deadline REMEMBER_MS (604,800,000 ms, seven days) ahead, so low() keeps
                // choosing lite mode on later calls.
                FilterLists.sp(c).edit()
                        .putLong(K_UNTIL, System.currentTimeMillis() + REMEMBER_MS)
                        .apply();
            } catch (Throwable ignored) {}
            liteTexts(c, lists, texts, src);
            // Having no lite text at all is reported as an IOException rather than returning an
            // empty engine.
            if (texts.isEmpty()) throw new IOException("lists");
            FilterEngine e = FilterEngine.parse(texts);
            e.source = src.toString();
            return e;
        }
    }
}
