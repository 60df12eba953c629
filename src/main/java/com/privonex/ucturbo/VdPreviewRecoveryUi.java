/*
 * Lets the user move preview working files under filesDir/dl into the Stream recovery area and
 * export retained copies. show builds the inventory and labels on a worker thread, then posts the
 * sheet to the UI thread. confirm and retained hand retention or resumption to perform, which
 * stops the inline preview, runs the work on another thread and reports the outcome. The static
 * VdInlineUi.recoveryBusy flag keeps these runs from overlapping across instances.
 */
package com.privonex.ucturbo;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Moves preview working files into Stream recovery to free a preview slot. Export-only; no restore or delete. */
final class VdPreviewRecoveryUi {
    final DlUi ui;
    final MainActivity a;
    final File root; final File recovery;

    VdPreviewRecoveryUi(DlUi ui) {
        this.ui = ui; a = ui.a;
        root = new File(a.getFilesDir(), "dl");
        // Destination for retained files, paired with root in every retain and resume call.
        recovery = ui.e.recoveryRoot();
    }

    void show() {
        new Thread(() -> {
            try {
                List<File> files = VdPreviewRecovery.inventory(root);
                final String[] labels = new String[files.size()];
                final String[] authorities = new String[files.size()];
                for (int i = 0; i < labels.length; i++) {
                    // The fingerprint is recorded while listing and passed unchanged to retain
                    // together with its file.
                    File f = files.get(i); authorities[i] = VdPreviewRecovery.fingerprint(f);
                    // The size counts the working file plus its sibling with a .stream suffix.
                    labels[i] = VdPreviewRecovery.label(f) + " · " + DlEngine.size(StreamRecovery.bytes(f)
                            + StreamRecovery.bytes(new File(f + ".stream")));
                }
                a.ui.post(() -> {
                    PlainPopupCard card = new PlainPopupCard(a, UiText.t("Preview working files"));
                    // An empty list still shows the card, with only this note.
                    if (files.isEmpty()) card.note("No preview working files. Retained copies are in Stream recovery.");
                    for (int index = 0; index < files.size(); index++) {
                        // Copied to an effectively final local so each action captures its own
                        // index.
                        int item = index;
                        card.action("download", labels[index], "Keep old files and free a preview slot", () -> {
                            if (card.dialog != null) card.dialog.dismiss();
                            confirm(files.get(item), authorities[item], labels[item]);
                        });
                    }
                    card.show();
                });
            } catch (Exception e) { error(e); }
        }, "preview-inventory").start();
    }

    void confirm(File file, String authority, String label) {
        PlainPopupCard card = new PlainPopupCard(a, UiText.t("Keep this preview?"));
        card.note(label)
                .row("download", UiText.t("Keep in Stream recovery"), UiText.t("Export after retention completes"))
                .row("info", UiText.t("Free one preview slot only"), UiText.t("Phone storage is not freed. No deletion."));
        card.builder.setNegativeButton(UiText.t("Cancel"), null)
                .setPositiveButton(UiText.t("Keep & free slot"), (d, w) -> perform(() ->
                        VdPreviewRecovery.retain(root, recovery, file, true, authority)));
        card.show();
    }

    interface Work { File run() throws Exception; }
    void perform(Work work) {
        // A second request while one is running is dropped silently; the flag is cleared again on
        // every later path.
        if (VdInlineUi.recoveryBusy) return;
        VdInlineUi.recoveryBusy = true;
        // If the preview cannot be stopped, the flag is released at once and no worker starts.
        if (!VdInlineUi.stopForRecovery()) {
            VdInlineUi.recoveryBusy = false;
            error(new IOException("Preview is still stopping"));
            return;
        }
        new Thread(() -> {
            String message;
            // The returned File is ignored; only success or the exception message decides the
            // report.
            try { work.run();
                message = "Preview files kept in Stream recovery. One preview slot freed; phone storage was not freed. Export makes a copy.";
            } catch (Exception e) { message = Vd450.plainMsg(e); }
            final String finalMessage = message;
            // The flag is reset on the UI thread at the same time the result is shown.
            a.ui.post(() -> { VdInlineUi.recoveryBusy = false;
                PlainPopupCard.present(a, a.ab(), "Preview recovery", finalMessage)
                        .setPositiveButton(UiText.t("OK"), null).show();
            });
        }, "preview-retain").start();
    }

    void retained(File dir) {
        try {
            String state = StreamRecovery.detail(dir).optString("phase");
            PlainPopupCard card = new PlainPopupCard(a, UiText.t("Preview recovery"));
            card.note("Export-only retained preview. No restore or playback guarantee. Phone storage is not freed.");
            // Only a phase of complete allows export; any other phase offers to resume the
            // interrupted retention.
            if (state.equals("complete")) card.action("download", "Export recovery copy",
                    "Choose where to save a copy", () -> {
                // The directory is stored before launching the picker and cleared again if the
                // launch throws, so no export is left pending.
                card.dialog.dismiss(); a.pendingStreamRecoveryExport = dir;
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "RABEX-preview-recovery.zip");
                try { a.startActivityForResult(i, 7788); }
                catch (Exception e) { a.pendingStreamRecoveryExport = null; error(e); }
            });
            else card.action("download", "Finish interrupted retention", "No delete or overwrite",
                    () -> { card.dialog.dismiss(); perform(() ->
                            VdPreviewRecovery.resume(root, recovery, dir, true)); });
            card.show();
        } catch (Exception e) { error(e); }
    }

    /**
     * Posts to the UI thread, so both worker threads and UI callbacks can report errors here.
     */
    void error(Exception e) { a.ui.post(() -> PlainPopupCard.present(a, a.ab(),
            "Preview recovery unavailable", Vd450.plainMsg(e))
            .setPositiveButton(UiText.t("OK"), null).show()); }
}
