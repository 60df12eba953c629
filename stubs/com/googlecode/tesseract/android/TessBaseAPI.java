// Stands in for Tesseract4Android's com.googlecode.tesseract.android.TessBaseAPI (4.9.0, not served
// by Maven): only the members the app calls, handed on to the system's libtesseract through tess4j.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;

public class TessBaseAPI {
    /** Iterator levels, as Tesseract numbers them. */
    public static final class PageIteratorLevel {
        public static final int RIL_TEXTLINE = ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE;
        public static final int RIL_WORD = ITessAPI.TessPageIteratorLevel.RIL_WORD;
        private PageIteratorLevel() {}
    }

    private ITessAPI.TessBaseAPI handle;

    /** Creates the native instance; throws when the native library can't be loaded. */
    public TessBaseAPI() {
        handle = TessAPI.INSTANCE.TessBaseAPICreate();
    }

    /**
     * datapath is the parent of the tessdata folder; language is one code or several joined by '+'.
     * Like Tesseract4Android, a missing folder or model is an IllegalArgumentException and a failed
     * native init returns false.
     */
    public boolean init(String datapath, String language) {
        File dir = new File(datapath, "tessdata");
        if (!dir.isDirectory()) throw new IllegalArgumentException("Data path does not exist!");
        for (String code : language.split("\\+")) {
            if (!new File(dir, code + ".traineddata").isFile())
                throw new IllegalArgumentException("Data file not found at " + new File(dir, code + ".traineddata"));
        }
        return TessAPI.INSTANCE.TessBaseAPIInit3(live(), dir.getAbsolutePath(), language) == 0;
    }

    /** Hands the bitmap over as 8-bit gray, translucent pixels laid on white. */
    public void setImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        ByteBuffer gray = ByteBuffer.allocateDirect(w * h);
        for (int p : argb) {
            int a = Color.alpha(p);
            int luma = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            gray.put((byte) ((luma * a + 255 * (255 - a)) / 255));
        }
        gray.flip();
        TessAPI.INSTANCE.TessBaseAPISetImage(live(), gray, w, h, 1, w);
    }

    /** Runs recognition and returns the text, or null when there is none. */
    public String getUTF8Text() {
        Pointer text = TessAPI.INSTANCE.TessBaseAPIGetUTF8Text(live());
        if (text == null) return null;
        try { return text.getString(0, "UTF-8"); }
        finally { TessAPI.INSTANCE.TessDeleteText(text); }
    }

    /** The iterator over the last recognition, or null before one ran. */
    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator it = TessAPI.INSTANCE.TessBaseAPIGetIterator(live());
        return it == null ? null : new ResultIterator(it);
    }

    /** Frees the native instance; the object can't be used afterwards. */
    public void recycle() {
        if (handle == null) return;
        TessAPI.INSTANCE.TessBaseAPIEnd(handle);
        TessAPI.INSTANCE.TessBaseAPIDelete(handle);
        handle = null;
    }

    private ITessAPI.TessBaseAPI live() {
        if (handle == null) throw new IllegalStateException("TessBaseAPI was recycled");
        return handle;
    }
}
