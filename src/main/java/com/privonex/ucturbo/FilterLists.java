/*
 * Manages the filter lists the app blocks with. For each entry in ALL it picks either a download
 * that still checks out or the bundled asset, fetches newer copies with conditional HTTP requests,
 * and validates each body before storing it. All state lives in one SharedPreferences file, with
 * per-list keys suffixed by the list id and monthly byte counters shared by every download. update
 * walks ALL, consults the monthly counters before each list and calls updateOne, which downloads,
 * runs check, writes the file and records its hash; text, signature and info later read those
 * records back. A download counts only while its file length matches the stored byte count and a
 * hash is stored.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Keeps local copies of the filter lists (EasyList, EasyPrivacy, IndianList),
 * fetches newer copies over https and checks every download: https only, hard
 * size caps, a filter-list shape check and a rule-count floor compared with the
 * copy it replaces. A stored SHA-256 guards each saved download, and the
 * bundled copies are checked against pinned hashes.
 * <p>
 * Monthly mobile data: on metered connections automatic updates stop once this
 * month's mobile downloads reach the user's data cap and wait for Wi-Fi
 * instead; the running total is visible on the screen. Manual checks still run
 * (the user asked) but still count against the total.
 */
final class FilterLists {

    /**
     * Name of the private preferences file that holds every setting, counter and per-list record
     * below.
     */
    static final String PREFS = "uct";
    /**
     * Keys for the automatic-update switch and for the time and text of the last update run;
     * LAST_RESULT holds the verdict, date and per-list details written by update.
     */
    static final String AUTO = "abl_auto", LAST_CHECK = "abl_last_check", LAST_RESULT = "abl_last_result";
    /**
     * Set only by an update run that had no failures, was not stopped by the cap and handled at
     * least one list.
     */
    static final String LAST_OK = "abl_last_ok";
    /**
     * The cap is stored in megabytes and turned into bytes by capBytes.
     */
    static final String WIFI_ONLY = "abl_wifi_only", CAP_MB = "abl_cap_mb";
    /** Default monthly mobile-data cap in megabytes. */
    static final int DEFAULT_CAP_MB = 15;

    /**
     * Immutable description of one list: id keys its preferences and file name, name must appear
     * in a downloaded list's Title header, asset is the bundled copy, and minRules, minBytes and
     * maxBytes are the limits that check and the readers enforce.
     */
    static final class L {
        final String id, name, url, asset, licence, home;
        final int minRules;
        /**
         * minBytes is the smallest decoded body check accepts; maxBytes caps the announced length,
         * the decoded body and the stored file.
         */
        final long minBytes, maxBytes;
        L(String id, String name, String url, String asset, String licence,
                   String home, int minRules, long minBytes, long maxBytes) {
            this.id = id; this.name = name; this.url = url; this.asset = asset;
            this.licence = licence; this.home = home; this.minRules = minRules;
            this.minBytes = minBytes; this.maxBytes = maxBytes;
        }
    }

    /**
     * Licence text shared by every entry in ALL.
     */
    static final String LIC = "GPLv3 or CC BY-SA 3.0";

    /**
     * The lists update walks, in this order; each id must be unique because it forms the per-list
     * preference keys and the file name.
     */
    static final L[] ALL = {
            new L("easylist", "EasyList",
                    "https://easylist.to/easylist/easylist.txt", "advanced/easylist.txt",
                    LIC, "https://easylist.to/", 20000, 600_000, 10_000_000),
            new L("easyprivacy", "EasyPrivacy",
                    "https://easylist.to/easylist/easyprivacy.txt", "advanced/easyprivacy.txt",
                    LIC, "https://easylist.to/", 15000, 400_000, 10_000_000),
            new L("indianlist", "IndianList",
                    "https://easylist-downloads.adblockplus.org/indianlist.txt",
                    "advanced/indianlist.txt", LIC, "https://easylist.to/",
                    1000, 100_000, 5_000_000),
    };

    /**
     * Always goes through the application context so every caller, activity or worker, opens the
     * same preferences file.
     */
    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A list is on unless the user turned it off, since the default is true.
     */
    static boolean enabled(SharedPreferences sp, L f) {
        return sp.getBoolean("abl_on_" + f.id, true);
    }

    static void setEnabled(SharedPreferences sp, L f, boolean on) {
        sp.edit().putBoolean("abl_on_" + f.id, on).apply();
    }

    /**
     * Defaults: automatic updates on, Wi-Fi-only off.
     */
    static boolean auto(SharedPreferences sp) { return sp.getBoolean(AUTO, true); }
    static boolean wifiOnly(SharedPreferences sp) { return sp.getBoolean(WIFI_ONLY, false); }
    /**
     * Falls back to DEFAULT_CAP_MB when the user never set a cap.
     */
    static int capMb(SharedPreferences sp) { return sp.getInt(CAP_MB, DEFAULT_CAP_MB); }

    // These accounting fields are read, updated and written as one group.
    // Bracket the group so concurrent app/worker callers cannot interleave it.
    static String monthKey() { return new SimpleDateFormat("yyyyMM", Locale.US).format(new Date()); }

    /** {month-total bytes, month mobile bytes} for the current calendar month. */
    static synchronized long[] monthUse(SharedPreferences p) {
        // The counters belong to the month stored in abl_month; when that is not the current month
        // they read as zero, which is how a new month starts from nothing without any reset step.
        if (!monthKey().equals(p.getString("abl_month", "")))
            return new long[] {0, 0};
        return new long[] {
                p.getLong("abl_m_all", 0), p.getLong("abl_m_mobile", 0) };
    }

    /** Add downloaded bytes to this month's counters (rollover + bookkeeping). */
    static synchronized void addUse(SharedPreferences p, long bytes, boolean mobile) {
        // Zero or negative counts are ignored, so a read that counted nothing writes nothing.
        if (bytes <= 0) return;
        String m = monthKey();
        // Reading through monthUse gives zero bases after a month change: with 14,000,000 mobile
        // bytes stored last month and 2,000 new mobile bytes, the new month stores 2,000 in both
        // totals and stamps the current month.
        long[] u = monthUse(p);
        p.edit().putString("abl_month", m)
                .putLong("abl_m_all", u[0] + bytes)
                .putLong("abl_m_mobile", u[1] + (mobile ? bytes : 0))
                .apply();
    }

    /** True when the active connection is metered (mobile data). */
    static boolean metered(Context c) {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    c.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service counts as metered; otherwise the answer comes from
            // Net447.metered.
            return cm == null || Net447.metered(c.getApplicationContext());
        } catch (Throwable t) {
            return true; // unknown treats as metered: safer for a data budget
        }
    }

    /**
     * Decimal megabytes: the default 15 gives 15,000,000 bytes, and the cast keeps the product in
     * long.
     */
    static long capBytes(SharedPreferences sp) { return (long) capMb(sp) * 1_000_000L; }

    /** Human "1.2 MB" style formatting. */
    static String mb(long b) {
        // One decimal below ten million bytes, none above: 1,234,567 becomes "1.2 MB" and
        // 12,400,000 becomes "12 MB".
        return String.format(Locale.US, b < 10_000_000 ? "%.1f MB" : "%.0f MB",
                b / 1_000_000.0);
    }

    /** One-line usage summary for the screen. */
    static String useLine(SharedPreferences sp) {
        // Index 0 is the whole month, index 1 the mobile share; only the mobile share is compared
        // with the cap.
        long[] u = monthUse(sp);
        String s = UiText.f("This month: %s used (mobile data %s of %s MB limit)",
                mb(u[0]), mb(u[1]), capMb(sp));
        // Uses the same test as update, so the line says the limit is reached exactly when
        // automatic updates stop.
        if (u[1] >= capBytes(sp))
            s += UiText.t(". Limit reached: updates wait for Wi-Fi until next month.");
        return s;
    }

    /**
     * Keeps the order of ALL, so callers see lists in a stable order.
     */
    static List<L> enabledLists(SharedPreferences sp) {
        List<L> out = new ArrayList<>();
        for (L f : ALL) if (enabled(sp, f)) out.add(f);
        return out;
    }

    // ---- storage ----------------------------------------------------------

    static File dir(Context c) {
        // Created on demand; a mkdirs failure is not reported here and shows up later when writing
        // fails.
        File d = new File(c.getApplicationContext().getFilesDir(), "adblock");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * The final file; updateOne writes beside it with a ".part" suffix before renaming.
     */
    static File file(Context c, L f) { return new File(dir(c), f.id + ".txt"); }

    static boolean hasDownload(Context c, L f) {
        SharedPreferences p = sp(c);
        File df = file(c, f);
        // A file alone is not enough: its length must equal the byte count recorded with its hash,
        // so a truncated or foreign file reads as no download and the bundled copy is used.
        return df.isFile()
                && df.length() == p.getLong("abl_bytes_" + f.id, -1)
                && !p.getString("abl_sha_" + f.id, "").isEmpty();
    }

    /** Pinned SHA-256 for the bundled template, or "" if not pinned. */
    static String bundledPin(Context c, L f) {
        // EasyList's pin is fixed here; the other lists are pinned in
        // advanced/lists.sha256
        if ("easylist".equals(f.id))
            return "a149eae7f2546649cbbebd17c1bfd78d996ecd4a2086f25127a742c215f56a5a";
        // Other lists are looked up in a checksum asset whose lines hold a hash and a file name
        // separated by whitespace, the name relative to the advanced folder.
        try {
            String cs = AdvancedShield.readAsset(c.getApplicationContext(),
                    "advanced/lists.sha256");
            for (String ln : cs.split("\n")) {
                String[] p = ln.trim().split("\\s+");
                // Lines without exactly two fields are skipped, as are names for other assets.
                if (p.length == 2 && ("advanced/" + p[1]).equals(f.asset)) return p[0];
            }
        } catch (Throwable ignored) {}
        // Reached when no line matches or the asset cannot be read; callers treat an empty pin as
        // no bundled check.
        return "";
    }

    /**
     * Identity of the list bytes in use for these lists: the download's SHA-256
     * where there is one, else the bundled pin. It changes when a list is updated.
     */
    static String signature(Context c, List<L> lists) {
        StringBuilder s = new StringBuilder("e")
                .append(4);
        SharedPreferences p = sp(c);
        // Each list adds "|id:" then 'd' and the stored download hash, or 'b' and the bundled pin,
        // so any change of source, hash or list selection changes the string.
        for (L f : lists) {
            s.append('|').append(f.id).append(':');
            if (hasDownload(c, f))
                s.append('d').append(p.getString("abl_sha_" + f.id, ""));
            else
                s.append('b').append(bundledPin(c, f));
        }
        return s.toString();
    }

    /** List text in use: the verified download, else the bundled copy. */
    static String text(Context c, L f, String[] sourceOut) throws IOException {
        // Order of preference: a download whose bytes still hash to the stored value, then the
        // bundled asset.
        SharedPreferences p = sp(c);
        if (hasDownload(c, f)) {
            try {
                // The read is capped at maxBytes so an oversized file fails here instead of being
                // loaded.
                byte[] b = readFile(file(c, f), f.maxBytes);
                String sha = p.getString("abl_sha_" + f.id, "");
                // Rehashing on every read catches a file altered after it was stored; a mismatch
                // or read error falls through.
                if (sha.equals(AdvancedShield.sha256(b))) {
                    if (sourceOut != null) sourceOut[0] = "downloaded";
                    return new String(b, "UTF-8");
                }
            } catch (Throwable ignored) {
                // corrupt download: fall through to the pinned copy
            }
            // Removing the records as well as the file keeps hasDownload false afterwards, so
            // later calls go straight to the bundled copy and the next update asks for a full body
            // without conditional headers.
            forgetDownload(c, f); // drop the download that failed its check
        }
        // The asset bytes are read and then compared with the pin before use.
        byte[] b = AdvancedShield.readAssetBytes(c.getApplicationContext(), f.asset);
        String pin = bundledPin(c, f);
        try {
            // A bundled copy is only checked when a pin exists; a mismatch is thrown rather than
            // returned, and other exceptions from hashing are rewrapped as IOException with their
            // message.
            if (!pin.isEmpty() && !pin.equals(AdvancedShield.sha256(b)))
                throw new IOException("bundled " + f.name + " failed its check");
        } catch (IOException ioe) { throw ioe; }
          catch (Exception e) { throw new IOException(e.getMessage()); }
        if (sourceOut != null) sourceOut[0] = "bundled";
        return new String(b, "UTF-8");
    }

    /**
     * Clears the file, hash, length and validators, so no later request claims a copy the app no
     * longer has; the version, rule and time keys stay, but info and check read them only while a
     * download exists.
     */
    static void forgetDownload(Context c, L f) {
        file(c, f).delete();
        sp(c).edit()
                .remove("abl_sha_" + f.id)
                .remove("abl_bytes_" + f.id)
                .remove("abl_lm_" + f.id)
                .remove("abl_etag_" + f.id)
                .apply();
    }

    static byte[] readFile(File f, long max) throws IOException {
        // The length test rejects an oversized file before opening it; readAll still enforces the
        // cap in case the file grows while being read.
        if (f.length() > max) throw new IOException("too big");
        try (java.io.InputStream in = new FileInputStream(f)) {
            return readAll(in, max);
        }
    }

    static byte[] readAll(java.io.InputStream in, long max) throws IOException {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream(1 << 16);
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            // The check runs before each write, so the buffer never holds more than max bytes; a
            // body of exactly max bytes is accepted.
            if (o.size() + n > max) throw new IOException("too big");
            o.write(buf, 0, n);
        }
        return o.toByteArray();
    }

    // ---- list helpers -----------------------------------------------------

    static int ruleLines(String text) {
        // Counts lines that hold a rule: after leading spaces, tabs and carriage returns, blank
        // lines, comment lines starting with '!' and section lines starting with '[' are skipped.
        int n = 0, len = text.length(), i = 0;
        while (i < len) {
            int end = text.indexOf('\n', i);
            if (end < 0) end = len;
            int j = i;
            while (j < end && (text.charAt(j) == ' ' || text.charAt(j) == '\t'
                    || text.charAt(j) == '\r')) j++;
            if (j < end) {
                char ch = text.charAt(j);
                if (ch != '!' && ch != '[') n++;
            }
            // Steps past the newline; for "[Adblock Plus]\n! x\n\n||ads^\r\n" only "||ads^"
            // counts, giving 1.
            i = end + 1;
        }
        return n;
    }

    static String header(String text, String field) {
        // Matching is case-insensitive but needs the exact "! field:" form with one space, so
        // header(text, "Version") finds "! Version: 123" and returns "123".
        String want = "! " + field.toLowerCase(Locale.ROOT) + ":";
        int i = 0, len = text.length(), scanned = 0;
        // Only the first 60 lines are examined; a field further down yields "".
        while (i < len && scanned++ < 60) {
            int end = text.indexOf('\n', i);
            if (end < 0) end = len;
            String ln = text.substring(i, end).trim();
            if (ln.toLowerCase(Locale.ROOT).startsWith(want))
                return ln.substring(want.length()).trim();
            i = end + 1;
        }
        return "";
    }

    /** Display details for one list. */
    static final class Info {
        /**
         * Defaults describe a bundled list with no recorded version.
         */
        String source = "bundled", version = "", updated = "";
        int rules;
        long bytes;
    }

    /**
     * Chooses between the download's recorded metadata and what noteBundled recorded for the
     * bundled copy, using the same hasDownload test as text.
     */
    static Info info(Context c, L f) {
        SharedPreferences p = sp(c);
        Info i = new Info();
        if (hasDownload(c, f)) {
            i.source = "downloaded";
            i.version = p.getString("abl_ver_" + f.id, "");
            i.rules = p.getInt("abl_rules_" + f.id, 0);
            i.bytes = p.getLong("abl_bytes_" + f.id, 0);
            long at = p.getLong("abl_at_" + f.id, 0);
            i.updated = at > 0 ? date(at) : "";
        } else {
            i.version = p.getString("abl_bver_" + f.id, "");
            i.rules = p.getInt("abl_brules_" + f.id, 0);
            // A bundled version of at least eight characters is shown as a date; a shorter or
            // missing one shows a plain bundled label, and bytes stay 0.
            i.updated = i.version.length() >= 8
                    ? versionDate(i.version) + " (bundled)" : "bundled with the app";
        }
        return i;
    }

    /** Record what the bundled template actually contained. */
    static void noteBundled(Context c, L f, String text) {
        // Stores the version header and rule count; check uses the stored rule count as the floor
        // for the first download of a list.
        sp(c).edit()
                .putString("abl_bver_" + f.id, header(text, "Version"))
                .putInt("abl_brules_" + f.id, ruleLines(text))
                .apply();
    }

    /**
     * Formats a millisecond time in the device's default time zone for display.
     */
    static String date(long millis) {
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US).format(new Date(millis));
    }

    /** "20260521183535" -> "21 May 2026" */
    static String versionDate(String v) {
        // Only the first eight characters are parsed; on any failure, including a version shorter
        // than eight, the raw string is returned.
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.US);
            return new SimpleDateFormat("d MMM yyyy", Locale.US).format(in.parse(v.substring(0, 8)));
        } catch (Throwable t) { return v; }
    }

    // ---- updating ---------------------------------------------------------

    static final class Outcome {
        /**
         * Counters for one update run; skipped counts both disabled lists and lists held back by
         * the cap.
         */
        int updated, unchanged, failed, skipped;
        boolean capped; // stopped by the monthly mobile-data limit
        final StringBuilder detail = new StringBuilder();
    }

    /**
     * Fetch newer list copies where possible. Run from a background thread.
     * {@code allowOverMobile} marks a manual "check now": it runs even when
     * this month's mobile-data limit is reached on a metered connection; what
     * it downloads still counts toward the total.
     */
    static synchronized Outcome update(Context c, boolean allowOverMobile) {
        Outcome r = new Outcome();
        SharedPreferences p = sp(c);
        // Metered state is sampled once, so every list in the run is counted the same way.
        boolean metered = metered(c);
        for (L f : ALL) {
            if (!enabled(p, f)) { r.skipped++; continue; }
            // The cap is checked again before each list because the previous list's download may
            // have raised the mobile total; a manual run ignores it.
            if (metered && !allowOverMobile
                    && monthUse(p)[1] >= capBytes(p)) {
                // monthly mobile-data limit reached: wait for Wi-Fi
                r.skipped++; r.capped = true;
                r.detail.append(f.name).append(": waiting for Wi-Fi (monthly mobile-data limit). ");
                continue;
            }
            try {
                // updateOne returns 1 for a stored copy and 0 for not modified or identical
                // content.
                boolean got = updateOne(c, f, metered, allowOverMobile) > 0;
                if (got) { r.updated++; r.detail.append(f.name).append(": updated. "); }
                else { r.unchanged++; r.detail.append(f.name).append(": up to date. "); }
            } catch (Throwable t) {
                // Any failure, including the cap pre-check inside updateOne, leaves the current
                // copy in place and counts as failed; the loop goes on with the next list.
                r.failed++;
                r.detail.append(f.name).append(": kept current copy (")
                        .append(Net450.plainError(t)).append("). ");
            }
        }
        // Verdict: only the cap with nothing handled and nothing failed reads as waiting; no
        // failures is OK even if some lists were capped; failures with at least one success are
        // Partly, so one updated and one failed gives "Partly"; otherwise Failed.
        long now = System.currentTimeMillis();
        // the monthly cap alone is reported as waiting, not as a failure
        String verdict = r.capped && r.updated + r.unchanged == 0 && r.failed == 0
                ? "Waiting for Wi-Fi"
                : r.failed == 0 ? "OK"
                : r.updated + r.unchanged > 0 ? "Partly" : "Failed";
        // LAST_RESULT combines verdict, time, a manual marker and the per-list detail text.
        SharedPreferences.Editor ed = p.edit()
                .putLong(LAST_CHECK, now)
                .putString(LAST_RESULT, verdict + " - " + date(now)
                        + (allowOverMobile ? " (manual)" : "") + " - "
                        + r.detail.toString().trim());
        if (r.failed == 0 && !r.capped && r.updated + r.unchanged > 0)
            ed.putLong(LAST_OK, now);
        ed.apply();
        return r;
    }

    /** Returns 1 when a new copy was stored, 0 when the current one is still up to date. */
    static int updateOne(Context c, L f,
                         boolean metered, boolean allowOverMobile)
            throws IOException {
        SharedPreferences p = sp(c);
        URL u = new URL(url(c, f));
        // The protocol is checked before any connection is opened.
        if (!"https".equals(u.getProtocol())) throw new IOException("not https");

        HttpURLConnection con = null;
        CountIn counter = null;
        try {
            con = (HttpURLConnection) u.openConnection();
            // Redirects are followed, which is why the final URL's protocol is checked again once
            // the response arrives.
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(15_000);
            con.setReadTimeout(30_000);
            con.setRequestProperty("User-Agent", "RABEX-Browser filter update");
            // Asking for gzip means the body may arrive compressed; it is unpacked below.
            con.setRequestProperty("Accept-Encoding", "gzip");
            boolean have = hasDownload(c, f);
            // Validators are sent only when a matching download exists, so a 304 never leaves the
            // app relying on a file it lacks.
            if (have) {
                String etag = p.getString("abl_etag_" + f.id, "");
                String lm = p.getString("abl_lm_" + f.id, "");
                if (!etag.isEmpty()) con.setRequestProperty("If-None-Match", etag);
                if (!lm.isEmpty()) con.setRequestProperty("If-Modified-Since", lm);
            }
            // This call sends the request and waits for the status.
            int code = con.getResponseCode();
            // a flat estimate for the headers until the body counter runs
            addUse(p, 600, metered);
            // getURL reflects the address reached after redirects.
            if (!"https".equals(con.getURL().getProtocol()))
                throw new IOException("redirected off https");
            // Nothing was read, so only the header estimate is counted.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) return 0;
            if (code != 200) throw new IOException("HTTP " + code);
            // An unknown length reads as -1 and passes; readAll still caps the body.
            if (con.getContentLengthLong() > f.maxBytes)
                throw new IOException("too big");
            // Runs only when a length is announced: with 14,500,000 mobile bytes used, a 15 MB cap
            // and a 600,000-byte body, 15,100,000 exceeds 15,000,000 and the download is refused
            // before reading.
            if (metered && !allowOverMobile && con.getContentLengthLong() > 0
                    && (monthUse(p)[1] + con.getContentLengthLong() > capBytes(p)))
                throw new IOException("would pass the monthly mobile-data limit, waiting for Wi-Fi");
            try (java.io.InputStream raw = con.getInputStream()) {
                // The counter sits under the gzip layer, so it counts bytes received from the
                // network, not decoded bytes.
                counter = new CountIn(raw);
                java.io.InputStream in =
                        "gzip".equalsIgnoreCase(con.getContentEncoding())
                                ? new GZIPInputStream(counter) : counter;
                byte[] data;
                try (java.io.InputStream body = in) {
                    // The cap applies to the decoded bytes, which also bounds how far a small
                    // compressed body can expand.
                    data = readAll(body, f.maxBytes);
                }
                String content = new String(data, "UTF-8");
                // Validation happens before hashing or writing, so a rejected body never replaces
                // the current copy.
                check(c, f, content, data.length);

                String sha = AdvancedShield.sha256(data);
                String shaPrev = have ? p.getString("abl_sha_" + f.id, "") : "";
                // An unchanged body, for example a 200 with the same content, leaves the file and
                // its metadata untouched.
                if (sha.equals(shaPrev)) {
                    return 0; // identical to the current download
                }

                File target = file(c, f);
                File part = new File(target.getPath() + ".part");
                // Writing to a side file, syncing it to disk and then renaming means the final
                // file is either the old copy or the complete new one.
                try (FileOutputStream o = new FileOutputStream(part)) {
                    o.write(data);
                    o.getFD().sync();
                }
                // On failure the side file is removed and the previous download and its records
                // stay as they were.
                if (!part.renameTo(target)) {
                    part.delete();
                    throw new IOException("could not store");
                }
                // Records are written only after the rename, so the stored hash and length
                // describe a file already in place; the validators saved here feed the next
                // conditional request.
                p.edit()
                        .putString("abl_sha_" + f.id, sha)
                        .putLong("abl_bytes_" + f.id, data.length)
                        .putString("abl_ver_" + f.id, header(content, "Version"))
                        .putInt("abl_rules_" + f.id, ruleLines(content))
                        .putLong("abl_at_" + f.id, System.currentTimeMillis())
                        .putString("abl_etag_" + f.id,
                                con.getHeaderField("ETag") == null ? "" : con.getHeaderField("ETag"))
                        .putString("abl_lm_" + f.id,
                                con.getHeaderField("Last-Modified") == null ? "" : con.getHeaderField("Last-Modified"))
                        .apply();
                return 1;
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged so their messages reach the result detail.
            throw e;
        } catch (Exception e) {
            // any other failure surfaces as an IOException naming its type
            throw new IOException(e.getClass().getSimpleName());
        } finally {
            // body bytes count toward this month's use, whatever the outcome
            if (counter != null) addUse(p, counter.n, metered);
            // Runs on every path, including the 304 and identical-content returns; counter is
            // still null when the failure came before the body was opened.
            if (con != null) con.disconnect();
        }
    }

    /**
     * Where a list is fetched from: its fixed url, or the same path on the server that the
     * "rabex.lists.base" system property or the "abl_base" setting names (runs against a local
     * server).
     */
    static String url(Context c, L f) {
        String base = System.getProperty("rabex.lists.base", sp(c).getString("abl_base", ""));
        if (base == null || base.isEmpty()) return f.url;
        return base.replaceAll("/+$", "") + f.url.substring(f.url.indexOf('/', "https://".length()));
    }

    /** Reject anything that is not plausibly an up-to-date copy of this list. */
    static void check(Context c, L f, String content, long bytes) throws IOException {
        // Only the first 64 characters are used for the shape checks.
        String head = content.length() > 64 ? content.substring(0, 64) : content;
        // A leading byte order mark is dropped before the prefix test.
        if (head.startsWith("\uFEFF")) head = head.substring(1);
        if (!head.startsWith("[Adblock")) throw new IOException("not a filter list");
        // The doctype test looks at the content start case-insensitively, the "<html" test at the
        // head only.
        if (content.regionMatches(true, 0, "<!doctype", 0, 9)
                || head.toLowerCase(Locale.ROOT).contains("<html"))
            throw new IOException("web page, not a list");
        // A well-formed body for a different list still fails here, since the title must contain
        // this list's name.
        String title = header(content, "Title").toLowerCase(Locale.ROOT);
        if (!title.contains(f.name.toLowerCase(Locale.ROOT)))
            throw new IOException("unexpected title");
        // bytes is the decoded length passed in by updateOne.
        if (bytes < f.minBytes) throw new IOException("too small");
        int rules = ruleLines(content);
        if (rules < f.minRules) throw new IOException("too few rules");
        // must keep at least half the rules of the copy it replaces
        SharedPreferences p = sp(c);
        // The floor comes from the current download when there is one, else from the bundled rule
        // count recorded by noteBundled; with neither recorded, prev is 0 and the test is skipped.
        int prev = hasDownload(c, f)
                ? p.getInt("abl_rules_" + f.id, 0)
                : p.getInt("abl_brules_" + f.id, 0);
        // Integer halving: with prev 30,001 the floor is 15,000, so 14,999 rules are rejected and
        // 15,000 accepted.
        if (prev > 0 && rules < prev / 2)
            throw new IOException("half the rules missing");
    }

    /** Counts bytes actually read, whether or not gzip is underneath. */
    static final class CountIn extends FilterInputStream {
        /**
         * Running total read by updateOne's finally block after the stream is closed.
         */
        long n;

        CountIn(java.io.InputStream in) { super(in); }

        /**
         * End of stream returns -1 and is not counted.
         */
        @Override public int read() throws IOException {
            int b = super.read();
            if (b >= 0) n++;
            return b;
        }

        /**
         * Used by readAll and GZIPInputStream; only positive counts are added, so -1 and
         * zero-length reads change nothing.
         */
        @Override public int read(byte[] buffer, int offset, int len) throws IOException {
            int read = super.read(buffer, offset, len);
            if (read > 0) n += read;
            return read;
        }
    }
}
