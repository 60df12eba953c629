package com.privonex.ucturbo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** Publishes a verified MP3 as a plain file in a folder (private storage, or before Android 10). */
final class VdMp3FilePublisher {
    private VdMp3FilePublisher() {}

    /** Told the reserved file before any byte is copied into it. */
    interface Reserved { void at(File file) throws IOException; }

    /**
     * Reserves name in dir, or "name (1).mp3" and so on up to 999 when taken, reports it, then
     * copies total bytes of source into it. A copy that fails, is canceled or ends at another size
     * is deleted again.
     */
    static File publish(File source, long total, File dir, String name, AtomicBoolean cancelled,
            Reserved reserved) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("MP3 folder unavailable");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File target = null;
        for (int i = 0; i < 1000 && target == null; i++) {
            File candidate = new File(dir, i == 0 ? name : base + " (" + i + ")" + ext);
            if (candidate.createNewFile()) target = candidate;
        }
        if (target == null) throw new IOException("No free MP3 name");
        boolean done = false;
        try {
            reserved.at(target);
            try (InputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled.get()) throw new IOException("MP3 save canceled");
                    out.write(buffer, 0, n);
                }
                out.getFD().sync();
            }
            if (target.length() != total) throw new IOException("Saved MP3 size differs");
            done = true;
            return target;
        } finally {
            if (!done) target.delete();
        }
    }
}
