package com.privonex.ucturbo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/** Legacy image/PDF export and deletion of saved items. */
final class Pdf450Image {
    private Pdf450Image() {}

    /** Timestamped file name for an exported PDF or PNG. */
    static String legacyName(boolean pdf, long stamp) {
        return "Rabex-image-" + stamp + (pdf ? ".pdf" : ".png");
    }

    /** Public Downloads/Pictures folder when storage permission is held, else the app-specific
     *  folder; null when neither can be created. */
    static File legacyDir(Context c, boolean pdf) {
        // Checked on each call, so a grant or revoke takes effect on the next export.
        if (c.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(pdf
                    ? Environment.DIRECTORY_DOWNLOADS : Environment.DIRECTORY_PICTURES),
                    pdf ? "Rabex Browser/Documents-PDF" : "Rabex Browser");
            // If the public folder cannot be made, the app-specific folder is used instead.
            if (dir.isDirectory() || dir.mkdirs()) return dir;
        }
        File dir = new File(c.getExternalFilesDir(pdf
                ? Environment.DIRECTORY_DOCUMENTS : Environment.DIRECTORY_PICTURES),
                "Rabex Browser");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /** Copy a file into the save folder under a free name and make it visible to the media
     *  scanner. Cancel or a failed copy deletes the partial copy and leaves the source intact. */
    static Uri publishLegacy(Context c, File src, boolean pdf,
            BooleanSupplier cancel) throws IOException {
        File dir = legacyDir(c, pdf);
        if (dir == null) throw new IOException("Save folder unavailable");
        String base = legacyName(pdf, System.currentTimeMillis());
        File dst = new File(dir, base);
        // Tries suffixes (1) to (999); "Rabex-image-123.png" becomes "Rabex-image-123 (1).png".
        for (int i = 1; dst.exists() && i < 1000; i++)
            dst = new File(dir, base.replaceFirst("(\\.[a-z]+)$", " (" + i + ")$1"));
        boolean copied = false;
        try (InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) != -1) {
                // Cancel is polled once per 64 KiB chunk; throwing here leaves copied false so the
                // copy is deleted.
                if (cancel != null && cancel.getAsBoolean())
                    throw new IOException("Cancelled");
                out.write(buf, 0, n);
            }
            copied = true;
        } finally { if (!copied) dst.delete(); }
        try {
            // A scan failure is ignored; the file is already saved.
            MediaScannerConnection.scanFile(c, new String[] { dst.getAbsolutePath() },
                    new String[] { pdf ? "application/pdf" : "image/png" }, null);
        } catch (Throwable ignored) {}
        return Uri.fromFile(dst);
    }

    static boolean isDocument(Context c, Uri uri) {
        // Any error counts as not a document, so the content resolver path is used.
        try { return uri != null && DocumentsContract.isDocumentUri(c, uri); }
        catch (Throwable t) { return false; }
    }

    static int delete(Context c, Uri uri) throws Exception {
        // Gives 1 or 0 for documents and the resolver's row count otherwise.
        return isDocument(c, uri)
                ? (DocumentsContract.deleteDocument(c.getContentResolver(), uri) ? 1 : 0)
                : c.getContentResolver().delete(uri, null, null);
    }
}
