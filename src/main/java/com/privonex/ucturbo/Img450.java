/*
 * Gathers the helpers behind the image workspace. They decide whether the context is private, pick
 * share-cache directories, build the per-file menu for Private Space images, decrypt an encrypted
 * image into a temporary file before opening a workspace on it, save into Private Space, export to
 * Lens, and delete with a warning. Private Space image actions flow from privateMore to openLocal
 * to show, which hands files to ImageWorkspace through its static pending fields. The static
 * ocrArmed flag is set by ocrOk in private mode and cleared by closed, together with the OCR
 * object's img450 field. Private share files are swept on background threads by opened and, after
 * a grace delay, by closed.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Entry points for the image workspace ({@link ImageWorkspace}) used by private
 * images and Private Space files.
 */
final class Img450 {
    private Img450() {
    }

    /**
     * Action codes passed as a workspace's initial action; privateMore also passes the literal
     * codes -1, 1, 2, 3, 4 and 6 for its other entries.
     */
    static final int ACT_LENS = 8;
    static final int ACT_WALLPAPER = 7;
    /**
     * Delay, 90 seconds, between closing a private workspace and sweeping its share directory, so
     * files just shared stay on disk for that long.
     */
    static final long SHARE_GRACE_MS = 90_000L;
    /**
     * Largest file readLocal accepts: 64 × 1024 × 1024 = 67,108,864 bytes, small enough that the
     * cast to int in readLocal does not overflow.
     */
    static final long LOCAL_LIMIT = 64 * 1024 * 1024;
    /**
     * Age at which opened treats a private share file as a leftover: 10 × 60,000 = 600,000 ms,
     * i.e. ten minutes.
     */
    static final long LEFTOVER_MS = 10 * 60_000L;
    /**
     * Both share directory names are resolved under the app cache directory by shareDir.
     */
    static final String PUBLIC_SHARE_DIR = "image-share";
    static final String PRIVATE_SHARE_DIR = "image-share-private";
    /** The web-image label set. */
    static final String[] WEB_SET = {
            "View image",
            "Download image",
            "Search this image (Google Lens)",
            "Image info",
            "Open image in new tab",
            "Share image",
            "Share image link",
            "Copy image",
            "Read image text (OCR)",
            "Image address and site",
            "Copy image address",
    };
    /** The private-space image label set. */
    static final String[] PRIVATE_SPACE_SET = {
            "Restore to Gallery",
            "Edit image",
            "Share image",
            "Copy image",
            "Set as wallpaper",
            "Search this image (Google Lens)",
            "Read image text (OCR)",
            "Image info",
            "Image to PDF",
            "Delete",
    };

    /** True in Private Space, in an incognito tab, or when that cannot be determined. */
    static boolean priv(MainActivity a) {
        // Because && binds tighter than ||, this is privateWorldActive or (tabs non-empty and
        // current tab incognito); the isEmpty test keeps tab() from being called on an empty list,
        // and a null activity yields false, while any exception counts as private.
        try {
            return a != null && (a.privateWorldActive
                    || !a.tabs.isEmpty() && a.tab().incognito);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Maps privacy to a save-target code: 1 when private, 0 otherwise.
     */
    static int saveTarget(boolean priv) {
        return priv ? 1 : 0;
    }

    static String shareDirName(boolean priv) {
        return priv ? PRIVATE_SHARE_DIR : PUBLIC_SHARE_DIR;
    }

    /** App-cache share directory. */
    static File shareDir(Context c, boolean priv) {
        // The result of mkdirs is not checked; it returns false when the directory already exists,
        // which is the normal case after the first call.
        File d = new File(c.getCacheDir(), shareDirName(priv));
        d.mkdirs();
        return d;
    }

    /**
     * Lowercases first so "PHOTO.JPG" qualifies; matches() must cover the whole string, so the
     * extension has to be the final suffix, e.g. "a.png.txt" does not match.
     */
    static boolean isImageName(String name) {
        return name != null && name.toLowerCase(Locale.ROOT)
                .matches(".*\\.(jpg|jpeg|png|gif|webp|bmp|heic)");
    }

    /** Whether an image opens in the in-app viewer; never in private mode. */
    static boolean inAppImage(String kind, String scheme, String auth, String resolved, boolean priv) {
        // Private mode always declines, as does any kind other than "Image".
        if (priv || !"Image".equals(kind)) {
            return false;
        }
        // file URIs go to the viewer directly; content URIs only when AndroidInputPolicy.content
        // accepts the authority and resolved target; every other scheme is declined.
        if ("file".equals(scheme)) {
            return true;
        }
        return "content".equals(scheme) && AndroidInputPolicy.content(scheme, auth, resolved);
    }

    static String openLabel(boolean incognito) {
        return incognito ? "Open image in private tab" : "Open image in new tab";
    }

    /**
     * Deletes regular files whose modification time is strictly before olderThan and returns how
     * many were actually deleted; subdirectories are skipped, files that fail to delete are not
     * counted, and a null or unlistable directory returns 0.
     */
    static int sweep(File dir, long olderThan) {
        int n = 0;
        File[] fs = dir == null ? null : dir.listFiles();
        if (fs == null) {
            return 0;
        }
        for (File f : fs) {
            if (f.isFile() && f.lastModified() < olderThan && f.delete()) {
                n++;
            }
        }
        return n;
    }

    /** Sweeps private share files left over from earlier sessions. */
    static void opened(MainActivity a, boolean priv) {
        try {
            File dir = new File(a.getCacheDir(), PRIVATE_SHARE_DIR);
            // Cutoff is now minus ten minutes: with now at 1,000,000 ms, only files last modified
            // before 400,000 ms are removed, so files written recently by a live workspace stay.
            final long leftovers = System.currentTimeMillis() - LEFTOVER_MS;
            // The sweep runs on its own thread, keeping directory listing and deletes off the
            // caller; any failure here is swallowed.
            new Thread(() -> sweep(dir, leftovers),
                    "img450-sweep").start();
        } catch (Throwable ignored) {
        }
    }

    /** Releases the local temp, disarms private OCR and schedules a sweep of private share files. */
    static void closed(ImageWorkspace w) {
        try {
            // Only a workspace that has a local temp hands it to Pdf450Temp.done.
            if (w.localTemp != null) {
                Pdf450Temp.done(w.localTemp);
            }
            // Only a private workspace, and only while OCR is armed, clears the flag and the OCR
            // object's img450 field; the inner try keeps a failing ocr() lookup from skipping the
            // sweep below.
            if (w.priv && ocrArmed) {
                ocrArmed = false;
                try {
                    w.a.ocr().img450 = false;
                } catch (Throwable ignored) {
                }
            }
            if (w.priv) {
                File dir = new File(w.a.getCacheDir(), PRIVATE_SHARE_DIR);
                // Cutoff is one second past close time, so every file already present at close
                // qualifies; the main-looper post waits SHARE_GRACE_MS without blocking, then the
                // sweep moves to a new thread.
                final long now = System.currentTimeMillis() + 1000L;
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        new Thread(() -> sweep(dir, now),
                                "img450-sweep").start(), SHARE_GRACE_MS);
            }
        } catch (Throwable t) {
            // Cleanup failures are logged, not thrown, so closing a workspace does not fail
            // because of them.
            RingLog439.note(w.a, "img450.closed", t);
        }
    }

    /** Set while OCR is armed for a private workspace. */
    static boolean ocrArmed;

    /** Private mode arms OCR for the workspace; otherwise the normal OCR check applies. */
    static boolean ocrOk(MainActivity a, boolean priv) {
        // In private mode the normal check is bypassed; the flag and the OCR object's img450 field
        // are set so closed can reset them later, while outside private mode nothing is armed.
        if (priv) {
            ocrArmed = true;
            a.ocr().img450 = true;
            return true;
        }
        return a.ocr().normal();
    }

    /** Reads a whole local file, refusing empty or oversized ones. */
    static byte[] readLocal(File f) throws IOException {
        // A 0-byte file and one over LOCAL_LIMIT are both rejected before allocating, so the int
        // cast below cannot overflow.
        long len = f.length();
        if (len <= 0 || len > LOCAL_LIMIT) {
            throw new IOException("Image size not supported");
        }
        byte[] buf = new byte[(int) len];
        int off = 0;
        try (InputStream in = new FileInputStream(f)) {
            // read may return fewer bytes than requested, so the loop keeps filling from off until
            // the buffer is full or the stream ends.
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        }
        // A file that shrank after length() was taken ends the stream early; this reports it
        // instead of returning a buffer with a zero-filled tail.
        if (off != buf.length) {
            throw new IOException("Short read");
        }
        return buf;
    }

    /** Copies a file into Private Space under a generated name. */
    static Uri savePrivate(MainActivity a, File temp, boolean pdf) throws Exception {
        // The name is "Rabex-image-" plus the current time in ms plus .pdf or .png, chosen by the
        // pdf flag.
        String name = "Rabex-image-" + System.currentTimeMillis()
                + (pdf ? ".pdf" : ".png");
        File dir = a.privDir();
        // The copy is staged in the no-backup files directory; the finally block removes whatever
        // staged copy still exists, whatever path was taken.
        File tmp = File.createTempFile("img450-", ".tmp", a.getNoBackupFilesDir());
        try {
            try (InputStream in = new FileInputStream(temp);
                    OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            // Dl450.sealPrivate is tried first and a non-null result is the stored file; on null
            // the staged copy is renamed into the private directory instead.
            File f = Dl450.sealPrivate(a, tmp, dir, name);
            if (f != null) {
                return Uri.fromFile(f);
            }
            File dest = new File(dir, name);
            // On a name clash, Dl450.numbered(name, 1), then numbered(name, 2), and so on are
            // tried until a free name is found.
            int n = 1;
            while (dest.exists()) {
                dest = new File(dir, Dl450.numbered(name, n++));
            }
            // File.renameTo can fail, for example across file systems; that becomes an
            // IOException, and the finally block deletes the staged copy.
            if (!tmp.renameTo(dest)) {
                throw new IOException("private save");
            }
            return Uri.fromFile(dest);
        } finally {
            // After a successful rename tmp no longer exists; in every other case the staged copy
            // is deleted here.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /** Adds the Google Lens action for local images with a decoded bitmap. */
    static void extra(ImageWorkspace w, ArrayList<String> labels,
                      ArrayList<Runnable> actions) {
        // Needs both a local file and a decoded bitmap; label and action are appended together so
        // the two lists stay index-aligned.
        if (w.local != null && w.bitmap != null) {
            labels.add("Search this image (Google Lens)");
            actions.add(() -> lensLocal(w));
        }
    }

    /**
     * After confirmation, exports a PNG copy of the current bitmap into the private
     * share cache and sends it to the Google Lens app.
     */
    static void lensLocal(ImageWorkspace w) {
        MainActivity a = w.a;
        if (w.bitmap == null || w.closed) {
            return;
        }
        PlainPopupCard.present(a, a.ab(),
                "Send this image to Google Lens?",
                "This picture is sent to Google. Private Space keeps its own copy.")
                .setPositiveButton(UiText.t("Continue"), (d, which) -> {
                    final Bitmap snap;
                    try {
                        // The snapshot is an immutable ARGB_8888 copy made on the calling thread,
                        // so the background encode works on its own pixels; an allocation failure
                        // for a large image is caught and reported instead of crashing.
                        snap = w.bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    } catch (Throwable t) {
                        w.toast("Image too large");
                        return;
                    }
                    new Thread(() -> {
                        File out = null;
                        try {
                            // The PNG is written into the private share directory whatever the
                            // workspace's mode, so the leftover sweep in opened covers it.
                            out = File.createTempFile("lens-", ".png",
                                    shareDir(a, true));
                            try (OutputStream os = new FileOutputStream(out)) {
                                if (!snap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                                    throw new IOException("encode");
                                }
                            }
                            // The provider Uri is sent as the stream extra and as ClipData, with
                            // read permission granted on it.
                            Uri uri = ImageShareProvider.add(a, out);
                            a.ui.post(() -> {
                                Intent share = new Intent(Intent.ACTION_SEND)
                                        .setType("image/png")
                                        .putExtra(Intent.EXTRA_STREAM, uri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.setClipData(ClipData.newRawUri("Image", uri));
                                // Packages are tried in order; the first startActivity that does
                                // not throw ends the loop, and only if both throw is the user told
                                // Lens is missing.
                                for (String pkg : new String[]{
                                        "com.google.android.googlequicksearchbox", "com.google.ar.lens"}) {
                                    try {
                                        Intent t = new Intent(share).setPackage(pkg);
                                        a.startActivity(t);
                                        return;
                                    } catch (Throwable ignored) {
                                    }
                                }
                                RabexToast.show(a, "Google Lens app is not installed", 1);
                            });
                        } catch (Throwable t) {
                            // On failure the partial PNG is deleted and the user told the original
                            // is untouched; the finally recycles the snapshot even if posting the
                            // toast throws.
                            try {
                                if (out != null) {
                                    out.delete();
                                }
                                a.ui.post(() -> RabexToast.show(a,
                                        "Export failed. Original unchanged.", 1));
                            } finally {
                                snap.recycle();
                            }
                            return;
                        }
                        // On success the PNG is already written, so the snapshot's pixels can be
                        // released.
                        snap.recycle();
                    }, "img450-lens").start();
                })
                .setNegativeButton(UiText.t("Cancel"), null)
                .show();
    }

    /** Per-file action menu for images in Private Space; other files use the generic actions. */
    static void privateMore(MainActivity a, Dialog host, View anchor, File f,
                            Runnable refresh) {
        try {
            // The cipher suffix is stripped before the extension test; names that are not images
            // fall back to the generic private-file actions.
            String display = PrivateFileCipher.stripSuffix(f.getName());
            if (!isImageName(display)) {
                a.privateFileActions(f, refresh);
                return;
            }
            final ArrayList<String> labels = new ArrayList<>();
            final ArrayList<Runnable> actions = new ArrayList<>();
            // Labels and actions are appended in pairs so index i of one matches index i of the
            // other, in the same order as PRIVATE_SPACE_SET.
            labels.add("Restore to Gallery");
            actions.add(() -> Ps451.restore(a, f, refresh, null));
            labels.add("Edit image");
            actions.add(() -> openLocal(a, f, -1));
            labels.add("Share image");
            actions.add(() -> openLocal(a, f, 1));
            labels.add("Copy image");
            actions.add(() -> openLocal(a, f, 2));
            labels.add("Set as wallpaper");
            actions.add(() -> openLocal(a, f, ACT_WALLPAPER));
            labels.add("Search this image (Google Lens)");
            actions.add(() -> openLocal(a, f, ACT_LENS));
            labels.add("Read image text (OCR)");
            actions.add(() -> openLocal(a, f, 6));
            labels.add("Image info");
            actions.add(() -> openLocal(a, f, 4));
            labels.add("Image to PDF");
            actions.add(() -> openLocal(a, f, 3));
            labels.add("Delete");
            actions.add(() -> deletePrivate(a, f, refresh));
            // Each action runs only while host is still showing, or when there is no host, so a
            // tap that arrives after the host dialog closed does nothing.
            ArrayList<Runnable> guarded = new ArrayList<>();
            for (Runnable action : actions) {
                guarded.add(() -> {
                    if (host == null || host.isShowing()) {
                        action.run();
                    }
                });
            }
            // HeroMenu is tried first when there is an anchor; a null result falls through to a
            // plain list dialog whose tapped row indexes the same guarded actions.
            if (anchor != null && HeroMenu.open(a, anchor, -1, labels, guarded) != null) {
                return;
            }
            a.showSecureDialog(a.ab()
                    .setTitle(PrivateSpaceUi.displayName(a, f))
                    .setItems(UiText.t(labels.toArray(new String[0])),
                            (d, which) -> guarded.get(which).run()).create());
        } catch (Throwable t) {
            // Any failure while building the menu is logged and the generic actions are shown
            // instead.
            RingLog439.note(a, "img450.more", t);
            a.privateFileActions(f, refresh);
        }
    }

    /** Decrypts only into a private temp, then opens a fresh workspace. */
    static void openLocal(MainActivity a, File encrypted, int action) {
        final String display = PrivateSpaceUi.displayName(a, encrypted);
        // Files that are not encrypted open directly with no temp; encrypted ones are decrypted on
        // a worker thread into a fresh temp in the no-backup files directory.
        if (!PrivateFileCipher.isEncFile(encrypted)) {
            show(a, encrypted, null, display, action);
            return;
        }
        new Thread(() -> {
            File plain = null;
            try {
                plain = Pdf450Temp.create(a.getNoBackupFilesDir());
                try (FileOutputStream out = new FileOutputStream(plain)) {
                    PrivateFileCipher.decryptTo(a, encrypted, out, null);
                }
                final File decoded = plain;
                a.ui.post(() -> {
                    // If the activity is finishing or destroyed by the time decryption ends, the
                    // decrypted temp is released at once instead of opening a workspace.
                    if (a.isDestroyed() || a.isFinishing()) {
                        Pdf450Temp.done(decoded);
                    } else {
                        // The decrypted file is passed both as the file to show and as the temp to
                        // release.
                        show(a, decoded, decoded, display, action);
                    }
                });
            } catch (Throwable t) {
                // A partly written temp is released on any decrypt error before the toast is
                // posted.
                if (plain != null) {
                    Pdf450Temp.done(plain);
                }
                a.ui.post(() -> RabexToast.show(a,
                        "Could not decrypt this private file", 0));
            }
        }, "img450-open").start();
    }

    static void show(MainActivity a, File local, File temp, String display,
                      int action) {
        // The pending file and temp are assigned immediately before construction, so the workspace
        // built next on this thread is the one that sees them.
        ImageWorkspace.pendingLocal = local;
        ImageWorkspace.pendingTemp = temp;
        ImageWorkspace w = new ImageWorkspace(a, "private:"
                + (display == null ? "image" : display));
        // The action code chosen in privateMore is stored after construction.
        w.initialAction = action;
        Lock451.track(w.dialog);
    }

    static void deletePrivate(MainActivity a, File f, Runnable refresh) {
        // The hide record chooses among three warnings: the original was removed when the file was
        // hidden, a gallery original is still visible, or no original could be found.
        PrivateHide.Entry entry = PrivateHide.find(a, f.getName());
        // galleryCopy needs a record whose original was kept, a non-empty original Uri and a
        // passing visibility check; with no record at all the third warning is shown.
        boolean galleryCopy = entry != null && !entry.originalRemoved
                && !entry.origUri.isEmpty()
                && PrivateHide.originalStillVisible(a, entry);
        String warning = entry != null && entry.originalRemoved
                ? "The gallery original was removed when this file was hidden. "
                        + "Deleting now permanently destroys the only copy."
                : galleryCopy ? "This removes the private copy. "
                        + "The gallery original is unaffected."
                        : "No gallery original could be found for this file just now. "
                                + "Deleting may permanently destroy the only copy.";
        a.showSecureDialog(a.ab()
                .setTitle(UiText.t("Delete from Private Space?"))
                .setMessage(UiText.t(warning))
                .setPositiveButton(UiText.t("Delete permanently"), (dialog, which) -> {
                    // The hide record is removed only after a successful delete, so a failed
                    // delete leaves it in place; refresh runs either way.
                    boolean deleted = f.delete();
                    if (deleted) {
                        PrivateHide.remove(a, f.getName());
                    }
                    RabexToast.show(a, deleted
                                    ? "Private copy deleted."
                                    : "Could not delete the private copy.",
                            1);
                    if (refresh != null) {
                        refresh.run();
                    }
                })
                .setNegativeButton(UiText.t("Keep"), null).create());
    }
}
