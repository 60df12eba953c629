package com.privonex.ucturbo;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the session snapshot file atomically, now or on a background thread, and keeps a second
 * copy of the last snapshot that was written and read back whole ("good"), used when the main
 * file is lost. Requests carry a sequence number: an older request never overwrites a newer one,
 * and content equal to what is already on disk is not written again.
 */
final class SessionWriter443 {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rabex-session443");
        t.setDaemon(true);
        return t;
    });

    final AtomicFile file;
    final AtomicFile good;
    /** Number of the newest request, and of the newest one on disk. */
    volatile long seq, writtenSeq;
    /** Held while a file is written, so writes never interleave. */
    private final Object disk = new Object();

    SessionWriter443(MainActivity a, AtomicFile file) {
        this.file = file;
        this.good = new AtomicFile(new File(file.getBaseFile().getPath() + ".good"));
    }

    /** Writes bytes now when sync is set, else queues them; false when a write now failed. */
    boolean write(byte[] bytes, boolean sync) {
        if (bytes == null) return false;
        if (Zero450Priv.sameSession(this, bytes)) return true;
        final long mine;
        synchronized (this) { mine = ++seq; }
        if (sync) return store(bytes, mine);
        IO.execute(() -> store(bytes, mine));
        return true;
    }

    private boolean store(byte[] bytes, long number) {
        synchronized (disk) {
            if (number <= writtenSeq) return true;
            if (!put(file, bytes)) return false;
            // The good copy is refreshed only from bytes that read back as a whole snapshot.
            if (SessionSnapshot443.parse(read(file), Integer.MAX_VALUE) != null) put(good, bytes);
            writtenSeq = number;
            Zero450Priv.sessionWritten(this, bytes);
            return true;
        }
    }

    private static boolean put(AtomicFile target, byte[] bytes) {
        FileOutputStream out = null;
        try {
            File dir = target.getBaseFile().getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            out = target.startWrite();
            out.write(bytes);
            target.finishWrite(out);
            return true;
        } catch (Exception e) {
            if (out != null) target.failWrite(out);
            return false;
        }
    }

    private static byte[] read(AtomicFile source) {
        try (InputStream in = source.openRead()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                if (out.size() + n > SessionRecovery.MAX_BYTES) return null;
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The last good copy, or null. */
    byte[] readGood() { return read(good); }
}
