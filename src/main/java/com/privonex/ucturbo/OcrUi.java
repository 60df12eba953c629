/*
 * Drives on-device text recognition for the browser UI: the user picks a language and a saved
 * image, a screenshot of the visible page, or one page of a PDF, and the text is read on a worker
 * thread and then shown with copy, search, translate, note, share and redaction actions. Every
 * entry point first checks normal(), so OCR is refused in private modes unless img450 is set. The
 * static busy flag lets only one recognition or PDF copy run at a time; it is set on the UI thread
 * and cleared when the result is posted back, or when posting or launching fails. Bitmaps, open
 * PDF renderers and temp files are released through cleanup runnables, and any still pending are
 * parked in pendingResources so closePending() can release them.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

final class OcrUi {
    final MainActivity host;
    /**
     * Request codes passed to startActivityForResult by pick() and matched in result() to tell an
     * image pick from a PDF pick.
     */
    static final int IMAGE = 7714;
    static final int PDF = 7715;
    /**
     * OCR language code handed to OcrCore.recognize; it is overwritten whenever the user picks an
     * entry in the language menu, and codes other than the three built-in ones are shown as they
     * stand by label().
     */
    String language = "eng+hin";
    boolean img450;
    /**
     * Static and volatile, so the flag is shared by every instance and is read from the worker
     * threads and the UI thread; true from the start of a run or PDF copy until its result is
     * delivered on the UI thread.
     */
    static volatile boolean busy;
    /**
     * Cleanups for resources whose dialog is still open; each is removed once a choice hands
     * ownership on, so closePending() only releases resources no later step will free.
     */
    final java.util.ArrayList<Runnable> pendingResources = new java.util.ArrayList<>();

    OcrUi(MainActivity host) { this.host = host; }

    /**
     * Runs a copy of the list so a cleanup that changes pendingResources cannot break the loop,
     * and swallows each failure so one bad cleanup does not stop the rest.
     */
    void closePending() {
        java.util.ArrayList<Runnable> copy = new java.util.ArrayList<>(pendingResources);
        for (Runnable cleanup : copy) try { cleanup.run(); } catch (Throwable ignored) {}
        pendingResources.clear();
    }

    /**
     * Returns false and shows the unavailable notice when a private world is active or the current
     * tab is incognito; the tab check is skipped on an empty tab list so tab() is not called with
     * no tabs.
     */
    boolean normal() {
        if (!img450 && (host.privateWorldActive || (!host.tabs.isEmpty() && host.tab().incognito))) {
            host.unavailableFeature("Read text (offline)",
                    "Return to Normal Mode to use OCR. Private pages are not captured or exported here.");
            return false;
        }
        return true;
    }

    boolean alive() { return !host.isFinishing() && !host.isDestroyed(); }
    void toast(String m) { RabexToast.show(host, m, Toast.LENGTH_LONG); }

    /**
     * Shorthand for the two-argument form with a no-op cancel, for callers that hold nothing to
     * release when the menu is dismissed.
     */
    void language(Runnable go) {
        language(go, () -> {});
    }

    /**
     * Main OCR menu; every row dismisses it before moving on, and the language row reopens it
     * afterwards so the label shows the new choice.
     */
    void open() {
        if (!normal()) return;
        if (busy) { toast("Text reading is already running"); return; }
        LinearLayout b = host.mbody();
        Dialog d = host.mpage("Read text (offline)", b);
        b.addView(host.tv("Runs on this device. English and Hindi are bundled. Accuracy varies. No image is uploaded for recognition.", 13, host.cSub()));
        b.addView(host.mrow(UiText.t("Language: ") + label(), "Choose before reading", () -> {
            language(() -> { d.dismiss(); open(); });
        }));
        b.addView(host.mrow("Choose saved image", "Screenshots and gallery images", () -> {
            d.dismiss(); pick(false);
        }));
        b.addView(host.mrow("From current screenshot", "Normal page visible area; editor also has OCR", () -> {
            d.dismiss();
            if (host.tab().wv == null) { toast("Open a normal page first"); return; }
            Bitmap shot = null;
            // Any failure while capturing is treated the same as a null shot, giving the capture
            // toast instead of an error.
            try { shot = host.st().shotVisible(host.tab().wv); } catch (Throwable ignored) {}
            if (shot == null) toast("Could not capture image"); else bitmap(shot);
        }));
        b.addView(host.mrow("From PDF page", "Choose a PDF, then one page", () -> { d.dismiss(); pick(true); }));
        d.show();
    }

    String label() {
        if (language.equals("eng")) return UiText.t("English");
        if (language.equals("hin")) return UiText.t("Hindi");
        if (language.equals("eng+hin")) return UiText.t("English + Hindi");
        return language;
    }

    void pick(boolean pdf) {
        if (!normal()) return;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType(pdf ? "application/pdf" : "image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try { host.startActivityForResult(i, pdf ? PDF : IMAGE); }
        catch (Exception e) { toast("No document picker available"); }
    }

    /**
     * Returns true for both OCR request codes even when the pick is cancelled or refused, so the
     * caller knows the result was handled here; false means the request belongs to someone else.
     */
    boolean result(int req, int res, Intent data) {
        if (req != IMAGE && req != PDF) return false;
        if (res != Activity.RESULT_OK || data == null || data.getData() == null || !normal()) return true;
        Uri uri = data.getData();
        if (!host.safeDocumentUri(uri)) { toast("This document source is not allowed"); return true; }
        if (req == PDF) pdf(uri); else image(uri);
        return true;
    }

    /**
     * Passes decoding as the image source, so the file is read on the worker thread inside run()
     * rather than on the UI thread.
     */
    void image(Uri uri) {
        run(() -> decode(uri));
    }

    /**
     * Reads the stream three times because each pass consumes it: first for size only, then to
     * decode at the sample size from OcrPolicy.sample, then for the EXIF orientation.
     */
    Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = host.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = OcrPolicy.sample(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp;
        try (InputStream in = host.getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        // A null decode means the content was not an image this decoder understands; the exception
        // reaches run() and becomes the generic read error.
        if (bmp == null) throw new IOException();
        try (InputStream exifIn = host.getContentResolver().openInputStream(uri)) {
            ExifInterface ex = new ExifInterface(exifIn);
            int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            android.graphics.Matrix m = new android.graphics.Matrix();
            // The cases are the EXIF orientation values: 2 and 4 mirror, 3 turns 180 degrees, 6
            // and 8 turn 90 and 270 degrees, and 5 and 7 turn and then mirror; 1 and unknown
            // values leave the matrix as identity.
            switch (o) {
                case 2: m.setScale(-1,1); break;
                case 3: m.setRotate(180); break;
                case 4: m.setScale(1,-1); break;
                case 5: m.setRotate(90); m.postScale(-1,1); break;
                case 6: m.setRotate(90); break;
                case 7: m.setRotate(270); m.postScale(-1,1); break;
                case 8: m.setRotate(270); break;
            }
            if (!m.isIdentity()) {
                Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // createBitmap can hand back the same bitmap, so the old one is recycled only when
                // a new one was made.
                if (r != bmp) { bmp.recycle(); bmp = r; }
            }
        } catch (Exception ignored) {}
        return bmp;
    }

    /**
     * Takes ownership of the bitmap: it is recycled if OCR is refused or busy, if the language
     * menu is cancelled, or later through run()'s cleanup or the result dialog.
     */
    void bitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (!normal() || busy) { bitmap.recycle(); return; }
        // The source simply returns the bitmap already in hand, and recycle is given both as
        // run()'s cleanup and as the cancel for the menu.
        language(() -> run(() -> bitmap, bitmap::recycle), bitmap::recycle);
    }

    /**
     * Shows the three built-in choices first and adds any installed language not already in the
     * list, so duplicates appear once; go runs after a pick and cancel runs if the menu closes
     * without one.
     */
    void language(Runnable go, Runnable cancel) {
        String[] installed = OcrCore.installedLanguages();
        java.util.ArrayList<String> codes = new java.util.ArrayList<>(Arrays.asList("eng", "hin", "eng+hin"));
        for (String language : installed) if (!codes.contains(language)) codes.add(language);

        String[] labels = new String[codes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = codes.get(i).equals("eng") ? UiText.t("English")
                    : codes.get(i).equals("hin") ? UiText.t("Hindi")
                    : codes.get(i).equals("eng+hin") ? UiText.t("English + Hindi")
                    : codes.get(i) + UiText.t(" (installed)");
        }
        // Registered while the menu is open so closePending() can release what cancel guards if
        // the screen goes away first.
        pendingResources.add(cancel);
        final boolean[] selected = {false};
        AlertDialog menu = host.ab().setTitle(UiText.t("OCR language"))
                .setItems(UiText.t(labels), (dialog, which) -> {
                    // Setting selected before go runs keeps the dismiss listener, which fires
                    // after an item click, from also running cancel.
                    selected[0] = true;
                    pendingResources.remove(cancel);
                    language = codes.get(which);
                    go.run();
                })
                .setNegativeButton(UiText.t("Cancel"), null)
                .create();
        menu.setOnDismissListener(dialog -> {
            pendingResources.remove(cancel);
            if (!selected[0]) cancel.run();
        });
        menu.show();
    }

    interface ImageSource { Bitmap get() throws Exception; }

    void run(ImageSource source) { run(source, () -> {}); }
    /**
     * Cleanup releases whatever the source would have freed and runs only when the source is never
     * taken: on refusal here, on a failed thread start, or when the engine is not ready.
     */
    void run(ImageSource source, Runnable cleanup) {
        if (!normal() || busy) {
            cleanup.run();
            toast("Text reading is already running");
            return;
        }
        busy = true;
        // The language is captured before the thread starts so a later menu pick cannot change the
        // language of a run already under way.
        final String chosen = language;
        toast("Reading text on-device...");
        try {
            new Thread(() -> {
                Bitmap bitmap = null; OcrCore.Result result = null; String error = null;
                // Stays set until the image source is taken; the caller's cleanup runs only in that case.
                boolean unavailable = true;
                try {
                    // Any exception from the installer goes to the catch with unavailable still
                    // true, so the caller's cleanup still runs.
                    TessdataInstaller.ensure(host);
                    if (OcrCore.status() != OcrCore.Status.READY) {
                        unavailable = true;
                        error = "Text reading unavailable: on-device engine or installed language data could not start. Nothing was uploaded.";
                    } else {
                        unavailable = false;
                        // From here the source owns its resources; a PDF source, for example,
                        // closes its renderer in its own finally.
                        bitmap = source.get();
                        if (bitmap == null) throw new IOException();
                        // Scales down so the longer fitting side is at most 2400 pixels, keeping
                        // aspect: 4800x3000 gives ratio min(0.5, 0.8) = 0.5 and a 2400x1500
                        // bitmap; Math.max keeps each side at least 1.
                        if (bitmap.getWidth() > 2400 || bitmap.getHeight() > 2400) {
                            double ratio = Math.min(2400d / bitmap.getWidth(), 2400d / bitmap.getHeight());
                            Bitmap resized = Bitmap.createScaledBitmap(bitmap,
                                    Math.max(1, (int) (bitmap.getWidth() * ratio)),
                                    Math.max(1, (int) (bitmap.getHeight() * ratio)), true);
                            if (resized != bitmap) { bitmap.recycle(); bitmap = resized; }
                        }
                        result = OcrCore.recognize(bitmap, chosen);
                    }
                } catch (Throwable failure) {
                    error = "Could not read this image or start the selected OCR language. Check file access and try another image. Nothing was uploaded.";
                }
                if (unavailable) cleanup.run();
                Bitmap finalBitmap = bitmap;
                String finalError = error;
                OcrCore.Result finalResult = result;
                // Runs on the UI thread, clears busy there, and either shows the error card or
                // hands the bitmap to show(), which then owns it; if the activity is gone or a
                // private mode started, the bitmap is just recycled.
                Runnable deliver = () -> {
                    busy = false;
                    if (!alive() || !normal()) { if (finalBitmap != null) finalBitmap.recycle(); return; }
                    if (finalError != null) {
                        if (finalBitmap != null) finalBitmap.recycle();
                        PlainPopupCard.present(host, host.ab(), "OCR unavailable", finalError)
                                .setPositiveButton(UiText.t("OK"), null)
                                .show();
                    } else show(finalResult, finalBitmap);
                };
                boolean posted = host.ui.post(deliver);
                // If the post is refused, deliver never runs, so busy is cleared and the bitmap
                // recycled here on the worker thread.
                if (!posted) { busy = false; if (bitmap != null) bitmap.recycle(); }
            }, "rabex-ocr").start();
        } catch (Throwable launchFailure) {
            busy = false; cleanup.run(); toast("Could not start OCR");
        }
    }

    /**
     * The result dialog owns the source bitmap and recycles it on dismiss; protect() works on a
     * copy so this still holds.
     */
    void show(OcrCore.Result result, Bitmap source) {
        LinearLayout body = host.mbody();
        Dialog d = host.mpage("OCR result", body);
        // A null result is shown as empty text, which hides the text actions and shows the label
        // of the current language.
        String text = result == null ? "" : result.text.trim();
        body.addView(host.tv(UiText.t("Recognized text · ") + (result == null ? label() : result.language)
                + UiText.t("\nLong-press text to select / copy. Review accuracy before use."), 12, host.cSub()));
        TextView tv = host.tv(text.isEmpty() ? "No text could be read from that image." : text, 14, host.cText());
        tv.setTextIsSelectable(true); body.addView(tv);
        if (!text.isEmpty()) {
            // Every action below uses this trimmed text, not what the user selects in the view,
            // and the note, share and send actions check normal() again in case the mode changed
            // while the dialog was open.
            String captured = text;
            body.addView(host.mrow("Copy all", null, () -> {
                ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("OCR", captured));
                toast("Copied");
            }));
            body.addView(host.mrow("Search web", "Confirm before sending text outside app",
                    () -> external(captured, false)));
            body.addView(host.mrow("Translate", "Online translation; confirm first",
                    () -> external(captured, true)));
            body.addView(host.mrow("Save note", "Review before saving to normal notes", () -> {
                if (normal()) host.st().editNote(null, null, captured, null);
            }));
            body.addView(host.mrow("Share text", "Choose destination in Android share sheet",
                    () -> { if (normal()) host.shareText("OCR text", captured); }));
        }
        body.addView(host.mrow("Protect image copy", "Drag a region; redact or blur; original untouched",
                () -> { if (normal()) protect(source); }));
        d.setOnDismissListener(dialog -> { if (source != null && !source.isRecycled()) source.recycle(); });
        d.show();
    }

    /**
     * The text is shown for editing before anything leaves the app; empty text sends nothing, and
     * over 4000 characters is refused with a toast.
     */
    void external(String text, boolean translate) {
        if (!normal()) return;
        EditText edit = new EditText(host); edit.setText(text); edit.setTextColor(host.cText()); edit.setMaxLines(8);
        host.ab().setTitle(UiText.t(translate ? "Send text to Google Translate?" : "Send text to web search?"))
                .setMessage(UiText.t("Only the text below will be sent when you continue. Edit it to remove private details. The image is not sent."))
                .setView(edit).setPositiveButton(UiText.t("Continue"), (x, y) -> {
                    String clean = edit.getText().toString().trim();
                    if (clean.isEmpty()) return;
                    if (clean.length() > 4000) { toast("Select or edit to 4000 characters or fewer"); return; }
                    if (normal()) host.openUrl(translate ? OcrCore.translateUrl(clean) : host.searchUrl(clean));
                }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /**
     * Copies the picked PDF into a cache temp file on a worker thread, since PdfRenderer needs a
     * seekable file descriptor; busy covers only the copy and is cleared on the UI thread before
     * pdfFile() is called.
     */
    void pdf(Uri uri) {
        if (!normal() || busy) return;
        busy = true;
        try { new Thread(() -> {
            File temp = null;
            try {
                temp = File.createTempFile("ocr_page_", ".pdf", host.getCacheDir());
                PdfInput.copy(host.getContentResolver().openInputStream(uri), temp);
                File toOpen = temp;
                // busy must be cleared before pdfFile() runs, because pdfFile() refuses while
                // busy; if the screen is gone the temp file is deleted instead.
                if (!host.ui.post(() -> { busy = false; if (alive() && normal()) pdfFile(toOpen, true); else toOpen.delete(); })) {
                    busy = false; temp.delete();
                }
            } catch (Throwable e) {
                if (temp != null) temp.delete();
                // Every failure in creating or copying the file lands here and shows the same
                // message.
                host.ui.post(() -> { busy = false; if (alive()) toast("Could not open PDF (32 MB limit). Try an unprotected PDF."); });
            }
        }, "rabex-ocr-pdf").start(); } catch (Throwable e) { busy = false; toast("Could not start PDF reading"); }
    }

    /**
     * Opens the file and asks for a page; cleanup closes the renderer and, when delete is set,
     * removes the file, and the cleaned flag makes it safe to run more than once.
     */
    void pdfFile(File input, boolean delete) {
        if (!normal() || busy) { if (delete) input.delete(); return; }
        ParcelFileDescriptor pfd = null; PdfRenderer renderer;
        try { pfd = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(pfd);
        } catch (Throwable e) {
            if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
            if (delete) input.delete(); toast("Could not open PDF page"); return;
        }
        final PdfRenderer openRenderer = renderer;
        boolean[] cleaned = {false};
        Runnable cleanup = () -> {
            if (cleaned[0]) return; cleaned[0] = true;
            try { openRenderer.close(); } catch (Throwable ignored) {}
            if (delete) input.delete();
        };
        // Pending while the page prompt is open; removed before the language menu, which registers
        // it again as its own cancel.
        pendingResources.add(cleanup);
        final boolean[] opened = {false};
        EditText pageInput = new EditText(host); pageInput.setInputType(InputType.TYPE_CLASS_NUMBER); pageInput.setText("1");
        AlertDialog prompt = host.ab().setTitle(UiText.t("OCR PDF page (1-") + openRenderer.getPageCount() + ")")
                .setView(pageInput).setPositiveButton(UiText.t("Read page"), (x, y) -> {
                    int index;
                    // Pages are typed from 1 and indexed from 0: typing 3 gives index 2, valid
                    // only when 0 <= 2 < page count.
                    try { index = Integer.parseInt(pageInput.getText().toString()) - 1;
                        if (index < 0 || index >= openRenderer.getPageCount()) throw new Exception();
                    } catch (Exception e) { cleanup.run(); toast("Invalid page number"); return; }
                    opened[0] = true;
                    pendingResources.remove(cleanup);
                    // The renderer passes through three owners in turn: the language menu's
                    // cancel, run()'s cleanup if OCR never starts, and renderPage's finally once
                    // the source is taken.
                    language(() -> run(() -> renderPage(openRenderer, index, cleanup), cleanup), cleanup);
                }).setNegativeButton(UiText.t("Cancel"), null).create();
        // Cancel, back or an outside tap closes the prompt without opening a page, so the renderer
        // and file are released here.
        prompt.setOnDismissListener(dialog -> { if (!opened[0]) { pendingResources.remove(cleanup); cleanup.run(); } });
        prompt.show();
    }

    /**
     * Runs on the OCR worker thread; the page is closed by try-with-resources and the renderer by
     * cleanup in finally, so both are released whether rendering succeeds or fails.
     */
    private Bitmap renderPage(PdfRenderer renderer, int index, Runnable cleanup) throws Exception {
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            int[] size = PdfInput.raster(page.getWidth(), page.getHeight(), 1200);
            Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            // Filled white first so transparent page areas come out white under the text instead
            // of transparent.
            bitmap.eraseColor(Color.WHITE);
            try {
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } catch (Throwable e) {
                bitmap.recycle();
                throw e;
            }
            return bitmap;
        } finally {
            cleanup.run();
        }
    }

    /**
     * Edits a mutable copy; temp is kept unchanged so Reset can start over from it, and the result
     * dialog still owns source.
     */
    void protect(Bitmap source) {
        if (source == null || source.isRecycled()) return;
        Bitmap base;
        try { base = source.copy(Bitmap.Config.ARGB_8888, true); }
        catch (Throwable large) { toast("Image too large"); return; }
        final Bitmap temp = base;
        Region region = new Region(base);
        // Region takes its own copy of base; a null there means the copy failed, so base is freed
        // and the editor is not shown.
        if (region.image == null) { base.recycle(); toast("Image too large"); return; }
        LinearLayout body = host.mbody();
        Dialog d = host.mpage("Protect image copy", body);
        body.addView(region, new LinearLayout.LayoutParams(-1, host.dp(300)));
        body.addView(host.tv("Drag on image to select a region. Original untouched. Blur is not secure removal; use solid redact. Review the saved copy.", 12, host.cSub()));
        body.addView(host.mrow("Redact", null, () -> region.apply(false)));
        body.addView(host.mrow("Blur", null, () -> region.apply(true)));
        body.addView(host.mrow("Reset", null, () -> {
            Bitmap fresh = Med452r3.copyOrNull(temp);
            if (fresh == null) { toast("Image too large"); return; }
            region.image.recycle(); region.image = fresh; region.box = null; region.invalidate();
        }));
        body.addView(host.mrow("Save new PNG copy", null, () -> { if (normal()) Med452r3.saveOcrCopy(host, region.image); }));
        // Region's image and temp are different bitmaps after any edit or reset, so both are
        // recycled on dismiss; the check keeps a shared bitmap from being recycled twice.
        d.setOnDismissListener(dialog -> { if (region.image != temp) region.image.recycle(); temp.recycle(); });
        d.show();
    }

    void saveCopy(Bitmap bitmap) {
        // RELATIVE_PATH in MediaStore exists only from API 29, so older versions are refused up
        // front.
        if (Build.VERSION.SDK_INT < 29) { toast("Save new image copy needs Android 10 or newer"); return; }
        try {
            ContentValues values = new ContentValues();
            // The name joins the save time in milliseconds with the first 8 characters of a random
            // UUID so saves within the same millisecond still get different names.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "RABEX-OCR-" + System.currentTimeMillis()
                    + "-" + UUID.randomUUID().toString().substring(0, 8) + ".png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Rabex Browser");
            MediaStorePublish.publish(host.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, output -> {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
            });
            toast("New PNG copy saved to Pictures/Rabex Browser");
        } catch (Throwable e) { toast("Could not finish saving image copy. " + "Original untouched."); }
    }

    /**
     * Shows the working image fitted and centered, lets a drag mark a rectangle in image pixels,
     * and applies redact or blur to that rectangle.
     */
    final class Region extends View {
        Bitmap image; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * scale, left and top are set by onDraw and reused by onTouchEvent to map touches back to
         * image pixels; box is in image pixel coordinates.
         */
        float scale, left, top, startX, startY; Rect box;
        Region(Bitmap b) { super(host); image = Med452r3.copyOrNull(b); }
        void apply(boolean blur) {
            // A box under 2 pixels wide or tall, such as a tap without a drag, counts as no
            // selection.
            if (box == null || box.width() < 2 || box.height() < 2) { toast("Drag a region first"); return; }
            try {
                Bitmap result = blur ? OcrCore.blurRegion(image, box, 10) : OcrCore.redactRegion(image, box, Color.BLACK);
                // A null result leaves the image and box as they were; on success the old bitmap
                // is recycled and the box cleared.
                if (result != null) { image.recycle(); image = result; box = null; invalidate(); }
            } catch (Throwable oom) { toast("Could not edit region. Try a smaller area"); }
        }
        @Override protected void onDraw(Canvas canvas) {
            // Fits the whole image and centers it: a 1200x400 image in a 600x300 view gives scale
            // min(0.5, 0.75) = 0.5, drawn 600x200 at left 0 and top (300 - 200) / 2 = 50.
            scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
            left = (getWidth() - image.getWidth() * scale) / 2f;
            top = (getHeight() - image.getHeight() * scale) / 2f;
            canvas.save(); canvas.translate(left, top); canvas.scale(scale, scale);
            canvas.drawBitmap(image, 0, 0, paint);
            // The stroke width is divided by scale because the canvas is scaled, so the outline
            // stays 3 screen pixels at any zoom.
            if (box != null) { paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFF7A98FF); paint.setStrokeWidth(3 / scale);
                canvas.drawRect(box, paint); paint.setStyle(Paint.Style.FILL); }
            canvas.restore();
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Before the first draw scale is still 0, so touches are consumed and ignored to avoid
            // dividing by zero.
            if (scale <= 0) return true;
            // Maps the touch into image pixels and clamps to the image: with scale 0.5 and left 0,
            // a touch at x = 100 gives 200.
            float x = Math.max(0, Math.min(image.getWidth(), (event.getX() - left) / scale));
            float y = Math.max(0, Math.min(image.getHeight(), (event.getY() - top) / scale));
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = x; startY = y;
                // Stops parent views from taking over the gesture so a drag selects a region
                // instead of scrolling the dialog.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Rebuilt on every event from the down point to the current point, ordered with min
            // and max so dragging in any direction gives a valid Rect.
            box = new Rect((int) Math.min(startX, x), (int) Math.min(startY, y),
                    (int) Math.max(startX, x), (int) Math.max(startY, y));
            invalidate(); return true;
        }
    }
}
