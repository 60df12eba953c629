/*
 * Keeps a most-recently-used list of opened PDFs as a JSON array in shared preferences, newest
 * first and capped at 60 entries. Every change runs under one lock as read, edit, write, so
 * changes made in this process apply one after another. When the context is a MainActivity with
 * privateWorldActive set or an incognito current tab, reads return empty and changes do nothing.
 * With ONLY_PDF440 set, names whose extension marks another kind of file are kept out on add and
 * on read; listable440 also checks the mime type and the %PDF- header.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lightweight MRU index for opened PDFs. URIs are stored as text.
 */
final class PdfRecent {
    // รายการ Recent สำหรับ PDF: ชื่อไฟล์ที่มีนามสกุลของไฟล์ชนิดอื่นจะไม่ถูกเก็บ
    private static final String PREF = "rabex_pdf", KEY = "recent";
    /**
     * These are the accepted source tags; anything else, including null, is stored as other.
     */
    private static final String[] SOURCES = {"download", "whatsapp", "scan", "rabex", "other"};
    private static final Object LOCK = new Object();
    /**
     * This is a non-final switch read on every call. Setting it false lets every file through
     * listable440 and turns off the name filters in read and add.
     */
    static boolean ONLY_PDF440 = true;
    /**
     * These extensions make pdfName440 reject a name, matched against the lower-cased text after
     * the last dot.
     */
    private static final Set<String> NOT_PDF440 = new HashSet<>(Arrays.asList(("json,txt,log,csv,xml,html,htm,mht,mhtml,js,css,md,rtf,"
            + "jpg,jpeg,png,gif,webp,heic,heif,bmp,svg,mp4,mkv,webm,3gp,mov,avi,mp3,m4a,"
            + "aac,ogg,opus,wav,flac,zip,rar,7z,apk,apks,xapk,doc,docx,xls,xlsx,ppt,pptx,"
            + "odt,ods,odp,epub,vcf,ics,conf,enc,rpf,bak,tmp,bin,db,torrent").split(",")));

    /**
     * A pixel counts as ink when its alpha exceeds 16 and at least one colour channel is below
     * 235. The thumbnail is blank when ink is under max(8, pixels/2000): for 60,000 pixels the bar
     * is 30, so 29 inked pixels still count as blank, while for 10,000 pixels the floor of 8
     * applies.
     */
    static boolean blankThumb440(int[] px) {
        if (px == null || px.length == 0) return true;
        int ink = 0;
        for (int c : px) if (c >>> 24 > 16 && (((c >> 16) & 255) < 235 || ((c >> 8) & 255) < 235 || (c & 255) < 235)) ink++;
        return ink < Math.max(8, px.length / 2000);
    }

    static final class Item {
        final Uri uri; final String name, source; final long bytes, time; final boolean locked; final int pages;
        Item(Uri uri, String name, long bytes, long time, String source, boolean locked, int pages) {
            this.uri = uri; this.name = name; this.bytes = bytes; this.time = time; this.source = source; this.locked = locked; this.pages = pages; }
        JSONObject json() { JSONObject o = new JSONObject(); try { o.put("uri", uri.toString()); o.put("name", name); o.put("bytes", bytes); o.put("time", time); o.put("source", source); o.put("locked", locked); o.put("pages", pages); } catch (Exception ignored) {} return o; }
    }

    private static boolean isPrivate(Context c) { return c instanceof MainActivity && (((MainActivity)c).privateWorldActive || (!((MainActivity)c).tabs.isEmpty() && ((MainActivity)c).tab().incognito)); }

    // โหมดเริ่มต้น “ไฟล์ PDF เท่านั้น”: ต้องเป็น PDF ทั้งตามชนิด ชื่อ และ header ของไฟล์
    static boolean listable440(String mime, String name, File file) {
        if (!ONLY_PDF440) return true;
        // A non-blank mime decides on its own, so application/pdf passes this step whatever the
        // name; with no mime, the name must end in .pdf.
        boolean pdfType = mime != null && !mime.isEmpty() ? "application/pdf".equalsIgnoreCase(mime.trim()) : name != null && name.toLowerCase(Locale.ROOT).endsWith(".pdf");
        return pdfType && pdfName440(name) && pdfHeader440(file);
    }

    static boolean pdfHeader440(File f) {
        if (f == null || !f.isFile()) return false;
        try (InputStream in = new FileInputStream(f)) {
            // Reads up to 1024 bytes, looping over short reads; a missing or unreadable file is
            // not listable.
            byte[] h = new byte[1024]; int n = 0; while (n < 1024) { int r = in.read(h, n, 1024 - n); if (r <= 0) break; n += r; }
            return pdfHeader440(h, n);
        } catch (Throwable ignored) { return false; }
    }

    static boolean pdfHeader440(byte[] h, int len) {
        if (h == null) return false; int n = Math.min(len, h.length);
        // The %PDF- signature may sit anywhere in the scanned bytes, not only at offset 0.
        for (int i = 0; i + 5 <= n; i++)
            if (h[i] == '%' && h[i + 1] == 'P' && h[i + 2] == 'D' && h[i + 3] == 'F' && h[i + 4] == '-') return true;
        return false;
    }

    static boolean pdfName440(String name) {
        if (name == null) return false;
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.isEmpty()) return false;
        if (n.endsWith(".pdf")) return true;
        int dot = n.lastIndexOf('.');
        // Names with no extension or a trailing dot pass. For example, scan and scan. are
        // accepted, a.tar passes because tar is not listed, and notes.txt is rejected.
        return dot < 0 || dot == n.length() - 1 || !NOT_PDF440.contains(n.substring(dot + 1));
    }

    private static String source(String s) {
        for (String x : SOURCES) if (x.equalsIgnoreCase(s)) return x;
        return "other";
    }

    static List<Item> list(Context context) { synchronized (LOCK) { return read(context); } }

    private static ArrayList<Item> read(Context c) {
        ArrayList<Item> out = new ArrayList<>();
        if (isPrivate(c)) return out;
        try {
            JSONArray a = new JSONArray(c.getSharedPreferences(PREF, 0).getString(KEY, "[]"));
            // Entries lacking a uri or name, or failing the name filter, are skipped. A repeated
            // URI keeps its first, newest entry, and a parse error returns what was gathered so
            // far.
            for (int i = 0; i < a.length() && out.size() < 60; i++) {
                JSONObject o = a.optJSONObject(i); if (o == null) continue;
                String uri = o.optString("uri", ""); if (uri.isEmpty() || o.optString("name", "").isEmpty()) continue;
                if (ONLY_PDF440 && !pdfName440(o.optString("name", ""))) continue;
                Uri u = Uri.parse(uri); boolean dup = false; for (Item x : out) if (x.uri.equals(u)) { dup = true; break; }
                if (!dup) out.add(new Item(u, o.optString("name", "Document.pdf"), o.optLong("bytes", -1), o.optLong("time", 0), source(o.optString("source", "other")), o.optBoolean("locked", false), o.optInt("pages", -1)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static void write(Context c, List<Item> items) {
        // Only the first 60 items are written, so an add to a full list drops the oldest entry.
        JSONArray a = new JSONArray(); for (int i = 0; i < Math.min(items.size(), 60); i++) a.put(items.get(i).json());
        c.getSharedPreferences(PREF, 0).edit().putString(KEY, a.toString()).apply();
    }

    static void add(Context c, Uri uri, String name, long bytes, String source) {
        if (c == null || uri == null || isPrivate(c)) return;
        // A null or blank name skips the filter and is stored as Document.pdf.
        if (ONLY_PDF440 && name != null && !name.trim().isEmpty() && !pdfName440(name)) return;
        synchronized (LOCK) {
            List<Item> items = read(c); Item old = null;
            for (Item it : items) if (it.uri.equals(uri)) { old = it; break; }
            if (old != null) items.remove(old);
            String s = source(source);
            // A re-add tagged other or download keeps the earlier source unless that was other;
            // for example, a scan re-added as download stays scan.
            if (old != null && ("other".equals(s) || "download".equals(s)) && !"other".equals(old.source)) s = old.source;
            // A negative size means unknown and keeps the stored size. The locked flag and page
            // count carry over from the old entry, and the entry moves to the front with a fresh
            // time.
            long b = bytes >= 0 ? bytes : (old != null ? old.bytes : bytes);
            items.add(0, new Item(uri, name != null && !name.trim().isEmpty() ? name : "Document.pdf", b, System.currentTimeMillis(), s, old != null && old.locked, old == null ? -1 : old.pages));
            write(c, items);
        }
    }

    static void remove(Context c, Uri uri) {
        // Walks backwards so that removing an entry does not shift indices not yet visited.
        if (c == null || uri == null || isPrivate(c)) return; synchronized (LOCK) { List<Item> items = read(c); for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).uri.equals(uri)) items.remove(i); write(c, items); }
    }

    static void clear(Context c) { if (c != null && !isPrivate(c)) synchronized (LOCK) { write(c, new ArrayList<>()); } }

    static void setLocked(Context c, Uri uri, boolean locked) { change(c, uri, locked, null); }
    static void markPages(Context c, Uri uri, int pages) { if (pages >= 0) change(c, uri, null, pages); }

    private static void change(Context c, Uri uri, Boolean locked, Integer pages) {
        // Only the first match is replaced and written; an unknown URI writes nothing.
        if (c == null || uri == null || isPrivate(c)) return; synchronized (LOCK) { List<Item> items = read(c); for (int i = 0; i < items.size(); i++) { Item it = items.get(i); if (it.uri.equals(uri)) { items.set(i, new Item(it.uri, it.name, it.bytes, it.time, it.source, locked != null ? locked : it.locked, pages != null ? pages : it.pages)); write(c, items); return; } } }
    }
}
