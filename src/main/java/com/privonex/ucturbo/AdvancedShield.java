/*
 * Holds the optional list-based ad filter. enable() records a new generation number, then hands
 * the heavy work to a background loader. That loader reuses the cached compiled filters.bin when
 * its signature matches, or else gathers, parses and saves the chosen lists. The loaded engine is
 * published in a volatile field only if no later enable() or close() has bumped the generation, so
 * blocks() and siteCss() read one snapshot without locking. Requests touching the excluded hosts
 * are never filtered, and any error while matching counts as not blocked.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.TimeZone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

final class AdvancedShield {
    static final String VERSION = "202610261701";
    static final long ISSUED = 1793034060000L;
    static final long EXPIRES = 1793379660000L;
    static final String SHA = "a149eae7f2546649cbbebd17c1bfd78d996ecd4a2086f25127a742c215f56a5a";
    /**
     * The last instance on which enable() ran; listsChanged() uses it to reload after list
     * settings change, and it stays null until the first enable() call.
     */
    static volatile AdvancedShield CURRENT;
    private volatile FilterEngine engine;
    private volatile String status = "Off";
    private volatile String lists = "EasyList";
    private volatile int rules;
    /**
     * Bumped by each enable() and close(); a background load publishes its engine only while its
     * captured value still equals this one.
     */
    private volatile int generation;
    private volatile boolean stopped;
    volatile boolean maximum;
    volatile long lastLoadMs;
    volatile boolean lastFromCache;

    /**
     * Reads the whole asset into memory, throwing IOException before writing the chunk that would
     * push the total past 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    static byte[] readAssetBytes(Context c, String name) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getAssets().open(name)) {
            byte[] d = new byte[8192];
            int n;
            while ((n = in.read(d)) != -1) {
                if (b.size() + n > 8 * 1024 * 1024) throw new IOException("size");
                b.write(d, 0, n);
            }
        }
        return b.toByteArray();
    }

    static String readAsset(Context c, String name) throws IOException {
        return new String(readAssetBytes(c, name), "UTF-8");
    }

    static String sha256(byte[] d) throws Exception {
        StringBuilder h = new StringBuilder();
        for (byte v : MessageDigest.getInstance("SHA-256").digest(d)) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff
            // rather than a sign-extended value; the result is always 64 lowercase hex characters.
            h.append(String.format(Locale.ROOT, "%02x", v & 0xff));
        }
        return h.toString();
    }

    synchronized void enable(Context context, boolean on) { enable(context, on, false); }

    /**
     * With rebuild true the cached filters.bin is ignored and the lists are parsed again. The
     * current engine stays in service during the reload unless Mem451.low(app) returns true, in
     * which case it is dropped first.
     */
    synchronized void enable(Context context, boolean on, boolean rebuild) {
        int gen = ++generation;
        CURRENT = this;
        if (stopped) {
            engine = null;
            status = "Unavailable";
            return;
        }
        if (!on) {
            engine = null;
            status = "Off";
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences p = FilterLists.sp(app);
        maximum = p.getInt("advLevel", 0) == 1;
        boolean keepPrevious = engine != null && !Mem451.low(app);
        if (!keepPrevious) engine = null;
        status = keepPrevious ? status : "Loading lists";
        // The lambda runs later through Net450.shieldLoad, so engine and status are only written
        // under this object's lock after rechecking generation and stopped.
        Net450.shieldLoad(() -> {
            try {
                // A newer enable() or close() supersedes this load
                if (gen != generation || stopped) return;
                long t0 = SystemClock.elapsedRealtime();
                java.util.List<FilterLists.L> chosen = Mem451.lists(app, FilterLists.enabledLists(p));
                if (chosen.isEmpty()) {
                    synchronized (AdvancedShield.this) {
                        if (gen == generation && !stopped) {
                            engine = null;
                            status = "No filter lists switched on";
                        }
                    }
                    return;
                }
                String sig = Mem451.sig(app, chosen);
                File bin = new File(FilterLists.dir(app), "filters.bin");
                // Either rebuild or a null result from FilterEngine.load leads to gathering and
                // parsing the list texts.
                FilterEngine loaded = rebuild ? null : FilterEngine.load(bin, sig);
                boolean cached = loaded != null;
                if (loaded == null) {
                    java.util.List<String> texts = new java.util.ArrayList<>();
                    StringBuilder failed = new StringBuilder();
                    Mem451.texts(app, chosen, texts, failed);
                    // The load aborts only when no list text was gathered at all; the outer catch
                    // then sets the unavailable status.
                    if (texts.isEmpty()) throw new IOException("lists");
                    loaded = Mem451.parse(app, chosen, texts, failed);
                    // If saving fails, filters.bin is deleted so a partial file is not left for
                    // the next load, and the freshly parsed engine is still used.
                    try { Mem451.save(loaded, bin, sig); } catch (Throwable ignored) { bin.delete(); }
                }
                if (loaded.ruleCount() <= 0) throw new IOException("rules");
                lists = loaded.source;
                rules = loaded.ruleCount();
                synchronized (AdvancedShield.this) {
                    if (stopped || gen != generation) return;
                    engine = loaded;
                    lastLoadMs = SystemClock.elapsedRealtime() - t0;
                    lastFromCache = cached;
                    // Example: a source of EasyList with 45000 rules shows "On - EasyList (45,000
                    // rules)".
                    status = "On - " + lists + " (" + String.format(Locale.US, "%,d", rules) + " rules)";
                }
            } catch (Throwable ignored) {
                synchronized (AdvancedShield.this) {
                    // Status changes only when no engine is published, so an engine kept from
                    // before keeps filtering under its old status.
                    if (gen == generation && !stopped && engine == null) status = "Unavailable - existing protection unchanged";
                }
            }
        });
    }

    /**
     * Forces a rebuild. Filtering is on only when both advAdblock and adblock are true, and each
     * defaults to true when unset.
     */
    static void listsChanged(Context c) {
        AdvancedShield a = CURRENT;
        if (a == null) return;
        SharedPreferences p = FilterLists.sp(c);
        a.enable(c, p.getBoolean("advAdblock", true) && p.getBoolean("adblock", true), true);
    }

    /**
     * Reports 0 whenever no engine is published, even if rules still holds a count from an earlier
     * load.
     */
    int ruleCount() { return engine == null ? 0 : rules; }

    String siteCss(String host) {
        FilterEngine e = engine;
        // Returns empty CSS when there is no engine, the host is null, empty or excluded, or the
        // engine throws.
        if (e == null || host == null || host.isEmpty() || excluded(host)) return "";
        try { return e.siteCss(host); } catch (Throwable ignored) { return ""; }
    }

    static String refreshText() {
        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy, HH:mm 'UTC'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Renders the EXPIRES instant in UTC as day, short month, year and 24-hour time, followed
        // by the literal UTC.
        return f.format(new java.util.Date(EXPIRES));
    }

    static boolean topReferrer(Map<String, String> headers, String url) {
        if (headers == null) return false;
        String referrer = "";
        // The Referer key is matched case-insensitively, and if several entries match, the last
        // one read wins.
        for (java.util.Map.Entry<String, String> e : headers.entrySet())
            if ("referer".equalsIgnoreCase(e.getKey())) referrer = e.getValue();
        String rh = RequestClassifier.host(referrer), uh = RequestClassifier.host(url);
        return !rh.isEmpty() && rh.equals(uh) && !excluded(rh);
    }

    /**
     * A half-open window that includes ISSUED and excludes EXPIRES.
     */
    static boolean fresh(long now) { return now >= ISSUED && now < EXPIRES; }

    static boolean excluded(String host) {
        String[] ex = {"youtube.com", "youtu.be", "youtube-nocookie.com", "ytimg.com",
                "googlevideo.com", "youtubei.googleapis.com"};
        // True when host falls within any of the six listed domains, as judged by
        // AbpSubset.within.
        for (String d : ex) if (AbpSubset.within(host, d)) return true;
        return false;
    }

    // Resource type bits: 1 script, 2 image, 4 stylesheet, 8 xhr, 16 frame/document, 32 media, 64 font
    static int typeBits(String url, Map<String, String> headers) {
        String dest = null, accept = "", requested = "";
        if (headers != null) {
            for (java.util.Map.Entry<String, String> e : headers.entrySet()) {
                // Values are lowercased once so the switch and the prefix checks below compare
                // exactly; entries with a null key are skipped.
                String key = e.getKey(), value = e.getValue() == null ? "" : e.getValue().toLowerCase(Locale.ROOT);
                if (key == null) continue;
                if ("sec-fetch-dest".equalsIgnoreCase(key)) dest = value;
                else if ("accept".equalsIgnoreCase(key)) accept = value;
                else if ("x-requested-with".equalsIgnoreCase(key)) requested = value;
            }
        }
        // A known Sec-Fetch-Dest value decides the type outright; unlisted values such as document
        // fall through to the weaker hints below.
        if (dest != null) switch (dest) {
            case "script": case "worker": case "sharedworker": return 1;
            case "style": return 4;
            case "image": return 2;
            case "font": return 64;
            case "video": case "audio": case "track": return 32;
            case "iframe": case "frame": case "embed": case "object": return 16;
            // The Fetch metadata destination empty is what fetch and XHR calls send, so it maps to
            // the xhr bit.
            case "empty": return 8;
            default: break;
        }
        // Order of fallback: X-Requested-With, then the Accept prefix, then a URL-based guess. For
        // example, Accept "text/html,application/xhtml+xml" with no Sec-Fetch-Dest gives 16.
        if ("xmlhttprequest".equals(requested)) return 8;
        if (accept.startsWith("text/css")) return 4;
        if (accept.startsWith("image/")) return 2;
        if (accept.startsWith("text/html")) return 16;
        // An unrecognised type gives 0, the same value that the four-argument blocks() receives
        // from the two-argument form.
        switch (ResourceRules.type(url, null)) {
            case "image": return 2;
            case "script": return 1;
            case "style": return 4;
            case "font": return 64;
            case "media": return 32;
            default: return 0;
        }
    }

    boolean blocks(String url, String ref, boolean whitelisted) {
        return blocks(url, ref, whitelisted, 0);
    }

    boolean blocks(String url, String ref, boolean whitelisted, int type) {
        FilterEngine e = engine;
        // Whitelisted requests and a missing engine are never blocked.
        if (e == null || whitelisted) return false;
        try {
            String rb = RequestClassifier.host(url), fb = RequestClassifier.host(ref);
            // Both hosts must be non-empty and neither excluded. maximum, set when advLevel is 1,
            // is passed on as the stricter mode.
            if (rb.isEmpty() || fb.isEmpty() || excluded(rb) || excluded(fb)) return false;
            return e.blocks(FilterEngine.req(url, rb, fb, type), maximum);
        } catch (Throwable ignored) { return false; }
    }

    String state() { return status; }

    FilterEngine engineNow() { return engine; }

    /**
     * After close, every later enable() only sets Unavailable, and the generation bump makes any
     * load already running drop its result.
     */
    synchronized void close() { stopped = true; ++generation; engine = null; status = "Off"; }
}
