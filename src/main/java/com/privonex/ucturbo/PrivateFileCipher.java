/*
 * Keeps a random 32-byte master key sealed with AES-GCM under a key held in the Android keystore.
 * The sealed 60-byte record sits in a no-backup file, and the plain key stays cached in memory
 * until wipe clears it. Imports stream through PrivateFileCrypto.encrypt into a temp file in the
 * target directory, which is then renamed to "<id>-<name>.rpf". Reads recover the id from the file
 * name with idOf, and that id is bound into every chunk's authenticated data, so a file only
 * decrypts under a name carrying its original id. The name helpers recognise finished files and
 * staging names ending in .migrating or .rpf.recover.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class PrivateFileCipher {
    static final String ALIAS = "rabex-pspace-wrap-v1", SUFFIX = ".rpf",
            STAGE_SUFFIX = ".migrating", RECOVER_SUFFIX = ".rpf.recover";
    /**
     * Plain copy of the master key. master hands out clones, so a caller zeroing its copy leaves
     * the cache intact; wipe zeroes and drops it.
     */
    private static byte[] cached;

    static boolean isEnc(String n) {
        return n != null && n.toLowerCase(Locale.ROOT).endsWith(SUFFIX);
    }

    /**
     * Matches staging names case-insensitively. A staging name alone does not prove encrypted
     * content; isEncFile checks that separately.
     */
    static boolean isEncStage(String n) {
        if (n == null) return false;
        n = n.toLowerCase(Locale.ROOT);
        return n.endsWith(STAGE_SUFFIX) || n.endsWith(RECOVER_SUFFIX);
    }

    /**
     * Matching ignores case, but the cut is taken from the original string so the kept part keeps
     * its case. Only one suffix is removed: "a-b.RPF.recover" gives "a-b.RPF".
     */
    static String stripSuffix(String n) {
        if (n == null) return null;
        String lower = n.toLowerCase(Locale.ROOT);
        if (lower.endsWith(RECOVER_SUFFIX))
            return n.substring(0, n.length() - RECOVER_SUFFIX.length());
        if (lower.endsWith(STAGE_SUFFIX))
            return n.substring(0, n.length() - STAGE_SUFFIX.length());
        return isEnc(n) ? n.substring(0, n.length() - SUFFIX.length()) : n;
    }

    /**
     * A staging name counts only if the file's first four bytes equal PrivateFileCrypto.MAGIC. A
     * short, missing or unreadable file gives false.
     */
    static boolean isEncFile(File file) {
        String name = file.getName();
        if (isEnc(name)) return true;
        if (!isEncStage(name)) return false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return in.readInt() == PrivateFileCrypto.MAGIC;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Example: "0f3c9e-photo.jpg.rpf" gives "0f3c9e". With no dash, or a dash at index 0, the
     * whole stripped name is returned.
     */
    static String idOf(String name) {
        String stripped = stripSuffix(name);
        int dash = stripped.indexOf('-');
        return dash > 0 ? stripped.substring(0, dash) : stripped;
    }

    /**
     * Synchronized, so concurrent first calls cannot each create and store a different master
     * record.
     */
    static synchronized byte[] master(Context context) throws Exception {
        if (cached != null) return cached.clone();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        boolean keyExists = ks.containsAlias(ALIAS);
        // Creates a 256-bit AES key restricted to GCM with no padding, matching the cipher used
        // below.
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator gen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT
                            | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            gen.generateKey();
        }
        SecretKey key = (SecretKey) ks.getKey(ALIAS, null);
        if (key == null) throw new GeneralSecurityException(
                "Private Space key unavailable");
        // AtomicFile makes the record write all-or-nothing, so a crash cannot leave a half-written
        // record behind.
        AtomicFile store = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "private-space-master.enc"));
        byte[] out;
        if (store.getBaseFile().exists()) {
            byte[] rec;
            try (InputStream in = store.openRead()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[256];
                for (int n; (n = in.read(b)) != -1; ) {
                    // Caps the read at 1024 bytes so an oversized file is rejected without being
                    // loaded in full.
                    if (bo.size() + n > 1024) throw new IOException("Invalid master record");
                    bo.write(b, 0, n);
                }
                rec = bo.toByteArray();
            }
            // 60 bytes = 12-byte nonce + 32-byte key + 16-byte GCM tag.
            if (rec.length != 60) throw new GeneralSecurityException("Invalid master record");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                    java.util.Arrays.copyOf(rec, 12)));
            // This label must match the one used when sealing; any difference, or a changed
            // record, makes doFinal throw.
            cipher.updateAAD("RABEX-PSPACE1-MASTER".getBytes(StandardCharsets.UTF_8));
            out = cipher.doFinal(rec, 12, rec.length - 12);
        } else {
            // Reached only when no record file exists. Vd450.beforeNewMaster receives whether the
            // keystore key existed before this call.
            Vd450.beforeNewMaster(context, keyExists);
            out = new byte[32];
            new SecureRandom().nextBytes(out);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No parameters are given, so the keystore picks the nonce; getIV reads it back and it
            // must be 12 bytes to fit the record layout.
            c.init(Cipher.ENCRYPT_MODE, key);
            c.updateAAD("RABEX-PSPACE1-MASTER".getBytes(StandardCharsets.UTF_8));
            byte[] sealed = c.doFinal(out);
            byte[] iv = c.getIV();
            if (iv.length != 12) throw new GeneralSecurityException("Unsupported nonce");
            byte[] rec = new byte[60];
            System.arraycopy(iv, 0, rec, 0, 12);
            // sealed is 48 bytes: 32 of ciphertext plus the 16-byte tag.
            System.arraycopy(sealed, 0, rec, 12, 48);
            FileOutputStream fos = null;
            try {
                fos = store.startWrite();
                fos.write(rec);
                store.finishWrite(fos);
            } catch (IOException e) {
                // failWrite discards the partial write; the exception is rethrown, so no new key
                // is cached or returned.
                if (fos != null) store.failWrite(fos);
                throw e;
            }
        }
        cached = out.clone();
        return out;
    }

    static synchronized void wipe() {
        if (cached != null) java.util.Arrays.fill(cached, (byte) 0);
        cached = null;
    }

    static File writeNew(Context context, InputStream in, File dir,
                         String originalName, long limit,
                         LocalFileGuard.ImportControl control,
                         MessageDigest plain, long[] size) throws Exception {
        // Canonicalising the directory lets the parent checks below compare resolved paths.
        dir = dir.getCanonicalFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Directory unavailable");
        File temp = File.createTempFile("import-", ".part", dir);
        boolean finished = false;
        try {
            // Requires the temp file to resolve directly inside dir, so the later rename stays
            // within one directory.
            if (!dir.equals(temp.getCanonicalFile().getParentFile()))
                throw new IOException("Invalid staging path");
            // The id is 32 hex characters with no dash, so idOf's split at the first dash recovers
            // it exactly.
            String id = UUID.randomUUID().toString().replace("-", "");
            File published;
            try (FileOutputStream out = new FileOutputStream(temp)) {
                // control::check serves as the Cancel hook and limit as the size cap. total counts
                // plaintext bytes.
                long total = PrivateFileCrypto.encrypt(master(context), id, in, out,
                        plain, control::check, limit);
                if (size != null && size.length > 0) size[0] = total;
                // Syncing before the rename puts the ciphertext on disk before the published name
                // can appear.
                out.getFD().sync();
                control.check();
                published = new File(dir, id + "-" + LocalFileGuard.name(originalName) + SUFFIX);
                // Refuses to overwrite an existing file or publish outside dir. renameTo returning
                // false also aborts.
                if (published.exists() || !dir.equals(published.getCanonicalFile().getParentFile())
                        || !temp.renameTo(published))
                    throw new IOException("Could not finish import");
                finished = true;
            }
            return published;
        } finally {
            // Runs on every exit, clearing the control's stream field whether the import succeeded
            // or not.
            control.stream = null;
            // On failure or cancellation the partial temp file is removed; after success it no
            // longer exists under that name.
            if (!finished) temp.delete();
        }
    }

    /**
     * Decrypts into a discarding sink while hashing the plaintext, then requires both the byte
     * count and the SHA-256 digest to match. digest must therefore be the SHA-256 of the original
     * plaintext.
     */
    static void verify(Context context, File file, long size, byte[] digest)
            throws Exception {
        MessageDigest check = MessageDigest.getInstance("SHA-256");
        long total;
        try (InputStream in = new FileInputStream(file)) {
            total = PrivateFileCrypto.decrypt(master(context), idOf(file.getName()), in,
                    PrivateFileCrypto.NULL_OUT, check, () -> {});
        }
        if (total != size || !MessageDigest.isEqual(digest, check.digest()))
            throw new IOException("Encrypted verification failed");
    }

    /**
     * Any failure, including a wrong key or a tampered chunk, goes to Vd450.keyLost, and what it
     * returns is thrown. Chunks authenticated before the failure may already have been written to
     * out.
     */
    static long decryptTo(Context context, File file, OutputStream out,
                          MessageDigest plain) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return PrivateFileCrypto.decrypt(master(context), idOf(file.getName()), in,
                    out, plain, () -> {});
        } catch (Exception e) {
            throw Vd450.keyLost(context, file, e);
        }
    }
}
