/*
 * Builds a card listing each download section under Download/Rabex Browser with an icon, a label
 * and a file count, and puts it into a column wrapped in a ScrollView. wrap calls ensure to create
 * the section folders on a background thread, then section to build the views. section starts a
 * second thread that runs count for every section and posts the numbers back into the count views.
 * where supplies the MediaStore selection used both for counting on API 29+ and for the file list
 * opened when a cell is tapped.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

/** Card listing the Download/Rabex Browser sections with their file counts. */
final class Folder451 {
    /** Display labels and icon names, indexed like {@link Store451#SECTIONS}. */
    static final String[] LABELS = {"APK", "Video", "Audio", "Documents", "Other"};
    /**
     * label and icon look up these arrays by an id's position in Store451.SECTIONS, so both must
     * keep the same length and order as SECTIONS.
     */
    static final String[] ICONS = {"apps", "play", "music", "doc", "file"};

    static final String TITLE = "Rabex Browser folder";
    static final String SUB = "Download/Rabex Browser - every section, even when empty";
    static final String PHOTOS = "Photos and screenshots stay in Pictures/Rabex Browser";

    static final String L_APK = "APK";
    static final String L_VIDEO = "Video";
    static final String L_AUDIO = "Audio";
    static final String L_DOCS = "Documents";
    static final String L_OTHER = "Other";

    private Folder451() {}

    /** Display label for a section id. */
    static String label(String id) {
        for (int i = 0; i < Store451.SECTIONS.length; i++) {
            if (Store451.SECTIONS[i].equals(id)) return LABELS[i];
        }
        // An id not found in SECTIONS is shown as Other.
        return L_OTHER;
    }

    static String icon(String id) {
        for (int i = 0; i < Store451.SECTIONS.length; i++) {
            if (Store451.SECTIONS[i].equals(id)) return ICONS[i];
        }
        // An unknown id gets the generic file icon, the same icon the last section uses.
        return "file";
    }

    /**
     * The {@code WHERE} clause that selects this section's files under
     * {@code Download/Rabex Browser/}. Single quotes in the folder name are doubled
     * to keep the literal closed.
     */
    static String where(int sdk, String id) {
        // Doubling quotes turns a folder name such as Bob's into Bob''s, so the SQL string literal
        // stays closed.
        String name = Store451.known(id).replace("'", "''");
        // RELATIVE_PATH holds the path from the volume root with a trailing slash, so it can be
        // matched from its start. The older DATA column holds an absolute path, so a leading % is
        // needed. In both forms the trailing /% also matches files in nested subfolders.
        if (sdk >= 29) {
            return MediaStore.MediaColumns.RELATIVE_PATH
                    + " LIKE 'Download/Rabex Browser/" + name + "/%'";
        }
        return MediaStore.MediaColumns.DATA
                + " LIKE '%/Download/Rabex Browser/" + name + "/%'";
    }

    /** Folders may be made on API 30+, or below API 29 with the legacy write grant. */
    static boolean mayMakeFolders(int sdk, boolean legacyWriteGranted) {
        // R is API 30 and Q is API 29, so API 29 always yields false. For example, sdk 28 with the
        // grant gives true, and sdk 29 with the grant gives false.
        return sdk >= Build.VERSION_CODES.R
                || (sdk < Build.VERSION_CODES.Q && legacyWriteGranted);
    }

    static void hi(java.util.Map<String, String> m) {
        // The entries are keyed by the English strings used above, and putIfAbsent keeps any value
        // already in m.
        m.putIfAbsent(TITLE, "Rabex Browser फ़ोल्डर");
        m.putIfAbsent(SUB, "डाउनलोड/Rabex Browser - हर सेक्शन, खाली हो तब भी");
        m.putIfAbsent(PHOTOS, "फ़ोटो और स्क्रीनशॉट पिक्चर्स/Rabex Browser में ही रहते हैं");
        m.putIfAbsent(L_APK, "एपीके");
        m.putIfAbsent(L_VIDEO, "वीडियो");
        m.putIfAbsent(L_AUDIO, "ऑडियो");
        m.putIfAbsent(L_DOCS, "दस्तावेज़");
        m.putIfAbsent(L_OTHER, "अन्य");
        m.putIfAbsent("APK Downloads", "एपीके डाउनलोड");
        m.putIfAbsent("Video Downloads", "वीडियो डाउनलोड");
        m.putIfAbsent("Audio Downloads", "ऑडियो डाउनलोड");
        m.putIfAbsent("Documents-PDF", "दस्तावेज़-पीडीएफ़");
        m.putIfAbsent("Other Downloads", "अन्य डाउनलोड");
    }

    /** Create the section folders once, off the UI thread. */
    private static volatile boolean made;

    static void ensure(final Context ctx) {
        if (made || ctx == null) return;
        made = true;
        // The application context is used so the background thread does not hold on to an
        // activity.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Thread(() -> {
            try {
                boolean legacyOk = app.checkSelfPermission(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED;
                // On API 29, or without the legacy grant, the method returns without creating
                // anything.
                if (!mayMakeFolders(Build.VERSION.SDK_INT, legacyOk)) return;
                for (String id : Store451.SECTIONS) {
                    // Each section has its own try block, so one failing folder does not stop the
                    // others. The result of mkdirs is ignored.
                    try {
                        File d = Store451.publicDir(id);
                        if (!d.isDirectory()) d.mkdirs();
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }, "rabex-folder-451").start();
    }

    /** Count the files in one section; 0 on any failure. */
    static int count(Context ctx, String id) {
        try {
            // On API 29+ the count is the number of MediaStore rows matching the RELATIVE_PATH
            // form of where. Below that, it is the number of regular files directly in the folder,
            // with subdirectories excluded.
            if (Build.VERSION.SDK_INT >= 29) {
                try (Cursor cur = ctx.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        new String[]{MediaStore.MediaColumns._ID},
                        where(29, id),
                        null,
                        null
                )) {
                    // A null cursor counts as 0.
                    return cur == null ? 0 : cur.getCount();
                }
            }
            File[] d = Store451.publicDir(id).listFiles();
            int n = 0;
            if (d != null) for (File f : d) if (f.isFile()) n++;
            return n;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Insert the folder section into the column at the given index and wrap the column in a scroller. */
    static View wrap(final MainActivity a, LinearLayout column, int stackIndex) {
        try {
            ensure(a);
            // The index is clamped to the range 0 to childCount. For example, stackIndex 9 with 4
            // children inserts at 4, the end.
            int idx = Math.max(0, Math.min(stackIndex, column.getChildCount()));
            column.addView(section(a), idx);
            ScrollView scroll = new ScrollView(a);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            // The column must not already have a parent when it is added here. On any failure the
            // column is returned unwrapped, possibly with the section already inserted.
            scroll.addView(column, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return scroll;
        } catch (Throwable t) {
            return column;
        }
    }

    static View section(final MainActivity a) {
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, a.dp(14), 0, a.dp(4));
        wrap.setGravity(Gravity.START);

        TextView heading = a.tv(TITLE, 14.5f, a.cText());
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        wrap.addView(heading);

        TextView sub = a.tv(SUB, 11.5f, a.cSub());
        sub.setPadding(0, a.dp(2), 0, 0);
        wrap.addView(sub);

        final GridLayout grid = new GridLayout(a);
        grid.setColumnCount(Store451.SECTIONS.length);
        grid.setUseDefaultMargins(false);

        final TextView[] counts = new TextView[Store451.SECTIONS.length];
        // fontScale is floored at 1, so the fixed-height name and count rows grow with larger text
        // but never shrink below their base size.
        float fs = Math.max(1f, a.getResources().getConfiguration().fontScale);
        for (int i = 0; i < Store451.SECTIONS.length; i++) {
            final String id = Store451.SECTIONS[i];
            LinearLayout cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(0, a.dp(12), 0, a.dp(4));
            IconView iv = new IconView(a, icon(id), FeatureTheme.accent(a, 7));
            cell.addView(iv, new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
            TextView name = a.tv(label(id), 12f, a.cText());
            name.setGravity(Gravity.CENTER);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            // -1 is MATCH_PARENT. With a fontScale of 1.3 the height becomes dp(26).
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, a.dp(20f * fs));
            np.topMargin = a.dp(4);
            cell.addView(name, np);
            final TextView count = a.tv("0", 11f, a.cSub());
            count.setGravity(Gravity.CENTER);
            count.setSingleLine(true);
            counts[i] = count;
            cell.addView(count, new LinearLayout.LayoutParams(-1, a.dp(18f * fs)));

            // The accessibility text and the file-list title come from a.tr(id) on the section id,
            // not from LABELS.
            cell.setContentDescription(a.tr(id));
            RabexMotion.press(cell);
            cell.setOnClickListener(v -> a.showFileList(a.tr(id), where(Build.VERSION.SDK_INT, id)));
            // Every cell sits in row 0 with column weight 1 and width 0, so the sections share the
            // width equally.
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams(
                    GridLayout.spec(0), GridLayout.spec(i, 1f));
            gp.width = 0;
            gp.setGravity(Gravity.FILL_HORIZONTAL);
            grid.addView(cell, gp);
        }
        wrap.addView(grid, new LinearLayout.LayoutParams(-1, -2));

        TextView photos = a.tv(PHOTOS, 11f, a.cSub());
        photos.setPadding(0, a.dp(2), 0, a.dp(6));
        wrap.addView(photos);
        Pics453.row(a, photos);

        final Context app = a.getApplicationContext();
        // Counting may query MediaStore, so it runs off the UI thread. Each count view shows "0"
        // until the results arrive.
        new Thread(() -> {
            int n = Store451.SECTIONS.length;
            final int[] c = new int[n];
            for (int i = 0; i < n; i++) c[i] = count(app, Store451.SECTIONS[i]);
            // wrap.post moves the setText calls back to the UI thread. The c array is filled
            // completely before it is posted.
            wrap.post(() -> { for (int i = 0; i < c.length; i++) counts[i].setText(String.valueOf(c[i])); });
        }, "rabex-folder-counts-451").start();
        // The method returns before the counts are filled in.
        return wrap;
    }
}
