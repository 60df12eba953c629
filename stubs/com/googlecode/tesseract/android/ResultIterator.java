// Stands in for Tesseract4Android's com.googlecode.tesseract.android.ResultIterator (4.9.0, not
// served by Maven): only the members the app calls, handed on to libtesseract through tess4j.
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.IntBuffer;

public class ResultIterator {
    private ITessAPI.TessResultIterator handle;

    ResultIterator(ITessAPI.TessResultIterator handle) { this.handle = handle; }

    /** Moves back to the first element of the page. */
    public void begin() {
        TessAPI.INSTANCE.TessPageIteratorBegin(TessAPI.INSTANCE.TessResultIteratorGetPageIterator(handle));
    }

    /** Moves to the next element at this level; false past the last one. */
    public boolean next(int level) {
        return TessAPI.INSTANCE.TessResultIteratorNext(handle, level) != 0;
    }

    /** The text of the current element, or null when there is none. */
    public String getUTF8Text(int level) {
        Pointer text = TessAPI.INSTANCE.TessResultIteratorGetUTF8Text(handle, level);
        if (text == null) return null;
        try { return text.getString(0, "UTF-8"); }
        finally { TessAPI.INSTANCE.TessDeleteText(text); }
    }

    /** Recognition confidence of the current element, 0 to 100. */
    public float confidence(int level) {
        return TessAPI.INSTANCE.TessResultIteratorConfidence(handle, level);
    }

    /** The element's box in image pixels, or null when it has none. */
    public Rect getBoundingRect(int level) {
        IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1),
                right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
        if (TessAPI.INSTANCE.TessPageIteratorBoundingBox(TessAPI.INSTANCE.TessResultIteratorGetPageIterator(handle),
                level, left, top, right, bottom) == 0) return null;
        return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
    }

    /** Frees the native iterator. */
    public void delete() {
        if (handle != null) TessAPI.INSTANCE.TessResultIteratorDelete(handle);
        handle = null;
    }
}
