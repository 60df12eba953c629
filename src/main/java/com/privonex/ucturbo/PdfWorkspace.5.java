/*
 * Holds part of one PDF editing workspace: putting photos, stickers and signatures on the current
 * page as image marks, editing the selected marks, saving, sharing or printing an edited copy, and
 * shutting the workspace down. Every edit builds a new list from model.marks and passes it to
 * model.setMarks, so marks are swapped out rather than changed in place. Slow work runs off the UI
 * thread, through the executors, PdfUi.POOL or PdfUi.work. Callbacks that come back later check
 * closed first. close() sets that flag, then queues the release of renderers and temporary files
 * on worker.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The PDF workspace: full-screen page editor with direct manipulation. One instance per open document. */
final class PdfWorkspace {

    /** Workspace waiting for a merge; cleared again when that workspace closes. */
    static PdfWorkspace pendingMerge;

    final MainActivity a; final Dialog dialog;
    final Tools7 owner; final File original; String name;
    final FrameLayout root;
    /**
     * Single-threaded, so tasks run in the order they were queued; close() relies on this to
     * release renderers after any earlier work has finished.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    /**
     * PNG files made for placement; close() deletes them and drops their paths from PdfInk.IMAGES.
     */
    final ArrayList<File> temporary = new ArrayList<>();
    final HashMap<String, android.graphics.pdf.PdfRenderer> renderers = new HashMap<>();
    /**
     * Capacity is in bytes (12 MiB = 12,582,912) because sizeOf returns each bitmap's allocation
     * size; a 500x700 ARGB_8888 thumbnail counts 1,400,000 bytes, so about eight fit.
     */
    final android.util.LruCache<String, android.graphics.Bitmap> thumbnails =
            new android.util.LruCache<String, android.graphics.Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String k, android.graphics.Bitmap b) { return b.getAllocationByteCount(); }
            };
    /**
     * Unlike thumbnails, this cache counts entries: at most 12 glyph lists.
     */
    final android.util.LruCache<String, java.util.List<PdfTextCore.Glyph>> glyphCache =
            new android.util.LruCache<>(12);

    // ---- document state ----
    PdfWorkspaceModel model; boolean closed, busy;
    /**
     * tool 12 is placement; placeImage and clearSelection switch between it and the tool to return
     * to.
     */
    int mode, tool = 7;
    int searchGen;
    /**
     * Set to the model version captured when a full save was confirmed, once that save finishes.
     */
    int savedVersion;
    PdfVerticalScroll vScroll;
    PageCanvas pageView;
    final Runnable hideHint = this::fadeHint;

    /** Decode a picked photo into PNG without blocking the UI, then place it through the normal path. */
    void pickPhoto(){
        com.privonex.ucturbo.PdfUi.pick(a, "image/*", false, ids -> {
            if (closed || ids.isEmpty()) return;
            // Set while the photo decodes so requestClose refuses to close until the result is
            // back.
            busy = true;
            com.privonex.ucturbo.PdfUi.POOL.execute(() -> {
                try {
                    java.io.File png = PdfReaderExtras.importPhoto(a, ids.get(0));
                    // If the workspace closed during decoding, its cleanup has already run, so the
                    // PNG is deleted here instead of being added to temporary.
                    a.ui.post(() -> { busy = false;
                        if (closed) { png.delete(); return; } temporary.add(png); placeImage(png, false); });
                } catch (Throwable e) { a.ui.post(() -> { busy = false;
                    if (!closed) toast("Could not read that photo"); }); }
            });
        });
    }

    /** Sticker catalogue with previews. A picked sticker is placed like any other image. */
    void stickers(){
        // A one-element array lets the tile listeners reach the dialog, which is only created
        // after the loop.
        final android.app.AlertDialog[] box = new android.app.AlertDialog[1];
        android.widget.GridLayout g = new android.widget.GridLayout(a);
        g.setColumnCount(3); g.setPadding(dp(12), dp(8), dp(12), 0);
        for (String name : PdfReaderExtras.STICKERS) {
            android.widget.ImageView tile = new android.widget.ImageView(a);
            tile.setImageBitmap(PdfReaderExtras.stickerPreview(name));
            tile.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            tile.setPadding(dp(8), dp(8), dp(8), dp(8));
            tile.setBackground(PdfUi.press(a, PdfUi.round(-1, dp(12),
                    PdfUi.line(a), Math.max(1, dp(1)))));
            tile.setContentDescription(name);
            android.widget.GridLayout.LayoutParams lp = new android.widget.GridLayout.LayoutParams();
            lp.width = dp(92); lp.height = dp(64); lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            tile.setOnClickListener(v -> {
                if (box[0] != null) box[0].dismiss();
                try {
                    android.graphics.Bitmap s = PdfReaderExtras.sticker(name);
                    // The bitmap is recycled once written; only the PNG file is needed, and
                    // temporary tracks it for deletion.
                    java.io.File png = PdfReaderExtras.savePng(a, s, "sticker"); s.recycle();
                    temporary.add(png); placeImage(png, false);
                } catch (Throwable e) { toast("Could not add the sticker"); }
            });
            g.addView(tile, lp);
        }
        android.widget.ScrollView sc = new android.widget.ScrollView(a); sc.addView(g);
        box[0] = a.ab().setTitle(UiText.t("Stickers"))
                .setView(sc).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Choose a signature and place it on the current page. */
    void sign(){
        if (ref().rotation != 0) { toast("Rotate this page back to normal before signing it"); return; }
        PdfReaderExtras.chooseSignature(a, png -> { if (!closed) placeImage(png, true); });
    }

    /** Place a picked image (signature/photo PNG) on the current page via the normal placement flow. */
    void placeImage(File png, boolean isSignature) {
        // Pdf450Ws.blockMarks returning true stops placement without changing anything.
        if (Pdf450Ws.blockMarks(a, ref().file)) return;
        if (ref().rotation != 0) { toast("Rotate this page back to normal first"); return; }
        // pw and ph are floored at 1 so the aspect calculations below never divide by zero.
        float[] sz = PdfReaderExtras.imageSize(png); float pw = Math.max(1, pageView.getWidth()),
                ph = Math.max(1, pageView.getHeight());
        float width = isSignature ? .34f : .5f, ar = sz[1] / sz[0];
        // Width is a fraction of page width and h a fraction of page height, hence the pw/ph
        // factor. A 300x900 photo on a 1000x1400 view gives h = 3 x .5 x .714 = 1.07, so width
        // shrinks to .257 and h becomes .55.
        float h = ar * width * (pw / ph); if (h > .55f) { width *= .55f / h; h = .55f; }
        // Signatures go towards the bottom; other images are centred in the visible part of the page.
        float nx = (1f - width) / 2f;
        // Signatures sit low but no higher than .74: a signature with h = .12 gets min(.84, .74) =
        // .74.
        float ny = isSignature ? Math.min(1f - h - .04f, .74f) : Math.max(.04f, (1f - h) / 2f - .05f);
        // Non-signatures are centred in the visible window. With ph 1400, scrollY 700, no padding,
        // a 700 px viewport and h .2, the top is .5 + (.5 - .2) / 2 = .65, clamped to [0, 1 - h].
        if (!isSignature && ph > 0f) { int fitTop = vScroll.getScrollY() - vScroll.getPaddingTop();
            ny = Math.max(0f, Math.min(1f - h, Math.max(0f, fitTop / ph)
                    + (Math.min(1f, vScroll.getHeight() / ph) - h) / 2f)); }
        try {
            // type 8: image mark
            PdfWorkspaceModel.Mark mark = new PdfWorkspaceModel.Mark(ref().id, 8,
                    0, new float[]{nx, ny, nx + width, ny + h}, png.getPath());
            model.add(mark);
            // remember where to go back to once placement ends (tool 12 is placement)
            if (mode != 1) placeReturnMode = 0;
            else { placeReturnMode = 1; placeReturnTool = tool == 12 ? placeReturnTool : tool; }
            // swapLayers(false) runs while mode is still 2, before mode becomes 1.
            if (mode == 2) swapLayers(false); mode = 1; tool = 12;
            placeIsSign = isSignature; sel.clear(); sel.add(mark); showPanel();
            refreshChrome(); pageView.invalidate(); updateHistory();
            say(isSignature ? "Drag the signature into place. Pinch to resize."
                            : "Drag to place. Pinch or drag the corner to resize.");
        } catch (Exception e) { toast("Couldn't do that on this PDF."); }
    }
    boolean placeIsSign;
    int placeReturnMode = 0; int placeReturnTool = 7;
    // ---- selection ----
    final ArrayList<PdfWorkspaceModel.Mark> sel = new ArrayList<>();
    /**
     * When placement ends, clearSelection restores the mode and tool recorded in
     * placeReturnMode/placeReturnTool; outside placement it only reopens the panel if something in
     * mode 1 was selected.
     */
    void clearSelection(){ boolean had=!sel.isEmpty(); sel.clear(); if(pageView!=null) pageView.lasso=null;
        if (tool==12) { if (placeReturnMode==0) { mode=0; tool=7; placeIsSign=false; hidePanel(); }
            else { tool=placeReturnTool; placeIsSign=false; showPanel(); } refreshChrome(); }
        else if (had && mode==1) showPanel(); if (pageView!=null) pageView.invalidate(); }
    /**
     * sel is cleared before clearSelection, so that call finds nothing selected and only its
     * placement branch can act.
     */
    void deleteSelection(){ if(sel.isEmpty()) return; ArrayList<PdfWorkspaceModel.Mark> n=new ArrayList<>(model.marks);
        for (PdfWorkspaceModel.Mark m:sel) n.remove(m); model.setMarks(n); sel.clear(); clearSelection(); afterModelChange(false); }
    /**
     * Marks are immutable here: recolor returns a new mark at the same index, and the selection is
     * rebuilt from those so it still points at marks that are in the model.
     */
    void recolorSelection(int c){ if(sel.isEmpty()) return; ArrayList<PdfWorkspaceModel.Mark> n=new ArrayList<>(model.marks), recolored=new ArrayList<>();
        for (PdfWorkspaceModel.Mark m:sel){ int i=n.indexOf(m); if(i<0) continue; PdfWorkspaceModel.Mark r=m.recolor(c); n.set(i,r); recolored.add(r);}
        model.setMarks(n); sel.clear(); sel.addAll(recolored); afterModelChange(false); }

    /** Bounding box of the selection ([0]=x0,[1]=y0,[2]=x1,[3]=y1). */
    float[] selBounds(){ float x0=1,y0=1,x1=0,y1=0; for (PdfWorkspaceModel.Mark m : sel){float[]b=m.bounds();
        x0=Math.min(x0,b[0]);y0=Math.min(y0,b[1]);x1=Math.max(x1,b[2]);y1=Math.max(y1,b[3]);} return new float[]{x0,y0,x1,y1}; }
    /** Transform every mark currently selected (matched by index), collecting the replacements. */
    List<PdfWorkspaceModel.Mark> transformed(float sx,float sy,float dx,float dy,float ang,List<PdfWorkspaceModel.Mark> orig){
        ArrayList<PdfWorkspaceModel.Mark> n=new ArrayList<>(model.marks);
        for (PdfWorkspaceModel.Mark m:sel){int i=n.indexOf(m); if(i<0) continue;
            PdfWorkspaceModel.Mark t=PdfInk.transform(m,sx,sy,dx,dy,ang); n.set(i,t); if(orig!=null) orig.add(t);} return n; }

    /** A base file name without a trailing .pdf, for naming copies and print jobs. */
    String baseName()
    { String b = name.replaceFirst("(?i)\\.pdf$", ""); return b.isEmpty() ? "Document" : b; }

    /** Save the working copy + edits; optionally only an exported page subset. Original never touched. */
    void save(Set<Integer> pages) {
        if (!canExport()) { toast("Return to Normal Mode to save a copy"); return; }
        // pages == null means a full save, which is refused for an unedited model; page subsets
        // may still be exported.
        if (pages == null && model.pristine()) { toast("Nothing changed yet. Mark up the PDF first, "
                + "or use Share to send the original."); return; }
        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(dp(20), dp(6), dp(20), 0);
        EditText fname = PdfUi.field(a, "File name",
                baseName() + (pages == null ? "_edited" : "_pages"));
        sheet.addView(fname);
        Switch brand = PdfUi.toggle(a, sheet, "Rabex stamp", UiText.t("Small \"") + PdfWorkspaceWriter.stampText() + UiText.t("\" on the last page"),
                PdfUi.stampOn(a));
        TextView where = PdfUi.label(a, UiText.t("The original stays unchanged. Saved to ") + PdfUi.where() + ".", 12.5f, PdfUi.sub(a), false);
        where.setPadding(0, dp(4), 0, 0); sheet.addView(where);
        a.ab().setTitle(pages == null ? UiText.t("Save edited copy")
                : UiText.t("Save ") + pages.size() + UiText.t(pages.size() == 1 ? " page" : " pages"))
                .setView(sheet).setPositiveButton(UiText.t("Save"), (d, w) -> {
            boolean stamp = brand.isChecked();
            // The stamp preference is written only when the toggle was changed.
            if (stamp != PdfUi.stampOn(a)) PdfUi.setStamp(a, stamp);
            String exportName = PdfUi.safeName(fname.getText().toString(), ".pdf");
            // Captured at confirmation, so edits made while the save runs are not counted as
            // saved.
            int expectedVersion = model.version, exportedMarks = model.marks.size();
            PdfUi.work(a, "Saving copy", task -> {
                task.set("Writing pages and edits", -1);
                // The finally block deletes both intermediate files whatever happens; the kept
                // copy is the one PdfUi.save writes.
                File edited = PdfUi.temp(a, ".pdf"), stamped = null, finalFile; boolean branded = false;
                try {
                    PdfWorkspaceWriter.save(a, model, pages, edited);
                    task.check();
                    finalFile = edited;
                    if (stamp) { task.set("Adding the Rabex stamp", -1); stamped = PdfUi.temp(a, ".pdf");
                        // If stamping fails, the unstamped file is saved, branded stays false and
                        // the message says the stamp could not be added.
                        if (PdfWorkspaceWriter.stamp(a, edited, stamped)) { finalFile = stamped; branded = true; } }
                    task.check();
                    task.set("Saving to " + PdfUi.where(), -1);
                    PdfUi.Saved saved = PdfUi.save(a, finalFile, exportName, "application/pdf");
                    return new Object[]{saved, branded};
                } finally { edited.delete(); if (stamped != null) stamped.delete(); }
            }, result -> {
                if (closed) return;
                // Only full saves update savedVersion; exporting a page subset leaves the edits
                // counted as unsaved.
                if (pages == null) savedVersion = expectedVersion;
                PdfUi.Saved saved = (PdfUi.Saved) result[0]; boolean branded = (Boolean) result[1];
                String detail = (pages == null
                        ? (exportedMarks == 1 ? UiText.t("1 edit saved into the PDF.") : UiText.f("%d edits saved into the PDF.", exportedMarks))
                        : UiText.t("Selected pages saved as a new PDF."))
                        + (branded ? " " + UiText.t("Rabex stamp added on the last page.")
                           : stamp ? " " + UiText.t("The stamp could not be added.") : "");
                PdfUi.doneSheet(a, saved, "Copy saved", detail);
            });
        }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Share or print the document, writing the edits into a copy when there are any. */

    void transfer(boolean print) {
        if (!canExport()) { toast("Sharing and printing are off in private mode"); return; }
        // An unedited document is shared directly, but printing works on a cache copy because
        // printFile deletes its file when printing finishes.
        if (model.pristine()) { if (!print) { PdfUi.share(a, original, "application/pdf", name); return; }
            PdfUi.work(a, "Preparing to print", task -> {
                File shared = new File(a.getCacheDir(), "pdf-share");
                shared.mkdirs();
                File output = File.createTempFile("print-", ".pdf", shared);
                try (InputStream in = new java.io.FileInputStream(original);
                     OutputStream out = new java.io.FileOutputStream(output)) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                }
                return output;
            }, output -> printFile(output, model.pages.size())); return; }
        // Shares can carry the stamp but prints never do; the page count is captured now for the
        // print layout.
        boolean stamp = !print && PdfUi.stampOn(a); int expectedPages = model.pages.size();
        PdfUi.work(a, print ? "Preparing to print" : "Preparing to share", task -> {
            File shared = new File(a.getCacheDir(), "pdf-share");
            shared.mkdirs();
            // Share files older than 30 minutes (1,800,000 ms) are removed before a new one is
            // written.
            long stale = System.currentTimeMillis() - 30 * 60_000L;
            File[] old = shared.listFiles(); if (old != null) for (File f : old) if (f.lastModified() < stale) f.delete();
            File edited = File.createTempFile("working-", ".pdf", shared);
            PdfWorkspaceWriter.save(a, model, null, edited);
            if (stamp) { File branded = new File(shared, PdfUi.safeName(baseName() + "_edited", ".pdf"));
                if (PdfWorkspaceWriter.stamp(a, edited, branded)) { edited.delete(); return branded; } }
            File out = new File(shared, PdfUi.safeName(baseName() + "_edited", ".pdf"));
            // If the rename fails, the file keeps its "working-" temporary name and is shared
            // under that.
            return edited.renameTo(out) ? out : edited;
        }, output -> { if (closed || !canExport()) { output.delete(); return; }
            if (print) printFile(output, expectedPages);
            else PdfUi.share(a, output, "application/pdf", output.getName()); });
    }

    /** Print the file through the Android print framework. */
    void printFile(File file, int pageCount)
    { android.print.PrintManager pm = (android.print.PrintManager)
            a.getSystemService(MainActivity.PRINT_SERVICE);
      // The prepared file is deleted so it does not stay in the cache.
      if (pm == null) { file.delete(); toast("Printing is not available on this phone"); return; }
      try { pm.print(baseName(), new android.print.PrintDocumentAdapter() {
            // The reported page count is the one given by the caller, not read from the file.
            public void onLayout(android.print.PrintAttributes a,android.print.PrintAttributes b,
                    android.os.CancellationSignal sig,LayoutResultCallback cb,android.os.Bundle md)
            { if(sig.isCanceled()) cb.onLayoutCancelled(); else cb.onLayoutFinished(new
                  android.print.PrintDocumentInfo.Builder(baseName()+".pdf").setContentType(
                  android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build(),true); }
            public void onWrite(android.print.PageRange[] pages,android.os.ParcelFileDescriptor destination,
                    android.os.CancellationSignal sig,WriteResultCallback cb)
            { final java.util.concurrent.atomic.AtomicBoolean cancelled=new java.util.concurrent.atomic.AtomicBoolean(sig.isCanceled());
              sig.setOnCancelListener(()->cancelled.set(true));
              // Copying runs on its own thread so onWrite returns at once; the callback is called
              // from that thread when the copy ends.
              new Thread(()->{try(OutputStream out=new java.io.FileOutputStream(destination.getFileDescriptor()))
              {int clauses=pages.length;int[][]ranges=new int[clauses][2];for(int i=0;i<pages.length;i++)
              {ranges[i][0]=pages[i].getStart();ranges[i][1]=pages[i].getEnd();}
              PdfPrintCopy.write(file,out,ranges,cancelled);if(cancelled.get())cb.onWriteCancelled();
              else cb.onWriteFinished(pages);}catch(Throwable t){if(cancelled.get())cb.onWriteCancelled();
              else cb.onWriteFailed("Could not send the PDF to the printer");}},
              "rabex-pdf-print").start(); }
            // The printed file is deleted in onFinish.
            public void onFinish(){file.delete();} },null); }
      catch(Throwable t){file.delete();toast("Printing is not available on this phone");} }

    /** Offer to save or discard edits before leaving the full-screen workspace. */
    void requestClose()
    { if(busy){toast("Wait for the current step to finish");return;} if(!dirty()){PdfUi.fadeOutDismiss(dialog,root);return;}
      a.ab().setTitle(UiText.t("Save your edits?"))
          .setMessage(UiText.t("Your edits are only in this working copy. Save them as a new PDF, or discard them."))
          .setPositiveButton(UiText.t("Save copy"),(d,w)->save(null))
          .setNegativeButton(UiText.t("Discard"),(d,w)->PdfUi.fadeOutDismiss(dialog,root))
          .setNeutralButton(UiText.t("Keep editing"),null).show(); }

    void close() {
        // The closed check makes repeat calls do nothing, and later background callbacks see the
        // flag.
        if (closed) return; closed = true; searchGen++;
        if (pendingMerge == this) pendingMerge = null;
        a.ui.removeCallbacks(hideHint);
        owner.pdfDialogs.remove(dialog);
        // Renderers are closed on worker, after anything already queued; shutdown() straight
        // afterwards still lets this task run.
        worker.execute(() -> {
            for (android.graphics.pdf.PdfRenderer r : renderers.values()) try { r.close(); } catch (Throwable ignored) { }
            for (File f : temporary) { PdfInk.IMAGES.remove(f.getPath()); f.delete(); }
        });
        worker.shutdown(); searchWorker.shutdown();
        thumbnails.evictAll(); glyphCache.evictAll();
        // The page bitmap is recycled and set to null so nothing draws it again.
        if (pageView != null && pageView.bitmap != null) { pageView.bitmap.recycle(); pageView.bitmap = null; }
    }

    final Runnable rerender = () -> { if (!closed && pageView.ref != null) { pageView.pending = pageView.ref; render(pageView.ref, false); } };
    /**
     * Each call cancels the pending run, so a burst of calls renders once, 220 ms after the last
     * one.
     */
    void rerenderSoon() { a.ui.removeCallbacks(rerender); a.ui.postDelayed(rerender, 220); }

}
