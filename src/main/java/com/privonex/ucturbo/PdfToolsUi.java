/*
 * Runs the PDF hub's tool screens, each built on a Tool that owns a private working folder and
 * sits in the shared OPEN list while it is open. screen() lays out the intro, the card of the
 * picked PDF, an empty option area and a disabled main button. load() copies the picked document
 * into the folder on a worker, inspects it, asks for a password when needed, and then calls the
 * tool's ready callback to fill the options. The main button then checks the options and runs an
 * engine call on a worker; publish() saves the result and deletes the working file, and a done
 * sheet reports it. Closing a screen sets closed, which late callbacks check, runs its onClose
 * handlers and wipes the folder.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The tool screens of the PDF hub: merge, split / extract / remove pages, compress with its
 * preview, lock and unlock, watermark, page numbers, PDF to images and to text, images to PDF,
 * sign and create a signature, and the output settings. Each screen works on a private copy of the
 * picked PDF and saves a new file; the original is never changed. The engines do the PDF work.
 */
final class PdfToolsUi {
    private PdfToolsUi() {}

    /** One picked PDF: where it came from, its working copy and what inspecting it found. */
    static final class Doc {
        /**
         * The content or file URI the user picked; the Doc reads it once, when the copy is made.
         */
        Uri uri;
        String name;
        /**
         * The working copy inside the tool's folder. A later load deletes it when another file
         * replaces it, and the folder wipe removes it when the screen closes.
         */
        File file;
        /**
         * Length of the working copy, measured right after copying; describe() shows it and
         * compress uses it as the size before.
         */
        long bytes;
        /**
         * Null until loadDoc inspects the copy without a password; checkPassword replaces it with
         * what the engine reads once the right password is known.
         */
        PdfAdvancedEngine.Info info;
        /** The password the user gave to open it, or null. */
        String password;

        /** The working copy as an engine source, with its password and display name. */
        PdfAdvancedEngine.Source src() {
            // The password may be null, which the engine gets for a PDF opened without one.
            return new PdfAdvancedEngine.Source(file, password).name(name);
        }

        /** The name without ".pdf", for naming outputs. */
        String base() {
            // A null or blank name becomes "Document", so outputs still get a usable base such as
            // "Document-merged".
            String n = name == null || name.trim().isEmpty() ? "Document" : name.trim();
            // Only the test is lowercased, in Locale.ROOT so it does not depend on the phone's
            // language; the result keeps the user's case, so "Report.PDF" gives "Report".
            return n.toLowerCase(Locale.ROOT).endsWith(".pdf") ? n.substring(0, n.length() - 4) : n;
        }
    }

    /** A compressed copy: its file and size, and whether the source's password was put back on. */
    static final class CompressOut {
        /**
         * The compressed file waiting in the tool folder; the preview's Save or Discard deletes
         * it.
         */
        File file;
        /**
         * Read from the file once compression ends, so it is the size the preview compares against
         * the source.
         */
        long bytes;
        /**
         * When true, the done sheet adds "The password was kept." after saving.
         */
        boolean relocked450;
    }

    /** Deletes a working file; null or an already missing file is fine. */
    static void del(File f) {
        // File.delete only removes a plain file or an empty folder and its result is ignored here;
        // use wipe for a folder with contents.
        if (f != null) f.delete();
    }

    /** The app-private folder for unlocked view copies (PdfAdvancedEngine.openOnce); made if missing. */
    static File openOnceDir(Context c) {
        // Lives under the cache folder, apart from any tool folder, so a tool's wipe does not
        // reach it.
        File dir = new File(c.getCacheDir(), "pdf-open-once");
        // The result of mkdirs is ignored, so the folder is returned even if it could not be made.
        dir.mkdirs();
        return dir;
    }

    // ───────────────────────────── the screen of one tool ─────────────────────────────

    /** One open tool screen: its page, the picked PDF, its option area and main button, and the
     *  working files it made, which go when the screen closes. */
    static final class Tool {
        /**
         * The activity the screen belongs to; toolOf matches on it together with the Doc.
         */
        final MainActivity a;
        /**
         * The page whose body holds the controls and whose bottom holds the main button; its
         * onClose is set in the constructor.
         */
        final PdfUi.Page page;
        /** The private working folder of this screen. */
        final File dir;
        /** Run when the screen closes, after closed is set. */
        final List<Runnable> onClose = new ArrayList<>();
        /**
         * The card box that docCard empties and refills after every load.
         */
        LinearLayout docRow;
        /**
         * Cleared on every successful load before ready runs, so each tool's ready callback builds
         * its options from nothing.
         */
        LinearLayout options;
        /**
         * Set by screen(), or directly by merge and imagesToPdf; enable() does nothing while it is
         * null.
         */
        LinearLayout action;
        /**
         * Null until screen() creates it, in which case status() does nothing.
         */
        TextView status;
        /**
         * Null until the first load succeeds; while it is null the main button opens the picker
         * instead of running the tool.
         */
        Doc doc;
        /**
         * Volatile because worker threads and posted callbacks read it to decide whether to drop
         * their results.
         */
        volatile boolean closed;

        /**
         * Creates the working folder, registers in OPEN and wires the close sequence; every tool
         * screen goes through here.
         */
        Tool(MainActivity a, String title) {
            this.a = a;
            page = PdfUi.page(a, title, null);
            File d;
            // PdfUi.temp creates a file with a unique name; deleting it frees that name to be made
            // into a folder. If that fails, a name built from System.nanoTime in the cache folder
            // is used instead.
            try { d = PdfUi.temp(a, ".dir"); d.delete(); } catch (IOException e) { d = new File(a.getCacheDir(), "pdf-tool-" + System.nanoTime()); }
            dir = d;
            dir.mkdirs();
            // Registering in OPEN lets toolOf find this screen from its Doc; onClose removes it
            // again.
            synchronized (OPEN) { OPEN.add(this); }
            // Order matters here: closed is set first so any worker finishing now drops its files;
            // then the screen leaves OPEN, the handlers run on a copy of the list with each
            // failure caught so one bad handler cannot skip the rest, and only then is the folder
            // wiped.
            page.onClose = () -> {
                closed = true;
                synchronized (OPEN) { OPEN.remove(this); }
                for (Runnable r : new ArrayList<>(onClose)) try { r.run(); } catch (Throwable ignored) {}
                wipe(dir);
            };
        }

        /** A working file in this screen's folder. */
        File temp(String ext) throws IOException {
            // The folder is made again in case it was removed; createTempFile then gives a fresh
            // name starting with "tool_" and ending in ext.
            dir.mkdirs();
            // Each call makes a new empty file, so two outputs of one screen never share a path.
            return File.createTempFile("tool_", ext, dir);
        }

        /** Shows a message line above the options; empty hides it. */
        void status(String text) {
            // Until screen() has created the status line there is nothing to show.
            if (status == null) return;
            // The text goes through UiText.t, so callers pass the untranslated message; null is
            // treated as empty.
            status.setText(UiText.t(text == null ? "" : text));
            // An empty message removes the line from the layout rather than leaving a blank gap.
            status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * Both the enabled state and the look change; a disabled button is drawn at 45% opacity.
         */
        void enable(boolean on) {
            if (action == null) return;
            action.setEnabled(on);
            action.setAlpha(on ? 1f : 0.45f);
        }
    }

    /**
     * Removes a file or a whole folder tree depth first, because File.delete can only remove a
     * folder once it is empty; null is ignored.
     */
    static void wipe(File f) {
        if (f == null) return;
        // listFiles returns null for a plain file or an unreadable folder, and then only the
        // delete below runs.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) wipe(k);
        f.delete();
    }

    /** Builds a tool screen: the intro, the card of the picked PDF, the option area and the main
     *  button. With a uri the PDF is loaded at once, otherwise the picker opens from the card. */
    static Tool screen(MainActivity a, String title, String intro, String actionText, Uri uri,
                       boolean askPassword, Consumer<Tool> ready, Consumer<Tool> act) {
        // The Tool is made first so its folder and close sequence exist before anything is loaded
        // into it.
        Tool t = new Tool(a, title);
        // A null intro leaves the intro line out.
        if (intro != null) t.page.body.addView(PdfUi.label(a, intro, 13.5f, PdfUi.sub(a), false));
        t.docRow = PdfUi.cardBox(a);
        t.page.body.addView(t.docRow, PdfUi.gap(a, 12));
        t.status = PdfUi.label(a, "", 13, PdfUi.accent(a), true);
        t.status.setVisibility(View.GONE);
        t.page.body.addView(t.status, PdfUi.gap(a, 8));
        t.options = new LinearLayout(a);
        t.options.setOrientation(LinearLayout.VERTICAL);
        t.page.body.addView(t.options);
        // Before a PDF is loaded the main button reopens the picker, so a user who cancelled the
        // first pick can still choose one.
        t.action = PdfUi.button(a, null, actionText, true, v -> {
            if (t.doc == null) { pickInto(t, askPassword, ready); return; }
            act.accept(t);
        });
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, PdfUi.dp(a, 52));
        bp.setMargins(PdfUi.dp(a, 16), PdfUi.dp(a, 8), PdfUi.dp(a, 16), PdfUi.dp(a, 16));
        t.page.bottom.addView(t.action, bp);
        // The button stays dimmed until load() succeeds and enables it.
        t.enable(false);
        // The card shows "Choose a PDF" until a document is loaded.
        docCard(t, askPassword, ready);
        // With a uri from outside, the PDF opens at once; otherwise the picker opens immediately.
        if (uri != null) load(t, uri, askPassword, ready);
        else pickInto(t, askPassword, ready);
        return t;
    }

    /** The card of the picked PDF: its name, pages and size, and Change; or Choose when none yet. */
    static void docCard(Tool t, boolean askPassword, Consumer<Tool> ready) {
        // Rebuilds the card from scratch from t.doc; load calls it again after each successful
        // load.
        MainActivity a = t.a;
        t.docRow.removeAllViews();
        String title = t.doc == null ? "Choose a PDF" : t.doc.name;
        String sub = t.doc == null ? "From your phone, Drive or WhatsApp" : describe(t.doc);
        TextView change = PdfUi.label(a, t.doc == null ? "Choose" : "Change", 14, PdfUi.accent(a), true);
        change.setPadding(PdfUi.dp(a, 10), PdfUi.dp(a, 8), PdfUi.dp(a, 6), PdfUi.dp(a, 8));
        // A lock icon marks an encrypted document; the whole row, including Change, opens the
        // picker.
        t.docRow.addView(PdfUi.listRow(a, t.doc != null && t.doc.info != null && t.doc.info.encrypted ? "lock" : "picture_as_pdf",
                title, sub, change, v -> pickInto(t, askPassword, ready)));
    }

    /** "12 pages · 1.2 MB", with "password" when it has one. */
    static String describe(Doc d) {
        // For 12 pages, 1.2 MB and a password the result is "12 pages · 1.2 MB · password"; with
        // no info the page count is -1 and, like 0 pages, leaves the pages part out.
        StringBuilder s = new StringBuilder();
        int pages = d.info == null ? -1 : d.info.pages;
        if (pages == 1) s.append(UiText.t("1 page")).append(" · ");
        else if (pages > 1) s.append(UiText.f("%d pages", pages)).append(" · ");
        // PdfUi.size formats the byte count of the working copy.
        s.append(PdfUi.size(d.bytes));
        if (d.info != null && d.info.encrypted) s.append(" · ").append(UiText.t("password"));
        return s.toString();
    }

    /**
     * Opens a single-file picker; the chosen PDF replaces the current one only if the screen is
     * still open.
     */
    static void pickInto(Tool t, boolean askPassword, Consumer<Tool> ready) {
        PdfUi.pick(t.a, "application/pdf", false, uris -> {
            // An empty pick or a screen closed meanwhile does nothing, leaving any earlier
            // document in place.
            if (!uris.isEmpty() && !t.closed) load(t, uris.get(0), askPassword, ready);
        });
    }

    /** Copies the PDF into the screen's folder and inspects it off the main thread; a PDF that needs
     *  a password asks for it first when askPassword is set. */
    static void load(Tool t, Uri uri, boolean askPassword, Consumer<Tool> ready) {
        // Everything after the URI check runs through PdfUi.work: loadDoc on the worker, then the
        // second callback with the finished Doc.
        MainActivity a = t.a;
        // Content URIs must pass the activity's safeDocumentUri check before anything is read;
        // other schemes go straight on.
        if ("content".equalsIgnoreCase(uri.getScheme()) && !a.safeDocumentUri(uri)) {
            PdfUi.toast(a, "This document source is not allowed");
            return;
        }
        // loadDoc runs first; the second callback receives the Doc it returns.
        PdfUi.work(a, "Opening PDF", p -> loadDoc(a, t, uri, p), d -> {
            // The screen closed while copying, so the fresh copy is deleted and nothing else
            // happens.
            if (t.closed) { del(d.file); return; }
            // Installs the new Doc: the previous working copy is deleted unless it is the same
            // file, the message and options are cleared, the button is enabled and ready fills the
            // options again.
            Runnable use = () -> {
                if (t.closed) return;
                if (t.doc != null && t.doc.file != null && !t.doc.file.equals(d.file)) del(t.doc.file);
                t.doc = d;
                t.status("");
                docCard(t, askPassword, ready);
                t.options.removeAllViews();
                t.enable(true);
                ready.accept(t);
            };
            // Only screens made with askPassword ask here; if the user cancels, the new copy is
            // deleted and the earlier document, if any, stays loaded.
            if (askPassword && d.info != null && d.info.needsPassword) {
                askPassword(a, d, null, use, () -> del(d.file));
            } else use.run();
        });
    }

    /** Worker thread: the working copy, its name and size, and what the engine reads of it. */
    static Doc loadDoc(MainActivity a, Tool t, Uri uri, PdfUi.Progress p) throws Exception {
        // Runs on the worker; the copy goes into the tool's folder so the folder wipe removes it
        // too.
        Doc d = new Doc();
        d.uri = uri;
        d.name = PdfUi.nameOf(a, uri);
        p.set(UiText.t("Reading ") + d.name, -1);
        // t.temp gives an empty file with a unique name for the copy.
        File copy = t.temp(".pdf");
        try {
            // Any failure while copying deletes the partial copy and is rethrown with a message
            // the user can act on, the original failure kept as its cause.
            PdfInput.copy(a.getContentResolver().openInputStream(uri), copy);
        } catch (Exception e) {
            del(copy);
            throw new IOException(UiText.t("Could not open this PDF. Check access and try again."), e);
        }
        d.file = copy;
        d.bytes = copy.length();
        // p.check sits between the long copy and the inspection.
        p.check();
        try {
            // Inspected without a password; needsPassword in the result is what makes load() ask
            // for one.
            d.info = PdfAdvancedEngine.inspect(a, copy, null);
        } catch (IOException e) {
            // A failed inspection deletes the copy before passing the error on, so nothing stays
            // behind in the folder.
            del(copy);
            throw e;
        }
        // Med452r3.cqSrc is handed the copy, its source URI and the source's last change time.
        Med452r3.cqSrc(copy, uri, lastModified(a, uri));
        return d;
    }

    /** The source's last change time, 0 when the provider does not tell. */
    static long lastModified(Context c, Uri uri) {
        // A file URI reads the time from the file itself, which File.lastModified gives as 0 when
        // the file is missing.
        if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) return new File(uri.getPath()).lastModified();
        // Other URIs ask their provider for the document's last-modified column.
        try (Cursor cur = c.getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            // A missing row or a null value falls through to 0.
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getLong(0);
        } catch (Throwable ignored) {}
        // Also reached when the query throws, so a provider that refuses the query still gives 0.
        return 0L;
    }

    /**
     * Asks for the PDF's password and checks it off the main thread. The right one is kept on the
     * Doc (with what inspecting found) and ok runs; a wrong one asks again; Cancel runs cancel.
     * note, when given, is shown instead of the usual line.
     */
    static void askPassword(MainActivity a, Doc d, String note, Runnable ok, Runnable cancel) {
        // Each wrong attempt opens a new dialog through this method again, with the problem shown
        // as note, until the right password or Cancel.
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PdfUi.dp(a, 20), PdfUi.dp(a, 6), PdfUi.dp(a, 20), 0);
        body.addView(PdfUi.label(a, note != null ? note : UiText.f("%s is password-protected. Enter its password to continue.",
                d.name == null ? "PDF" : d.name), 13.5f, note != null ? PdfUi.accent(a) : PdfUi.sub(a), false));
        EditText field = PdfUi.field(a, "Password", "");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(field, PdfUi.gap(a, 10));
        // Marks the dialog as answered, so cancel runs at most once no matter how the dialog goes
        // away.
        final boolean[] answered = {false};
        // Built with create() rather than show() so the cancel listener can be attached before it
        // appears.
        AlertDialog dialog = a.ab().setTitle(UiText.t("Password needed")).setView(body)
                .setPositiveButton(UiText.t("Open"), (dd, w) -> {
                    // Set before anything else so the cancel listener below ignores this dialog
                    // from now on.
                    answered[0] = true;
                    String pw = field.getText().toString();
                    // An empty entry is not checked; the dialog returns with "Enter the password"
                    // as its note.
                    if (pw.isEmpty()) { askPassword(a, d, UiText.t("Enter the password"), ok, cancel); return; }
                    // The check itself runs off the main thread.
                    checkPassword(a, d, pw, ok, cancel);
                })
                .setNegativeButton(UiText.t("Cancel"), (dd, w) -> { answered[0] = true; cancel.run(); })
                .create();
        // Back or a tap outside counts as Cancel, unless a button already answered.
        dialog.setOnCancelListener(x -> { if (!answered[0]) { answered[0] = true; cancel.run(); } });
        dialog.show();
    }

    /**
     * Tries the password with inspect on PdfUi.POOL and reports back on the UI thread; d changes
     * only when the password works.
     */
    static void checkPassword(MainActivity a, Doc d, String pw, Runnable ok, Runnable cancel) {
        PdfUi.POOL.execute(() -> {
            PdfAdvancedEngine.Info info = null;
            String wrong = null;
            try {
                info = PdfAdvancedEngine.inspect(a, d.file, pw);
                // Inspection can succeed and still say a password is needed, which is treated as a
                // wrong password.
                if (info.needsPassword) wrong = "Wrong password. Try again.";
            } catch (PdfAdvancedEngine.PdfEngineException e) {
                // The engine's wrong-password code gets the retry message; any other engine error
                // shows the engine's own message in the next prompt.
                wrong = PdfAdvancedEngine.E_WRONG_PASSWORD.equals(e.code) ? "Wrong password. Try again." : e.getMessage();
            } catch (Throwable e) {
                // Anything else, such as a parse failure, is reported as a damaged file.
                wrong = "This file is damaged or is not a PDF.";
            }
            final PdfAdvancedEngine.Info got = info;
            final String problem = wrong;
            // Back on the UI thread; a destroyed activity means there is no dialog to show.
            a.ui.post(() -> {
                if (a.isDestroyed()) return;
                // A problem reopens the prompt with that message; ok is not called.
                if (problem != null) { askPassword(a, d, UiText.t(problem), ok, cancel); return; }
                // Only a working password is stored, together with what the engine read using it.
                d.password = pw;
                d.info = got;
                ok.run();
            });
        });
    }

    /** Engine output settings for a tool run: the Rabex stamp as set, this screen's folder, progress. */
    static PdfAdvancedEngine.Output output(Tool t, String verb, PdfUi.Progress p) {
        // Collects the engine settings every tool run shares; each tool passes its own verb for
        // the stamp.
        PdfAdvancedEngine.Output o = new PdfAdvancedEngine.Output();
        // Whether the stamp goes on is read from the setting when the run starts.
        o.rabexStamp = PdfUi.stampOn(t.a);
        o.stampVerb = verb;
        // Engine scratch files go into this screen's folder, so they are wiped when the screen
        // closes.
        o.tempDir = t.dir;
        // A signed PDF is processed anyway; confirmSigned already asked the user.
        o.acceptSignatureLoss = true;
        o.replaceExisting = true;
        // Turns engine progress into a percentage: 3 of 8 done gives 300 / 8 = 37, capped at 100;
        // a total of 0 or less gives -1, an open-ended bar.
        o.progress = (done, total, message) -> p.set(message, total > 0 ? Math.min(100, done * 100 / total) : -1);
        return o;
    }

    /** A digitally signed PDF loses its valid signature in any changed copy: that is asked first. */
    static void confirmSigned(Tool t, Runnable go) {
        // Without inspection info, or for an unsigned PDF, the tool runs at once with no question.
        if (t.doc == null || t.doc.info == null || !t.doc.info.signed) { go.run(); return; }
        t.a.ab().setTitle(UiText.t("Digitally signed PDF"))
                .setMessage(UiText.t("The new copy will not carry a valid digital signature. The original stays signed and unchanged."))
                .setPositiveButton(UiText.t("Continue"), (d, w) -> go.run())
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Saves an engine result to the PDF folder, then removes the working file. Worker thread. */
    static PdfUi.Saved publish(MainActivity a, File file, String name) throws Exception {
        // Runs on the worker; the save names the file with PdfUi.safeName and a .pdf ending.
        try {
            return PdfUi.save(a, file, PdfUi.safeName(name, ".pdf"), "application/pdf");
        } finally {
            // The working file is deleted whether the save worked or threw.
            del(file);
        }
    }

    /** The engine's notes as lines, for the done sheet. */
    static String notes(PdfAdvancedEngine.Result r) {
        // Each note is translated and put on its own line; a null result gives an empty string,
        // which callers test for.
        StringBuilder s = new StringBuilder();
        if (r != null) for (String n : r.notes) s.append(s.length() > 0 ? "\n" : "").append(UiText.t(n));
        return s.toString();
    }

    // ───────────────────────────── small controls ─────────────────────────────

    /** A radio row: a circle, a title and a line under it; one of a group is checked. */
    static final class Radio extends LinearLayout {
        /**
         * Circle that check() fills and outlines.
         */
        final TextView dot;
        final TextView title;
        final TextView sub;
        /**
         * Kept in step with the look only through check(); a click alone does not change it.
         */
        boolean checked;

        /**
         * The sub line starts empty when null; the title also becomes the row's content
         * description.
         */
        Radio(Context c, String title, String sub) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(PdfUi.dp(c, 8), PdfUi.dp(c, 10), PdfUi.dp(c, 8), PdfUi.dp(c, 10));
            setMinimumHeight(PdfUi.dp(c, 56));
            // The circle is an icon text view whose background check() replaces.
            dot = PdfUi.icon(c, "check", 15, Color.WHITE);
            addView(dot, new LayoutParams(PdfUi.dp(c, 24), PdfUi.dp(c, 24)));
            LinearLayout col = new LinearLayout(c);
            col.setOrientation(VERTICAL);
            col.setPadding(PdfUi.dp(c, 10), 0, 0, 0);
            this.title = PdfUi.label(c, title, 15, PdfUi.text(c), true);
            col.addView(this.title);
            this.sub = PdfUi.label(c, sub == null ? "" : sub, 12.5f, PdfUi.sub(c), false);
            col.addView(this.sub);
            // Weight 1 lets the text column take all the width the circle leaves.
            addView(col, new LayoutParams(0, -2, 1f));
            setClickable(true);
            setContentDescription(UiText.t(title));
        }

        /**
         * A checked row gets a filled accent circle with a check glyph; an unchecked one an
         * outline in the sub colour and no glyph.
         */
        void check(boolean on) {
            checked = on;
            Context c = getContext();
            // A new drawable every call, so rows never share one background.
            android.graphics.drawable.GradientDrawable ring = new android.graphics.drawable.GradientDrawable();
            ring.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            ring.setColor(on ? PdfUi.accent(c) : Color.TRANSPARENT);
            ring.setStroke(Math.max(1, PdfUi.dp(c, 2)), on ? PdfUi.accent(c) : PdfUi.sub(c));
            dot.setBackground(ring);
            dot.setText(on ? PdfUi.glyph("check") : "");
            // setSelected carries the state to accessibility services as well as the look.
            setSelected(on);
        }

        /**
         * The text is translated; null becomes empty.
         */
        void sub(String text) {
            sub.setText(UiText.t(text == null ? "" : text));
        }
    }

    /** A row of chips with one selected; pick gets the index tapped. */
    static View segmented(MainActivity a, String[] labels, int selected, Consumer<Integer> pick) {
        // Only the chip at selected starts highlighted and pick is not called for it, so callers
        // keep their own default in step with that starting index.
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = PdfUi.row(a);
        row.setPadding(0, PdfUi.dp(a, 4), 0, PdfUi.dp(a, 4));
        TextView[] chips = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // A tap re-marks every chip so only the tapped one shows selected, then reports its
            // index.
            chips[i] = PdfUi.chip(a, labels[i], i == selected, v -> {
                for (int k = 0; k < chips.length; k++) PdfUi.chipState(a, chips[k], k == index);
                pick.accept(index);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = PdfUi.dp(a, 7);
            row.addView(chips[i], lp);
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * The number input type offers digits only, with no minus sign.
     */
    static EditText numberField(MainActivity a, String hint, String value) {
        EditText f = PdfUi.field(a, hint, value);
        f.setInputType(InputType.TYPE_CLASS_NUMBER);
        return f;
    }

    /** Pages as typed ("1-3, 5, 8-"), blank for all; throws a message the user can act on. */
    static String pagesOrNull(EditText f) {
        // A missing field or blank text gives null, which the engine calls here take as all pages.
        String s = f == null ? "" : f.getText().toString().trim();
        return s.isEmpty() ? null : s;
    }

    // ───────────────────────────── output settings ─────────────────────────────

    /** Output settings of the PDF tools: the small Rabex stamp on the last page, and where files go. */
    static void outputSettings(MainActivity a) {
        // Holds only the stamp switch and a line saying where new files go.
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PdfUi.dp(a, 16), PdfUi.dp(a, 6), PdfUi.dp(a, 16), 0);
        Switch stamp = PdfUi.toggle(a, body, "Rabex stamp",
                "A small “Rabex PDF Tool” line with the date on the last page", PdfUi.stampOn(a));
        // The switch writes the setting at once; Done only closes the dialog.
        stamp.setOnCheckedChangeListener((b, on) -> PdfUi.setStamp(a, on));
        TextView where = PdfUi.label(a, UiText.t("New files are saved to ") + PdfUi.where()
                + UiText.t(". Originals are never changed."), 13, PdfUi.sub(a), false);
        where.setPadding(PdfUi.dp(a, 2), PdfUi.dp(a, 10), 0, PdfUi.dp(a, 4));
        body.addView(where);
        a.ab().setTitle(UiText.t("Output settings")).setView(body)
                .setPositiveButton(UiText.t("Done"), null).show();
    }

    // ───────────────────────────── merge ─────────────────────────────

    /** Merge: several PDFs in the order shown (move up, remove, add more), into one new PDF. */
    static void merge(MainActivity a) {
        // Merge builds its own Tool with a list of documents instead of the single-document card
        // of screen().
        Tool t = new Tool(a, "Merge PDFs");
        // Documents in join order; each holds its own working copy in the tool folder.
        List<Doc> docs = new ArrayList<>();
        t.page.body.addView(PdfUi.label(a, "Pick two or more PDFs. They are joined in the order below.", 13.5f, PdfUi.sub(a), false));
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        t.page.body.addView(list, PdfUi.gap(a, 10));
        // On by default; its value is read when Merge is tapped.
        Switch marks = PdfUi.toggle(a, t.page.body, "Bookmark each file", "Adds a bookmark at the start of every file", true);
        // A one-slot array lets the redraw lambda call itself after a move or remove.
        Runnable[] draw = new Runnable[1];
        // Rebuilds the whole list, so each row's captured index matches the list again after every
        // change.
        draw[0] = () -> {
            list.removeAllViews();
            for (int i = 0; i < docs.size(); i++) {
                final int at = i;
                Doc d = docs.get(i);
                LinearLayout moves = PdfUi.row(a);
                TextView up = PdfUi.icon(a, "keyboard_arrow_up", 22, PdfUi.sub(a));
                up.setContentDescription(UiText.t("Move up"));
                // Swaps a file with the one above it; the top file stays where it is.
                up.setOnClickListener(v -> { if (at > 0) { docs.add(at - 1, docs.remove(at)); draw[0].run(); } });
                TextView remove = PdfUi.icon(a, "close", 20, PdfUi.sub(a));
                remove.setContentDescription(UiText.t("Remove"));
                // Removing a file also deletes its working copy.
                remove.setOnClickListener(v -> { del(docs.remove(at).file); draw[0].run(); });
                moves.addView(up, new LinearLayout.LayoutParams(PdfUi.dp(a, 40), PdfUi.dp(a, 44)));
                moves.addView(remove, new LinearLayout.LayoutParams(PdfUi.dp(a, 40), PdfUi.dp(a, 44)));
                LinearLayout card = PdfUi.cardBox(a);
                card.addView(PdfUi.listRow(a, "picture_as_pdf", (at + 1) + ". " + d.name, describe(d), moves, null));
                list.addView(card, PdfUi.gap(a, 6));
            }
            TextView more = PdfUi.label(a, docs.isEmpty() ? "+ Choose PDFs" : "+ Add more PDFs", 15, PdfUi.accent(a), true);
            more.setPadding(PdfUi.dp(a, 8), PdfUi.dp(a, 14), PdfUi.dp(a, 8), PdfUi.dp(a, 14));
            more.setOnClickListener(v -> addMerge(t, docs, draw[0]));
            list.addView(more);
            // Two or more files are needed, so the button stays dimmed until then.
            t.enable(docs.size() >= 2);
        };
        t.action = PdfUi.button(a, "merge", "Merge", true, v -> {
            // Checked again when tapped, since the button can be pressed before the first redraw
            // has run.
            if (docs.size() < 2) { PdfUi.toast(a, "Pick two or more PDFs"); return; }
            // A copy of the list goes to the worker, so edits made while merging do not change the
            // run.
            runMerge(t, new ArrayList<>(docs), marks.isChecked());
        });
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, PdfUi.dp(a, 52));
        bp.setMargins(PdfUi.dp(a, 16), PdfUi.dp(a, 8), PdfUi.dp(a, 16), PdfUi.dp(a, 16));
        t.page.bottom.addView(t.action, bp);
        // Working copies still in the list when the screen closes are deleted.
        t.onClose.add(() -> { for (Doc d : docs) del(d.file); });
        draw[0].run();
        // The picker opens as soon as the screen appears.
        addMerge(t, docs, draw[0]);
    }

    /** Picks PDFs and loads them one after another; a damaged or refused one is skipped with a note. */
    static void addMerge(Tool t, List<Doc> docs, Runnable redraw) {
        // Several PDFs can be picked at once; they are then loaded one at a time, not in parallel.
        PdfUi.pick(t.a, "application/pdf", true, uris -> {
            // A private queue, so the picker's list is left untouched.
            List<Uri> queue = new ArrayList<>(uris);
            // The loader is held in an array so it can pass itself to Pdf450Merge.load as the next
            // step.
            Runnable[] next = new Runnable[1];
            next[0] = () -> {
                // Loading stops when the screen closes or the queue is empty, and the list is
                // redrawn either way.
                if (t.closed || queue.isEmpty()) { redraw.run(); return; }
                Uri uri = queue.remove(0);
                // A content URI refused by safeDocumentUri is skipped without a message and the
                // next one loads.
                if ("content".equalsIgnoreCase(uri.getScheme()) && !t.a.safeDocumentUri(uri)) { next[0].run(); return; }
                // Pdf450Merge.load gets the URI, a handler for the loaded Doc, and next[0] as its
                // other callback.
                Pdf450Merge.load(t.a, uri, d -> {
                    // A file that finishes after the screen closed has its copy deleted.
                    if (t.closed) { del(d.file); return; }
                    docs.add(d);
                    redraw.run();
                    // The list is redrawn after each file, so the user sees them arrive one by
                    // one.
                    next[0].run();
                }, next[0]);
            };
            next[0].run();
        });
    }

    /**
     * Joins the documents in list order into one new PDF and shows the done sheet.
     */
    static void runMerge(Tool t, List<Doc> docs, boolean bookmarks) {
        MainActivity a = t.a;
        PdfUi.work(a, "Merging PDFs", p -> {
            List<PdfAdvancedEngine.Source> sources = new ArrayList<>();
            // Each source carries its own password, if one was given.
            for (Doc d : docs) sources.add(d.src());
            PdfAdvancedEngine.MergeOptions mo = new PdfAdvancedEngine.MergeOptions();
            mo.bookmarks = bookmarks;
            // The engine writes into this empty file in the tool folder.
            File out = t.temp(".pdf");
            PdfAdvancedEngine.Result r = PdfAdvancedEngine.merge(a, sources, out, mo, output(t, "Merged", p));
            p.check();
            // The output is named after the first file, for example "report-merged"; the result is
            // returned next to the saved file for the done sheet.
            return new Object[]{publish(a, r.file, docs.get(0).base() + "-merged"), r};
        }, res -> {
            PdfAdvancedEngine.Result r = (PdfAdvancedEngine.Result) res[1];
            // Shows, for example, "3 files · 42 pages", followed by any engine notes on new lines.
            PdfUi.doneSheet(a, (PdfUi.Saved) res[0], "PDFs merged",
                    UiText.f("%1$d files · %2$d pages", docs.size(), r.pages) + (notes(r).isEmpty() ? "" : "\n" + notes(r)));
        });
    }

    // ───────────────────────────── split / extract / remove pages ─────────────────────────────

    static final String[] ORGANIZE_MODES = {"Split", "Extract pages", "Remove pages"};

    /** Split & organize: split into parts (by ranges or every N pages), extract pages into a new PDF,
     *  or remove pages; the page organiser of the viewer is one tap away. */
    static void organize(MainActivity a, Uri uri) {
        // The mode and the two fields are made outside ready, so a PDF picked later finds them
        // with what was typed still there.
        int[] mode = {0};
        EditText ranges = PdfUi.field(a, "Parts, e.g. 1-3; 4-6; 7-", "");
        EditText every = numberField(a, "Or every N pages, e.g. 2", "");
        FrameLayout pane = new FrameLayout(a);
        // Screens made this way ask for a password as the PDF loads.
        screen(a, "Split & Organize", "Split a PDF into parts, keep some pages, or remove pages. A new PDF is saved.",
                "Save", uri, true, t -> {
                    // The OrganizeConsumer receives the chosen mode index along with the pane and
                    // both fields.
                    t.options.addView(segmented(a, UiText.t(ORGANIZE_MODES), mode[0],
                            new OrganizeConsumer(mode, pane, a, ranges, every)));
                    // The pane sits under the chips and holds only the fields of the current mode.
                    t.options.addView(pane, PdfUi.gap(a, 8));
                    // Draws the pane for the mode already set, which is 0, Split, on the first
                    // load.
                    showOrganizeMode(mode, pane, a, ranges, every, mode[0]);
                    TextView visual = PdfUi.label(a, "Rotate, reorder or add pages in the page organiser", 14, PdfUi.accent(a), true);
                    visual.setPadding(PdfUi.dp(a, 4), PdfUi.dp(a, 16), PdfUi.dp(a, 4), PdfUi.dp(a, 8));
                    // The organiser opens on a copy of the working file.
                    visual.setOnClickListener(v -> openOrganiser(t));
                    t.options.addView(visual);
                }, t -> confirmSigned(t, () -> runOrganize(t, mode[0], pagesOrNull(ranges), every.getText().toString().trim())));
    }

    /** A mode chip of Split & Organize: the pane of that mode, with its fields. */
    static void showOrganizeMode(int[] mode, FrameLayout pane, MainActivity a, EditText ranges, EditText every, Integer value) {
        // Stores the new mode and rebuilds the pane for it.
        mode[0] = value;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // The two fields move between panes, and Android refuses to add a view that still has a
        // parent, so each is taken out of its old one first.
        for (View f : new View[]{ranges, every}) if (f.getParent() instanceof ViewGroup) ((ViewGroup) f.getParent()).removeView(f);
        // Split shows both the parts field and the every-N field; the other modes show only the
        // pages field with a fitting hint.
        if (value == 0) {
            box.addView(PdfUi.label(a, "Each part, separated by “;”, becomes its own PDF. Or leave it empty and give N to cut every N pages.",
                    13, PdfUi.sub(a), false));
            ranges.setHint(UiText.t("Parts, e.g. 1-3; 4-6; 7-"));
            box.addView(ranges, PdfUi.gap(a, 8));
            box.addView(every, PdfUi.gap(a, 8));
        } else {
            box.addView(PdfUi.label(a, value == 1 ? "The pages to keep, in the order typed." : "The pages to leave out.",
                    13, PdfUi.sub(a), false));
            // The one field gets a hint for keeping or for removing, depending on the mode.
            ranges.setHint(UiText.t(value == 1 ? "Pages to keep, e.g. 1-3, 5" : "Pages to remove, e.g. 2, 4-5"));
            box.addView(ranges, PdfUi.gap(a, 8));
        }
        // The old pane is replaced entirely, so only the current mode's fields are on screen.
        pane.removeAllViews();
        pane.addView(box);
    }

    /**
     * Checks the typed values, then splits, extracts or removes pages on a worker and saves the
     * results.
     */
    static void runOrganize(Tool t, int mode, String ranges, String everyText) {
        MainActivity a = t.a;
        Doc d = t.doc;
        int every = 0;
        // Anything but a whole number leaves every at 0, meaning not given.
        try { every = everyText.isEmpty() ? 0 : Integer.parseInt(everyText); } catch (NumberFormatException ignored) {}
        // Empty pages are only allowed when splitting every N pages with N at least 1; for example
        // mode 0 with every "2" splits into two-page parts, while mode 1 with nothing typed shows
        // a message.
        if (ranges == null && (mode != 0 || every < 1)) {
            t.status(mode == 0 ? "Type the parts, or how many pages each part has" : "Type the page numbers");
            return;
        }
        t.status("");
        // Copied into a final local so the worker lambda can use it.
        final int n = every;
        PdfUi.work(a, mode == 0 ? "Splitting PDF" : mode == 1 ? "Extracting pages" : "Removing pages", p -> {
            if (mode == 0) {
                PdfAdvancedEngine.SplitOptions so = new PdfAdvancedEngine.SplitOptions();
                // Typed parts take priority; every N is used only when no parts were typed.
                if (ranges != null) so.ranges = ranges; else so.everyN = n;
                // A unique name is reserved in the tool folder and the file removed again, so the
                // engine gets a path where nothing exists yet to make its parts folder.
                File folder = t.temp(".parts");
                del(folder);
                PdfAdvancedEngine.Result r = PdfAdvancedEngine.split(a, d.src(), so, folder, d.base(), output(t, "Split", p));
                List<PdfUi.Saved> saved = new ArrayList<>();
                // Each part is saved in turn; p.check runs before each save.
                for (File f : r.files) {
                    p.check();
                    saved.add(publish(a, f, f.getName()));
                }
                // Saving already deleted each part, so this removes the emptied folder.
                wipe(folder);
                return new Object[]{saved, r};
            }
            // Extract and remove write one output file here.
            File out = t.temp(".pdf");
            PdfAdvancedEngine.Result r;
            if (mode == 1) {
                r = PdfAdvancedEngine.extract(a, d.src(), ranges, out, output(t, "Extracted", p));
            } else {
                // The count read at load is used when known; otherwise the engine counts the
                // pages.
                int count = d.info != null && d.info.pages > 0 ? d.info.pages : PdfAdvancedEngine.pageCount(a, d.src(), null);
                // The pages to drop, as indexes into the drop array, which only holds positions 0
                // to count - 1.
                int[] gone = PdfAdvancedEngine.parseRanges(ranges, count);
                boolean[] drop = new boolean[count];
                for (int g : gone) drop[g] = true;
                List<PdfAdvancedEngine.PageRef> keep = new ArrayList<>();
                // Every page not marked to drop is kept in its original order.
                for (int i = 0; i < count; i++) if (!drop[i]) keep.add(PdfAdvancedEngine.PageRef.of(0, i));
                // Removing every page would leave an empty PDF, so that is refused.
                if (keep.isEmpty()) throw new IOException(UiText.t("Keep at least one page"));
                r = PdfAdvancedEngine.organize(a, d.src(), keep, out, output(t, "Edited", p));
            }
            List<PdfUi.Saved> saved = new ArrayList<>();
            // Named "-pages" for extract and "-edited" for remove.
            saved.add(publish(a, r.file, d.base() + (mode == 1 ? "-pages" : "-edited")));
            return new Object[]{saved, r};
        }, res -> {
            @SuppressWarnings("unchecked") List<PdfUi.Saved> saved = (List<PdfUi.Saved>) res[0];
            PdfAdvancedEngine.Result r = (PdfAdvancedEngine.Result) res[1];
            // A split that produced no parts shows no done sheet.
            if (saved.isEmpty()) return;
            // For several parts the sheet says "3 PDFs saved"; for one file it gives the page
            // count of the result.
            String extra = saved.size() > 1 ? UiText.f("%d PDFs saved", saved.size())
                    : (r.pages == 1 ? UiText.t("1 page") : UiText.f("%d pages", r.pages));
            if (!notes(r).isEmpty()) extra += "\n" + notes(r);
            // The sheet opens the first saved file.
            PdfUi.doneSheet(a, saved.get(0), mode == 0 ? "PDF split" : mode == 1 ? "Pages extracted" : "Pages removed", extra);
        });
    }

    /** The viewer's page organiser on a copy of this PDF (rotate, reorder, remove, insert pages). */
    static void openOrganiser(Tool t) {
        // Works only once a PDF is loaded.
        Doc d = t.doc;
        if (d == null) return;
        // A PDF opened with a password is not passed on; the user is sent to Lock / Unlock first.
        if (d.password != null) { PdfUi.toast(t.a, "Unlock this PDF first with Lock / Unlock"); return; }
        try {
            // The copy is made with PdfUi.temp rather than in the tool folder, so closing this
            // screen does not wipe it while the viewer uses it.
            File copy = PdfUi.temp(t.a, ".pdf");
            PdfInput.copy(new java.io.FileInputStream(d.file), copy);
            t.a.t7().viewFile(copy, d.name);
        } catch (Throwable e) {
            PdfUi.toast(t.a, "Could not open the page organiser");
        }
    }

    // ───────────────────────────── compress ─────────────────────────────

    static final PdfOptimizeEngine.Preset[] PRESETS = {
            PdfOptimizeEngine.Preset.LOW, PdfOptimizeEngine.Preset.RECOMMENDED, PdfOptimizeEngine.Preset.EXTREME};
    /**
     * Parallel to PRESETS: the label and description of each level, in the same order.
     */
    static final String[][] PRESET_TEXT = {
            {"Light", "Best quality"}, {"Recommended", "Good quality, smaller"}, {"Strong", "Smallest, lower quality"}};

    /** Compress: three levels, each measured in the background so its size shows before choosing, or
     *  a target size; the result is previewed, and a password the PDF had is kept on the copy. */
    static void compress(MainActivity a, Uri uri) {
        // The measuring state is shared through these holders: generation tells a measurement
        // whether it is still current, threads[0] is the running measure thread, lock guards
        // threads and measured, and measured[0] holds the finished measurement.
        AtomicInteger generation = new AtomicInteger();
        Thread[] threads = new Thread[1];
        Object lock = new Object();
        List[] measured = new List[1];
        // One radio per level plus a last one for a target size.
        Radio[] radios = new Radio[PRESETS.length + 1];
        // The measured size text per level, or null before any measurement; refresh shows it after
        // the level's description.
        String[] sizes = new String[PRESETS.length];
        Runnable[] refresh = new Runnable[1];
        // Starts on the second level, Recommended.
        int[] choice = {1};
        Switch[] switches = new Switch[3];
        // Made outside ready, so a size typed before picking another PDF is kept.
        EditText target = numberField(a, "Target size in KB, e.g. 500", "");
        // The returned Tool is kept to register the stop on close below.
        Tool t = screen(a, "Compress PDF", "Make the PDF smaller. Text stays sharp; pictures are shrunk.",
                "Compress", uri, true, tool -> {
                    MainActivity m = tool.a;
                    LinearLayout card = PdfUi.cardBox(m);
                    // The loop runs one past the levels to make the target-size radio.
                    for (int i = 0; i <= PRESETS.length; i++) {
                        final int index = i;
                        radios[i] = i < PRESETS.length ? new Radio(m, PRESET_TEXT[i][0], PRESET_TEXT[i][1])
                                : new Radio(m, "Target size", "Reach a size you choose");
                        // Choosing a radio checks it alone and shows the size field only for
                        // target size.
                        radios[i].setOnClickListener(v -> {
                            choice[0] = index;
                            for (int k = 0; k < radios.length; k++) radios[k].check(k == index);
                            target.setVisibility(index == PRESETS.length ? View.VISIBLE : View.GONE);
                        });
                        card.addView(radios[i]);
                    }
                    target.setVisibility(choice[0] == PRESETS.length ? View.VISIBLE : View.GONE);
                    // The field moves from the previous card when ready runs again for a new PDF.
                    if (target.getParent() instanceof ViewGroup) ((ViewGroup) target.getParent()).removeView(target);
                    card.addView(target, PdfUi.gap(m, 4));
                    tool.options.addView(card, PdfUi.gap(m, 10));
                    // Restores the checked radio for the choice kept across loads.
                    for (int k = 0; k < radios.length; k++) radios[k].check(k == choice[0]);
                    switches[0] = PdfUi.toggle(m, tool.options, "Black and white", "Pictures in gray; smaller still", false);
                    switches[1] = PdfUi.toggle(m, tool.options, "Remove hidden details", "Author, app and other metadata", true);
                    switches[2] = PdfUi.toggle(m, tool.options, "Keep text sharp", "Target size only: never turn pages into pictures", true);
                    // Only the level radios get sizes; the target radio keeps its fixed line.
                    refresh[0] = () -> {
                        // A closed screen no longer updates its views.
                        if (tool.closed) return;
                        for (int i = 0; i < PRESETS.length; i++)
                            radios[i].sub(sizes[i] == null ? PRESET_TEXT[i][1] : UiText.t(PRESET_TEXT[i][1]) + " · " + sizes[i]);
                    };
                    // Re-measures with the switches as set now; the size field and Keep text sharp
                    // do not take part in the level measurements.
                    Runnable remeasure = () -> measure(generation, threads, lock, measured, radios, sizes, refresh,
                            switches[0], switches[1], tool.doc, m, tool);
                    // Black and white and metadata removal change every level's size, so either
                    // switch starts a new measurement.
                    switches[0].setOnCheckedChangeListener((b, on) -> remeasure.run());
                    switches[1].setOnCheckedChangeListener((b, on) -> remeasure.run());
                    // The first measurement starts as soon as the PDF is loaded.
                    remeasure.run();
                }, tool -> confirmSigned(tool, () -> runCompress(tool, choice[0], target, switches,
                        generation, threads, lock, measured)));
        // Closing stops any measurement and drops its files.
        t.onClose.add(() -> stopMeasuring(generation, threads, lock, measured));
    }

    /** Starts measuring the three levels for the current options; an older measurement is stopped
     *  and its files dropped. */
    static void measure(AtomicInteger generation, Thread[] threads, Object lock, List[] measured, Radio[] radios,
                        String[] sizes, Runnable[] refresh, Switch gray, Switch strip, Doc doc, MainActivity a, Tool t) {
        // Stops the previous measurement first, so at most one measuring thread runs.
        stopMeasuring(generation, threads, lock, measured);
        if (doc == null) return;
        // Every level shows "measuring…" until its size comes back.
        Arrays.fill(sizes, UiText.t("measuring…"));
        refresh[0].run();
        // The CompressRunnable is handed all of the measuring state and the presets.
        Thread th = new Thread(new CompressRunnable(generation, threads, lock, measured, radios, sizes, refresh,
                gray, strip, doc, a, t, PRESETS), "rabex-pdf-measure");
        // Lowest priority so the measuring competes less with the screen.
        th.setPriority(Thread.MIN_PRIORITY);
        // Stored under the lock before start, so a stop that comes at once can interrupt it.
        synchronized (lock) { threads[0] = th; }
        th.start();
    }

    static void stopMeasuring(AtomicInteger generation, Thread[] threads, Object lock, List[] measured) {
        // Bumped first, so a measurement finishing right now sees a newer number than its own and
        // throws its result away.
        generation.incrementAndGet();
        synchronized (lock) {
            // Interrupts the running thread, if any.
            if (threads[0] != null) threads[0].interrupt();
            threads[0] = null;
            // Drops the stored measurement and its files under the same lock that
            // measureCompressLevels uses to store them.
            discard(measured);
        }
    }

    @SuppressWarnings("unchecked")
    static void discard(List[] measured) {
        // Hands the list back to PdfOptimizeEngine.discard, then forgets it.
        if (measured[0] != null) PdfOptimizeEngine.discard((List<PdfOptimizeEngine.PresetMeasurement>) measured[0]);
        measured[0] = null;
    }

    /**
     * The background measurement of the compress screen: each level is compressed once into the
     * screen's folder (only while no compression runs; Cq451 holds it back), and the sizes are shown
     * under the levels. A result from older options, or for a closed screen, is thrown away.
     */
    @SuppressWarnings("unchecked")
    static void measureCompressLevels(AtomicInteger generation, Thread[] threads, Object lock, List[] measured,
                                      Radio[] radios, String[] sizes, Runnable[] refresh, Switch gray, Switch strip,
                                      Doc doc, MainActivity a, Tool t, PdfOptimizeEngine.Preset[] presets) {
        // The generation this run belongs to; any later stop or re-measure makes it stale.
        final int mine = generation.get();
        PdfOptimizeEngine.CompressOptions o = new PdfOptimizeEngine.CompressOptions();
        o.grayscale = gray.isChecked();
        o.stripMetadata = strip.isChecked();
        o.password = doc.password;
        // The scratch folder name carries the generation, so runs never share scratch files.
        File scratch = new File(t.dir, "measure-" + mine);
        List<PdfOptimizeEngine.PresetMeasurement> got = null;
        String failed = null;
        try {
            // The measurement goes through Cq451.measure; inside it Med452r3.stillWanted is told
            // whether this run is still current and the screen open.
            got = Cq451.measure(() -> {
                Med452r3.stillWanted(mine == generation.get() && !t.closed);
                return PdfOptimizeEngine.measurePresets(a, doc.file, o, scratch, null);
            });
        } catch (InterruptedIOException | InterruptedException e) {
            // An interrupt means a stop was asked for, and stopMeasuring already cleaned up, so
            // nothing is shown.
            return;
        } catch (Throwable e) {
            // Any other failure marks every level "could not measure".
            failed = UiText.t("could not measure");
        }
        // Checked again under the lock: either stopMeasuring discarded what was stored, or this
        // run discards its own list here, so no measurement is left behind unowned.
        synchronized (lock) {
            if (mine != generation.get() || t.closed) {
                if (got != null) PdfOptimizeEngine.discard(got);
                return;
            }
            // The previous measurement is discarded before the new one takes its place.
            discard(measured);
            measured[0] = got;
            for (int i = 0; i < presets.length; i++) {
                PdfOptimizeEngine.PresetMeasurement m = got == null ? null : find(got, presets[i]);
                // A level with no result shows the failure text; one that did not shrink shows "no
                // smaller"; otherwise the text gives the new size and the saving, as in "≈ …, 62%
                // smaller".
                if (m == null || m.result == null) sizes[i] = failed != null ? failed : UiText.t("could not measure");
                else if (m.result.outputBytes >= m.result.inputBytes) sizes[i] = UiText.t("no smaller");
                else sizes[i] = UiText.f("≈ %1$s, %2$d%% smaller", PdfOptimizeEngine.human(m.result.outputBytes),
                            m.result.savedPercent());
            }
            // Cleared only if no newer thread has been stored since.
            if (threads[0] == Thread.currentThread()) threads[0] = null;
        }
        // The texts are already in sizes, so the UI thread only redraws the sub lines.
        a.ui.post(refresh[0]);
    }

    /**
     * Returns the first entry whose preset is the same constant; null for a null list or no match.
     */
    static PdfOptimizeEngine.PresetMeasurement find(List<PdfOptimizeEngine.PresetMeasurement> list, PdfOptimizeEngine.Preset p) {
        if (list != null) for (PdfOptimizeEngine.PresetMeasurement m : list) if (m.preset == p) return m;
        return null;
    }

    @SuppressWarnings("unchecked")
    static void runCompress(Tool t, int choice, EditText target, Switch[] switches, AtomicInteger generation,
                            Thread[] threads, Object lock, List[] measured) {
        // Builds the compression options, reuses a measured result when there is one, and shows
        // the preview of the result.
        MainActivity a = t.a;
        Doc d = t.doc;
        PdfOptimizeEngine.CompressOptions o;
        // The last radio is target size.
        if (choice == PRESETS.length) {
            long kb;
            // Text that is not a number counts as 0 KB and so fails the check below.
            try { kb = Long.parseLong(target.getText().toString().trim()); } catch (NumberFormatException e) { kb = 0; }
            // For example, 500 typed gives 512000 bytes; anything below the engine's minimum shows
            // the message and nothing runs.
            if (kb * 1024 < PdfOptimizeEngine.MIN_TARGET_BYTES) { t.status("Type a target size of 5 KB or more"); return; }
            // The target options take the byte target, Keep text sharp and Black and white.
            o = PdfOptimizeEngine.CompressOptions.custom(kb * 1024, switches[2].isChecked(), switches[0].isChecked());
        } else {
            // Level options come from the preset, with the gray switch put on top.
            o = PdfOptimizeEngine.CompressOptions.preset(PRESETS[choice]);
            o.grayscale = switches[0].isChecked();
        }
        t.status("");
        o.stripMetadata = switches[1].isChecked();
        // The password given at load goes along so the engine can open the copy.
        o.password = d.password;
        o.tempDir = t.dir;
        // The measured file of this level is taken as it is, so the size saved is the size shown.
        PdfOptimizeEngine.PresetMeasurement ready = null;
        // Only a level can reuse a measurement. Flipping either switch discards the stored one, so
        // a measurement found here matches the current switches.
        if (choice < PRESETS.length) synchronized (lock) {
            ready = find((List<PdfOptimizeEngine.PresetMeasurement>) measured[0], PRESETS[choice]);
            // A measurement without its scratch file or its result cannot be used, and compression
            // runs normally.
            if (ready != null && (ready.scratch == null || ready.result == null)) ready = null;
        }
        // Copied into a final local for the worker lambda.
        final PdfOptimizeEngine.PresetMeasurement use = ready;
        // Runs through Cq451.work with the source file and the dialog title.
        Cq451.work(a, d.file, "Compressing PDF", p -> {
            File out = t.temp(".pdf");
            // A fresh name is reserved and the file removed, so the output is written new.
            del(out);
            PdfOptimizeEngine.CompressResult r;
            if (use != null) {
                // Committed under the lock, so a stop cannot discard the measurement while its
                // file is being taken.
                synchronized (lock) { r = PdfOptimizeEngine.commitMeasurement(use, d.file, out); }
            } else {
                r = PdfOptimizeEngine.compress(a, d.file, out, o,
                        (done, total, msg) -> p.set(msg, total > 0 ? Math.min(100, done * 100 / total) : -1));
            }
            CompressOut c = new CompressOut();
            // The engine may report a different output file; otherwise the reserved one is used.
            c.file = r.output != null ? r.output : out;
            c.bytes = c.file.length();
            File preview = t.temp(".png");
            // The first page is drawn 720 pixels wide for the preview; if that fails there is no
            // picture and the dialog shows the sizes alone.
            if (!renderToFile(c.file, null, 0, 720, preview)) { del(preview); preview = null; }
            return new Object[]{c, preview, r};
        }, res -> {
            // A screen closed during compression gets no preview; both files are deleted.
            if (t.closed) { del(((CompressOut) res[0]).file); del((File) res[1]); return; }
            compressPreview(a, (File) res[1], d, (CompressOut) res[0], d.base() + "-compressed",
                    d.bytes, (PdfOptimizeEngine.CompressResult) res[2]);
        });
    }

    /** The compressed copy before it is saved: its first page, the sizes before and after, Save or Discard. */
    static void compressPreview(MainActivity a, File preview, Doc d, CompressOut out, String name, long size,
                                PdfOptimizeEngine.CompressResult r) {
        // Shows the result before anything is saved; the compressed file stays in the tool folder
        // until Save or Discard.
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PdfUi.dp(a, 20), PdfUi.dp(a, 8), PdfUi.dp(a, 20), 0);
        if (preview != null) {
            // A preview that cannot be decoded is left out.
            Bitmap bm = BitmapFactory.decodeFile(preview.getPath());
            if (bm != null) {
                ImageView iv = new ImageView(a);
                iv.setAdjustViewBounds(true);
                iv.setImageBitmap(bm);
                iv.setBackgroundColor(Color.WHITE);
                body.addView(iv, new LinearLayout.LayoutParams(-1, PdfUi.dp(a, 220)));
            }
        }
        // For 2,000,000 bytes down to 800,000, saved is 1,200,000 and the line ends "60% smaller";
        // Math.max keeps a zero-byte source from dividing by zero.
        long saved = size - out.bytes;
        String line = PdfUi.size(size) + " → " + PdfUi.size(out.bytes)
                + (saved > 0 ? " · " + UiText.f("%d%% smaller", Math.round(100.0 * saved / Math.max(1, size))) : "");
        TextView sizes = PdfUi.label(a, line, 15, PdfUi.text(a), true);
        sizes.setPadding(0, PdfUi.dp(a, 10), 0, 0);
        body.addView(sizes);
        StringBuilder more = new StringBuilder();
        // A result no smaller than the source is still offered, with this note.
        if (saved <= 0) more.append(UiText.t("This PDF is already about as small as it gets."));
        // Said when the engine turned pages into pictures.
        if (r != null && r.rasterized) more.append(more.length() > 0 ? "\n" : "").append(UiText.t("Pages were turned into pictures; text can no longer be selected."));
        // Pdf450Compress.needsRelock decides from the source password whether this line shows.
        if (Pdf450Compress.needsRelock(d.password)) more.append(more.length() > 0 ? "\n" : "").append(UiText.t("The password stays on the saved copy."));
        if (more.length() > 0) body.addView(PdfUi.label(a, more.toString(), 13, PdfUi.sub(a), false));
        // One listener serves both buttons; it is handed everything saving or discarding needs.
        CompressPreviewListener click = new CompressPreviewListener(a, preview, d, out, name, size);
        AlertDialog dialog = a.ab().setTitle(UiText.t("Compressed copy")).setView(body)
                .setPositiveButton(UiText.t("Save"), click)
                .setNegativeButton(UiText.t("Discard"), click)
                .setCancelable(false).create();
        dialog.show();
    }

    /** Save or Discard of the compressed copy: Save puts the password back when the PDF had one and
     *  saves it to the PDF folder; Discard deletes it. The preview picture goes either way. */
    static void saveOrDiscardCompressed(MainActivity a, File preview, Doc d, CompressOut out, String name, long size,
                                        DialogInterface dialog, int which) {
        // The preview picture is deleted first, whichever button was pressed.
        del(preview);
        // Any button other than Save deletes the compressed copy.
        if (which != DialogInterface.BUTTON_POSITIVE) { del(out.file); return; }
        PdfUi.work(a, "Saving", p -> {
            try {
                // Pdf450Compress.relock gets the copy and the source password before saving.
                Pdf450Compress.relock(a, out, d.password);
                return PdfUi.save(a, out.file, PdfUi.safeName(name, ".pdf"), "application/pdf");
            } finally {
                // The working copy is deleted whether saving worked or failed.
                del(out.file);
            }
        }, s -> PdfUi.doneSheet(a, s, "PDF compressed", PdfUi.size(size) + " → " + PdfUi.size(s.bytes)
                + (out.relocked450 ? "\n" + UiText.t("The password was kept.") : "")));
    }

    // ───────────────────────────── lock / unlock ─────────────────────────────

    /** Lock / Unlock: a PDF without a password gets one (with what others may do with it); a locked
     *  PDF has its password or restrictions removed, given the password. */
    static void password(MainActivity a, Uri uri, boolean locked) {
        // The password prompt on load is off here; whether the PDF is encrypted decides which pane
        // is built.
        screen(a, locked ? "Unlock PDF" : "Lock / Unlock PDF",
                "Add a password to a PDF, or remove it from a copy when you know it.",
                locked ? "Unlock" : "Continue", uri, false, t -> {
                    // An encrypted PDF gets the unlock pane, anything else the lock pane.
                    if (t.doc.info != null && t.doc.info.encrypted) unlockPane(t);
                    else lockPane(t);
                }, t -> {
                    // The main button runs whatever act() last stored in its tag; until then a tap
                    // does nothing.
                    if (t.action.getTag() instanceof Runnable) ((Runnable) t.action.getTag()).run();
                });
    }

    /** Sets what the main button does in this pane, and its label. */
    static void act(Tool t, String label, View.OnClickListener click) {
        // The handler is kept in the button's tag, where the tool's act callback finds it.
        t.action.setTag((Runnable) () -> click.onClick(t.action));
        for (int i = 0; i < t.action.getChildCount(); i++) {
            View v = t.action.getChildAt(i);
            // Every text child except the icon, recognised by its icon typeface, gets the new
            // label, so the glyph is left alone.
            if (v instanceof TextView && !(((TextView) v).getTypeface() == PdfUi.iconFace(t.a))) ((TextView) v).setText(UiText.t(label));
        }
        // Screen readers hear the same label.
        t.action.setContentDescription(UiText.t(label));
    }

    /**
     * Adds the password fields, the permission switches, the key size choice and the optional
     * permissions password, then points the main button at locking.
     */
    static void lockPane(Tool t) {
        MainActivity a = t.a;
        LinearLayout o = t.options;
        o.addView(PdfUi.section(a, "Password"));
        EditText pw = PdfUi.field(a, "Password", "");
        EditText again = PdfUi.field(a, "Type it again", "");
        // Both password fields hide what is typed.
        for (EditText e : new EditText[]{pw, again}) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        o.addView(pw);
        o.addView(again, PdfUi.gap(a, 8));
        TextView note = PdfUi.label(a, "Anyone opening the copy needs this password. It cannot be recovered.", 12.5f, PdfUi.sub(a), false);
        note.setPadding(PdfUi.dp(a, 2), PdfUi.dp(a, 6), 0, 0);
        o.addView(note);
        o.addView(PdfUi.section(a, "Allow with the password"));
        Switch print = PdfUi.toggle(a, o, "Printing", null, true);
        Switch copy = PdfUi.toggle(a, o, "Copying text", null, true);
        Switch edit = PdfUi.toggle(a, o, "Editing pages", "Change, insert or remove pages", false);
        o.addView(PdfUi.section(a, "Encryption"));
        // Starts at 256 to match the first chip, which starts selected.
        int[] bits = {256};
        o.addView(segmented(a, UiText.t(new String[]{"AES-256 (recommended)", "AES-128 (older readers)"}), 0,
                i -> bits[0] = i == 0 ? 256 : 128));
        Switch owner = PdfUi.toggle(a, o, "Separate permissions password", "Needed to change what is allowed", false);
        EditText ownerPw = PdfUi.field(a, "Permissions password", "");
        EditText ownerAgain = PdfUi.field(a, "Type it again", "");
        // The permissions fields are added hidden and show only while their switch is on.
        for (EditText e : new EditText[]{ownerPw, ownerAgain}) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            e.setVisibility(View.GONE);
            o.addView(e, PdfUi.gap(a, 8));
        }
        owner.setOnCheckedChangeListener((b, on) -> {
            ownerPw.setVisibility(on ? View.VISIBLE : View.GONE);
            ownerAgain.setVisibility(on ? View.VISIBLE : View.GONE);
        });
        // The LockPaneListener is given every field and switch along with the Doc.
        act(t, "Lock PDF", new LockPaneListener(pw, again, note, print, copy, edit, bits, owner, ownerPw, ownerAgain, t.doc, a));
    }

    /** Lock PDF: the passwords are checked (typed twice, the permissions one different), then a locked
     *  copy is saved. A permissions password the user did not set is made up and shown once. */
    static void lockPdf(EditText pw, EditText again, TextView note, Switch print, Switch copy, Switch edit,
                        int[] bits, Switch owner, EditText ownerPw, EditText ownerAgain, Doc d,
                        MainActivity a, View clicked) {
        // Checks the entries, builds the lock options, then locks a copy on a worker and saves it.
        String user = pw.getText().toString();
        // Null while the switch is off, so the engine gets no permissions password.
        String perm = owner.isChecked() ? ownerPw.getText().toString() : null;
        // Only the first failing rule is reported; for example "abc" then "abd" gives "The
        // passwords do not match".
        String problem = null;
        if (user.isEmpty()) problem = "Enter a password";
        else if (!user.equals(again.getText().toString())) problem = "The passwords do not match";
        else if (owner.isChecked() && (perm == null || perm.isEmpty())) problem = "Enter the permissions password";
        else if (owner.isChecked() && !perm.equals(ownerAgain.getText().toString())) problem = "The permissions passwords do not match";
        else if (owner.isChecked() && perm.equals(user)) problem = "The permissions password must be different from the password";
        // The problem replaces the note under the fields, in the accent colour, and nothing runs.
        if (problem != null) {
            note.setText(UiText.t(problem));
            note.setTextColor(PdfUi.accent(a));
            return;
        }
        PdfAdvancedEngine.LockOptions o = new PdfAdvancedEngine.LockOptions();
        o.userPassword = user;
        o.ownerPassword = perm;
        // Printing also allows high-quality printing; editing also allows assembling pages.
        o.allowPrint = o.highQualityPrint = print.isChecked();
        o.allowCopy = copy.isChecked();
        o.allowEdit = o.allowAssemble = edit.isChecked();
        // Annotating and filling forms are always allowed.
        o.allowAnnotate = o.allowFillForms = true;
        // Pdf450Compress.keyBits gets the chosen size and both passwords; the done sheet reports
        // the value it returns.
        o.keyBits = Pdf450Compress.keyBits(bits[0], user, perm);
        // The handler holds only the Doc, so the open screen is found through OPEN.
        Tool t = toolOf(a, d);
        Runnable go = () -> PdfUi.work(a, "Locking PDF", p -> {
            // Without an open screen the file goes to a general temp file and plain output
            // settings are used.
            File out = t != null ? t.temp(".pdf") : PdfUi.temp(a, ".pdf");
            PdfAdvancedEngine.Output output = t != null ? output(t, "Locked", p) : new PdfAdvancedEngine.Output();
            // Set in both branches, since the plain settings are not made by output().
            output.replaceExisting = true;
            PdfAdvancedEngine.Result r = PdfAdvancedEngine.lock(a, d.src(), o, out, output);
            return new Object[]{publish(a, r.file, d.base() + "-locked"), r};
        }, res -> {
            PdfAdvancedEngine.Result r = (PdfAdvancedEngine.Result) res[1];
            String extra = UiText.f("Locked with AES-%d", o.keyBits);
            // A permissions password the engine generated is shown here, on the done sheet.
            if (r.generatedOwnerPassword != null)
                extra += "\n" + UiText.t("Permissions password (keep it safe): ") + r.generatedOwnerPassword;
            if (!notes(r).isEmpty()) extra += "\n" + notes(r);
            PdfUi.doneSheet(a, (PdfUi.Saved) res[0], "PDF locked", extra);
        });
        // Only with an open screen is the signed-PDF question asked first.
        if (t != null) confirmSigned(t, go);
        else go.run();
    }

    /** Open tool screens by their Doc, so a handler that holds only the Doc reaches its screen. */
    static final List<Tool> OPEN = new ArrayList<>();

    /**
     * Matches on the same activity and the same Doc object, skipping screens already closing.
     */
    static Tool toolOf(MainActivity a, Doc d) {
        synchronized (OPEN) {
            for (Tool t : OPEN) if (t.a == a && t.doc == d && !t.closed) return t;
        }
        return null;
    }

    /**
     * Each pair is a radio's title and its description, in the order of the unlock modes.
     */
    static final String[][] UNLOCK_MODES = {
            {"I know the password", "Removes the password needed to open it"},
            {"Remove restrictions", "Removes limits on printing, copying or editing; needs the permissions password"}};

    /**
     * Builds one radio and one password field per unlock mode and points the main button at
     * unlocking.
     */
    static void unlockPane(Tool t) {
        MainActivity a = t.a;
        LinearLayout o = t.options;
        // A PDF that opens without a password has only restrictions, so the second mode is chosen
        // first; otherwise the first.
        int[] mode = {t.doc.info != null && !t.doc.info.needsPassword ? 1 : 0};
        Radio[] radios = new Radio[UNLOCK_MODES.length];
        LinearLayout[] panes = new LinearLayout[UNLOCK_MODES.length];
        // One field per mode; the main button reads the field of the mode current when it is
        // tapped.
        EditText[] inputs = new EditText[UNLOCK_MODES.length];
        LinearLayout card = PdfUi.cardBox(a);
        for (int i = 0; i < UNLOCK_MODES.length; i++) {
            radios[i] = new Radio(a, UNLOCK_MODES[i][0], UNLOCK_MODES[i][1]);
            card.addView(radios[i]);
            panes[i] = new LinearLayout(a);
            panes[i].setOrientation(LinearLayout.VERTICAL);
            inputs[i] = PdfUi.field(a, i == 0 ? "Password" : "Permissions password", "");
            inputs[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            panes[i].addView(inputs[i], PdfUi.gap(a, 4));
            card.addView(panes[i]);
        }
        // Each radio's UnlockPaneListener gets the mode holder, the radios, the panes, the fields
        // and the Tool.
        for (Radio r : radios) r.setOnClickListener(new UnlockPaneListener(mode, radios, panes, inputs, t));
        o.addView(card, PdfUi.gap(a, 10));
        // Run once with the current mode's radio, so the start looks as if it had been tapped.
        chooseUnlockMode(mode, radios, panes, inputs, t, radios[mode[0]]);
        // The button reads the password of the mode current when it is tapped.
        act(t, "Unlock PDF", v -> runUnlock(t, inputs[mode[0]].getText().toString()));
    }

    /** A mode of the unlock pane was tapped: it is checked, only its password field shows, and the
     *  message line clears. */
    static void chooseUnlockMode(int[] mode, Radio[] radios, LinearLayout[] panes, EditText[] inputs, Tool t, View clicked) {
        // The mode comes from matching the tapped view; a view that is none of the radios leaves
        // it unchanged.
        for (int i = 0; i < radios.length; i++) if (radios[i] == clicked) mode[0] = i;
        for (int i = 0; i < radios.length; i++) {
            radios[i].check(i == mode[0]);
            panes[i].setVisibility(i == mode[0] ? View.VISIBLE : View.GONE);
        }
        // Focus moves to the shown field, ready for typing.
        inputs[mode[0]].requestFocus();
        t.status("");
    }

    /**
     * Removes the password or the restrictions on a worker and saves the unlocked copy.
     */
    static void runUnlock(Tool t, String pw) {
        MainActivity a = t.a;
        Doc d = t.doc;
        // An empty password passes only when the PDF opens without one, as when removing
        // restrictions from a PDF with only those.
        if (pw.isEmpty() && (d.info == null || d.info.needsPassword)) { t.status("Enter the password"); return; }
        t.status("");
        confirmSigned(t, () -> PdfUi.work(a, "Unlocking PDF", p -> {
            // An empty entry is passed as no password.
            PdfAdvancedEngine.Source src = new PdfAdvancedEngine.Source(d.file, pw.isEmpty() ? null : pw).name(d.name);
            File out = t.temp(".pdf");
            PdfAdvancedEngine.Result r;
            try {
                r = PdfAdvancedEngine.removePassword(a, src, out, output(t, "Unlocked", p));
            } catch (PdfAdvancedEngine.PdfEngineException e) {
                // Both the wrong-password and the password-needed codes become one message the
                // user can act on; other engine errors pass through unchanged.
                if (PdfAdvancedEngine.E_WRONG_PASSWORD.equals(e.code) || PdfAdvancedEngine.E_NEED_PASSWORD.equals(e.code))
                    throw new IOException(UiText.t("Wrong password. Try again."), e);
                throw e;
            }
            return new Object[]{publish(a, r.file, d.base() + "-unlocked"), r};
        }, res -> PdfUi.doneSheet(a, (PdfUi.Saved) res[0], "PDF unlocked", notes((PdfAdvancedEngine.Result) res[1]))));
    }

    // ───────────────────────────── watermark ─────────────────────────────

    static final String[] POSITIONS = {"↖", "↑", "↗", "←", "•", "→", "↙", "↓", "↘"};
    /**
     * Parallel to the colour chips: gray, red, blue, black.
     */
    static final int[] INKS = {0xFF757575, 0xFFE53935, 0xFF1E88E5, 0xFF212121};

    /** Watermark: a text or a picture on every page (or some), straight, diagonal or tiled, at a
     *  place on the page, faint or strong, over or behind the content. */
    static void watermark(MainActivity a, Uri uri) {
        // The engine's Watermark object holds every choice and goes to the engine as it is; its
        // defaults seed the fields.
        PdfAdvancedEngine.Watermark w = new PdfAdvancedEngine.Watermark();
        // Mirrors w.position for placeWatermark.
        int[] place = {w.position};
        EditText text = PdfUi.field(a, "Watermark text", w.text);
        EditText pages = PdfUi.field(a, "Pages (empty: all), e.g. 1-3, 5", "");
        TextView summary = PdfUi.label(a, "", 13, PdfUi.sub(a), false);
        screen(a, "Watermark", "Stamp a text or a picture on the pages of a copy.", "Add watermark", uri, true, t -> {
            LinearLayout o = t.options;
            o.addView(PdfUi.section(a, "Text"));
            o.addView(text);
            TextView picture = PdfUi.label(a, "Use a picture instead", 14, PdfUi.accent(a), true);
            picture.setPadding(PdfUi.dp(a, 4), PdfUi.dp(a, 10), 0, PdfUi.dp(a, 4));
            o.addView(picture);
            // Rebuilds the summary line, for example "Text · Diagonal · 30% strong · behind" for
            // opacity 0.3 behind the page.
            Runnable changed = () -> summary.setText(UiText.t(w.image != null ? "Picture" : "Text") + " · "
                    + UiText.t(new String[]{"Straight", "Diagonal", "Tiled"}[w.layout]) + " · "
                    + UiText.f("%d%% strong", Math.round(w.opacity * 100)) + (w.behind ? " · " + UiText.t("behind") : ""));
            picture.setOnClickListener(v -> {
                // With a picture set, the same link removes it, deletes its copy and turns the
                // text field back on.
                if (w.image != null) {
                    del(w.image);
                    w.image = null;
                    picture.setText(UiText.t("Use a picture instead"));
                    text.setEnabled(true);
                    changed.run();
                    return;
                }
                // Only PNG, JPEG and WebP can be picked; an empty pick or a closed screen does
                // nothing.
                PdfUi.pick(a, "image/png,image/jpeg,image/webp", false, uris -> {
                    if (uris.isEmpty() || t.closed) return;
                    PdfUi.work(a, "Opening picture", p -> {
                        // The picture is copied into the tool folder, so closing the screen
                        // deletes it.
                        File f = t.temp(".img");
                        PdfInput.copy(a.getContentResolver().openInputStream(uris.get(0)), f);
                        // A copy larger than the engine's limit is deleted and reported.
                        if (f.length() > PdfAdvancedEngine.MAX_IMAGE_BYTES) { del(f); throw new IOException(UiText.t("Pictures up to 20 MB")); }
                        return f;
                    }, f -> {
                        // A picture replaces the text; the text field is disabled while one is
                        // set.
                        w.image = f;
                        picture.setText(UiText.t("Use text instead"));
                        text.setEnabled(false);
                        changed.run();
                    });
                });
            });
            o.addView(PdfUi.section(a, "Layout"));
            // The layout index chooses one of the three names in the summary.
            o.addView(segmented(a, UiText.t(new String[]{"Straight", "Diagonal", "Tiled"}), w.layout, i -> { w.layout = i; changed.run(); }));
            o.addView(PdfUi.section(a, "Place on the page"));
            LinearLayout grid = new LinearLayout(a);
            grid.setOrientation(LinearLayout.VERTICAL);
            View[] cells = new View[POSITIONS.length];
            // Cell r * 3 + c matches POSITIONS: row 2, column 0 is index 6, the bottom-left arrow.
            for (int r = 0; r < 3; r++) {
                LinearLayout row = PdfUi.row(a);
                for (int c = 0; c < 3; c++) {
                    int i = r * 3 + c;
                    TextView cell = PdfUi.label(a, POSITIONS[i], 18, PdfUi.text(a), true);
                    cell.setGravity(Gravity.CENTER);
                    cells[i] = cell;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, PdfUi.dp(a, 44), 1f);
                    lp.setMargins(PdfUi.dp(a, 3), PdfUi.dp(a, 3), PdfUi.dp(a, 3), PdfUi.dp(a, 3));
                    row.addView(cell, lp);
                }
                grid.addView(row);
            }
            // Each cell's WatermarkClickListener is given its index with the cells and the summary
            // update.
            for (int i = 0; i < cells.length; i++) cells[i].setOnClickListener(new WatermarkClickListener(w, place, i, cells, a, changed));
            o.addView(grid);
            // Highlights the cell for the starting position.
            placeWatermark(w, place, place[0], cells, a, changed, cells[place[0]]);
            o.addView(PdfUi.section(a, "Colour"));
            // The first chip starts selected, but w.color changes only when a chip is tapped.
            o.addView(segmented(a, UiText.t(new String[]{"Gray", "Red", "Blue", "Black"}), 0, i -> { w.color = INKS[i]; changed.run(); }));
            o.addView(PdfUi.section(a, "Strength"));
            SeekBar strength = new SeekBar(a);
            // The bar runs 0 to 95 and is read as 5% to 100% strength, so a watermark can never be
            // fully invisible.
            strength.setMax(95);
            // Set from the current opacity: 0.3 becomes 30 - 5 = 25.
            strength.setProgress(Math.round(w.opacity * 100) - 5);
            strength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Progress 25 gives (25 + 5) / 100 = 0.3.
                @Override public void onProgressChanged(SeekBar s, int v, boolean user) { w.opacity = (v + 5) / 100f; changed.run(); }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
            o.addView(strength);
            Switch behind = PdfUi.toggle(a, o, "Behind the content", "Text and pictures of the page stay on top", false);
            behind.setOnCheckedChangeListener((b, on) -> { w.behind = on; changed.run(); });
            o.addView(pages, PdfUi.gap(a, 8));
            o.addView(summary, PdfUi.gap(a, 10));
            changed.run();
        }, t -> {
            // Text is needed only when no picture is set.
            if (w.image == null) {
                String s = text.getText().toString().trim();
                if (s.isEmpty()) { t.status("Type the watermark text"); return; }
                w.text = s;
            }
            // Null pages means every page.
            w.pages = pagesOrNull(pages);
            t.status("");
            confirmSigned(t, () -> PdfUi.work(a, "Adding watermark", p -> {
                File out = t.temp(".pdf");
                PdfAdvancedEngine.Result r = PdfAdvancedEngine.watermark(a, t.doc.src(), w, out, output(t, "Watermarked", p));
                return new Object[]{publish(a, r.file, t.doc.base() + "-watermark"), r};
            }, res -> PdfUi.doneSheet(a, (PdfUi.Saved) res[0], "Watermark added", notes((PdfAdvancedEngine.Result) res[1]))));
        });
    }

    /** A place of the 3 × 3 grid was tapped: the watermark goes there and only that cell shows chosen. */
    static void placeWatermark(PdfAdvancedEngine.Watermark w, int[] place, int value, View[] cells, MainActivity a,
                               Runnable changed, View clicked) {
        // Stores the tapped place, highlights its cell and refreshes the summary.
        place[0] = value;
        w.position = value;
        for (int i = 0; i < cells.length; i++) {
            boolean on = i == value;
            // The chosen cell is filled in the accent colour with no border; the others get a card
            // fill and a thin line.
            cells[i].setBackground(PdfUi.round(on ? PdfUi.accent(a) : PdfUi.card(a), PdfUi.dp(a, 10),
                    PdfUi.line(a), on ? 0 : Math.max(1, PdfUi.dp(a, 1))));
            if (cells[i] instanceof TextView) ((TextView) cells[i]).setTextColor(on ? Color.WHITE : PdfUi.text(a));
            cells[i].setSelected(on);
        }
        // The summary callback is optional.
        if (changed != null) changed.run();
    }

    // ───────────────────────────── page numbers ─────────────────────────────

    static final String[] NUMBER_STYLES = {"1", "Page 1", "Page 1 of 9", "1 / 9", "- 1 -", "i", "I"};
    /**
     * Parallel to NUMBER_PLACE_TEXT: the place chip at index i selects NUMBER_PLACES[i].
     */
    static final int[] NUMBER_PLACES = {PdfAdvancedEngine.POS_BOTTOM_CENTER, PdfAdvancedEngine.POS_BOTTOM_RIGHT,
            PdfAdvancedEngine.POS_BOTTOM_LEFT, PdfAdvancedEngine.POS_TOP_CENTER, PdfAdvancedEngine.POS_TOP_RIGHT,
            PdfAdvancedEngine.POS_TOP_LEFT};
    static final String[] NUMBER_PLACE_TEXT = {"Bottom centre", "Bottom right", "Bottom left", "Top centre", "Top right", "Top left"};

    /** Page numbers: a style, a place, the first number, and whether the first page is skipped. */
    static void pageNumbers(MainActivity a, Uri uri) {
        // The engine's PageNumbers object collects the choices as chips are tapped.
        PdfAdvancedEngine.PageNumbers n = new PdfAdvancedEngine.PageNumbers();
        EditText start = numberField(a, "First number", "1");
        EditText pages = PdfUi.field(a, "Pages (empty: all), e.g. 2-", "");
        Switch[] skip = new Switch[1];
        screen(a, "Page numbers", "Number the pages of a copy.", "Add page numbers", uri, true, t -> {
            LinearLayout o = t.options;
            o.addView(PdfUi.section(a, "Style"));
            // The style is stored as its index into NUMBER_STYLES.
            o.addView(segmented(a, NUMBER_STYLES, 0, i -> n.style = i));
            o.addView(PdfUi.section(a, "Place"));
            o.addView(segmented(a, UiText.t(NUMBER_PLACE_TEXT), 0, i -> n.position = NUMBER_PLACES[i]));
            o.addView(PdfUi.section(a, "Size"));
            // Small, Medium and Large give sizes 8, 10 and 14; Medium starts selected.
            o.addView(segmented(a, UiText.t(new String[]{"Small", "Medium", "Large"}), 1, i -> n.fontSize = new float[]{8f, 10f, 14f}[i]));
            o.addView(start, PdfUi.gap(a, 10));
            o.addView(pages, PdfUi.gap(a, 8));
            skip[0] = PdfUi.toggle(a, o, "Skip the first page", "For a cover page", false);
        }, t -> {
            // A negative number becomes 0; text that is not a number shows a message and nothing
            // runs.
            try { n.startAt = Math.max(0, Integer.parseInt(start.getText().toString().trim())); }
            catch (NumberFormatException e) { t.status("Type the first number"); return; }
            // The switch exists only once the options are built; until then the first page is not
            // skipped.
            n.skipFirstPage = skip[0] != null && skip[0].isChecked();
            n.pages = pagesOrNull(pages);
            t.status("");
            confirmSigned(t, () -> PdfUi.work(a, "Adding page numbers", p -> {
                File out = t.temp(".pdf");
                PdfAdvancedEngine.Result r = PdfAdvancedEngine.pageNumbers(a, t.doc.src(), n, out, output(t, "Numbered", p));
                return new Object[]{publish(a, r.file, t.doc.base() + "-numbered"), r};
            }, res -> PdfUi.doneSheet(a, (PdfUi.Saved) res[0], "Page numbers added", notes((PdfAdvancedEngine.Result) res[1]))));
        });
    }

    // ───────────────────────────── PDF to images / text ─────────────────────────────

    /** PDF to images: chosen pages as PNG or JPG pictures at a chosen sharpness, in colour or gray. */
    static void toImage(MainActivity a, Uri uri) {
        // Format 0 is PNG; 150 dpi matches the second sharpness chip, which starts selected.
        int[] format = {0};
        int[] dpi = {150};
        EditText pages = PdfUi.field(a, "Pages (empty: all), e.g. 1-3", "");
        Switch[] gray = new Switch[1];
        screen(a, "PDF to images", "Save pages of a PDF as pictures.", "Make images", uri, true, t -> {
            LinearLayout o = t.options;
            o.addView(PdfUi.section(a, "Format"));
            o.addView(segmented(a, new String[]{"PNG", "JPG"}, 0, i -> format[0] = i));
            o.addView(PdfUi.section(a, "Sharpness"));
            o.addView(segmented(a, UiText.t(new String[]{"Screen (72 dpi)", "Normal (150 dpi)", "Print (300 dpi)"}), 1,
                    i -> dpi[0] = new int[]{72, 150, 300}[i]));
            o.addView(pages, PdfUi.gap(a, 10));
            gray[0] = PdfUi.toggle(a, o, "Black and white", null, false);
        }, t -> {
            Doc d = t.doc;
            String spec = pagesOrNull(pages);
            t.status("");
            PdfUi.work(a, "Making images", p -> {
                // The page count is read with the password, so locked PDFs count correctly.
                int count = PdfOptimizeEngine.pageCount(a, d.file, d.password);
                int[] wanted;
                // A bad page spec becomes a translated message the user sees.
                try { wanted = PdfOptimizeEngine.parsePageRange(spec, count); }
                catch (IllegalArgumentException e) { throw new IOException(UiText.t(e.getMessage()), e); }
                // More pages than the engine's export limit are refused before any image is made.
                if (wanted.length > PdfOptimizeEngine.MAX_EXPORT_PAGES)
                    throw new IOException(UiText.f("Up to %d pages at once", PdfOptimizeEngine.MAX_EXPORT_PAGES));
                // A unique name is reserved and removed so the engine can make a new folder there.
                File folder = t.temp(".images");
                del(folder);
                PdfOptimizeEngine.ImageFormat f = format[0] == 0 ? PdfOptimizeEngine.ImageFormat.PNG : PdfOptimizeEngine.ImageFormat.JPG;
                // The gray switch is read on the worker; the engine stops at its time budget and
                // reports that in the result.
                PdfOptimizeEngine.ImageExportResult r = PdfOptimizeEngine.pdfToImages(a, d.file, d.password, wanted, f, dpi[0], 90,
                        gray[0] != null && gray[0].isChecked(), folder, d.base(), PdfOptimizeEngine.DEFAULT_TIME_BUDGET_MS,
                        (done, total, msg) -> p.set(msg, total > 0 ? Math.min(100, done * 100 / total) : -1));
                List<PdfUi.Saved> saved = new ArrayList<>();
                String mime = f == PdfOptimizeEngine.ImageFormat.PNG ? "image/png" : "image/jpeg";
                // Each image is saved with its own name and deleted from the folder right after.
                for (File img : r.files) {
                    p.check();
                    saved.add(PdfUi.save(a, img, img.getName(), mime));
                    del(img);
                }
                wipe(folder);
                // No images at all counts as a failure.
                if (saved.isEmpty()) throw new IOException(UiText.t("No image could be made"));
                return new Object[]{saved, r};
            }, res -> {
                @SuppressWarnings("unchecked") List<PdfUi.Saved> saved = (List<PdfUi.Saved>) res[0];
                PdfOptimizeEngine.ImageExportResult r = (PdfOptimizeEngine.ImageExportResult) res[1];
                String extra = saved.size() == 1 ? UiText.t("1 image") : UiText.f("%d images", saved.size());
                // A timed-out export still saves the pages made so far, and the sheet says so.
                if (r.timedOut) extra += "\n" + UiText.t("It took too long; the first pages were saved.");
                PdfUi.doneSheet(a, saved.get(0), "Images saved", extra);
            });
        });
    }

    /** PDF to text: the text of chosen pages as a .txt file, with copy and share; a PDF of scanned
     *  pages with little text is offered OCR. */
    static void toText(MainActivity a, Uri uri) {
        // Made outside ready so typed pages survive loading another PDF.
        EditText pages = PdfUi.field(a, "Pages (empty: all), e.g. 1-3", "");
        screen(a, "PDF to text", "Take the text out of a PDF.", "Get text", uri, true, t -> {
            t.options.addView(pages, PdfUi.gap(a, 10));
        }, t -> {
            Doc d = t.doc;
            String spec = pagesOrNull(pages);
            // 1 to 0 is the default for no pages typed, and a last page of 0 goes to the engine as
            // it is.
            int first = 1, last = 0;
            if (spec != null) {
                int count = d.info != null && d.info.pages > 0 ? d.info.pages : 0;
                // Spaces are removed and the text split at "-", keeping a trailing empty part:
                // "2-5" gives 2 to 5, "3" gives 3 to 3, and "4-" gives 4 with last 0, the value
                // used when nothing is typed.
                String[] ends = spec.replace(" ", "").split("-", -1);
                try {
                    first = Integer.parseInt(ends[0]);
                    last = ends.length == 1 ? first : ends[1].isEmpty() ? 0 : Integer.parseInt(ends[1]);
                } catch (NumberFormatException e) { t.status("Type one page or a range, e.g. 2-5"); return; }
                // With a known count of 10, "8-12" shows "This PDF has 10 pages"; an unknown count
                // only checks that the first page is 1 or more and the range is not backwards.
                if (first < 1 || (count > 0 && (first > count || last > count)) || (last > 0 && last < first)) {
                    t.status(count > 0 ? UiText.f("This PDF has %d pages", count) : "Check the page numbers");
                    return;
                }
            }
            t.status("");
            final int from = first, to = last;
            PdfUi.work(a, "Reading text", p -> {
                // The engine puts the separator, with the page number in place of %d, between
                // pages and stops at its time budget.
                PdfOptimizeEngine.TextResult r = PdfOptimizeEngine.pdfToText(a, d.file, d.password, from, to, 0,
                        "\n\n--- %d ---\n\n", PdfOptimizeEngine.DEFAULT_TIME_BUDGET_MS,
                        (done, total, msg) -> p.set(msg, total > 0 ? Math.min(100, done * 100 / total) : -1));
                PdfUi.Saved saved = null;
                // Blank text saves no file, and the result sheet then offers OCR.
                if (!r.text.trim().isEmpty()) {
                    File folder = t.temp(".text");
                    del(folder);
                    // The text file is written into a folder reserved in the tool folder, saved,
                    // and the folder removed.
                    File txt = PdfOptimizeEngine.writeText(r.text, folder, d.base());
                    saved = PdfUi.save(a, txt, txt.getName(), "text/plain");
                    wipe(folder);
                }
                return new Object[]{saved, r};
            }, res -> textResult(t, (PdfUi.Saved) res[0], (PdfOptimizeEngine.TextResult) res[1]));
        });
    }

    /**
     * No text, or text the engine marks as likely scanned, first offers OCR; otherwise the saved
     * file is shown at once.
     */
    static void textResult(Tool t, PdfUi.Saved saved, PdfOptimizeEngine.TextResult r) {
        MainActivity a = t.a;
        if (saved == null || r.likelyScanned) {
            a.ab().setTitle(UiText.t(saved == null ? "No text found" : "Little text found"))
                    .setMessage(UiText.t("These pages look scanned, so their text is in pictures. Read them with OCR?"))
                    .setPositiveButton(UiText.t("Read with OCR"), (d, w) -> ocr(t))
                    .setNegativeButton(UiText.t(saved == null ? "Close" : "Keep the text"), (d, w) -> {
                        // Keep the text goes on to the normal sheet; Close with no text just
                        // closes.
                        if (saved != null) textDone(a, saved, r);
                    }).show();
            return;
        }
        textDone(a, saved, r);
    }

    /**
     * Shows the saved file's name and character count, noting when the text was cut at the size
     * limit.
     */
    static void textDone(MainActivity a, PdfUi.Saved saved, PdfOptimizeEngine.TextResult r) {
        String extra = UiText.f("%d characters", r.charCount) + (r.truncated ? "\n" + UiText.t("Cut at the size limit.") : "");
        a.ab().setTitle(UiText.t("Text saved")).setMessage(saved.name + "\n" + extra)
                .setPositiveButton(UiText.t("Copy"), (d, w) -> {
                    android.content.ClipboardManager cm = (android.content.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        // At most 200,000 characters go to the clipboard; the saved file holds all
                        // of the text.
                        String text = r.text.length() > 200_000 ? r.text.substring(0, 200_000) : r.text;
                        cm.setPrimaryClip(android.content.ClipData.newPlainText(saved.name, text));
                        PdfUi.toast(a, "Copied");
                    }
                })
                .setNeutralButton(UiText.t("Share"), (d, w) -> PdfUi.shareUri(a, saved.uri, "text/plain"))
                .setNegativeButton(UiText.t("Done"), null).show();
    }

    /** OCR of the PDF's pages, on a private copy that the OCR screen deletes when done. */
    static void ocr(Tool t) {
        // Starts OCR on a copy of the loaded PDF.
        MainActivity a = t.a;
        // Refused while the private world is active or the current tab is incognito.
        if (a.privateWorldActive || (!a.tabs.isEmpty() && a.tab().incognito)) {
            PdfUi.toast(a, "Return to Normal Mode to use OCR");
            return;
        }
        // Pdf451.ocrCopy prepares a copy on the worker, which a.ocr().pdfFile then opens with true
        // as its second argument.
        PdfUi.work(a, "Preparing OCR", p -> Pdf451.ocrCopy(a, t.doc), copy -> a.ocr().pdfFile(copy, true));
    }

    // ───────────────────────────── images to PDF ─────────────────────────────

    /** Images to PDF: picked pictures, one a page in the order picked, at their own size or on A4. */
    static void imagesToPdf(MainActivity a) {
        // Builds its own Tool with a list of picture URIs; the pictures are not copied until the
        // PDF is made.
        Tool t = new Tool(a, "Images to PDF");
        List<Uri> images = new ArrayList<>();
        // 0 fits each page to its picture, 1 uses A4, matching the chips.
        int[] size = {0};
        t.page.body.addView(PdfUi.label(a, "Each picture becomes a page, in the order shown.", 13.5f, PdfUi.sub(a), false));
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        t.page.body.addView(list, PdfUi.gap(a, 10));
        t.page.body.addView(PdfUi.section(a, "Page size"));
        t.page.body.addView(segmented(a, UiText.t(new String[]{"Fit each picture", "A4"}), 0, i -> size[0] = i));
        Runnable[] draw = new Runnable[1];
        Runnable add = () -> PdfUi.pick(a, "image/*", true, uris -> {
            // At most 200 pictures are kept; content URIs refused by safeDocumentUri are left out
            // without a message.
            for (Uri u : uris) if (images.size() < 200 && (!"content".equalsIgnoreCase(u.getScheme()) || a.safeDocumentUri(u))) images.add(u);
            draw[0].run();
        });
        draw[0] = () -> {
            list.removeAllViews();
            for (int i = 0; i < images.size(); i++) {
                final int at = i;
                TextView remove = PdfUi.icon(a, "close", 20, PdfUi.sub(a));
                remove.setContentDescription(UiText.t("Remove"));
                // Removes by the index captured at the last redraw, which the redraw keeps in
                // step.
                remove.setOnClickListener(v -> { images.remove(at); draw[0].run(); });
                list.addView(PdfUi.listRow(a, "image", (at + 1) + ". " + PdfUi.nameOf(a, images.get(at)), null, remove, null));
            }
            TextView more = PdfUi.label(a, images.isEmpty() ? "+ Choose pictures" : "+ Add more pictures", 15, PdfUi.accent(a), true);
            more.setPadding(PdfUi.dp(a, 8), PdfUi.dp(a, 14), PdfUi.dp(a, 8), PdfUi.dp(a, 14));
            more.setOnClickListener(v -> add.run());
            list.addView(more);
            // The button is enabled once there is at least one picture.
            t.enable(!images.isEmpty());
        };
        t.action = PdfUi.button(a, "picture_as_pdf", "Make PDF", true, v -> {
            // With no pictures yet the button opens the picker instead.
            if (images.isEmpty()) { add.run(); return; }
            // A copy of the list goes to the worker, so later edits do not change the run.
            List<Uri> order = new ArrayList<>(images);
            PdfUi.work(a, "Making PDF", p -> {
                File out = t.temp(".pdf");
                int pages = buildImagesPdf(a, order, size[0] == 1, out, p);
                // The name uses the current time as yyyyMMdd-HHmm, formatted with Locale.US so the
                // digits are always ASCII.
                return new Object[]{publish(a, out, "Images-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
                        .format(new java.util.Date())), pages};
            }, res -> PdfUi.doneSheet(a, (PdfUi.Saved) res[0], "PDF made",
                    ((Integer) res[1]) == 1 ? UiText.t("1 page") : UiText.f("%d pages", (Integer) res[1])));
        });
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, PdfUi.dp(a, 52));
        bp.setMargins(PdfUi.dp(a, 16), PdfUi.dp(a, 8), PdfUi.dp(a, 16), PdfUi.dp(a, 16));
        t.page.bottom.addView(t.action, bp);
        draw[0].run();
        // The picker opens as soon as the screen appears.
        add.run();
    }

    /** Worker thread: one page a picture; a picture that cannot be read is left out. Returns the page count. */
    static int buildImagesPdf(MainActivity a, List<Uri> images, boolean a4, File out, PdfUi.Progress p) throws IOException {
        // PdfAdvancedEngine.init is called before PDFBox is used.
        PdfAdvancedEngine.init(a);
        try (PDDocument doc = new PDDocument(MemoryUsageSetting.setupTempFileOnly())) {
            // Counts only the pages actually added.
            int n = 0;
            for (int i = 0; i < images.size(); i++) {
                p.check();
                // Progress for picture 3 of 8 is 2 * 100 / 8 = 25.
                p.set(UiText.f("Picture %1$d of %2$d", i + 1, images.size()), i * 100 / images.size());
                // A picture that cannot be read is skipped.
                Bitmap bm = decodeSampled(a, images.get(i), 2000);
                if (bm == null) continue;
                try {
                    // Every picture is stored as JPEG at quality 0.88, even a PNG.
                    PDImageXObject img = JPEGFactory.createFromImage(doc, bm, 0.88f);
                    // The page size treats the pixels as 150 per inch: 2400 × 1800 pixels become
                    // 1152 × 864 points.
                    float w = bm.getWidth() * 72f / 150f, h = bm.getHeight() * 72f / 150f;
                    // On A4 a wider-than-tall picture turns the page to landscape by swapping the
                    // A4 sides.
                    PDRectangle box = a4 ? (w > h ? new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()) : PDRectangle.A4)
                            : new PDRectangle(w, h);
                    PDPage page = new PDPage(box);
                    doc.addPage(page);
                    float margin = a4 ? 24f : 0f;
                    // The picture is scaled to fit inside 24-point margins on A4 and centred; for
                    // 1152 × 864 on landscape A4 the scale is about min(793.9 / 1152, 547.3 / 864)
                    // ≈ 0.633. Fit mode has no margin, so the scale is 1.
                    float scale = Math.min((box.getWidth() - 2 * margin) / w, (box.getHeight() - 2 * margin) / h);
                    float dw = w * scale, dh = h * scale;
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        cs.drawImage(img, (box.getWidth() - dw) / 2f, (box.getHeight() - dh) / 2f, dw, dh);
                    }
                    n++;
                } finally {
                    // Each bitmap is recycled as soon as its page is drawn, so only one decoded
                    // picture is held at a time.
                    bm.recycle();
                }
            }
            // No page at all is an error rather than an empty PDF.
            if (n == 0) throw new IOException(UiText.t("None of the pictures could be read"));
            doc.getDocumentInformation().setProducer("Rabex PDF Tool");
            try (OutputStream o = new FileOutputStream(out)) { doc.save(o); }
            return n;
        }
    }

    /** A picture decoded about width pixels wide or wider (power-of-two sampling), upright as its
     *  camera data says; null when it cannot be read. */
    static Bitmap decodeSampled(MainActivity a, Uri u, int width) {
        // Reads the stream three times: the picture's size, then the sampled picture, then its
        // EXIF orientation.
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = a.getContentResolver().openInputStream(u)) { BitmapFactory.decodeStream(in, null, bounds); }
            // A stream that is not a picture reports no size and gives null.
            if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
            int sample = 1;
            // The sample doubles while half-size would still be at least width wide, or while the
            // pixel count is over PdfInput.MAX_PIXELS; 8000 wide with width 2000 stops at sample
            // 4, giving 2000 pixels.
            while (bounds.outWidth / (sample * 2) >= width
                    || (long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > PdfInput.MAX_PIXELS) sample *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap bm;
            try (InputStream in = a.getContentResolver().openInputStream(u)) { bm = BitmapFactory.decodeStream(in, null, o); }
            if (bm == null) return null;
            int turn = 0;
            // The orientation tag is read separately; if it cannot be read the picture is used as
            // decoded.
            try (InputStream in = a.getContentResolver().openInputStream(u)) {
                int or = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three turning orientations are used; mirrored ones are treated as
                // upright.
                turn = or == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : or == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : or == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (Throwable ignored) {}
            if (turn == 0) return bm;
            Matrix m = new Matrix();
            m.postRotate(turn);
            // A rotated copy is made; the original is recycled unless createBitmap returned it.
            Bitmap upright = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            if (upright != bm) bm.recycle();
            return upright;
        } catch (Throwable e) {
            return null;
        }
    }

    // ───────────────────────────── sharing long text ─────────────────────────────

    /** Shares a long text as a .txt file named after the subject. */
    static void shareText(MainActivity a, String text, String subject) throws IOException {
        // Writes the text into the cache folder and hands the file to PdfUi.share.
        File dir = new File(a.getCacheDir(), "shared-text");
        dir.mkdirs();
        // Named after the subject, so sharing the same subject again overwrites the earlier file.
        File f = new File(dir, PdfUi.safeName(subject, ".txt"));
        // Written as UTF-8; null text gives an empty file.
        try (OutputStream o = new FileOutputStream(f)) { o.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)); }
        PdfUi.share(a, f, "text/plain", subject);
    }

    // ───────────────────────────── signatures ─────────────────────────────

    /** Where the Sign tool keeps the signatures made in it. */
    static File signatureDir(Context c) {
        // Kept under the app's files folder rather than its cache, so signatures stay between
        // uses.
        File d = new File(c.getFilesDir(), "signatures");
        d.mkdirs();
        return d;
    }

    /** The signatures made in the Sign tool, newest first. */
    static List<File> savedSignatures(Context c) {
        // Only PNG files count as signatures.
        File[] files = signatureDir(c).listFiles((dir, name) -> name.endsWith(".png"));
        List<File> out = new ArrayList<>();
        if (files == null) return out;
        // Newest first by last change time.
        Arrays.sort(files, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        out.addAll(Arrays.asList(files));
        return out;
    }

    /**
     * Parallel to the Black, Blue and Red chips.
     */
    static final int[] SIGN_INKS = {0xFF111111, 0xFF1A3FA8, 0xFFC62828};

    /** Create a signature: drawn with a finger or typed, in black, blue or red; Use hands the
     *  signature (trimmed to its ink) to done, or null when nothing was made. */
    static void createSignature(MainActivity a, Consumer<Bitmap> done) {
        // These holders are shared with SignPad and the preview update: the pad bitmap, the ink
        // colour, whether anything is drawn, and the finished signature.
        Bitmap[] pad = new Bitmap[1];
        int[] ink = {SIGN_INKS[0]};
        boolean[] inked = {false};
        Bitmap[] result = new Bitmap[1];
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PdfUi.dp(a, 16), PdfUi.dp(a, 6), PdfUi.dp(a, 16), 0);
        ImageView preview = new ImageView(a);
        preview.setAdjustViewBounds(true);
        preview.setVisibility(View.INVISIBLE);
        // The CreateSignatureRunnable gets the pad, ink, inked flag, result holder and preview to
        // refresh.
        Runnable update = new CreateSignatureRunnable(pad, ink, inked, a, result, preview);
        SignPad sheet = new SignPad(a, pad, inked, update);
        sheet.setBackground(PdfUi.round(Color.WHITE, PdfUi.dp(a, 12), PdfUi.line(a), Math.max(1, PdfUi.dp(a, 1))));
        EditText typed = PdfUi.field(a, "Or type your name", "");
        typed.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Each change of the name field redraws the pad through Med452r3.sigText.
            @Override public void afterTextChanged(Editable s) { sheet.type(Med452r3.sigText(s.toString())); }
        });
        // Changing the ink only recolours the preview; the pad itself always draws in black.
        body.addView(segmented(a, UiText.t(new String[]{"Black", "Blue", "Red"}), 0, i -> { ink[0] = SIGN_INKS[i]; update.run(); }));
        body.addView(sheet, new LinearLayout.LayoutParams(-1, PdfUi.dp(a, 180)));
        body.addView(typed, PdfUi.gap(a, 8));
        TextView clear = PdfUi.label(a, "Clear", 14, PdfUi.accent(a), true);
        clear.setPadding(PdfUi.dp(a, 4), PdfUi.dp(a, 10), PdfUi.dp(a, 4), PdfUi.dp(a, 4));
        // Clears both the typed name and the drawing.
        clear.setOnClickListener(v -> { typed.setText(""); sheet.clear(); });
        body.addView(clear);
        body.addView(preview, new LinearLayout.LayoutParams(-1, PdfUi.dp(a, 56)));
        a.ab().setTitle(UiText.t("Create signature")).setView(body)
                .setPositiveButton(UiText.t("Use"), (d, w) -> done.accept(result[0]))
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** The signature from the pad: the inked part only, in the chosen ink, shown in the preview; none
     *  while the pad is empty. */
    static void updateSignaturePreview(Bitmap[] pad, int[] ink, boolean[] inked, MainActivity a, Bitmap[] result,
                                       ImageView preview) {
        // No pad bitmap, or nothing marked as drawn, means no signature.
        Rect box = pad[0] == null || !inked[0] ? null : inkBounds(pad[0]);
        if (box == null) {
            result[0] = null;
            preview.setImageDrawable(null);
            preview.setVisibility(View.INVISIBLE);
            return;
        }
        // A margin of at least 2 pixels around the ink keeps the strokes' rounded ends from being
        // cut.
        int m = Math.max(2, PdfUi.dp(a, 4));
        Bitmap out = Bitmap.createBitmap(box.width() + 2 * m, box.height() + 2 * m, Bitmap.Config.ARGB_8888);
        Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps each pad pixel's alpha and replaces its colour with the ink, so black
        // strokes come out blue or red with their smooth edges.
        tint.setColorFilter(new PorterDuffColorFilter(ink[0], PorterDuff.Mode.SRC_IN));
        // Copies only the inked box; a box 300 × 80 with an 8-pixel margin becomes a 316 × 96
        // picture.
        new Canvas(out).drawBitmap(pad[0], box, new Rect(m, m, m + box.width(), m + box.height()), tint);
        result[0] = out;
        preview.setImageBitmap(out);
        preview.setVisibility(View.VISIBLE);
    }

    /** The smallest box holding every drawn pixel, or null for an empty pad. */
    static Rect inkBounds(Bitmap b) {
        // Scans the pad one row at a time into a single row buffer, so no full copy of the pixels
        // is made.
        int w = b.getWidth(), h = b.getHeight();
        int[] row = new int[w];
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            b.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // Pixels with alpha under 24 are treated as empty, so faint edge shading does not
                // widen the box.
                if ((row[x] >>> 24) < 24) continue;
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                // Rows are scanned top to bottom, so the last inked row seen is the bottom.
                bottom = y;
            }
        }
        // right and bottom are made exclusive as Rect expects; ink only at (5, 7) gives Rect(5, 7,
        // 6, 8).
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }

    /** The drawing pad: strokes (or typed text) in black on a transparent sheet, kept in pad[0]. */
    static final class SignPad extends View {
        /**
         * Shared with createSignature, which reads the bitmap.
         */
        final Bitmap[] pad;
        /**
         * Set by a stroke or a typed name, cleared by clear() or an empty name.
         */
        final boolean[] inked;
        /**
         * Runs after each change so the preview follows.
         */
        final Runnable changed;
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Path path = new android.graphics.Path();
        Canvas canvas;
        /**
         * The previous touch point, which the smoothing uses as the control point.
         */
        float lastX, lastY;

        SignPad(Context c, Bitmap[] pad, boolean[] inked, Runnable changed) {
            super(c);
            this.pad = pad;
            this.inked = inked;
            this.changed = changed;
            pen.setColor(Color.BLACK);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(PdfUi.dp(c, 3));
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * A new bitmap at the new size with the old one drawn in at the top left, so strokes
         * survive a resize and are cut off if it shrinks.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            if (w < 1 || h < 1) return;
            Bitmap old = pad[0];
            pad[0] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(pad[0]);
            if (old != null) canvas.drawBitmap(old, 0, 0, null);
        }

        /** The sheet is made at the view's size, or at a default size before the first layout. */
        void ensure() {
            // Touch or typing can come before the first layout; a 320 × 180 dp sheet is made then,
            // and is replaced by onSizeChanged once the view is laid out.
            if (canvas != null) return;
            int w = getWidth() > 0 ? getWidth() : PdfUi.dp(getContext(), 320);
            int h = getHeight() > 0 ? getHeight() : PdfUi.dp(getContext(), 180);
            pad[0] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(pad[0]);
        }

        @Override protected void onDraw(Canvas c) {
            if (pad[0] != null) c.drawBitmap(pad[0], 0, 0, null);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            ensure();
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                // The parent is asked not to take the touch so a scroll container does not steal
                // the stroke; a point is drawn so a single tap leaves a dot.
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    path.reset();
                    path.moveTo(x, y);
                    canvas.drawPoint(x, y, pen);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move draws a curve from the last midpoint through the previous touch to
                    // the new midpoint, which smooths the line; the path then restarts there so no
                    // segment is drawn twice.
                    path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                    canvas.drawPath(path, pen);
                    path.reset();
                    path.moveTo((x + lastX) / 2f, (y + lastY) / 2f);
                    break;
                // The stroke is finished to the finger's last position, and only now is the pad
                // marked drawn and the preview updated.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    path.lineTo(x, y);
                    canvas.drawPath(path, pen);
                    path.reset();
                    inked[0] = true;
                    changed.run();
                    break;
                // Other actions, such as extra fingers, are consumed without moving the last
                // point.
                default:
                    return true;
            }
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }

        /** Writes the name in a handwriting face across the pad, replacing what was there. */
        void type(String name) {
            // Typing replaces any drawing; an empty name leaves the pad clear and marked as empty.
            ensure();
            pad[0].eraseColor(Color.TRANSPARENT);
            inked[0] = name != null && !name.isEmpty();
            if (inked[0]) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.BLACK);
                // A cursive italic face gives a handwritten look.
                p.setTypeface(Typeface.create("cursive", Typeface.ITALIC));
                int w = pad[0].getWidth(), h = pad[0].getHeight();
                // The text starts at 42% of the pad height.
                float size = h * 0.42f;
                p.setTextSize(size);
                float width = p.measureText(name);
                // Text wider than 92% of the pad is scaled down: at width 500 and a measured 600,
                // the size is multiplied by 460 / 600.
                if (width > w * 0.92f) { size *= w * 0.92f / width; p.setTextSize(size); width = p.measureText(name); }
                // Centred across the pad, with the baseline a third of the text size below the
                // middle.
                canvas.drawText(name, (w - width) / 2f, h / 2f + size / 3f, p);
            }
            invalidate();
            changed.run();
        }

        /**
         * Erases the sheet and marks it empty; the preview update then clears the signature.
         */
        void clear() {
            if (pad[0] != null) pad[0].eraseColor(Color.TRANSPARENT);
            inked[0] = false;
            invalidate();
            changed.run();
        }
    }

    /** Saves a made signature into the Sign tool's folder. */
    static File keepSignature(Context c, Bitmap bm) throws IOException {
        // Named by the current time in milliseconds.
        File f = new File(signatureDir(c), "sig_" + System.currentTimeMillis() + ".png");
        try (OutputStream o = new FileOutputStream(f)) {
            // A failed PNG encode is turned into an IOException rather than leaving an empty file
            // to be listed later.
            if (!bm.compress(Bitmap.CompressFormat.PNG, 100, o)) throw new IOException("PNG");
        }
        return f;
    }

    // ───────────────────────────── sign ─────────────────────────────

    /** A page with the signature on it: drag the signature to move it, drag its corner to size it.
     *  The box is kept as fractions of the page as shown (left, top, width, height). */
    static final class PlaceView extends View {
        /**
         * The page drawn under the signature; replacing it recycles the old one.
         */
        Bitmap page;
        Bitmap sig;
        /**
         * Starts near the lower right of the page, in fractions of its width and height.
         */
        final RectF box = new RectF(0.55f, 0.78f, 0.9f, 0.88f);
        final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Where the page sits on screen, worked out in every onDraw; touch handling turns finger
         * moves into fractions of it.
         */
        final RectF shown = new RectF();
        /**
         * Set when a finger comes down and cleared by any action other than a move.
         */
        int drag; // 0 none, 1 move, 2 size
        float lastX, lastY;

        PlaceView(Context c) {
            super(c);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(PdfUi.dp(c, 1.5f));
            frame.setColor(PdfUi.RED);
            frame.setPathEffect(new DashPathEffect(new float[]{PdfUi.dp(c, 6), PdfUi.dp(c, 4)}, 0));
            handle.setColor(PdfUi.RED);
            setBackgroundColor(0xFFE8E3E1);
        }

        /**
         * Recycles the previous page bitmap unless it is the same one, then refits the box to the
         * new page's shape.
         */
        void page(Bitmap b) {
            Bitmap old = page;
            page = b;
            if (old != null && old != b) old.recycle();
            fitSignature();
            invalidate();
        }

        /**
         * The signature bitmap is not recycled here; the box refits to its shape.
         */
        void signature(Bitmap b) {
            sig = b;
            fitSignature();
            invalidate();
        }

        /** Keeps the signature's shape: the box height follows its width. */
        void fitSignature() {
            // Does nothing until both a page and a signature are set.
            if (sig == null || page == null) return;
            float pageAspect = page.getWidth() / (float) page.getHeight();
            // The height fraction that keeps the signature's shape on this page: page 1000 × 1414
            // (aspect 0.707), box width 0.35 and a 400 × 100 signature give 0.35 × 0.707 × 0.25 ≈
            // 0.062.
            float h = box.width() * pageAspect * sig.getHeight() / sig.getWidth();
            box.bottom = Math.min(1f, box.top + h);
            // When the box would run past the bottom, it is moved up so it ends at the bottom
            // edge.
            if (box.bottom - box.top < h) { box.top = Math.max(0f, 1f - h); box.bottom = Math.min(1f, box.top + h); }
        }

        @Override protected void onDraw(Canvas c) {
            if (page == null) return;
            // The page is scaled to fit the view and centred.
            float s = Math.min(getWidth() / (float) page.getWidth(), getHeight() / (float) page.getHeight());
            float w = page.getWidth() * s, h = page.getHeight() * s;
            shown.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
            c.drawBitmap(page, null, shown, null);
            if (sig == null) return;
            RectF r = onScreen();
            c.drawBitmap(sig, null, r, null);
            c.drawRect(r, frame);
            // The red dot at the lower right is the size handle.
            c.drawCircle(r.right, r.bottom, PdfUi.dp(getContext(), 7), handle);
        }

        RectF onScreen() {
            return new RectF(shown.left + box.left * shown.width(), shown.top + box.top * shown.height(),
                    shown.left + box.right * shown.width(), shown.top + box.bottom * shown.height());
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Touches are ignored until a page and a signature are present and the page has been
            // drawn once.
            if (sig == null || page == null || shown.width() <= 0) return false;
            float x = e.getX(), y = e.getY();
            RectF r = onScreen();
            float grab = PdfUi.dp(getContext(), 24);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The size handle wins when the finger lands within 24 dp of the corner, even
                    // inside the box; a touch outside both starts no drag.
                    if (Math.abs(x - r.right) < grab && Math.abs(y - r.bottom) < grab) drag = 2;
                    else if (r.contains(x, y)) drag = 1;
                    else drag = 0;
                    // Only a real drag stops the parent from scrolling.
                    if (drag != 0) getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Finger movement turned into fractions of the shown page.
                    float dx = (x - lastX) / shown.width(), dy = (y - lastY) / shown.height();
                    if (drag == 1) {
                        // The move is clamped so the box stays inside the page.
                        box.offset(Math.max(-box.left, Math.min(1f - box.right, dx)), Math.max(-box.top, Math.min(1f - box.bottom, dy)));
                    } else if (drag == 2) {
                        // Width is held between 0.08 of the page and the right edge, and the
                        // height then follows the signature's shape.
                        box.right = Math.max(box.left + 0.08f, Math.min(1f, box.right + dx));
                        fitSignature();
                    }
                    invalidate();
                    break;
                default:
                    drag = 0;
            }
            lastX = x;
            lastY = y;
            // Down is always accepted so the moves that follow reach this view; later events are
            // kept only while dragging.
            return drag != 0 || e.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
    }

    /** Sign: pick or create a signature, place it on a page, and save a signed copy (on one page, or
     *  at the same place on every page). */
    static void sign(MainActivity a, Uri uri) {
        // The current page index, the chosen signature file and bitmap, and the every-page switch
        // live outside ready, so a signature stays chosen when another PDF is picked.
        int[] pageAt = {0};
        File[] chosen = new File[1];
        Bitmap[] sigBitmap = new Bitmap[1];
        Switch[] everyPage = new Switch[1];
        TextView pageLabel = PdfUi.label(a, "", 13, PdfUi.sub(a), true);
        pageLabel.setGravity(Gravity.CENTER);
        screen(a, "Sign PDF", "Put your signature on a copy of the PDF.", "Sign", uri, true, t -> {
            LinearLayout o = t.options;
            PlaceView place = new PlaceView(a);
            // Without a known count, one page is assumed.
            int count = t.doc.info != null && t.doc.info.pages > 0 ? t.doc.info.pages : 1;
            o.addView(PdfUi.section(a, "Signature"));
            LinearLayout strip = PdfUi.row(a);
            HorizontalScrollView scroll = new HorizontalScrollView(a);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(strip);
            o.addView(scroll);
            ImageView current = new ImageView(a);
            current.setAdjustViewBounds(true);
            Runnable[] fill = new Runnable[1];
            fill[0] = () -> {
                strip.removeAllViews();
                // The saved signatures are listed through PdfReaderExtras.savedSignatures.
                for (File f : PdfReaderExtras.savedSignatures(a)) {
                    ImageView iv = new ImageView(a);
                    // The chosen signature gets a thicker red outline.
                    iv.setBackground(PdfUi.round(Color.WHITE, PdfUi.dp(a, 10), f.equals(chosen[0]) ? PdfUi.RED : PdfUi.line(a),
                            Math.max(1, PdfUi.dp(a, f.equals(chosen[0]) ? 2 : 1))));
                    iv.setPadding(PdfUi.dp(a, 6), PdfUi.dp(a, 6), PdfUi.dp(a, 6), PdfUi.dp(a, 6));
                    iv.setContentDescription(UiText.t("Saved signature"));
                    // Pdf450Sig.load gets the file and the thumbnail view with a holder of its
                    // own.
                    Pdf450Sig.load(a, f, iv, new Bitmap[1], null);
                    iv.setOnClickListener(v -> {
                        chosen[0] = f;
                        // Tapping a thumbnail loads it into current and sigBitmap, then puts it on
                        // the page and redraws the strip.
                        Pdf450Sig.load(a, f, current, sigBitmap, () -> { place.signature(sigBitmap[0]); fill[0].run(); });
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(PdfUi.dp(a, 110), PdfUi.dp(a, 56));
                    lp.rightMargin = PdfUi.dp(a, 8);
                    strip.addView(iv, lp);
                }
                TextView make = PdfUi.label(a, "+ New", 14, PdfUi.accent(a), true);
                make.setGravity(Gravity.CENTER);
                make.setBackground(PdfUi.round(PdfUi.soft(a), PdfUi.dp(a, 10), 0, 0));
                // A new signature is saved to the signatures folder, chosen, placed and shown in
                // the strip; a null from the dialog does nothing.
                make.setOnClickListener(v -> createSignature(a, bm -> {
                    if (bm == null) return;
                    try {
                        chosen[0] = keepSignature(a, bm);
                        sigBitmap[0] = bm;
                        place.signature(bm);
                        fill[0].run();
                    } catch (IOException e) {
                        PdfUi.toast(a, "Could not keep the signature");
                    }
                }));
                strip.addView(make, new LinearLayout.LayoutParams(PdfUi.dp(a, 90), PdfUi.dp(a, 56)));
            };
            fill[0].run();
            o.addView(PdfUi.section(a, "Place it"));
            o.addView(PdfUi.label(a, "Drag the signature; drag its red corner to size it.", 12.5f, PdfUi.sub(a), false));
            o.addView(place, new LinearLayout.LayoutParams(-1, PdfUi.dp(a, 420)));
            LinearLayout nav = PdfUi.row(a);
            LinearLayout prev = PdfUi.button(a, null, "Previous", false, null);
            LinearLayout next = PdfUi.button(a, null, "Next", false, null);
            // Each arrow runs a SignRunnable with a step of -1 or 1.
            prev.setOnClickListener(v -> new SignRunnable(pageLabel, pageAt, -1, t, count, a, place).run());
            next.setOnClickListener(v -> new SignRunnable(pageLabel, pageAt, 1, t, count, a, place).run());
            nav.addView(prev, new LinearLayout.LayoutParams(0, PdfUi.dp(a, 44), 1f));
            // The label is reused across loads, so it leaves its old row first.
            if (pageLabel.getParent() instanceof ViewGroup) ((ViewGroup) pageLabel.getParent()).removeView(pageLabel);
            nav.addView(pageLabel, new LinearLayout.LayoutParams(0, -2, 1.2f));
            nav.addView(next, new LinearLayout.LayoutParams(0, PdfUi.dp(a, 44), 1f));
            o.addView(nav, PdfUi.gap(a, 8));
            everyPage[0] = PdfUi.toggle(a, o, "Same place on every page", null, false);
            // A signature chosen before another PDF was picked is put on the new page.
            if (sigBitmap[0] != null) place.signature(sigBitmap[0]);
            pageAt[0] = 0;
            // A step of 0 from page 0 shows "Page 1 of n" and draws the first page.
            moveSignPage(pageLabel, pageAt, 0, t, count, a, place);
            // The place view is kept in the body's tag so the action below finds the one built by
            // the latest load.
            t.page.body.setTag(place);
        }, t -> {
            PlaceView place = (PlaceView) t.page.body.getTag();
            if (place == null || sigBitmap[0] == null) { t.status("Choose or create a signature first"); return; }
            t.status("");
            // Copies of the box and page are taken now, so moving the signature while the copy is
            // made does not change it.
            RectF box = new RectF(place.box);
            Bitmap sig = sigBitmap[0];
            boolean all = everyPage[0] != null && everyPage[0].isChecked();
            int on = pageAt[0];
            confirmSigned(t, () -> PdfUi.work(a, "Signing PDF", p -> {
                File out = t.temp(".pdf");
                // -1 asks for every page; otherwise only the page shown.
                stampSignature(a, t.doc, sig, box, all ? -1 : on, out);
                return publish(a, out, t.doc.base() + "-signed");
            }, saved -> PdfUi.doneSheet(a, saved, "PDF signed",
                    t.doc.password != null ? UiText.t("The source was password-protected; this copy has no password.") : null)));
        });
    }

    /** Page arrows of the Sign screen: the page moves by step within the PDF, its number shows and the
     *  page is drawn under the signature. */
    static void moveSignPage(TextView label, int[] pageAt, int step, Tool t, int count, MainActivity a, PlaceView place) {
        // A step leading off either end is ignored.
        int to = pageAt[0] + step;
        if (to < 0 || to >= count) return;
        pageAt[0] = to;
        label.setText(UiText.f("Page %1$d of %2$d", to + 1, count));
        // Pages are drawn at the screen width, held between 320 and 1080 pixels.
        int width = Math.max(320, Math.min(1080, a.getResources().getDisplayMetrics().widthPixels));
        Doc d = t.doc;
        PdfUi.POOL.execute(() -> {
            Bitmap b = render(a, t, d, to, width);
            a.ui.post(() -> {
                // A page that arrives after the user moved on, or after the screen closed, is
                // recycled and not shown.
                if (t.closed || pageAt[0] != to) { if (b != null) b.recycle(); return; }
                if (b == null) { PdfUi.toast(a, "This page can't be shown"); return; }
                place.page(b);
            });
        });
    }

    /** A page drawn width pixels wide; a PDF with a password is drawn from an unlocked copy kept in
     *  the screen's folder. Worker thread; null when it fails. */
    static Bitmap render(MainActivity a, Tool t, Doc d, int index, int width) {
        // Renders the working copy directly unless the PDF has a password.
        File file = d.file;
        if (d.password != null) {
            // Locking on the Tool lets only one render make the unlocked copy when two pages load
            // at once.
            synchronized (t) {
                // One unlocked copy per screen, inside the tool folder, reused for every page.
                File view = new File(t.dir, d.file.getName() + ".view.pdf");
                if (!view.isFile()) {
                    try {
                        PdfAdvancedEngine.ViewCopy copy = PdfAdvancedEngine.openOnce(a, d.src(), openOnceDir(a));
                        // A temporary copy from the engine is moved into place, or copied and
                        // deleted when the move fails; a copy the engine keeps is copied.
                        if (copy.temporary) { if (!copy.file.renameTo(view)) { PdfInput.copy(new java.io.FileInputStream(copy.file), view); del(copy.file); } }
                        else PdfInput.copy(new java.io.FileInputStream(copy.file), view);
                    } catch (Throwable e) {
                        // A PDF that cannot be unlocked gives no page.
                        return null;
                    }
                }
                file = view;
            }
        }
        return renderPage(file, index, width);
    }

    /**
     * Returns null for a page index out of range or any failure.
     */
    static Bitmap renderPage(File file, int index, int width) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(fd)) {
            if (index < 0 || index >= r.getPageCount()) return null;
            try (PdfRenderer.Page pg = r.openPage(index)) {
                // PdfInput.raster gives the bitmap size for the page at this width.
                int[] size = PdfInput.raster(pg.getWidth(), pg.getHeight(), width);
                Bitmap b = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                // Filled white first, so blank parts of the page do not come out transparent.
                b.eraseColor(Color.WHITE);
                pg.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return b;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /** Draws a page into a PNG file; false when it cannot. Worker thread. */
    static boolean renderToFile(File pdf, String password, int index, int width, File png) {
        // Renders the working file as it is and writes it as PNG.
        Bitmap b = renderPage(pdf, index, width);
        if (b == null) return false;
        try (OutputStream o = new FileOutputStream(png)) {
            return b.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (IOException e) {
            return false;
        } finally {
            // The bitmap is recycled once written, whatever happened.
            b.recycle();
        }
    }

    /**
     * Worker thread: draws the signature into the box (fractions of the page as shown, from its top
     * left) on one page, or every page when page is -1, upright however the page is turned, and saves
     * the copy without a password.
     */
    static void stampSignature(MainActivity a, Doc d, Bitmap sig, RectF box, int page, File out) throws IOException {
        // Stamps with PDFBox and saves a copy; the working copy itself is only read.
        PdfAdvancedEngine.init(a);
        // An empty string is passed when there is no password.
        try (PDDocument doc = PDDocument.load(d.file, d.password == null ? "" : d.password, MemoryUsageSetting.setupTempFileOnly())) {
            // Stored lossless, so the signature keeps its transparent background.
            PDImageXObject img = LosslessFactory.createFromImage(doc, sig);
            int count = doc.getNumberOfPages();
            for (int i = 0; i < count; i++) {
                if (page >= 0 && i != page) continue;
                PDPage p = doc.getPage(i);
                PDRectangle crop = p.getCropBox();
                // Rotation is brought into 0 to 359, so -90 is treated as 270.
                int turn = ((p.getRotation() % 360) + 360) % 360;
                boolean side = turn == 90 || turn == 270;
                // A page turned sideways is shown with its width and height swapped, and the box
                // fractions are taken of the page as shown.
                float w = side ? crop.getHeight() : crop.getWidth(), h = side ? crop.getWidth() : crop.getHeight();
                // The box in points from the shown page's top left.
                float x0 = box.left * w, y0 = box.top * h, x1 = box.right * w, y1 = box.bottom * h;
                // Three corners are mapped into page space: lower left as origin, lower right and
                // upper left. The image's unit square is stretched along those two edges, so the
                // signature sits upright as shown at any rotation.
                float[] origin = toUser(turn, crop, x0, y1), right = toUser(turn, crop, x1, y1), up = toUser(turn, crop, x0, y0);
                // With no rotation on a 612 × 792 crop from 0,0 and box 0.5, 0.8, 0.9, 0.9, the
                // origin is (306, 79.2), the width 244.8 and the height 79.2.
                com.tom_roush.pdfbox.util.Matrix m = new com.tom_roush.pdfbox.util.Matrix(
                        right[0] - origin[0], right[1] - origin[1], up[0] - origin[0], up[1] - origin[1], origin[0], origin[1]);
                // Appended after the page's own content, compressed, with the graphics state reset
                // so the page's drawing settings do not change where the image lands.
                try (PDPageContentStream cs = new PDPageContentStream(doc, p, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    cs.drawImage(img, m);
                }
            }
            // The copy is saved without encryption.
            if (doc.isEncrypted()) doc.setAllSecurityToBeRemoved(true);
            doc.getDocumentInformation().setModificationDate(java.util.Calendar.getInstance());
            try (OutputStream o = new FileOutputStream(out)) { doc.save(o); }
        } catch (com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
            throw new IOException(UiText.t("Wrong password. Try again."), e);
        }
    }

    /** A point of the page as shown (points from its top left) in the page's own space, for a page
     *  turned by turn degrees. */
    static float[] toUser(int turn, PDRectangle crop, float dx, float dy) {
        // Maps a point given from the top left of the page as shown to PDF user space, whose y
        // axis points up. With no rotation y is flipped; at 180 on a 612-point-wide crop, (100,
        // 50) becomes (512, 50).
        float cw = crop.getWidth(), ch = crop.getHeight(), ux, uy;
        if (turn == 90) { ux = dy; uy = dx; }
        else if (turn == 180) { ux = cw - dx; uy = dy; }
        else if (turn == 270) { ux = cw - dy; uy = ch - dx; }
        else { ux = dx; uy = ch - dy; }
        // The crop box's lower left corner is added, so pages whose crop does not start at 0,0
        // line up too.
        return new float[]{crop.getLowerLeftX() + ux, crop.getLowerLeftY() + uy};
    }
}
