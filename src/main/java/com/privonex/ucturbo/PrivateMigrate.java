/*
 * Moves each plain file in the private directory to an encrypted .rpf copy on a background thread,
 * and removes the plaintext only after the copy has been proved identical to it. start lets one
 * pass run at a time, run gets the master key, and runIn first settles any leftover .migrating
 * stage files and then calls migrateOne for the rest. A stage file's content is proved by
 * decrypting it and comparing SHA-256 and length with a hash of the plaintext. A journal of plain
 * names is rewritten atomically around each migration. The Host callbacks carry stop checks,
 * renames, manifest updates and named checkpoints.
 */
package com.privonex.ucturbo;

import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/* Converts plain Private Space files to encrypted .rpf files.

   Crash safety is a small journal plus a filesystem state machine.  The plaintext
   file is never deleted until an exact encrypted copy has been verified.  Leftover
   stage files are recovered on the next run before any new file is migrated. */
final class PrivateMigrate {
    static final String STAGE = ".migrating";
    /**
     * Set by start and cleared in a finally block, so a pass that throws still lets a later start
     * run.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private static File journal(MainActivity host) {
        return new File(host.getNoBackupFilesDir(), "private-migrate-journal.txt");
    }

    static void start(final MainActivity host) {
        // compareAndSet fails while a pass is running, so a second call returns without starting
        // another thread.
        if (!RUNNING.compareAndSet(false, true)) return;
        new Thread(() -> { try { run(host); } finally { RUNNING.set(false); } }, "private-migrate").start();
    }

    private static void run(MainActivity host) {
        // If the master key cannot be read, the pass ends here and no file is touched.
        byte[] key; try { key = PrivateFileCipher.master(host); } catch (Throwable t) { return; }
        runIn(host.privDir(), journal(host), key, new Host() {
            public boolean stop() { return host.isDestroyed(); }
            public boolean rename(File from, File to) { return from.renameTo(to); }
            public void renamed(String plain, String r) { renameManifestEntry(host, plain, r); }
            // Checkpoints are no-ops here; runIn calls them at named points between the steps.
            public void checkpoint(String stage, String plainName) {}
        });
    }

    /**
     * runIn polls stop before each file; rename performs every move; renamed is called only after
     * an encrypted copy has been verified.
     */
    interface Host {
        boolean stop();
        boolean rename(File from, File to);
        void renamed(String plainName, String rpfName);
        void checkpoint(String stage, String plainName);
    }

    final static class Sum {
        final long size; final byte[] sha;
        Sum(long size, byte[] sha) { this.size = size; this.sha = sha; }
        /**
         * A null other, such as a failed hash, never counts as a match.
         */
        boolean same(Sum other) {
            return other != null && size == other.size && MessageDigest.isEqual(sha, other.sha);
        }
    }

    /**
     * Missing or unreadable journals both yield an empty set; lines are trimmed and blank lines
     * are skipped.
     */
    static Set<String> journalEntries(File journal) {
        Set<String> set = new HashSet<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(journal), StandardCharsets.UTF_8))) {
            String line; while ((line = in.readLine()) != null)
                if (!line.trim().isEmpty()) set.add(line.trim());
        } catch (FileNotFoundException ok) {
        } catch (Exception ignored) {}
        return set;
    }

    /**
     * Rewrites the whole set, so adding a name that is already there changes nothing; the
     * IOException makes migrateOne stop before any stage file is created.
     */
    private static void journalAdd(File journal, String plainName) throws IOException {
        Set<String> set = journalEntries(journal);
        set.add(plainName);
        writeJournal(journal, set);
    }

    /**
     * Errors are swallowed, and the file is rewritten only if the name was present.
     */
    private static void journalRemove(File journal, String plainName) {
        try {
            Set<String> set = journalEntries(journal);
            if (set.remove(plainName)) writeJournal(journal, set);
        } catch (Exception ignored) {}
    }

    /**
     * AtomicFile writes to a side file and swaps it in on finishWrite, and failWrite discards that
     * file, so a failed write leaves the previous journal as it was.
     */
    private static void writeJournal(File journal, Set<String> set) throws IOException {
        AtomicFile af = new AtomicFile(journal); FileOutputStream out = null;
        try {
            out = af.startWrite();
            for (String name : set) {
                out.write(name.getBytes(StandardCharsets.UTF_8)); out.write('\n');
            }
            af.finishWrite(out);
        } catch (IOException e) {
            if (out != null) af.failWrite(out);
            throw e;
        }
    }

    /**
     * Returns null for anything that is not a regular file and on any read error, so callers treat
     * null as unknown.
     */
    static Sum plainSum(File source) {
        if (!source.isFile()) return null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long size = 0L;
            try (InputStream in = new FileInputStream(source)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) != -1) if (n > 0) { sha.update(buf, 0, n); size += n; }
            }
            return new Sum(size, sha.digest());
        } catch (Exception e) { return null; }
    }

    /**
     * Decrypts into a discarding stream while the digest hashes the plaintext, so the result can
     * be compared directly with plainSum; any exception gives null.
     */
    static Sum encSum(byte[] key, String id, File source) {
        if (!source.isFile()) return null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long size; try (InputStream in = new FileInputStream(source)) {
                size = PrivateFileCrypto.decrypt(key, id, in,
                        PrivateFileCrypto.NULL_OUT, sha, () -> {});
            }
            return new Sum(size, sha.digest());
        } catch (Exception e) { return null; }
    }

    /**
     * Re-hashes the source now, so a file edited since the expected sum was taken counts as
     * changed.
     */
    private static boolean intact(File source, Sum expected) {
        return expected != null && expected.same(plainSum(source));
    }

    /* Recovers leftover stage files first, then migrates the remaining plain files. */
    static void runIn(File dir, File journal, byte[] key, Host host) {
        File[] staged = dir.listFiles(); if (staged == null) return;
        for (File stageFile : staged) {
            if (host.stop()) return;
            String name = stageFile.getName();
            // A stage file named "a.txt.migrating" is recovered with the plain name "a.txt".
            if (!name.endsWith(STAGE) || !stageFile.isFile()) continue;
            recoverStage(dir, journal, key, host, stageFile,
                    name.substring(0, name.length() - STAGE.length()));
        }

        // Lists again because recovery may have renamed stage files to .rpf.
        File[] files = dir.listFiles(); if (files == null) return;
        for (File src : files) {
            if (host.stop()) return;
            String name = src.getName();
            if (!src.isFile() || PrivateFileCipher.isEnc(name) ||
                    PrivateFileCipher.isEncStage(name) || name.startsWith("import-")) continue;
            migrateOne(dir, journal, key, host, src, name);
        }
    }

    private static void recoverStage(File dir, File journal, byte[] key, Host host,
                                      File stage, String plainName) {
        File plain = new File(dir, plainName);
        File rpf = new File(dir, plainName + ".rpf");
        String id = PrivateFileCipher.idOf(plainName);
        try {
            Sum stageSum = encSum(key, id, stage);
            // While the plaintext exists, the stage file is deleted only if it is unreadable or
            // matches the plaintext; a stage that decrypts to different content is kept.
            if (plain.exists()) {
                Sum plainSum = plainSum(plain);
                if (plainSum == null) return; // transient I/O; retry before deciding
                if ((stageSum == null || stageSum.same(plainSum)) && stage.delete())
                    journalRemove(journal, plainName);
                return;
            }
            // The plaintext is gone and the stage cannot be decrypted, so it may be the only copy
            // and is left for a later pass.
            if (stageSum == null) return;
            // An existing .rpf is never replaced; the stage file is dropped only when the .rpf
            // decrypts to the same content.
            if (rpf.exists()) {
                Sum rpfSum = encSum(key, PrivateFileCipher.idOf(rpf.getName()), rpf);
                if (rpfSum != null && rpfSum.same(stageSum) && stage.delete())
                    journalRemove(journal, plainName);
                return;
            }
            host.checkpoint("recover-before-rename", plainName);
            if (!host.rename(stage, rpf)) return;
            host.checkpoint("recover-after-rename", plainName);
            Sum rpfSum = encSum(key, PrivateFileCipher.idOf(rpf.getName()), rpf);
            if (rpfSum == null || !rpfSum.same(stageSum)) {
                // Moves the file back only when the stage path is free, so nothing is overwritten.
                if (!stage.exists()) host.rename(rpf, stage);
                return;
            }
            /* Point the manifest at the verified encrypted name, then drop the journal entry. */
            host.renamed(plainName, rpf.getName());
            journalRemove(journal, plainName);
        } catch (Exception ignored) {}
    }

    private static void migrateOne(File dir, File journal, byte[] key, Host host,
                                    File source, String plainName) {
        File stage = new File(dir, plainName + STAGE);
        File rpf = new File(dir, plainName + ".rpf");
        String id = PrivateFileCipher.idOf(plainName);
        if (stage.exists()) return; // stale stage; the next launch performs final verification
        Sum plainSum = plainSum(source); if (plainSum == null) return;
        // Duplicate case: the manifest is repointed and the plaintext deleted only if the existing
        // .rpf matches it, and the journal entry is cleared either way.
        if (rpf.exists()) {
            Sum rpfSum = encSum(key, PrivateFileCipher.idOf(rpf.getName()), rpf);
            if (rpfSum != null && rpfSum.same(plainSum)) {
                host.checkpoint("dup-before-delete-plain", plainName);
                host.renamed(plainName, rpf.getName());
                if (intact(source, plainSum)) source.delete();
            }
            journalRemove(journal, plainName);
            return;
        }
        // These record how far the attempt got, for the cleanup after the catch.
        boolean staged = false, renamed = false, verified = false;
        try {
            journalAdd(journal, plainName);
            try (FileOutputStream out = new FileOutputStream(stage)) {
                // Set as soon as the stage file is created, even if encryption then fails, so
                // cleanup knows a stage file may exist.
                staged = true;
                try (InputStream in = new FileInputStream(source)) {
                    PrivateFileCrypto.encrypt(key, id, in, out, null, () -> {}, 2147483648L);
                    // Syncs the stage file to disk before it is verified and renamed into place.
                    out.flush(); out.getFD().sync();
                }
            }
            host.checkpoint("after-stage-written", plainName);
            if (!plainSum.same(encSum(key, id, stage)))
                throw new IOException("Staged copy failed verification");
            // If the plaintext changed during encryption, the stage no longer represents it.
            if (!intact(source, plainSum))
                throw new IOException("Plaintext changed while staging");
            host.checkpoint("before-rename", plainName);
            // An .rpf that appeared during staging is left untouched and the attempt is abandoned.
            if (rpf.exists()) throw new IOException("Encrypted target appeared; not replacing it");
            if (!host.rename(stage, rpf)) throw new IOException("Could not rename staged copy");
            renamed = true;
            host.checkpoint("after-rename", plainName);
            if (!plainSum.same(encSum(key, PrivateFileCipher.idOf(rpf.getName()), rpf)))
                throw new IOException("Final copy failed verification");
            verified = true;
            host.renamed(plainName, rpf.getName());
            host.checkpoint("before-delete-plain", plainName);
            // If the delete fails, renamed is true, so cleanup keeps the verified .rpf and clears
            // the journal entry.
            if (!source.delete()) throw new IOException("Could not remove plaintext original");
            journalRemove(journal, plainName);
            return;
        } catch (Exception ignored) {}
        // Failure cleanup: only discard copies while the plaintext is still intact.
        boolean intact = intact(source, plainSum);
        // Example: stage verification fails with the source unchanged, so the stage is deleted and
        // the entry removed; if the source had changed, both the stage file and the entry stay.
        if (renamed && !verified && intact) rpf.delete();
        if (!staged || renamed || (stage.exists() && intact && stage.delete()) || !stage.exists())
            journalRemove(journal, plainName);
    }

    /* Points the manifest entry at the encrypted name and drops the old entry once the new one is found. */
    private static void renameManifestEntry(MainActivity host, String plainName, String rpfName) {
        // With no entry for the plain name nothing changes; the old entry is removed only after a
        // lookup by the new name succeeds.
        PrivateHide.Entry e = PrivateHide.find(host, plainName); if (e == null) return;
        e.privateName = rpfName; PrivateHide.put(host, e);
        if (PrivateHide.find(host, rpfName) != null) PrivateHide.remove(host, plainName);
    }
}
