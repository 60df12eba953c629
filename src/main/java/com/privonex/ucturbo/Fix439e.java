/*
 * Helpers for dialog back handling and file copying. keys installs a key listener and, on API 33+,
 * a back callback that calls back, which sends the listener a synthetic back-key down and up pair
 * and falls back to the dialog's own back handling only when neither event is consumed. copyNew
 * streams one file into another and, on failure, calls dropShort so that an incomplete output is
 * not left behind.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Dialog, history and PDF reliability helpers. */
final class Fix439e {
    static final boolean DIALOG_BACK_KEYS = true,
            HISTORY_CLEAR_INDEX = true,
            PDF_SAVE_PARTIAL = true;

    private Fix439e() {}

    /** Sets the dialog key listener and, on API 33+, routes back through it. Back defers to the
     *  default dismissal only when the listener handles neither phase of the back event. */
    static void keys(Dialog dialog, DialogInterface.OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
        // With a null listener, only the key listener is cleared and no back callback is
        // registered.
        if (listener == null || Build.VERSION.SDK_INT < 33) return;
        try {
            // Registration failures are swallowed, so the dialog then relies on key events alone.
            dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> back(dialog, listener));
        } catch (Throwable ignored) {}
    }

    static void back(Dialog dialog, DialogInterface.OnKeyListener listener) {
        // Both synthetic events share one timestamp.
        long now = SystemClock.uptimeMillis();
        boolean down = false, used = false;
        try {
            down = listener.onKey(dialog, KeyEvent.KEYCODE_BACK,
                    new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            used = listener.onKey(dialog, KeyEvent.KEYCODE_BACK,
                    new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        } catch (RuntimeException ignored) {}
        // A listener exception keeps the flags already set. Example: down returns true and up
        // throws, so no default dismissal happens.
        if (defaultBack(down, used)) {
            try { dialog.onBackPressed(); } catch (Throwable ignored) {}
        }
    }

    static boolean defaultBack(boolean handledDown, boolean handledUp) {
        return !(handledDown || handledUp);
    }

    /** Copies source to output; on failure a short output is removed. */
    static void copyNew(File source, File output) throws IOException {
        try (InputStream input = new FileInputStream(source);
             OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException | RuntimeException error) {
            // Compares against the source length, so an output that already holds every byte is
            // kept.
            dropShort(output, source.length());
            throw error;
        }
    }

    static boolean dropShort(File partial, long expected) {
        // Returns false when the path is not a regular file or is already at least the expected
        // length.
        if (partial == null || !partial.isFile() || partial.length() >= expected) return false;
        return partial.delete();
    }
}
