/*
 * Sorts downloads into fixed section folders under Download/Rabex Browser and works out where
 * files go and what location text to show. section() picks a section from the file extension first
 * and only then from the MIME type. rel() and publicDir() turn a section into a relative path or a
 * File, and known() sends any unrecognised section to OTHER. legacyDir() tries the public folder
 * when write permission is held and caches the outcome in legacyPublic, which legacyOk(), where()
 * and themeSaved() read to choose messages below API 29.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

final class Store451 {

    static final String BASE = "Rabex Browser";
    static final String APK = "APK Downloads";
    static final String VIDEO = "Video Downloads";
    static final String AUDIO = "Audio Downloads";
    static final String DOCS = "Documents-PDF";
    static final String OTHER = "Other Downloads";

    /**
     * roots() lays these out in this order, between the base folder and the app folder.
     */
    static final String[] SECTIONS = {
            APK, VIDEO, AUDIO, DOCS, OTHER
    };

    static final String REL_DOCS =
            "Download/" + BASE + "/" + DOCS;

    static final String THEME_SAVED =
            "Saved to Download/" + BASE + "/" + OTHER + ": ";

    static final String THEME_SAVED_APP =
            "Saved to Rabex Browser app folder: ";

    static final String M4A_SAVED =
            "Audio saved to Download/" + BASE + "/" + AUDIO + ": ";

    static final String APP_FOLDER =
            "Rabex Browser app folder";

    // Cached result of the last attempt to use the public Downloads folder; null until known
    static volatile Boolean legacyPublic = null;

    private Store451() {
    }

    /**
     * Returns the lowercase extension without its dot, or an empty string when there is no dot,
     * the name ends in a dot, or the dot plus extension is longer than 8 characters. For example,
     * " Report.PDF " gives "pdf", while "a.verylongext" gives "" because 13 - 1 = 12 > 8.
     */
    static String ext(String name) {

        if (name == null) {
            return "";
        }

        String n = name.trim();

        int d = n.lastIndexOf('.');

        if (d < 0 || d == n.length() - 1 || n.length() - d > 8) {
            return "";
        }

        return n.substring(d + 1)
                .toLowerCase(Locale.ROOT);
    }

    /**
     * The extension wins over the MIME type, so "clip.mp3" sent as "video/mp4" lands in AUDIO. The
     * MIME type is consulted only when the extension matches no list.
     */
    static String section(String name, String mime) {

        String e = ext(name);

        String m = mime == null
                ? ""
                : mime.toLowerCase(Locale.ROOT).trim();

        // Drops MIME parameters, so "text/plain; charset=utf-8" compares equal to "text/plain".
        int semi = m.indexOf(';');

        if (semi >= 0) {
            m = m.substring(0, semi).trim();
        }

        // String.matches needs the whole extension to match one alternative, so "apkx" or an empty
        // extension fall through.
        if (e.matches(
                "apk|xapk|apks|apkm")) {
            return APK;
        }

        if (e.matches(
                "pdf|doc|docx|xls|xlsx|ppt|pptx|txt|epub|csv|rtf|odt|ods|odp")) {
            return DOCS;
        }

        if (e.matches(
                "mp4|mkv|webm|avi|mov|3gp|flv|m4v|ts|wmv|mpg|mpeg|m2ts|3g2")) {
            return VIDEO;
        }

        if (e.matches(
                "mp3|m4a|aac|wav|flac|ogg|oga|opus|wma|amr|mid|midi")) {
            return AUDIO;
        }

        if (m.equals(
                "application/vnd.android.package-archive")) {
            return APK;
        }

        if (m.equals("application/pdf")
                || m.equals("text/plain")
                || m.equals("application/msword")
                || m.equals(
                "application/epub+zip")
                || m.equals("text/csv")
                || m.equals(
                "application/rtf")
                || m.startsWith(
                "application/vnd.openxmlformats-officedocument.")
                || m.startsWith(
                "application/vnd.ms-")
                || m.startsWith(
                "application/vnd.oasis.opendocument.")) {
            return DOCS;
        }

        if (m.startsWith("video/")) {
            return VIDEO;
        }

        if (m.startsWith("audio/")) {
            return AUDIO;
        }

        return OTHER;
    }

    /**
     * Everything except "application/json" goes to DOCS, including a null or empty MIME type.
     */
    static String pdfSection(String mime) {

        String m = mime == null
                ? ""
                : mime.toLowerCase(Locale.ROOT).trim();

        if (m.equals("application/json")) {
            return OTHER;
        }

        return DOCS;
    }

    static String rel(String section) {
        return "Download/"
                + BASE
                + "/"
                + known(section);
    }

    static String rel(String name, String mime) {
        return rel(section(name, mime));
    }

    /**
     * A null or unrecognised section maps to OTHER, so paths built from it always name one of the
     * section folders.
     */
    static String known(String section) {

        for (String s : SECTIONS) {
            if (s.equals(section)) {
                return s;
            }
        }

        return OTHER;
    }

    // True if file is the root itself or one of its section folders
    static boolean inside(File root, File file) {

        if (root == null || file == null) {
            return false;
        }

        // Canonical forms resolve "." and ".." segments and links before comparing. Any exception,
        // such as an I/O failure, is reported as not inside.
        try {

            File f = file.getCanonicalFile();
            File r = root.getCanonicalFile();

            if (f.equals(r)) {
                return true;
            }

            for (String s : SECTIONS) {

                if (f.equals(
                        new File(r, s)
                                .getCanonicalFile())) {
                    return true;
                }
            }

            return false;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns SECTIONS.length + 2 entries: mainBase at index 0, each section folder under it next
     * (null when mainBase is null), and appBase last.
     */
    static File[] roots(
            File mainBase,
            File appBase) {

        File[] roots =
                new File[
                        SECTIONS.length + 2];

        int k = 0;

        roots[k++] = mainBase;

        for (String s : SECTIONS) {

            roots[k++] =
                    mainBase == null
                            ? null
                            : new File(
                            mainBase,
                            s);
        }

        roots[k] = appBase;

        return roots;
    }

    static File base() {

        return new File(
                Environment
                        .getExternalStoragePublicDirectory(
                                Environment
                                        .DIRECTORY_DOWNLOADS),
                BASE);
    }

    static File publicDir(String section) {

        return new File(
                base(),
                known(section));
    }

    static File publicDir(
            String name,
            String mime) {

        return publicDir(
                section(name, mime));
    }

    static File[] roots(File appBase) {

        return roots(
                base(),
                appBase);
    }

    static boolean ownDir(File dir) {

        return inside(
                base(),
                dir);
    }

    /**
     * Returns the public section folder only if WRITE_EXTERNAL_STORAGE is granted and the folder
     * exists or can be created. A missing permission, a failed mkdirs or any throwable records
     * FALSE and returns fallback.
     */
    static File legacyDir(
            Context c,
            String section,
            File fallback) {

        try {

            boolean granted =
                    c.checkSelfPermission(
                            Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE)
                            == PackageManager
                            .PERMISSION_GRANTED;

            if (granted) {

                File d =
                        publicDir(section);

                if (d.isDirectory()
                        || d.mkdirs()) {

                    legacyPublic =
                            Boolean.TRUE;

                    return d;
                }
            }

        } catch (Throwable ignored) {
        }

        legacyPublic =
                Boolean.FALSE;

        return fallback;
    }

    static Uri scanned(
            Context c,
            File f) {

        try {

            // Only files under the app's public base folder are handed to the media scanner, with
            // no completion callback. The scan runs asynchronously, so the returned file: Uri does
            // not wait for it.
            if (f != null
                    && Pdf450Share
                    .under(f, base())) {

                MediaScannerConnection
                        .scanFile(
                                c,
                                new String[]{
                                        f.getPath()
                                },
                                null,
                                null);
            }

        } catch (Throwable ignored) {
        }

        return Uri.fromFile(f);
    }

    /**
     * Prefers the cached outcome of legacyDir(). Before any such call, it checks whether the
     * public Downloads folder is writable right now and does not cache that answer.
     */
    static boolean legacyOk() {

        Boolean o = legacyPublic;

        if (o != null) {
            return o;
        }

        try {

            File d =
                    Environment
                            .getExternalStoragePublicDirectory(
                                    Environment
                                            .DIRECTORY_DOWNLOADS);

            return d != null && d.canWrite();

        } catch (Throwable t) {

            return false;
        }
    }

    /**
     * The app folder label is shown only below API 29 when public access failed. On API 29 and
     * above the relative documents path is always returned.
     */
    static String where() {

        if (Build.VERSION.SDK_INT < 29
                && !legacyOk()) {

            return APP_FOLDER;
        }

        return REL_DOCS;
    }

    /**
     * Uses the same test as where(), so both messages agree on the location.
     */
    static String themeSaved() {

        if (Build.VERSION.SDK_INT < 29
                && !legacyOk()) {

            return THEME_SAVED_APP;
        }

        return THEME_SAVED;
    }
}
