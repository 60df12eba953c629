package com.privonex.ucturbo;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Writes the PDF the print framework asked for: the file itself when every page is wanted,
 *  otherwise a copy holding only the pages of the requested ranges, in order. */
final class PdfPrintCopy {
    private PdfPrintCopy() {}

    /** ranges are {start, end} pairs, zero-based and inclusive, clipped to the document; stops
     *  without finishing once cancelled is set. */
    static void write(File file, OutputStream out, int[][] ranges, AtomicBoolean cancelled) throws IOException {
        try (PDDocument source = PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly())) {
            int count = source.getNumberOfPages();
            List<Integer> wanted = new ArrayList<>();
            for (int[] r : ranges) {
                for (int p = Math.max(0, r[0]); p <= Math.min(count - 1, r[1]); p++) wanted.add(p);
            }
            if (wanted.isEmpty()) throw new IOException("No pages to print");
            boolean all = wanted.size() == count;
            for (int i = 0; all && i < count; i++) all = wanted.get(i) == i;
            if (all) {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (cancelled.get()) return;
                        out.write(buffer, 0, n);
                    }
                }
                return;
            }
            try (PDDocument copy = new PDDocument(MemoryUsageSetting.setupTempFileOnly())) {
                for (int p : wanted) {
                    if (cancelled.get()) return;
                    copy.importPage(source.getPage(p));
                }
                copy.save(out);
            }
        }
    }
}
