/*
 * Runs a full restore on this phone using content it makes itself: a JPEG drawn in memory, and 3
 * MiB of seeded random bytes treated as video. Each item is locked with PrivateFileCipher in the
 * app's no-backup folder. From API 29 it is restored through RestoreFlow438 into a new MediaStore
 * row; below API 29 it is decrypted into a public folder and then scanned. Each step appends a ✓
 * or ✗ line with its step code to one shared report, which run() shows when every check has
 * finished. The finally blocks delete the Gallery row or file and the locked copy whether the
 * steps passed or not.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Restore self-test on this phone with a generated photo and video; the user's private files are untouched. */
final class Ps450SelfTest {

    private Ps450SelfTest() {}

    /**
     * Work runs on a new thread behind a dialog the user cannot cancel. Each check has its own
     * try, so a throw in one still lets the rest run; any throw marks the whole run FAIL.
     */
    static void run(final MainActivity activity) {
        final Dialog working = activity.ab()
                .setMessage(UiText.t("Testing Restore on this phone… (about 10 seconds)"))
                .setCancelable(false).create();
        // If the dialog cannot be shown, the test still runs.
        try { activity.showSecureDialog(working); } catch (Throwable ignored) {}

        new Thread(() -> {
            final StringBuilder report = new StringBuilder();
            report.append("Android API ").append(Build.VERSION.SDK_INT)
                    .append(" · ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
            boolean ok = true;
            // With &=, one failed item keeps the overall result false even if later items pass.
            try { ok &= one(activity, report, true);  } catch (Throwable t) { report.append(UiText.t("Photo")).append(": ").append(t.getClass().getSimpleName()).append('\n'); ok = false; }
            try { ok &= one(activity, report, false); } catch (Throwable t) { report.append(UiText.t("Video")).append(": ").append(t.getClass().getSimpleName()).append('\n'); ok = false; }
            // A throw from Self451 only clears ok and adds no line to the report.
            try { ok &= Self451.run(activity, report); } catch (Throwable t) { ok = false; }
            final boolean allGood = ok;
            final String title = UiText.t(allGood ? "Restore self-test: PASS" : "Restore self-test: FAIL");
            final String body = report.toString() + "\n" + UiText.t("Your own private files were not touched.");
            final boolean bad = !allGood;
            // The dialog and the notice are UI objects, so they are handled on the UI thread.
            activity.runOnUiThread(() -> {
                try { working.dismiss(); } catch (Throwable ignored) {}
                Ps450Android.notice(activity, title, body, null, bad);
            });
        }).start();
    }

    /** One known photo, generated here and only here. */
    static byte[] photo() throws Exception {
        final Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(90, 60, 200));
        final Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setTextSize(36f);
        c.drawText("Rabex Browser restore test", 12, 130, p);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Only the compressed bytes are needed, so the bitmap is freed right away.
        bmp.recycle();
        return out.toByteArray();
    }

    /**
     * On failure, the detail goes through RingLog439.scrub before it joins the report; on success
     * it is left out. The code it was given is returned.
     */
    static String line(StringBuilder r, String step, String code, boolean ok, String detail) {
        r.append(ok ? "✓ " : "✗ ").append(step).append(" · ").append(code)
                .append(ok ? "" : " · " + RingLog439.scrub(detail)).append('\n');
        return code;
    }

    static boolean one(MainActivity activity, StringBuilder r, boolean photo) throws Exception {
        r.append('\n').append(UiText.t(photo ? "Photo" : "Video")).append(":\n");
        final byte[] original;
        if (photo) {
            original = photo();
        } else {
            // 3<<20 is 3,145,728 bytes; adding 123 gives 48 full 64 KiB pump buffers plus 123
            // bytes. Seed 450 gives the same bytes on every run.
            original = new byte[(3 << 20) + 123];   // spans several read chunks and ends mid-chunk
            new Random(450).nextBytes(original);
        }
        // This hash of the plain bytes is what every later hash is compared against.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(original);
        final byte[] sha = md.digest();

        // Staged inside the app's own storage - never anywhere the Gallery watches.
        final File src = new File(activity.getNoBackupFilesDir(), "ps450-selftest");
        final String type = photo ? "images" : "video";
        final String mime = photo ? "image/jpeg" : "video/mp4";
        File wrapped = null;
        Uri row = null;
        try {
            try {
                // If locking fails, it is reported under D and the item ends before anything
                // reaches the Gallery.
                wrapped = PrivateFileCipher.writeNew(activity, new ByteArrayInputStream(original), src,
                        photo ? "selftest.jpg" : "selftest.mp4", original.length + 1L,
                        new LocalFileGuard.ImportControl(), MessageDigest.getInstance("SHA-256"), null);
                line(r, UiText.t("lock with the Private Space key"), Ps450Restore.D, true, "");
            } catch (Throwable t) {
                line(r, UiText.t("lock with the Private Space key"), Ps450Restore.D, false,
                        t.getClass().getSimpleName() + ": " + t.getMessage());
                return false;
            }

            if (Build.VERSION.SDK_INT < 29) {
                return legacy(activity, r, wrapped, sha, photo, mime);
            }
            // Cleared before the insert, because insertWhy() is read only when this insert returns
            // null.
            Ps450Android.insertReset();
            // plainName(1700, "jpg") gives "RABEX_1700.jpg". Dropping the prefix and adding
            // "RABEX_selftest_" gives "RABEX_selftest_1700.jpg".
            final String name = "RABEX_selftest_" + Ps450Restore.plainName(System.currentTimeMillis(),
                    photo ? "jpg" : "mp4").substring("RABEX_".length());
            row = activity.restoreInsert438(type, GalleryCopies.defaultPath(type) + "RABEX/", name, mime, mime);
            if (row == null) {
                line(r, UiText.t("make the new Gallery file"), Ps450Restore.C, false, Ps450Android.insertWhy());
                return false;
            }
            line(r, UiText.t("make the new Gallery file"), Ps450Restore.C, true, "");

            final Uri okRow = row;
            final RestoreFlow438.Store store = activity.restoreStore438(okRow);
            final File wrappedFile = wrapped;   // the decrypt seam below is a lambda
            final RestoreFlow438.Result res = RestoreFlow438.run(store,
                    (out, md2) -> PrivateFileCipher.decryptTo(activity, wrappedFile, out, md2),
                    sha, null, true);
            // This is the code named in the "Stopped at" line. For example, step 4 with "Written
            // bytes differ" in the error maps to S, and step 2 with a decrypt error maps to D.
            final String code = res.published ? Ps450Restore.U
                    : Ps450Restore.codeFor(res.step, res.error);

            // The write counts as failed only when the flow stopped at step 0, 1 or 2 without
            // publishing. For example, res.step 3 still counts as written.
            final boolean wrote = !(res.step <= 2 && !res.published);
            line(r, UiText.t("unlock and write into the Gallery"), Ps450Restore.W, wrote, res.error);
            // The re-read passes on a proof from the same file descriptor or, failing that, on the
            // overall proof. The detail explains which one was missing.
            if (wrote) line(r, UiText.t("re-read what was written"), Ps450Restore.S,
                    res.sameDescriptorProof || res.proven,
                    res.sameDescriptorProof ? "" : "no same-file re-read" + (!res.proven ? ": " + res.error : ""));
            // The size part compares the store's row size (-1 when unknown) with the length
            // written.
            if (wrote) line(r, UiText.t("read the Gallery copy"), Ps450Restore.R,
                    res.proven, res.error + Ps450Restore.readWhy(store)
                            + " size=" + Ps450Restore.rowSize(store) + "/" + res.length);
            if (res.proven) line(r, UiText.t("show it in the Gallery"), Ps450Restore.U, res.published, res.error);
            if (!res.published) r.append(UiText.t("Stopped at")).append(' ').append(code).append('\n');

            // The item passes only when published; a proven copy that was never published still
            // fails.
            final boolean kept = res.published;
            return kept;
        } finally {
            // This also runs after the early returns, including the hand-off to legacy(), so the
            // locked copy is removed on every path.
            if (row != null) try { activity.getContentResolver().delete(row, null, null); } catch (Throwable ignored) {}
            if (wrapped != null) wrapped.delete();
        }
    }

    /**
     * Below API 29 it needs storage permission. It decrypts straight into Pictures/RABEX or
     * Movies/RABEX while hashing, re-reads the file with pump, then waits for a media scan. All
     * three must pass.
     */
    static boolean legacy(MainActivity activity, StringBuilder r, File wrapped, byte[] sha,
                          boolean photo, String mime) throws Exception {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            line(r, UiText.t("storage permission"), Ps450Restore.L0, false, "not allowed yet");
            return false;
        }
        final File dir = new File(Environment.getExternalStorageDirectory(),
                photo ? "Pictures/RABEX" : "Movies/RABEX");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            line(r, UiText.t("make the folder"), Ps450Restore.C, false, dir.getName());
            return false;
        }
        final File target = new File(dir, "RABEX_selftest_" + System.currentTimeMillis()
                + (photo ? ".jpg" : ".mp4"));
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileOutputStream out = new FileOutputStream(target)) {
                PrivateFileCipher.decryptTo(activity, wrapped, out, md);
                // Forces the bytes to storage before the file is opened again for the re-read.
                out.getFD().sync();
            }
            final boolean wrote = MessageDigest.isEqual(sha, md.digest());
            line(r, UiText.t("unlock and write into the Gallery"), Ps450Restore.W, wrote, "hash differs");

            final MessageDigest check = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(target)) { Ps450Restore.pump(in, null, check); }
            final boolean reread = MessageDigest.isEqual(sha, check.digest());
            line(r, UiText.t("re-read what was written"), Ps450Restore.S, reread, "hash differs");

            // The scan callback runs on another thread, so an array holds its Uri and a latch
            // waits up to 20 seconds. If it times out, seen stays null and the step is reported as
            // failed.
            final Uri[] seen = new Uri[1];
            final CountDownLatch done = new CountDownLatch(1);
            MediaScannerConnection.scanFile(activity, new String[]{target.getPath()}, new String[]{mime},
                    (path, uri) -> { seen[0] = uri; done.countDown(); });
            done.await(20, TimeUnit.SECONDS);
            line(r, UiText.t("show it in the Gallery"), Ps450Restore.U, seen[0] != null, "scan gave no answer");
            // Removes the media row the scan created; the file itself is deleted in finally.
            if (seen[0] != null) try { activity.getContentResolver().delete(seen[0], null, null); }
            catch (Throwable ignored) {}
            final boolean shown = seen[0] != null;
            return wrote && reread && shown;
        } catch (Throwable t) {
            line(r, UiText.t("unlock and write into the Gallery"), Ps450Restore.W, false,
                    t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        } finally {
            target.delete();
        }
    }
}
