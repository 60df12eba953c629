/*
 * Opens one picked PDF for the merge wizard without letting a bad file stop the rest of the pick.
 * load copies the Uri into the cache and inspects it inside PdfUi.work's task. The result callback
 * then calls onReady, asks for a password, or shows a skip toast and runs next to move to the
 * following file. errName carries the file name and error message from the task to the callback.
 */
package com.privonex.ucturbo;

import android.net.Uri;
import android.widget.Toast;

import java.io.InterruptedIOException;
import java.util.function.Consumer;

/** Per-file actions of the merge wizard. */
final class Pdf450Merge {
    private Pdf450Merge() {}

    static String skipNote(String name) {
        return UiText.f("Skipped %s: damaged or password-protected", name == null ? "PDF" : name);
    }

    /** Load one picked PDF into a Doc off-thread; on failure toast the skip note and continue the
     *  queue. Keeps a damaged/encrypted file from aborting a mixed pick. */
    static void load(final MainActivity a, final Uri uri,
                             final Consumer<PdfToolsUi.Doc> onReady, final Runnable next) {
        // An array is used because the lambdas can only capture effectively final variables. Slot
        // 0 holds the name and slot 1 the error message, both used in the skip toast.
        final String[] errName = {null, null};
        PdfUi.work(a, "Opening PDF", p -> {
            PdfToolsUi.Doc d = new PdfToolsUi.Doc();
            d.uri = uri;
            try {
                d.name = PdfUi.nameOf(a, uri);
                // The name is recorded before the copy, so a failed copy can still be reported by
                // name.
                errName[0] = d.name;
                p.set("Reading " + d.name, -1);
                d.file = PdfUi.toCache(a, uri, ".pdf");
                d.bytes = d.file.length();
                // If inspection fails, the cache copy is deleted and d comes back with a null
                // file, which the callback skips.
                try { d.info = PdfAdvancedEngine.inspect(a, d.file, null); return d; }
                catch (PdfAdvancedEngine.PdfEngineException e) {
                    // unreadable -> will be skipped
                    PdfToolsUi.del(d.file); d.file = null; return d;
                }
            } catch (InterruptedIOException cancelled) {
                // Cancellation deletes any partial copy and is rethrown rather than turned into a
                // skip.
                if (d.file != null) PdfToolsUi.del(d.file);
                throw cancelled;
            } catch (Throwable e) {
                if (d.file != null) PdfToolsUi.del(d.file);
                d.file = null;
                errName[1] = e.getMessage();
                return d;
            }
        }, d -> {
            // A null result is skipped the same way as an unusable file.
            if (d == null || d.file == null) { // load error or no usable doc -> skip
                RabexToast.show(a, Feat451.mergeSkip(errName[0], errName[1]), Toast.LENGTH_SHORT);
                next.run(); return;
            }
            if (d.info != null && d.info.needsPassword) {
                // A correct password hands the Doc on. The other path deletes the cache copy and
                // skips with skipNote.
                PdfToolsUi.askPassword(a, d, null,
                    new Runnable() { public void run() { onReady.accept(d); } },
                    new Runnable() { public void run() {
                        PdfToolsUi.del(d.file);
                        RabexToast.show(a, skipNote(d.name), Toast.LENGTH_SHORT);
                        next.run();
                    } });
            } else onReady.accept(d);
        });
    }

}
