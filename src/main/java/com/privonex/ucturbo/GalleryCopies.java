package com.privonex.ucturbo;

import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Gallery folders a restored copy may go to, the words of a restore summary, and the matcher that
 * accepts a Gallery copy differing from the private bytes only where Android blanked location data.
 */
final class GalleryCopies {
    private GalleryCopies() {}

    /** The type's default folder relative to shared storage, with a trailing slash. */
    static String defaultPath(String type) {
        if ("images".equals(type)) return Environment.DIRECTORY_PICTURES + "/";
        if ("video".equals(type)) return Environment.DIRECTORY_MOVIES + "/";
        if ("audio".equals(type)) return Environment.DIRECTORY_MUSIC + "/";
        return Environment.DIRECTORY_DOWNLOADS + "/";
    }

    /** Top folders Android's media index accepts for each type. */
    static boolean allowedTop(String type, String top) {
        if ("images".equals(type)) return top.equals(Environment.DIRECTORY_DCIM) || top.equals(Environment.DIRECTORY_PICTURES);
        if ("video".equals(type)) return top.equals(Environment.DIRECTORY_DCIM) || top.equals(Environment.DIRECTORY_MOVIES)
                || top.equals(Environment.DIRECTORY_PICTURES);
        if ("audio".equals(type)) return top.equals(Environment.DIRECTORY_MUSIC) || top.equals(Environment.DIRECTORY_ALARMS)
                || top.equals(Environment.DIRECTORY_NOTIFICATIONS) || top.equals(Environment.DIRECTORY_PODCASTS)
                || top.equals(Environment.DIRECTORY_RINGTONES) || top.equals("Audiobooks") || top.equals("Recordings");
        return top.equals(Environment.DIRECTORY_DOWNLOADS) || top.equals(Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * { type, folder } for a restore: the folder the original came from when that folder may hold
     * the type, else the type's default folder. Types other than images, video and audio are
     * "other". A folder with an empty, "." or ".." segment is never used.
     */
    static String[] restorePlace(String type, String relativePath) {
        if (!"images".equals(type) && !"video".equals(type) && !"audio".equals(type)) type = "other";
        String p = relativePath == null ? "" : relativePath.trim().replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        if (!p.isEmpty() && !p.endsWith("/")) p = p + "/";
        String[] parts = p.split("/");
        boolean usable = !p.isEmpty() && allowedTop(type, parts[0]);
        for (String s : parts) if (s.isEmpty() || s.equals(".") || s.equals("..")) usable = false;
        return new String[]{type, usable ? p : defaultPath(type)};
    }

    /**
     * Title for a restore of copied (restored, private copy removed), saved (restored, private copy
     * kept), blocked (skipped: the original is still in the Gallery) and failed files.
     */
    static String restoreTitle(int copied, int saved, int blocked, int failed) {
        int done = copied + saved;
        if (done == 0 && failed > 0) return "Not restored";
        if (done == 0 && blocked > 0) return "Already in your Gallery";
        if (done > 0 && (failed > 0 || blocked > 0)) return "Partly restored";
        if (saved > 0) return "Restored; private copy kept";
        return "Restored";
    }

    /** One line per non-zero count, then the folder the restored files went to when it is known. */
    static String restoreSummary(int copied, int saved, int blocked, int failed, String folder) {
        StringBuilder b = new StringBuilder();
        if (copied > 0) line(b, UiText.f("%1$s moved back to your Gallery and removed from Private Space.", copied));
        if (saved > 0) line(b, UiText.f("%1$s saved to your Gallery; the private copy was kept.", saved));
        if (blocked > 0) line(b, UiText.f("%1$s skipped because the original is still in your Gallery.", blocked));
        if (failed > 0) line(b, UiText.f("%1$s could not be restored and stay safe in Private Space.", failed));
        if (copied + saved > 0 && folder != null && !folder.isEmpty())
            line(b, UiText.f("Folder: %1$s", folder));
        return b.toString();
    }

    private static void line(StringBuilder b, String s) {
        if (b.length() > 0) b.append('\n');
        b.append(s);
    }

    /** Most bytes a copy of this size may have blanked: at most a quarter of it and 256 KiB. */
    static long cap(long size) {
        return Math.max(0L, Math.min(size / 4, 256L * 1024));
    }

    /** A Gallery copy differs from the private bytes outside blanked data, or is longer or shorter. */
    static final class Mismatch extends IOException {
        Mismatch(String why) { super(why); }
    }

    /**
     * The private bytes are written in; each is compared with the next byte of the Gallery copy.
     * A differing byte counts as blanked only when the Gallery byte is zero, and at most cap of them
     * are allowed. Anything else throws Mismatch. matched() then also requires the Gallery copy to
     * end where the private bytes ended.
     */
    static final class RedactedMatch extends OutputStream {
        final InputStream gallery;
        final long cap;
        long blanked, length;
        boolean failed;
        private final byte[] buf = new byte[65536];

        RedactedMatch(InputStream gallery, long cap) {
            this.gallery = gallery;
            this.cap = cap;
        }

        @Override public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            if (failed) throw new Mismatch("Gallery copy differs");
            while (len > 0) {
                int n = gallery.read(buf, 0, Math.min(len, buf.length));
                if (n <= 0) { failed = true; throw new Mismatch("Gallery copy is shorter"); }
                for (int i = 0; i < n; i++) {
                    if (buf[i] == b[off + i]) continue;
                    if (buf[i] != 0 || ++blanked > cap) {
                        failed = true;
                        throw new Mismatch(String.format(Locale.ROOT, "Gallery copy differs at byte %d", length + i));
                    }
                }
                off += n; len -= n; length += n;
            }
        }

        /** True when every private byte matched or was blanked and the Gallery copy has no more bytes. */
        boolean matched() {
            if (failed) return false;
            try { return gallery.read() == -1; } catch (IOException e) { return false; }
        }
    }
}
