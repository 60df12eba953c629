/*
 * Runs a PDF workspace that shows one page or, in Organise mode, a grid of page thumbnails. It
 * edits page order, rotation and removal through a PdfWorkspaceModel, and it can add pages from
 * other PDFs or new blank, lined and grid pages. Rendering, text extraction and file work run one
 * at a time on a single worker thread. Their results come back through a.ui.post, and the model
 * and views change only inside those posted callbacks, each of which first checks closed. The
 * temporary list also serves as the lock for the renderers map, which holds one open PdfRenderer
 * per source file path.
 */
package com.privonex.ucturbo;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.util.LruCache;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * PDF reading and editing workspace: reading view, Organise-mode page grid, text tools and page insertion.
 */
final class PdfWorkspace {
    /**
     * Request code that merge() uses to start the picker and that result() checks to claim the
     * reply.
     */
    private static final int RESULT_MERGE = 7750;
    /**
     * Static because result() is static: it records which workspace is waiting for a picked PDF,
     * and result() clears it before using it.
     */
    static PdfWorkspace pendingMerge;

    final MainActivity a;
    final Tools7 owner;
    final File original;
    final boolean privateSource;
    PdfWorkspaceModel model;
    /**
     * A single thread, so thumbnail renders, text tasks and file imports run in the order they are
     * submitted and never overlap.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Tested by every posted callback, so work that finishes after the workspace closes touches no
     * views and frees what it opened.
     */
    boolean closed;
    /**
     * Set before worker jobs that change content and cleared in their posted callbacks; menu()
     * refuses to open while it is true.
     */
    boolean busy;
    int current;      // focused page
    int mode;         // 0 read, 2 organise

    /** Organise-mode multi-selection (page ids). */
    final Set<Integer> selected = new HashSet<>();
    int tone;
    boolean selecting;        // text-selection mode
    /**
     * Set by insertPages() and consumed by append(); reset to -1 after a successful insert and on
     * picker cancel or import failure.
     */
    int insertAt = -1;        // insertion index for the next picked PDF, -1 appends

    GridView grid;
    final FrameLayout pagesLayer;   // hosts the Organise-mode grid

    /**
     * Files copied or created for this session; also the lock guarding renderers, so the byte
     * budget and renderer count in append() are read together.
     */
    final ArrayList<File> temporary = new ArrayList<>();
    final HashMap<String, PdfRenderer> renderers = new HashMap<>();

    /**
     * Budget of 12 MiB counted in bitmap bytes, so eviction follows memory rather than entry
     * count: a 220x284 ARGB thumbnail takes 249,920 bytes, so about 50 fit.
     */
    final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    // ---------------------------------------------------------------------------------------
    // Organise mode: page grid. Tap opens a page, long press selects.
    // ---------------------------------------------------------------------------------------

    void showPages() {
        // Entering Organise mode always starts with an empty selection and with text selection
        // off.
        clearSelection();
        selecting = false;
        mode = 2;
        // The grid is built once and kept in pagesLayer; later calls only refresh its adapter so
        // cells rebind to the current model.
        if (grid == null) {
            grid = new GridView(a);
            grid.setNumColumns(3);
            grid.setHorizontalSpacing(dp(10));
            grid.setVerticalSpacing(dp(12));
            grid.setPadding(dp(12), dp(12), dp(12), dp(150));
            // Lets cells scroll through the 150dp bottom padding instead of being clipped at it.
            grid.setClipToPadding(false);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setBackgroundColor(PdfUi.bg(a));
            grid.setAdapter(new PagesAdapter());
            // the grid fills the layer
            pagesLayer.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        } else {
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        }
        swapLayers(true);
        showPanel();
        refreshChrome();
        // Posted so it runs after layout; with three columns, current - 3 starts one row above the
        // focused page, e.g. current 7 selects position 4, and max keeps it at 0 or more.
        grid.post(() -> { if (grid != null) grid.setSelection(Math.max(0, current - 3)); });
    }

    /** Grid cell thumbnail: one 220px wide render per (file, index, rotation), cached in the LRU. */
    void thumbnail(ImageView into, final PdfWorkspaceModel.PageRef ref) {
        // Rotation is part of the key, so rotating a page misses the cache and renders anew, while
        // the old entry ages out of the LRU.
        final String key = ref.file + ":" + ref.index + ":" + ref.rotation;
        // The tag marks which page this cell now wants; a recycled cell that is rebound changes
        // it, and the posted callback checks it.
        into.setTag(key);
        Bitmap cached = thumbnails.get(key);
        if (cached != null) { into.setImageBitmap(cached); return; }
        into.setImageDrawable(null);
        worker.execute(() -> {
            // Queued renders are dropped if the workspace closed or the user left Organise mode
            // before the worker reached them.
            if (closed || mode != 2) return;
            Bitmap bitmap = null;
            try {
                PdfRenderer renderer;
                synchronized (temporary) { renderer = renderers.get(ref.file); }
                // Locking the renderer keeps one page open at a time per PdfRenderer, which
                // addPage also relies on when it reads page sizes.
                synchronized (renderer) {
                    try (PdfRenderer.Page page = renderer.openPage(ref.index)) {
                        int width = 220;
                        // Keeps the page's aspect ratio at a fixed width of 220, clamped to
                        // 1..440: a 612x792 page gives 284, a 200x1000 page would give 1100 and is
                        // capped at 440.
                        int height = Math.max(1, Math.min(440,
                                (int) (page.getHeight() * 220.0F / page.getWidth())));
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // Page rendering draws over the bitmap, so a white base stops transparent
                        // page areas from showing as black.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                if (ref.rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(ref.rotation);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                    // createBitmap may return the same bitmap when nothing changes, so the source
                    // is recycled only when a new one was made.
                    if (rotated != bitmap) bitmap.recycle();
                    bitmap = rotated;
                }
                thumbnails.put(key, bitmap);
                Bitmap ready = bitmap;
                a.ui.post(() -> {
                    // Skips the bitmap if the cell was rebound to another page while this one
                    // rendered; it stays cached for later.
                    if (closed || !key.equals(into.getTag())) return;
                    into.setImageBitmap(ready);
                    into.setAlpha(0f);
                    into.animate().alpha(1f).setDuration(140).start();
                });
            } catch (Throwable ignored) {
                // Any render failure leaves the cell empty; a half-built bitmap is recycled so it
                // is not leaked.
                if (bitmap != null) bitmap.recycle();
            }
        });
    }

    // Organise-mode action panel
    View pagesPanel() {
        LinearLayout bar = panelCard();
        LinearLayout header = PdfUi.row(a);
        // With nothing selected the panel offers hints and page-adding actions; otherwise it shows
        // the tray of actions on the selection.
        if (selected.isEmpty()) {
            TextView hint = PdfUi.label(a,
                    "Tap a page to open it. Hold to select pages.",
                    12.5f, PdfUi.sub(a), false);
            hint.setMaxLines(2);
            header.addView(hint, new LinearLayout.LayoutParams(0, -2, 1f));
            historyRow(header);
            bar.addView(header);
            LinearLayout acts = PdfUi.row(a);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2);
            ap.rightMargin = dp(6);
            acts.addView(iconChip("note_add", UiText.t("Add page"), false, v -> addPageMenu()), ap);
            acts.addView(iconChip("file_copy", UiText.t("Insert PDF"), false, v -> insertPages()), ap);
            acts.addView(iconChip("check", UiText.t("Select all"), false, v -> {
                // Adds every page id; the adapter refresh and showPanel() then rebuild the grid
                // highlights and switch the panel to the selection tray.
                for (PdfWorkspaceModel.PageRef ref : model.pages) selected.add(ref.id);
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                showPanel();
            }), ap);
            android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(a);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(acts);
            bar.addView(scroll);
            return bar;
        }
        // action tray over the selected set
        header.addView(PdfUi.label(a, selected.size() + UiText.t(" selected"), 13.5f,
                PdfUi.text(a), true), new LinearLayout.LayoutParams(0, -2, 1f));
        historyRow(header);
        bar.addView(header);
        LinearLayout acts = PdfUi.row(a);
        acts.addView(iconBtn("rotate_right", UiText.t("Rotate"), false, v -> {
            if (Pdf450Zero.blockPages(a, model)) return;

            model.rotate(selected);
            afterModelChange(true);
        }));
        acts.addView(iconBtn("delete", UiText.t("Remove from copy"), false, v -> {
            if (Pdf450Zero.blockPages(a, model)) return;
            try {
                // The selection is cleared only after remove succeeds, so a failure keeps it for
                // another try.
                model.remove(selected);
                selected.clear();
                afterModelChange(true);
                showPanel();
                say("Removed from this copy. The original file is unchanged.");
            } catch (Exception e) {
                toast("Couldn't do that on this PDF.");
            }
        }));
        acts.addView(iconBtn("keyboard_arrow_up", UiText.t("Move earlier"), false, v -> moveSelection(-1)));
        acts.addView(iconBtn("keyboard_arrow_down", UiText.t("Move later"), false, v -> moveSelection(1)));
        acts.addView(iconBtn("download", UiText.t("Save selected pages"), false,
                v -> save(new HashSet<>(selected))));
        acts.addView(spacer());
        acts.addView(iconBtn("close", UiText.t("Clear selection"), false, v -> {
            selected.clear();
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            showPanel();
        }));
        bar.addView(acts);
        return bar;
    }

    void moveSelection(int direction) {
        if (Pdf450Zero.blockPages(a, model)) return;

        // Moves exactly one page by one step; with several selected it only shows a hint.
        if (selected.size() != 1) { toast("Select one page to move"); return; }
        for (int from = 0; from < model.pages.size(); from++) {
            if (!selected.contains(model.pages.get(from).id)) continue;
            int to = from + direction;
            // A move past either end is ignored: moving the first page earlier or the last page
            // later does nothing.
            if (to < 0 || to >= model.pages.size()) return;
            model.move(from, to);
            // Keeps the focus on the same page through the swap: with pages A,B,C, current 0 and B
            // moved earlier (from 1, to 0), current becomes 1, which is still A.
            if (current == from) current = to;
            else if (current == to) current = from;
            afterModelChange(true);
            grid.smoothScrollToPosition(to);
            return;
        }
    }

    // overflow menu of the less frequent actions
    void menu() {
        if (busy) { toast("Wait for the current step to finish"); return; }
        // hoisted dialog so rows can dismiss it before running their action
        final android.app.AlertDialog[] open = new android.app.AlertDialog[1];
        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(6), dp(6), dp(6), dp(6));
        // Each row holds an icon name, a label and the action; the tone row's label shows the
        // current tone when the sheet opens.
        Object[][] rows = new Object[][]{
                {"search", "Find in document", (Runnable) () -> toggleSearch(true)},
                {"summarize", "Summary", (Runnable) () -> PdfSummary.open(this)},
                {"numbers", "Go to page", (Runnable) this::jump},
                {"bookmark", "Bookmarks", (Runnable) this::bookmarkMenu},
                {"content_copy", "Select text", (Runnable) this::selectText},
                {"article", "Page text", (Runnable) this::extractedText},
                {"document_scanner", "Read with OCR", (Runnable) () -> {
                    if (privateSource) { toast("Return to Normal Mode and reopen for OCR"); return; }
                    a.ocr().pdfFile(original, false);
                }},
                {"dark_mode", "Reading tone: " + PdfReaderExtras.toneName(tone), (Runnable) this::toneMenu},
                {"sticky_note_2", "Notes on this page", (Runnable) this::notesOnPage},
                {"note_add", "Add blank or lined page", (Runnable) this::addPageMenu},
                {"file_copy", "Insert pages from a PDF", (Runnable) this::insertPages},
                {"download", "Save edited copy", (Runnable) () -> save(null)},
                {"share", "Share", (Runnable) () -> transfer(false)},
                {"print", "Print", (Runnable) () -> transfer(true)},
                {"key", "AI summary key", (Runnable) () -> PdfSummary.settings(a)},
                {"info", "About editing", (Runnable) this::aboutEditing}
        };
        for (Object[] row : rows) {
            sheet.addView(PdfUi.listRow(a, (String) row[0], (String) row[1], null, null, v -> {
                // The sheet is dismissed before the action runs, so an action that opens its own
                // dialog does not stack it over the menu.
                if (open[0] != null) open[0].dismiss();
                ((Runnable) row[2]).run();
            }));
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.addView(sheet);
        open[0] = a.ab().setView(scroll).show();
    }

    void toneMenu() {
        String[] names = {"Day", "Night (inverted, keeps colours)", "Sepia (warm paper)"};
        a.ab().setTitle(UiText.t("Reading tone"))
                .setSingleChoiceItems(UiText.t(names), tone, (dialog, which) -> {
                    dialog.dismiss();
                    tone = which;
                    PdfReaderExtras.setTone(a, tone);
                    applyTone();
                }).show();
    }

    void aboutEditing() {
        PlainPopupCard.present(a, a.ab(), "About editing",
            "Saving makes a NEW copy; the original file is never changed.\n\n"
            + "Highlights and underlines on text, and sticky notes, are real PDF annotations. "
            + "Ink, shapes, photos, stickers and signatures are added on top of the page as vectors and images. "
            + "Latin text boxes are real text; Hindi text boxes are added as a sharp image.\n\n"
            + "Not offered: editing the original text, secure redaction, form designing. "
            + "A drawn signature is an image of your signature, not a certified digital signature.")
            .setPositiveButton(UiText.t("OK"), null).show();
    }

    /** Work on the current page's text document, run on the worker thread. */
    interface TextTask { void run(PdfTextCore.Doc doc, PdfWorkspaceModel.PageRef ref) throws Exception; }

    /**
     * The Doc is closed by try-with-resources as soon as task.run returns, so tasks must read
     * everything they need before they return and only post plain values to the UI.
     */
    void textWork(TextTask task) {
        PdfWorkspaceModel.PageRef ref = ref();
        busy = true;
        worker.execute(() -> {
            try (PdfTextCore.Doc doc = PdfTextCore.open(new File(ref.file))) {
                task.run(doc, ref);
            } catch (Throwable e) {
                // Any failure, including a file with no usable text engine, shows the same hint,
                // since scanned pages have no text layer.
                a.ui.post(() -> { if (!closed) toast("Text is not available. Try OCR for scanned pages."); });
            } finally {
                // Posted from finally, so busy clears after both success and failure, after the
                // task's own posted UI work.
                a.ui.post(() -> busy = false);
            }
        });
    }

    void extractedText() {
        if (!canExport()) { toast("Private PDF text is not shown in private mode"); return; }
        textWork((doc, ref) -> {
            // ref is the page captured when textWork started, so the text matches that page even
            // if the user moves on; the dialog title uses current as it is when posted.
            String text = doc.pageText(ref.index);
            a.ui.post(() -> {
                if (closed) return;
                TextView body = PdfUi.label(a, text.trim().isEmpty()
                        ? "No text layer on this page. Try Read with OCR." : text, 14f,
                        PdfUi.text(a), false);
                body.setTextIsSelectable(true);
                body.setPadding(dp(16), dp(8), dp(16), dp(8));
                android.widget.ScrollView scroll = new android.widget.ScrollView(a);
                scroll.addView(body);
                android.app.AlertDialog.Builder page = PlainPopupCard.viewer(a, a.ab(), UiText.f("Page %d text", current + 1), scroll)
                        .setNegativeButton(UiText.t("Close"), null);
                // Copy is offered only when the page has text; copy() checks canExport again.
                if (!text.trim().isEmpty())
                    page.setPositiveButton(UiText.t("Copy all"), (d, w) -> copy(text));
                page.show();
            });
        });
    }

    void copy(String text) {
        if (!canExport()) { toast("Copying is off in private mode"); return; }
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("PDF text", text));
        toast("Copied");
    }

    void selectText() {
        if (privateSource) { toast("Text selection is off for private PDFs"); return; }
        // Text selection works in the reading view, so Organise mode is left first and the panel
        // is hidden.
        if (mode == 2) swapLayers(false);
        clearSelection();
        mode = 0;
        hidePanel();
        selecting = true;
        refreshChrome();
        loadGlyphs(ref(), false);
        // glyphs() can still be null here, and then no hint is shown.
        if (glyphs() != null) {
            say(glyphs().isEmpty()
                    ? "No selectable text on this page. Try OCR from the menu."
                    : "Drag across the words to select");
        }
    }

    void notesOnPage() {
        // notes added in this session, then the notes stored in the page's file
        int page = ref().id;
        ArrayList<String> found = new ArrayList<>();
        for (PdfWorkspaceModel.Mark mark : model.marks) {
            if (mark.page == page && mark.type == 6) found.add(mark.text);
        }
        textWork((doc, ref) -> {
            ref.file.equals(original.getPath());
            // found is filled on the worker and read only in the posted callback, after this
            // append has run.
            found.addAll(doc.notes(ref.index));
            a.ui.post(() -> {
                if (closed) return;
                if (found.isEmpty()) toast("No notes on this page");
                else a.ab().setTitle(UiText.t("Notes on page ") + (current + 1))
                        .setItems(found.toArray(new String[0]), (d, w) ->
                                PlainPopupCard.present(a, a.ab(), "Note", found.get(w))
                                        .setPositiveButton(UiText.t("Close"), null).show())
                        .show();
            });
        });
    }

    /** Asks where to insert, then lets the user pick a PDF whose pages go there. */
    void insertPages() {
        EditText atPage = PdfUi.field(a, UiText.t("Before page (1 - ") + (model.pages.size() + 1) + ")",
                String.valueOf(current + 2 > model.pages.size() + 1 ? model.pages.size() + 1 : current + 2));
        atPage.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout box = new LinearLayout(a);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(atPage, new LinearLayout.LayoutParams(-1, -2));
        a.ab().setTitle(UiText.t("Insert pages from a PDF")).setView(box)
                .setPositiveButton(UiText.t("Choose PDF"), (dialog, which) -> {
                    try {
                        int n = Integer.parseInt(atPage.getText().toString().trim()) - 1;
                        // Accepts 1..size+1 from the user, stored 0-based; size itself means
                        // append, and a non-number or an out-of-range value both land in the same
                        // toast.
                        if (n < 0 || n > model.pages.size()) throw new Exception();
                        insertAt = n;
                        merge();
                    } catch (Exception e) { toast("Enter a valid page number"); }
                })
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    void merge() {
        if (privateSource) { toast("Adding PDFs is off for private PDFs"); return; }
        // Set before starting the picker so result() can find this workspace when the reply
        // arrives.
        pendingMerge = this;
        try {
            a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), RESULT_MERGE);
        } catch (Exception e) { pendingMerge = null; toast("No file picker found"); }
    }

    /**
     * Returns true for any reply carrying RESULT_MERGE, handled or not, so the caller stops
     * looking for another handler.
     */
    static boolean result(int request, int result, Intent data) {
        if (request != RESULT_MERGE) return false;
        PdfWorkspace owner = pendingMerge;
        pendingMerge = null;
        if (owner == null || owner.closed || result != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            // A cancelled or empty pick drops the pending insertion point, so a later pick appends
            // unless insertPages sets it again.
            if (owner != null) owner.insertAt = -1;
            return true;
        }
        owner.append(data.getData());
        return true;
    }

    /**
     * Copies the picked document to cache on the worker, checks it and opens it, then changes the
     * model on the UI side.
     */
    void append(Uri uri) {
        if (!a.safeDocumentUri(uri)) { toast("Document source is not allowed"); return; }
        busy = true;
        worker.execute(() -> {
            File file = null;
            try {
                file = owner.toCache(uri);
                long size = file.length();
                int open;
                synchronized (temporary) {
                    // The budget counts the new file plus every file already added in this
                    // session.
                    for (File known : temporary) size += known.length();
                    open = renderers.size();
                }
                // 100663296 bytes is 96 MiB in total; twelve open renderers is the other cap, and
                // both limits end in the catch below, which deletes the copy.
                if (size > 100663296L || open >= 12)
                    throw new java.io.IOException("budget");
                Pdf451.insertCheck(file); // checked before PdfRenderer opens the file
                PdfRenderer renderer = Pdf450Ws.renderer(file);
                int count = renderer.getPageCount();
                File source = file;
                a.ui.post(() -> {
                    busy = false;
                    // If the workspace closed while the file was prepared, the renderer and the
                    // file are released instead of joining the session.
                    if (closed) { renderer.close(); source.delete(); return; }
                    try {
                        // Read when the callback runs, so a stale or reset insertAt appends at the
                        // current end.
                        int where = insertAt >= 0 ? insertAt : model.pages.size();
                        model.insert(source.getPath(), count, where);
                        insertAt = -1;
                        synchronized (temporary) {
                            // The file and renderer are registered only after model.insert
                            // succeeds, so a failed insert leaves no entry pointing at a deleted
                            // file.
                            temporary.add(source);
                            renderers.put(source.getPath(), renderer);
                        }
                        afterModelChange(true);
                        say(count + UiText.t(count == 1 ? " page" : " pages") + UiText.t(" added"));
                    } catch (Throwable e) {
                        renderer.close();
                        source.delete();
                        toast("Couldn't do that on this PDF.");
                    }
                });
            } catch (Throwable e) {
                // Cleans up the cached copy on any failure before the renderer exists, including
                // the budget and insertCheck failures.
                if (file != null) file.delete();
                a.ui.post(() -> {
                    busy = false;
                    insertAt = -1;
                    if (!closed) toast("Could not add that PDF (32 MB per file, 96 MB in total, password PDFs need Unlock first)");
                });
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // add a blank, lined or grid page after the current one
    // ---------------------------------------------------------------------------------------

    void addPageMenu() {
        if (privateSource) { toast("Adding pages is off for private PDFs"); return; }
        final String[] styles = {"Blank page", "Lined page", "Grid page"};
        // The title names the focused page; addPage inserts right after it.
        a.ab().setTitle(UiText.t("Add a page after page ") + (current + 1))
                .setItems(UiText.t(styles), (dialog, which) -> addPage(which)).show();
    }

    void addPage(final int style) {
        final PdfWorkspaceModel.PageRef after = ref();
        // Captured now, so the insertion point is fixed even if the focus changes while the page
        // is being made.
        final int at = current + 1;
        busy = true;
        worker.execute(() -> {
            File file = null;
            try {
                // the new page takes the size of the page it follows
                PdfRenderer renderer;
                // Reads the size of the page the new page follows, so the new page matches it.
                synchronized (temporary) { renderer = renderers.get(after.file); }
                float width, height;
                synchronized (renderer) {
                    try (PdfRenderer.Page page = renderer.openPage(after.index)) {
                        width = page.getWidth();
                        height = page.getHeight();
                    }
                }
                // A page shown at 90 or 270 degrees swaps width and height, so a 612x792 page
                // turned 90 degrees gives a 792x612 new page; 180 keeps the sides.
                if (after.rotation % 180 != 0) { float swap = width; width = height; height = swap; } // rotated pages swap sides
                file = PdfReaderExtras.newPage(a, width, height, style);
                // The new file gets its own renderer, keyed by its path like files imported
                // through append().
                PdfRenderer fresh = new PdfRenderer(ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_ONLY));
                File done = file;
                a.ui.post(() -> {
                    busy = false;
                    if (closed) { fresh.close(); done.delete(); return; }
                    try {
                        // Clamped because pages may have been removed while the worker ran, so at
                        // may now be past the end.
                        model.insert(done.getPath(), 1, Math.min(at, model.pages.size()));
                        synchronized (temporary) {
                            temporary.add(done);
                            renderers.put(done.getPath(), fresh);
                        }
                        afterModelChange(true);
                        // Moves the focus onto the new page.
                        setPage(at, true);
                        say(UiText.t(style == 1 ? "Lined page added. Write on it with Draw."
                                : style == 2 ? "Grid page added. Write on it with Draw."
                                : "Blank page added. Write on it with Draw."));
                    } catch (Throwable e) {
                        fresh.close();
                        done.delete();
                        toast("Couldn't do that on this PDF.");
                    }
                });
            } catch (Throwable e) {
                // Removes the created file on any failure before the UI side takes it over.
                if (file != null) file.delete();
                a.ui.post(() -> {
                    busy = false;
                    if (!closed) toast("Could not add the page");
                });
            }
        });
    }

}
