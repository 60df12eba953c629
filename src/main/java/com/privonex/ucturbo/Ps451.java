/*
 * Stops private files from being restored to the gallery twice at once and keeps the viewer's
 * restore pill in step. restore and restoreBatch put a start time for each canonical path in BUSY.
 * They hand the files to MainActivity with a completion runnable that clears the mark through
 * idleKey, which also re-enables any pill saved in PILL. A mark lapses after BUSY_MS or once the
 * file is gone. last and begun record whether restorePrivate began work before it returned.
 */
package com.privonex.ucturbo;

import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class Ps451 {
  private Ps451() {}

  static final java.util.concurrent.ConcurrentHashMap<String, Long> BUSY = new java.util.concurrent.ConcurrentHashMap<>();
  static final java.util.concurrent.ConcurrentHashMap<String, java.lang.ref.WeakReference<TextView>> PILL =
      new java.util.concurrent.ConcurrentHashMap<>();
  static final long BUSY_MS = 10L * 60L * 1000L;
  static volatile String last;
  static volatile boolean begun;

  /**
   * Returns 1 when the leading bytes match one of the four image header checks and 2 when bytes 4
   * to 7 spell one of four ISO media box names. It returns 0 for null or anything else; n counts
   * the valid bytes in buf.
   */
  static int fallbackKind(byte[] buf, int n) {
    if (buf == null) return 0;
    if (n >= 3 && (buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xD8 && (buf[2] & 0xFF) == 0xFF) return 1;
    if (n >= 8 && (buf[0] & 0xFF) == 0x89 && buf[1] == 'P' && buf[2] == 'N' && buf[3] == 'G') return 1;
    if (n >= 12 && buf[0] == 'R' && buf[1] == 'I' && buf[2] == 'F' && buf[3] == 'F' && buf[8] == 'W' && buf[9] == 'E'
        && buf[10] == 'B' && buf[11] == 'P') return 1;
    if (n >= 4 && ((buf[0] == 'I' && buf[1] == 'I' && buf[2] == 42 && buf[3] == 0)
        || (buf[0] == 'M' && buf[1] == 'M' && buf[2] == 0 && buf[3] == 42))) return 1;
    // && binds tighter than ||, so every box call is guarded by its own n >= 8 check.
    if (n >= 8 && box(buf, "wide") || n >= 8 && box(buf, "free") || n >= 8 && box(buf, "skip") || n >= 8 && box(buf, "mdat")) return 2;
    return 0;
  }

  private static boolean box(byte[] buf, String type) {
    return buf[4] == type.charAt(0) && buf[5] == type.charAt(1) && buf[6] == type.charAt(2) && buf[7] == type.charAt(3);
  }

  /**
   * The runnable looks the activity up again when it runs, so a notice queued while none was live
   * reaches whichever activity exists later. Act449.later holds the notice when no activity is
   * live or when posting throws.
   */
  static void lateNotice(final String title, final String body, final Uri target, final boolean needsAllFiles) {
    final Runnable r = () -> { MainActivity live = Act449.get(); if (live != null) Ps450Android.notice(live, title, body, target, needsAllFiles); };
    MainActivity live = Act449.get();
    if (live != null) {
      try { live.ui.post(r); return; } catch (Throwable ignored) {}
    }
    Act449.later("ps451.restore", r);
  }

  static String version(MainActivity a) {
    try {
      String v = a.verName();
      return v == null || v.isEmpty() ? "1.0.451" : v;
    } catch (Throwable ignored) { return "1.0.451"; }
  }

  static String words(String wakaText) {
    if (wakaText == null) return null;
    try {
      String out = wakaText
          .replace(", at its original date.", ", with today's date.")
          .replace(", at their original date.", ", with today's date.")
          .replace(", \u0905\u092a\u0928\u0940 \u0905\u0938\u0932\u0940 \u0924\u093e\u0930\u0940\u0916\u093c \u0915\u0947 \u0938\u093e\u0925\u0964",
              ", \u0906\u091c \u0915\u0940 \u0924\u093e\u0930\u0940\u0916\u093c \u0915\u0947 \u0938\u093e\u0925\u0964");
      // Text that carries an out-of-space error gains a hint to free storage before tapping
      // Restore again.
      if (out.contains("ENOSPC") || out.contains("No space left on device")) {
        out += "\n\n" + UiText.t("Your phone storage is full. Free some space, then tap Restore again.");
      }
      return out;
    } catch (Throwable ignored) { return wakaText; }
  }

  /**
   * Counts only while restore is inside restorePrivate, where last is set, and only on the main
   * thread.
   */
  static void begun() {
    try { if (last != null && Looper.myLooper() == Looper.getMainLooper()) begun = true; } catch (Throwable ignored) {}
  }

  static String key(File file) {
    if (file == null) return "";
    try { return file.getCanonicalPath(); } catch (Throwable ignored) { return file.getAbsolutePath(); }
  }

  static boolean busy(File file) {
    return file != null && busyKey(key(file), file.exists(), System.currentTimeMillis());
  }

  // A busy mark holds only while the file exists and the mark is recent; otherwise it is cleared.
  static boolean busyKey(String k, boolean exists, long nowMs) {
    Long since = k == null ? null : BUSY.get(k);
    if (since == null) return false;
    // Example: a mark set at 1,000 ms is still busy at 601,000 ms, exactly BUSY_MS later. It is
    // cleared at 601,001 ms, or at once if now is earlier than the mark.
    if (exists && nowMs - since <= BUSY_MS && nowMs >= since) return true;
    idleKey(k);
    return false;
  }

  static void idle(File file) {
    if (file != null) idleKey(key(file));
  }

  static void idle(List<File> files) {
    if (files != null) for (File file : files) idle(file);
  }

  static void idleLast() {
    String k = last;
    if (k != null) idleKey(k);
  }

  static void idleAll() {
    for (String k : new ArrayList<>(BUSY.keySet())) idleKey(k);
  }

  static void idleKey(String k) {
    if (k == null) return;
    BUSY.remove(k);
    WeakReference<TextView> ref = PILL.remove(k);
    TextView v = ref == null ? null : ref.get();
    if (v != null) {
      // View.post moves the reset onto the pill's UI thread, whichever thread clears the mark.
      try { v.post(() -> {
        try {
          v.setEnabled(true);
          v.setAlpha(1f);
          v.setText(UiText.t("Restore to Gallery"));
        } catch (Throwable ignored) {}
      }); } catch (Throwable ignored) {}
    }
  }

  static Runnable mark(File file, Runnable done) {
    final String k = key(file);
    BUSY.put(k, System.currentTimeMillis());
    return () -> {
      idleKey(k);
      if (done != null) done.run();
    };
  }

  static void restore(MainActivity a, File file, Runnable done, TextView source) {
    if (a == null || file == null) return;
    if (busy(file)) {
      RabexToast.show(a, "This file is already being restored...", Toast.LENGTH_SHORT);
      return;
    }
    final Runnable finish = mark(file, done);
    final String k = key(file);
    last = k;
    if (source != null) {
      try {
        PILL.put(k, new WeakReference<>(source));
        source.setEnabled(false);
        source.setAlpha(0.6f);
        source.setText(UiText.t("Restoring file..."));
      } catch (Throwable ignored) {}
    }
    begun = false;
    try {
      a.restorePrivate(file, finish);
    } finally {
      last = null;
      boolean live = begun;
      begun = false;
      // If begun() was not called during restorePrivate, the mark and the disabled pill are
      // released here. Otherwise they wait for finish to run or for BUSY_MS to pass.
      if (!live) idleKey(k);
    }
  }

  static void restoreBatch(MainActivity a, List<File> files, Runnable done) {
    if (a == null || files == null) return;
    ArrayList<File> ready = new ArrayList<>();
    ArrayList<String> keys = new ArrayList<>();
    int skipped = 0;
    for (File file : files) {
      // A file listed twice is skipped the second time when it exists, since the first pass has
      // already marked it.
      if (busy(file)) { skipped++; continue; }
      String k = key(file);
      BUSY.put(k, System.currentTimeMillis());
      ready.add(file);
      keys.add(k);
    }
    if (skipped > 0) RabexToast.show(a, "Some files are already being restored...", Toast.LENGTH_SHORT);
    if (ready.isEmpty()) return;
    // All marked keys are released together, and only when the batch callback runs; batch restores
    // record no pill.
    a.restorePrivateBatch(ready, () -> {
      for (String k : keys) idleKey(k);
      if (done != null) done.run();
    });
  }
}
