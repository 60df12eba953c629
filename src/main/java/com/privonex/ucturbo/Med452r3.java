package com.privonex.ucturbo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Rational;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Med452r3 {
    private Med452r3() {}

    static final int SIG_MAX_CHARS = 60;

    static final String LITE_HI = "\u0932\u093e\u0907\u091f (\u0915\u092e \u092e\u0947\u092e\u094b\u0930\u0940)";

    /** Replaces the English or Hindi lite-engine label in {@code text} with
     * {@code shownName}; text without either label is returned unchanged. */
    static String liteSwap(String text, String shownName) {
        if (text == null || shownName == null || shownName.isEmpty()) return text;
        // Swap only the two known renderings of the label.
        if (text.indexOf("lite (low memory)") < 0 && text.indexOf(LITE_HI) < 0) return text;
        return text.replace("lite (low memory)", "\u0000")
            .replace(LITE_HI, "\u0000").replace("\u0000", shownName);
    }

    static String liteShown(String raw) {
        String shown = "lite (low memory)";
        // A localization fault must not propagate to the caller.
        try { shown = UiText.t("lite (low memory)"); } catch (Throwable t) { /* keep English */ }
        return liteSwap(raw, shown);
    }

    static final long SPIN_GIVE_UP_MS = 30_000;
    static boolean spinGaveUp(boolean earlyDownloadFolder, long downloadSelectedAtMs) {
        return earlyDownloadFolder && (downloadSelectedAtMs >= SPIN_GIVE_UP_MS);
    }
    static final int ORIENT_WAIT_TRIES = 2;
    static boolean waitSize(boolean orientFlip, int orientTries) {
        // Give up after ORIENT_WAIT_TRIES tries so a size that never changes is not waited on forever.
        return orientFlip && orientTries < ORIENT_WAIT_TRIES;
    }

    /** Are the two download notification channels deliverable? A null array
     * counts as on; any channel with IMPORTANCE_NONE turns it off. */
    static boolean chansOn(int[] imp) {
        if (imp == null) return true;
        for (int i : imp) if (i == NotificationManager.IMPORTANCE_NONE) return false;
        return true;
    }
    static boolean chansOn(NotificationManager nm) {
        try {
            if (nm == null || Build.VERSION.SDK_INT < 26) return true;
            final String[] chans = {"uct_dl", "uct_dl_done"};
            int[] imp = new int[chans.length];
            for (int i = 0; i < chans.length; i++) {
                NotificationChannel c = nm.getNotificationChannel(chans[i]);
                // Missing channel ⇒ not yet created ⇒ treat as ON.
                imp[i] = (c == null) ? NotificationManager.IMPORTANCE_DEFAULT
                                     : c.getImportance();
            }
            return chansOn(imp);
        } catch (Throwable t) { return true; }
    }

    /** Cache key for a source, built from its base and last-modified time. */
    static String srcKey(String base, long lastModified) {
        if (base == null || base.isEmpty()) return null;
        return "src:" + base + "#" + lastModified;
    }

    // Access-ordered LRU, bounded to 32 entries; callers synchronize on the map.
    static final Map<String, String> CQ_SRC =
            new LinkedHashMap<String, String>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) {
                    return size() > 32;
                }
            };

    /** Maps the Cq451 key of {@code file} to the source key of {@code uri}; best effort. */
    static void cqSrc(File file, Uri uri, long lastModified) {
        if (file == null || uri == null) return;
        try {
            String key = srcKey(uri.toString(), lastModified);
            if (key == null) return;
            synchronized (CQ_SRC) {
                CQ_SRC.put(Cq451.key(file), key);
            }
        } catch (Throwable t) { /* best effort */ }
    }

    static String cqKey(Map<String, String> map, String key) {
        synchronized (map) {
            String mapped = map.get(key);
            return mapped != null ? mapped : key;
        }
    }

    static String cqKey(File file) {
        return cqKey(CQ_SRC, Cq451.key(file));
    }

    static void stillWanted(boolean wanted) throws InterruptedIOException {
        if (!wanted) throw new InterruptedIOException("Measuring no longer needed");
    }

    /** Trimmed text, cut to SIG_MAX_CHARS code points. */
    static String sigText(String text) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.codePointCount(0, trimmed.length()) <= SIG_MAX_CHARS) return trimmed;
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, SIG_MAX_CHARS)).trim();
    }

    /** Mutable ARGB_8888 copy, or null when the bitmap is missing, recycled or cannot be copied. */
    static Bitmap copyOrNull(Bitmap bitmap) {
        Bitmap copy = null;
        if (bitmap != null) {
            try {
                if (!bitmap.isRecycled()) copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Throwable t) { /* stays null */ }
        }
        return copy;
    }

    /** Saves a PNG copy of the bitmap to Pictures on a background thread; the original is not touched. */
    static void saveOcrCopy(MainActivity activity, Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < 29) {
            RabexToast.show(activity, "Save new image copy needs Android 10 or newer", 1);
            return;
        }
        Bitmap copy = null;
        if (bitmap != null) {
            try {
                if (!bitmap.isRecycled()) copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } catch (Throwable t) { /* stays null */ }
        }
        if (copy == null) {
            RabexToast.show(activity, "Could not finish saving image copy. Original untouched.", 1);
            return;
        }
        final Bitmap png = copy;
        new Thread(() -> {
            boolean saved = false;
            try {
                ContentValues values = new ContentValues();
                values.put("_display_name", "RABEX-OCR-" + System.currentTimeMillis() + "-"
                        + UUID.randomUUID().toString().substring(0, 8) + ".png");
                values.put("mime_type", "image/png");
                values.put("relative_path", "Pictures/Rabex Browser");
                MediaStorePublish.publish(activity.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, stream -> {
                            if (!png.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException();
                        });
                saved = true;
            } catch (Throwable t) { /* reported below */ }
            try { png.recycle(); } catch (Throwable t) { /* ignore */ }
            final boolean ok = saved;
            try {
                activity.ui.post(() -> {
                    try {
                        RabexToast.show(activity, ok ? "New PNG copy saved to Pictures/Rabex Browser"
                                : "Could not finish saving image copy. Original untouched.", 1);
                    } catch (Throwable t) { /* ignore */ }
                });
            } catch (Throwable t) { /* ignore */ }
        }, "rabex-ocr-save").start();
    }

    /** Picture-in-picture aspect ratio, clamped to 2.39:1 either way; 16:9 when the size is unknown. */
    static int[] pipRatio(int width, int height) {
        if (width <= 0 || height <= 0) return new int[]{16, 9};
        float ratio = (float) width / height;
        if (ratio > 2.39f) return new int[]{239, 100};
        if (ratio < 0.4184f) return new int[]{100, 239};
        return new int[]{width, height};
    }

    static void pipShape(PlayerActivity activity) {
        if (Build.VERSION.SDK_INT < 26 || activity == null || !activity.inPip || activity.audioMode
                || activity.player == null) return;
        try {
            int[] ratio = pipRatio(activity.vw, activity.vh);
            activity.setPictureInPictureParams(Pl450Ui.pipActions(activity,
                    new PictureInPictureParams.Builder().setAspectRatio(new Rational(ratio[0], ratio[1]))).build());
        } catch (Throwable t) { /* ignore */ }
    }
}
