package com.privonex.ucturbo;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** The tool screens of the PDF hub. This holds what the engines hand between them: the picked
 *  document, a compress result, and the working-file helpers. */
final class PdfToolsUi {
    private PdfToolsUi() {}

    /** One picked PDF: where it came from, its working copy and what inspecting it found. */
    static final class Doc {
        Uri uri;
        String name;
        File file;
        long bytes;
        PdfAdvancedEngine.Info info;
        /** The password the user gave to open it, or null. */
        String password;

        /** The working copy as an engine source, with its password and display name. */
        PdfAdvancedEngine.Source src() {
            return new PdfAdvancedEngine.Source(file, password).name(name);
        }
    }

    /** A compressed copy: its file and size, and whether the source's password was put back on. */
    static final class CompressOut {
        File file;
        long bytes;
        boolean relocked450;
    }

    /** Deletes a working file; null or an already missing file is fine. */
    static void del(File f) {
        if (f != null) f.delete();
    }

    /** The app-private folder for unlocked view copies (PdfAdvancedEngine.openOnce); made if missing. */
    static File openOnceDir(Context c) {
        File dir = new File(c.getCacheDir(), "pdf-open-once");
        dir.mkdirs();
        return dir;
    }
}
