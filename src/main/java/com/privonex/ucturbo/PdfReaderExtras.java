/*
 * Keeps reader display and insertion helpers in one static holder. The tone is an int kept in
 * shared preferences, and callers turn it into a view colour filter and a backdrop colour.
 * Stickers, typed names and pad drawings all become ARGB bitmaps, and these are written as PNG or
 * JPEG files: throwaway images go in the cache dir, and kept signatures go in the files dir. For
 * signatures, chooseSignature lists files from savedSignatures; a new one comes from
 * createSignature, which tries PdfToolsUi through reflection first and falls back to ownPad. Each
 * path ends by handing a File to the caller's Consumer.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reader-level additions: low-light tone filters built from a ColorMatrix; sticker
 * images and blank/lined/grid page creation; imported photos with EXIF orientation
 * applied; and signatures as a persisted library plus a drawing/typing pad whose
 * ink is exported tight-cropped.
 */
final class PdfReaderExtras {

    /**
     * Holds only static helpers, so the constructor is private to stop instances.
     */
    private PdfReaderExtras() {}

    // ── Tones ──

    static final int TONE_NORMAL = 0, TONE_NIGHT = 1, TONE_SEPIA = 2;

    /**
     * Reads the same file and key that setTone writes, defaulting to TONE_NORMAL when nothing is
     * stored yet. No range check is made, so a stored value outside 0..2 reaches toneName, filter
     * and paperBg, which all treat it as the normal tone.
     */
    static int tone(Context c) {
        return c.getSharedPreferences("rabex_pdf", Context.MODE_PRIVATE)
                .getInt("pdf_reader_tone", TONE_NORMAL);
    }

    /**
     * apply() writes asynchronously, but the in-memory preferences update at once, so a tone()
     * call straight after already sees the new value.
     */
    static void setTone(Context c, int tone) {
        c.getSharedPreferences("rabex_pdf", Context.MODE_PRIVATE)
                .edit().putInt("pdf_reader_tone", tone).apply();
    }

    /**
     * Any value other than TONE_NIGHT or TONE_SEPIA, including out-of-range ones, is labelled
     * "Day".
     */
    static String toneName(int tone) {
        return tone == TONE_NIGHT ? "Night" : tone == TONE_SEPIA ? "Sepia" : "Day";
    }

    /** Dark page paper with warm-bright ink — inverted but not harsh. */
    static ColorMatrix night() {
        // Built in two stages: the 4x5 matrix below is applied first, then postConcat applies the
        // second matrix to its output. Swapping the order would give a different result.
        final ColorMatrix cm = new ColorMatrix(new float[]{
                0.402f,  -1.174f,      -0.228f, 0, 255,
                -0.598f, -0.17400002f, -0.228f, 0, 255,
                -0.598f, -1.174f,      0.772f,  0, 255,
                0,       0,            0,       1, 0
        });
        // Applies a per-channel scale and offset to the output of the first matrix. Alpha passes
        // through unchanged in both stages.
        cm.postConcat(new ColorMatrix(new float[] {
                0.84f, 0,    0,    0, 24,
                0,    0.84f, 0,    0, 24,
                0,    0,    0.82f, 0, 28,
                0,    0,    0,    1, 0
        }));
        // A new matrix is built on every call, so callers may change the result without affecting
        // later calls.
        return cm;
    }

    /**
     * Starts from the identity matrix and sets saturation to 0.25, which keeps a quarter of the
     * colour. It then scales and offsets each RGB channel.
     */
    static ColorMatrix sepia() {
        final ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.25f);
        // postConcat applies this tint after the desaturation, so the offsets work on the already
        // greyed colour.
        cm.postConcat(new ColorMatrix(new float[] {
                0.89001f, 0,      0,        0, 20,
                0,        0.851f, 0,        0, 14,
                0,        0,      0.74536f, 0, 6,
                0,        0,      0,        1, 0
        }));
        // Alpha is left as it was, so transparent parts of a page stay transparent.
        return cm;
    }

    /** null = leave colours untouched. */
    static ColorFilter filter(int tone) {
        // A new filter object is made on each call. For TONE_NORMAL or an unknown value the caller
        // gets null and must clear any filter it set before.
        return tone == TONE_NIGHT ? new ColorMatrixColorFilter(night())
                : tone == TONE_SEPIA ? new ColorMatrixColorFilter(sepia()) : null;
    }

    /** Page paper colour under the tone (read mode backdrop). */
    static int paperBg(Context c, int tone) {
        // Night and sepia use fixed backdrops. Only the normal tone depends on PdfUi.dark, so it
        // follows the app's light or dark theme.
        if (tone == TONE_NIGHT) return 0xFF121212;
        if (tone == TONE_SEPIA) return 0xFFE9DFC8;
        return PdfUi.dark(c) ? 0xFF1D1716 : 0xFFEFE7E4;
    }

    // ── Ink image files ──

    static File inkDir(Context c) {
        // Lives under the cache dir, which Android may clear. It suits throwaway ink images but
        // not the signature library, which uses sigDir.
        final File d = new File(c.getCacheDir(), "pdf-ink");
        // mkdirs() returns false when the folder already exists. The result is ignored, so a
        // failure to create it only shows later as a write error.
        d.mkdirs();
        return d;
    }

    /**
     * The caller keeps ownership of the bitmap: it is compressed but never recycled here.
     */
    static File savePng(Context c, Bitmap b, String prefix) throws IOException {
        // System.nanoTime() in the name keeps files from repeated calls with the same prefix
        // apart. For example, prefix "sig" gives a name like sig_<nanos>.png.
        final File out = new File(inkDir(c), prefix + "_" + System.nanoTime() + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless and keeps alpha, so transparent ink backgrounds survive; the 100
            // quality value has no effect for PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    // ── Stickers and blank pages ──

    static final int PAGE_BLANK = 0, PAGE_LINED = 1, PAGE_GRID = 2;

    /** Stamp pack. */
    static final String[] STICKERS = {
            "APPROVED", "PAID", "RECEIVED", "CONFIDENTIAL", "DRAFT",
            "VERIFIED", "check", "cross", "star", "arrow"};

    /** A no-dependency sticker bitmap — ruled word stamps and simple drawn marks. */
    static Bitmap sticker(String name) {
        // Only these four names get a drawn mark on a 300x300 canvas. Every other string,
        // including names not in STICKERS, falls through to the word stamp below.
        if (name.equals("check") || name.equals("cross")
                || name.equals("star") || name.equals("arrow")) {
            final int s = 300;
            final Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            final Canvas cv = new Canvas(b);
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            // A 34 px round-capped stroke on a 300 px canvas keeps the marks bold after
            // downscaling in stickerPreview.
            p.setStrokeWidth(34);
            if (name.equals("check")) {
                p.setColor(0xFF1E8E3E);
                final Path path = new Path();
                path.moveTo(50, 160);
                path.lineTo(125, 235);
                path.lineTo(255, 70);
                cv.drawPath(path, p);
            } else if (name.equals("cross")) {
                p.setColor(0xFFD93025);
                cv.drawLine(70, 70, 230, 230, p);
                cv.drawLine(230, 70, 70, 230, p);
            } else if (name.equals("star")) {
                // The star is filled, not stroked, so the stroke settings set above are not used
                // for it.
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFF9AB00);
                final Path path = new Path();
                for (int i = 0; i < 10; i++) {
                    // Ten points 36 degrees apart, starting at the top (-90 degrees). Even indices
                    // sit on the outer radius 140 and odd ones on the inner radius 58, which gives
                    // five points around (150, 158).
                    final double a = -Math.PI / 2 + i * Math.PI / 5;
                    final double r = i % 2 == 0 ? 140 : 58;
                    final float x = (float) (150 + r * Math.cos(a));
                    final float y = (float) (158 + r * Math.sin(a));
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
                cv.drawPath(path, p);
            } else {
                // The arrow is a shaft from x 40 to 240 plus an open chevron whose tip is at (250,
                // 150).
                p.setColor(0xFFE53935);
                cv.drawLine(40, 150, 240, 150, p);
                final Path path = new Path();
                path.moveTo(170, 80);
                path.lineTo(250, 150);
                path.lineTo(170, 220);
                cv.drawPath(path, p);
            }
            return b;
        }
        // Word stamps are 200 px high, with 60 px of padding on each side of the text.
        final int pad = 60;
        final int h = 200;
        final Paint warm = new Paint(Paint.ANTI_ALIAS_FLAG);
        warm.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        // Text size is 0.55 of the height, which is 110 px, and letter spacing is set before
        // measuring so the width includes it.
        warm.setTextSize(h * 0.55f);
        warm.setLetterSpacing(0.06f);
        // The width follows the text. For example, text measuring 480 px gives a 600x200 bitmap.
        final int w = (int) warm.measureText(name) + pad * 2;
        final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(b);
        // APPROVED, PAID and VERIFIED share one colour; RECEIVED and DRAFT have their own.
        // CONFIDENTIAL and any unknown word use the last colour.
        final int color = name.equals("APPROVED") || name.equals("PAID") || name.equals("VERIFIED")
                ? 0xFF1E8E3E : name.equals("RECEIVED") ? 0xFF1A73E8
                : name.equals("DRAFT") ? 0xFF5F6368 : 0xFFD93025;
        // Double-ruled stamp border.
        final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(12);
        border.setColor(color);
        // The outer border is inset 8 px, so half of the 12 px stroke is not clipped at the bitmap
        // edge.
        cv.drawRoundRect(new RectF(8, 8, w - 8, h - 8), 28, 28, border);
        border.setStrokeWidth(4);
        // The thin inner border is inset 26 px, which leaves a gap between the two rules.
        cv.drawRoundRect(new RectF(26, 26, w - 26, h - 26), 18, 18, border);
        warm.setColor(color);
        // The baseline sits 38 px below the vertical centre, at 138 for h = 200, so the 110 px
        // caps look centred between the borders.
        final float y = h / 2f + 38;
        cv.drawText(name, pad, y, warm);
        return b;
    }

    /** Downscaled preview of a sticker, at most 160 px on its longest side. */
    static Bitmap stickerPreview(String name) {
        // Renders the full sticker first, then scales it. The full bitmap is recycled only when a
        // smaller copy replaces it.
        final Bitmap full = sticker(name);
        final int max = 160;
        final int longest = Math.max(full.getWidth(), full.getHeight());
        // With the current sizes this early return never fires: marks are 300 px and stamps are at
        // least 120 px wide plus the text.
        if (longest <= max) return full;
        // Integer scaling keeps the aspect ratio. A 600x200 stamp becomes 160x53 (200*160/600 =
        // 53.33, truncated), and a 300x300 mark becomes 160x160.
        final Bitmap small = Bitmap.createScaledBitmap(full,
                full.getWidth() * max / longest, full.getHeight() * max / longest, true);
        full.recycle();
        return small;
    }

    // ── New pages and imported photos ──

    /** A one-page PDF of the given size in points (A4 when out of range), blank,
     *  lined or grid. */
    static File newPage(Context c, float point_w, float point_h, int type) throws IOException {
        // PDFBox on Android needs its resource loader set up with a Context before any document is
        // built, so this comes first.
        PDFBoxResourceLoader.init(c);
        // Sizes under 72 or over 5000 points in either axis fall back to A4 portrait. For example,
        // 50x50 becomes 595x842.
        if (point_w < 72 || point_h < 72 || point_w > 5000 || point_h > 5000) {
            point_w = 595;
            point_h = 842;
        }
        // The output file exists before the document is built, so the catch below can remove it if
        // saving fails.
        final File out = PdfUi.temp(c, ".pdf");
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage(new PDRectangle(point_w, point_h));
            doc.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                // For A4, k = 1. For a 612 pt wide page, k is about 1.029, so margins, spacing and
                // line widths grow in proportion.
                final float k = point_w / 595f; // scale everything relative to the A4 width
                if (type == PAGE_LINED) {
                    s.setStrokingColor(0.62f, 0.77f, 0.92f);
                    s.setLineWidth(0.6f * k);
                    // PDF y grows upward, so rules start 72k below the top and step down by 24k
                    // while above 40k. For A4 that is y = 770, 746, … 50, which is 31 lines.
                    for (float y = point_h - 72 * k; y > 40 * k; y -= 24 * k) {
                        s.moveTo(28 * k, y);
                        s.lineTo(point_w - 28 * k, y);
                    }
                    // All rules are queued as subpaths and stroked once. The margin rule below
                    // needs its own stroke because its colour and width differ.
                    s.stroke();
                    // A red margin rule like a real ruled page.
                    s.setStrokingColor(0.93f, 0.45f, 0.45f);
                    s.setLineWidth(0.8f * k);
                    // The vertical margin sits 70k from the left and runs from 24k below the top
                    // to 24k above the bottom.
                    s.moveTo(70 * k, point_h - 24 * k);
                    s.lineTo(70 * k, 24 * k);
                    s.stroke();
                } else if (type == PAGE_GRID) {
                    s.setStrokingColor(0.84f, 0.84f, 0.86f);
                    s.setLineWidth(0.4f * k);
                    final float cell = 18f * k;
                    // Offset so the field sits centred rather than edge-to-edge.
                    final float ox = (point_w % cell) / 2f;
                    final float oy = (point_h % cell) / 2f;
                    // Vertical lines run the full page height; a line is drawn at every x from ox
                    // while x < point_w.
                    for (float x = ox; x < point_w; x += cell) {
                        s.moveTo(x, 0);
                        s.lineTo(x, point_h);
                    }
                    for (float y = oy; y < point_h; y += cell) {
                        s.moveTo(0, y);
                        s.lineTo(point_w, y);
                    }
                    s.stroke();
                } // PAGE_BLANK draws nothing
            }
            // The content stream is closed by its try block before save, which the save needs for
            // a complete page.
            doc.save(out);
            return out;
        } catch (Throwable t) {
            out.delete();
            throw t instanceof IOException ? (IOException) t : new IOException("Could not create the page");
        }
    }

    /** A picked photo -> an image file in the ink cache, with EXIF orientation baked so
     *  the image lands the way it looked in the viewer. */
    static File importPhoto(Context c, Uri uri) throws Exception {
        // The picked content is copied to a temp file first so that both the EXIF read and the
        // decode read from a plain file. The finally block always deletes this copy.
        final File src = PdfUi.toCache(c, uri, ".img");
        try {
            int rotate = 0;
            try (InputStream in = new FileInputStream(src)) {
                // Only the three pure rotations are handled. Mirrored orientations and any other
                // value fall to the default case and are not rotated.
                switch (new ExifInterface(in).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotate = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotate = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotate = 270; break;
                    default: rotate = 0;
                }
            } catch (Throwable ignored) {
                // Unreadable EXIF: keep the image as decoded.
            }
            // The bitmap is decoded separately from the EXIF read. A null result means the file is
            // not an image that can be decoded, which is reported as an IOException.
            Bitmap bmp = PdfInk.decode(src, 2000);
            if (bmp == null) throw new IOException("This image could not be read");
            if (rotate != 0) {
                final Matrix m = new Matrix();
                m.postRotate(rotate);
                // Rotating by 90 or 270 swaps width and height. Filtering is on, so edges are
                // smoothed.
                final Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), m, true);
                // createBitmap can return the source itself, so the original is recycled only when
                // a new bitmap came back. Recycling the shared one would break the result.
                if (rotated != bmp) bmp.recycle();
                bmp = rotated;
            }
            // Keep PNG when the image has transparent pixels; otherwise JPEG.
            final boolean keep_alpha = bmp.hasAlpha() && hasTransparentPixels(bmp);
            final File img = new File(inkDir(c), "photo_" + System.nanoTime()
                    + (keep_alpha ? ".png" : ".jpg"));
            try (OutputStream os = new FileOutputStream(img)) {
                // PNG at 100 keeps transparency. Everything else is saved as JPEG at quality 90,
                // which drops alpha and gives a smaller file.
                bmp.compress(keep_alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        keep_alpha ? 100 : 90, os);
            }
            // If compress or the write throws, this recycle is skipped, but the finally block
            // still deletes the temp copy.
            bmp.recycle();
            return img;
        } finally {
            src.delete();
        }
    }

    /**
     * Samples about a 40x40 grid rather than every pixel. Any sample with alpha below 250 counts
     * as transparent.
     */
    static boolean hasTransparentPixels(Bitmap b) {
        final int width = b.getWidth();
        final int height = b.getHeight();
        // The step is height/40, with a minimum of 1. A 2000x1500 image steps 37 rows and 50
        // columns, so 41 rows by 40 columns are sampled. Images under 40 px on a side are scanned
        // in full.
        for (int y = 0; y < height; y += Math.max(1, height / 40)) {
            for (int x = 0; x < width; x += Math.max(1, width / 40)) {
                if (Color.alpha(b.getPixel(x, y)) < 250) return true;
            }
        }
        return false;
    }

    /** Pixel dimensions without decoding the image. */
    static float[] imageSize(File img) {
        // inJustDecodeBounds fills only outWidth and outHeight, without allocating any pixels.
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(img.getPath(), o);
        // A file that cannot be read leaves the sizes at -1, and max(1, …) turns that into 1x1 so
        // callers never divide by zero.
        return new float[]{Math.max(1, o.outWidth), Math.max(1, o.outHeight)};
    }

    // ── Signature library + pad ──

    static File sigDir(Context c) {
        // The files dir is not cleared like the cache, so saved signatures persist between runs.
        final File d = new File(c.getFilesDir(), "pdf_signatures");
        d.mkdirs();
        return d;
    }

    /** Signatures from PdfToolsUi when it provides them, then the local library, newest first. */
    static List<File> savedSignatures(Context c) {
        // The order is PdfToolsUi's list first, then local files newest first. Any file already
        // collected is skipped, using File.equals, which compares paths.
        final ArrayList<File> out = new ArrayList<>();
        try {
            // A static PdfToolsUi.savedSignatures(Context) is found by name at runtime. If the
            // class or method is missing or throws, the catch leaves the list empty and only the
            // local library is used.
            final Object value = Class.forName("com.privonex.ucturbo.PdfToolsUi")
                    .getDeclaredMethod("savedSignatures", Context.class)
                    .invoke(null, c);
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    // Entries are checked one by one, so non-File items and paths that are no
                    // longer regular files are dropped.
                    if (item instanceof File && ((File) item).isFile()) out.add((File) item);
                }
            }
        } catch (Throwable ignored) {
            // No tool-layer helper: fall back to the local library only.
        }
        // listFiles() returns null when the folder cannot be read, hence the null check.
        final File[] fallback = sigDir(c).listFiles();
        if (fallback != null) {
            // Sorting is by lastModified, descending, so the most recent signatures come first.
            Arrays.sort(fallback, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : fallback) {
                // Only .png files count, so any other file in the folder is ignored.
                if (f.getName().endsWith(".png") && !out.contains(f)) out.add(f);
            }
        }
        return out;
    }

    static void createSignature(MainActivity a, Consumer<File> done) {
        // Prefer PdfToolsUi's creator when it is present; otherwise use the local pad.
        try {
            // PdfToolsUi.createSignature(MainActivity, Consumer) is looked up by name. If it is
            // missing, is not accessible, or throws during invoke, the catch falls through to the
            // local pad.
            final Method m = Class.forName("com.privonex.ucturbo.PdfToolsUi")
                    .getDeclaredMethod("createSignature", MainActivity.class, Consumer.class);
            m.setAccessible(true);
            // The external creator hands back a Bitmap. A null bitmap means nothing was made, and
            // done is then never called.
            m.invoke(null, a, (Consumer<Bitmap>) bmp -> {
                if (bmp == null) return;
                try {
                    // Bitmaps from this path are saved to the ink cache with the "sig" prefix, not
                    // into sigDir. The bitmap itself is not recycled here.
                    done.accept(savePng(a, bmp, "sig"));
                } catch (Throwable t) {
                    PdfUi.toast(a, "Could not keep the signature");
                }
            });
            // Returning here skips the local pad once the external creator has been started.
            return;
        } catch (Throwable ignored) {
            // Creator unavailable.
        }
        ownPad(a, done);
    }

    /** Saved signatures as a tap-to-place strip, plus a button for a new one. */
    static void chooseSignature(MainActivity a, Consumer<File> done) {
        // With no saved signatures there is nothing to pick from, so it goes straight to creating
        // one.
        final List<File> saved = savedSignatures(a);
        if (saved.isEmpty()) {
            createSignature(a, done);
            return;
        }
        final LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PdfUi.dp(a, 16), PdfUi.dp(a, 6), PdfUi.dp(a, 16), 0);
        // The dialog is created only at the end, so this one-slot array lets the click lambdas
        // built earlier dismiss it. The null checks cover taps before it is set.
        final Dialog[] dialog = new Dialog[1];
        final HorizontalScrollView scroll = new HorizontalScrollView(a);
        final LinearLayout strip = PdfUi.row(a);
        scroll.addView(strip);
        // At most 8 thumbnails are shown. Files that fail to decode are skipped silently, so the
        // strip may hold fewer.
        for (File f : saved.subList(0, Math.min(8, saved.size()))) {
            final ImageView thumb = new ImageView(a);
            final Bitmap bmp = PdfInk.decode(f, 360);
            if (bmp == null) continue;
            thumb.setImageBitmap(bmp);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setBackground(PdfUi.round(0xFFFFFFFF, PdfUi.dp(a, 12), PdfUi.line(a), Math.max(1, PdfUi.dp(a, 1))));
            thumb.setPadding(PdfUi.dp(a, 8), PdfUi.dp(a, 8), PdfUi.dp(a, 8), PdfUi.dp(a, 8));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(PdfUi.dp(a, 150), PdfUi.dp(a, 84));
            tp.rightMargin = PdfUi.dp(a, 10);
            // Dismisses before calling done, so the caller's placement UI runs with the chooser
            // already closed.
            thumb.setOnClickListener(v -> {
                if (dialog[0] != null) dialog[0].dismiss();
                done.accept(f);
            });
            strip.addView(thumb, tp);
        }
        body.addView(PdfUi.label(a, "Tap a saved signature to place it", 13f, PdfUi.sub(a), false));
        body.addView(scroll, PdfUi.gap(a, 10));
        // The chooser closes before the creator opens, so only one dialog shows at a time.
        body.addView(PdfUi.button(a, "add", "New signature", true, v -> {
            if (dialog[0] != null) dialog[0].dismiss();
            createSignature(a, done);
        }), PdfUi.gap(a, 14));
        dialog[0] = a.ab().setTitle(UiText.t("Sign")).setView(body)
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Local signature pad: draw or type, saved into the signature library. */
    static void ownPad(MainActivity a, Consumer<File> done) {
        final LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PdfUi.dp(a, 16), PdfUi.dp(a, 4), PdfUi.dp(a, 16), 0);
        // The pad draws strokes, while the name field and preview serve the typed mode. Both sit
        // in the same dialog, and typed[0] decides which one the Use button reads.
        final SignPad pad = new SignPad(a);
        pad.setBackground(PdfUi.round(0xFFFFFFFF, PdfUi.dp(a, 12), PdfUi.line(a), Math.max(1, PdfUi.dp(a, 1))));
        final EditText name = PdfUi.field(a, "Type your name", null);
        // A one-slot array so click listeners can update the chosen font index; style[0] indexes
        // faces.
        final int[] style = {0};
        final TextView preview = new TextView(a);
        preview.setTextSize(34);
        preview.setTextColor(0xFF10204A);
        preview.setGravity(Gravity.CENTER);
        preview.setBackground(PdfUi.round(0xFFFFFFFF, PdfUi.dp(a, 12), PdfUi.line(a), Math.max(1, PdfUi.dp(a, 1))));
        // These font-family names are resolved by the platform. A family that is not installed
        // falls back to a default face.
        final Typeface[] faces = {
                Typeface.create("cursive", Typeface.NORMAL),
                Typeface.create("serif", Typeface.BOLD_ITALIC),
                Typeface.create("casual", Typeface.ITALIC)
        };
        preview.setTypeface(faces[0]);
        // Copies the text into the preview on every edit. The saved image is rendered separately
        // by typedBitmap.
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence seq, int i, int count, int after) {}
            public void onTextChanged(CharSequence seq, int i, int before, int count) {
                preview.setText(seq);
            }
            public void afterTextChanged(Editable e) {}
        });
        // Draw / Type share one swapping area.
        final FrameLayout swap = new FrameLayout(a);
        final LinearLayout drawArea = new LinearLayout(a);
        drawArea.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT, so the pad fills the dialog width at a fixed 170 dp height.
        drawArea.addView(pad, new LinearLayout.LayoutParams(-1, PdfUi.dp(a, 170)));
        final LinearLayout colors = PdfUi.row(a);
        final TextView[] colorChips = new TextView[2];
        final int[] penColors = {0xFF111111, 0xFF1A3FA8};
        final String[] penNames = {"Black", "Blue"};
        for (int i = 0; i < 2; i++) {
            final int n = i;
            colorChips[i] = PdfUi.chip(a, penNames[i], i == 0, v -> {
                // Changes only the colour for later strokes; strokes already drawn keep the colour
                // recorded in pad.colors.
                pad.color = penColors[n];
                for (int k = 0; k < 2; k++) PdfUi.chipState(a, colorChips[k], k == n);
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.rightMargin = PdfUi.dp(a, 8);
            colors.addView(colorChips[i], cp);
        }
        // A weighted zero-width spacer pushes the Clear chip to the right end of the row.
        colors.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
        // Clear removes the strokes and resets the ink bounds, so the next export starts fresh.
        colors.addView(PdfUi.chip(a, "Clear", false, v -> pad.clear()));
        drawArea.addView(colors, PdfUi.gap(a, 8));
        final LinearLayout typeArea = new LinearLayout(a);
        typeArea.setOrientation(LinearLayout.VERTICAL);
        typeArea.addView(name);
        typeArea.addView(preview, new LinearLayout.LayoutParams(-1, PdfUi.dp(a, 96)));
        ((LinearLayout.LayoutParams) preview.getLayoutParams()).topMargin = PdfUi.dp(a, 8);
        final LinearLayout styles = PdfUi.row(a);
        final TextView[] styleChips = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // The style chips themselves use their fonts, so each chip previews how its style
            // looks.
            styleChips[i] = PdfUi.chip(a, UiText.t("Style ") + (n + 1), i == 0, v -> {
                style[0] = n;
                preview.setTypeface(faces[n]);
                for (int k = 0; k < 3; k++) PdfUi.chipState(a, styleChips[k], k == n);
            });
            styleChips[i].setTypeface(faces[i]);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.rightMargin = PdfUi.dp(a, 8);
            styles.addView(styleChips[i], sp);
        }
        typeArea.addView(styles, PdfUi.gap(a, 8));
        // Draw mode is the default, matching drawArea being the first view added to swap.
        final boolean[] typed = {false};
        final LinearLayout modes = PdfUi.row(a);
        final TextView modeDraw = PdfUi.chip(a, "Draw", true, null);
        final TextView modeType = PdfUi.chip(a, "Type", false, null);
        modeDraw.setOnClickListener(v -> {
            typed[0] = false;
            PdfUi.chipState(a, modeDraw, true);
            PdfUi.chipState(a, modeType, false);
            // PdfUi.swap puts the chosen area into the shared frame. The other mode's content is
            // not cleared, so switching back keeps it.
            PdfUi.swap(swap, drawArea);
        });
        modeType.setOnClickListener(v -> {
            typed[0] = true;
            PdfUi.chipState(a, modeDraw, false);
            PdfUi.chipState(a, modeType, true);
            PdfUi.swap(swap, typeArea);
        });
        LinearLayout.LayoutParams tab = new LinearLayout.LayoutParams(-2, -2);
        tab.rightMargin = PdfUi.dp(a, 8);
        modes.addView(modeDraw, tab);
        modes.addView(modeType);
        body.addView(modes);
        swap.addView(drawArea);
        body.addView(swap, PdfUi.gap(a, 10));
        body.addView(PdfUi.label(a, "A drawn or typed signature is an image of your signature, not a certified digital signature.",
                11.5f, PdfUi.sub(a), false), PdfUi.gap(a, 10));
        a.ab().setTitle(UiText.t("New signature")).setView(body)
                .setPositiveButton(UiText.t("Use"), (d, w) -> {
                    // The typed mode renders the name at save time using the chosen face. The draw
                    // mode exports the pad. Either one returns null when there is nothing to save.
                    final Bitmap bmp = typed[0] ? typedBitmap(name.getText().toString(), faces[style[0]]) : pad.export();
                    if (bmp == null) {
                        PdfUi.toast(a, typed[0] ? "Type your name first" : "Draw your signature first");
                        return;
                    }
                    try {
                        // Names use currentTimeMillis, so the timestamp orders saves;
                        // savedSignatures itself sorts by lastModified.
                        final File f = new File(sigDir(a), "sig_" + System.currentTimeMillis() + ".png");
                        try (OutputStream os = new FileOutputStream(f)) {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                        }
                        // The bitmap came from typedBitmap or export, so it is owned here and
                        // recycled once written.
                        bmp.recycle();
                        final File[] all = sigDir(a).listFiles();
                        // The library is capped at 8 files: sorted oldest first, the extras are
                        // deleted. With 10 files, the 2 oldest go. The new file is the newest, so
                        // it stays.
                        if (all != null && all.length > 8) {
                            Arrays.sort(all, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
                            for (int i = 0; i < all.length - 8; i++) all[i].delete();
                        }
                        done.accept(f);
                    } catch (Throwable t) {
                        PdfUi.toast(a, "Could not keep the signature");
                    }
                })
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Typed name rendered with the chosen face onto a transparent bitmap. */
    static Bitmap typedBitmap(String text, Typeface tf) {
        // Blank or whitespace-only input gives null, which the Use button reports as "Type your
        // name first".
        if (text == null || text.trim().isEmpty()) return null;
        // The text is passed through AppHelpers.sigText before rendering, so the image shows that
        // result rather than the raw input.
        text = AppHelpers.sigText(text);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(tf);
        p.setTextSize(140);
        p.setColor(0xFF10204A);
        final Paint.FontMetrics fm = p.getFontMetrics();
        // 30 px of margin on each side, matching the x = 30 start of drawText.
        final int w = (int) p.measureText(text) + 60;
        // The height is the font's full ascent-to-descent span plus 40, giving 20 px above and
        // below.
        final int h = (int) (fm.descent - fm.ascent) + 40;
        // A minimum of 10x10 keeps the bitmap valid when the measured text has no size.
        final Bitmap b = Bitmap.createBitmap(Math.max(10, w), Math.max(10, h), Bitmap.Config.ARGB_8888);
        // Ascent is negative, so 20 - ascent puts the top of the tallest glyph 20 px below the top
        // edge.
        new Canvas(b).drawText(text, 30, 20 - fm.ascent, p);
        return b;
    }

    /** Freehand pad: quadratic-smoothed strokes, and a bitmap exported at 3x tight to
     *  the ink with a small transparent margin. */
    static final class SignPad extends View {
        /**
         * paths and colors are parallel lists: index i of colors is the pen colour of stroke i.
         */
        final ArrayList<Path> paths = new ArrayList<>();
        final ArrayList<Integer> colors = new ArrayList<>();
        int color = 0xFF111111;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The bounding box of every touch point since the last clear. It is valid only while any
         * is true.
         */
        final RectF ink = new RectF();
        /**
         * True once a stroke has started. It tells grow to reset the box on the first point, and
         * lets export return null for an empty pad.
         */
        boolean any;
        Path cur;
        float lastX, lastY;

        SignPad(Context c) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(PdfUi.dp(c, 3));
        }

        /**
         * Resetting any makes the next grow start a new ink box instead of growing the old one.
         */
        void clear() {
            paths.clear();
            colors.clear();
            any = false;
            invalidate();
        }

        @Override protected void onDraw(Canvas cv) {
            // The guide line is drawn only on screen; export does not draw it, so it never appears
            // in the saved image.
            final Paint guide = new Paint();
            guide.setColor(0x22000000);
            guide.setStrokeWidth(PdfUi.dp(getContext(), 1));
            // The baseline sits at 74% of the view height and is inset 16 dp from each side.
            final float base = getHeight() * 0.74f;
            cv.drawLine(PdfUi.dp(getContext(), 16), base, getWidth() - PdfUi.dp(getContext(), 16), base, guide);
            for (int i = 0; i < paths.size(); i++) {
                // The shared paint is recoloured for each stroke from its recorded colour.
                paint.setColor(colors.get(i));
                cv.drawPath(paths.get(i), paint);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            final float x = e.getX();
            final float y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops parent views such as scroll containers from taking over the drag, so
                    // the whole stroke reaches the pad.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    cur = new Path();
                    cur.moveTo(x, y);
                    // The path is added to the list before it has segments, so it is drawn while
                    // still being extended.
                    paths.add(cur);
                    colors.add(color);
                    lastX = x;
                    lastY = y;
                    // grow runs before any is set. On the first stroke of a cleared pad this
                    // resets the ink box to this point instead of growing a stale one.
                    grow(x, y);
                    any = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (cur != null) {
                        // Samples batched since the last event are replayed in order, so fast
                        // strokes keep their detail.
                        for (int h = 0; h < e.getHistorySize(); h++) {
                            final float hx = e.getHistoricalX(h);
                            final float hy = e.getHistoricalY(h);
                            // Each segment uses the previous sample as the control point and ends
                            // at the midpoint to the new one. For example, last (10,10) and new
                            // (20,30) gives quadTo(10,10 → 15,20), which joins segments smoothly.
                            cur.quadTo(lastX, lastY, (lastX + hx) / 2, (lastY + hy) / 2);
                            lastX = hx;
                            lastY = hy;
                            grow(hx, hy);
                        }
                        cur.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                        lastX = x;
                        lastY = y;
                        grow(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ends the stroke with a straight line to the final point, because the
                    // quadratic segments stop at midpoints.
                    if (cur != null) cur.lineTo(x, y);
                    // Clearing cur makes later MOVE events without a new DOWN be ignored.
                    cur = null;
                    break;
            }
            invalidate();
            return true;
        }

        void grow(float x, float y) {
            // union extends the box to cover the point. Stroke width is not counted here; export
            // adds it as padding.
            if (!any) ink.set(x, y, x, y); else ink.union(x, y);
        }

        Bitmap export() {
            if (!any) return null;
            // Padding is twice the stroke width. For example, a 6 px stroke gives 12 px, enough
            // for the round caps and joins that reach past the touch points.
            final float pad = paint.getStrokeWidth() * 2;
            // The padded box is clamped to the view. For example, ink 100..300 by 40..90 with 12
            // px padding crops to 88..312 by 28..102, which is 224x74.
            final RectF crop = new RectF(Math.max(0, ink.left - pad), Math.max(0, ink.top - pad),
                    Math.min(getWidth(), ink.right + pad), Math.min(getHeight(), ink.bottom + pad));
            // Crops smaller than 8 px on either side, such as a single tap, count as no signature
            // and return null.
            if (crop.width() < 8 || crop.height() < 8 || paths.isEmpty()) return null;
            final int scale = 3;
            // The 224x74 crop above becomes a 672x222 bitmap. The cast truncates fractional sizes.
            final Bitmap b = Bitmap.createBitmap((int) (crop.width() * scale),
                    (int) (crop.height() * scale), Bitmap.Config.ARGB_8888);
            final Canvas cv = new Canvas(b);
            // Scale first, then translate in unscaled pad units, so the crop's top-left corner
            // lands at the bitmap origin.
            cv.scale(scale, scale);
            cv.translate(-crop.left, -crop.top);
            for (int i = 0; i < paths.size(); i++) {
                paint.setColor(colors.get(i));
                cv.drawPath(paths.get(i), paint);
            }
            // Only the strokes are drawn on a transparent bitmap, and the caller owns and must
            // recycle the result.
            return b;
        }
    }
}
