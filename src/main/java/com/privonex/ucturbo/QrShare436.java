/*
 * Shares a QR card bitmap as a PNG through the system chooser. share copies the bitmap on the
 * calling thread so the worker has pixels of its own. A background thread then prunes old files
 * from the cache folder, picks a free name and writes the PNG. It gets a content URI from
 * ImageShareProvider and posts the chooser back to the UI thread. Failures delete the partial file
 * and show a toast, and the copy is recycled on both paths.
 */
package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** QR cards get a simple temporary on-disk share record. */
final class QrShare436 {
  private QrShare436() {}

  static final String DIR = "image-share";

  // Shared files older than this are deleted on the next share.
  static final long STALE_MS = 30L * 60L * 1000L;

  static File dir(File cacheDir, long now) {
    File d = new File(cacheDir, DIR);
    if (!d.isDirectory()) d.mkdirs();
    File[] old = d.listFiles();
    if (old != null) {
      for (File f : old) {
        // Pruning runs before the new file is written, so the file about to be shared is never
        // caught. Example: a file modified 1,800,001 ms ago is deleted, while one modified exactly
        // 30 minutes ago stays.
        if (f.isFile() && now - f.lastModified() > STALE_MS) f.delete();
      }
    }
    return d;
  }

  static File target(File dir, long now) {
    for (int i = 0; i < 50; i++) {
      // Names run upward from qr-<now>-0.png, so two shares in the same millisecond get different
      // indices.
      File f = new File(dir, "qr-" + now + "-" + i + ".png");
      if (!f.exists()) return f;
    }
    // After 50 taken names, fall back to nanoTime.
    return new File(dir, "qr-" + now + "-" + System.nanoTime() + ".png");
  }

  static void share(final MainActivity a, Bitmap card) {
    if (a == null || card == null || card.isRecycled()) return;
    final Bitmap own;
    try {
      own = card.copy(Bitmap.Config.ARGB_8888, false);
    } catch (Throwable t) {
      RabexToast.show(a, "Share failed", Toast.LENGTH_SHORT);
      return;
    }
    if (own == null) {
      RabexToast.show(a, "Share failed", Toast.LENGTH_SHORT);
      return;
    }
    final File cacheDir = a.getCacheDir();
    new Thread(() -> {
      File out = null;
      try {
        long now = System.currentTimeMillis();
        out = target(dir(cacheDir, now), now);
        try (FileOutputStream fos = new FileOutputStream(out)) {
          if (!own.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("encode");
        }
        final Uri uri = ImageShareProvider.add(a, out);
        a.ui.post(() -> {
          // The activity may have closed while the file was being written; in that case no chooser
          // is started.
          if (a.isFinishing() || a.isDestroyed()) return;
          try {
            Intent s = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            s.setClipData(ClipData.newRawUri("QR code", uri));
            a.startActivity(Intent.createChooser(s, UiText.t("Share QR")));
          } catch (Exception e) {
            RabexToast.show(a, "No app can share this", Toast.LENGTH_SHORT);
          }
        });
      } catch (Throwable t) {
        try {
          if (out != null) out.delete();
          a.ui.post(() -> RabexToast.show(a, "Share failed", Toast.LENGTH_SHORT));
        } finally {
          try { own.recycle(); } catch (Throwable ignored) {}
        }
        return;
      }
      try { own.recycle(); } catch (Throwable ignored) {}
    }, "rabex-qr-share").start();
  }
}
