package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Office and ZIP preview reads docx, pptx and xlsx text and lists a ZIP, as OfficePreview
 *  picks the kind from the file name and hands the file to OfficeContent. */
@RunWith(RobolectricTestRunner.class)
public class OfficePreviewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final String CT = "[Content_Types].xml";

    File zip(String name, String... parts) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < parts.length; i += 2) {
                z.putNextEntry(new ZipEntry(parts[i]));
                z.write(parts[i + 1].getBytes("UTF-8"));
            }
        }
        return f;
    }

    String preview(File f) throws Exception {
        String kind = DownloadPreviewPolicy.officeKind("file", f.getName());
        try (OfficeContent.Reader r = new OfficeContent.Reader(f)) {
            return "zip".equals(kind) ? r.listing() : r.preview(kind);
        }
    }

    @Test public void officeTextAndZipListing() throws Exception {
        String w = "xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'";
        assertTrue(preview(zip("memo.docx", CT, "<Types/>", "word/document.xml",
                "<w:document " + w + "><w:body><w:p><w:r><w:t>Hello </w:t></w:r><w:r><w:t>world</w:t></w:r></w:p>"
                        + "<w:p><w:r><w:t>Second line</w:t></w:r></w:p></w:body></w:document>"))
                .endsWith("Hello world\nSecond line\n"));

        String a = "xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'";
        String deck = preview(zip("deck.pptx", CT, "<Types/>",
                "ppt/slides/slide10.xml", "<sld " + a + "><a:p><a:t>Ten</a:t></a:p></sld>",
                "ppt/slides/slide2.xml", "<sld " + a + "><a:p><a:t>Two</a:t></a:p></sld>"));
        assertTrue(deck, deck.indexOf("Slide 2\nTwo") < deck.indexOf("Slide 10\nTen"));

        String ns = "xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main'";
        String book = preview(zip("book.xlsx", CT, "<Types/>",
                "xl/sharedStrings.xml", "<sst " + ns + "><si><t>Total</t></si></sst>",
                "xl/worksheets/sheet1.xml", "<worksheet " + ns + "><sheetData><row><c r='A1' t='s'><v>0</v></c>"
                        + "<c r='B1'><v>42</v></c></row></sheetData></worksheet>"));
        assertTrue(book, book.endsWith("Worksheet part 1\nA1 = Total\nB1 = 42\n"));

        String list = preview(zip("photos.zip", "a.jpg", "12345", "docs/b.txt", "hi"));
        assertEquals("ZIP contents (not extracted)\na.jpg  [5 bytes]\ndocs/b.txt  [2 bytes]\n", list);

        assertEquals("", DownloadPreviewPolicy.officeKind("https", "memo.docx"));
        assertEquals("", DownloadPreviewPolicy.officeKind("content", "old.doc"));
        try { // a ZIP that escapes its folder is refused, not listed
            preview(zip("evil.zip", "../x.txt", "no"));
            fail();
        } catch (IOException e) { assertEquals("Unsafe or excessive ZIP entries", e.getMessage()); }
    }
}
