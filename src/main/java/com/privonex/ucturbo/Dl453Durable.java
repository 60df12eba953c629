/*
 * Collects the temp file paths of running ranged downloads and forces each to storage through its
 * file descriptor; running feeds sync. Both skip null entries, and sync also skips paths that are
 * not regular files.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** Power-loss durability for multipart downloads. */
final class Dl453Durable {
    private Dl453Durable() {}

    /** The .tmp files of running ranged downloads. */
    static String[] running(List<DlCore.Item> items) {
        ArrayList<String> tmps = new ArrayList<>();
        if (items != null) {
            for (DlCore.Item item : items) {
                // Items that are not running, not ranged, or have no temp path are left out.
                if (item == null || !item.running || !item.ranges || item.tmp == null || item.tmp.isEmpty()) continue;
                tmps.add(item.tmp);
            }
        }
        return tmps.toArray(new String[0]);
    }

    /** Flushes each existing file to disk. */
    static void sync(String[] paths) {
        if (paths == null) return;
        for (String path : paths) {
            if (path == null) continue;
            File file = new File(path);
            if (!file.isFile()) continue;
            try (FileInputStream in = new FileInputStream(file)) {
                // Syncing a read-only descriptor still flushes the file's buffered data to the
                // device.
                in.getFD().sync();
            } catch (Throwable ignored) {
                // Best-effort only.
            }
        }
    }
}
