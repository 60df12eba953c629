/*
 * Shows a read-only storage report in a dialog. A background thread lists files through MediaStore
 * and sums the app's internal and external cache folders, then posts a summary and the file list
 * to the UI thread. rows and notes are filled by that thread, and fill() reads them only after
 * ready is set on the UI thread. Closing the dialog clears alive and cancels the
 * CancellationSignal; normal() then fails and the scan throws and stops. The other rows open other
 * screens.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

final class StorageCenter {
    /**
     * A size of -1 means unknown. time is date_modified in seconds, with 0 meaning unavailable.
     */
    static final class Row {
        String name; String kind; long size; long time;
        Row(String n, String k, long s, long t) { name = n; kind = k; size = s; time = t; }
    }

    final MainActivity a;
    /**
     * There is one signal per instance and it is never replaced. Once dismissed, alive stays false
     * and this instance cannot show again.
     */
    CancellationSignal cancel = new CancellationSignal();
    final ArrayList<Row> rows = new ArrayList<>();
    final ArrayList<String> notes = new ArrayList<>();
    volatile boolean ready;
    volatile boolean alive = true;
    StorageCenter(MainActivity a) { this.a = a; }

    /**
     * This gate closes the report in private or incognito use, behind the lock, while paused, or
     * with no tabs. Every step of the scan rechecks it.
     */
    boolean normal() { return alive && !a.motionPaused && !a.lockShowing && !a.privateWorldActive
        && !a.tabs.isEmpty() && !a.tab().incognito; }

    void show() {
        if (!normal()) return;
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Storage Center", b);
        TextView status = a.tv("Reading visible storage...", 13, a.cText());
        b.addView(status);
        LinearLayout list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL);
        b.addView(list);
        b.addView(a.mrow("Largest visible files", "The 100 biggest files. Nothing is deleted.", () -> fill(list, false)));
        b.addView(a.mrow("Oldest visible files", "Sorted by the date each file last changed", () -> fill(list, true)));
        b.addView(a.mrow("Media duplicates / storage", "Find duplicate videos in the Media Player", () -> { d.dismiss(); a.showVideos(); }));
        b.addView(a.mrow("Offline files", "Completed downloads, saved pages and Read later", () -> OfflineCenter.show(a)));
        b.addView(a.mrow("Download manager", "Downloads in progress and saved work", () -> { d.dismiss(); a.showHub(0); }));
        b.addView(a.mrow("Per-site data", "Data each website keeps. Clearing it signs you out.", () -> { d.dismiss(); SiteStorageSheet.show(a, a.t8().hosts(), null); }));
        b.addView(a.mrow("Rabex Vault", "Opens after your PIN. Not counted here.", () -> { d.dismiss(); a.t19().openVault(); }));
        b.addView(a.mrow("Old storage settings", "Delete files you pick. Nothing is deleted automatically.", () -> { d.dismiss(); a.tl().storageLegacy(); }));
        d.setOnDismissListener(x -> { a.pageStack.remove(d); alive = false; cancel.cancel(); });
        d.show();
        new Thread(() -> {
            try {
                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Videos", null, null);
                query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Audio", null, null);
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Images", null, null);
                query(MediaStore.Files.getContentUri("external"), "PDFs",
                    "mime_type=?", new String[]{"application/pdf"});
                if (Build.VERSION.SDK_INT >= 29) query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    "Downloads", null, null);
                // A one-element array serves as a counter shared across the whole recursive walk
                // of each folder.
                long internal = bytes(a.getCacheDir(), 0, new int[]{0});
                long external = bytes(a.getExternalCacheDir(), 0, new int[]{0});
                String summary = Vd450.storageText(
                    rows, DataCycle.add(internal, external), notes);
                a.ui.post(() -> {
                    // This is rechecked on the UI thread because the dialog may have closed during
                    // the scan.
                    if (!normal()) return;
                    ready = true;
                    status.setText(UiText.t(summary));
                    fill(list, false);
                });
            } catch (Exception e) {
                // Any failure, including cancellation, lands here. ready stays false, so fill()
                // then only shows the "still scanning" toast.
                a.ui.post(() -> { if (normal()) status.setText(UiText.t("Storage scan stopped; nothing changed")); });
            }
        }, "storage-inspection").start();
    }

    /**
     * A SecurityException becomes a note and the scan goes on to the next kind. Other exceptions
     * propagate and stop the whole scan.
     */
    void query(Uri uri, String kind, String where, String[] args) throws Exception {
        if (!normal()) throw new IOException();
        try (Cursor cursor = a.getContentResolver().query(uri,
                new String[]{"_display_name", "_size", "date_modified"},
                where, args, "_size DESC", cancel)) {
            // A null cursor becomes a note, and the scan continues.
            if (cursor == null) { notes.add(kind + ": not available on this phone"); return; }
            for (int visited = 0; cursor.moveToNext(); visited++) {
                if (!normal()) throw new IOException();
                if (visited >= 10_000) { notes.add(kind + ": only the first 10000 files counted"); break; }
                rows.add(new Row(cursor.getString(0) == null ? "Unnamed file" : cursor.getString(0),
                    kind, cursor.isNull(1) ? -1 : cursor.getLong(1),
                    cursor.isNull(2) ? 0 : cursor.getLong(2)));
            }
        } catch (SecurityException denied) { notes.add(kind + ": needs permission to count"); }
    }

    long bytes(File item, int depth, int[] visited) throws IOException {
        if (!normal()) throw new IOException();
        // The walk stops below depth 8 and after 10,000 entries per top folder. Short-circuiting
        // counts only existing entries within that depth.
        if (item == null || !item.exists() || depth > 8 || visited[0]++ >= 10_000) return 0;
        if (depth == 0) item = item.getCanonicalFile();
        // The root is resolved first, so a root reached through a link is still measured. Below
        // it, an entry whose canonical and absolute paths differ, such as a symbolic link, counts
        // 0 and is not followed.
        if (!item.getCanonicalPath().equals(item.getAbsolutePath())) return 0;
        if (item.isFile()) return item.length();
        long total = 0; File[] children = item.listFiles();
        if (children != null) for (File child : children) total = DataCycle.add(total, bytes(child, depth + 1, visited));
        return total;
    }

    void fill(LinearLayout list, boolean oldestFirst) {
        if (!normal()) return;
        if (!ready) { RabexToast.show(a, "Still scanning. Try again in a moment.", Toast.LENGTH_SHORT); return; }
        ArrayList<Row> copy = new ArrayList<>(rows);
        // Oldest-first maps time 0 to Long.MAX_VALUE, so files without a date sort last. Otherwise
        // rows sort largest first.
        Collections.sort(copy, oldestFirst
            ? (x, y) -> Long.compare(x.time == 0 ? Long.MAX_VALUE : x.time,
                y.time == 0 ? Long.MAX_VALUE : y.time)
            : (x, y) -> Long.compare(y.size, x.size));
        list.removeAllViews();
        int shown = 0;
        for (Row r : copy) {
            // At most 100 rows are drawn, and names are cut at 160 characters.
            if (shown++ >= 100) break;
            String name = r.name.length() > 160 ? r.name.substring(0, 160) + "..." : r.name;
            list.addView(a.tv(name + "\n" + UiText.t(r.kind) + " | " + (r.size < 0
                ? UiText.t("Unknown size") : DlEngine.size(r.size)) + UiText.t(" | modified ") + (r.time <= 0
                ? UiText.t("Unavailable")
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(r.time * 1000))),
                12, a.cText()));
        }
    }
}
