/*
 * Handles the Android-facing half of restoring a file out of private storage. It records each
 * media-store insert attempt per thread so a failure message can list them, shows outcome dialogs
 * with Gallery and copy actions, and offers choices when the original still shows in the Gallery.
 * Below API 29, legacy and legacyBatch check storage permission, run legacyOne on a background
 * thread and post one summary dialog back to the UI thread. legacyOne picks the name, collection
 * and folder, then gives Ps450Restore.legacyRun callbacks that write, reread, rename, scan and
 * remove. Wrapped passes store calls through while logging failures and keeping the last read
 * error.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Android side of the restore flow: insert diagnostics, result dialogs, the
 * pre-Android 10 primary-storage path and the store wrapper.
 */
final class Ps450Android {

  /**
   * Request code given to requestPermissions when legacyPermission asks for write access to
   * external storage.
   */
  static final int PERM_RQ = 7451;

  // -- What each insert attempt hit, shown with the failure --

  // Per-thread record of the insert attempts made for the current restore.
  private static final ThreadLocal<StringBuilder> INSERTS =
      new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
          return new StringBuilder();
        }
      };
  /**
   * One-element array so the per-thread attempt counter can be raised in place without boxing.
   */
  private static final ThreadLocal<int[]> TRIES =
      new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
          return new int[1];
        }
      };

  private Ps450Android() {}

  /** Clear the recorded attempts for a new restore. */
  static void insertReset() {
    // Both buffers are ThreadLocal, so this clears only the calling thread's record; insertNote
    // must later run on that same thread to add to it.
    INSERTS.get().setLength(0);
    TRIES.get()[0] = 0;
    Ps451.begun();
  }

  /** Record one insert attempt with its Android message. Bounded; a
      failure here never disturbs the caller. */
  static void insertNote(String branch, String permissions, String ids,
      Throwable failure) {
    try {
      int[] n = TRIES.get();
      // The counter rises before the length cap is checked, so each entry's label keeps its true
      // attempt number even when earlier attempts were cut off.
      int tries = ++n[0];
      StringBuilder b = INSERTS.get();
      // The cap is checked before appending, so the final entry can push the text somewhat past
      // 600 characters. Attempts past the cap are counted but neither appended nor logged.
      if (b.length() > 600) return; // the message stays readable
      String shown = "";
      if (failure == null) shown = "Android gave no file";
      else {
        shown = failure.getClass().getSimpleName()
            + (failure.getMessage() == null
                ? "" : ": " + failure.getMessage());
        // Long messages keep their first 110 characters plus an ellipsis.
        if (shown.length() > 110) shown = shown.substring(0, 110) + "…";
      }
      // Entries are joined with "; ". For example, branch "images", permissions "RABEX", null ids
      // and a null failure on the first attempt give "C1 images RABEX -: Android gave no file".
      b.append(b.length() == 0 ? "" : "; ")
          .append('C').append(tries).append(' ').append(branch)
          .append(' ').append(permissions).append(' ')
          .append(ids == null ? "-" : ids)
          .append(": ").append(shown);
      RingLog439.note("ps450.insert." + branch, failure);
    } catch (Throwable ignored) {
      // diagnostics never disturb the caller
    }
  }

  /** The recorded attempts, appended to the failure text. */
  static String insertWhy() {
    // Ps451.idleLast is called only when running on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper())
      Ps451.idleLast();
    // With no attempts recorded, the text is just "Cannot create restore file". Otherwise the
    // attempts follow in square brackets.
    String ladder = INSERTS.get().toString();
    return "Cannot create restore file"
        + (ladder.isEmpty() ? "" : " [" + ladder + "]");
  }

  // -- Last resort insert ----------------------------------------------------

  /**
   * Last-resort insert into the fallback place for a collection, after the
   * other attempts failed. Returns null when it is not available.
   */
  static Uri lastChance(MainActivity a, String collection, String name,
      String mime, String extMime) {
    try {
      // pl[0] is the collection used both for the MIME choice and for the insert. pl[1] is passed
      // along as the place within it.
      String[] pl = Ps450Restore.lastChancePlace(collection);
      String mt = RestoreFlow438.mimeFor(pl[0], mime, extMime);
      // The extension comes from the chosen MIME type and stays null when that type has no known
      // extension.
      String ext = mt == null ? null
          : MimeTypeMap.getSingleton()
          .getExtensionFromMimeType(mt);
      // Fall back to the name's own extension.
      if (ext == null && name != null) {
        int dot = name.lastIndexOf('.');
        // dot > 0 skips names that only start with a dot. The length limit accepts short suffixes
        // only: "photo.jpeg" has dot 5 and length 10, so the span is 5 and the extension is
        // "jpeg".
        if (dot > 0 && name.length() - dot <= 6)
          ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
      }
      // The saved name is built from the current time and the extension, not from the original
      // file name.
      return a.restoreInsert438(pl[0], pl[1],
          Ps450Restore.plainName(System.currentTimeMillis(), ext), mime,
          extMime);
    } catch (Throwable t) {
      // A failure here becomes one more recorded attempt under the collection's name, and null
      // tells the caller no file was made.
      insertNote(collection, "RABEX", null, t);
      return null;
    }
  }

  /** Whether the original was moved to the Gallery's trash (Android 11+).
      Only the trash flag is read. */
  static boolean originalTrashed(Context c, PrivateHide.Entry e) {
    // Below API 30, or with no recorded original URI, the answer is false without any query.
    if (Build.VERSION.SDK_INT < 30
        || e == null || e.origUri == null || e.origUri.isEmpty()) return false;
    try {
      Uri official = Uri.parse(e.origUri);
      // A URI that is not already a Gallery link is mapped to one first. If no mapping is found,
      // the original is reported as not trashed.
      if (!PrivateGalleryLink.isGalleryLink(official))
        official = PrivateGalleryLink.official(c, official, e.mime);
      if (official == null) return false;
      Bundle q = new Bundle();
      // MATCH_INCLUDE, so trashed rows are returned too.
      q.putInt("android:query-arg-match-trashed", 1);
      try (Cursor c2 = c.getContentResolver().query(
          official, new String[]{MediaStore.MediaColumns._ID,
              "is_trashed"}, q, null)) {
        // A null cursor is read as not trashed. An empty result counts as trashed, so a vanished
        // original is treated like a trashed one.
        if (c2 == null) return false;
        // No row at all: the original is treated as gone.
        if (!c2.moveToFirst()) return true;
        // Column 1 is is_trashed. Only a non-null value of exactly 1 means trashed.
        return !c2.isNull(1) && c2.getInt(1) == 1;
      }
    } catch (Throwable t) {
      RingLog439.note(c, "ps450.trash", t);
      return false;
    }
  }

  /** Show a restore outcome, or hand it on when the Activity is gone. */
  static void notice(MainActivity a, String title, String message,
      Uri uri, boolean durable) {
    // Ps451.idleAll runs before the Activity check, so it happens whether the dialog is shown here
    // or handed on.
    Ps451.idleAll();
    if (a.isDestroyed() || a.isFinishing()) {
      Ps451.lateNotice(title, message, uri, durable);
      return;
    }
    String t = UiText.t(title);
    String m = Ps451.words(UiText.t(message));
    // Durable messages pass through Fix453r13.shown for display. "Copy details" still copies the
    // unprocessed text m.
    String shown = durable ? Fix453r13.shown(m) : m;
    AlertDialog.Builder b = a.ab()
        .setTitle(t).setMessage(shown)
        .setPositiveButton(UiText.t("OK"), null);
    // The Gallery button appears only when a URI for the restored file is known.
    if (uri != null) b.setNeutralButton(UiText.t("Open in Gallery"),
        (d, w) -> openInGallery(a, uri));
    if (durable)
      b.setNegativeButton(UiText.t("Copy details"),
          (d, w) -> copyDetails(a, t + "\n" + m));
    a.showSecureDialog(b.create());
  }

  /** Open the restored file in a viewer app. */
  static void openInGallery(MainActivity a, Uri uri) {
    String mime = null;
    // A failed type lookup is ignored, and the intent then carries only the URI.
    try { mime = a.getContentResolver().getType(uri); } catch (Throwable ig) {}
    try {
      Intent i = new Intent(Intent.ACTION_VIEW);
      if (mime != null) i.setDataAndType(uri, mime); else i.setData(uri);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The hold starts before startActivity. The catch below ends it if the launch throws.
      PsHold448.begin();
      a.startActivity(i);
    } catch (Throwable t) {
      PsHold448.end(); // nothing started — release the hold
      RabexToast.show(a, UiText.t(
          "No app could open it. Look in your Gallery app."),
          Toast.LENGTH_LONG);
    }
  }

  /** Copy the scrubbed message plus device facts to the clipboard. */
  static void copyDetails(MainActivity a, String message) {
    try {
      // For example, the clip reads as the scrubbed message, then a line such as "Android API 28 ·
      // maker model · Rabex Browser" followed by the version.
      String clip = RingLog439.scrub(message)
          + "\nAndroid API " + Build.VERSION.SDK_INT
          + " · " + Build.MANUFACTURER + " " + Build.MODEL
          + " · Rabex Browser " + Ps451.version(a);
      ClipboardManager cm = (ClipboardManager)
          a.getSystemService(Context.CLIPBOARD_SERVICE);
      // With no clipboard service, the method returns without showing the "copied" toast.
      if (cm != null)
        cm.setPrimaryClip(
            ClipData.newPlainText("Rabex Browser restore", clip));
      else return;
      RabexToast.show(a, UiText.t("Details copied"), Toast.LENGTH_SHORT);
    } catch (Throwable t) {
      RingLog439.note(a, "ps450.copy", t);
    }
  }

  // -- Blocked: the original is still visible in the Gallery (RS-B) --

  static void blocked(MainActivity a, File pf, PrivateHide.Entry entry, Runnable done) {
    Ps451.idle(pf);
    // If the Activity is finishing, no dialog is shown and done is never run.
    if (a.isDestroyed() || a.isFinishing()) return;
    String msg = UiText.t("The original of this file is still in your Gallery, so Restore stopped to avoid a second copy.")
        + "\n\n" + UiText.t("Restore anyway makes a second copy in your Gallery. Your private copy is removed only after the new copy is checked.")
        + "\n\n(RS-B)";
    // Only "Restore anyway" carries done on. Cancel just closes the dialog.
    a.showSecureDialog(a.ab()
        .setTitle(UiText.t("Already in your Gallery"))
        .setMessage(msg)
        .setPositiveButton(UiText.t("Restore anyway"),
            (d, w) -> restoreAnyway(a, pf, entry, done))
        .setNegativeButton(UiText.t("Cancel"), null)
        .create());
  }

  /** Offers to drop the private copy when the file is already in the
      Gallery, or to restore anyway. */
  static void alreadyThere(MainActivity a, File pf, PrivateHide.Entry entry,
      String titleKey, String messageKey, Runnable done) {
    Ps451.idle(pf);
    if (a.isDestroyed() || a.isFinishing()) return;
    String msg = UiText.t(messageKey) + "\n\n"
        + UiText.t("Remove from Private Space keeps the Gallery copy and deletes only the private one.");
    a.showSecureDialog(a.ab()
        .setTitle(UiText.t(titleKey))
        .setMessage(msg)
        .setPositiveButton(UiText.t("Remove from Private Space"), (d, w) -> {
          // The index entry is removed only after the file delete succeeds, so a failed delete
          // leaves the record matching the file still on disk.
          boolean ok = pf.delete();
          if (ok) PrivateHide.remove(a, pf.getName());
          a.privateNotice(ok ? "Removed from Private Space" : "Not removed",
              ok ? "The file stays in your Gallery."
                 : UiText.t("The private copy could not be removed.") + " (RS-X)");
          // done runs after either outcome of the removal, but not on Cancel.
          if (done != null) done.run();
        })
        .setNeutralButton(UiText.t("Restore anyway"),
            (d, w) -> restoreAnyway(a, pf, entry, done))
        .setNegativeButton(UiText.t("Cancel"), null)
        .create());
  }

  /** Restore despite the warning; below Android 10 through the legacy
      path. */
  static void restoreAnyway(MainActivity a, File pf, PrivateHide.Entry entry,
      Runnable done) {
    // Below API 29 the restore writes straight into primary storage through legacy, which asks for
    // storage permission first.
    if (Build.VERSION.SDK_INT < 29) {
      legacy(a, pf, entry, done);
      return;
    }
    try {
      // Ps451.mark wraps done before the copy starts. If the start throws, the file is set idle
      // and the reason goes out with code 1.
      a.copyPrivateOut(pf, a.restoreTarget(pf, entry), true,
          Ps451.mark(pf, done));
    } catch (Exception e) {
      Ps451.idle(pf);
      a.privateNotice("Not restored",
          UiText.t("Restore could not start. The file is still safe in Private Space.\n\n")
          + RestoreFlow438.why(1, e.getClass()
              .getSimpleName() + (e.getMessage() == null ? "" : ": "
                  + e.getMessage()), Build.VERSION.SDK_INT));
    }
  }

  /** RS-P reason text: the code head over the path engine's reason. */
  static String pathWhy(Exception e) {
    // For example, the result is the RS-P head on one line, then PrivatePath440's reason for this
    // API level.
    return Ps450Restore.head("RS-P") + "\n"
        + PrivatePath440.why(e, Build.VERSION.SDK_INT);
  }

  /** Wrap a store so its failures are logged and read errors kept. */
  static RestoreFlow438.Store store(MainActivity a, Uri uri,
      RestoreFlow438.Store base) {
    return new Wrapped(a, uri, base);
  }

  /** Legacy storage permission: true when granted, else asks for it and
      tells the user to tap Restore again. */
  static boolean legacyPermission(MainActivity a) {
    // When the permission is already granted, the method returns true with no request and no
    // dialog.
    if (a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED)
      return true;
    try {
      // The hold starts before the system permission prompt and is released here only if the
      // request call itself throws.
      PsHold448.begin();
      a.requestPermissions(
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_RQ);
    } catch (Throwable t) {
      PsHold448.end();
    }
    // After asking, the method always returns false and shows this notice, so the caller stops and
    // the user must start Restore again.
    a.privateNotice("Restore",
        UiText.t("Allow storage access, then tap Restore again.")
        + "\n\n(RS-L0)");
    return false;
  }

  /** Restore one file to primary storage below Android 10. */
  static void legacy(final MainActivity a, final File pf,
      final PrivateHide.Entry entry, final Runnable done) {
    // Without permission the file is set idle and nothing else runs.
    if (!legacyPermission(a)) {
      Ps451.idle(pf);
      return;
    }
    Ps451.begun();
    RabexToast.show(a, UiText.t("Restoring file..."), Toast.LENGTH_SHORT);
    // The copy, hashing and the media scan wait of up to 20 seconds run off the UI thread. Only
    // the dialog goes back to it.
    new Thread(() -> {
      final Uri[] seen = {null};
      final Ps450Restore.Outcome out = legacyOne(a, pf, entry, false, seen);
      final String folder = out.path == null ? "" : folderOf(out.path);
      int code = out.restoreCode();
      // Code 0 counts as copied, 1 as saved, and any other value as failed. Exactly one of the
      // three counters is 1.
      final int copied = code == 0 ? 1 : 0, saved = code == 1 ? 1 : 0;
      final int failed = copied + saved == 0 ? 1 : 0;
      final String msg = GalleryCopies.restoreSummary(
          copied, saved, 0, failed, folder) + legacyNote(out);
      a.runOnUiThread(() -> {
        notice(a, GalleryCopies.restoreTitle(copied, saved, 0, failed),
            msg, seen[0], failed > 0 || !out.listed);
        // done runs only while the Activity is still alive.
        if (done != null && !a.isDestroyed() && !a.isFinishing())
          done.run();
      });
    }).start();
  }

  /** Restore several files to primary storage below Android 10, with one
      summary for all of them. */
  static void legacyBatch(final MainActivity a, final List<File> files,
      final Runnable done) {
    // An empty or null list, or missing permission, sets the files idle and starts no thread.
    if (files == null || files.isEmpty() || !legacyPermission(a)) {
      Ps451.idle(files);
      return;
    }
    RabexToast.show(a, UiText.t("Restoring ") + files.size()
        + UiText.t(files.size() == 1 ? " file..." : " files..."),
        Toast.LENGTH_SHORT);
    new Thread(() -> {
      final Uri[] seen = {null};
      int copied = 0, saved = 0, blocked = 0, kept = 0;
      String folder = null;
      boolean sameFolder = true;
      String other = null;
      for (File f : files) {
        // No entry is passed and blocked skipping is on, so each file's own record is looked up
        // and files whose original is still visible are skipped.
        Ps450Restore.Outcome o = legacyOne(a, f, null, true, seen);
        int restore = o.restoreCode();
        // Blocked files are counted separately and take no part in the folder or result counts.
        if ("blocked".equals(o.error)) { blocked++; continue; }
        // Only successful outcomes take part in the shared-folder check.
        if (o.path != null && o.ok) {
          String fl = folderOf(o.path);
          if (folder == null) folder = fl;
          else if (!folder.equals(fl)) sameFolder = false;
        }
        if (restore == 0) copied++;
        else if (restore == 1) saved++;
        else { kept++; if (other == null) other = legacyNote(o); }
      }
      final String title = GalleryCopies.restoreTitle(
          copied, saved, blocked, kept);
      final String msg = GalleryCopies.restoreSummary(
          copied, saved, blocked, kept,
          !sameFolder || folder == null ? "" : folder)
          + (other == null ? "" : other) + Ps450Restore.blockedHint(blocked);
      // The dialog is durable only when at least one file was kept back.
      final boolean durable = kept > 0;
      a.runOnUiThread(() -> {
        notice(a, title, msg, seen[0], durable);
        if (done != null && !a.isDestroyed() && !a.isFinishing())
          done.run();
      });
    }).start();
  }

  /** Containing folder relative to external storage. */
  static String folderOf(String absolutePath) {
    // For example, with root /storage/emulated/0 and path
    // /storage/emulated/0/Pictures/Rabex/a.jpg, the parent loses the root to give
    // "/Pictures/Rabex", and the slash loop then gives "Pictures/Rabex".
    String root = Environment.getExternalStorageDirectory().getPath();
    File parent = new File(absolutePath).getParentFile();
    String dir = parent == null ? "" : parent.getPath();
    if (dir.startsWith(root)) dir = dir.substring(root.length());
    while (dir.startsWith("/")) dir = dir.substring(1);
    return dir;
  }

  /** Extra text for a legacy outcome: code, scrubbed message and API on
      failure, a note when not listed or not removed. */
  static String legacyNote(Ps450Restore.Outcome o) {
    // Checks run in order: failure first, then not listed, then not removed. For example, a failed
    // RS-C outcome gives the RS-C head, the scrubbed "Folder unavailable: …" line and " · Android
    // API 28".
    if (!o.ok)
      return "\n\n" + Ps450Restore.head(o.code)
          + (o.error.isEmpty() ? ""
              : "\n" + RingLog439.scrub(o.error))
          + " · Android API "
          + Build.VERSION.SDK_INT;
    if (!o.listed)
      return "\n\n" + UiText.t(
          "The file is saved, but the Gallery has not listed it yet. Your private copy was kept.")
          + " (RS-U)";
    if (!o.removed) return "\n\n(RS-X)";
    return "";
  }

  /** Restore one file to primary storage: write a part file, verify it,
      rename, scan, then remove the private copy. */
  static Ps450Restore.Outcome legacyOne(final MainActivity a, final File pf,
      PrivateHide.Entry entry, boolean permitBlockedSkip, Uri[] lastOut) {
    final File src;
    try {
      // The private file is resolved against the private directory. Refused paths get a readable
      // reason and other exceptions keep their class and message, both under RS-P.
      src = PrivatePath440.restoreFile(pf, a.privDir());
    } catch (Exception pe) {
      Ps450Restore.Outcome o = new Ps450Restore.Outcome();
      o.code = "RS-P";
      o.error = PrivatePath440.isRefused(pe)
          ? PrivatePath440.why(pe, Build.VERSION.SDK_INT)
          : pe.getClass().getSimpleName() + ": " + pe.getMessage();
      return o;
    }
    try {
      final PrivateHide.Entry e;
      // Only batch calls look up the record and stop on a visible original. Single-file calls use
      // the entry they were given.
      if (permitBlockedSkip) {
        e = PrivateHide.find(a, src.getName());
        if (e != null && !e.originalRemoved && !e.origUri.isEmpty()
            && PrivateHide.originalStillVisible(a, e)) {
          Ps450Restore.Outcome o = new Ps450Restore.Outcome();
          o.code = "RS-B";
          o.error = "blocked";
          return o;
        }
      } else e = entry;
      // Classify by the restored name.
      String name = Ps450Restore.safeName(DlEngine.clean(
          e != null && !e.displayName.isEmpty() ? e.displayName
              : PrivateSpaceUi.displayName(a, src)), 180);
      String extMime = MainActivity.restoreExtMime438(name);
      // With a record, the collection uses its stored collection and MIME type along with the
      // name's type. Without one, only the name's type decides.
      String collection = e != null
          ? RestoreFlow438.collectionFor(e.collection, e.mime, extMime)
          : PrivateHide.collectionForMime(extMime);
      String mime = RestoreFlow438.mimeFor(collection,
          e == null ? null : e.mime, extMime);
      // pl[1] is the folder relative to the external storage root where the file is written.
      String[] pl = Ps450Restore.legacyPlace(collection,
          e == null ? "" : e.relativePath);
      File dir = new File(Environment.getExternalStorageDirectory(), pl[1]);
      // An existing folder is used as is. One that cannot be created ends the restore with RS-C
      // before anything is written.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        Ps450Restore.Outcome o = new Ps450Restore.Outcome();
        o.code = "RS-C";
        o.error = "Folder unavailable: " + pl[1];
        return o;
      }
      // The part file is hidden by its leading dot, made unique by the timestamp and written in
      // the target folder, so the final rename stays within one directory.
      final File part = new File(dir, "." + Ps450Restore.safeName(name, 120)
          + "." + System.currentTimeMillis() + ".rabex-part");
      Part451.track(a, dir);
      final boolean enc = PrivateFileCipher.isEncFile(src);
      // An expected digest is supplied only for encrypted sources whose record holds a SHA-256.
      // Otherwise the digest is null.
      final byte[] digest = enc && e != null && !e.sha256.isEmpty()
          ? Fix453r13.sha(e.sha256) : null;
      final File[] result = new File[1];
      Ps450Restore.Outcome outcome = Ps450Restore.legacyRun(new Ps450Restore.LegacyIo() {
        // Both branches feed the pre digest while writing. flush and sync put the bytes on disk
        // before rereadPart reads them back.
        @Override public long writePart(MessageDigest pre) throws Exception {
          long n;
          try (FileOutputStream out = new FileOutputStream(part)) {
            if (enc) {
              n = PrivateFileCipher.decryptTo(a, src, out, pre);
            } else try (InputStream in = new FileInputStream(src)) {
              n = Ps450Restore.pump(in, out, pre);
            }
            out.flush();
            out.getFD().sync();
          }
          return n;
        }
        @Override public long rereadPart(MessageDigest md) throws Exception {
          try (InputStream in = new FileInputStream(part)) {
            // Reads the part back with no output stream, so the data only passes through md and is
            // counted.
            return Ps450Restore.pump(in, null, md);
          }
        }
        @Override public String finish() throws Exception {
          // Pick a free name right before the rename.
          String finalName = Ps450Restore.uniqueName(name,
              n -> new File(dir, n).exists());
          // With no free name, the method returns null without renaming, leaving the part file in
          // place.
          if (finalName == null) return null;
          File target = new File(dir, finalName);
          // A refused rename throws, so the run does not go on to scanning.
          if (!part.renameTo(target))
            throw new IOException("Rename refused");
          result[0] = target;
          Ps450Date.stampFile(a, target);
          return target.getPath();
        }
        // Waits at most 20 seconds for the scanner. The await result is not checked, so a timeout
        // leaves u[0] null and the method returns false.
        @Override public boolean scan(String path) throws Exception {
          CountDownLatch l = new CountDownLatch(1);
          final Uri[] u = new Uri[]{null};
          MediaScannerConnection.scanFile(a, new String[]{path},
              new String[]{mime}, (p, uri) -> {
                u[0] = uri;
                l.countDown();
              });
          l.await(20, TimeUnit.SECONDS);
          // Only the first scanned URI is kept, so in a batch the dialog's Gallery button opens
          // the first restored file.
          if (u[0] != null && lastOut != null && lastOut[0] == null)
            lastOut[0] = u[0];
          return u[0] != null;
        }
        @Override public void dropPart() {
          // A part file that cannot be deleted is only logged.
          if (part.exists() && !part.delete())
            RingLog439.note(a, "ps450.legacy.part", null);
        }
        @Override public boolean removePrivate() {
          boolean removed = src.delete();
          // The index entry is dropped only after the private file is really deleted.
          if (removed) PrivateHide.remove(a, src.getName());
          return removed;
        }
      }, digest);
      // Failed outcomes are logged under their code before being returned.
      if (!outcome.ok)
        RingLog439.note(a, "ps450.legacy." + outcome.code,
            new IOException(outcome.error));
      return outcome;
    } catch (Throwable t) {
      Ps450Restore.Outcome o = new Ps450Restore.Outcome();
      o.code = "RS-W";
      o.error = t.getClass().getSimpleName()
          + (t.getMessage() == null ? "" : ": " + t.getMessage());
      return o;
    }
  }

  /** Pass-through store that logs failures, keeps the last read error and
      reports the pending row's size. */
  static final class Wrapped implements RestoreFlow438.Store,
      Ps450Restore.RowSize {
    final MainActivity a;
    final Uri uri;
    final RestoreFlow438.Store base;
    /**
     * Volatile so a value set while reading is visible to whichever thread later calls
     * lastReadError.
     */
    volatile String readError = "";

    Wrapped(MainActivity a, Uri uri, RestoreFlow438.Store base) {
      this.a = a;
      this.uri = uri;
      this.base = base;
    }

    @Override public RestoreFlow438.Written openWrite() throws Exception {
      try {
        RestoreFlow438.Written w = base.openWrite();
        // A null writer is logged but still returned, leaving the caller to handle it.
        if (w == null) {
          RingLog439.note(a, "ps450.write.null", null);
        }
        return w;
      } catch (Exception e) {
        RingLog439.note(a, "ps450.write", e);
        throw e;
      }
    }

    @Override public InputStream openRead() throws Exception {
      final InputStream in;
      try {
        in = base.openRead();
      } catch (Exception e) {
        // The error is recorded and logged, then rethrown unchanged.
        readError = e.getClass().getSimpleName()
            + (e.getMessage() == null ? "" : ": " + e.getMessage());
        RingLog439.note(a, "ps450.read", e);
        throw e;
      }
      // A null reader is not logged but gets a fixed message for lastReadError.
      if (in == null) {
        readError = "Gallery gave no reader";
        return null;
      }
      // Failures in either read method are recorded. Only the bulk read also logs them.
      // FilterInputStream's read(byte[]) goes through the three-argument read, so it is covered
      // too.
      return new FilterInputStream(in) {
        @Override public int read() throws IOException {
          try {
            return super.read();
          } catch (IOException e) {
            readError = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw e;
          }
        }
        @Override public int read(byte[] b, int o, int l) throws IOException {
          try {
            return super.read(b, o, l);
          } catch (IOException e) {
            readError = e.getClass().getSimpleName() + ": " + e.getMessage();
            RingLog439.note(a, "ps450.read.io", e);
            throw e;
          }
        }
      };
    }

    @Override public int publish() throws Exception {
      try {
        return base.publish();
      } catch (Exception e) {
        RingLog439.note(a, "ps450.publish", e);
        throw e;
      }
    }

    /**
     * Passed straight through with no logging, like discard below.
     */
    @Override public int pendingState() { return base.pendingState(); }

    @Override public boolean discard() { return base.discard(); }

    @Override public String lastReadError() { return readError; }

    @Override public long rowSize() {
      try {
        Cursor c;
        // From API 30 a query-args bundle with match-pending finds the unpublished row. API 29
        // uses setIncludePending, and older versions use a plain query.
        if (Build.VERSION.SDK_INT >= 30) {
          // MATCH_INCLUDE, so the row is found while still pending.
          Bundle qa = new Bundle();
          qa.putInt("android:query-arg-match-pending", 1);
          c = a.getContentResolver().query(uri,
              new String[]{MediaStore.MediaColumns.SIZE}, qa, null);
        } else if (Build.VERSION.SDK_INT == 29) {
          c = a.getContentResolver().query(
              MediaStore.setIncludePending(uri),
              new String[]{MediaStore.MediaColumns.SIZE},
              null, null, null);
        } else {
          c = a.getContentResolver().query(uri,
              new String[]{MediaStore.MediaColumns.SIZE},
              null, null, null);
        }
        try {
          // Returns -1 when there is no cursor, no row or a null size, and also when any error is
          // thrown.
          return c != null && c.moveToFirst() && !c.isNull(0)
              ? c.getLong(0) : -1;
        } finally {
          if (c != null) c.close();
        }
      } catch (Throwable t) {
        RingLog439.note(a, "ps450.rowsize", t);
        return -1;
      }
    }
  }
}
