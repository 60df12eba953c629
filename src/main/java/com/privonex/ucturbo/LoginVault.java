/*
 * Keeps the saved logins as JSON in memory while unlocked, and on disk as one file sealed under a
 * 32-byte data key that an AndroidKeyStore AES-GCM key wraps. The calls go in order: prepareKey
 * before the authentication prompt, unlock right after it, then the readers and editors, which all
 * throw "Vault locked" until unlock succeeds. Each change copies the state into a draft, edits the
 * draft and commits it; commit writes the whole file and puts the old state back if the write
 * fails. lock and reset zero the data key, and every entry point synchronizes on the vault.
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
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved logins, sealed under a random data key that a Keystore key wraps; that key works only
 * for 30 seconds after the phone's fingerprint or screen lock was passed. File layout: the 60-byte
 * wrapped key (12-byte IV and the sealed key), then LoginCipher's record of the JSON state. Each
 * change rewrites the file whole.
 */
final class LoginVault {
    /**
     * Keystore alias of the wrapping key; reset deletes it, and prepareKey will not make a new one
     * while a vault file exists.
     */
    static final String ALIAS = "rabex-login-wrap-v1";
    /**
     * One limit used three ways: the bytes unlock reads from the file, the plaintext write will
     * seal (less 128 bytes of room) and the characters csvBytes builds.
     */
    static final int MAX = 8 * 1024 * 1024;
    final AtomicFile file;
    /**
     * Volatile so the flag can be read without the lock; readers also need state to be non-null.
     */
    volatile boolean unlocked;
    /**
     * key is the 32-byte data key; wrapped is the 60 bytes written unchanged at the front of every
     * file version; both are null while locked.
     */
    private byte[] key, wrapped;
    private JSONObject state;

    LoginVault(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "rabex-logins-v1.enc"));
    }

    /**
     * Also counts a leftover backup file beside the base file, so a vault caught mid-write still
     * counts as existing.
     */
    boolean exists() {
        return file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists();
    }

    private static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore must be loaded, with a null parameter, before aliases or keys can be
        // read.
        ks.load(null);
        return ks;
    }

    /** Makes the Keystore key before the prompt, so the authentication that follows covers it. */
    void prepareKey() throws Exception {
        KeyStore ks = keystore();
        // An existing key is kept, because a new key would replace the one that wrapped the file's
        // data key.
        if (ks.containsAlias(ALIAS)) return;
        // A new Keystore key could never open an existing file.
        if (exists()) throw new GeneralSecurityException("Password key unavailable; data kept");
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key needs a user authentication no older than 30 seconds, by strong biometric or
        // device credential, so unlock must run inside that window.
        gen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(30, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL)
                .build());
        gen.generateKey();
    }

    /** Opens the file, or starts an empty vault when there is none; runs right after phone authentication. */
    synchronized void unlock() throws Exception {
        // Locks first, so a failure at any later step leaves the vault locked with nothing from an
        // earlier session.
        lock();
        SecretKey wrapper = (SecretKey) keystore().getKey(ALIAS, null);
        if (wrapper == null) throw new GeneralSecurityException("Password key unavailable");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        if (exists()) {
            byte[] bytes;
            try (InputStream in = file.openRead()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    // Checked before each chunk is appended, so the buffer never grows past 8 MiB
                    // even for a much larger file.
                    if (b.size() + n > MAX) throw new IOException("Password file too large");
                    b.write(buf, 0, n);
                }
                bytes = b.toByteArray();
            }
            // 89 bytes is the smallest valid file: 60 for the wrapped key, then 1 version byte, a
            // 12-byte nonce and a 16-byte tag around an empty plaintext.
            if (bytes.length < 89) throw new IOException("Invalid password file");
            byte[] w = Arrays.copyOf(bytes, 60);
            // The first 12 of the 60 bytes are the IV; the other 48 are the 32-byte data key plus
            // its 16-byte GCM tag.
            c.init(Cipher.DECRYPT_MODE, wrapper, new GCMParameterSpec(128, w, 0, 12));
            c.updateAAD(LoginCipher.AAD);
            byte[] k = c.doFinal(w, 12, 48);
            // Throws on a wrong version, a short record or any changed byte, before the vault's
            // fields are touched.
            byte[] plain = LoginCipher.decrypt(k, Arrays.copyOfRange(bytes, 60, bytes.length));
            try {
                JSONObject s = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                if (s.optInt("schema") != 1 || s.optJSONArray("records") == null) throw new IOException("Invalid password file");
                // The fields are set only after the schema check passes, so a bad file never
                // leaves a half-opened vault.
                key = k; wrapped = w; state = s;
            } finally { Arrays.fill(plain, (byte) 0); }
        } else {
            byte[] k = new byte[32];
            new SecureRandom().nextBytes(k);
            // No IV is passed, so the cipher makes one; the checks below make sure it fits the
            // 12-plus-48 layout unlock reads back.
            c.init(Cipher.ENCRYPT_MODE, wrapper);
            c.updateAAD(LoginCipher.AAD);
            byte[] sealed = c.doFinal(k), iv = c.getIV();
            if (iv.length != 12 || sealed.length != 48) throw new IOException("Invalid wrapped key");
            wrapped = new byte[60];
            System.arraycopy(iv, 0, wrapped, 0, 12);
            System.arraycopy(sealed, 0, wrapped, 12, 48);
            key = k;
            state = new JSONObject().put("schema", 1).put("records", new JSONArray()).put("never", new JSONArray());
            // write refuses to run while unlocked is false, so the flag is raised before the first
            // save of the empty vault.
            unlocked = true;
            write();
        }
        unlocked = true;
    }

    /** Takes over what a staged vault unlocked; the staged one keeps its own copies to wipe. */
    synchronized void adopt(LoginVault staged) throws Exception {
        // Locks this vault, then the staged one; the clones and the JSON round trip mean a later
        // lock of either vault never wipes the other's data.
        synchronized (staged) {
            if (!staged.unlocked) throw new IOException("Vault locked");
            lock();
            key = staged.key.clone();
            wrapped = staged.wrapped.clone();
            state = new JSONObject(staged.state.toString());
            unlocked = true;
        }
    }

    /**
     * Zeroes the key array in place before dropping it; adopt's copies are separate arrays and
     * survive this.
     */
    synchronized void lock() {
        unlocked = false;
        if (key != null) Arrays.fill(key, (byte) 0);
        key = null; wrapped = null; state = null;
    }

    /**
     * Every reader and editor goes through here, and this is where the locked check happens.
     */
    private JSONArray list() throws IOException {
        if (!unlocked || state == null) throw new IOException("Vault locked");
        return state.optJSONArray("records");
    }

    private void write() throws Exception {
        if (!unlocked || key == null) throw new GeneralSecurityException("Vault locked");
        byte[] plain = state.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream out = null;
        try {
            // Sealing adds 29 bytes and the wrapped key adds 60, so plaintext under MAX - 128
            // keeps the file under MAX, which unlock accepts.
            if (plain.length > MAX - 128) throw new IOException("Password vault limit");
            byte[] sealed = LoginCipher.encrypt(key, plain);
            // The file is replaced whole; failWrite throws the partial output away and leaves the
            // last complete version in place.
            out = file.startWrite();
            out.write(wrapped);
            out.write(sealed);
            file.finishWrite(out);
        } catch (Exception e) {
            if (out != null) file.failWrite(out);
            throw e;
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    /** Every login with its password: id, origin, url, username, password, note. */
    synchronized JSONArray records() throws Exception { return new JSONArray(list().toString()); }

    /** Every login without its password or note, for lists. */
    synchronized JSONArray metadata() throws Exception {
        // records already returns a deep copy, so removing fields here never touches the saved
        // state.
        JSONArray all = records();
        for (int i = 0; i < all.length(); i++) { all.getJSONObject(i).remove("password"); all.getJSONObject(i).remove("note"); }
        return all;
    }

    synchronized JSONObject get(String id) throws Exception {
        JSONArray a = list();
        // Hands back a copy; find below returns the live object for internal use.
        for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).optString("id"))) return new JSONObject(a.getJSONObject(i).toString());
        throw new IOException("Login not found");
    }

    private JSONObject find(String id) throws Exception {
        JSONArray a = list();
        for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).optString("id"))) return a.getJSONObject(i);
        throw new IOException("Login not found");
    }

    private JSONArray commit(JSONObject next) throws Exception {
        // Swaps in the new state, then writes; if the write fails the old state comes back, so
        // memory never runs ahead of the file.
        JSONObject old = state;
        state = next;
        try { write(); } catch (Exception e) { state = old; throw e; }
        return state.getJSONArray("records");
    }

    /**
     * list() is called only for its locked check; the copy lets editors change the draft without
     * touching state until commit.
     */
    private JSONObject draft() throws Exception { list(); return new JSONObject(state.toString()); }

    private static JSONObject record(String url, String origin, String user, String password, String note) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("origin", origin).put("url", url)
                .put("username", user).put("password", password).put("note", note).put("created", now).put("updated", now);
    }

    /** Saves a login offered by a page on origin: a new one, or a new password for targetId. */
    synchronized void save(String origin, String user, String password, String targetId) throws Exception {
        if (LoginOrigin.https(origin).isEmpty() || password.isEmpty()) throw new IOException("Invalid login");
        JSONObject next = draft();
        JSONArray a = next.getJSONArray("records");
        // A login saved from a page stores the offered origin as its url as well.
        if (targetId == null) a.put(record(origin, LoginOrigin.https(origin), user, password, ""));
        else {
            JSONObject r = null;
            for (int i = 0; i < a.length(); i++) if (targetId.equals(a.getJSONObject(i).optString("id"))) r = a.getJSONObject(i);
            // The target must be saved under an origin that LoginOrigin.same matches with the
            // offering page; otherwise it is reported as not found.
            if (r == null || !LoginOrigin.same(r.optString("origin"), origin)) throw new IOException("Login not found");
            r.put("username", user).put("password", password).put("updated", System.currentTimeMillis());
        }
        commit(next);
    }

    /** Adds (id null) or edits a login; its origin is the exact HTTPS origin of url. */
    synchronized void edit(String id, String url, String user, String password, String note) throws Exception {
        String origin = LoginOrigin.https(url);
        if (origin.isEmpty() || password.isEmpty()) throw new IOException("Invalid login");
        JSONObject next = draft();
        JSONArray a = next.getJSONArray("records");
        if (id == null) a.put(record(url, origin, user, password, note));
        else {
            // Checks against the live state that id exists, so an unknown id throws instead of
            // quietly changing nothing.
            find(id);
            for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).optString("id")))
                a.getJSONObject(i).put("url", url).put("origin", origin).put("username", user)
                        .put("password", password).put("note", note).put("updated", System.currentTimeMillis());
        }
        commit(next);
    }

    synchronized void delete(String id) throws Exception {
        find(id);
        JSONObject next = draft();
        JSONArray a = next.getJSONArray("records"), kept = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (!id.equals(a.getJSONObject(i).optString("id"))) kept.put(a.getJSONObject(i));
        // A new array holds every record but the deleted one, instead of removing entries while
        // looping.
        next.put("records", kept);
        commit(next);
    }

    /** Whether saving was turned off for this origin. */
    synchronized boolean never(String origin) throws Exception {
        list();
        JSONArray n = state.optJSONArray("never");
        // Exact string comparison of stored origins.
        for (int i = 0; n != null && i < n.length(); i++) if (n.getString(i).equals(origin)) return true;
        return false;
    }

    synchronized void neverSite(String origin) throws Exception {
        // An origin already listed is not added a second time and no write happens.
        if (never(origin)) return;
        JSONObject next = draft();
        JSONArray n = next.optJSONArray("never");
        if (n == null) next.put("never", n = new JSONArray());
        n.put(origin);
        commit(next);
    }

    /** How many logins share their password with another login. */
    synchronized int reusedCount() throws Exception {
        JSONArray a = list();
        Map<String, Integer> uses = new HashMap<>();
        // Counts logins, not groups: passwords a, a, b, a, c give a count of 3 for a, so the
        // result is 3. Empty passwords are grouped too.
        for (int i = 0; i < a.length(); i++) uses.merge(a.getJSONObject(i).optString("password"), 1, Integer::sum);
        int n = 0;
        for (int c : uses.values()) if (c > 1) n += c;
        return n;
    }

    /**
     * Adds CSV rows; returns { added, exact duplicates, conflicts }. A row whose origin and username
     * are saved with another password is a conflict: kept as saved, or replaced when overwrite.
     */
    synchronized int[] importRows(List<LoginCsv.Row> rows, boolean overwrite) throws Exception {
        JSONObject next = draft();
        JSONArray a = next.getJSONArray("records");
        int[] r = new int[3];
        for (LoginCsv.Row row : rows) {
            JSONObject same = null;
            // Rows added earlier in this same import are in a, so a repeated CSV row counts as a
            // duplicate or a conflict; when several records match, the last one wins.
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (row.origin.equals(o.optString("origin")) && row.username.equals(o.optString("username"))) same = o;
            }
            if (same == null) { a.put(record(row.url, row.origin, row.username, row.password, row.note)); r[0]++; }
            else if (row.password.equals(same.optString("password"))) r[1]++;
            else {
                r[2]++;
                if (overwrite) same.put("password", row.password).put("updated", System.currentTimeMillis());
            }
        }
        // One commit for the whole import: if the write fails, no row is kept.
        commit(next);
        return r;
    }

    /** Chrome's CSV of every login, plaintext; IllegalStateException when it would pass 8 MiB. */
    synchronized byte[] csvBytes() throws Exception {
        JSONArray a = list();
        StringBuilder b = new StringBuilder("name,url,username,password,note\n");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            // The name column is the origin's host; the url falls back to the origin when none is
            // stored.
            String host = android.net.Uri.parse(o.optString("origin")).getHost();
            b.append(LoginCsv.quote(host)).append(',').append(LoginCsv.quote(o.optString("url", o.optString("origin"))))
                    .append(',').append(LoginCsv.quote(o.optString("username"))).append(',')
                    .append(LoginCsv.quote(o.optString("password"))).append(',').append(LoginCsv.quote(o.optString("note"))).append('\n');
            // The limit counts UTF-16 characters as it builds, not the UTF-8 bytes returned.
            if (b.length() > MAX) throw new IllegalStateException("CSV too large");
        }
        byte[] out = b.toString().getBytes(StandardCharsets.UTF_8);
        b.setLength(0);
        return out;
    }

    /** Deletes every saved login and the Keystore key. */
    synchronized void reset() throws Exception {
        lock();
        // Locks, deletes the file and then the Keystore key; exists() afterwards confirms that
        // neither the base file nor the backup remains.
        file.delete();
        KeyStore ks = keystore();
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        if (exists()) throw new IOException("Could not reset");
    }
}
