package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Restore step codes and their wording, and the rules for naming, placing and
 * checking a restored file.
 */
final class Ps450Restore {

    /** Step codes; codeWords() says what each one means. */
    static final String B = "RS-B";

    static final String C = "RS-C";

    static final String D = "RS-D";

    static final String I = "RS-I";

    static final String K = "RS-K";

    static final String L0 = "RS-L0";

    static final String P = "RS-P";

    static final String R = "RS-R";

    static final String S = "RS-S";

    static final String U = "RS-U";

    static final String W = "RS-W";

    static final String X = "RS-X";

    /** Byte limit for restored file names. */
    static final int NAME_BYTES = 180;

    private Ps450Restore() {}

    /** The results Outcome.restoreCode() gives. */
    static final int DONE = 0, KEPT = 1, BLOCKED = 2, FAILED = 3;

    /** Code for the step a restore failed at; a decrypt failure during the write gets its own. */
    static String codeFor(int failedStep, String error) {
        // A null error counts as no message, so step 2 gives W and step 4 gives R.
        if (error == null) error = "";
        switch (failedStep) {
            case 0: return P;
            case 1: return C;
            // Step numbers: 0 check, 1 create, 2 write, 3 integrity, 4 read back, 5 show; anything
            // else is removal.
            case 2: return decryptError(error) ? D : W;
            case 3: return I;
            // Matches the exact text legacyRun throws on a re-read mismatch, so rewording that
            // message turns S into R.
            case 4: return !error.contains("Written bytes differ") ? R
                    : S;
            case 5: return U;
            default: return X;
        }
    }

    /** Whether an error message comes from unlocking the private file. */
    static boolean decryptError(String e) {
        if (e == null) return false;
        // Substring tests against "ClassSimpleName: message" strings, so exception class names
        // such as AEADBadTagException match as well as message text.
        final String[] marks = {"AEADBadTag", "KeyPermanentlyInvalidated", "GeneralSecurity",
                "Private Space key", "Unknown private file format", "Invalid private file length",
                "Invalid final record", "BadPadding", "IllegalBlockSize", "InvalidKey",
                "UnrecoverableKey", "KeyStore"};
        for (String m : marks) if (e.contains(m)) return true;
        return false;
    }

    /** What a step code stands for, in English; head() localizes it. */
    static String codeWords(String code) {
        if (P.equals(code)) return "checking the private file";
        if (C.equals(code)) return "making the new Gallery file";
        if (W.equals(code)) return "writing into the Gallery";
        if (D.equals(code)) return "unlocking the private file";
        if (I.equals(code)) return "checking the private copy";
        if (S.equals(code)) return "re-reading what was written";
        if (R.equals(code)) return "reading the new Gallery copy";
        if (U.equals(code)) return "showing it in the Gallery";
        if (X.equals(code)) return "removing the private copy";
        if (B.equals(code)) return "the original is still in the Gallery";
        if (L0.equals(code)) return "storage permission";
        if (K.equals(code)) return "nothing; restore was not started";
        return "restore";
    }

    /** English, always. */
    static String headEn(String code) {
        return "Restore failed — step " + code + " (" + codeWords(code) + ")";
    }

    static String head(String code) {
        return UiText.t("Restore failed — step") + " " + code + " (" + UiText.t(codeWords(code)) + ")";
    }

    /**
     * Shorthand for head(codeFor(...)), the localized line for a failed step.
     */
    static String codeLine(int failedStep, String error) {
        return head(codeFor(failedStep, error));
    }

    /**
     * Extra detail for a failure report; a lookup that throws gives -1 or an
     * empty string instead of losing the report.
     */
    static long rowSize(Object cr) {
        // Throwable is caught so a broken lookup still leaves the rest of the failure report.
        try { return cr instanceof RowSize ? ((RowSize) cr).rowSize() : -1L; }
        catch (Throwable t) { return -1L; }
    }

    static String readWhy(Object cr) {
        try {
            String e = cr instanceof RowSize ? ((RowSize) cr).lastReadError() : null;
            return e == null || e.isEmpty() ? "" : " (" + e + ")";
        } catch (Throwable t) { return ""; }
    }

    interface RowSize {
        String lastReadError();

        long rowSize();
    }

    /**
     * Whether a restore's proof stands: 0 always, 2 never, 1 on the flag or equal
     * sizes, 3 on the flag and a row size that is unknown or equal.
     */
    static boolean proofAccepted(int decrypt, boolean rowKnownBad, long newRow, long newLen) {
        if (decrypt == 0) return true;
        if (decrypt == 2) return false;
        // Only decrypt mode 3 uses this; mode 1 needs the flag or an exact match and treats -1 as
        // a mismatch.
        boolean rightSize = newRow < 0 || newRow == newLen;   // an unknown row size (-1) does not count against it
        if (decrypt == 1) return rowKnownBad || newRow == newLen;
        if (decrypt == 3) return rowKnownBad && rightSize;
        return false;
    }

    /**
     * Cuts a name to a byte budget. Cut on UTF-8 bytes, not characters, and
     * keep a short extension whole.
     */
    static String safeName(String name, int maxBytes) {
        // Null or blank names become "restored", and surrounding spaces are always trimmed.
        String n = (name == null || name.trim().isEmpty()) ? "restored" : name.trim();
        if (utf8(n) <= maxBytes) return n;
        int dot = n.lastIndexOf('.');
        // The part after the last dot counts as an extension only if it is at most 10 chars with
        // the dot, and not at index 0, so ".nomedia" is cut as a plain name.
        String ext = (dot > 0 && n.length() - dot <= 10) ? n.substring(dot) : "";
        n = ext.isEmpty() ? n : n.substring(0, dot);
        // With NAME_BYTES 180 and ".jpg", the stem gets 176 bytes, so the result is 180 bytes.
        int budget = Math.max(8, maxBytes - utf8(ext));
        StringBuilder out = new StringBuilder();
        // Whole code points are added one by one, so a surrogate pair or a multi-byte character
        // that does not fit is dropped rather than split.
        for (int i = 0; i < n.length(); ) {
            int cp = n.codePointAt(i);
            String piece = new String(Character.toChars(cp));
            if (utf8(out.toString()) + utf8(piece) > budget) break;
            out.append(piece);
            i += Character.charCount(cp);
        }
        // Trimming can shorten the stem again; an all-space stem falls back to "restored".
        String res = out.toString().trim();
        return (res.isEmpty() ? "restored" : res) + ext;
    }

    static int utf8(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    /** A name built from a number, with an optional extension. */
    static String plainName(long nonce, String ext) {
        // With nonce 123 and "jpg" this gives "RABEX_123.jpg".
        return "RABEX_" + nonce + (ext == null || ext.isEmpty() ? "" : "." + ext);
    }

    /** Fallback place: the type's default folder, under RABEX/. */
    static String[] lastChancePlace(String type) {
        // Any type other than images, video or audio is filed as "other".
        if (!"images".equals(type) && !"video".equals(type) && !"audio".equals(type)) type = "other";
        return new String[]{type, GalleryCopies.defaultPath(type) + "RABEX/"};
    }

    /** Restore place; a bare default folder gets a RABEX/ subfolder. */
    static String[] legacyPlace(String type, String name) {
        String[] p = GalleryCopies.restorePlace(type, name);
        // Only the exact default folder is redirected; a subfolder chosen by restorePlace is kept.
        if (p[1].equals(GalleryCopies.defaultPath(p[0]))) p[1] = p[1] + "RABEX/";
        return p;
    }

    interface Exists { boolean exists(String filename); }

    /** Adds " (2)", " (3)", … before the extension until the name is free; null after 998 tries. */
    static String uniqueName(String wanted, Exists taken) {
        if (!taken.exists(wanted)) return wanted;
        int dot = wanted.lastIndexOf('.');
        // "a.tar.gz" becomes "a.tar (2).gz", and a name without a dot gets the suffix at its end.
        String base = dot > 0 ? wanted.substring(0, dot) : wanted;
        String ext = dot > 0 ? wanted.substring(dot) : "";
        for (int i = 2; i < 1000; i++) {
            String cand = base + " (" + i + ")" + ext;
            if (!taken.exists(cand)) return cand;
        }
        return null;
    }

    /** A concrete type/subtype, not a wildcard or the generic octet-stream. */
    static boolean usableMime(String mime) {
        if (mime == null) return false;
        String m = mime.trim().toLowerCase(Locale.ROOT);
        // Rejects "image/", "/png" and anything without a slash.
        if (m.isEmpty() || m.indexOf('/') <= 0 || m.indexOf('/') >= m.length() - 1) return false;
        return m.indexOf('*') < 0 && !m.equals("application/octet-stream");
    }

    /** Skip while the original is still in the Gallery, unless the user chose Restore anyway. */
    static boolean blockedByOriginal(boolean originalStillThere, boolean restoreAnyway) {
        return originalStillThere && !restoreAnyway;
    }

    /** How to restore skipped files anyway; empty when none were skipped. */
    static String blockedHint(int skipped) {
        return skipped <= 0 ? "" : "\n\n" + UiText.t(
                "To restore a skipped file anyway, open it and tap Restore \u203a Restore anyway.");
    }

    /** The steps of a restore below API 29, supplied by the caller; legacyRun fixes their order. */
    interface LegacyIo {
        long writePart(MessageDigest md) throws Exception;

        long rereadPart(MessageDigest md) throws Exception;

        String finish() throws Exception;

        boolean scan(String path) throws Exception;

        boolean removePrivate();

        void dropPart();
    }

    static final class Outcome {
        boolean ok, listed, removed;
        String path;
        String code = K;
        String error = "";
        final List<String> steps = new ArrayList<>();

        /** The three answers the UI speaks in: 0 replaced, 1 kept, 3 could not store. */
        int restoreCode() {
            // BLOCKED is never returned here; a shown file whose private copy stays gives KEPT.
            if (!ok) return FAILED;
            if (removed) return DONE;
            return KEPT;
        }
    }

    /**
     * Write, check against the private file's hash, re-read, rename, scan, and
     * only then remove the private copy. A failure before the rename drops the
     * partial file.
     */
    static Outcome legacyRun(LegacyIo io, byte[] privateSha) {
        Outcome o = new Outcome();
        boolean wroteToDisk = false;
        try {
            // The code is set before each step, so the catch block reports the step that threw.
            o.code = W; o.steps.add(W);
            java.security.MessageDigest written = java.security.MessageDigest.getInstance("SHA-256");
            long len = io.writePart(written);
            byte[] writtenSha = written.digest();
            o.code = I; o.steps.add(I);
            // A missing or empty private hash skips this check, leaving only the re-read check.
            if (privateSha != null && privateSha.length > 0 && !java.security.MessageDigest.isEqual(privateSha, writtenSha))
                throw new IOException("Private file failed integrity check");
            o.code = S; o.steps.add(S);
            java.security.MessageDigest reread = java.security.MessageDigest.getInstance("SHA-256");
            long again = io.rereadPart(reread);
            if (again != len || !java.security.MessageDigest.isEqual(writtenSha, reread.digest()))
                throw new IOException("Written bytes differ (" + again + " of " + len + ")");
            // The rename reports as W, so a failure while naming maps to the write code.
            o.code = W; o.steps.add("rename");
            o.path = io.finish();
            if (o.path == null) throw new IOException("Could not name the restored file");
            // From here on the file is in its final place and must not be dropped on a later
            // failure.
            wroteToDisk = true;
            o.code = U; o.steps.add(U);
            boolean listed;
            try { listed = io.scan(o.path); }
            catch (Exception e) { listed = false; o.error = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()); }
            o.listed = listed;
            o.ok = true;
            // The private copy is removed only after the Gallery has listed the new file.
            if (!listed) {
                if (o.error.isEmpty()) o.error = "Gallery scan gave no answer";
                return o;
            }
            o.code = X; o.steps.add(X);
            o.removed = io.removePrivate();
            if (!o.removed) o.error = "Private copy could not be removed";
            return o;
        } catch (Throwable t) {
            o.ok = false;
            o.error = t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
            // A write-step failure whose message looks like a decrypt error is reported as D.
            if (W.equals(o.code) && decryptError(o.error)) o.code = D;
            if (!wroteToDisk) {
                // A failure while dropping the part is recorded in steps but does not replace the
                // original error.
                try { io.dropPart(); } catch (Throwable ignored) { o.steps.add("drop-failed"); }
            }
            return o;
        }
    }

    /** Copies a stream, optionally hashing it, and returns the number of bytes. */
    static long pump(InputStream in, OutputStream out, java.security.MessageDigest md)
            throws IOException {
        byte[] buf = new byte[1 << 16];
        long total = 0;
        for (int n; (n = in.read(buf)) != -1; ) {
            // A zero-byte read adds nothing; only -1 ends the loop. The 65,536-byte buffer sets
            // the chunk size.
            if (n == 0) continue;
            if (out != null) out.write(buf, 0, n);
            if (md != null) md.update(buf, 0, n);
            total += n;
        }
        return total;
    }
}
