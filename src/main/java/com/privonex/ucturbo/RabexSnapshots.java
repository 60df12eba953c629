/*
 * Keeps per-tab page snapshots in an in-memory LRU cache keyed by tab identity plus URL, and
 * mirrors each one to a JPEG file under the app's files folder "tabshots". Beside each JPEG is a
 * ".url" marker holding the URL it shows. Both files are named by the tab's snapId. get tries
 * memory first, then loads from disk and puts the result back into memory. put shrinks the bitmap,
 * then writes to both stores. KEYS records which cache keys belong to each tab so remove can evict
 * them. All file access holds the DISK lock, and disk work only happens after init has supplied a
 * context.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Session tab snapshots.
 *
 * <p>The live bitmap map is the fast path; a bounded on-device copy backs it
 * up. Private and local-document tabs never contribute a file.</p>
 */
final class RabexSnapshots {
    /**
     * Disk budget of 8 MiB (8,388,608 bytes) shared by every file in the folder. enforceBound
     * checks it after each successful write.
     */
    private static final long MAX_DISK_BYTES = 8L * 1024L * 1024L;
    /**
     * While this is null, dir() returns null, so disk reads and writes are skipped and only the
     * memory cache works.
     */
    private static Context app;

    private RabexSnapshots() {
    }

    static void init(Context context) {
        if (context != null) app = context.getApplicationContext();
    }

    /**
     * Gate for every get and put. A null tab, a null or empty URL, an incognito tab or a
     * local-document tab never reaches either store.
     */
    private static boolean allowed(MainActivity.Tab tab, String url) {
        return tab != null && url != null && !url.isEmpty() && !tab.incognito && !tab.localDocument;
    }

    /**
     * Including the URL lets one tab hold separate memory entries for different pages.
     */
    private static String makeKey(MainActivity.Tab tab, String url) {
        return System.identityHashCode(tab) + "|" + url;
    }

    /**
     * Returns an empty string for a null tab, otherwise the same key get and put build from the
     * tab's current url.
     */
    static String key(MainActivity.Tab tab) {
        return tab == null ? "" : makeKey(tab, tab.url);
    }

    static Bitmap get(MainActivity.Tab tab) {
        return tab == null ? null : get(tab, tab.url);
    }

    static Bitmap get(MainActivity.Tab tab, String url) {
        if (!allowed(tab, url)) return null;
        Bitmap live = CACHE.get(makeKey(tab, url));
        if (live != null) return live;
        // diskGet returns a bitmap only when the marker's URL equals url, so an older page's
        // snapshot for this tab is not shown.
        Bitmap stored = diskGet(tab, url);
        if (stored != null) {
            String key = makeKey(tab, url);
            CACHE.put(key, stored);
            Set<String> keys = KEYS.get(tab);
            if (keys == null) {
                keys = new HashSet<>();
                KEYS.put(tab, keys);
            }
            keys.add(key);
        }
        return stored;
    }

    static void put(MainActivity.Tab tab, Bitmap bitmap) {
        if (tab != null) put(tab, tab.url, bitmap);
    }

    /**
     * A bitmap not already RGB_565 is replaced by a half-size RGB_565 copy. For example, 1080×2400
     * ARGB_8888 (10,368,000 bytes) becomes 540×1200 RGB_565 (1,296,000 bytes). An RGB_565 input is
     * stored as given.
     */
    static void put(MainActivity.Tab tab, String url, Bitmap bitmap) {
        if (!allowed(tab, url) || bitmap == null) return;
        Bitmap copy = bitmap.getConfig() == Bitmap.Config.RGB_565 ? bitmap : half(bitmap);
        if (copy == null) return;
        String key = makeKey(tab, url);
        CACHE.put(key, copy);
        Set<String> keys = KEYS.get(tab);
        if (keys == null) {
            keys = new HashSet<>();
            KEYS.put(tab, keys);
        }
        keys.add(key);
        // Runs on the caller's thread and blocks on the DISK lock while JPEG-compressing.
        diskPut(tab, url, copy);
    }

    static void remove(MainActivity.Tab tab) {
        if (tab == null) return;
        Set<String> keys = KEYS.remove(tab);
        if (keys != null) for (String key : keys) CACHE.remove(key);
        synchronized (DISK) {
            try {
                File image = fileFor(tab);
                if (image != null && image.isFile()) image.delete();
                File marker = urlFor(tab);
                if (marker != null && marker.isFile()) marker.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Affects memory only; files stay on disk, and get can reload them.
     */
    static void clear() {
        CACHE.evictAll();
        KEYS.clear();
    }

    /**
     * Forget every snapshot, both in memory and on disk.
     */
    static void purge() {
        clear();
        synchronized (DISK) {
            try {
                File folder = dir();
                if (folder == null || !folder.isDirectory()) return;
                File[] files = folder.listFiles();
                if (files == null) return;
                for (File file : files) file.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Budget is one sixteenth of the heap limit, e.g. 32 MiB when maxMemory is 512 MiB. sizeOf
     * counts each bitmap's allocated bytes, so eviction follows that budget.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) Math.max(1, Runtime.getRuntime().maxMemory() / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    /**
     * Weak keys let a tab's entry disappear once the tab is garbage-collected.
     */
    private static final WeakHashMap<MainActivity.Tab, Set<String>> KEYS = new WeakHashMap<>();
    private static final Object DISK = new Object();

    private static File dir() {
        return app == null ? null : new File(app.getFilesDir(), "tabshots");
    }

    /**
     * Null until the tab has a snapId, which diskPut assigns on the first write.
     */
    private static File fileFor(MainActivity.Tab tab) {
        File folder = dir();
        return folder == null || tab.snapId.isEmpty() ? null : new File(folder, tab.snapId + ".jpg");
    }

    private static File urlFor(MainActivity.Tab tab) {
        File folder = dir();
        return folder == null || tab.snapId.isEmpty() ? null : new File(folder, tab.snapId + ".url");
    }

    /**
     * Any missing file, URL mismatch or exception yields null. On a successful decode both files'
     * modification times are refreshed, so enforceBound deletes them last.
     */
    private static Bitmap diskGet(MainActivity.Tab tab, String url) {
        synchronized (DISK) {
            try {
                File image = fileFor(tab);
                File marker = urlFor(tab);
                if (image == null || !image.isFile() || marker == null || !marker.isFile()) return null;
                String seen = new String(java.nio.file.Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
                if (!url.equals(seen)) return null;
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                if (bitmap != null) {
                    image.setLastModified(System.currentTimeMillis());
                    marker.setLastModified(System.currentTimeMillis());
                }
                return bitmap;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    private static void diskPut(MainActivity.Tab tab, String url, Bitmap bitmap) {
        synchronized (DISK) {
            try {
                File folder = dir();
                if (folder == null) return;
                // The random id becomes the tab's file base name for every later write and for
                // remove.
                if (tab.snapId.isEmpty()) tab.snapId = UUID.randomUUID().toString();
                if (!folder.isDirectory() && !folder.mkdirs()) return;
                File markerTmp = new File(folder, tab.snapId + ".urltmp");
                File marker = new File(folder, tab.snapId + ".url");
                File imageTmp = new File(folder, tab.snapId + ".tmp");
                File image = new File(folder, tab.snapId + ".jpg");
                // Write both files under temporary names first, then rename them into place.
                try (FileOutputStream out = new FileOutputStream(markerTmp)) {
                    out.write(url.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                try (FileOutputStream out = new FileOutputStream(imageTmp)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    out.flush();
                }
                // The marker is renamed first; if that fails both temp files are dropped. If only
                // the image rename fails, the old image is already deleted, so diskGet finds no
                // image and returns null.
                if (marker.isFile()) marker.delete();
                if (!markerTmp.renameTo(marker)) {
                    markerTmp.delete();
                    imageTmp.delete();
                    return;
                }
                if (image.isFile()) image.delete();
                if (!imageTmp.renameTo(image)) {
                    imageTmp.delete();
                    return;
                }
                enforceBound(folder);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sums every file's size, then deletes the oldest-modified files first until the total is at
     * most the budget. Markers and leftover temp files count too, and a file that fails to delete
     * does not reduce the total.
     */
    private static void enforceBound(File folder) {
        try {
            File[] files = folder.listFiles();
            if (files == null) return;
            long total = 0;
            for (File file : files) total += file.length();
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File file : files) {
                if (total <= MAX_DISK_BYTES) return;
                long size = file.length();
                if (file.delete()) total -= size;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws the whole bitmap, filtered and dithered, into a new RGB_565 bitmap half as wide and
     * tall, with at least 1 pixel per side: 1×1 stays 1×1 and 5×3 becomes 2×1. The input bitmap is
     * left untouched.
     */
    static Bitmap half(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = Math.max(1, bitmap.getWidth() / 2);
        int height = Math.max(1, bitmap.getHeight() / 2);
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(scaled);
        Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
        return scaled;
    }

    /** Allocates a blank RGB_565 bitmap at half the given size. */
    static Bitmap directHalf(int width, int height) {
        // Uses the same size rule as half, e.g. 3×5 gives 1×2.
        return Bitmap.createBitmap(Math.max(1, width / 2), Math.max(1, height / 2),
                Bitmap.Config.RGB_565);
    }
}
