/*
 * Runs Tesseract recognition on a bitmap using trained-data files found in the installer's
 * directory. available() requires both a one-time native probe and at least one accepted model,
 * and languages() rescans the directory on each call. recognize() checks the requested language
 * against that scan before creating a fresh TessBaseAPI. It then reads the full text and per-line
 * boxes, and frees the native objects on every exit.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** Offline engine backed by Tesseract LSTM models through Tesseract4Android.
 * A missing native library or absent trained data makes it unavailable
 * instead of emitting fabricated text. */
final class OcrTesseractEngine implements OcrCore.Engine {
    /**
     * Uses the application context when there is one, so an engine kept in OcrCore's static list
     * does not hold a shorter-lived context.
     */
    private final Context ctx;
    /**
     * Cached probe result, null until the first probe; concurrent first calls may each probe,
     * which only repeats the same test.
     */
    private volatile Boolean nativeOk;

    OcrTesseractEngine(Context context) {
        ctx = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    @Override public String id() {
        return "tesseract 5.5.1 (Tesseract4Android 4.9.0, offline LSTM)";
    }

    private boolean nativeLoaded() {
        if (nativeOk == null) {
            boolean ok = false;
            try {
                // Probe once that the native library can be used.
                TessBaseAPI probe = new TessBaseAPI();
                probe.recycle();
                ok = true;
            } catch (Throwable ignored) {
                ok = false;
            }
            nativeOk = ok;
        }
        return nativeOk;
    }

    @Override public boolean available() {
        return nativeLoaded() && languages().length > 0;
    }

    /**
     * Lists model codes from files named code.traineddata by stripping the 12-character suffix, so
     * eng.traineddata gives eng. Files of 100,000 bytes or less, and codes that OcrPolicy.model
     * rejects, are skipped. The list is sorted for a stable order, and a missing or unreadable
     * directory gives an empty array.
     */
    @Override public String[] languages() {
        ArrayList<String> installed = new ArrayList<>();
        File[] entries = TessdataInstaller.dir(ctx).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                String name = entry.getName();
                if (!name.endsWith(".traineddata")) continue;
                String code = name.substring(0, name.length() - 12);
                if (OcrPolicy.model(code) && entry.length() > 100_000L)
                    installed.add(code);
            }
        }
        Collections.sort(installed);
        return installed.toArray(new String[0]);
    }

    private boolean modelPresent(String language) {
        try {
            return new File(TessdataInstaller.dir(ctx), language + ".traineddata")
                    .length() > 100_000L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override public OcrCore.Result recognize(Bitmap image, String language)
            throws Exception {
        if (image == null) throw new IllegalArgumentException("No usable image");
        if (language == null) language = "eng";
        if (!OcrPolicy.language(language, languages()))
            throw new IllegalArgumentException("Language unavailable");
        // A new native instance per call, so no state carries over between images.
        TessBaseAPI api = new TessBaseAPI();
        try {
            // A false return means the data for this language could not be loaded.
            if (!api.init(ctx.getFilesDir().getAbsolutePath(), language)) {
                throw new Exception("Text reading isn't available for this language.");
            }
            api.setImage(image);
            String fullText = api.getUTF8Text();
            if (fullText == null) fullText = "";

            ArrayList<OcrCore.Block> blocks = new ArrayList<>();
            ResultIterator tokens = api.getResultIterator();
            if (tokens != null) {
                try {
                    tokens.begin();
                    do {
                        String lineText = tokens.getUTF8Text(
                                TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                        Rect box = tokens.getBoundingRect(
                                TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                        // Lines lacking either text or a box are skipped.
                        if (lineText != null && box != null)
                            blocks.add(new OcrCore.Block(lineText, new Rect(box)));
                        // At most 2000 lines are collected.
                        if (blocks.size() >= 2000) break;
                    } while (tokens.next(
                            TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE));
                } finally {
                    // The iterator is freed even if reading a line throws.
                    tokens.delete();
                }
            }
            return new OcrCore.Result(fullText, blocks, id(), language);
        } finally {
            // Recycling errors are swallowed so they cannot replace the result or the original
            // exception.
            try { api.recycle(); } catch (Throwable ignored) {}
        }
    }
}
