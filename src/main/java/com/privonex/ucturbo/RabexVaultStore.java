package com.privonex.ucturbo;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rabex Vault's encrypted store. A random 32-byte master key seals the catalog and every item; the
 * master itself is kept only wrapped: under a key derived from the PIN, under the offline recovery
 * key, and optionally under a biometric or a phone-lock Keystore key. Config, catalog and items
 * are flat files in dir, each replaced whole, so an interrupted write leaves the old state.
 */
final class RabexVaultStore {
    static final int MAX_ENTRIES = 500, MAX_NAME = 180, MAX_CATALOG = 1024 * 1024;
    static final String BIO_ALIAS = "rabex-vault2-bio", PHONE_ALIAS = "rabex-vault2-phone", LEGACY_ALIAS = "rabex-vault-v1";
    final File dir;
    final AtomicFile configFile, indexFile;
    /** The last config read; empty before setup. */
    JSONObject config = new JSONObject();
    /** The decrypted catalog while unlocked, else null. */
    JSONObject index;
    /** Moves on at every lock and unlock, so a prompt started earlier can tell it is stale. */
    volatile long epoch;
    private volatile byte[] master;

    RabexVaultStore(Context context) {
        dir = new File(context.getNoBackupFilesDir(), "rabex-vault2");
        dir.mkdirs();
        configFile = new AtomicFile(new File(dir, "vault.json"));
        indexFile = new AtomicFile(new File(dir, "catalog.enc"));
        try { config(); } catch (Exception ignored) {}
    }

    boolean exists() { return configFile.getBaseFile().exists(); }

    boolean unlocked() { return master != null; }

    /** Reads the config again; an absent vault gives an empty one. */
    synchronized JSONObject config() throws Exception {
        JSONObject c;
        try { c = new JSONObject(new String(read(configFile, 64 * 1024), StandardCharsets.UTF_8)); }
        catch (FileNotFoundException none) { c = new JSONObject(); }
        config = c;
        return c;
    }

    /** Sets up a new vault under this PIN, unlocked; returns the offline recovery key, 64 hex digits. */
    synchronized String create(char[] pin) throws Exception {
        if (exists()) throw new IOException("Vault already exists");
        byte[] key = RabexVaultCrypto.random(32), recovery = RabexVaultCrypto.random(32);
        try {
            JSONObject c = new JSONObject().put("version", 2);
            wrapPin(c, key, pin);
            c.put("recovery", b64(RabexVaultCrypto.seal(recovery, key, "RABEX-VAULT2-RECOVERY")));
            JSONObject fresh = new JSONObject().put("entries", new JSONArray()).put("legacy", new JSONArray());
            atomic(indexFile, RabexVaultCrypto.seal(key, fresh.toString().getBytes(StandardCharsets.UTF_8), "RABEX-VAULT2-CATALOG"));
            atomic(configFile, c.toString().getBytes(StandardCharsets.UTF_8));
            config = c;
            adopt(key.clone(), fresh);
            return PinHash.hex(recovery);
        } finally {
            RabexVaultCrypto.wipe(key); RabexVaultCrypto.wipe(recovery);
        }
    }

    private static void wrapPin(JSONObject c, byte[] key, char[] pin) throws Exception {
        byte[] salt = RabexVaultCrypto.random(16), pinKey = RabexVaultCrypto.derive(pin, salt);
        try {
            c.put("salt", b64(salt)).put("pin", b64(RabexVaultCrypto.seal(pinKey, key, "RABEX-VAULT2-PIN")));
        } finally { RabexVaultCrypto.wipe(pinKey); }
    }

    /** A wrong PIN fails authentication and leaves the vault locked. */
    synchronized void unlock(char[] pin) throws Exception {
        lock();
        JSONObject c = config();
        if (!c.has("pin")) { Arrays.fill(pin, '\0'); throw new IOException("Vault not set up"); }
        byte[] pinKey = RabexVaultCrypto.derive(pin, unb64(c.getString("salt")));
        try { open(RabexVaultCrypto.open(pinKey, unb64(c.getString("pin")), "RABEX-VAULT2-PIN")); }
        finally { RabexVaultCrypto.wipe(pinKey); }
    }

    /** Unlocks with the offline recovery key; dashes and spaces in it are ignored. */
    synchronized void recover(char[] typed) throws Exception {
        lock();
        StringBuilder s = new StringBuilder();
        for (char ch : typed) if (ch != '-' && !Character.isWhitespace(ch)) s.append(Character.toLowerCase(ch));
        Arrays.fill(typed, '\0');
        if (!s.toString().matches("[0-9a-f]{64}"))
            throw new IOException("Recovery key must contain 64 hexadecimal characters");
        byte[] recovery = PinHash.unhex(s.toString());
        s.setLength(0);
        try { open(RabexVaultCrypto.open(recovery, unb64(config().getString("recovery")), "RABEX-VAULT2-RECOVERY")); }
        finally { RabexVaultCrypto.wipe(recovery); }
    }

    /** Opens the catalog with a candidate master key; the key is kept only if the catalog opens. */
    private void open(byte[] key) throws Exception {
        try {
            byte[] plain = RabexVaultCrypto.open(key, read(indexFile, MAX_CATALOG + 64), "RABEX-VAULT2-CATALOG");
            try { adopt(key.clone(), new JSONObject(new String(plain, StandardCharsets.UTF_8))); }
            finally { RabexVaultCrypto.wipe(plain); }
        } finally { RabexVaultCrypto.wipe(key); }
    }

    private void adopt(byte[] key, JSONObject catalog) {
        index = catalog;
        master = key;
        epoch++;
    }

    synchronized void changePin(char[] pin) throws Exception {
        byte[] key = key();
        JSONObject c = config();
        wrapPin(c, key, pin);
        atomic(configFile, c.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A new offline recovery key; the old one stops working. */
    synchronized String rotateRecovery() throws Exception {
        byte[] key = key(), recovery = RabexVaultCrypto.random(32);
        try {
            JSONObject c = config();
            c.put("recovery", b64(RabexVaultCrypto.seal(recovery, key, "RABEX-VAULT2-RECOVERY")));
            atomic(configFile, c.toString().getBytes(StandardCharsets.UTF_8));
            return PinHash.hex(recovery);
        } finally { RabexVaultCrypto.wipe(recovery); }
    }

    /** Drops the master key and the catalog. Not synchronized, so a lock never waits for a running job. */
    void lock() {
        byte[] k = master;
        master = null;
        index = null;
        epoch++;
        RabexVaultCrypto.wipe(k);
    }

    private byte[] key() throws IOException {
        byte[] k = master;
        if (k == null) throw new IOException("Vault locked");
        return k;
    }

    private void saveIndex() throws Exception {
        byte[] plain = index.toString().getBytes(StandardCharsets.UTF_8);
        byte[] key = null;
        try {
            long epochNow = epoch;
            key = key().clone();
            if (epoch != epochNow) throw new IOException("Vault locked");
            if (plain.length > MAX_CATALOG) throw new IOException("Catalog limit");
            atomic(indexFile, RabexVaultCrypto.seal(key, plain, "RABEX-VAULT2-CATALOG"));
        } finally { RabexVaultCrypto.wipe(plain); RabexVaultCrypto.wipe(key); }
    }

    private JSONArray entries() throws IOException {
        JSONObject i = index;
        if (i == null || master == null) throw new IOException("Vault locked");
        return i.optJSONArray("entries");
    }

    /** A copy of every catalog entry: id, name, parent, folder, mime, size, note. */
    synchronized JSONArray snapshot() throws Exception {
        return new JSONArray(entries().toString());
    }

    synchronized JSONObject entry(String id) throws Exception {
        JSONArray a = entries();
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
        throw new IOException("Item unavailable");
    }

    private File data(String id) { return new File(dir, id + ".rvf"); }

    static String checkName(String name) throws IOException {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty() || n.length() > MAX_NAME) throw new IOException("Name must be 1-180 characters");
        for (int i = 0; i < n.length(); i++) if (n.charAt(i) < 0x20 || n.charAt(i) == '/' || n.charAt(i) == '\\')
            throw new IOException("Invalid name");
        return n;
    }

    private void checkParent(String parent, String moving) throws Exception {
        for (String p = parent; !p.isEmpty(); p = entry(p).getString("parent")) {
            if (p.equals(moving)) throw new IOException("Invalid name");
            if (!entry(p).optBoolean("folder")) throw new IOException("Item unavailable");
        }
    }

    /**
     * Encrypts the stream into a new item under parent (a folder is an empty entry with no data).
     * The item's file is complete on disk before the catalog names it.
     */
    synchronized void add(String name, String mime, String parent, InputStream in, boolean folder) throws Exception {
        add(name, mime, parent, in, folder, false);
    }

    synchronized void addNote(String name, String parent, InputStream in) throws Exception {
        add(name, "text/plain", parent, in, false, true);
    }

    private void add(String name, String mime, String parent, InputStream in, boolean folder, boolean note) throws Exception {
        String n = checkName(name);
        String p = parent == null ? "" : parent;
        JSONArray a = entries();
        if (a.length() >= MAX_ENTRIES) throw new IOException("Vault limit: 500 entries");
        checkParent(p, null);
        String id = UUID.randomUUID().toString().replace("-", "");
        long size = 0;
        if (!folder) {
            File temp = new File(dir, id + ".part");
            long epochNow = epoch;
            try (FileOutputStream out = new FileOutputStream(temp)) {
                size = RabexVaultCrypto.encrypt(key(), id, in, out, () -> {
                    if (epoch != epochNow) throw new IOException("Vault locked");
                });
                out.getFD().sync();
                Vault450Zero.fits(this, size);
                if (!temp.renameTo(data(id))) throw new IOException("Could not store item");
            } finally { temp.delete(); }
        }
        String type = folder ? "" : mime == null || mime.trim().isEmpty() ? "application/octet-stream" : mime.trim().toLowerCase(Locale.ROOT);
        a.put(new JSONObject().put("id", id).put("name", n).put("parent", p).put("folder", folder)
                .put("mime", type).put("size", size).put("note", note).put("added", System.currentTimeMillis()));
        try { saveIndex(); }
        catch (Exception e) { a.remove(a.length() - 1); data(id).delete(); throw e; }
    }

    /** Whether an item counts as a note for encrypted backups. */
    static boolean backupNote(JSONObject o) { return o != null && o.optBoolean("note"); }

    synchronized void markTextAsNote(String id) throws Exception {
        JSONObject o = entry(id);
        o.put("note", true);
        try { saveIndex(); } catch (Exception e) { o.put("note", false); throw e; }
    }

    synchronized void renameMove(String id, String name, String parent) throws Exception {
        JSONObject o = entry(id);
        String n = checkName(name), p = parent == null ? "" : parent;
        checkParent(p, id);
        String oldName = o.getString("name"), oldParent = o.getString("parent");
        o.put("name", n).put("parent", p);
        try { saveIndex(); } catch (Exception e) { o.put("name", oldName).put("parent", oldParent); throw e; }
    }

    /** Removes an item and its data; a folder must be empty first. */
    synchronized void remove(String id) throws Exception {
        JSONArray a = entries();
        int at = -1;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getString("parent").equals(id)) throw new IOException("Folder is not empty. Move or delete its entries first.");
            if (o.getString("id").equals(id)) at = i;
        }
        if (at < 0) throw new IOException("Item unavailable");
        JSONObject gone = (JSONObject) a.remove(at);
        try { saveIndex(); } catch (Exception e) { a.put(gone); throw e; }
        data(id).delete();
    }

    /** Decrypts the whole item, authenticating every chunk and its size, without output. */
    void verify(String id) throws Exception {
        decrypt(id, new OutputStream() {
            @Override public void write(int b) {}
            @Override public void write(byte[] b, int o, int l) {}
        }, RabexVaultCrypto.MAX_FILE);
    }

    /** Decrypts an item of at most max bytes into out; returns its size. */
    long decrypt(String id, OutputStream out, long max) throws Exception {
        JSONObject o;
        byte[] key;
        long epochNow;
        synchronized (this) { o = entry(id); key = key().clone(); epochNow = epoch; }
        try {
            long size = o.getLong("size");
            if (o.optBoolean("folder") || size > max) throw new IOException("Item unavailable");
            long n;
            try (InputStream in = new FileInputStream(data(id))) {
                n = RabexVaultCrypto.decrypt(key, id, in, out, size, () -> {
                    if (epoch != epochNow) throw new IOException("Vault locked");
                });
            }
            if (n != size) throw new IOException("Item size differs");
            return n;
        } finally { RabexVaultCrypto.wipe(key); }
    }

    /** The item's plain bytes for preview, refused when it holds more than max. */
    byte[] preview(String id, int max) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        decrypt(id, b, max);
        return b.toByteArray();
    }

    /** Turns off "bio" or "phoneRecovery" and forgets its Keystore key. */
    synchronized void disable(String what) throws Exception {
        JSONObject c = config();
        c.remove(what);
        atomic(configFile, c.toString().getBytes(StandardCharsets.UTF_8));
        KeyStore ks = keystore();
        ks.deleteEntry("bio".equals(what) ? BIO_ALIAS : PHONE_ALIAS);
    }

    private static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /**
     * The phone-lock recovery key: usable for 30 seconds after the phone's screen lock is passed.
     * With create, a missing key is made; otherwise a missing key throws.
     */
    synchronized SecretKey recoveryDeviceKey(boolean create) throws Exception {
        KeyStore ks = keystore();
        if (!ks.containsAlias(PHONE_ALIAS)) {
            if (!create) throw new GeneralSecurityException("Phone-lock recovery key unavailable");
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(PHONE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(30, KeyProperties.AUTH_DEVICE_CREDENTIAL)
                    .build());
            gen.generateKey();
        }
        return (SecretKey) ks.getKey(PHONE_ALIAS, null);
    }

    /** Wraps the master under the phone-lock key; runs right after the screen lock was passed. */
    synchronized void enablePhoneRecovery() throws Exception {
        byte[] key = key();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, recoveryDeviceKey(false));
        c.updateAAD("RABEX-VAULT2-PHONE".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = c.doFinal(key);
        JSONObject cfg = config();
        cfg.put("phoneRecovery", new JSONObject().put("iv", b64(c.getIV())).put("data", b64(sealed)));
        atomic(configFile, cfg.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Unlocks through the phone-lock key; runs right after the screen lock was passed. */
    synchronized void unlockPhoneRecovery() throws Exception {
        lock();
        JSONObject p = config().getJSONObject("phoneRecovery");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, recoveryDeviceKey(false), new GCMParameterSpec(128, unb64(p.getString("iv"))));
        c.updateAAD("RABEX-VAULT2-PHONE".getBytes(StandardCharsets.UTF_8));
        open(c.doFinal(unb64(p.getString("data"))));
    }

    /**
     * The cipher a biometric prompt authorizes: for enabling, a new encrypting cipher on a fresh
     * biometric-bound key; for unlocking, the decrypting cipher of the stored wrap.
     */
    synchronized Cipher biometric(boolean enable) throws Exception {
        KeyStore ks = keystore();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        if (enable) {
            ks.deleteEntry(BIO_ALIAS);
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(BIO_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            c.init(Cipher.ENCRYPT_MODE, gen.generateKey());
        } else {
            JSONObject b = config().getJSONObject("bio");
            c.init(Cipher.DECRYPT_MODE, (SecretKey) ks.getKey(BIO_ALIAS, null), new GCMParameterSpec(128, unb64(b.getString("iv"))));
        }
        return c;
    }

    /** Wraps the master with the cipher the biometric prompt authorized. */
    synchronized void enableBio(Cipher c) throws Exception {
        byte[] key = key();
        c.updateAAD("RABEX-VAULT2-BIO".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = c.doFinal(key);
        JSONObject cfg = config();
        cfg.put("bio", new JSONObject().put("iv", b64(c.getIV())).put("data", b64(sealed)));
        atomic(configFile, cfg.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Unlocks with the authorized cipher, only if the vault did not lock or unlock since the prompt began. */
    synchronized void unlockBio(Cipher c, long generation) throws Exception {
        if (generation != epoch) throw new IOException("Authentication expired");
        c.updateAAD("RABEX-VAULT2-BIO".getBytes(StandardCharsets.UTF_8));
        open(c.doFinal(unb64(config().getJSONObject("bio").getString("data"))));
    }

    /** Opens one note of the old vault, sealed by its Keystore key: { "title", "data": base64 of IV and ciphertext }. */
    byte[] legacyDecrypt(JSONObject note) throws Exception {
        byte[] sealed = unb64(note.getString("data"));
        if (sealed.length < 28) throw new GeneralSecurityException("Invalid old note");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, (SecretKey) keystore().getKey(LEGACY_ALIAS, null),
                new GCMParameterSpec(128, sealed, 0, 12));
        return c.doFinal(sealed, 12, sealed.length - 12);
    }

    interface Legacy { byte[] open(JSONObject note) throws Exception; }

    /**
     * Copies the old vault's notes in as notes. Each source is remembered by the SHA-256 of its
     * text, so a retry after a failure resumes without copying one twice; the old notes are left as
     * they are.
     */
    synchronized void migrateLegacy(JSONArray old, Legacy opener) throws Exception {
        JSONArray done = index == null ? null : index.optJSONArray("legacy");
        if (done == null) { entries(); done = new JSONArray(); index.put("legacy", done); }
        for (int i = 0; old != null && i < old.length(); i++) {
            JSONObject note = old.getJSONObject(i);
            String print = PinHash.hex(MessageDigest.getInstance("SHA-256").digest(note.toString().getBytes(StandardCharsets.UTF_8)));
            boolean seen = false;
            for (int j = 0; j < done.length(); j++) seen |= print.equals(done.getString(j));
            if (seen) continue;
            byte[] plain = opener.open(note);
            try {
                String title = note.optString("title").replaceAll("[\\x00-\\x1F/\\\\]", " ").trim();
                add(title.isEmpty() ? "Old note" : title.length() > MAX_NAME ? title.substring(0, MAX_NAME) : title,
                        "text/plain", "", new java.io.ByteArrayInputStream(plain), false, true);
            } finally { RabexVaultCrypto.wipe(plain); }
            done.put(print);
            saveIndex();
        }
        index.put("legacyMigrated", true);
        saveIndex();
    }

    /** Replaces the file's contents as a whole; on failure the old contents stay. */
    static void atomic(AtomicFile file, byte[] data) throws IOException {
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(data);
            file.finishWrite(out);
        } catch (IOException e) {
            if (out != null) file.failWrite(out);
            throw e;
        }
    }

    private static byte[] read(AtomicFile file, int limit) throws IOException {
        try (InputStream in = file.openRead()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                if (b.size() + n > limit) throw new IOException("Catalog limit");
                b.write(buf, 0, n);
            }
            return b.toByteArray();
        }
    }

    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }

    private static byte[] unb64(String s) { return Base64.decode(s, Base64.NO_WRAP); }
}
