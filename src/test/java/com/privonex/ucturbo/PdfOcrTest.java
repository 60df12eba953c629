package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** OCR reads text on-device: the bundled models are installed, the engine registers, and a line of
 *  text drawn into a bitmap comes back as text with its line box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfOcrTest {
    @Test public void ocrReadsLineDrawnIntoBitmap() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TessdataInstaller.ensure(c);
        assertEquals(OcrCore.Status.READY, OcrCore.status());
        assertEquals("eng,hin", String.join(",", OcrCore.installedLanguages()));

        Bitmap bmp = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(56);
        new Canvas(bmp).drawText("Rabex reads 2048 words", 30, 100, p);
        OcrCore.Result r = OcrCore.recognize(bmp, "eng");
        assertEquals("Rabex reads 2048 words", r.text.trim());
        assertEquals(1, r.blocks.size());
        assertTrue(r.blocks.get(0).box.width() > 400);
        assertEquals("hin+eng", OcrCore.recognize(bmp, "hin+eng").language);

        // Languages without an installed model and images too small to read are refused.
        for (Object[] bad : new Object[][]{{bmp, "fra"}, {bmp, "eng+eng"}, {Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888), "eng"}}) {
            try { OcrCore.recognize((Bitmap) bad[0], (String) bad[1]); fail(); }
            catch (IllegalArgumentException e) { assertTrue(e.getMessage().equals("Language unavailable") || e.getMessage().equals("No usable image")); }
        }
    }
}
