/*
 * Saves files that a page offers as data: or blob: URLs. route() takes each such URL, drops a
 * repeat of the same URL within 1.5 s, and honours the site's download setting. A data: URL is
 * decoded here. A blob: URL is handled in steps: a page script is started, poll() checks it until
 * it reports a length or an error, and read() pulls the result back chunk by chunk through
 * evaluateJavascript callbacks. Both paths end in decode() and save() on a worker thread. lastUrl
 * and lastAt are the only shared state.
 */
package com.privonex.ucturbo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import java.net.URLDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-page handoff for data:/blob: anchors and navigations.
 *  data: URLs are decoded directly; blob: URLs are copied out of the page
 *  in chunks, then the bytes are saved. */
final class Dl450Blob {
    static final int MAX_BYTES = 40 * 1024 * 1024;
    /**
     * read() advances the offset by the length actually returned, so a shorter reply only costs
     * extra rounds.
     */
    static final int CHUNK = 512 * 1024;                   // blob transfer chunk

    private Dl450Blob() {}

    /**
     * Only the first eight characters are lowercased and checked, so "DATA:" and "Blob:" also
     * match; null gives false.
     */
    static boolean isBlobOrData(String u) {
        if (u == null) return false;
        String h = u.length() > 8 ? u.substring(0, 8) : u;
        h = h.toLowerCase(Locale.ROOT);
        return h.startsWith("data:") || h.startsWith("blob:");
    }

    /** data: URL → { mime ("" if unknown), base64 ("0"/"1") }; null if malformed. */
    static String[] meta(String u) {
        // The comma must sit at index 5 or later and the URL must start with "data:" in any case.
        // Example: "data:text/plain;base64,SGk=" gives {"text/plain", "1"}, and "data:,abc" gives
        // {"", "0"}.
        if (u == null) return null;
        int comma = u.indexOf(',');
        if (comma < 5 || !u.regionMatches(true, 0, "data:", 0, 5)) return null;
        String[] parts = u.substring(5, comma).split(";");
        String mime = "";
        boolean b64 = false;
        for (String p : parts) {
            p = p.trim();
            // The first parameter shaped like type/subtype becomes the mime; any later ones are
            // ignored.
            if (p.equalsIgnoreCase("base64")) b64 = true;
            else if (mime.isEmpty() && p.indexOf('/') > 0
                     && p.matches("[A-Za-z0-9.+-]{1,64}/[A-Za-z0-9.+-]{1,96}"))
                mime = p.toLowerCase(Locale.ROOT);
        }
        return new String[]{mime, b64 ? "1" : "0"};
    }

    /** Decide routing. Returns true if it handled the URL (caller returns). */
    static boolean route(final MainActivity a, final MainActivity.Tab tab, String url,
                         String cd, String mime) {
        // Returning false lets the caller treat the URL as an ordinary download.
        if (!isBlobOrData(url)) return false;
        try {
            long now = System.currentTimeMillis();
            synchronized (Dl450Blob.class) {
                // The class lock guards lastUrl and lastAt. A second request for the same URL
                // within 1500 ms is swallowed but still reported as handled.
                if (url.equals(lastUrl) && now - lastAt < 1500) return true; // dedupe
                lastUrl = url;
                lastAt = now;
            }
            String pageUrl = tab == null ? "" : tab.url;
            try {
                // A site value of 2 blocks downloads. If the lookup throws, the download goes
                // ahead.
                if (a.siteInt(a.hostOf(pageUrl), "dlPerm", 1) == 2) {
                    RabexToast.show(a, "Downloads are blocked for this site", 1);
                    return true;
                }
            } catch (Throwable ignored) {}
            boolean priv = tab != null && tab.incognito;
            if (url.regionMatches(true, 0, "data:", 0, 5)) {
                // Size gate before decoding: base64 expands 4/3.
                if (url.length() > (Fix453r10.cap() / 3) * 4 + 512) {
                    RabexToast.show(a, "This file is too large to save from the page", 1);
                    return true;
                }
                String[] md = meta(url);
                if (md == null) { failed(a); return true; }
                // Decoding and disk writes run off the UI thread. A mime found in the URL wins
                // over the one the caller passed.
                new Thread(() -> save(a, decode(url, md),
                        md[0].isEmpty() ? mime : md[0], cd, priv), "dl450-data").start();
                return true;
            }
            if (tab == null || tab.wv == null) { failed(a); return true; }
            // blob: — show status first, copy in the background.
            RabexToast.show(a, "Saving file from the page...", 0);
            // The same key ties the start, poll, chunk and clear scripts to one transfer.
            String key = Fix453r11.key();
            String js = Fix453r11.start(key, JSONObject.quote(url), Fix453r10.cap());
            tab.wv.evaluateJavascript(js, null);
            poll(a, tab, cd, mime, priv, 0, System.currentTimeMillis(), key);
        } catch (Throwable ignored) { failed(a); }
        return true;
    }

    static void poll(final MainActivity a, final MainActivity.Tab tab, final String cd,
                     final String mime, final boolean priv, final int tries, final long startedMs,
                     final String key) {
        // The first check waits 150 ms and later ones wait 300 ms. Each callback schedules the
        // next check, so only one is pending at a time.
        a.ui.postDelayed(() -> {
            try {
                // If the activity is gone or the WebView is detached, polling stops silently.
                if (a.isDestroyed() || tab.wv == null) return;
                tab.wv.evaluateJavascript(Fix453r11.poll(key), r -> {
                    String s = unquote(r);
                    // An "E:" reply ends the transfer; if it contains "big" the user gets the size
                    // message.
                    if (s.startsWith("E:")) {
                        if (s.contains("big"))
                            RabexToast.show(a, "This file is too large to save from the page", 1);
                        else failed(a);
                        return;
                    }
                    // "L:<n>" gives the total length of the captured text; reading starts at
                    // offset 0.
                    if (s.startsWith("L:")) {
                        try { read(a, tab, cd, mime, priv, Integer.parseInt(s.substring(2)), 0,
                                Blob451.acc(s.substring(2)), key); }
                        catch (Throwable t) { Fix453r11.clear(tab, key); failed(a); }
                        return;
                    }
                    // The 30 s limit counts from startedMs; tries only picks the delay.
                    if (System.currentTimeMillis() - startedMs > 30000L) {
                        Fix453r11.clear(tab, key);
                        failed(a);
                        return;
                    }
                    poll(a, tab, cd, mime, priv, tries + 1, startedMs, key);
                });
            } catch (Throwable t) { failed(a); }
        }, tries == 0 ? 150L : 300L);
    }

    /** Pull the captured data back from the page in chunks, then decode and
     *  save it on a worker thread. */
    static void read(final MainActivity a, final MainActivity.Tab tab, final String cd,
                     final String mime, final boolean priv, final int total, final int offset,
                     final StringBuilder accum, final String key) {
        // Each chunk is requested from the previous chunk's callback, so chunks arrive and append
        // in order.
        if (offset >= total) {
            Fix453r11.clear(tab, key);
            String payload = Blob451.text(accum);
            if (payload == null) { failed(a); return; }
            // The assembled text is itself a data: URL, so it goes through the same parse as
            // route().
            String[] md = meta(payload); // data: URL carrying the chunks
            if (md == null) { failed(a); return; }
            new Thread(() -> save(a, decode(payload, md), md[0].isEmpty() ? mime : md[0],
                    cd, priv), "dl450-blob").start();
            return;
        }
        tab.wv.evaluateJavascript(Fix453r11.chunk(key, offset, CHUNK), r -> {
            String chunk = unquote(r);
            // An empty reply would leave the offset unchanged and loop forever, so it counts as
            // failure.
            if (chunk.isEmpty()) {
                Fix453r11.clear(tab, key);
                failed(a);
                return;
            }
            if (!Blob451.append(accum, chunk)) {
                Fix453r11.clear(tab, key);
                failed(a);
                return;
            }
            try { read(a, tab, cd, mime, priv, total, offset + chunk.length(), accum, key); }
            catch (Throwable t) { Blob451.drop(accum); Fix453r11.clear(tab, key); failed(a); }
        });
    }

    static String unquote(String jsonScalar) {
        // evaluateJavascript returns a JSON value. Wrapping it in an array lets JSONArray parse a
        // bare scalar, so "\"L:42\"" becomes L:42. A null or unparseable value gives "".
        if (jsonScalar == null || jsonScalar.equals("null")) return "";
        try { return new JSONArray("[" + jsonScalar + "]").getString(0); }
        catch (Throwable t) { return ""; }
    }

    static byte[] decode(String url, String[] md) {
        try {
            // The body starts after the first comma; any later commas stay in the body.
            String body = url.substring(url.indexOf(',') + 1);
            if ("1".equals(md[1]))
                return android.util.Base64.decode(body, android.util.Base64.DEFAULT);
            // URLDecoder maps '+' to a space; encode it first so a raw '+'
            // survives. ASCII-only bodies decode through ISO-8859-1 so
            // percent-escaped bytes map one-to-one; others use UTF-8.
            String enc = body.replace("+", "%2B");
            // Example: "a+b%20c" becomes "a%2Bb%20c" and decodes to "a+b c".
            return body.matches("[\\x00-\\x7F]*")
                    ? URLDecoder.decode(enc, "ISO-8859-1").getBytes("ISO-8859-1")
                    : URLDecoder.decode(enc, "UTF-8").getBytes("UTF-8");
        } catch (Throwable t) { return null; }
    }

    /** Save through MediaStore, a legacy public folder, or Private Space. */
    static void save(MainActivity a, byte[] data, String mime, String cd, boolean priv) {
        // The name is worked out before the try block, so every branch uses the same name.
        String name = name(cd, mime);
        File page = null;
        try {
            if (data == null || data.length == 0) throw new IOException("empty");
            // The temporary copy lives in the no-backup directory and is deleted in finally. Only
            // the Private Space branch reads it.
            page = File.createTempFile("dl450-page-", ".tmp", a.getNoBackupFilesDir());
            try (FileOutputStream o = new FileOutputStream(page)) {
                o.write(data);
            }
            // On API 29 and later, non-private files go through MediaStore.
            if (!priv && Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Store451.rel(name, mime));
                String m = DownloadType.mime(mime);
                // Generic octet types are left unset.
                if (!m.isEmpty() && !m.contains("octet")) v.put(MediaStore.Downloads.MIME_TYPE, m);
                // The row stays hidden as pending until the bytes are written and it is published.
                v.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver r = a.getContentResolver();
                Uri u = Pics453.insert(r, v, name, mime);
                if (u == null) throw new IOException("insert");
                String finalName = name;
                try (OutputStream o = r.openOutputStream(u)) {
                    if (o == null) throw new IOException("open");
                    o.write(data);
                } catch (IOException e) {
                    // A row left with a failed write is removed before the error goes on.
                    try { r.delete(u, null, null); } catch (Throwable ig) {}
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                // Publishing must update exactly one row; otherwise the entry is deleted and the
                // save fails.
                if (r.update(u, done, null, null) != 1) {
                    try { r.delete(u, null, null); } catch (Throwable ig) {}
                    throw new IOException("publish");
                }
                String toast = Pics453.inPictures(u.toString())
                        ? "Saved to Pictures/Rabex Browser" : "Saved to Downloads";
                a.ui.post(() -> {
                    try {
                        RabexToast.show(a,
                                UiText.t(toast) + ": " + finalName, 1);
                    } catch (Throwable ignored) {}
                });
                return;
            }
            if (!priv) {
                File dir = Pics453.legacyDir(name, mime);
                // If the public folder can't be created, the app's external files dir is used
                // instead.
                if (!dir.exists() && !dir.mkdirs()) dir = a.getExternalFilesDir(null);
                File out = new File(dir, name);
                // Example: if report.pdf exists, numbered names with n = 1, 2, ... are tried until
                // one is free.
                for (int n = 1; out.exists(); n++) out = new File(dir, Dl450.numbered(name, n));
                try (FileOutputStream o = new FileOutputStream(out)) {
                    o.write(data);
                }
                try {
                    // The media scan makes the file visible to other apps; a failure there doesn't
                    // fail the save.
                    MediaScannerConnection.scanFile(a, new String[]{out.getPath()}, null, null);
                } catch (Throwable ignored) {}
                boolean pictures = dir.equals(Pics453.dir());
                String folder = pictures
                        ? "Saved to Pictures/Rabex Browser"
                        : "Saved to Downloads";
                a.ui.post(() -> {
                    try {
                        RabexToast.show(a,
                                UiText.t(folder) + ": " + name, 1);
                    } catch (Throwable ignored) {}
                });
                return;
            }
            File dir = new File(a.getFilesDir(), "private");
            dir.mkdirs();
            // If sealPrivate returns null, the plain temporary copy is moved into the private dir
            // instead.
            boolean sealed = Dl450.sealPrivate(a, page, dir, name) != null;
            if (!sealed) {
                File out = new File(dir, name);
                for (int n = 1; out.exists(); n++) out = new File(dir, Dl450.numbered(name, n));
                if (!page.renameTo(out)) throw new IOException("private save");
            }
            a.ui.post(() -> {
                try {
                    RabexToast.show(a, UiText.t("Saved to Private Space") + ": "
                            + UiText.t("Private file"), 1);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable t) {
            // Any failure in any branch ends in the same generic message.
            failed(a);
        } finally {
            if (page != null) page.delete();
        }
    }

    static void failed(MainActivity a) {
        try {
            // Posting to the UI handler lets worker threads call this; any throwable is swallowed.
            a.ui.post(() -> {
                try {
                    RabexToast.show(a,
                            "This site's download couldn't be saved. Try the site's other download option.",
                            1);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /** Filename: disposition, else "download"; ensure a real ext. */
    static String name(String cd, String mime) {
        // Example: with no disposition and mime "text/calendar" missing from the table, the name
        // becomes "download.ics", then is cleaned.
        String n = DownloadType.disposition(cd);
        if (n == null || n.isEmpty()) n = "download";
        if (DownloadType.ext(n).isEmpty()) {
            DownloadType.Type t = DownloadType.MIME.get(DownloadType.mime(mime));
            n += "." + (t != null ? t.ext : mimeExt(mime));
        }
        return DlEngine.clean(n);
    }

    static String mimeExt(String mime) {
        String m = DownloadType.mime(mime);
        if (m.equals("image/svg+xml")) return "svg";
        if (m.equals("application/json")) return "json";
        if (m.equals("text/html")) return "html";
        if (m.equals("text/calendar")) return "ics";
        if (m.equals("text/vcard") || m.equals("text/x-vcard")) return "vcf";
        // Types not listed here get "bin".
        return "bin";
    }

    /**
     * Last URL routed and when, used for the 1500 ms dedupe; read and written only under the class
     * lock.
     */
    private static String lastUrl = "";
    private static long lastAt = 0;
}
