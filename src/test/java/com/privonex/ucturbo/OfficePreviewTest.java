/*
 * Tests offline previews of Office files and ZIPs opened from another app. Each test file is built
 * as a ZIP in the cache directory and offered as a document URI in an ACTION_VIEW intent, and the
 * test reads the preview's selectable text. docx runs are joined into lines, pptx slides come in
 * numeric order, xlsx cells resolve shared strings, a ZIP shows a listing of its entries, and an
 * entry that climbs out with "../" is refused. The last checks confirm that officeKind gives an
 * empty result for an https file and for a legacy .doc file.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Office files and ZIPs another app opens here get the offline preview: the text of docx, pptx and
 *  xlsx, a ZIP's listing; a ZIP that escapes its folder is refused. */
@RunWith(RobolectricTestRunner.class)
public class OfficePreviewTest {
    /**
     * The content-types part found at the root of Office packages. Each Office file built below
     * includes it.
     */
    static final String CT = "[Content_Types].xml";

    /**
     * parts alternates entry names and entry text, so zip(a, "x.zip", "a.txt", "hi") makes one
     * entry. An odd count throws at parts[i + 1].
     */
    static File zip(MainActivity a, String name, String... parts) throws IOException {
        File f = new File(a.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < parts.length; i += 2) {
                z.putNextEntry(new ZipEntry(parts[i]));
                z.write(parts[i + 1].getBytes("UTF-8"));
            }
        }
        return f;
    }

    /** What the preview page shows once it has read the file another app opened here. */
    static String preview(MainActivity a, File f, String type) throws Exception {
        // onNewIntent acts as another app asking this one to view the file through a
        // documents-provider URI.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
                PdfPhone.offer(a, "com.android.externalstorage.documents", f), type));
        // Waits until the "Reading file..." text is gone, which means the preview has been built.
        PdfPhone.until(() -> PdfPhone.seen("Reading file...") == null);
        String shown = null;
        for (android.widget.TextView t : PdfPhone.all(android.widget.TextView.class, null))
            if (t.isTextSelectable()) shown = t.getText().toString(); // the file's text
        // The preview is closed so that the next call starts from the main screen again.
        PdfPhone.tap("Close");
        return shown;
    }

    @Test public void officeTextAndZipListingFromOtherApps() throws Exception {
        MainActivity a = StartTest.start();
        String w = "xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'";
        // Runs within a paragraph are joined directly ("Hello " + "world"), and each paragraph
        // ends with a newline.
        assertTrue(preview(a, zip(a, "memo.docx", CT, "<Types/>", "word/document.xml",
                "<w:document " + w + "><w:body><w:p><w:r><w:t>Hello </w:t></w:r><w:r><w:t>world</w:t></w:r></w:p>"
                        + "<w:p><w:r><w:t>Second line</w:t></w:r></w:p></w:body></w:document>"),
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document").endsWith("Hello world\nSecond line\n"));

        String s = "xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main'";
        String deck = preview(a, zip(a, "deck.pptx", CT, "<Types/>",
                "ppt/slides/slide10.xml", "<sld " + s + "><a:p><a:t>Ten</a:t></a:p></sld>",
                "ppt/slides/slide2.xml", "<sld " + s + "><a:p><a:t>Two</a:t></a:p></sld>"), "application/octet-stream");
        // Slide 2 comes before Slide 10, so slides are ordered by number, not by entry order or
        // text.
        assertTrue(deck, deck.indexOf("Slide 2\nTwo") < deck.indexOf("Slide 10\nTen"));

        String ns = "xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main'";
        String book = preview(a, zip(a, "book.xlsx", CT, "<Types/>",
                "xl/sharedStrings.xml", "<sst " + ns + "><si><t>Total</t></si></sst>",
                "xl/worksheets/sheet1.xml", "<worksheet " + ns + "><sheetData><row><c r='A1' t='s'><v>0</v></c>"
                        + "<c r='B1'><v>42</v></c></row></sheetData></worksheet>"),
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // Cell A1 has t='s', so its value 0 indexes the shared strings and shows "Total". B1's
        // value is shown as stored.
        assertTrue(book, book.endsWith("Worksheet part 1\nA1 = Total\nB1 = 42\n"));

        // The listing gives each entry's name and size in the order written. Nothing is unpacked.
        assertEquals("ZIP contents (not extracted)\na.jpg  [5 bytes]\ndocs/b.txt  [2 bytes]\n",
                preview(a, zip(a, "photos.zip", "a.jpg", "12345", "docs/b.txt", "hi"), "application/zip"));
        // An entry whose path leaves its folder makes the whole file fall back to the generic
        // failure message.
        assertEquals("Could not preview this file. It may be unsupported, damaged, password-protected, too large or over the preview limits.",
                preview(a, zip(a, "evil.zip", "../x.txt", "no"), "application/zip"));
        // officeKind returns an empty string for a file reached over https and for an old .doc
        // file reached through content.
        assertEquals("", DownloadPreviewPolicy.officeKind("https", "memo.docx"));
        assertEquals("", DownloadPreviewPolicy.officeKind("content", "old.doc"));
    }
}
