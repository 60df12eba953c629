/*
 * Keeps private tab state as JSON encrypted on disk under a random 32-byte data key, which is
 * itself sealed by an AES-GCM Android Keystore key usable only after device-credential
 * authentication. Callers first get a cipher from authenticationCipher, have it authorized, then
 * pass it to unlock, which either unwraps the stored key and parses the state or creates a new key
 * and writes an empty state. The fields key, wrapped and unlocked are shared between these steps
 * and save. save rewrites the whole file atomically, and lock wipes the key material.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file layout is wrapped key then ciphertext; MAX caps both the file read and the plaintext
 * written.
 */
final class PrivateWorldVault {
    static final int MAX = 2 * 1024 * 1024;
    static final String ALIAS = "rabex-private-world-wrap-v1";
    final AtomicFile file;
    byte[] key, wrapped, encrypted;
    boolean unlocked;

    PrivateWorldVault(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "rabex-private-world-v1.enc"));
    }

    boolean exists() {
        // The ".bak" check counts the backup an interrupted AtomicFile write can leave, so
        // existing data is never mistaken for a first run.
        return file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists();
    }

    Cipher authenticationCipher() throws Exception {
        // Clears any earlier session so a stale key or wrapped bytes cannot mix with the new
        // cipher.
        lock();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            // A missing Keystore key with data on disk means a new key could never decrypt it, so
            // this stops instead of overwriting the file.
            if (exists()) throw new GeneralSecurityException("Private key unavailable; data kept");
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(0,
                            KeyProperties.AUTH_DEVICE_CREDENTIAL)
                    .setInvalidatedByBiometricEnrollment(false)
                    .build());
            generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey wrapper = (SecretKey) store.getKey(ALIAS, null);
        if (exists()) {
            // File layout: 60-byte wrapped key (12-byte IV + sealed key), then the encrypted state.
            try (InputStream input = file.openRead()) {
                ByteArrayOutputStream ciphertext = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int size;
                while ((size = input.read(chunk)) != -1) {
                    // Checked before each append, so the buffer never grows past 2 MiB.
                    if (ciphertext.size() + size > MAX) throw new IOException("Private metadata too large");
                    ciphertext.write(chunk, 0, size);
                }
                byte[] bytes = ciphertext.toByteArray();
                // At least the 60-byte header plus 33 bytes of encrypted state are required.
                if (bytes.length < 93) throw new IOException("Invalid private metadata");
                wrapped = Arrays.copyOf(bytes, 60);
                encrypted = Arrays.copyOfRange(bytes, 60, bytes.length);
            }
            cipher.init(Cipher.DECRYPT_MODE, wrapper,
                    new GCMParameterSpec(128, Arrays.copyOf(wrapped, 12)));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, wrapper);
        }
        cipher.updateAAD(LoginCipher.AAD);
        return cipher;
    }

    JSONObject unlock(Cipher cipher) throws Exception {
        if (wrapped != null) {
            // The 48 sealed bytes are the 32-byte key plus a 16-byte GCM tag, after the 12-byte
            // IV.
            key = cipher.doFinal(Arrays.copyOfRange(wrapped, 12, wrapped.length));
            byte[] bytes = LoginCipher.decrypt(key, encrypted);
            try {
                JSONObject state = new JSONObject(new String(bytes, "UTF-8"));
                // Only schema 1 with at most 200 tabs is accepted.
                if (state.optInt("schema") != 1 || state.getJSONArray("tabs").length() > 200 ||
                        bytes.length > MAX) throw new IOException("Invalid private tab state");
                unlocked = true;
                return state;
            } finally {
                // Runs on success and failure alike, wiping the plaintext and dropping the
                // ciphertext copy.
                Arrays.fill(bytes, (byte) 0);
                encrypted = null;
            }
        }
        key = new byte[32];
        new SecureRandom().nextBytes(key);
        byte[] sealed = cipher.doFinal(key);
        byte[] iv = cipher.getIV();
        // 12-byte IV plus 48 sealed bytes must fill exactly the 60-byte header the read path
        // expects.
        if (iv.length != 12 || sealed.length != 48) throw new IOException("Invalid wrapped key");
        wrapped = new byte[60];
        System.arraycopy(iv, 0, wrapped, 0, 12);
        System.arraycopy(sealed, 0, wrapped, 12, 48);
        unlocked = true;
        JSONObject state = new JSONObject().put("schema", 1).put("tabs", new JSONArray()).put("current", 0);
        // The new key is persisted immediately, so the next launch takes the unwrap path.
        save(state);
        return state;
    }

    synchronized void save(JSONObject state) throws Exception {
        if (!unlocked || key == null || wrapped == null) throw new GeneralSecurityException("Private mode locked");
        byte[] bytes = state.toString().getBytes("UTF-8");
        FileOutputStream output = null;
        try {
            // The 128 bytes of headroom cover the 60-byte header and encryption overhead, so the
            // written file stays within the MAX read limit.
            if (bytes.length > MAX - 128) throw new IOException("Private metadata limit");
            byte[] encrypted = LoginCipher.encrypt(key, bytes);
            output = file.startWrite();
            output.write(wrapped);
            output.write(encrypted);
            file.finishWrite(output);
        } catch (Exception error) {
            // Discards the partial write, leaving the previous file intact.
            if (output != null) file.failWrite(output);
            throw error;
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    synchronized void lock() {
        unlocked = false;
        if (key != null) Arrays.fill(key, (byte) 0);
        key = null; wrapped = null; encrypted = null;
    }
}
