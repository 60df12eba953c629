package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Private Space's own key, crash-safe encryption of old plain files, and the Vault's failed-unlock cooldown. */
@RunWith(RobolectricTestRunner.class)
public class PrivateSpaceTest {
    MainActivity a;

    @Before public void start() {
        PhoneKeystore.install();
        PrivateFileCipher.wipe();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static byte[] bytes(int n, int seed) { byte[] b = new byte[n]; new Random(seed).nextBytes(b); return b; }

    @Test public void importedFileIsEncryptedUnderTheSpaceKeyAndVerified() throws Exception {
        byte[] plain = bytes(200_000, 1);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long[] size = new long[1];
        File f = PrivateFileCipher.writeNew(a, new ByteArrayInputStream(plain), a.privDir(), "holiday.jpg",
                PrivateFileCrypto.MAX, new LocalFileGuard.ImportControl(), md, size);
        byte[] sha = md.digest();
        assertEquals(plain.length, size[0]);
        assertTrue(f.getName().matches("[0-9a-f]{32}-holiday\\.jpg\\.rpf"));
        assertTrue(PrivateFileCipher.isEncFile(f));
        PrivateFileCipher.verify(a, f, plain.length, sha);
        // The key survives a restart: the master comes back from its sealed record.
        PrivateFileCipher.wipe();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(plain.length, PrivateFileCipher.decryptTo(a, f, out, null));
        assertArrayEquals(plain, out.toByteArray());
        try { PrivateFileCipher.verify(a, f, plain.length, new byte[32]); fail(); } catch (Exception expected) {}
    }

    static final class Crash extends Error {}

    /** A crash (the process dying) at each step of migrating leaves a state the next run finishes. */
    @Test public void oldPlainFilesAreEncryptedCrashSafely() throws Exception {
        byte[] key = PrivateFileCipher.master(a);
        File dir = a.privDir(), journal = new File(a.getNoBackupFilesDir(), "private-migrate-journal.txt");
        for (String step : new String[]{"after-stage-written", "before-rename", "after-rename", "before-delete-plain", null}) {
            for (File f : dir.listFiles()) f.delete();
            byte[] plain = bytes(90_000, step == null ? 7 : step.length());
            File old = new File(dir, "note.pdf");
            Files.write(old.toPath(), plain);
            PrivateHide.Entry e = new PrivateHide.Entry();
            e.privateName = "note.pdf"; e.displayName = "note.pdf";
            PrivateHide.put(a, e);
            if (step != null) try {
                PrivateMigrate.runIn(dir, journal, key, new PrivateMigrate.Host() {
                    public boolean stop() { return false; }
                    public boolean rename(File from, File to) { return from.renameTo(to); }
                    public void renamed(String p, String r) {}
                    public void checkpoint(String at, String p) { if (at.equals(step)) throw new Crash(); }
                });
                fail("no crash at " + step);
            } catch (Crash died) {}
            // A torn stage from a crash mid-write is dropped while the plaintext is kept.
            if ("after-stage-written".equals(step)) Files.write(new File(dir, "note.pdf.migrating").toPath(), Arrays.copyOf(plain, 100));
            assertTrue(step, old.exists() || new File(dir, "note.pdf.rpf").exists());

            PrivateMigrate.start(a);
            long until = System.currentTimeMillis() + 20_000;
            while ((old.exists() || PrivateHide.find(a, "note.pdf.rpf") == null) && System.currentTimeMillis() < until) Thread.sleep(20);
            assertFalse(step, old.exists());
            assertEquals(step, 1, dir.listFiles().length);
            File rpf = new File(dir, "note.pdf.rpf");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrivateFileCipher.decryptTo(a, rpf, out, null);
            assertArrayEquals(step, plain, out.toByteArray());
            assertNotNull(step, PrivateHide.find(a, "note.pdf.rpf"));
            assertEquals(step, null, PrivateHide.find(a, "note.pdf"));
            assertTrue(step, PrivateMigrate.journalEntries(journal).isEmpty());
            Thread.sleep(50);
        }
    }

    @Test public void vaultFailedUnlockCooldown() throws Exception {
        RabexVaultStore s = new RabexVaultStore(a);
        s.create("112233".toCharArray());
        RabexVaultRate rate = new RabexVaultRate(s.dir);
        for (int i = 0; i < 4; i++) rate.failed();
        assertEquals(0, rate.remaining());
        rate.failed();
        long wait = new RabexVaultRate(s.dir).remaining();
        assertTrue(wait > 29_000 && wait <= 30_000);
        rate.failed();
        assertTrue(new RabexVaultRate(s.dir).remaining() > 59_000);
        rate.success();
        assertEquals(0, new RabexVaultRate(s.dir).remaining());
        try (FileOutputStream out = new FileOutputStream(new File(s.dir, "retry.state"))) { out.write(1); }
        RabexVaultRate damaged = new RabexVaultRate(s.dir);
        assertEquals(5, damaged.failures);
        assertTrue(damaged.remaining() > 0);
    }
}
