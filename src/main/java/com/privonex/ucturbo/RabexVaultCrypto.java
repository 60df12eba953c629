/*
 * Encrypts vault items as a stream of AES-GCM records under a 256-bit key derived from a PIN with
 * PBKDF2-HMAC-SHA256. encrypt writes the magic int and then, for each chunk of up to CHUNK bytes,
 * a plaintext length followed by a sealed record made of a 12-byte IV, the ciphertext and a
 * 16-byte tag. The stream ends with a zero-length END record, and decrypt reads the same layout
 * back. Each record's associated data binds the item id, chunk index, byte offset and last flag,
 * so records that are moved between items, reordered or dropped fail to authenticate. The caller's
 * Gate is checked before each record and can abort the work by throwing.
 */
package com.privonex.ucturbo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Per-file AES-GCM vault encryption with PBKDF2-HMAC-SHA256 keys and authenticated chunks. */
final class RabexVaultCrypto {
    static final int ITERATIONS = 210_000;
    static final int CHUNK = 64 * 1024;
    /**
     * Size limit applied on both the encrypt and decrypt sides.
     */
    static final long MAX_FILE = 128L * 1024L * 1024L;
    private static final int MAGIC = 0x52564632; // RVF2
    static final SecureRandom RANDOM = new SecureRandom();

    interface Gate { void check() throws IOException; }

    static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    /**
     * Tries the platform PBKDF2 and falls back to portableDerive. The finally block zeroes the
     * caller's pin array, so the pin cannot be reused after this call. Returns 32 bytes.
     */
    static byte[] derive(char[] pin, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin, salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException missing) {
            return portableDerive(pin, salt, ITERATIONS);
        } finally {
            spec.clearPassword();
            Arrays.fill(pin, '\0');
        }
    }

    /** PBKDF2-HMAC-SHA256 fallback used when the platform lacks
     *  PBKDF2WithHmacSHA256. Only numeric PIN digits are accepted. */
    static byte[] portableDerive(char[] pin, byte[] salt, int iterations)
            throws GeneralSecurityException {
        // Requires at least one iteration and a salt of at least 8 bytes. It computes only the
        // first PBKDF2 block, which gives 32 bytes and matches the 256-bit key. Each digit becomes
        // its ASCII byte.
        if (iterations < 1 || salt.length < 8) throw new GeneralSecurityException("Invalid KDF parameters");
        byte[] bytes = new byte[pin.length];
        // The salt is followed by four zero bytes, and setting the last one to 1 gives the
        // big-endian block index 1.
        byte[] saltBlock = Arrays.copyOf(salt, salt.length + 4);
        byte[] result = null;
        byte[] u = null;
        byte[] next = null;
        try {
            for (int i = 0; i < pin.length; i++) {
                if (pin[i] < '0' || pin[i] > '9') throw new GeneralSecurityException("Use numeric PIN digits");
                bytes[i] = (byte) pin[i];
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(bytes, "HmacSHA256"));
            saltBlock[saltBlock.length - 1] = 1;
            u = mac.doFinal(saltBlock);
            result = u.clone();
            // Each U_i is the HMAC of the previous one, XORed into the result; the previous U is
            // zeroed as it is replaced.
            for (int i = 1; i < iterations; i++) {
                next = mac.doFinal(u);
                Arrays.fill(u, (byte) 0);
                u = next;
                next = null;
                for (int j = 0; j < result.length; j++) result[j] ^= u[j];
            }
            return result;
        } catch (Throwable e) {
            // Zeroes a partial result before the error is rethrown.
            wipe(result);
            throw e;
        } finally {
            wipe(bytes); wipe(saltBlock); wipe(u); wipe(next);
        }
    }

    /**
     * Uses a fresh random 12-byte IV on every call; the output is 12 + plain.length + 16 bytes.
     */
    static byte[] seal(byte[] key, byte[] plain, String aad) throws GeneralSecurityException {
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] body = cipher.doFinal(plain);
        byte[] out = new byte[12 + body.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(body, 0, out, 12, body.length);
        return out;
    }

    static byte[] open(byte[] key, byte[] sealed, String aad) throws GeneralSecurityException {
        // 28 is the 12-byte IV plus the 16-byte tag, the size of a sealed empty plaintext.
        if (sealed.length < 28) throw new GeneralSecurityException("Invalid authenticated data");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, sealed, 0, 12));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    /**
     * For example, id "a", chunk 2 at offset 131072, not last, gives
     * "RABEX-VAULT2-FILE:a:2:131072:DATA". The END record uses the full byte count as its offset.
     */
    static String aad(String id, int chunk, long offset, boolean last) {
        return "RABEX-VAULT2-FILE:" + id + ":" + chunk + ":" + offset + ":" + (last ? "END" : "DATA");
    }

    static long encrypt(byte[] key, String id, InputStream in, OutputStream raw, Gate gate) throws Exception {
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(MAGIC);
        byte[] buffer = new byte[CHUNK];
        try {
            long total = 0; int index = 0;
            while (true) {
                gate.check();
                int have = 0;
                // Keeps reading until the buffer is full or the stream ends, so every data chunk
                // except the last is exactly CHUNK bytes.
                while (have < CHUNK) {
                    int read = in.read(buffer, have, CHUNK - have);
                    if (read == -1) break;
                    if (read > 0) have += read;
                }
                // An empty read marks the end, and an empty seal becomes the END record; empty
                // input produces only the magic int and the END record.
                if (have == 0) {
                    gate.check();
                    out.writeInt(0);
                    out.write(seal(key, new byte[0], aad(id, index, total, true)));
                    break;
                }
                total += have;
                // Checked before sealing; exactly 128 MiB passes, and one more byte throws.
                if (total > MAX_FILE) throw new IOException("Maximum 128 MB per item");
                byte[] chunk = Arrays.copyOf(buffer, have);
                byte[] sealed;
                // The offset in the associated data is where this chunk starts.
                try { sealed = seal(key, chunk, aad(id, index, total - have, false)); }
                finally { Arrays.fill(chunk, (byte) 0); }
                out.writeInt(have); out.write(sealed); index++;
            }
            out.flush();
            return total;
        } finally {
            // The buffer is zeroed even when encryption fails.
            Arrays.fill(buffer, (byte) 0);
        }
    }

    static long decrypt(byte[] key, String id, InputStream raw, OutputStream out,
                        long expectedSize, Gate gate) throws Exception {
        DataInputStream in = new DataInputStream(raw);
        if (in.readInt() != MAGIC) throw new IOException("Unknown vault file format");
        long total = 0; int index = 0;
        while (true) {
            gate.check();
            int length = in.readInt();
            // Bounds are checked before allocating, so a record never needs more than 12 + 65536 +
            // 16 bytes.
            if (length < 0 || length > CHUNK || total + length > expectedSize || total + length > MAX_FILE)
                throw new IOException("Invalid vault file length");
            byte[] sealed = new byte[12 + length + 16];
            in.readFully(sealed);
            // The last flag comes from the length, so a zero-length record only opens as the END
            // record.
            byte[] plain = open(key, sealed, aad(id, index, total, length == 0));
            try {
                if (length == 0) {
                    // The END record must be empty and must be followed by end of stream; any
                    // trailing bytes are rejected.
                    if (plain.length != 0 || in.read() != -1) throw new IOException("Invalid final vault record");
                    return total;
                }
                // Each chunk is written once its own record opens, so out already holds the
                // earlier chunks if a later record fails.
                out.write(plain);
                total += length;
                index++;
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    static void wipe(byte[] value) { if (value != null) Arrays.fill(value, (byte) 0); }
}
