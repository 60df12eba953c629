package com.privonex.ucturbo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

/** Copies imported data into a directory under a sanitized, unique file name. */
final class LocalFileGuard {

    /** A file name with path separators, control characters and parent traversal replaced. */
    static String name(String raw) {
        // Backslashes, slashes and control characters become "_". Then ".." becomes "_", so
        // "a/../b" becomes "a___b".
        String out = raw == null ? "file" : raw.replaceAll("[\\\\/\\p{Cntrl}]", "_")
                .replace("..", "_");
        // The last 120 characters are kept, which preserves the extension.
        if (out.length() > 120) out = out.substring(out.length() - 120);
        // A blank or "." result falls back to "file".
        return out.trim().isEmpty() || out.equals(".") ? "file" : out;
    }

    static File copy(InputStream in, File root, String displayName, long maximum) throws Exception {
        // The default control is never canceled, so only errors or the limit stop the copy.
        return copy(in, root, displayName, maximum, new ImportControl());
    }

    /** Copies from an already opened stream; no path or Uri string selects the sink. */
    static File copy(InputStream in, File root, String displayName, long maximum, ImportControl control)
            throws Exception {
        return copy(in, root, displayName, maximum, control, null);
    }

    static File copy(InputStream in, File root, String displayName, long maximum,
                     ImportControl control, MessageDigest digest) throws Exception {
        if (in == null) throw new IOException("No file data");
        // Registered so that cancel() can close the stream and interrupt a blocked read.
        control.stream = in;
        boolean committed = false;
        File partial = null;
        try (InputStream source = in) {
            control.check();
            File canonical = root.getCanonicalFile();
            if (!canonical.isDirectory() && !canonical.mkdirs()) throw new IOException("Directory unavailable");
            // Ask the filesystem for a unique temporary child, then verify it never escaped root.
            partial = File.createTempFile("import-", ".part", canonical);
            // The temporary file must sit directly in the canonical root.
            if (!canonical.equals(partial.getCanonicalFile().getParentFile()))
                throw new IOException("Invalid staging path");
            long copied = 0L;
            try (FileOutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    control.check();
                    // A zero-length read is skipped without touching the counters.
                    if (read == 0) continue;
                    long next = read;
                    // Comparing against maximum - copied avoids overflow in copied + read. For
                    // example, with maximum 100, copied 90 and a read of 20, the read exceeds the
                    // 10 left. At least 16 MiB must also stay free after each chunk.
                    if (next > maximum - copied || canonical.getUsableSpace() < next + (16L * 1024 * 1024))
                        throw new IOException("File exceeds available import space");
                    if (digest != null) digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    copied += read;
                    control.progress(copied);
                }
                control.check();
                // The data is flushed to the device before the rename makes the file visible.
                out.getFD().sync();
            }
            // Take the same lock as cancel(). If canceled after the last stream check, the staged
            // file is discarded instead of being renamed into place.
            File output;
            synchronized (control) {
                control.check();
                // The random prefix keeps imports of the same name apart. The existence and parent
                // checks still guard the rename.
                output = new File(canonical, UUID.randomUUID() + "-" + name(displayName));
                if (output.exists() || !canonical.equals(output.getCanonicalFile().getParentFile())
                        || !partial.renameTo(output))
                    throw new IOException("Could not finish import");
                // Set only after a successful rename, so the finally block keeps the output.
                committed = true;
            }
            return output;
        } finally {
            control.stream = null;
            // On any failure or cancel, the staged file is removed.
            if (!committed && partial != null) partial.delete();
        }
    }

    /** Cancellation and progress for one import: provider opens and the copy loop. */
    static class ImportControl {
        private Runnable cancelProvider;
        /**
         * Read outside the lock by check(), hence volatile.
         */
        volatile boolean canceled;
        volatile InputStream stream;

        void provider(Runnable closer) {
            boolean cancelNow;
            synchronized (this) {
                cancelProvider = closer;
                cancelNow = canceled && closer != null;
            }
            // If the user canceled before the provider was registered, cancel it right away.
            if (cancelNow) asyncCancel(closer, null);
        }

        /**
         * The flag and the targets are captured under the lock. Closing happens on other threads,
         * so a blocking close never stalls the caller.
         */
        void cancel() {
            Runnable closer;
            InputStream active;
            synchronized (this) {
                canceled = true;
                closer = cancelProvider;
                active = stream;
            }
            asyncCancel(closer, active);
        }

        private void asyncCancel(Runnable closer, InputStream active) {
            if (closer != null) new Thread(() -> {
                try { closer.run(); } catch (Exception ignored) {}
            }, "private-provider-cancel").start();
            if (active != null) new Thread(() -> {
                try { active.close(); } catch (Exception ignored) {}
            }, "private-stream-close").start();
        }

        /**
         * This is a no-op; subclasses can override it to receive the byte count after each chunk.
         */
        void progress(long copiedBytes) {}

        void check() throws IOException {
            if (canceled) throw new IOException("Import canceled");
        }
    }
}
