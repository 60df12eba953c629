/*
 * Exercises the PDF engine directly on generated PDFs under Robolectric, without driving any
 * screen. Each test builds its input with PdfPhone.pdf in the app's cache directory, calls
 * PdfAdvancedEngine lock, split, removePassword or inspect, and reads pages back through the text
 * helper. Failures are matched on the code field of PdfEngineException, or on the exact
 * IOException message for text reading, so renaming those codes or messages breaks these tests.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under the PDF tools' engine: a wrong password and an owner-restricted PDF are told apart,
 *  the OCR copy of a locked PDF leaves nothing behind, split parts share one lock, and a damaged file is refused. */
@RunWith(RobolectricTestRunner.class)
public class PdfEngineTest {
    /**
     * Robolectric's application is the context for every engine call and gives the cache directory
     * where inputs and outputs are written.
     */
    final Context c = RuntimeEnvironment.getApplication();

    /**
     * The assertions rely on each generated page carrying text of the form "<name> page <n>", such
     * as "Secret page 2".
     */
    File pdf(String name, int pages) throws Exception { return PdfPhone.pdf(c, name, pages); }

    String text(File f, int page) throws Exception {
        // The page index is zero-based, so text(open, 1) is expected to hold "Secret page 2";
        // try-with-resources closes the document even when pageText throws.
        try (PdfTextCore.Doc d = PdfTextCore.open(f)) { return d.pageText(page); }
    }

    @Test public void lockThenUnlockWithPassword() throws Exception {
        File locked = new File(c.getCacheDir(), "locked.pdf");
        PdfAdvancedEngine.LockOptions lock = new PdfAdvancedEngine.LockOptions();
        lock.userPassword = "sesame";
        String owner = PdfAdvancedEngine.lock(c, new PdfAdvancedEngine.Source(pdf("Secret", 2)), lock, locked, null)
                .generatedOwnerPassword; // shown to the user, as editing is not allowed to the open password
        assertTrue(PdfAdvancedEngine.inspect(c, locked, null).needsPassword);
        // fail() sits inside the try so an unexpected success is reported; its AssertionError is
        // not an IOException, so the catch does not swallow it.
        try { text(locked, 0); fail(); } catch (java.io.IOException e) { assertEquals("PDF is password-protected", e.getMessage()); }

        File open = new File(c.getCacheDir(), "open.pdf");
        try {
            // A password that opens nothing is reported as E_WRONG_PASSWORD.
            PdfAdvancedEngine.removePassword(c, new PdfAdvancedEngine.Source(locked, "wrong"), open, null);
            fail();
        } catch (PdfAdvancedEngine.PdfEngineException e) { assertEquals(PdfAdvancedEngine.E_WRONG_PASSWORD, e.code); }
        try {
            // The correct open password still cannot remove protection and gets a separate code,
            // so a caller can tell "wrong" from "not enough".
            PdfAdvancedEngine.removePassword(c, new PdfAdvancedEngine.Source(locked, "sesame"), open, null);
            fail();
        } catch (PdfAdvancedEngine.PdfEngineException e) { assertEquals(PdfAdvancedEngine.E_NEED_OWNER_PASSWORD, e.code); }
        // The generated owner password lets removal go ahead; the result must be unencrypted and
        // its second page still readable.
        PdfAdvancedEngine.removePassword(c, new PdfAdvancedEngine.Source(locked, owner), open, null);
        assertFalse(PdfAdvancedEngine.inspect(c, open, null).encrypted);
        assertTrue(text(open, 1).contains("Secret page 2"));

        // The OCR copy of a locked document reads through its password and leaves no view copy.
        PdfToolsUi.Doc doc = new PdfToolsUi.Doc();
        doc.file = locked; doc.password = "sesame"; doc.name = "locked.pdf";
        // ocrCopy reads through doc.password, and the empty openOnceDir check requires that no
        // temporary view copy is left there once it returns.
        File copy = Pdf451.ocrCopy(c, doc);
        assertTrue(text(copy, 0).contains("Secret page 1"));
        assertEquals(0, PdfToolsUi.openOnceDir(c).list().length);
    }

    @Test public void splitReadsSpacedRangesAndLocksEveryPartWithTheOneShownPermissionsPassword() throws Exception {
        PdfAdvancedEngine.SplitOptions parts = new PdfAdvancedEngine.SplitOptions();
        // Spaces around "-" and both ";" and "to" as separators must parse: "1 - 2; 3 to 4" gives
        // two parts of two pages, 4 pages in all, and page 5 of the source is left out.
        parts.ranges = "1 - 2; 3 to 4";
        PdfAdvancedEngine.Output output = new PdfAdvancedEngine.Output();
        output.lock = new PdfAdvancedEngine.LockOptions();
        output.lock.userPassword = "sesame";
        // One Output.lock covers every part, and the result carries a single
        // generatedOwnerPassword for all of them.
        PdfAdvancedEngine.Result r = PdfAdvancedEngine.split(c, new PdfAdvancedEngine.Source(pdf("Split", 5)), parts,
                new File(c.getCacheDir(), "parts"), "Split", output);
        assertEquals(4, r.pages);
        for (File part : r.files) {
            File open = new File(c.getCacheDir(), "open-" + part.getName());
            // Every part must open with that one password; if the parts had different owner
            // passwords, removePassword would throw here.
            PdfAdvancedEngine.removePassword(c, new PdfAdvancedEngine.Source(part, r.generatedOwnerPassword), open, null);
            assertEquals(2, PdfAdvancedEngine.pageCount(c, new PdfAdvancedEngine.Source(open), new PdfAdvancedEngine.Output()));
        }
    }

    @Test public void damagedPdfIsRefused() throws Exception {
        File bad = new File(c.getCacheDir(), "bad.pdf");
        // The bytes start with a PDF header but hold no real structure, so a header check alone
        // would pass them; inspect must still report E_NOT_PDF.
        try (FileOutputStream o = new FileOutputStream(bad)) { o.write("%PDF-1.7 this is not a real document".getBytes()); }
        try {
            PdfAdvancedEngine.inspect(c, bad, null);
            fail();
        } catch (PdfAdvancedEngine.PdfEngineException e) { assertEquals(PdfAdvancedEngine.E_NOT_PDF, e.code); }
    }
}
