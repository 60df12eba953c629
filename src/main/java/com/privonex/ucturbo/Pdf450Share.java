package com.privonex.ucturbo;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Collection;
import java.util.Locale;

/** Share policy: MIME types, display names and cache clean-up. */
final class Pdf450Share {
    private Pdf450Share() {}

    /** True when 'file' is under 'dir' by canonical path (symlink/dup-safe). */
    static boolean under(File file, File dir) {
        try {
            if (file == null || dir == null) return false;
            // Canonical paths resolve symlinks and "..", so a link out of the cache does not pass;
            // any error gives false.
            String f = file.getCanonicalPath();
            String d = dir.getCanonicalPath();
            // The trailing separator stops "/cache" from matching "/cache2/x"; the folder itself
            // does not count as under itself.
            return f.startsWith(d.endsWith(File.separator) ? d : d + File.separator);
        } catch (Throwable t) { return false; }
    }

    /** Only files in the app cache may be deleted when the temporary grant expires. */
    static boolean deletableOnExpiry(Context c, File file) {
        return c != null && file != null && under(file, c.getCacheDir());
    }

    static String ext(String name) {
        if (name == null) return "";
        int i = name.lastIndexOf('.');
        // "a." and "a" give "", ".pdf" gives "pdf"; Locale.ROOT keeps lowercasing the same in
        // every locale.
        return (i < 0 || i == name.length() - 1) ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    /** Pure: MIME type by extension. PDF and APK use fixed types before the system table; otherwise
     *  the system type wins, then a small built-in map. */
    static String mimeFor(String e, String sysMime) {
        if ("pdf".equals(e)) return "application/pdf";
        if ("apk".equals(e)) return "application/vnd.android.package-archive";
        if (sysMime != null && !sysMime.isEmpty()) return sysMime;
        // An empty extension maps to PNG only when the system lookup returned nothing.
        if ("png".equals(e) || e.isEmpty()) return "image/png";
        if ("jpg".equals(e) || "jpeg".equals(e)) return "image/jpeg";
        if ("webp".equals(e)) return "image/webp";
        if ("zip".equals(e)) return "application/zip";
        if ("txt".equals(e)) return "text/plain";
        return "application/octet-stream";
    }

    static String mime(String name) {
        String e = ext(name), t = null;
        try { t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e); }
        catch (Throwable ignored) {}
        return mimeFor(e, t);
    }

    static String displayName(String name) {
        String e = ext(name);
        if ("pdf".equals(e)) return "Rabex-document.pdf";
        if ("apk".equals(e)) return name; // keep exact package identity
        // Names without an extension are shared as PNG.
        if (e.isEmpty() || "png".equals(e)) return "Rabex-image.png";
        if ("jpg".equals(e) || "jpeg".equals(e) || "webp".equals(e) || "gif".equals(e))
            return "Rabex-image." + e;
        return name;
    }

    /** True when the result is a Saved object, or a non-empty collection or an array holding only
     *  Saved objects. */
    static boolean savedAnyway(Object obj) {
        if (obj instanceof PdfUi.Saved) return true;
        if (obj instanceof Collection<?>) {
            Collection<?> values = (Collection<?>) obj;
            // An empty collection does not count as saved.
            if (values.isEmpty()) return false;
            for (Object value : values) if (!(value instanceof PdfUi.Saved)) return false;
            return true;
        }
        // Anything else, including arrays, is checked by Feat451.
        return Feat451.savedArray(obj);
    }
}
