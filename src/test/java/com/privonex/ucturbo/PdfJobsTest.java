/*
 * Drives the app's PDF features end to end under Robolectric with native graphics: each flow
 * starts from MainActivity through StartTest.start and acts only through visible labels with
 * PdfPhone.tap, seen, shown, drag, hold and until. Documents reach the app as content URIs from
 * PdfPhone.offer under different provider authorities. picked answers the picker the app just
 * launched, so each call must follow the tap that opened one. Output is read back from
 * PdfPhone.saved or PrivateSpaceTest.Phone's media rows and parsed with PdfBox, so the assertions
 * check the written file, not only the screen. The @Config shadows route rendering, printing and
 * writing through PdfPhone's shadow classes.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The PDF part's jobs as a user reaches them from the app's start, on PDFs made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PdfPhone.Renderer.class, PdfPhone.Printer.class, PdfPhone.Writer.class})
public class PdfJobsTest {
    /** A document picker's answer to the app's last request. */
    static void picked(MainActivity a, Uri... uris) {
        // Takes the app's pending request so the result can be matched to it; if no picker was
        // started this returns null and reading .intent throws.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        // A single URI goes in the data field; two or more go in ClipData, as a multi-select
        // picker returns them.
        if (uris.length == 1) data.setData(uris[0]);
        else {
            // The first URI seeds the ClipData under an empty label, and the loop starts at index
            // 1 so none is added twice.
            data.setClipData(android.content.ClipData.newRawUri("", uris[0]));
            for (int i = 1; i < uris.length; i++) data.getClipData().addItem(new android.content.ClipData.Item(uris[i]));
        }
        // Sending the result for the original intent routes it to the request code the app used
        // when it launched the picker.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
    }

    // Covers three ways in (a view intent from another app, and Open PDF from storage with a good
    // and a damaged file), then the recent list's search box and filter chips.
    @Test public void hubOpensFromStorageAndAppsListsRecentSearchesAndFilters() throws Exception {
        MainActivity a = StartTest.start();
        // Each document comes through a different provider authority; the Downloads chip later
        // keeps Report and hides Chat notes, matching these authorities.
        Uri report = PdfPhone.offer(a, "com.android.providers.downloads.documents", PdfPhone.pdf(a, "Report", 3));
        Uri chat = PdfPhone.offer(a, "com.whatsapp.provider.media", PdfPhone.pdf(a, "Chat notes", 2));
        File broken = new File(a.getCacheDir(), "Broken.pdf");
        java.nio.file.Files.write(broken.toPath(), "%PDF-1.7 not really".getBytes());
        Uri bad = PdfPhone.offer(a, "com.android.externalstorage.documents", broken);

        // Another app opens a PDF here (the .OpenDocument alias): it shows in the reader.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(report, "application/pdf");
        // The view intent must resolve to the OpenDocument activity alias, which checks that the
        // manifest declares it for application/pdf.
        assertEquals("com.privonex.ucturbo.OpenDocument", a.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        a.onNewIntent(view);
        // The counter reads "current / total", so "1 / 3" means the 3-page report opened on its
        // first page.
        PdfPhone.until(() -> PdfPhone.seen("1 / 3") != null);
        PdfPhone.tap("Back");
        PdfPhone.tap("My Tools");
        PdfPhone.tap("PDF");
        assertNotNull(PdfPhone.seen("Merge"));
        // Open PDF from storage: one from a chat app, then a damaged one.
        PdfPhone.tap("Open PDF");
        picked(a, chat);
        PdfPhone.until(() -> PdfPhone.seen("1 / 2") != null);
        PdfPhone.tap("Back");
        PdfPhone.tap("Open PDF");
        picked(a, bad);
        // A damaged file is refused with this message and, as the null check below shows, is not
        // added to the recent list.
        PdfPhone.until(() -> PdfPhone.seen("This file is damaged or is not a PDF.") != null);

        EditText search = (EditText) PdfPhone.seen("Search recent PDFs");
        // Setting an empty text and then a single space checks that a query of only whitespace
        // still lists both good files.
        search.setText("");
        search.setText(" ");
        View row = PdfPhone.seen("Report.pdf");
        assertNotNull(PdfPhone.seen("Chat notes.pdf"));
        assertNull(PdfPhone.seen("Broken.pdf"));
        // The thumbnail is found by layout position: two parents up from the name row, its first
        // child, then that child's first child; a change to the row layout breaks this lookup.
        ImageView thumb = (ImageView) ((ViewGroup) ((ViewGroup) row.getParent().getParent()).getChildAt(0)).getChildAt(0);
        // Thumbnails load asynchronously, so the test waits until a drawable is set.
        PdfPhone.until(() -> thumb.getDrawable() != null);
        // The subtitle joins page count, PdfUi.size of the file length and "Today" with middle
        // dots; the test rebuilds the PDF only to get its length, so the size matches only if
        // PdfPhone.pdf yields a file of the same length.
        assertNotNull(PdfPhone.seen("3 pages · " + PdfUi.size(PdfPhone.pdf(a, "Report", 3).length()) + " · Today"));

        search.setText("chat");
        assertNull(PdfPhone.seen("Report.pdf"));
        assertNotNull(PdfPhone.seen("Chat notes.pdf"));
        search.setText("");
        PdfPhone.tap("Downloads");
        assertNotNull(PdfPhone.seen("Report.pdf"));
        assertNull(PdfPhone.seen("Chat notes.pdf"));
        PdfPhone.tap("Scans");
        // No document came from a scan, so the Scans chip shows the empty message.
        assertNotNull(PdfPhone.seen("No PDFs match this search or filter."));
        PdfPhone.tap("Watermark");
        // The Watermark tile still answers below the list, showing its description.
        assertNotNull(PdfPhone.seen("Stamp a text or a picture on the pages of a copy."));
    }

    /** Opens a PDF as another app hands it over and waits for the reader to show its first page. */
    static Uri read(MainActivity a, File pdf, int pages) throws Exception {
        Uri u = PdfPhone.offer(a, "com.android.externalstorage.documents", pdf);
        a.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/pdf"));
        // Waiting on the rendered bitmap as well as the counter means later reads of page.bitmap
        // see a drawn page.
        PdfPhone.until(() -> PdfPhone.seen("1 / " + pages) != null && PdfPhone.shown(PdfWorkspace.PageCanvas.class, null).bitmap != null);
        return u;
    }

    @Test public void readerTurnsJumpsZoomsFindsBookmarksCopiesAndTones() throws Exception {
        MainActivity a = StartTest.start();
        read(a, PdfPhone.pdf(a, "Guide", 3), 3);
        PdfWorkspace.PageCanvas page = PdfPhone.shown(PdfWorkspace.PageCanvas.class, null);
        PdfPhone.tap("Next page");
        assertNotNull(PdfPhone.seen("2 / 3"));
        PdfPhone.tap("Go to page");
        // The jump field's hint shows the valid range "1 - 3", and 3 lies inside it.
        PdfPhone.shown(EditText.class, "1 - 3").setText("3");
        PdfPhone.tap("Go");
        assertNotNull(PdfPhone.seen("3 / 3"));
        PdfPhone.tap("Next page");
        // Next on the last page stays put and shows this notice.
        assertNotNull(PdfPhone.seen("This is the last page"));

        int wide = page.getLayoutParams().width;
        // The pinch acts on the page's grandparent, the zooming container, and zoom is measured by
        // the page's layout width growing.
        PdfPhone.pinch((View) page.getParent().getParent());
        assertTrue(page.getLayoutParams().width > wide);

        PdfPhone.tap("Search in document");
        EditText find = PdfPhone.shown(EditText.class, "Search in document");
        find.setText("guide page");
        // The IME search action starts the search; "1 of 3" is match position over match count,
        // since "guide page" occurs once on each of the three pages, and the reader jumps to page
        // 1.
        find.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        PdfPhone.until(() -> PdfPhone.seen("1 of 3") != null);
        assertNotNull(PdfPhone.seen("1 / 3"));
        PdfPhone.tap("Next match");
        PdfPhone.until(() -> PdfPhone.seen("2 / 3") != null);
        PdfPhone.tap("Close search");

        // Bookmarks the current page, which is 2 after Next match; going back a page and choosing
        // "Page 2" from the Bookmarks list must return there.
        PdfPhone.tap("Bookmark this page");
        assertNotNull(PdfPhone.seen("Page 2 bookmarked"));
        PdfPhone.tap("Previous page");
        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Bookmarks");
        PdfPhone.tap("Page 2");
        assertNotNull(PdfPhone.seen("2 / 3"));

        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Select text");
        PdfPhone.until(() -> PdfPhone.seen("Drag across the words to select") != null);
        // Coordinates are fractions of the page view; the drag along y 0.11 is expected to cover
        // the line "Guide page 2", which then shows as the selection and is copied as is.
        PdfPhone.drag(page, 0.13f, 0.11f, 0.3f, 0.11f, 0.5f, 0.11f);
        assertNotNull(PdfPhone.seen("Guide page 2"));
        PdfPhone.tap("Copy");
        android.content.ClipboardManager clip = (android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Guide page 2", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // A pixel two in from the bottom-right corner of the rendered bitmap is sampled before
        // Night and must be pure white.
        int day = page.bitmap.getPixel(page.bitmap.getWidth() - 2, page.bitmap.getHeight() - 2);
        PdfPhone.tap("Night");
        assertNotNull(PdfPhone.seen("Night reading (only on screen, the PDF is not changed)"));
        // Night is checked on what the view draws, not on page.bitmap, which stays as rendered;
        // the same corner's red channel must drop below 80.
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(shot));
        assertEquals(0xFFFFFFFF, day);
        assertTrue(android.graphics.Color.red(shot.getPixel(page.getWidth() - 2, page.getHeight() - 2)) < 80);

        // Draw tapped again while the writing panel still fades out: the panel comes back and stays.
        PdfPhone.tap("Draw");
        View draw = PdfPhone.seen("Draw");
        while (!draw.isClickable()) draw = (View) draw.getParent();
        draw.performClick(); // back to reading: the panel starts to fade out
        draw.performClick(); // and writing again before the fade has run
        // One second of main-looper time lets any fade-out finish; the panel must still be visible
        // and still hold its tools.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // this$0 is the synthetic field an inner class keeps for its outer instance, which here
        // gives the PdfWorkspace that owns the canvas.
        PdfWorkspace w = org.robolectric.util.ReflectionHelpers.getField(page, "this$0");
        assertEquals(View.VISIBLE, w.toolPanel.getVisibility());
        assertTrue(w.toolPanel.getChildCount() > 0);
    }

    @Test public void signatureNearThePageFootKeepsItsShape() {
        PdfToolsUi.PlaceView place = new PdfToolsUi.PlaceView(org.robolectric.RuntimeEnvironment.getApplication());
        place.page(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888));
        place.signature(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888));
        // A square signature 0.35 wide on a square page needs a box 0.35 tall, moved up to fit.
        assertEquals(0.35f, place.box.height(), 0.001f);
        assertEquals(1f, place.box.bottom, 0.001f);
    }

    // Both documents go through the same Tool instance and the same password; the second must be
    // drawn from its own file, so the two bitmaps must differ.
    @Test public void signingASecondLockedPdfShowsItsOwnPages() throws Exception {
        MainActivity a = StartTest.start();
        PdfToolsUi.Tool t = new PdfToolsUi.Tool(a, "Sign PDF");
        android.graphics.Bitmap[] shown = new android.graphics.Bitmap[2];
        String[] names = {"Alpha", "Beta"};
        for (int i = 0; i < 2; i++) {
            File locked = new File(a.getCacheDir(), names[i] + "-locked.pdf");
            PdfAdvancedEngine.LockOptions lock = new PdfAdvancedEngine.LockOptions();
            lock.userPassword = "sesame";
            PdfAdvancedEngine.lock(a, new PdfAdvancedEngine.Source(PdfPhone.pdf(a, names[i], 1)), lock, locked, null);
            PdfToolsUi.Doc d = new PdfToolsUi.Doc();
            d.file = locked; d.password = "sesame"; d.name = locked.getName();
            shown[i] = PdfToolsUi.render(a, t, d, 0, 320);
        }
        assertFalse(shown[0].sameAs(shown[1]));
    }

    @Test public void cameraFileOpenedToAppendKeepsWhatItHeld() throws Exception {
        PdfScanCamProvider cam = org.robolectric.Robolectric.setupContentProvider(PdfScanCamProvider.class);
        File[] file = new File[1];
        // newTarget hands back the backing file through the one-element array while returning the
        // URI.
        Uri target = PdfScanCamProvider.newTarget(cam.getContext(), file);
        java.nio.file.Files.write(file[0].toPath(), "abc".getBytes());
        // Mode "wa" opens for writing in append mode, so the three existing bytes stay and "d"
        // lands after them; a truncating open would leave only "d".
        try (android.os.ParcelFileDescriptor fd = cam.openFile(target, "wa");
             java.io.FileOutputStream o = new java.io.FileOutputStream(fd.getFileDescriptor())) {
            o.write('d');
        }
        assertEquals("abcd", new String(java.nio.file.Files.readAllBytes(file[0].toPath())));
    }

    /** The marks the open workspace holds, as its model counts them by type. */
    static int marks(PdfWorkspace.PageCanvas page, int type) {
        // Reads the model's marks through the outer instance and counts them by type number.
        PdfWorkspace w = org.robolectric.util.ReflectionHelpers.getField(page, "this$0");
        int n = 0;
        for (PdfWorkspaceModel.Mark m : w.model.marks) if (m.type == type) n++;
        return n;
    }

    // A single long flow: each tool adds marks whose counts are checked by type, then saving
    // writes a new copy and the original URI must still give the old bytes.
    @Test public void markUpAndSignThenSaveANewCopy() throws Exception {
        MainActivity a = StartTest.start();
        PdfPhone.mediaStore();
        File letter = PdfPhone.pdf(a, "Letter", 2);
        // The bytes from before are kept to prove later that saving wrote a separate file.
        byte[] before = java.nio.file.Files.readAllBytes(letter.toPath());
        Uri original = read(a, letter, 2);
        PdfWorkspace.PageCanvas page = PdfPhone.shown(PdfWorkspace.PageCanvas.class, null);

        PdfPhone.tap("Highlight");
        PdfPhone.until(() -> PdfPhone.seen("Drag across the words") != null);
        PdfPhone.drag(page, 0.13f, 0.11f, 0.5f, 0.11f);
        // One highlight drag produces exactly one mark of type 9.
        assertEquals(1, marks(page, 9));

        PdfPhone.tap("Draw");
        PdfPhone.drag(page, 0.2f, 0.5f, 0.5f, 0.55f, 0.8f, 0.6f);
        // The closed five-point path is snapped to a rectangle, so type 7 now holds the free line
        // drawn above and this shape.
        PdfPhone.stroke(page, 700, 0.3f, 0.3f, 0.6f, 0.3f, 0.6f, 0.45f, 0.3f, 0.45f, 0.3f, 0.3f);
        assertNotNull(PdfPhone.seen("Straightened into a rectangle"));
        assertEquals(2, marks(page, 7));
        PdfPhone.tap("Eraser");
        // The vertical eraser path at x 0.5, y 0.48 to 0.62, crosses the free line from (0.2, 0.5)
        // to (0.8, 0.6) but not the rectangle, which spans y 0.3 to 0.45, so one type 7 mark is
        // left.
        PdfPhone.drag(page, 0.5f, 0.48f, 0.5f, 0.56f, 0.5f, 0.62f);
        assertEquals(1, marks(page, 7));
        PdfPhone.tap("Lasso select");
        // The lasso loop from (0.25, 0.25) to (0.65, 0.5) encloses the rectangle and nothing else
        // (the highlight is at y 0.11), hence "1 selected".
        PdfPhone.drag(page, 0.25f, 0.25f, 0.65f, 0.25f, 0.65f, 0.5f, 0.25f, 0.5f, 0.25f, 0.25f);
        assertNotNull(PdfPhone.seen("1 selected. Drag to move, corner to resize."));
        // The drag starts at (0.45, 0.37), inside the selection, and moves it down the page.
        PdfPhone.drag(page, 0.45f, 0.37f, 0.45f, 0.6f, 0.45f, 0.8f);
        PdfPhone.tap("Done");

        PdfPhone.tap("Text");
        // A zero-length drag acts as a tap, placing the text box at (0.2, 0.7).
        PdfPhone.drag(page, 0.2f, 0.7f, 0.2f, 0.7f);
        PdfPhone.shown(EditText.class, "Text").setText("Approved");
        PdfPhone.tap("Add");
        PdfPhone.tap("Sticky note");
        PdfPhone.drag(page, 0.8f, 0.2f, 0.8f, 0.2f);
        PdfPhone.shown(EditText.class, "Note").setText("Check the total");
        PdfPhone.tap("Add");

        PdfPhone.tap("Draw");
        PdfPhone.tap("Photo");
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        File jpg = new File(a.getCacheDir(), "photo.jpg");
        // A solid-colour JPEG is written and offered through the media documents provider, as a
        // gallery pick would return it.
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(jpg)) { photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o); }
        picked(a, PdfPhone.offer(a, "com.android.providers.media.documents", jpg));
        PdfPhone.until(() -> PdfPhone.seen("Drag to place. Pinch or drag the corner to resize.") != null);
        PdfPhone.tap("Done");
        PdfPhone.tap("Sticker");
        PdfPhone.tap(PdfReaderExtras.STICKERS[0]);
        PdfPhone.tap("Done");
        PdfPhone.tap("Draw");
        // The photo and one sticker make two marks of type 8.
        assertEquals(2, marks(page, 8));

        PdfPhone.tap("Sign");
        PdfPhone.shown(EditText.class, "Or type your name").setText("Asha Rao");
        PdfPhone.tap("Use");
        assertNotNull(PdfPhone.seen("Drag the signature into place. Pinch to resize."));
        PdfPhone.tap("Done");
        PdfPhone.tap("Sign");
        // The second signature is drawn on the pad instead of typed; together with the typed one,
        // type 8 rises from 2 to 4.
        PdfPhone.drag(PdfPhone.shown(PdfToolsUi.SignPad.class, null), 0.1f, 0.5f, 0.3f, 0.2f, 0.5f, 0.8f, 0.9f, 0.4f);
        PdfPhone.tap("Use");
        PdfPhone.tap("Done");
        assertEquals(4, marks(page, 8));

        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Save edited copy");
        PdfPhone.tap("Save");
        PdfPhone.until(() -> PdfPhone.seen("Copy saved") != null);
        // The count is what remains: 1 highlight, 1 type 7 mark after erasing, the text, the note
        // and 4 type 8 marks give 8.
        assertNotNull(PdfPhone.seen("8 edits saved into the PDF. Rabex stamp added on the last page."));
        try (java.io.InputStream in = a.getContentResolver().openInputStream(original)) {
            // The original URI still yields byte-for-byte what it held before reading, so the save
            // did not touch the source.
            assertTrue(java.util.Arrays.equals(before, PdfPhone.bytes(in)));
        }
        // The copy is stored in the media store under the original name with "_edited" added.
        try (com.tom_roush.pdfbox.pdmodel.PDDocument d = com.tom_roush.pdfbox.pdmodel.PDDocument.load(PdfPhone.saved("Letter_edited.pdf"))) {
            assertEquals(2, d.getNumberOfPages());
            StringBuilder kinds = new StringBuilder();
            for (com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation n : d.getPage(0).getAnnotations()) kinds.append(n.getSubtype()).append(' ');
            // Page 1 holds exactly a Highlight and a Text annotation in that order; the trailing
            // space comes from appending one after each subtype, and "Approved" must be
            // extractable text in the saved file.
            assertEquals("Highlight Text ", kinds.toString());
            String text = new com.tom_roush.pdfbox.text.PDFTextStripper().getText(d);
            assertTrue(text, text.contains("Approved") && text.contains("Letter page 2"));
        }
    }

    /** The text of each page (without spaces) of a PDF the media index holds, and the rotation of each. */
    static String pages(String saved) throws Exception {
        StringBuilder out = new StringBuilder();
        try (com.tom_roush.pdfbox.pdmodel.PDDocument d = com.tom_roush.pdfbox.pdmodel.PDDocument.load(PdfPhone.saved(saved))) {
            com.tom_roush.pdfbox.text.PDFTextStripper s = new com.tom_roush.pdfbox.text.PDFTextStripper();
            for (int i = 1; i <= d.getNumberOfPages(); i++) {
                s.setStartPage(i); s.setEndPage(i);
                // Whitespace is dropped so line breaks don't matter, and each page becomes
                // text@rotation| (a page reading "Plan page 2" turned a quarter gives
                // "Planpage2@90|").
                out.append(s.getText(d).replaceAll("\\s", "")).append('@').append(d.getPage(i - 1).getRotation()).append('|');
            }
        }
        return out.toString();
    }

    @Test public void organisePagesThenSaveTheSelectedOnes() throws Exception {
        MainActivity a = StartTest.start();
        PdfPhone.mediaStore();
        read(a, PdfPhone.pdf(a, "Plan", 3), 3);
        PdfPhone.tap("Pages");
        // hold long-presses the thumbnail labelled with that page number, selecting it.
        PdfPhone.hold("2");
        // Page 2 is rotated and moved before page 1; after clearing the selection, page 3 is
        // removed from the copy, leaving two pages.
        PdfPhone.tap("Rotate");
        PdfPhone.tap("Move earlier");
        PdfPhone.tap("Clear selection");
        PdfPhone.hold("3");
        PdfPhone.tap("Remove from copy");
        assertNotNull(PdfPhone.seen("Removed from this copy. The original file is unchanged."));

        PdfPhone.tap("Insert PDF");
        // The insert field defaults to 3 within the range 1 - 3: with two pages left, inserting
        // before page 3 puts Annex after the last page.
        assertEquals("3", PdfPhone.shown(EditText.class, "Before page (1 - 3)").getText().toString());
        PdfPhone.tap("Choose PDF");
        picked(a, PdfPhone.offer(a, "com.android.externalstorage.documents", PdfPhone.pdf(a, "Annex", 2)));
        PdfPhone.until(() -> PdfPhone.seen("2 pages added") != null);
        for (String kind : new String[]{"Blank page", "Lined page", "Grid page"}) {
            PdfPhone.tap("Add page");
            PdfPhone.tap(kind);
            PdfPhone.until(() -> PdfPhone.seen(kind + " added. Write on it with Draw.") != null);
        }

        // Selection uses the position numbers shown after all insertions.
        for (String n : new String[]{"1", "2", "3", "6"}) PdfPhone.hold(n);
        PdfPhone.tap("Save selected pages");
        PdfPhone.tap("Save");
        PdfPhone.until(() -> PdfPhone.seen("Selected pages saved as a new PDF. Rabex stamp added on the last page.") != null);
        String saved = pages("Plan_pages.pdf"); // turned, moved, blank and inserted pages; the stamp last
        // startsWith leaves room for the stamp text that follows on the last page; the turned page
        // shows as @90 and an added page with no text as "@0".
        assertTrue(saved, saved.startsWith("Planpage2@90|Planpage1@0|@0|Annexpage1QuillmarkPDFTool"));
    }

    /** From the hub, a tool tile with a PDF picked for it; when the PDF has a password, it is given. */
    static void tool(MainActivity a, String tile, Uri pdf, String password) throws Exception {
        // The tile opens a picker, which picked answers with the single PDF.
        PdfPhone.tap(tile);
        picked(a, pdf);
        if (password != null) {
            PdfPhone.until(() -> PdfPhone.seen("Password needed") != null);
            PdfPhone.shown(EditText.class, "Password").setText(password);
            PdfPhone.tap("Open");
            // After a password, the wait accepts either the tool screen ("Change") or the prompt
            // again, so a wrong password returns to the caller to check the error instead of
            // timing out.
            PdfPhone.until(() -> PdfPhone.seen("Change") != null || PdfPhone.seen("Password needed") != null);
        } else PdfPhone.until(() -> PdfPhone.seen("Change") != null);
    }

    /** Taps the tool's button, waits for its done sheet and says what it reports; back to the hub. */
    static String run(String button, String done) throws Exception {
        PdfPhone.tap(button);
        PdfPhone.until(() -> PdfPhone.seen(done) != null);
        // The latest dialog is the done sheet; its visible text is gathered before Done and Back
        // close it and return to the hub.
        android.app.AlertDialog sheet = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String said = PdfPhone.texts(sheet.getWindow().getDecorView());
        PdfPhone.tap("Done");
        PdfPhone.tap("Back");
        return said;
    }

    /** A PDF the app saved, offered back as another app's document under its name. */
    static Uri again(MainActivity a, String saved) throws Exception {
        File f = new File(a.getCacheDir(), saved);
        // REPLACE_EXISTING lets the same saved name be offered more than once, as Alpha-merged.pdf
        // and Secret-locked.pdf are here.
        java.nio.file.Files.copy(PdfPhone.saved(saved).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return PdfPhone.offer(a, "com.android.externalstorage.documents", f);
    }

    @Test public void toolTilesMergeSplitExtractCompressLockUnlockMarkNumberAndConvert() throws Exception {
        MainActivity a = StartTest.start();
        PdfPhone.mediaStore();
        String ext = "com.android.externalstorage.documents";
        PdfPhone.tap("My Tools");
        PdfPhone.tap("PDF");

        PdfPhone.tap("Merge");
        // Two URIs in one answer reach the merge tool as a multi-select result; 2 + 3 pages give
        // 5.
        picked(a, PdfPhone.offer(a, ext, PdfPhone.pdf(a, "Alpha", 2)), PdfPhone.offer(a, ext, PdfPhone.pdf(a, "Beta", 3)));
        PdfPhone.until(() -> PdfPhone.seen("2. Beta.pdf") != null);
        assertTrue(run("Merge", "PDFs merged").contains("2 files · 5 pages"));
        // The merged file's last page holds Beta's third page followed by the stamp's text, with
        // whitespace removed by pages().
        assertTrue(pages("Alpha-merged.pdf").contains("Betapage3RabexPDFTool·Merged"));

        tool(a, "Split & Organize", again(a, "Alpha-merged.pdf"), null);
        // Splitting every 2 pages over 5 gives parts 1-2, 3-4 and 5, so three PDFs; the _p5 file
        // starts on the fifth page, Beta's third.
        PdfPhone.shown(EditText.class, "Or every N pages, e.g. 2").setText("2");
        assertTrue(run("Save", "PDF split").contains("3 PDFs saved"));
        assertTrue(pages("Alpha-merged_p5.pdf").startsWith("Betapage3"));
        tool(a, "Split & Organize", again(a, "Alpha-merged.pdf"), null);
        PdfPhone.tap("Extract pages");
        EditText keep = PdfPhone.shown(EditText.class, "Pages to keep, e.g. 1-3, 5");
        // Page 9 is past the merged file's 5 pages, so Save is refused with a message naming the
        // real count, and the field stays open for a new entry.
        keep.setText("9");
        PdfPhone.tap("Save");
        PdfPhone.until(() -> PdfPhone.seen("Page 9 does not exist (this PDF has 5)") != null);
        // Extraction keeps the typed order: "4, 2" gives merged page 4 (Beta page 2), then merged
        // page 2 (Alpha page 2).
        keep.setText("4, 2");
        assertTrue(run("Save", "Pages extracted").contains("2 pages"));
        assertTrue(pages("Alpha-merged-pages.pdf").startsWith("Betapage2@0|Alphapage2"));

        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Output settings");
        // Toggles the stamp in output settings; the exact equality at the page-number step
        // confirms that later outputs carry no stamp.
        PdfPhone.tap("Rabex stamp");
        PdfPhone.tap("Done");
        tool(a, "Lock / Unlock", PdfPhone.offer(a, ext, PdfPhone.pdf(a, "Secret", 2)), null);
        PdfPhone.shown(EditText.class, "Password").setText("sesame");
        // The confirmation differs by one letter, so locking is refused until both fields match.
        PdfPhone.shown(EditText.class, "Type it again").setText("sesane");
        PdfPhone.tap("Lock PDF");
        assertNotNull(PdfPhone.seen("The passwords do not match"));
        PdfPhone.shown(EditText.class, "Type it again").setText("sesame");
        PdfPhone.tap("Editing pages");
        assertTrue(run("Lock PDF", "PDF locked").contains("Locked with AES-256"));

        // A password one letter short returns to the prompt with an error, which tool's two-way
        // wait allows.
        tool(a, "Compress", again(a, "Secret-locked.pdf"), "sesam");
        assertNotNull(PdfPhone.seen("Wrong password. Try again."));
        PdfPhone.shown(EditText.class, "Password").setText("sesame");
        PdfPhone.tap("Open");
        PdfPhone.until(() -> PdfPhone.seen("Change") != null);
        PdfPhone.tap("Compress");
        PdfPhone.until(() -> PdfPhone.seen("Compressed copy") != null);
        assertNotNull(PdfPhone.seen("The password stays on the saved copy."));
        // Compression keeps the encryption: the saved file opens with the password, is still
        // encrypted and still has both pages.
        assertTrue(run("Save", "PDF compressed").contains("The password was kept."));
        try (com.tom_roush.pdfbox.pdmodel.PDDocument d = com.tom_roush.pdfbox.pdmodel.PDDocument.load(PdfPhone.saved("Secret-locked-compressed.pdf"), "sesame")) {
            assertTrue(d.isEncrypted());
            assertEquals(2, d.getNumberOfPages());
        }
        tool(a, "Lock / Unlock", again(a, "Secret-locked.pdf"), null);
        PdfPhone.shown(EditText.class, "Password").setText("sesame");
        run("Unlock PDF", "PDF unlocked");
        // The unlocked copy keeps both pages' text, with no rotation and no stamp.
        assertEquals("Secretpage1@0|Secretpage2@0|", pages("Secret-locked-unlocked.pdf"));

        tool(a, "Watermark", PdfPhone.offer(a, ext, PdfPhone.pdf(a, "Memo", 3)), null);
        PdfPhone.shown(EditText.class, "Watermark text").setText("DRAFT");
        run("Add watermark", "Watermark added");
        tool(a, "Page No.", again(a, "Memo-watermark.pdf"), null);
        // Picks the "Page 1 of 9" number style, which writes "Page n of 3" on this 3-page file.
        PdfPhone.tap("Page 1 of 9");
        run("Add page numbers", "Page numbers added");
        assertEquals("Memopage1DRAFTPage1of3@0|Memopage2DRAFTPage2of3@0|Memopage3DRAFTPage3of3@0|", // no stamp now
                pages("Memo-watermark-numbered.pdf"));

        tool(a, "PDF→Image", again(a, "Memo-watermark-numbered.pdf"), null);
        assertTrue(run("Make images", "Images saved").contains("3 images"));
        // The images are named by zero-padded page number from 1, so _p002 is the second page.
        android.graphics.Bitmap shot = android.graphics.BitmapFactory.decodeFile(PdfPhone.saved("Memo-watermark-numbered_p002.png").getPath());
        assertEquals(1275, shot.getWidth()); // 8.5 in at 150 dpi
        tool(a, "PDF→Text", again(a, "Memo-watermark-numbered.pdf"), null);
        PdfPhone.tap("Get text");
        PdfPhone.until(() -> PdfPhone.seen("Text saved") != null);
        // Copy puts the extracted text on the clipboard, where page 2's line is found with its
        // spaces kept.
        PdfPhone.tap("Copy");
        android.content.ClipboardManager clip = (android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("Memo page 2"));
    }

    /** The file another app receives from the share sheet the app opened last. */
    static byte[] shared(MainActivity a) throws Exception {
        // The app starts a chooser; the ACTION_SEND intent sits inside it as EXTRA_INTENT and the
        // file URI as that intent's EXTRA_STREAM.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (java.io.InputStream in = a.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return PdfPhone.bytes(in);
        }
    }

    @Test public void shareThePdfOrPrintSomeOfItsPages() throws Exception {
        MainActivity a = StartTest.start();
        File invoice = PdfPhone.pdf(a, "Invoice", 3);
        read(a, invoice, 3);
        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Share");
        // With no edits yet, Share hands over the unchanged file's bytes.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(invoice.toPath()), shared(a)));

        PdfPhone.tap("Text");
        PdfPhone.drag(PdfPhone.shown(PdfWorkspace.PageCanvas.class, null), 0.2f, 0.5f, 0.2f, 0.5f);
        PdfPhone.shown(EditText.class, "Text").setText("Paid in full");
        PdfPhone.tap("Add");
        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Print");
        PdfPhone.until(() -> PdfPhone.Printer.last != null);
        File printed = new File(a.getCacheDir(), "printed.pdf");
        // The printed file must hold 2 pages, the added text and page 3 but not page 2, so
        // printing follows the page choice passed here and includes the unsaved edit.
        PdfPhone.Printer.print(printed, 0, 0, 2, 2);
        try (com.tom_roush.pdfbox.pdmodel.PDDocument d = com.tom_roush.pdfbox.pdmodel.PDDocument.load(printed)) {
            String text = new com.tom_roush.pdfbox.text.PDFTextStripper().getText(d);
            assertEquals(2, d.getNumberOfPages());
            assertTrue(text, text.contains("Paid in full") && text.contains("Invoice page 3") && !text.contains("Invoice page 2"));
        }

        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Share");
        // After an edit, the chooser is waited for before being read, and the shared bytes must
        // now contain the added text.
        PdfPhone.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        try (com.tom_roush.pdfbox.pdmodel.PDDocument d = com.tom_roush.pdfbox.pdmodel.PDDocument.load(shared(a))) {
            assertTrue(new com.tom_roush.pdfbox.text.PDFTextStripper().getText(d).contains("Paid in full"));
        }
    }

    @Test public void summaryOfTheOpenPdfWithTheUsersKey() throws Exception {
        MainActivity a = StartTest.start();
        // The server answers first with a one-bullet summary, then with HTTP 400; the base-URL
        // system property points the client at it and is cleared in finally so later tests are not
        // redirected.
        try (okhttp3.mockwebserver.MockWebServer gemini = new okhttp3.mockwebserver.MockWebServer()) {
            gemini.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(
                    "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"- Two budget pages (p. 1-2)\"}]}}]}"));
            gemini.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(400));
            System.setProperty("rabex.gemini.base", gemini.url("/").toString());
            read(a, PdfPhone.pdf(a, "Budget", 2), 2);
            PdfPhone.tap("Feature menu");
            PdfPhone.tap("Summary");
            assertNotNull(PdfPhone.seen("2 pages · Budget.pdf"));
            PdfPhone.tap("Summarize");
            // The key is typed with spaces around it; the request header below must carry it
            // trimmed.
            PdfPhone.shown(EditText.class, "Gemini API key").setText(" k-123 ");
            PdfPhone.tap("Save");
            PdfPhone.tap("Feature menu");
            PdfPhone.tap("Summary");
            // "3" picks the bullet count and the Hindi label the language; both must appear in the
            // prompt text.
            PdfPhone.tap("3");
            PdfPhone.tap("हिंदी");
            PdfPhone.tap("Summarize");
            PdfPhone.until(() -> PdfPhone.seen("- Two budget pages (p. 1-2)") != null);
            okhttp3.mockwebserver.RecordedRequest asked = gemini.takeRequest();
            // The request goes to the generateContent path with the key in the x-goog-api-key
            // header, not in the URL.
            assertEquals("/v1beta/models/gemini-2.0-flash:generateContent", asked.getPath());
            assertEquals("k-123", asked.getHeader("x-goog-api-key"));
            String body = asked.getBody().readUtf8();
            // The body is JSON, so a newline in the page text appears as an escaped \n; each
            // page's text follows a "Page n" label.
            assertTrue(body, body.contains("in 3 short bullet points, in Hindi") && body.contains("Page 2\\nBudget page 2"));
            PdfPhone.tap("Close");

            PdfPhone.tap("Feature menu");
            PdfPhone.tap("Summary");
            PdfPhone.tap("Summarize");
            // The second request gets the queued 400, which is reported as a rejected key with a
            // pointer to the key setting.
            PdfPhone.until(() -> PdfPhone.seen("The key was not accepted. Check it in AI summary key.") != null);
        } finally {
            System.clearProperty("rabex.gemini.base");
        }
    }

    @Test public void scanAQrCodeAndItsTextComesBackToSmartQr() throws Exception {
        MainActivity a = StartTest.start();
        PdfPhone.tap("My Tools");
        PdfPhone.tap("QR Code Generator");
        PdfPhone.tap("Scan a QR code");
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ScanActivity scan = org.robolectric.Robolectric.buildActivity(ScanActivity.class, asked).setup().get();
        // A made-up surface texture lets the camera start; the frame size then comes from the
        // activity's chosen previewWidth and previewHeight.
        scan.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 720, 1280);
        int w = scan.previewWidth, h = scan.previewHeight;
        // The frame uses the YUV 4:2:0 size of w*h*3/2 bytes, a full luma plane plus half as much
        // chroma; a 640x480 preview would need 460,800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 235); // an empty frame first: nothing is read
        shadowOf(scan.camera).invokePreviewCallback(frame);
        // Decoding runs in the background and busy clears when it ends; the activity must still be
        // open because nothing was found.
        PdfPhone.until(() -> !scan.busy);
        assertTrue(!scan.isFinishing());
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter().encode(
                "WIFI:T:WPA;S:Home Net;P:secret123;;", com.google.zxing.BarcodeFormat.QR_CODE, h / 2, h / 2);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y)) frame[(y + h / 4) * w + x + (w - h / 2) / 2] = 16;
        shadowOf(scan.camera).invokePreviewCallback(frame);
        PdfPhone.until(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scan's result goes back to the main activity as the answer to its request, where the
        // Wi-Fi payload is shown as a network with its password.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertNotNull(PdfPhone.seen("Wi-Fi network"));
        assertNotNull(PdfPhone.seen("secret123"));
    }

    /** A PNG of one line of black text on white, as a screenshot or photo of it would be. */
    static File line(MainActivity a, String text) throws Exception {
        // A fixed file name is used, so each call overwrites the previous picture.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(900, 160, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(56);
        new android.graphics.Canvas(b).drawText(text, 30, 100, p);
        File f = new File(a.getCacheDir(), "shot.png");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    @Test public void ocrOfAnImageAndAPdfPageThenCopySearchShareNoteAndProtect() throws Exception {
        MainActivity a = StartTest.start();
        PdfPhone.mediaStore();
        String media = "com.android.providers.media.documents";
        PdfPhone.tap("My Tools");
        PdfPhone.tap("Extract text from image (OCR)");
        PdfPhone.tap("Choose saved image");
        picked(a, PdfPhone.offer(a, media, line(a, "Rabex reads 2048 words")));
        PdfPhone.until(() -> PdfPhone.seen("OCR result") != null);
        assertNotNull(PdfPhone.seen("Rabex reads 2048 words"));
        PdfPhone.tap("Copy all");
        android.content.ClipboardManager clip = (android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Rabex reads 2048 words", clip.getPrimaryClip().getItemAt(0).getText().toString());
        PdfPhone.tap("Share text");
        // Share text sends the result as EXTRA_TEXT inside the chooser's intent.
        assertEquals("Rabex reads 2048 words", shadowOf(a).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        PdfPhone.tap("Save note");
        PdfPhone.tap("Save");
        assertNotNull(PdfPhone.seen("Note saved"));

        PdfPhone.tap("Protect image copy");
        OcrUi.Region region = PdfPhone.shown(OcrUi.Region.class, null);
        // The drag from (0.05, 0.2) to (0.95, 0.8) of the region view spans the text line before
        // Redact covers it.
        PdfPhone.drag(region, 0.05f, 0.2f, 0.5f, 0.6f, 0.95f, 0.8f);
        PdfPhone.tap("Redact");
        PdfPhone.tap("Save new PNG copy");
        PdfPhone.until(() -> PdfPhone.seen("New PNG copy saved to Pictures/Rabex Browser") != null);
        File png = null;
        // The saved PNG is found by display-name prefix among PrivateSpaceTest.Phone's rows and
        // stored under the row id; if several rows match, the last one visited wins.
        for (java.util.Map.Entry<Long, android.content.ContentValues> e : PrivateSpaceTest.Phone.ROWS.entrySet())
            if (e.getValue().getAsString("_display_name").startsWith("RABEX-OCR-")) png = new File(PrivateSpaceTest.Phone.dir, "" + e.getKey());
        android.graphics.Bitmap safe = android.graphics.BitmapFactory.decodeFile(png.getPath());
        assertEquals(0xFF000000, safe.getPixel(450, 80)); // the text is under the redaction
        PdfPhone.tap("Back");
        PdfPhone.tap("Search web");
        PdfPhone.tap("Continue");
        // Search web, after Continue, opens a tab whose URL carries the recognized text, so "2048"
        // shows up in it.
        PdfPhone.until(() -> a.tab().url.contains("2048"));

        PdfPhone.tap("My Tools");
        PdfPhone.tap("Extract text from image (OCR)");
        PdfPhone.tap("From PDF page");
        picked(a, PdfPhone.offer(a, media, PdfPhone.pdf(a, "Scan", 2)));
        PdfPhone.until(() -> PdfPhone.seen("OCR PDF page (1-2)") != null);
        // The page field has no hint, hence the null label; 2 lies inside the shown range 1-2.
        PdfPhone.shown(EditText.class, null).setText("2");
        PdfPhone.tap("Read page");
        // Choosing English starts recognition of page 2 of the scanned PDF.
        PdfPhone.tap("English");
        PdfPhone.until(() -> PdfPhone.seen("Scan page 2") != null);
    }

    /** The phone's camera app: a photo of a sheet of paper, a white four-sided page with a line of
     *  big text on a dark table, written where the app asked. */
    static void snap(MainActivity a, Intent asked, String text) throws Exception {
        // The sheet's corners (120, 100), (700, 140), (680, 900) and (100, 860) on an 800x1000
        // photo are what edge detection is checked against later.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(800, 1000, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF303030);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        android.graphics.Path sheet = new android.graphics.Path();
        sheet.moveTo(120, 100); sheet.lineTo(700, 140); sheet.lineTo(680, 900); sheet.lineTo(100, 860); sheet.close();
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        c.drawPath(sheet, p);
        p.setColor(0xFF000000);
        p.setTextSize(70);
        c.drawText(text, 180, 400, p);
        // Writes to the EXTRA_OUTPUT URI the app put in its camera intent, as a camera app does
        // before returning.
        try (java.io.OutputStream o = a.getContentResolver().openOutputStream(asked.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, o);
        }
    }

    @Test public void scanPaperToPdfSurvivesTheProcessBeingKilled() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Marks the first-run screens as done so setup lands straight on the main screen.
        app.getSharedPreferences("uct", 0).edit().putBoolean("onboarded", true).putBoolean("welcomed", true)
                .putBoolean(IntroOnce440.KEY, true).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> first =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = first.get();
        PdfPhone.mediaStore();
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        PdfPhone.tap("My Tools");
        PdfPhone.tap("PDF");
        PdfPhone.tap("Scan");
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        snap(a, shot, "PAGE ONE");
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, new Intent());
        // Each captured page is processed in the background, and its busy flag clears when
        // processing ends.
        PdfPhone.until(() -> !PdfScan.currentSession.pages.get(0).busy);
        PdfPhone.tap("Next page");

        // Android closes the app in the background while its camera app takes the second page.
        shot = shadowOf(a).getNextStartedActivityForResult().intent;
        snap(a, shot, "PAGE TWO");
        android.os.Bundle saved = new android.os.Bundle();
        // Saving state, destroying the activity and clearing the static session mimic process
        // death: only the saved bundle and whatever the scan kept on its own survive.
        first.saveInstanceState(saved).pause().stop().destroy();
        PdfScan.currentSession = null;
        MainActivity b = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // The scan fragment is found by tag after recreation; its mWho names it as the target of
        // the pending camera result.
        android.app.Fragment host = b.getFragmentManager().findFragmentByTag("rabex_pdf_scan");
        // dispatchActivityResult is not public, so reflection delivers RESULT_OK to the fragment
        // with request code 7802, as Android does for a restored process.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, b, "dispatchActivityResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, org.robolectric.util.ReflectionHelpers.getField(host, "mWho")),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 7802),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        assertNotNull(PdfPhone.seen("Your scan was restored after Android closed Rabex Browser in the background"));
        PdfPhone.until(() -> PdfScan.currentSession.pages.size() == 2 && !PdfScan.currentSession.pages.get(1).busy
                && !PdfScan.currentSession.pages.get(0).busy);
        float[] edges = PdfScan.currentSession.pages.get(0).quad; // found on the photo: TL TR BR BL
        // Expected corners as fractions of width 800 and height 1000: 120/800 = 0.15 and 100/1000
        // = 0.1 for the top-left, each within 0.03.
        float[] drawn = {120 / 800f, 100 / 1000f, 700 / 800f, 140 / 1000f, 680 / 800f, 900 / 1000f, 100 / 800f, 860 / 1000f};
        for (int i = 0; i < 8; i++) assertEquals(drawn[i], edges[i], 0.03f);

        PdfPhone.tap("Page 1");
        PdfPhone.tap("Crop");
        PdfPhone.tap("Full photo");
        PdfPhone.tap("Apply");
        // Full photo sets the quad to the whole image, so index 4, the bottom-right x, becomes 1.
        assertEquals(1f, PdfScan.currentSession.pages.get(0).quad[4], 0.001f);
        PdfPhone.tap("Page 2");
        PdfPhone.tap("B&W");
        PdfPhone.until(() -> !PdfScan.currentSession.pages.get(1).busy);
        // B&W stores filter 2 on the second page once reprocessing ends.
        assertEquals(2, PdfScan.currentSession.pages.get(1).filter);
        PdfPhone.tap("Add page");
        PdfPhone.tap("Import photos");
        // A photo imported from the gallery joins the same session as page 3.
        picked(b, PdfPhone.offer(b, "com.android.providers.media.documents", line(b, "PAGE THREE")));
        PdfPhone.until(() -> PdfScan.currentSession.pages.size() == 3 && !PdfScan.currentSession.pages.get(2).busy);

        PdfPhone.tap("Make PDF");
        PdfPhone.tap("Letter");
        PdfPhone.tap("Small file");
        PdfPhone.tap("English"); // the searchable text layer is on unless turned off
        PdfPhone.tap("Create PDF");
        PdfPhone.until(() -> PdfPhone.seen("PDF ready") != null);
        File made = null;
        // The made PDF is found by its Scan_ name prefix among the media rows.
        for (java.util.Map.Entry<Long, android.content.ContentValues> e : PrivateSpaceTest.Phone.ROWS.entrySet())
            if (e.getValue().getAsString("_display_name").startsWith("Scan_")) made = new File(PrivateSpaceTest.Phone.dir, "" + e.getKey());
        try (com.tom_roush.pdfbox.pdmodel.PDDocument d = com.tom_roush.pdfbox.pdmodel.PDDocument.load(made)) {
            assertEquals(3, d.getNumberOfPages());
            // Letter width is 8.5 in × 72 points = 612 points.
            assertEquals(612f, d.getPage(1).getMediaBox().getWidth(), 0.5f);
            String text = new com.tom_roush.pdfbox.text.PDFTextStripper().getText(d);
            assertTrue(text, text.contains("PAGE ONE") && text.contains("PAGE TWO") && text.contains("PAGE THREE"));
        }
    }

    @Test public void visualTextReplaceSavesAnImageCopyOfUpToTenPages() throws Exception {
        MainActivity a = StartTest.start();
        PdfPhone.mediaStore();
        // An 11-page file is over the 10-page limit, so the editor refuses it and Back returns to
        // the reader.
        read(a, PdfPhone.pdf(a, "Thick", 11), 11);
        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Visual text replace");
        PdfPhone.until(() -> PdfPhone.seen("Visual edit works on PDFs of up to 10 pages") != null);
        PdfPhone.tap("Back");

        read(a, PdfPhone.pdf(a, "Receipt", 2), 2);
        PdfPhone.tap("Feature menu");
        PdfPhone.tap("Visual text replace");
        PdfPhone.until(() -> PdfPhone.seen("Visual text replace") != null && PdfPhone.shown(PdfVisualEditor.PageCanvas.class, null).bitmap != null);
        PdfPhone.tap("Next");
        PdfVisualEditor.PageCanvas page = PdfPhone.shown(PdfVisualEditor.PageCanvas.class, null);
        PdfPhone.until(() -> page.isEnabled());
        // imageRect is where the page image sits inside the view; converting through it makes the
        // drag land at 10-60% across and 8-14% down the image itself, whatever the margins around
        // it.
        android.graphics.RectF shown = page.imageRect();
        float x0 = shown.left / page.getWidth(), y0 = shown.top / page.getHeight();
        float w = shown.width() / page.getWidth(), h = shown.height() / page.getHeight();
        PdfPhone.drag(page, x0 + w * 0.1f, y0 + h * 0.08f, x0 + w * 0.6f, y0 + h * 0.14f);
        PdfPhone.tap("Replace");
        PdfPhone.shown(EditText.class, "Replacement text (empty covers only)").setText("PAID 2024");
        PdfPhone.tap("Preview");
        PdfPhone.tap("Save copy");
        PdfPhone.tap("Save new copy");
        PdfPhone.until(() -> PdfPhone.seen("New visual copy saved") != null);
        File copy = null;
        for (java.util.Map.Entry<Long, android.content.ContentValues> e : PrivateSpaceTest.Phone.ROWS.entrySet())
            if (e.getValue().getAsString("_display_name").startsWith("Rabex-visual-copy-")) copy = new File(PrivateSpaceTest.Phone.dir, "" + e.getKey());
        try (com.tom_roush.pdfbox.pdmodel.PDDocument d = com.tom_roush.pdfbox.pdmodel.PDDocument.load(copy)) {
            assertEquals(2, d.getNumberOfPages());
            assertEquals("", new com.tom_roush.pdfbox.text.PDFTextStripper().getText(d).trim()); // pictures only
            // Page index 1 is rendered at scale 2, and only its top quarter goes to recognition,
            // where the replacement must be read and the old line must be gone.
            android.graphics.Bitmap second = new com.tom_roush.pdfbox.rendering.PDFRenderer(d).renderImage(1, 2f);
            // The English recognition data is installed before recognize is called with "eng".
            TessdataInstaller.ensure(a);
            String read = OcrCore.recognize(android.graphics.Bitmap.createBitmap(second, 0, 0, second.getWidth(), second.getHeight() / 4), "eng").text;
            assertTrue(read, read.contains("PAID 2024") && !read.contains("Receipt page 2"));
        }
    }
}
