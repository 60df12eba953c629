package com.privonex.ucturbo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Publishes a verified MP3 to Download/Rabex Browser/Audio Downloads through MediaStore (Android
 * 10 and later; VdMp3FilePublisher writes the folder itself before that).
 */
final class VdMp3Publisher {
    private VdMp3Publisher() {}

    /** Told the reserved row before any byte is copied into it. */
    interface Receipt { void reserved(Uri uri) throws IOException; }

    /**
     * Inserts a pending row named name, reports it, copies total bytes of source into it and only
     * then makes it visible. A copy that fails, is canceled or ends at another size removes the
     * row again. Returns the row's URI.
     */
    static String publish(Context ctx, File source, long total, String name, AtomicBoolean cancelled,
            Receipt receipt) throws IOException {
        ContentResolver r = ctx.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        v.put(MediaStore.Downloads.MIME_TYPE, "audio/mpeg");
        v.put(MediaStore.Downloads.RELATIVE_PATH, Store451.rel(Store451.AUDIO));
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri u = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (u == null) throw new IOException("Couldn't save the MP3 to Downloads");
        boolean done = false;
        try {
            receipt.reserved(u);
            long copied = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = r.openOutputStream(u)) {
                if (out == null) throw new IOException("Couldn't save the MP3 to Downloads");
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled.get()) throw new IOException("MP3 save canceled");
                    out.write(buffer, 0, n);
                    copied += n;
                }
            }
            if (copied != total) throw new IOException("Saved MP3 size differs");
            ContentValues visible = new ContentValues();
            visible.put(MediaStore.Downloads.IS_PENDING, 0);
            if (r.update(u, visible, null, null) != 1) throw new IOException("Couldn't finish the MP3 in Downloads");
            done = true;
            return u.toString();
        } finally {
            if (!done) try { r.delete(u, null, null); } catch (RuntimeException ignored) {}
        }
    }
}
