/*
 * Puts a password back on a PDF after compression has written an unlocked copy. relock is the
 * entry point. When a password is set, relockFile has PdfAdvancedEngine.lock write a locked copy
 * into a new temp file, using the fixed permissions from options. relock then deletes the unlocked
 * file and points out.file and out.bytes at the locked one. keyBits raises a 128-bit request to
 * 256 when either password holds characters outside Latin-1.
 */
package com.privonex.ucturbo;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Helpers for keeping the password on a compressed PDF by re-locking it. */
final class Pdf450Compress {
    private Pdf450Compress() {}

    static boolean needsRelock(String password) {
        // Null and empty both mean no password, so the caller's file is returned unchanged.
        return password != null && !password.isEmpty();
    }

    /** 256-bit key; printing, copying, annotating and form filling allowed, editing and assembly off. */
    static PdfAdvancedEngine.LockOptions options(String password) {
        PdfAdvancedEngine.LockOptions o = new PdfAdvancedEngine.LockOptions();
        o.userPassword = password;
        o.keyBits = 256;
        o.allowPrint = o.highQualityPrint = o.allowCopy = o.allowAnnotate = o.allowFillForms = true;
        o.allowEdit = o.allowAssemble = false;
        return o;
    }

    static boolean latin1(String s) {
        if (s == null) return true;
        // Any character above 0xFF fails the check; null passes.
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) > 0xFF) return false;
        return true;
    }

    static int keyBits(int requested, String user, String owner) {
        // For example, a 128-bit request with a Cyrillic character in either password becomes 256,
        // while a request of 40 is returned as is.
        return requested == 128 && (!latin1(user) || !latin1(owner)) ? 256 : requested;
    }

    static File relockFile(Context c, File compressed, String password) throws IOException {
        if (!needsRelock(password) || compressed == null) return compressed;
        File out = PdfUi.temp(c, ".pdf");
        try {
            PdfAdvancedEngine.Output o = new PdfAdvancedEngine.Output();
            // replaceExisting lets the engine overwrite the temp file just created, and tempDir
            // keeps its scratch files beside that output.
            o.rabexStamp = false; o.acceptSignatureLoss = true; o.replaceExisting = true;
            o.tempDir = out.getParentFile();
            File file = PdfAdvancedEngine.lock(c,
                    new PdfAdvancedEngine.Source(compressed), options(password), out, o).file;
            // A missing or empty result is treated as failure, so an unlocked copy is never passed
            // on as if it were locked.
            if (file == null || !file.isFile() || file.length() == 0)
                throw new IOException(UiText.t("Could not keep the password on the "
                        + "compressed copy. Nothing was saved."));
            // If the engine returned a different file, the reserved temp file is unused and is
            // removed.
            if (!file.equals(out)) PdfToolsUi.del(out);
            return file;
        } catch (IOException e) {
            // This also catches the IOException from the empty-result check, deletes the temp file
            // and rethrows the same message with the cause.
            PdfToolsUi.del(out);
            throw new IOException(UiText.t("Could not keep the password on the "
                    + "compressed copy. Nothing was saved."), e);
        }
    }

    static File relock(Context c,
            PdfToolsUi.CompressOut out, String password) throws IOException {
        if (!needsRelock(password)) return out.file;
        File locked = relockFile(c, out.file, password);
        // This compares by reference. When relockFile returned its input, nothing is deleted.
        if (locked != out.file) {
            PdfToolsUi.del(out.file); out.file = locked; out.bytes = locked.length();
        }
        out.relocked450 = true; return out.file;
    }
}
