package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PDF tools' engine as the tool screens drive it: merge, split, extract, lock and unlock,
 *  watermark, page numbers and the page text, with PDFs made here. */
@RunWith(RobolectricTestRunner.class)
public class PdfEngineTest {
    final Context c = RuntimeEnvironment.getApplication();

    File pdf(String name, int pages) throws Exception {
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

    String text(File f, int page) throws Exception {
        try (PdfTextCore.Doc d = PdfTextCore.open(f)) { return d.pageText(page); }
    }

    int pages(File f) throws Exception {
        return PdfAdvancedEngine.inspect(c, f, null).pages;
    }

    @Test public void mergeSplitAndExtractPages() throws Exception {
        File out = new File(c.getCacheDir(), "merged.pdf");
        PdfAdvancedEngine.Result r = PdfAdvancedEngine.merge(c, Arrays.asList(
                new PdfAdvancedEngine.Source(pdf("Alpha", 2)), new PdfAdvancedEngine.Source(pdf("Beta", 3))),
                out, null, new PdfAdvancedEngine.Output());
        assertEquals(5, pages(r.file));
        assertTrue(text(r.file, 0).contains("Alpha page 1"));
        assertTrue(text(r.file, 2).contains("Beta page 1"));
        assertTrue(text(r.file, 4).contains("Rabex PDF Tool · Created")); // the stamp on the last page

        PdfAdvancedEngine.SplitOptions every2 = new PdfAdvancedEngine.SplitOptions();
        every2.everyN = 2;
        File folder = new File(c.getCacheDir(), "split");
        r = PdfAdvancedEngine.split(c, new PdfAdvancedEngine.Source(out), every2, folder, "merged", null);
        assertEquals(3, r.files.size());
        assertEquals("merged_p5.pdf", r.files.get(2).getName());
        assertEquals(1, pages(r.files.get(2)));

        r = PdfAdvancedEngine.extract(c, new PdfAdvancedEngine.Source(out), "4, 2",
                new File(c.getCacheDir(), "two.pdf"), null);
        assertEquals(2, pages(r.file));
        assertTrue(text(r.file, 0).contains("Beta page 2"));
        assertTrue(text(r.file, 1).contains("Alpha page 2"));
        try {
            PdfAdvancedEngine.extract(c, new PdfAdvancedEngine.Source(out), "7", new File(c.getCacheDir(), "x.pdf"), null);
            fail();
        } catch (PdfAdvancedEngine.PdfEngineException e) { assertEquals(PdfAdvancedEngine.E_BAD_RANGE, e.code); }
    }

    @Test public void lockThenUnlockWithPassword() throws Exception {
        File locked = new File(c.getCacheDir(), "locked.pdf");
        PdfAdvancedEngine.LockOptions lock = new PdfAdvancedEngine.LockOptions();
        lock.userPassword = "sesame";
        String owner = PdfAdvancedEngine.lock(c, new PdfAdvancedEngine.Source(pdf("Secret", 2)), lock, locked, null)
                .generatedOwnerPassword; // shown to the user, as editing is not allowed to the open password
        assertTrue(PdfAdvancedEngine.inspect(c, locked, null).needsPassword);
        try { text(locked, 0); fail(); } catch (java.io.IOException e) { assertEquals("PDF is password-protected", e.getMessage()); }

        File open = new File(c.getCacheDir(), "open.pdf");
        try {
            PdfAdvancedEngine.removePassword(c, new PdfAdvancedEngine.Source(locked, "wrong"), open, null);
            fail();
        } catch (PdfAdvancedEngine.PdfEngineException e) { assertEquals(PdfAdvancedEngine.E_WRONG_PASSWORD, e.code); }
        try {
            PdfAdvancedEngine.removePassword(c, new PdfAdvancedEngine.Source(locked, "sesame"), open, null);
            fail();
        } catch (PdfAdvancedEngine.PdfEngineException e) { assertEquals(PdfAdvancedEngine.E_NEED_OWNER_PASSWORD, e.code); }
        PdfAdvancedEngine.removePassword(c, new PdfAdvancedEngine.Source(locked, owner), open, null);
        assertFalse(PdfAdvancedEngine.inspect(c, open, null).encrypted);
        assertTrue(text(open, 1).contains("Secret page 2"));

        // The OCR copy of a locked document reads through its password and leaves no view copy.
        PdfToolsUi.Doc doc = new PdfToolsUi.Doc();
        doc.file = locked; doc.password = "sesame"; doc.name = "locked.pdf";
        File copy = Pdf451.ocrCopy(c, doc);
        assertTrue(text(copy, 0).contains("Secret page 1"));
        assertEquals(0, PdfToolsUi.openOnceDir(c).list().length);
    }

    @Test public void watermarkAndPageNumbersOnEveryPage() throws Exception {
        File marked = new File(c.getCacheDir(), "marked.pdf");
        PdfAdvancedEngine.Watermark w = new PdfAdvancedEngine.Watermark();
        w.text = "DRAFT";
        PdfAdvancedEngine.Output noStamp = new PdfAdvancedEngine.Output();
        noStamp.rabexStamp = false;
        PdfAdvancedEngine.watermark(c, new PdfAdvancedEngine.Source(pdf("Report", 3)), w, marked, noStamp);
        File numbered = new File(c.getCacheDir(), "numbered.pdf");
        PdfAdvancedEngine.PageNumbers n = new PdfAdvancedEngine.PageNumbers();
        n.style = PdfAdvancedEngine.STYLE_PAGE_OF;
        PdfAdvancedEngine.pageNumbers(c, new PdfAdvancedEngine.Source(marked), n, numbered, noStamp);
        for (int i = 0; i < 3; i++) {
            String t = text(numbered, i);
            assertTrue(t, t.contains("Report page " + (i + 1)) && t.contains("DRAFT") && t.contains("Page " + (i + 1) + " of 3"));
        }
        try (PdfTextCore.Doc d = PdfTextCore.open(numbered)) {
            assertEquals(3, d.search("report page", 10).size());
        }
    }

    @Test public void summaryOfWorkspacePagesWithOwnKey() throws Exception {
        File f = pdf("Budget", 2);
        String text = PdfSummary.text(Arrays.asList(new PdfWorkspaceModel.PageRef(f.getPath(), 1, 0),
                new PdfWorkspaceModel.PageRef(f.getPath(), 0, 1)));
        assertEquals("Page 1\nBudget page 2\n\nPage 2\nBudget page 1\n\n", text);
        try { PdfSummary.summarize(c, text, 5, "English"); fail(); }
        catch (java.io.IOException e) { assertEquals("Add your Gemini API key first", e.getMessage()); }
        try (okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer()) {
            server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(
                    "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"- Two budget pages\"}]}}]}"));
            server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(400));
            c.getSharedPreferences(PdfSummary.PREFS, 0).edit().putString("gemini_base", server.url("/").toString()).apply();
            PdfSummary.saveKey(c, " k-123 ");
            assertEquals("- Two budget pages", PdfSummary.summarize(c, text, 5, "English"));
            okhttp3.mockwebserver.RecordedRequest req = server.takeRequest();
            assertEquals("/v1beta/models/gemini-2.0-flash:generateContent", req.getPath());
            assertEquals("k-123", req.getHeader("x-goog-api-key"));
            assertTrue(req.getBody().readUtf8().contains("Budget page 2"));
            try { PdfSummary.summarize(c, text, 5, "English"); fail(); }
            catch (java.io.IOException e) { assertTrue(e.getMessage().startsWith("The key was not accepted")); }
        }
    }

    @Test public void damagedPdfIsRefused() throws Exception {
        File bad = new File(c.getCacheDir(), "bad.pdf");
        try (FileOutputStream o = new FileOutputStream(bad)) { o.write("%PDF-1.7 this is not a real document".getBytes()); }
        try {
            PdfAdvancedEngine.inspect(c, bad, null);
            fail();
        } catch (PdfAdvancedEngine.PdfEngineException e) { assertEquals(PdfAdvancedEngine.E_NOT_PDF, e.code); }
    }
}
