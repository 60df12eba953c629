package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/** Async signature preview for the signing panel. */
final class Pdf450Sig {
    private Pdf450Sig() {}

    /** Decode the file off-thread; if it cannot be decoded, hide the preview view. On success the
     *  bitmap is stored in bounds[0], shown, and 'onRead' runs. */
    static void load(final MainActivity a, final File file, final ImageView preview,
                     final Bitmap[] bounds, final Runnable onRead) {
        try {
            PdfUi.POOL.execute(new Runnable() { public void run() {
                Bitmap read = null;
                // Undecodable files give null from decodeFile; any thrown error is treated the
                // same.
                try { read = BitmapFactory.decodeFile(file.getAbsolutePath()); }
                catch (Throwable ignored) {}
                final Bitmap result = read;
                a.ui.post(new Runnable() { public void run() {
                    if (result == null) { preview.setVisibility(View.GONE); return; }
                    // bounds[0] is only set on success; a failed decode leaves the old value.
                    bounds[0] = result;
                    preview.setImageBitmap(result);
                    if (onRead != null) onRead.run();
                } });
            } });
        } catch (Throwable rejected) { preview.setVisibility(View.GONE); }
    }
}
