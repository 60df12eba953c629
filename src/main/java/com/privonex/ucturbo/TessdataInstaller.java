package com.privonex.ucturbo;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the Tesseract models shipped in assets/tessdata into filesDir/tessdata, where the engine
 * reads them, and registers the on-device engine with OcrCore once they are there.
 */
final class TessdataInstaller {
    // Set once every bundled model was checked in this process; later calls only register.
    private static boolean checked;

    private TessdataInstaller() {}

    /** The folder holding the installed models; Tesseract is pointed at its parent. */
    static File dir(Context c) {
        return new File(c.getFilesDir(), "tessdata");
    }

    /**
     * Copies each bundled model that is missing or shorter than its asset, through a temp file so
     * a half-written model is never seen, then registers the Tesseract engine. Worker thread.
     */
    static synchronized void ensure(Context c) throws IOException {
        File dir = dir(c);
        if (checked && dir.isDirectory()) { OcrCore.register(new OcrTesseractEngine(c)); return; }
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No tessdata folder");
        AssetManager assets = c.getAssets();
        String[] names = assets.list("tessdata");
        if (names != null) {
            for (String name : names) {
                if (!name.endsWith(".traineddata")) continue;
                File target = new File(dir, name);
                long size = assetSize(assets, "tessdata/" + name);
                if (target.isFile() && target.length() == size) continue;
                File part = new File(dir, name + ".part");
                try (InputStream in = assets.open("tessdata/" + name);
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                if (!part.renameTo(target)) {
                    part.delete();
                    throw new IOException("Could not install " + name);
                }
            }
        }
        checked = true;
        OcrCore.register(new OcrTesseractEngine(c));
    }

    // Compressed assets have no file descriptor, so the length is counted by reading.
    private static long assetSize(AssetManager assets, String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            long total = 0;
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) total += n;
            return total;
        }
    }
}
