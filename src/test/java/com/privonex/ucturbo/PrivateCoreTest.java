package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Private Space files, restore to the Gallery, Rabex Vault's PIN and the password store, on the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class PrivateCoreTest {
    MainActivity a;

    @Before public void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    static byte[] sha(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }

    /** Encrypts plain into Private Space as writeNew names it: id-name.rpf. */
    File rpf(byte[] key, String id, byte[] plain) throws Exception {
        File f = new File(a.privDir(), id + "-photo.jpg" + ".rpf");
        try (FileOutputStream out = new FileOutputStream(f)) {
            assertEquals(plain.length, PrivateFileCrypto.encrypt(key, id, new ByteArrayInputStream(plain), out, null, () -> {}, PrivateFileCrypto.MAX));
        }
        return f;
    }

    @Test public void fileEncryptedIntoRpfAndReadBack() throws Exception {
        byte[] key = bytes(32, 1), plain = bytes(150_000, 2);
        File f = rpf(key, "0123abcd", plain);
        assertTrue(f.getParentFile().equals(a.privDir()));
        assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(new String(plain, 0, 64, "ISO-8859-1")));
        assertEquals(plain.length, PrivateOriginal.rpfPlainSize(f.length(), PrivateFileCrypto.CHUNK));
        try (PrivateRpfReader r = new PrivateRpfReader(f, key, "0123abcd")) {
            byte[] part = new byte[10];
            assertEquals(10, r.readAt(70_000, part, 0, 10));
            for (int i = 0; i < 10; i++) assertEquals(plain[70_000 + i], part[i]);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            Ps450Restore.pump(r.stream(), all, null);
            assertArrayEquals(plain, all.toByteArray());
        }
        try { new PrivateRpfReader(f, key, "another-id"); fail("read under another file's id"); } catch (Exception expected) {}
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.seek(100); raf.write(raf.read() ^ 1); }
        try (PrivateRpfReader r = new PrivateRpfReader(f, key, "0123abcd")) {
            r.readAt(0, new byte[8], 0, 8);
            fail("changed chunk was read");
        } catch (Exception expected) {}
    }

    /** A stand-in for the phone's media index: rows with their values and one file each. */
    public static final class Media extends ContentProvider {
        static final Map<Long, ContentValues> ROWS = new HashMap<>();
        static File dir;
        static long next;
        @Override public boolean onCreate() { return true; }
        static File file(Uri u) { return new File(dir, u.getLastPathSegment()); }
        @Override public Uri insert(Uri uri, ContentValues v) {
            long id = ++next;
            ROWS.put(id, new ContentValues(v));
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            if (!ROWS.containsKey(ContentUris.parseId(uri))) throw new java.io.FileNotFoundException();
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] args, String order) {
            ContentValues v = ROWS.get(ContentUris.parseId(uri));
            MatrixCursor c = new MatrixCursor(p);
            if (v == null) return c;
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) row[i] = p[i].equals(MediaStore.MediaColumns.SIZE) ? (Object) file(uri).length() : v.get(p[i]);
            c.addRow(row);
            return c;
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] args) {
            ContentValues row = ROWS.get(ContentUris.parseId(uri));
            if (row == null) return 0;
            row.putAll(v);
            return 1;
        }
        @Override public int delete(Uri uri, String s, String[] args) {
            file(uri).delete();
            return ROWS.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test public void restoreToGalleryIsProvenBySha256() throws Exception {
        Media.dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        byte[] key = bytes(32, 3), plain = bytes(100_000, 4);
        File f = rpf(key, "feed0001", plain);
        RestoreFlow438.Plain decrypt = (out, md) -> {
            try (InputStream in = new FileInputStream(f)) { return PrivateFileCrypto.decrypt(key, "feed0001", in, out, md, () -> {}); }
        };

        String[] place = Ps450Restore.legacyPlace("images", "DCIM/Camera/");
        assertEquals("DCIM/Camera/", place[1]);
        Uri row = a.restoreInsert438("images", place[1], "photo.jpg", "image/jpeg", MainActivity.restoreExtMime438("photo.jpg"));
        assertEquals("image/jpeg", Media.ROWS.get(ContentUris.parseId(row)).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(1, a.restoreStore438(row).pendingState());
        RestoreFlow438.Result r = RestoreFlow438.run(a.restoreStore438(row), decrypt, sha(plain), null, true);
        assertTrue(r.error, r.proven && r.sameDescriptorProof && r.published);
        assertArrayEquals(sha(plain), sha(Files.readAllBytes(Media.file(row).toPath())));
        assertEquals(0, a.restoreStore438(row).pendingState());

        // A private copy whose bytes do not give the recorded hash is never published, and its row goes.
        Uri bad = a.restoreInsert438("images", GalleryCopies.defaultPath("images") + "RABEX/", "b.jpg", "image/jpeg", null);
        RestoreFlow438.Result no = RestoreFlow438.run(a.restoreStore438(bad), decrypt, sha(new byte[]{1}), null, true);
        assertFalse(no.published);
        assertEquals(RestoreFlow438.STEP_INTEGRITY, no.step);
        assertEquals(Ps450Restore.I, Ps450Restore.codeFor(no.step, no.error));
        assertTrue(no.discarded);
        assertNull(Media.ROWS.get(ContentUris.parseId(bad)));

        // Android blanking location bytes in the Gallery copy still matches; any other change does not.
        byte[] blanked = plain.clone();
        for (int i = 200; i < 260; i++) blanked[i] = 0;
        GalleryCopies.RedactedMatch m = new GalleryCopies.RedactedMatch(new ByteArrayInputStream(blanked), GalleryCopies.cap(plain.length));
        m.write(plain);
        assertTrue(m.matched());
        blanked[300] ^= 1;
        try { new GalleryCopies.RedactedMatch(new ByteArrayInputStream(blanked), 1000).write(plain); fail(); }
        catch (GalleryCopies.Mismatch expected) {}
    }

    @Test public void vaultPinSetUnlockWrongPinAndRecoveryKey() throws Exception {
        RabexVaultStore s = new RabexVaultStore(a);
        assertFalse(s.exists());
        String recovery = s.create("123456".toCharArray());
        assertTrue(recovery.matches("[0-9a-f]{64}"));
        s.addNote("Bank", "", new ByteArrayInputStream("pin 4711".getBytes("UTF-8")));
        s.add("Trips", "", "", new ByteArrayInputStream(new byte[0]), true);
        String folder = s.snapshot().getJSONObject(1).getString("id");
        s.add("ticket.pdf", "application/pdf", folder, new ByteArrayInputStream(bytes(70_000, 5)), false);
        s.lock();
        assertFalse(s.unlocked());
        assertFalse(new String(Files.readAllBytes(new File(s.dir, "catalog.enc").toPath()), "ISO-8859-1").contains("Bank"));

        RabexVaultStore again = new RabexVaultStore(a);
        try { again.unlock("654321".toCharArray()); fail("wrong PIN unlocked"); } catch (Exception expected) {}
        assertFalse(again.unlocked());
        again.unlock("123456".toCharArray());
        JSONArray items = again.snapshot();
        assertEquals(3, items.length());
        String note = items.getJSONObject(0).getString("id");
        assertTrue(RabexVaultStore.backupNote(items.getJSONObject(0)));
        assertEquals("pin 4711", new String(again.preview(note, 1000), "UTF-8"));
        try { again.remove(folder); fail(); } catch (Exception e) { assertEquals("Folder is not empty. Move or delete its entries first.", e.getMessage()); }

        // The offline key, typed in its groups of eight, unlocks and lets a new PIN be set; the old PIN stops working.
        again.lock();
        try { again.recover("12-34".toCharArray()); fail(); } catch (Exception e) { assertEquals("Recovery key must contain 64 hexadecimal characters", e.getMessage()); }
        again.recover(recovery.replaceAll("(.{8})(?!$)", "$1-").toCharArray());
        again.changePin("24681357".toCharArray());
        again.lock();
        try { again.unlock("123456".toCharArray()); fail("old PIN still works"); } catch (Exception expected) {}
        again.unlock("24681357".toCharArray());
        String fresh = again.rotateRecovery();
        again.lock();
        try { again.recover(recovery.toCharArray()); fail("replaced recovery key still works"); } catch (Exception expected) {}
        again.recover(fresh.toCharArray());
        assertEquals(3, again.snapshot().length());
    }

    @Test public void loginSavedAndFilledOnlyOnItsExactHttpsOrigin() throws Exception {
        HostKeyStore.install();
        LoginVault v = new LoginVault(a);
        v.prepareKey();
        v.unlock();
        v.save("https://example.com", "ann", "s3cret!", null);
        v.lock();
        assertFalse(v.unlocked);
        LoginVault staged = new LoginVault(a);
        staged.unlock();
        v.adopt(staged);
        staged.lock();
        String origin = v.records().getJSONObject(0).getString("origin");
        assertEquals("https://example.com", origin);
        assertEquals("s3cret!", v.records().getJSONObject(0).getString("password"));
        assertFalse(v.metadata().getJSONObject(0).has("password"));
        for (String page : new String[]{"https://example.com/login?next=1", "https://EXAMPLE.com:443/"})
            assertTrue(page, LoginOrigin.same(origin, page));
        for (String page : new String[]{"http://example.com/login", "https://www.example.com/", "https://example.com:8443/", "https://ann@example.com/"})
            assertFalse(page, LoginOrigin.same(origin, page));

        // The phone authentication's lease: only its own token, in front and within its window, goes on.
        long[] clock = {1000};
        LoginAttempt lease = new LoginAttempt(() -> clock[0]);
        long t = lease.begin(false);
        lease.pause();
        assertTrue(lease.pending());
        assertFalse(lease.success(t + 1));
        assertTrue(lease.success(t));
        lease.resume(false);
        clock[0] += 31_000;
        assertFalse(lease.startWorker(t));
    }

    @Test public void passwordsCsvImportAndExport() throws Exception {
        HostKeyStore.install();
        LoginVault v = new LoginVault(a);
        v.prepareKey();
        v.unlock();
        LoginCsv.Result r = LoginCsv.parse(new StringReader("name,url,username,password,note\r\n"
                + "ex,https://example.com/login,ann,\"pa,ss\"\"1\",\"two\nlines\"\n"
                + "old,http://plain.example/,bob,pw,\n"
                + "nopass,https://shop.example/,carl,,\n"
                + "shop,https://shop.example/,carl,Xy9!Xy9!Xy9!,"));
        assertEquals(2, r.rows.size());
        assertEquals(2, r.skipped);
        assertEquals("pa,ss\"1", r.rows.get(0).password);
        assertEquals("two\nlines", r.rows.get(0).note);
        assertArrayEquals(new int[]{2, 0, 0}, v.importRows(r.rows, false));

        LoginCsv.Result back = LoginCsv.parse(new StringReader(new String(v.csvBytes(), "UTF-8")));
        assertEquals(2, back.rows.size());
        assertArrayEquals(new int[]{0, 2, 0}, v.importRows(back.rows, false));
        back.rows.set(1, new LoginCsv.Row("https://shop.example/", "https://shop.example", "carl", "changed", ""));
        assertArrayEquals(new int[]{0, 1, 1}, v.importRows(back.rows, false));
        assertEquals(2, v.records().length());
        String generated = PasswordTools.generate();
        assertEquals(20, generated.length());
        assertEquals("Strength: very strong", PasswordTools.strength(generated));
        v.reset();
        assertFalse(v.exists());
    }
}
