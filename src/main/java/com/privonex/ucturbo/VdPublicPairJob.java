/*
 * Downloads one video track and one audio track into a working directory, verifies each by exact
 * size and SHA-256, and merges them into a single output in a way that can resume after a crash.
 * run binds the directory to the plan through pair.json, then for each track either reuses a file
 * whose .complete receipt matches or fetches into a .partial file, writes the receipt and renames
 * it into place, then muxes to mux.mp4, writes mux.complete and renames to the output. Every step
 * writes its receipt before its rename, so a restart can tell a finished step from a half-done
 * one, and anything it cannot prove is kept and refused rather than overwritten. verifiedSaved
 * reports already-proven bytes without changing disk state, and the Guard is polled between steps
 * so a caller can stop the work by throwing.
 */
package com.privonex.ucturbo;

import java.nio.file.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class VdPublicPairJob {
    /**
     * After fetch returns, run checks that the file exists with exactly the requested byte count,
     * and reused is called instead of fetch when a track is satisfied from a verified file on
     * disk.
     */
    interface Transfer {
        void fetch(File out, String url, long bytes) throws Exception;
        default void reused(long bytes) {}
    }
    /**
     * Receives the committed track files in fixed order, video first and then audio.
     */
    interface Mux { void merge(List<File> sources, File out) throws Exception; }
    /**
     * Throwing from check stops run at that point and leaves whatever receipts and files already
     * exist for the next attempt.
     */
    interface Guard { void check() throws IOException; }

    /**
     * Every path touched is first passed through owned, so dir, out and all derived names must sit
     * strictly inside root.
     */
    static void run(File root, File dir, File out, VdPublicPairPlan p, Guard guard,
            Transfer transfer, Mux mux) throws Exception {
        owned(root, dir); owned(root, out);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Pair storage unavailable");
        guard.check();
        String json = p.json(); File pf = new File(dir, "pair.json");
        // An existing output means an earlier run finished; it is accepted only when pair.json
        // still equals this plan and mux.complete, which stays in dir after the final rename,
        // records the same length and hash.
        if (out.exists()) {
            File okReceipt = new File(dir, "mux.complete");
            owned(root, pf); owned(root, okReceipt);
            if (!out.isFile() || !pf.isFile() || !text(pf, 20000).equals(json) || !okReceipt.isFile())
                throw new IOException("Existing merged source is not bound to this plan; retained");
            JSONObject old = new JSONObject(text(okReceipt, 4096));
            if (out.length() <= 0 || out.length() != old.getLong("bytes") || !hash(out).equals(old.getString("sha256")))
                throw new IOException("Existing merged source changed; retained");
            guard.check(); return;
        }
        // The .next name is checked because write stages pair.json through it.
        owned(root, pf); owned(root, new File(pf.getPath() + ".next"));
        // The saved plan must match the current JSON text exactly; a different plan for the same
        // directory throws instead of mixing tracks from two sources.
        if (pf.exists()) {
            if (!text(pf, 20000).equals(json)) throw new IOException("Source pair changed; existing bytes kept");
        } else write(pf, json);
        String[] urls = {p.video, p.audio}; long[] sizes = {p.videoBytes, p.audioBytes};
        List<File> result = new ArrayList<>();
        // Index 0 is video and index 1 is audio, and result keeps that order for the merge.
        for (int i = 0; i < 2; i++) {
            guard.check(); String name = i == 0 ? "video.mp4" : "audio.m4a";
            File f = new File(dir, name), k = new File(f + ".complete"),
                    part = new File(f + ".partial");
            for (File value : new File[] {f, k, part, new File(k + ".next")}) owned(root, value);
            // A leftover receipt .next means a receipt write stopped between sync and rename, so
            // the true state of the track is unknown.
            if (new File(k + ".next").exists())
                throw new IOException("Unsettled track receipt; explicit recovery needed");
            // A receipt means the track was fetched and hashed, but the rename from .partial may
            // not have happened; src picks whichever of the two files exists.
            if (k.isFile()) {
                JSONObject old = new JSONObject(text(k, 4096)); File src =
                        f.isFile() ? f : part;
                // Having both the final file and the partial is ambiguous and is refused, as is
                // any mismatch in size, URL or hash against the receipt.
                if (f.exists() && part.exists() || !src.isFile() || src.length() != sizes[i]
                        || old.getLong("bytes") != sizes[i]
                        || !old.getString("url").equals(urls[i])
                        || !old.getString("sha256").equals(hash(src)))
                    throw new IOException("Saved track differs; retained");
                guard.check();
                // Finishes a commit that stopped after the receipt was written but before the
                // rename.
                if (src.equals(part) && !part.renameTo(f))
                    throw new IOException("Cannot finish prepared track commit; bytes kept");
                transfer.reused(sizes[i]);
            } else {
                // This order never leaves a final file without a receipt, so such a file is kept
                // and refused.
                if (f.exists()) throw new IOException("Track has no verified receipt; retained");
                transfer.fetch(part, urls[i], sizes[i]); guard.check();
                if (!part.isFile() || part.length() != sizes[i])
                    throw new IOException("Track size not verified");
                String sum = hash(part); guard.check();
                // The receipt goes down before the rename, so a crash between them leaves partial
                // plus receipt, which the reuse branch above completes.
                write(k, new JSONObject().put("url", urls[i]).put("bytes", sizes[i])
                        .put("sha256", sum).toString()); guard.check();
                if (!part.renameTo(f)) throw new IOException("Cannot commit prepared track; bytes kept");
            }
            result.add(f);
        }
        guard.check();
        File prepared = new File(dir, "mux.mp4"), okReceipt = new File(dir, "mux.complete");
        owned(root, prepared); owned(root, okReceipt);
        owned(root, new File(okReceipt.getPath() + ".next"));
        // mux.mp4 present means a merge finished; it is moved to out only if the receipt agrees on
        // length and hash and the length is between 1 and 25,000,000,000 bytes.
        if (prepared.exists()) {
            if (!prepared.isFile() || !okReceipt.isFile() || new File(okReceipt + ".next").exists())
                throw new IOException("Prior mux output retained; explicit recovery needed");
            JSONObject ready = new JSONObject(text(okReceipt, 4096));
            if (prepared.length() <= 0 || prepared.length() > 25000000000L
                    || prepared.length() != ready.getLong("bytes")
                    || !hash(prepared).equals(ready.getString("sha256")))
                throw new IOException("Prepared mux output differs; retained");
            guard.check();
            if (!prepared.renameTo(out)) throw new IOException("Cannot finish prepared mux commit; bytes kept");
            return;
        }
        // Out was absent at the top and mux.mp4 is absent here, so a receipt alone points at lost
        // output.
        if (okReceipt.exists()) throw new IOException("Mux receipt has no output; retained");
        // A crash after the receipt write but before the rename leaves mux.mp4 plus receipt, which
        // the branch above finishes next time.
        mux.merge(result, prepared); guard.check();
        VdLargePolicy.checkedMergedBytes(prepared.length());
        if (!prepared.isFile() || prepared.length() == 0)
            throw new IOException("Mux output unavailable");
        write(okReceipt, new JSONObject().put("bytes", prepared.length())
                .put("sha256", hash(prepared)).toString());
        if (!prepared.renameTo(out))
            throw new IOException("Cannot bind merged source; inputs kept");
    }

    /**
     * Sums the sizes of tracks whose receipts verify; a missing directory gives 0, and a track
     * without a receipt or with a pending receipt .next counts 0, while a receipt that disagrees
     * throws. Example: video of 300 bytes verified, audio only partial with no receipt, result
     * 300.
     */
    static long verifiedSaved(File root, File dir, VdPublicPairPlan p) throws Exception {
        if (!dir.exists()) return 0;
        owned(root, dir); File plan = new File(dir, "pair.json"); owned(root, plan);
        if (!plan.isFile() || !text(plan, 20000).equals(p.json()))
            throw new IOException("Existing work differs from selected pair; bytes kept");
        String[] names = {"video.mp4", "audio.m4a"}, urls = {p.video, p.audio};
        long[] sizes = {p.videoBytes, p.audioBytes}; long total = 0;
        for (int i = 0; i < 2; i++) {
            File f = new File(dir, names[i]), k = new File(f + ".complete"),
                    part = new File(f + ".partial");
            owned(root, f); owned(root, k); owned(root, part);
            File src = f.isFile() ? f : part;
            if (!src.isFile() || !k.isFile() || new File(k + ".next").exists()) continue;
            JSONObject old = new JSONObject(text(k, 4096));
            if (f.exists() && part.exists() || src.length() != sizes[i]
                    || old.getLong("bytes") != sizes[i]
                    || !old.getString("url").equals(urls[i])
                    || !hash(src).equals(old.getString("sha256")))
                throw new IOException("Saved track differs; retained");
            // addExact throws ArithmeticException instead of wrapping on overflow.
            total = Math.addExact(total, sizes[i]);
        }
        return total;
    }

    /**
     * Stages the text in a .next file, syncs it to disk, then renames over the target; an existing
     * .next blocks the write, so an interrupted write needs manual recovery.
     */
    static void write(File f, String s) throws IOException {
        File next = new File(f.getPath() + ".next"); if (next.exists())
            throw new IOException("Prior checkpoint write retained; explicit recovery needed");
        try (FileOutputStream o = new FileOutputStream(next)) {
            o.write(s.getBytes("UTF-8"));
            o.getFD().sync();
        }
        if (!next.renameTo(f)) throw new IOException("Cannot persist pair checkpoint");
    }

    /**
     * Refuses files over max bytes both before reading and while reading, in case the file grows
     * between the length check and the read, then decodes as UTF-8.
     */
    static String text(File f, int max) throws IOException {
        if (f.length() > max) throw new IOException("Pair checkpoint too large");
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int r;
            while ((r = in.read(b)) != -1) {
                if (out.size() + r > max) throw new IOException("Pair checkpoint grew");
                out.write(b, 0, r);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Streams the file in 64 KiB blocks and returns the digest as 64 lowercase hex characters.
     */
    static String hash(File f) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536]; int r;
            while ((r = in.read(b)) != -1) digest.update(b, 0, r);
        }
        StringBuilder hex = new StringBuilder();
        // The mask keeps a negative byte such as -1 from being sign-extended, so it formats as
        // "ff".
        for (byte v : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", v & 0xff));
        return hex.toString();
    }

    /**
     * Accepts a value only if root and value are already normalized absolute paths with no "." or
     * ".." parts, the value lies strictly under root and is not root itself, and canonical
     * resolution lands on the same relative location. Example: root /a and value /a/b/../c fails
     * the normalize test.
     */
    static void owned(File root, File value) throws IOException {
        Path base = root.getAbsoluteFile().toPath();
        Path r = value.getAbsoluteFile().toPath();
        if (!base.equals(base.normalize()) || !r.equals(r.normalize()) || !r.startsWith(base)
                || r.equals(base))
            throw new IOException("Pair working path outside owned storage");
        // Canonical resolution must land on the same relative location (no symlink escape).
        if (!root.getCanonicalFile().toPath().resolve(base.relativize(r))
                .equals(value.getCanonicalFile().toPath()))
            throw new IOException("Pair working path outside owned storage");
    }
}
