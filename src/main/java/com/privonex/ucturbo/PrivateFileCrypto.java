/*
 * Implements a chunked AES-GCM file format: a 4-byte marker, then records that each hold a 4-byte
 * plaintext length, a 12-byte nonce, the ciphertext and a 16-byte tag. The stream ends with a
 * zero-length record sealing empty data. Each record's associated data binds the file id, chunk
 * index, plaintext offset and end flag, so reordered, dropped, cross-file or truncated records
 * fail to open. encrypt and decrypt mirror each other and need the same key and id; Cancel lets
 * callers abort between chunks.
 */
package com.privonex.ucturbo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PrivateFileCrypto {
    interface Cancel {
        void check() throws IOException;
    }

    static final int MAGIC = 0x52504631, CHUNK = 64 * 1024;
    /**
     * Decrypt refuses any file whose plaintext would pass 2 GiB.
     */
    static final long MAX = 2L * 1024 * 1024 * 1024;
    static final OutputStream NULL_OUT = new OutputStream() {
        @Override public void write(int b) {}
        @Override public void write(byte[] b, int o, int l) {}
    };

    /**
     * Example: aad("ab12", 2, 131072, false) gives "RABEX-PSPACE1-FILE:ab12:2:131072:DATA".
     */
    static byte[] aad(String id, int index, long offset, boolean end) {
        return ("RABEX-PSPACE1-FILE:" + id + ":" + index + ":" + offset
                + ":" + (end ? "END" : "DATA")).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A fresh random nonce is drawn for each record. The output is nonce, then ciphertext and tag,
     * so its length is data length + 28.
     */
    static byte[] seal(byte[] key, byte[] data, byte[] aad) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        c.updateAAD(aad);
        byte[] out = c.doFinal(data), record = new byte[12 + out.length];
        System.arraycopy(nonce, 0, record, 0, 12);
        System.arraycopy(out, 0, record, 12, out.length);
        return record;
    }

    static byte[] open(byte[] key, byte[] record, byte[] aad) throws GeneralSecurityException {
        // 28 is the smallest valid record: a 12-byte nonce plus a 16-byte tag with empty
        // ciphertext.
        if (record.length < 28) throw new GeneralSecurityException("Invalid record");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, record, 0, 12));
        c.updateAAD(aad);
        return c.doFinal(record, 12, record.length - 12);
    }

    static long encrypt(byte[] key, String id, InputStream in, OutputStream raw,
                        MessageDigest plain, Cancel cancel, long maxBytes)
            throws Exception {
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(MAGIC);
        byte[] buffer = new byte[CHUNK];
        long total = 0;
        int seq = 0;
        try {
            for (;;) {
                cancel.check();
                int length = 0;
                // Fills the whole buffer before sealing, so every chunk but the last is exactly
                // CHUNK bytes; a read of 0 simply retries.
                while (length < CHUNK) {
                    int n = in.read(buffer, length, CHUNK - length);
                    if (n == -1) break;
                    if (n == 0) continue;
                    length += n;
                }
                if (length == 0) break;
                // Checked before sealing. With maxBytes 100000, the first 65536-byte chunk passes
                // and the second would reach 131072, so it throws after one record has already
                // been written.
                if (total + length > maxBytes)
                    throw new IOException("File exceeds Private Space size limit");
                byte[] plainChunk = java.util.Arrays.copyOf(buffer, length);
                byte[] secret;
                try {
                    if (plain != null) plain.update(plainChunk);
                    secret = seal(key, plainChunk, aad(id, seq, total, false));
                } finally {
                    // Zeroes the plaintext copy even when seal throws.
                    java.util.Arrays.fill(plainChunk, (byte) 0);
                }
                out.writeInt(length);
                out.write(secret);
                total += length;
                seq++;
            }
            // The terminator carries the final chunk count and total, so dropping trailing chunks
            // changes its associated data and it fails to open.
            cancel.check();
            out.writeInt(0);
            out.write(seal(key, new byte[0], aad(id, seq, total, true)));
            out.flush();
            return total;
        } finally {
            java.util.Arrays.fill(buffer, (byte) 0);
        }
    }

    static long decrypt(byte[] key, String id, InputStream raw, OutputStream out,
                        MessageDigest plain, Cancel cancel) throws Exception {
        DataInputStream in = new DataInputStream(raw);
        if (in.readInt() != MAGIC) throw new IOException("Unknown private file format");
        int seq = 0;
        long offset = 0;
        for (;;) {
            cancel.check();
            int length = in.readInt();
            // Rejects lengths outside 0..CHUNK before allocating, so a corrupt header cannot force
            // a huge buffer.
            if (length < 0 || length > CHUNK || offset + length > MAX)
                throw new IOException("Invalid private file length");
            byte[] record = new byte[length + 28];
            in.readFully(record);
            // The end flag comes from length == 0. encrypt never writes an empty data chunk, so a
            // zero length always means the terminator.
            byte[] secret = open(key, record, aad(id, seq, offset, length == 0));
            try {
                if (length == 0) {
                    // Bytes after the terminator are rejected. A stream that ends before the
                    // terminator makes readInt or readFully throw.
                    if (secret.length != 0 || in.read() != -1)
                        throw new IOException("Invalid final record");
                    return offset;
                }
                if (plain != null) plain.update(secret);
                // Each chunk is written only after its tag checks, but a later failure leaves the
                // earlier chunks in out.
                out.write(secret);
                offset += length;
                seq++;
            } finally {
                java.util.Arrays.fill(secret, (byte) 0);
            }
        }
    }
}
