package com.privonex.ucturbo;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The phone around the PDF part's tests (not a test): the platform's PDF renderer, another app's
 *  files and the media index, and PDFs made here. */
final class PdfPhone {
    private PdfPhone() {}

    /** Stands in for the phone's pdfium renderer behind android.graphics.pdf.PdfRenderer, which has
     *  no native library under Robolectric: pages are drawn by pdfbox-android. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class Renderer {
        PDDocument doc;

        @Implementation public void create(ParcelFileDescriptor in, android.graphics.pdf.LoadParams params) throws IOException {
            PDFBoxResourceLoader.init(org.robolectric.RuntimeEnvironment.getApplication());
            try {
                doc = PDDocument.load(new FileInputStream(in.getFileDescriptor()));
            } catch (InvalidPasswordException e) {
                throw new SecurityException("password required or incorrect password");
            } catch (IOException e) {
                throw new IOException("file not in PDF format or corrupted");
            }
        }
        @Implementation public int getNumPages() { return doc.getNumberOfPages(); }
        int side(int page, boolean w) {
            PDPage p = doc.getPage(page);
            boolean turned = p.getRotation() % 180 != 0;
            return Math.round(w != turned ? p.getCropBox().getWidth() : p.getCropBox().getHeight());
        }
        @Implementation public int getPageWidth(int page) { return side(page, true); }
        @Implementation public int getPageHeight(int page) { return side(page, false); }
        @Implementation public void retainPage(int page) {}
        @Implementation public void releasePage(int page) {}
        @Implementation public void ensurePdfDestroyed() { try { doc.close(); } catch (IOException ignored) {} }
        @Implementation public void renderPage(int page, Bitmap out, Rect clip, Matrix m,
                                               android.graphics.pdf.RenderParams params, boolean form) throws IOException {
            Matrix to = m != null ? new Matrix(m) : new Matrix();
            if (m == null) to.setScale(out.getWidth() / (float) getPageWidth(page), out.getHeight() / (float) getPageHeight(page));
            float scale = Math.min(4f, Math.max(0.25f, to.mapRadius(1f)));
            Bitmap drawn = new PDFRenderer(doc).renderImage(page, scale);
            Canvas c = new Canvas(out);
            if (clip != null) c.clipRect(clip);
            c.concat(to);
            c.scale(1 / scale, 1 / scale);
            c.drawBitmap(drawn, 0, 0, null);
        }
    }

    /** Stands in for the platform's PDF writer (android.graphics.pdf.PdfDocument, native under
     *  Robolectric): each page is drawn into a picture at twice its size, then pdfbox-android writes
     *  the pictures as the pages. */
    @Implements(android.graphics.pdf.PdfDocument.class)
    public static class Writer {
        final java.util.List<android.graphics.pdf.PdfDocument.PageInfo> infos = new java.util.ArrayList<>();
        final java.util.List<Bitmap> pages = new java.util.ArrayList<>();

        @Implementation protected void __constructor__() {}
        @Implementation protected android.graphics.pdf.PdfDocument.Page startPage(android.graphics.pdf.PdfDocument.PageInfo info) {
            Bitmap b = Bitmap.createBitmap(info.getPageWidth() * 2, info.getPageHeight() * 2, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFFFFFFFF);
            Canvas c = new Canvas(b);
            c.scale(2, 2);
            infos.add(info);
            pages.add(b);
            return org.robolectric.util.ReflectionHelpers.callConstructor(android.graphics.pdf.PdfDocument.Page.class,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Canvas.class, c),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.graphics.pdf.PdfDocument.PageInfo.class, info));
        }
        @Implementation protected void finishPage(android.graphics.pdf.PdfDocument.Page page) {}
        @Implementation protected java.util.List<android.graphics.pdf.PdfDocument.PageInfo> getPages() { return infos; }
        @Implementation protected void close() {}
        @Implementation protected void writeTo(OutputStream out) throws IOException {
            try (PDDocument d = new PDDocument()) {
                for (int i = 0; i < pages.size(); i++) {
                    PDPage page = new PDPage(new com.tom_roush.pdfbox.pdmodel.common.PDRectangle(infos.get(i).getPageWidth(), infos.get(i).getPageHeight()));
                    d.addPage(page);
                    try (PDPageContentStream s = new PDPageContentStream(d, page)) {
                        s.drawImage(com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory.createFromImage(d, pages.get(i)),
                                0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    }
                }
                d.save(out);
            }
        }
    }

    /** Stands in for the phone's print service: keeps the document the app hands to it. */
    @Implements(android.print.PrintManager.class)
    public static class Printer {
        static android.print.PrintDocumentAdapter last;
        @Implementation protected android.print.PrintJob print(String name, android.print.PrintDocumentAdapter doc,
                                                              android.print.PrintAttributes attributes) {
            last = doc;
            return null;
        }

        /** The print service's side: lays the document out, then has it write the given pages (from, to
         *  pairs, 0-based) into out. */
        static void print(File out, int... ranges) throws Exception {
            last.onLayout(null, new android.print.PrintAttributes.Builder().build(), new android.os.CancellationSignal(),
                    new android.print.PrintDocumentAdapter.LayoutResultCallback() {}, null);
            android.print.PageRange[] pages = new android.print.PageRange[ranges.length / 2];
            for (int i = 0; i < pages.length; i++) pages[i] = new android.print.PageRange(ranges[2 * i], ranges[2 * i + 1]);
            boolean[] done = {false};
            last.onWrite(pages, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                    new android.os.CancellationSignal(), new android.print.PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(android.print.PageRange[] written) { done[0] = true; }
                    });
            until(() -> done[0]);
            last.onFinish();
        }
    }

    /** Another app's documents (and the phone's media index): files offered under content addresses. */
    static Uri offer(Context c, String authority, File f) throws IOException {
        if (PrivateSpaceTest.Phone.dir == null) PrivateSpaceTest.Phone.dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(PrivateSpaceTest.Phone.class, authority);
        ContentValues v = new ContentValues();
        v.put(OpenableColumns.DISPLAY_NAME, f.getName());
        Uri u = c.getContentResolver().insert(Uri.parse("content://" + authority + "/docs"), v);
        try (OutputStream o = c.getContentResolver().openOutputStream(u)) { Files.copy(f.toPath(), o); }
        return u;
    }

    /** The phone's media index, where saved PDFs and images go. */
    static void mediaStore() throws IOException {
        if (PrivateSpaceTest.Phone.dir == null) PrivateSpaceTest.Phone.dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(PrivateSpaceTest.Phone.class, MediaStore.AUTHORITY);
    }

    static byte[] bytes(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    /** The file the media index holds under a display name, or null. */
    static File saved(String name) {
        for (java.util.Map.Entry<Long, ContentValues> e : PrivateSpaceTest.Phone.ROWS.entrySet())
            if (name.equals(e.getValue().getAsString(MediaStore.MediaColumns.DISPLAY_NAME)))
                return new File(PrivateSpaceTest.Phone.dir, String.valueOf(e.getKey()));
        return null;
    }

    /** A PDF with the line "<name> page <n>" on each of its pages. */
    static File pdf(Context c, String name, int pages) throws IOException {
        PDFBoxResourceLoader.init(c);
        File f = new File(c.getCacheDir(), name + ".pdf");
        try (PDDocument d = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                d.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(d, page)) {
                    s.beginText(); s.setFont(PDType1Font.HELVETICA, 18); s.newLineAtOffset(72, 700);
                    s.showText(name + " page " + i); s.endText();
                }
            }
            d.save(f);
        }
        return f;
    }

    /** Taps the view labelled label (or its nearest tappable parent) on the topmost window that
     *  shows it, as a finger does, and lets the main looper run. */
    static View tap(String label) {
        View v = seen(label);
        if (v == null) throw new AssertionError("not shown: " + label);
        View t = v;
        while (!t.isClickable() && t.getParent() instanceof View) {
            if (t.getParent() instanceof android.widget.AdapterView) { // a row of a list
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) t.getParent();
                int at = list.getPositionForView(t);
                list.performItemClick(t, at, list.getItemIdAtPosition(at));
                ShadowLooper.idleMainLooper();
                return v;
            }
            t = (View) t.getParent();
        }
        t.performClick();
        ShadowLooper.idleMainLooper();
        return v;
    }

    /** Every text under root, one a line. */
    static String texts(View root) {
        StringBuilder s = new StringBuilder();
        if (root instanceof android.widget.TextView) s.append(((android.widget.TextView) root).getText()).append('\n');
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) s.append(texts(((android.view.ViewGroup) root).getChildAt(i)));
        return s.toString();
    }

    /** A long press on the view labelled label (or its nearest tappable parent). */
    static void hold(String label) {
        View t = seen(label);
        if (t == null) throw new AssertionError("not shown: " + label);
        while (!t.isLongClickable() && t.getParent() instanceof View) t = (View) t.getParent();
        t.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view labelled label on the topmost window that shows it, or null. */
    static View seen(String label) {
        java.util.List<View> roots = org.robolectric.util.ReflectionHelpers.getField(
                android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), label);
            if (v != null) return v;
        }
        return null;
    }

    /** The first shown view under root whose text, hint or description is label. */
    static View find(View root, String label) {
        if (!root.isShown()) return null;
        if (root instanceof android.widget.TextView) {
            android.widget.TextView t = (android.widget.TextView) root;
            // icon chips read "<glyph>  label"
            if (label.contentEquals(t.getText()) || t.getText().toString().endsWith("  " + label) || t.getHint() != null && label.contentEquals(t.getHint())) return root;
        }
        if (root.getContentDescription() != null && label.contentEquals(root.getContentDescription())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The first shown view of type t (with that hint, when given) on the topmost window that has one. */
    static <T extends View> T shown(Class<T> t, String hint) { return all(t, hint).get(0); }

    /** Every shown view of type t (with that hint, when given) on the topmost window that has one. */
    static <T extends View> java.util.List<T> all(Class<T> t, String hint) {
        java.util.List<View> roots = org.robolectric.util.ReflectionHelpers.getField(
                android.view.WindowManagerGlobal.getInstance(), "mViews");
        java.util.List<T> out = new java.util.ArrayList<>();
        for (int i = roots.size() - 1; i >= 0 && out.isEmpty(); i--) byType(roots.get(i), t, hint, out);
        if (out.isEmpty()) throw new AssertionError("not shown: " + t.getSimpleName() + " " + hint);
        return out;
    }

    static <T extends View> void byType(View root, Class<T> t, String hint, java.util.List<T> out) {
        if (!root.isShown()) return;
        if (t.isInstance(root) && (hint == null || root instanceof android.widget.TextView
                && hint.contentEquals(String.valueOf(((android.widget.TextView) root).getHint())))) out.add(t.cast(root));
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                byType(((android.view.ViewGroup) root).getChildAt(i), t, hint, out);
    }

    /** A finger (or, with more than one pointer per step, fingers) moving over v through the
     *  given points, each a fraction of v's width and height: down, moves, up. */
    static void drag(View v, float... xy) { stroke(v, 0, xy); }

    /** As drag, holding still for holdMs before lifting. */
    static void stroke(View v, long holdMs, float... xy) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888))); // on screen first
        long t = android.os.SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int act = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == n - 1 ? android.view.MotionEvent.ACTION_UP
                    : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 40L * i, act,
                    xy[2 * i] * v.getWidth(), xy[2 * i + 1] * v.getHeight(), 0);
            if (i == n - 1 && holdMs > 0) ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Two fingers spreading apart over v (a pinch that zooms in). */
    static void pinch(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        android.view.MotionEvent.PointerProperties[] pp = new android.view.MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) { pp[i] = new android.view.MotionEvent.PointerProperties(); pp[i].id = i;
            pp[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER; }
        int[] acts = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << 8),
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_POINTER_UP | (1 << 8), android.view.MotionEvent.ACTION_UP};
        float[] spread = {20, 20, 60, 100, 140, 140, 140};
        for (int i = 0; i < acts.length; i++) {
            int count = i == 0 || i == acts.length - 1 ? 1 : 2;
            android.view.MotionEvent.PointerCoords[] pc = new android.view.MotionEvent.PointerCoords[count];
            for (int k = 0; k < count; k++) { pc[k] = new android.view.MotionEvent.PointerCoords();
                pc[k].x = cx + (k == 0 ? -spread[i] : spread[i]); pc[k].y = cy; pc[k].pressure = 1; pc[k].size = 1; }
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 30L * i, acts[i], count, pp, pc,
                    0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the app's worker threads run until done holds (at most 20 s). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (done.getAsBoolean()) return;
        java.util.List<View> roots = org.robolectric.util.ReflectionHelpers.getField(
                android.view.WindowManagerGlobal.getInstance(), "mViews");
        StartApp.print(roots.get(roots.size() - 1), "  "); // what the screen shows instead
        throw new AssertionError("timed out");
    }
}
