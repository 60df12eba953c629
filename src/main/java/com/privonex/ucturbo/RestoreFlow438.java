/*
 * Copies a private file into a store, proves the stored bytes match, optionally publishes it, and
 * reports how far it got. run hashes the plaintext as it writes and checks it against an expected
 * digest. It then re-reads through the open descriptor and again through a fresh read, accepting
 * an exact match or, in limited cases, a copy where only location data was blanked. Every failure
 * is caught into Result with the step reached, and an unpublished copy is discarded. The remaining
 * helpers build MIME types, collection names, file names and failure text.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class RestoreFlow438 {
    static final int READ_EXACT = 0, READ_REDACTED = 1, READ_DIFFERENT = 2, READ_UNREADABLE = 3;
    static final int STEP_START = 0, STEP_CREATE = 1, STEP_WRITE = 2, STEP_INTEGRITY = 3, STEP_CHECK = 4, STEP_PUBLISH = 5, STEP_REMOVE = 6;

    interface Written { OutputStream out(); InputStream sameDescriptor() throws IOException; void close() throws IOException; }
    interface Store { Written openWrite() throws Exception; InputStream openRead() throws Exception; int publish() throws Exception; int pendingState(); boolean discard(); }
    interface Plain { long writeTo(OutputStream out, MessageDigest hash) throws Exception; }
    interface SourceCheck { void check(long size, byte[] sha256) throws Exception; }
    static final class Result {
        /**
         * step records the stage reached so a failure can be reported there; length stays -1 until
         * the write finishes.
         */
        int step = STEP_START; long length = -1; byte[] hash; boolean sameDescriptorProof, proven, redactedRead, published, discarded; String error = "";
    }
    static Result run(Store st, Plain pl, byte[] expected, SourceCheck sc, boolean allowPending) {
        Result r = new Result(); try {
            r.step = STEP_WRITE; Written out = st.openWrite();
            if (out == null) throw new IOException("Output unavailable");
            try {
                OutputStream o = out.out(); if (o == null) throw new IOException("Output unavailable");
                MessageDigest h = MessageDigest.getInstance("SHA-256"); r.length = pl.writeTo(o, h); o.flush(); r.hash = h.digest();
                // An absent or empty expected digest skips this check.
                r.step = STEP_INTEGRITY; if (expected != null && expected.length > 0 && !MessageDigest.isEqual(expected, r.hash)) throw new IOException("Private file failed integrity check");
                // A descriptor that cannot be reopened is not fatal; it just yields no proof (3).
                r.step = STEP_CHECK; InputStream same = null; try { same = out.sameDescriptor(); } catch (IOException ignored) {}
                int m = same == null ? 3 : sameBytes(same, r.length, r.hash); if (m == 2) throw new IOException("Written bytes differ"); r.sameDescriptorProof = m == 0;
            } catch (Throwable t) { out.close(); throw t; }
            out.close();
            r.step = STEP_CHECK; int m = compareRead(st, pl, r.length, r.hash);
            // A redacted read counts as proof here only when the open-descriptor read already
            // matched exactly; otherwise Ps450Restore.proofAccepted has the final say.
            if (m == 0) r.proven = true; else if (m == 1 && r.sameDescriptorProof) { r.proven = true; r.redactedRead = true; }
            else if (Ps450Restore.proofAccepted(m, r.sameDescriptorProof, Ps450Restore.rowSize(st), r.length)) { r.proven = true; r.redactedRead = m == 1; }
            else throw new IOException((m == 1 ? "Gallery read has location blanked and the written bytes could not be re-read" : m == 3 ? "Gallery copy unreadable" : "Gallery copy differs") + Ps450Restore.readWhy(st) + " size=" + Ps450Restore.rowSize(st) + "/" + r.length);
            // The source check runs only once the copy is proven, against the same length and
            // digest.
            if (sc != null) sc.check(r.length, r.hash); r.step = STEP_PUBLISH; if (allowPending) {
                int state = 1; String detail = ""; try { state = st.publish(); } catch (Exception e) { state = -1; detail = " " + e.getClass().getSimpleName(); }
                // A failed or non-1 publish is tolerated when pendingState reports 0; any other
                // pending value stops the flow before published is set.
                if (state != 1) { int pending = st.pendingState(); if (pending != 0) throw new IOException("Could not publish verified file (update=" + state + detail + ", pending=" + pending + ")"); }
            }
            r.published = true; r.step = STEP_REMOVE; return r;
        } catch (Throwable t) { r.error = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage()); if (!r.published) { try { r.discarded = st.discard(); } catch (Throwable cleanup) { RingLog439.note("ps.restore.discard-flow", cleanup); } } return r; }
    }
    /**
     * Returns 0 only when length and SHA-256 both match, 2 as soon as more bytes than expected
     * arrive or at end on a mismatch, and 3 on any read error.
     */
    static int sameBytes(InputStream in, long expectedLen, byte[] expectedHash) { try { MessageDigest h = MessageDigest.getInstance("SHA-256"); byte[] b = new byte[65536]; long n = 0; for (;;) { int r = in.read(b); if (r == -1) return n == expectedLen && MessageDigest.isEqual(expectedHash, h.digest()) ? 0 : 2; n += r; if (n > expectedLen) return 2; h.update(b, 0, r); } } catch (Exception e) { return 3; } }

    /** 0=same, 1=differs only where the platform blanked location data,
     * 2=differs, 3=unavailable. */
    static int compareRead(Store st, Plain pl, long expectedLen, byte[] expectedHash) {
        try {
            try (InputStream first = st.openRead()) {
                if (first == null) return 3; MessageDigest actual = MessageDigest.getInstance("SHA-256");
                // Stops with 2 once the read passes the written length, so an oversized copy is
                // never hashed to the end.
                byte[] buffer = new byte[65536]; long read = 0; for (int n; (n = first.read(buffer)) != -1;) { read += n; if (read > expectedLen) return 2; actual.update(buffer, 0, n); }
                if (read != expectedLen) return 2; if (MessageDigest.isEqual(expectedHash, actual.digest())) return 0;
            } catch (Exception e) { return 3; }
            // Reached only when the length matched but the digest did not: the plaintext is
            // written again into RedactedMatch, which compares it with a second read of the stored
            // copy.
            try (InputStream second = st.openRead()) { if (second == null) return 3;
                GalleryCopies.RedactedMatch match = new GalleryCopies.RedactedMatch(second, GalleryCopies.cap(expectedLen)); pl.writeTo(match, null); return match.matched() ? 1 : 2;
            } catch (GalleryCopies.Mismatch e) { return 2; } catch (Exception e) { return 2; }
        } catch (Throwable t) { throw rethrow(t); }
    }
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    static long copyExact(InputStream in, OutputStream out, MessageDigest hash, long expectedLen) throws IOException {
        byte[] buffer = new byte[65536]; long copied = 0; for (int n; (n = in.read(buffer)) != -1;) {
            // Zero-length reads are skipped; a read that would overrun expectedLen fails at once,
            // e.g. 90 of 100 copied and 20 more read gives Source size changed.
            if (n == 0) continue; if ((long) n > expectedLen - copied) throw new IOException("Source size changed"); out.write(buffer, 0, n); if (hash != null) hash.update(buffer, 0, n); copied += n;
        }
        out.flush(); if (copied != expectedLen) throw new IOException("Incomplete copy"); return copied;
    }
    static String mimeFor(String group, String contentMime, String databaseMime) {
        String prefix = "images".equals(group) ? "image/" : "video".equals(group) ? "video/" : "audio".equals(group) ? "audio/" : null;
        // The database MIME wins over the content MIME; each must be usable and fit the group, so
        // group video with image/jpeg and video/mp4 returns video/mp4.
        for (String candidate : new String[]{databaseMime, contentMime}) if (candidate != null) {
            String m = candidate.trim().toLowerCase(Locale.ROOT); if (Ps450Restore.usableMime(m) && (prefix == null || m.startsWith(prefix))) return m;
        }
        return null;
    }
    static String collectionFor(String group, String contentMime, String databaseMime) {
        if ("images".equals(group) || "video".equals(group) || "audio".equals(group)) return group;
        // Non-media groups fall back to the content MIME, then the database MIME; blank values are
        // passed as null.
        for (String m : new String[]{contentMime, databaseMime}) { String c = PrivateOriginal.collectionForMime(m == null || m.trim().isEmpty() ? null : m.trim()); if (!"other".equals(c)) return c; } return "other";
    }
    static String withExtension(String name, String extension) {
        String base = name == null || name.isEmpty() ? "restored" : name; if (extension == null || extension.isEmpty()) return base;
        // A name that already has an inner extension is kept as is; photo. becomes photo.jpg and
        // .hidden becomes .hidden.jpg.
        int dot = base.lastIndexOf('.'); if (dot > 0 && dot < base.length() - 1) return base;
        if (dot == base.length() - 1) base = base.substring(0, dot); return base + "." + extension;
    }
    static String stepWords(int step) { switch (step) {
        // The default covers STEP_REMOVE and any unknown value.
        case STEP_START: return "checking the private file"; case STEP_CREATE: return "making the new Gallery file"; case STEP_WRITE: return "writing the photo into the Gallery"; case STEP_INTEGRITY: return "checking the private copy"; case STEP_CHECK: return "checking the new Gallery copy"; case STEP_PUBLISH: return "showing the new copy in the Gallery"; default: return "removing it from Private Space"; } }
    static String why(int step, String error, int api) {
        // Newlines become spaces and the detail is capped at 260 characters plus an ellipsis.
        String why = error == null ? "" : error.replace('\n', ' ').trim(); if (why.length() > 260) why = why.substring(0, 260) + "…";
        return Ps450Restore.codeLine(step, error) + "\n" + UiText.f("Stopped at: %1$s. (%2$s; Android API %3$s)", UiText.t(stepWords(step)), why.isEmpty() ? UiText.t("no detail") : why, api);
    }

    private RestoreFlow438() {}
}
