package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's dealings with the phone's gallery: sharing an image through a short-lived grant
 * (ImageShareProvider), asking for media access, and the pictures the app saved itself as cleanup
 * candidates.
 */
final class Gallery443Ui {
    private Gallery443Ui() {}

    /** Folders under Pictures where the app saves images (the image viewer and screenshots). */
    static final String[] OWN_FOLDERS = {"Pictures/UCTurbo/", "Pictures/Rabex Browser/"};

    /** Asks Android for the media permissions; the answer comes back with code to the activity. */
    static void requestMedia(MainActivity a, String[] permissions, int code) {
        a.mediaAskedAt = android.os.SystemClock.uptimeMillis();
        try { a.requestPermissions(permissions, code); }
        catch (RuntimeException e) { RabexToast.show(a, "Could not ask for media access", Toast.LENGTH_SHORT); }
    }

    /** Shares encoded image bytes; the type comes from the bytes' signature. */
    static void shareBytes(MainActivity a, byte[] bytes, String title) {
        String ext = ext(bytes);
        write(a, title, ext, out -> out.write(bytes));
    }

    /** Shares a bitmap as PNG. The caller keeps its bitmap. */
    static void shareBitmap(MainActivity a, Bitmap bmp, String title) {
        if (bmp == null || bmp.isRecycled()) { RabexToast.show(a, "Share failed", Toast.LENGTH_SHORT); return; }
        final Bitmap own = bmp.copy(Bitmap.Config.ARGB_8888, false);
        if (own == null) { RabexToast.show(a, "Share failed", Toast.LENGTH_SHORT); return; }
        write(a, title, "png", out -> {
            try { if (!own.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("encode"); }
            finally { own.recycle(); }
        });
    }

    interface Body { void write(FileOutputStream out) throws IOException; }

    /** Writes the file off the UI thread into the share folder, then offers it to a share chooser. */
    private static void write(MainActivity a, String title, String ext, Body body) {
        final File cache = a.getCacheDir();
        new Thread(() -> {
            File out = null;
            try {
                long now = System.currentTimeMillis();
                File dir = QrShare436.dir(cache, now);
                out = new File(dir, "image-" + now + "-" + System.nanoTime() + "." + ext);
                try (FileOutputStream fos = new FileOutputStream(out)) { body.write(fos); }
                Uri uri = ImageShareProvider.add(a, out);
                String mime = "image/" + (ext.equals("jpg") ? "jpeg" : ext);
                a.ui.post(() -> {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    try {
                        Intent s = new Intent(Intent.ACTION_SEND).setType(mime)
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        s.setClipData(ClipData.newRawUri("image", uri));
                        a.startActivity(Intent.createChooser(s, title));
                    } catch (RuntimeException e) {
                        RabexToast.show(a, "No app can share this", Toast.LENGTH_SHORT);
                    }
                });
            } catch (Throwable t) {
                if (out != null) out.delete();
                a.ui.post(() -> RabexToast.show(a, "Share failed", Toast.LENGTH_SHORT));
            }
        }, "gallery-share").start();
    }

    /** png, gif or webp by their signatures, else jpg. */
    static String ext(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 137 && b[1] == 80) return "png";
        if (b.length > 3 && b[0] == 71 && b[1] == 73) return "gif";
        if (b.length > 12 && b[8] == 87 && b[9] == 69) return "webp";
        return "jpg";
    }

    /**
     * One cleanup candidate per folder of images the app saved, as {label, detail, Long bytes,
     * size text, Runnable delete}. Only rows this app wrote are read (Android 10 and newer) and the
     * delete removes exactly those rows. Empty when there are none or Android refuses.
     */
    static List<Object[]> candidates(MainActivity a) {
        List<Object[]> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 29) return out;
        for (String folder : OWN_FOLDERS) {
            List<Uri> rows = new ArrayList<>();
            long bytes = 0;
            try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=?",
                    new String[]{folder, a.getPackageName()}, null)) {
                while (c != null && c.moveToNext()) {
                    rows.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
                    bytes += Math.max(0, c.getLong(1));
                }
            } catch (RuntimeException e) {
                continue;
            }
            if (rows.isEmpty()) continue;
            String name = folder.substring("Pictures/".length(), folder.length() - 1);
            Runnable delete = () -> {
                for (Uri u : rows) try { a.getContentResolver().delete(u, null, null); } catch (RuntimeException ignored) {}
            };
            out.add(new Object[]{UiText.t("Saved images: ") + name,
                    rows.size() + UiText.t(" images Rabex Browser saved in Pictures/") + name,
                    Long.valueOf(bytes), DlEngine.size(bytes), delete});
        }
        return out;
    }
}
