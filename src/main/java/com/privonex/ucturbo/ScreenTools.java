/*
 * Keeps the user's page notes in the activity's stored "notes" JSON array, and captures the
 * visible WebView as a bitmap to save or share. notes() lists the entries and sends each one to
 * editNote, delete or a new tab. noteFromPage feeds editNote, whose Save button calls save. notes,
 * noteFromPage and editNote check normal() on entry, and the menu and Save handlers check it again
 * when pressed, because the mode can change while a dialog stays open. screenshotMenu draws the
 * page, then savePicture or savePdf hand an encoder to publish, which writes on a background
 * thread and posts its result toast back through a.ui.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notes about pages (the "notes" list: title, text, url, t, id) and screenshots of the visible
 * page. Notes belong to normal browsing: incognito tabs and Private Mode neither read nor add
 * them.
 */
final class ScreenTools {
    final MainActivity a;

    ScreenTools(MainActivity a) { this.a = a; }

    /**
     * True only when Private Mode is off, the current tab is not incognito and lockShowing is
     * false.
     */
    boolean normal() { return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing; }

    void toast(String s) { RabexToast.show(a, s, Toast.LENGTH_SHORT); }

    /* ---------- Notes ---------- */

    /** The notes page, newest first; a tap opens the note's menu. */
    void notes() {
        if (!normal()) { a.unavailableFeature("Notes", "Return to Normal Mode to use your notes."); return; }
        JSONArray n = a.arr("notes");
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Notes", b);
        b.addView(a.mrow("Add note", "About the current page, or anything", () -> { d.dismiss(); noteFromPage(); }));
        if (n.length() == 0) b.addView(a.empty("No notes yet."));
        // save appends new notes to the end, so walking backwards from the last index lists the
        // newest first.
        for (int i = n.length() - 1; i >= 0; i--) {
            JSONObject o = n.optJSONObject(i);
            if (o == null) continue;
            String title = o.optString("title").isEmpty() ? UiText.t("(untitled)") : o.optString("title");
            String sub = o.optString("text").replace('\n', ' ');
            // A 200-character body shows its first 120 characters plus "..."; line breaks were
            // already turned into spaces so the row stays one paragraph.
            if (sub.length() > 120) sub = sub.substring(0, 120) + "...";
            String url = o.optString("url");
            // The row's click handler keeps this JSONObject, which comes from the array read when
            // the page opened. Edits and deletes therefore find the stored note again by id rather
            // than by position.
            b.addView(a.mrow(title, sub + (url.startsWith("http") ? "\n" + a.hostOf(url) : ""), () -> {
                // The menu index w follows this array, so the final else (index 3, "Open page")
                // can only be reached when the address is http or https.
                String[] items = url.startsWith("http") ? new String[]{"Edit", "Share", "Delete", "Open page"} : new String[]{"Edit", "Share", "Delete"};
                a.ab().setTitle(title).setItems(UiText.t(items), (x, w) -> {
                    if (!normal()) return;
                    if (w == 0) { d.dismiss(); editNote(o, null, null, null); }
                    else if (w == 1) a.shareText(o.optString("title"), o.optString("text") + (url.isEmpty() ? "" : "\n" + url));
                    else if (w == 2) PlainPopupCard.present(a, a.ab(), "Delete this note?", title)
                            .setPositiveButton(UiText.t("Delete"), (x2, y) -> { delete(o); d.dismiss(); notes(); })
                            .setNegativeButton(UiText.t("Cancel"), null).show();
                    else { d.dismiss(); a.openInNewTab(url, false); }
                }).show();
            }));
        }
        d.show();
    }

    /** A new note about the current page: its title and address filled in. */
    void noteFromPage() {
        if (!normal()) { toast("Notes are not saved from incognito tabs"); return; }
        MainActivity.Tab t = a.tab();
        // The WebView's live address takes precedence over the stored tab url. A non-http address
        // becomes empty, and the page title is then dropped as well.
        String url = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        if (url == null || !url.startsWith("http")) url = "";
        editNote(null, url.isEmpty() ? "" : t.title, "", url);
    }

    /**
     * The note editor. With a note it edits that note (found again by its id); without one it
     * starts a new note from the given title, text and address, any of which may be null.
     */
    void editNote(JSONObject note, String title, String text, String url) {
        if (!normal()) return;
        LinearLayout box = a.mbody();
        EditText ti = a.searchBox("Title");
        EditText tx = new EditText(a);
        tx.setHint(UiText.t("Note"));
        tx.setMinLines(4);
        tx.setTextColor(a.cText());
        tx.setHintTextColor(a.cSub());
        ti.setText(note != null ? note.optString("title") : title == null ? "" : title);
        tx.setText(note != null ? note.optString("text") : text == null ? "" : text);
        box.addView(ti);
        box.addView(tx);
        // For an existing note the address is shown but cannot be edited, because save only
        // rewrites title and text on a match.
        String link = note != null ? note.optString("url") : url == null ? "" : url;
        if (!link.isEmpty()) box.addView(a.tv(link, 12, a.cSub()));
        a.ab().setTitle(UiText.t(note == null ? "New note" : "Edit note")).setView(box)
                .setPositiveButton(UiText.t("Save"), (x, y) -> {
                    String t = ti.getText().toString().trim(), body = tx.getText().toString().trim();
                    // The empty check runs before the mode check, so a blank note gets its toast
                    // even if the mode has just changed.
                    if (t.isEmpty() && body.isEmpty()) { toast("Empty note not saved"); return; }
                    if (!normal()) return;
                    // With no title, the first 40 characters of the body are used; a 100-character
                    // body gives its first 40, and a 30-character body is used whole.
                    if (t.isEmpty()) t = body.length() > 40 ? body.substring(0, 40) : body;
                    // Notes without an "id" key fall back to their "t" timestamp. A new note
                    // passes 0, which makes save append instead of search.
                    save(note == null ? 0 : note.optLong("id", note.optLong("t")), t, body, link);
                    toast("Note saved");
                }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Updates the note with this id, or adds a new one when id is 0 or no longer found. */
    void save(long id, String title, String text, String url) {
        JSONArray n = a.arr("notes");
        long now = System.currentTimeMillis();
        try {
            // The id != 0 condition skips the search entirely for new notes.
            for (int i = 0; id != 0 && i < n.length(); i++) {
                JSONObject o = n.optJSONObject(i);
                if (o != null && o.optLong("id", o.optLong("t")) == id) {
                    o.put("title", title).put("text", text);
                    a.save("notes", n);
                    return;
                }
            }
            // A new note gets the same millisecond value for both "t" and "id".
            n.put(new JSONObject().put("title", title).put("text", text).put("url", url).put("t", now).put("id", now));
            a.save("notes", n);
        } catch (Exception e) {
            toast("Could not save the note");
        }
    }

    void delete(JSONObject note) {
        // Every entry with a matching id is dropped, along with any element that is not a JSON
        // object; all other entries are kept in their order.
        long id = note.optLong("id", note.optLong("t"));
        JSONArray n = a.arr("notes"), out = new JSONArray();
        for (int i = 0; i < n.length(); i++) {
            JSONObject o = n.optJSONObject(i);
            if (o != null && o.optLong("id", o.optLong("t")) != id) out.put(o);
        }
        a.save("notes", out);
    }

    /* ---------- Screenshots ---------- */

    /** The visible part of the page as a bitmap, or null before the page is laid out. */
    Bitmap shotVisible(WebView wv) {
        if (wv == null || wv.getWidth() <= 0 || wv.getHeight() <= 0) return null;
        // The bitmap matches the view's pixel size; a 1080x2000 view needs 1080*2000*4 = 8,640,000
        // bytes.
        Bitmap b = Bitmap.createBitmap(wv.getWidth(), wv.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The white fill means areas the page leaves transparent come out white instead of
        // transparent.
        c.drawColor(Color.WHITE);
        wv.draw(c);
        return b;
    }

    /** Takes the visible page and offers to save it as a picture or a PDF, or to share it. */
    void screenshotMenu() {
        // Unlike the notes checks, this one leaves out tab().incognito, so screenshots still work
        // in incognito tabs.
        if (a.privateWorldActive || a.lockShowing) { toast("Screenshots are off in Private Mode"); return; }
        Bitmap shot = shotVisible(a.tab().wv);
        if (shot == null) { toast("Open a page first"); return; }
        LinearLayout b = a.mbody();
        ImageView img = new ImageView(a);
        img.setAdjustViewBounds(true);
        img.setImageBitmap(shot);
        // Width -1 is MATCH_PARENT; the preview is 360dp tall and setAdjustViewBounds keeps the
        // aspect ratio.
        b.addView(img, new LinearLayout.LayoutParams(-1, a.dp(360)));
        Dialog d = a.mpage("Screenshot", b);
        b.addView(a.mrow("Save to Pictures", "Pictures/Rabex Browser", () -> savePicture(shot)));
        b.addView(a.mrow("Save as PDF", "Download/Rabex Browser/Documents-PDF", () -> savePdf(shot)));
        b.addView(a.mrow("Share", null, () -> Gallery443Ui.shareBitmap(a, shot, UiText.t("Share screenshot"))));
        d.show();
    }

    void savePicture(Bitmap shot) {
        // RELATIVE_PATH and MediaStore.Downloads are only available from API 29, so older devices
        // stop here.
        if (Build.VERSION.SDK_INT < 29) { toast("Saving here needs Android 10 or newer"); return; }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "Screenshot-" + System.currentTimeMillis() + ".png");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Rabex Browser");
        publish(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v, out -> {
            if (!shot.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("encode");
        }, "Saved to Pictures/Rabex Browser");
    }

    void savePdf(Bitmap shot) {
        if (Build.VERSION.SDK_INT < 29) { toast("PDF export needs Android 10 or newer"); return; }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "Screenshot-" + System.currentTimeMillis() + ".pdf");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Rabex Browser/Documents-PDF");
        publish(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v, out -> {
            PdfDocument pdf = new PdfDocument();
            try {
                // The page is sized to the bitmap's pixels (page number 1), so the image is drawn
                // at 0,0 without scaling.
                PdfDocument.Page p = pdf.startPage(new PdfDocument.PageInfo.Builder(shot.getWidth(), shot.getHeight(), 1).create());
                p.getCanvas().drawBitmap(shot, 0, 0, null);
                pdf.finishPage(p);
                pdf.writeTo(out);
            } finally {
                // Closing in finally releases the document even when writeTo or drawing throws;
                // the exception still reaches publish's catch.
                pdf.close();
            }
        }, "Saved to Download/Rabex Browser");
    }

    /** Writes off the UI thread through MediaStorePublish, which removes a half-written entry. */
    private void publish(Uri collection, ContentValues v, MediaStorePublish.Writer w, String done) {
        // Encoding and writing happen off the UI thread, so each toast is posted back through
        // a.ui.
        new Thread(() -> {
            try {
                MediaStorePublish.publish(a.getContentResolver(), collection, v, w);
                a.ui.post(() -> toast(done));
            } catch (Exception e) {
                a.ui.post(() -> toast("Save failed"));
            }
        }, "screenshot-save").start();
    }
}
