/*
 * Cleans up what downloads leave on disk. Retained rows are newline-separated "kind\tpath\tsize"
 * lines. Range pieces named there are deleted only inside the app's files dir and only where no
 * symbolic link is involved. Segment helpers delete piece files before they reset progress fields.
 * A kept recovery set is deleted in three steps: checks and a busy mark under the engine lock,
 * deletion outside it, then clearing of the rows that point at it. Private stream sealing records
 * the encrypted file's URI before it deletes the plaintext.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Storage, segment, and deletion safety helpers (pure logic
 *  plus small Android-file helpers). */
final class Dl450Zero {
    private Dl450Zero() {}

    /** Paths of retained partial/ledger rows, excluding the current temp
     *  file and the final file. */
    static List<String> rangeLeftovers(String retained, String currentTmp,
                                       String finalUri) {
        // A row needs exactly three fields and a non-empty path. Example:
        // "partial\t/a\t10\nledger\t/a\t0\npartial\t/t\t5" with currentTmp "/t" gives ["/a"].
        List<String> out = new ArrayList<>();
        if (retained == null || retained.isEmpty()) return out;
        for (String row : retained.split("\n")) {
            String[] p = row.split("\t");
            if (p.length != 3 || p[1].isEmpty()) continue;
            boolean range = "partial".equals(p[0]) || "ledger".equals(p[0]);
            if (range && !p[1].equals(currentTmp) && !p[1].equals(finalUri)
                    && !out.contains(p[1])) out.add(p[1]);
        }
        return out;
    }

    static boolean inside(File file, File root) {
        if (file == null || root == null) return false;
        try {
            // A symbolic link must never redefine the deletion boundary.
            if (!file.getAbsoluteFile().equals(file.getCanonicalFile())) return false;
            String child = file.getCanonicalPath();
            String parent = root.getCanonicalPath();
            // The separator keeps a sibling such as ".../files2" from counting as inside
            // ".../files".
            return child.startsWith(parent.endsWith(File.separator) ? parent : parent + File.separator);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static String path(String uri) {
        // Only file: URIs give a path; anything else, or a malformed URI, gives "".
        if (uri == null || !uri.startsWith("file:")) return "";
        try { return new File(new URI(uri)).getPath(); }
        catch (Throwable ignored) { return ""; }
    }

    /** Best-effort delete of leftover range files under the app's files dir;
     *  rows whose file could not be deleted are kept. */
    static void dropRangeLeftovers(Context ctx, DlCore.Item it) {
        try {
            // Files of a running item are never touched.
            if (ctx == null || it == null || it.running) return;
            if (it.retainedArtifacts == null || it.retainedArtifacts.isEmpty()) return;
            File root = ctx.getFilesDir();
            // finalUri is turned into a plain path so it compares with the paths in the rows.
            String finalPath = path(it.finalUri);
            StringBuilder keep = new StringBuilder();
            List<String> left = rangeLeftovers(it.retainedArtifacts, it.tmp, finalPath);
            for (String row : it.retainedArtifacts.split("\n")) {
                String[] p = row.split("\t");
                boolean range = p.length == 3 && ("partial".equals(p[0]) || "ledger".equals(p[0]));
                // Rows that aren't selected range rows are kept as they are; blank rows are
                // dropped.
                if (!row.isEmpty() && !(range && left.contains(p[1]))) keep.append(row).append('\n');
            }
            for (String item : left) {
                File f = new File(item);
                if (!f.isFile() || !inside(f, root)) continue;
                // A file that fails to delete is written back as a partial row with its current
                // length.
                if (!f.delete()) keep.append("partial\t").append(item)
                        .append("\t").append(f.length()).append('\n');
            }
            it.retainedArtifacts = keep.toString();
        } catch (Throwable ignored) {}
    }

    static boolean dropPiece(File partial, File ledger) {
        // A null or missing file counts as already gone.
        boolean part = partial == null || !partial.exists() || partial.delete();
        boolean led = ledger == null || !ledger.exists() || ledger.delete();
        // The partial is checked again because delete() alone doesn't prove it is absent.
        return part && led && (partial == null || !partial.exists());
    }

    static boolean resetSegment(DlCore.Item it, File fallbackTmp) {
        if (it == null || fallbackTmp == null) return false;
        // The first deletion that fails stops the reset and leaves the item's fields unchanged.
        if (!Dl450.dropPartial(new File(it.tmp))) return false;
        if (!Dl450.dropPartial(new File(fallbackTmp.getPath() + ".tmp"))) return false;
        if (!Dl450.dropPartial(fallbackTmp)) return false;
        // Progress and validators are cleared so the next start begins from zero with a fresh
        // probe.
        it.total = -1;
        it.done.set(0);
        it.etag = "";
        it.lastMod = "";
        it.ranges = false;
        it.probed = false;
        it.restartRequired = false;
        it.singleFallback = false;
        it.restartSingle = false;
        it.note = "";
        it.error = "";
        synchronized (it.segs) { it.segs.clear(); }
        return true;
    }

    static void restoreSegment(DlCore.Item it, File fallbackTmp) throws Exception {
        try {
            // Only a RestartFailure leads to a reset; any other exception goes straight up.
            SegmentedMediaJob.restore(it, fallbackTmp);
        } catch (SegmentedMediaJob.RestartFailure first) {
            // Drop the pieces so a restart begins clean; rethrow if that fails.
            if (!resetSegment(it, fallbackTmp)) throw first;
        }
    }

    static boolean deletablePhase(String phase) {
        // Only complete or restored sets may be deleted.
        return "complete".equals(phase) || "restored".equals(phase);
    }

    /** Delete one complete retained copy and clear only rows using it. */
    static String deleteRecoverySet(DlEngine engine, File set) {
        String target;
        try {
            synchronized (engine) {
                // Its result isn't used; any exception it throws becomes a "Not deleted" reply.
                StreamRecovery.inside(engine.recoveryRoot(), set);
                target = set.getCanonicalPath();
                // The busy set keeps an export and a delete of the same set from overlapping.
                if (engine.recoveryBusy.contains(target)) return "Recovery export in progress; try again after it finishes";
                if (!deletablePhase(StreamRecovery.detail(set).optString("phase")))
                    return "Only a fully kept copy can be deleted";
                for (DlCore.Item x : engine.items) {
                    // An item still counts as using the set while it runs or while its status is
                    // anything but 3.
                    boolean active = x.running || x.status != 3;
                    if (x.streamRecoverySet == null || x.streamRecoverySet.isEmpty()) continue;
                    if (new File(x.streamRecoverySet).getCanonicalPath().equals(target) && active)
                        return "A download in the list still uses these files. Remove it from the list first.";
                }
                StreamRecovery.checkTree(set);
                // The set is marked busy before the lock is released, so the deletion can run
                // outside it.
                engine.recoveryBusy.add(target);
            }
        } catch (Exception e) { return "Not deleted: " + e.getMessage(); }
        try {
            // Delete errors are ignored; the outcome is judged later by set.exists().
            Dl450.deleteTree(set, engine.recoveryRoot().getCanonicalFile());
        } catch (Throwable ignored) {
        } finally {
            // The busy mark is cleared even if deletion throws.
            synchronized (engine) { engine.recoveryBusy.remove(target); }
        }
        synchronized (engine) {
            boolean changed = false;
            for (DlCore.Item x : engine.items) {
                try {
                    // References are cleared only when the set is really gone, and the engine is
                    // saved only if a row changed.
                    if (!x.streamRecoverySet.isEmpty()
                            && new File(x.streamRecoverySet).getCanonicalPath().equals(target)
                            && !set.exists()) { x.streamRecoverySet = ""; changed = true; }
                } catch (Throwable ignored) {}
            }
            if (changed) engine.save();
        }
        return set.exists() ? "Some files could not be deleted"
                : "Kept copy deleted. Storage freed.";
    }

    /** Confirm before deleting one retained stream copy. */
    static void askDelete(DlUi ui, File set) {
        MainActivity a = ui.a;
        // The size is measured off the UI thread and the sheet is shown on it; choice 0 is Delete.
        new Thread(() -> {
            long size = 0;
            try { size = StreamRecovery.bytes(set); } catch (Throwable ignored) {}
            String text = DlEngine.size(size);
            a.ui.post(() -> a.listSheet(
                UiText.t("Delete this kept copy?"),
                UiText.t("Frees ") + text + UiText.t(". The downloaded pieces are deleted for good. Files you already saved stay."),
                new String[]{UiText.t("Delete"), UiText.t("Keep")}, pos -> {
                    if (pos != 0) return;
                    new Thread(() -> {
                        // The delete runs on its own thread and its message is shown as given.
                        String msg = deleteRecoverySet(ui.e, set);
                        a.ui.post(() -> a.infoSheet("download", 0xFF0878FF,
                                UiText.t("Stream recovery"), UiText.t(msg)));
                    }, "dl450-recovery-delete").start();
                }));
        }, "dl450-recovery-size").start();
    }

    /** Seal a completed Private-Space retained-stream output. The owner
     *  transition is committed before the plaintext is deleted. */
    static void sealPrivateStream(DlEngine engine, DlCore.Item item) {
        try {
            File final0, dir; long id; String oldUri;
            synchronized (engine) {
                // Only a finished private stream item that isn't running and has a file: URI
                // qualifies. The fields are copied under the lock.
                if (item == null || !item.priv || item.streamPlan.isEmpty()
                        || item.running || item.status != 3
                        || !item.finalUri.startsWith("file:")) return;
                oldUri = item.finalUri; id = item.id;
            }
            final0 = new File(path(oldUri));
            dir = new File(engine.ctx.getFilesDir(), "private");
            // Files already encrypted or outside the private dir are left alone.
            if (!final0.isFile() || PrivateFileCipher.isEncFile(final0)
                    || !inside(final0, dir)) return;
            new Thread(() -> {
                File sealed = Dl450.sealPrivate(engine.ctx, final0, dir, final0.getName());
                if (sealed == null) return;
                boolean committed = false;
                synchronized (engine) {
                    DlCore.Item current = engine.get(id);
                    // After sealing outside the lock, the item must still be the same object with
                    // the same URI and still be complete; otherwise the sealed copy is deleted.
                    if (current == item && oldUri.equals(item.finalUri)
                            && item.status == 3 && !item.running) {
                        item.finalUri = Uri.fromFile(sealed).toString();
                        // If saving fails, the old URI is restored and the plaintext is kept.
                        if (engine.save()) committed = true; else item.finalUri = oldUri;
                    }
                }
                if (!committed) { sealed.delete(); return; }
                // The plaintext is deleted only after the new URI is saved.
                final0.delete();
                String setPath;
                synchronized (engine) { setPath = item.streamRecoverySet; }
                if (setPath != null && !setPath.isEmpty()) deleteRecoverySet(engine, new File(setPath));
                synchronized (engine) { engine.changed(item); }
            }, "dl450-seal-stream").start();
        } catch (Throwable ignored) {}
    }
}
