/*
 * Shares the installed app package. The menu row calls show(), which copies the installed APK into
 * a fresh folder under the cache on a background thread. Back on the UI thread, it wraps the copy
 * in a content URI from ImageShareProvider and opens a send chooser with read permission granted.
 * The static preparing flag ignores taps while a copy is running and is cleared on the UI thread
 * whatever the outcome.
 */
package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

final class AppShare {
    static final String APK_MIME = "application/vnd.android.package-archive";
    static volatile boolean preparing;

    static String text(boolean hindi) {
        return hindi
                ? "रैबेक्स ब्राउज़र आज़माएँ।\nhttps://browser.example"
                : "Try Rabex Browser.\nhttps://browser.example";
    }

    /**
     * Chooses the Hindi text only when the lang preference is exactly hi; any other or missing
     * value gives English.
     */
    static String label(MainActivity a, String en, String hi) {
        return "hi".equals(a.sp.getString("lang", "en")) ? hi : en;
    }

    static void rows(MainActivity activity, LinearLayout sheet) {
        sheet.addView(activity.mrow(
                label(activity, "Share Rabex Browser", "Rabex Browser शेयर करें"),
                null,
                () -> show(activity)));
    }

    static void show(MainActivity a) {
        if (preparing) return;
        preparing = true;
        RabexToast.show(a, label(a, "Preparing Rabex Browser app file…",
                "Rabex Browser ऐप फ़ाइल तैयार हो रही है…"), Toast.LENGTH_SHORT);
        new Thread(() -> {
            File apk = null;
            String error = null;
            try {
                apk = copyApk(a);
            } catch (Throwable t) {
                error = label(a, "Could not prepare the app file. Check free storage.",
                        "ऐप फ़ाइल तैयार नहीं हो सकी। स्टोरेज जाँचें।");
            }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            File ready = apk;
            String failSet = error;
            a.runOnUiThread(() -> {
                preparing = false;
                // preparing is reset before this check, so a later tap still works even if the
                // activity went away during the copy.
                if (a.isDestroyed() || a.isFinishing()) return;
                if (ready == null) {
                    RabexToast.show(a, failSet, Toast.LENGTH_LONG);
                    return;
                }
                try {
                    Uri uri = ImageShareProvider.add(a, ready);
                    Intent i = new Intent(Intent.ACTION_SEND)
                            .setType(APK_MIME)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_TITLE, ready.getName())
                            .putExtra(Intent.EXTRA_SUBJECT, "Rabex Browser")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Attaching the URI as ClipData as well lets the read grant flag cover it when
                    // the intent passes through the chooser.
                    i.setClipData(ClipData.newRawUri(ready.getName(), uri));
                    a.startActivity(Intent.createChooser(i,
                            label(a, "Share Rabex Browser app", "Rabex Browser ऐप शेयर करें"))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (Throwable t) {
                    RabexToast.show(a, label(a, "No app available to share the file",
                            "फ़ाइल शेयर करने के लिए कोई ऐप नहीं"), Toast.LENGTH_LONG);
                }
            });
        }, "rabex-share-apk").start();
    }

    /**
     * Example: version "2.1 beta" becomes RABEX-2.1_beta.apk, while a null or blank version gives
     * RABEX-app.apk.
     */
    static String fileName(String version) {
        String v = version == null || version.trim().isEmpty() ? "app" : version.trim();
        return "RABEX-" + v.replaceAll("[^0-9A-Za-z._-]", "_") + ".apk";
    }

    static File copyApk(MainActivity a) throws Exception {
        File src = new File(a.getApplicationInfo().sourceDir);
        if (!src.isFile()) throw new FileNotFoundException("installed apk");
        String version = null;
        try {
            version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        File root = new File(a.getCacheDir(), "share-apk");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("cache");
        long now = System.currentTimeMillis();
        // Drop share folders older than two hours
        File[] old = root.listFiles();
        if (old != null) for (File d : old) {
            // Only files directly inside an old folder are deleted before the folder itself; a
            // folder whose delete fails stays for a later pass.
            if (now - d.lastModified() >= 2 * 3600_000L) {
                File[] k = d.listFiles();
                if (k != null) for (File f : k) f.delete();
                d.delete();
            }
        }
        // A folder per share, named from the base-36 time plus a random hex int, so an earlier
        // share's file is not overwritten.
        File dir = new File(root, Long.toString(now, 36) + "-" +
                Integer.toHexString(new Random().nextInt()));
        if (!dir.mkdirs()) throw new IOException("cache");
        File dst = new File(dir, fileName(version));
        // Copying into copy.part first means the final name only appears once the copy has been
        // checked.
        File part = new File(dir, "copy.part");
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.flush();
        }
        // The copy counts only if its length equals the source length and the rename succeeds;
        // otherwise the partial file and its folder are removed.
        if (part.length() != src.length() || !part.renameTo(dst)) {
            part.delete();
            dir.delete();
            throw new IOException("copy");
        }
        return dst;
    }

}
