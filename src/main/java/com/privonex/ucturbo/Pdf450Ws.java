package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Safety checks and shared render helpers for the PDF workspace and the
 *  visual path. */
final class Pdf450Ws {
    static final int UNKNOWN = 0;
    static final int EDITABLE = 1;
    static final int PROTECTED = 2;

    static final int EXPORT_MAX = 500;

    /**
     * Keyed by getPath() as given. No method here removes entries, so a path keeps its result for
     * the process lifetime.
     */
    private static final ConcurrentHashMap<String, Integer> STATE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> PAGES = new ConcurrentHashMap<>();

    /** Files whose page-count warning has already been shown. */
    private static final Set<String> WARNED = Collections.synchronizedSet(new HashSet<>());

    private Pdf450Ws() {
    }

    static int state(String path) {
        Integer r = path == null ? null : STATE.get(path);
        return r == null ? UNKNOWN : r;
    }

    static void setState(String path, int estate, int pages) {
        if (path == null) return;
        STATE.put(path, estate);
        // A page count of -1 from a failed load is never stored.
        if (pages > 0) PAGES.put(path, pages);
    }

    /** Classifies the file in the background: encrypted, password-locked,
     *  assembly-restricted or signed -> PROTECTED, otherwise EDITABLE.
     *  Any other load error leaves the state UNKNOWN. */
    static void precheck(Context context, File file) {
        if (context == null || file == null) return;
        final String path = file.getPath();
        // Already classified paths are skipped. Calls made before the first result arrives may
        // each start a thread.
        if (STATE.containsKey(path)) return;
        try {
            new Thread(() -> {
                int estate = UNKNOWN;
                int pages = -1;
                // The temp-file-only setting keeps large documents out of the heap.
                try (PDDocument pd = PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly())) {
                    pages = pd.getNumberOfPages();
                    estate = (pd.isEncrypted()
                            || !pd.getCurrentAccessPermission().canAssembleDocument()
                            || !pd.getSignatureDictionaries().isEmpty())
                            ? PROTECTED : EDITABLE;
                } catch (InvalidPasswordException locked) {
                    // A password-locked file is PROTECTED even though its page count is unknown.
                    estate = PROTECTED;
                } catch (Throwable ignored) {
                    estate = UNKNOWN;
                }
                // UNKNOWN is not stored, so a later precheck tries again.
                if (estate != UNKNOWN) setState(path, estate, pages);
            }, "pdf-precheck").start();
        } catch (Throwable ignored) {
        }
    }

    /** True when marks must not be saved; the toast has already been shown.
     *  Files over EXPORT_MAX pages get a one-time size warning but are not
     *  blocked. */
    static boolean blockMarks(MainActivity a, String path) {
        if (state(path) == PROTECTED) {
            RabexToast.show(a, UiText.t("This PDF is protected or signed, so marks can't be saved. "
                    + "Visual edit makes an image copy."), Toast.LENGTH_LONG);
            return true;
        }
        Integer pages = path == null ? null : PAGES.get(path);
        // WARNED.add() is true only the first time, so each path is warned once per process.
        if (pages != null && pages > EXPORT_MAX && WARNED.add(path)) {
            RabexToast.show(a, UiText.f("Saving works for up to %d pages at once. Select a group in Pages "
                    + "before saving.", EXPORT_MAX), Toast.LENGTH_LONG);
        }
        return false;
    }

    static boolean overExportCap(int pages) {
        return pages > EXPORT_MAX;
    }

    /** Opens a renderer over the file. The descriptor stays open for the
     *  renderer's lifetime; if construction fails it is closed and the file
     *  is deleted. */
    static PdfRenderer renderer(File file) throws IOException {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            return new PdfRenderer(fd);
        } catch (IOException | RuntimeException e) {
            try {
                fd.close();
            } catch (Throwable ignored) {
            }
            try {
                // The file is deleted when construction fails, so callers must pass a copy they
                // can lose.
                file.delete();
            } catch (Throwable ignored) {
            }
            throw e;
        }
    }

    /** Plain-language open-time failure text shared by both fronts. */
    static String openFailText(Throwable failure) {
        if (failure instanceof SecurityException) return "This PDF is password-protected. Unlock it first in PDF tools.";
        // This text applies only when the message equals "2000 page limit" exactly.
        if (failure instanceof IOException && "2000 page limit".equals(failure.getMessage()))
            return "This PDF has more than 2000 pages, which is too many to open here";
        return "Could not open this PDF";
    }

    static boolean softwareFits(long width, long height, long ceilingBytes) {
        // The check uses long arithmetic. For example, 2000 x 2000 x 4 = 16,000,000 bytes, and it
        // passes if the ceiling is at least that.
        return width > 0 && height > 0 && width * height * 4L <= ceilingBytes;
    }

    /** Uses a software layer when the view's ARGB pixels fit the drawing
     *  cache limit, otherwise no layer. */
    static void layer(View v, int w, int h) {
        try {
            long lim = ViewConfiguration.get(v.getContext()).getScaledMaximumDrawingCacheSize();
            int want = softwareFits(w, h, lim)
                    ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE;
            // The layer type is set only when it changes, so an unchanged layer is not rebuilt.
            if (v.getLayerType() != want) v.setLayerType(want, null);
        } catch (Throwable ignored) {
        }
    }

    /** Scales the text size down so the measured width fits within the
     *  limit (minus a 16px margin), never below 8. */
    static float fitSize(float px, float measured, float limit) {
        // If measured is 0 or less, px comes back unchanged, which also avoids dividing by zero.
        if (measured + 16f <= limit || measured <= 0f) return px;
        // For example, px 96, measured 7000, limit 6000 gives 96 * 5984 / 7000 ≈ 82.07.
        return Math.max(8f, px * (limit - 16f) / measured);
    }

    /** Resets the paint to 96px before measuring so earlier text size
     *  changes don't affect the result. */
    static float textPx(Paint paint, String text) {
        paint.setTextSize(96f);
        // The limit is 6000. Null text measures as 0, so the result is 96.
        return fitSize(96f, text == null ? 0f : paint.measureText(text), 6000f);
    }
}
