/*
 * Decides whether a partly downloaded audio or video file can already be played from its persisted
 * bytes. completePrefix turns the item's segment list into the length of the contiguous run from
 * offset zero. prefixPlayable checks category and extension or MIME type, then needs 64 KiB for
 * stream formats or checks MP4 top-level atom order. prefixPlayableV2 adds an MP4 route through
 * mp4EndPlayable, which reads only bytes a segment reports as written and checks that moov's
 * children tile it exactly. Results are three-valued: true, false, or null for not decisive yet.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure downloaded-byte planning for prefix playback.
 */
public final class DlPrefix {
    /**
     * Atom types are compared as the big-endian int taken from bytes 4 to 7 of each box header.
     */
    private static final int ATOM_MOOV = 0x6D6F6F76; // moov
    private static final int ATOM_MDAT = 0x6D646174; // mdat
    private static final int ATOM_META = 0x6D657461; // meta: full-box header

    /**
     * Box types whose payload is a run of child boxes; validateChildren descends into these and
     * treats any other type as an opaque leaf.
     */
    private static final Set<Integer> CONTAINERS = new HashSet<>(Arrays.asList(
            ATOM_MOOV, 0x7472616B, 0x6D646961, 0x6D696E66, 0x7374626C,
            0x64696E66, 0x65647473, 0x75647461, ATOM_META));

    private DlPrefix() {}

    /** Contiguous persisted bytes from offset zero; a live gap hides later rows. */
    public static long completePrefix(DlCore.Item it) {
        if (it == null) return 0;
        List<DlCore.Seg> segs;
        // Copy under the list's lock and sort the copy, so the shared list's order is untouched
        // and the walk sees a stable snapshot.
        synchronized (it.segs) { segs = new ArrayList<>(it.segs); }
        if (segs.isEmpty()) return 0;
        segs.sort((a, b) -> Long.compare(a.start, b.start));
        long prefix = 0;
        for (DlCore.Seg s : segs) {
            // A finished segment counts through end+1; otherwise pos is clamped into start..end+1,
            // e.g. start 0, end 999, pos 400 gives 400, and 1000 once complete.
            long visible = s.complete() ? s.end + 1
                    : Math.max(s.start, Math.min(s.pos, s.end < 0 ? s.pos : s.end + 1));
            // A segment starting past the prefix leaves a hole, so later segments cannot extend
            // it: prefix 1000 and next start 2000 stops at 1000.
            if (s.start > prefix) break;
            if (visible > prefix) prefix = visible;
            // A finished open-ended segment covers to end of file, so the prefix becomes unbounded
            // and is clamped to total below when total is known.
            if (s.end < 0 && s.complete()) { prefix = Long.MAX_VALUE; break; }
        }
        return (it.total > 0 && prefix > it.total) ? it.total : prefix;
    }

    /** Conservative first gate for single-stream seekable prefix playback. */
    public static boolean progressiveCandidate(String name, String mime) {
        // A null name or MIME becomes empty and matches nothing; a matching extension or a
        // matching MIME alone is enough.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp3") || n.endsWith(".aac") || n.endsWith(".wav")
                || n.endsWith(".ogg") || n.endsWith(".opus") || n.endsWith(".flac")
                || n.endsWith(".m4a") || n.endsWith(".ts") || n.endsWith(".webm")
                || n.endsWith(".mkv") || m.startsWith("audio/")
                || m.equals("video/webm") || m.equals("video/x-matroska")
                || m.equals("video/mp2t")
                || n.endsWith(".mp4") || n.endsWith(".m4v")
                || n.endsWith(".mov")
                || m.equals("video/mp4") || m.equals("video/quicktime");
    }

    /**
     * Decide an MP4 fast-start prefix from top-level ordering alone.  True means
     * moov is reached before mdat; false means mdat would be reached before moov.
     * Null means the already-downloaded bytes do not contain a decisive header yet.
     */
    public static Boolean mp4Faststart(File tmp, long completeEnd) {
        if (tmp == null || completeEnd < 8) return null;
        try (RandomAccessFile r = new RandomAccessFile(tmp, "r")) {
            // Parsing is bounded by both the complete prefix and the file's real length.
            long pos = 0, limit = Math.min(completeEnd, r.length());
            while (pos + 8 <= limit) {
                r.seek(pos);
                long size = r.readInt() & 0xffffffffL;
                int type = r.readInt();
                int header = 8;
                // Size 1 means a 64-bit size follows the type, making a 16-byte header.
                if (size == 1) {
                    if (pos + 16 > limit) return null;
                    size = r.readLong(); header = 16;
                } else if (size == 0) {
                    // Size 0 means the box runs to the end, taken here as the end of the complete
                    // prefix.
                    size = limit - pos;
                }
                // A size below the header length would not move pos forward, so the answer is
                // undecided.
                if (size < header) return null;
                if (type == ATOM_MOOV) return true;
                if (type == ATOM_MDAT) return false;
                // Skip to the next sibling, e.g. a 32-byte box at 0 moves pos to 32; if no further
                // header fits, the result is null.
                pos += size;
            }
            return null;
        } catch (IOException e) { return null; }
    }

    /**
     * Builds the unsigned value in a long so sizes above Integer.MAX_VALUE stay positive.
     */
    private static long readUint32(byte[] b, int o) {
        return ((b[o] & 0xffL) << 24) | ((b[o + 1] & 0xffL) << 16)
                | ((b[o + 2] & 0xffL) << 8) | (b[o + 3] & 0xffL);
    }

    private static long readUint64(byte[] b, int o) {
        return (readUint32(b, o) << 32) | readUint32(b, o + 4);
    }

    private static int readFourCc(byte[] b, int o) { return (int) readUint32(b, o); }

    /**
     * Reads the temp file only inside a segment's written range, checking the live segment list
     * under its lock on each read.
     */
    private static final class VerifiedReader {
        final RandomAccessFile raf;
        final DlCore.Item it;
        VerifiedReader(File f, DlCore.Item it) throws IOException {
            this.raf = new RandomAccessFile(f, "r"); this.it = it;
        }
        /**
         * Returns the written end of the first segment in list order that contains pos, e.g.
         * segment 0..999 with pos 300 gives 300; 0 when none covers pos.
         */
        long available(long pos) {
            synchronized (it.segs) {
                for (DlCore.Seg s : it.segs) {
                    if (s.start > pos || (s.end >= 0 && pos > s.end)) continue;
                    return s.end >= 0 ? Math.min(s.pos, s.end + 1) : s.pos;
                }
                return 0;
            }
        }
        boolean readFully(long pos, byte[] out) throws IOException {
            // The whole range must lie inside one segment's written part; a range crossing into a
            // neighbouring segment returns false.
            if (available(pos) < pos + out.length) return false;
            raf.seek(pos); raf.readFully(out); return true;
        }
        void close() { try { raf.close(); } catch (IOException ignored) {} }
    }

    /**
     * Returns {payload start, box end, type}; null means the header bytes are not written yet,
     * while IOException means the box does not fit its parent.
     */
    private static long[] atom(VerifiedReader r, long pos, long end) throws IOException {
        if (pos + 8 > end) throw new IOException("truncated atom header");
        byte[] h = new byte[8];
        if (!r.readFully(pos, h)) return null;
        long size = readUint32(h, 0); int type = readFourCc(h, 4); int header = 8;
        if (size == 1) {
            header = 16; if (pos + 16 > end) throw new IOException("truncated large-size header");
            byte[] bh = new byte[8]; if (!r.readFully(pos + 8, bh)) return null;
            size = readUint64(bh, 0); if (size < 16) throw new IOException("bad large size");
        } else if (size == 0) size = end - pos;
        if (size < header) throw new IOException("atom smaller than header");
        // A child must fit its parent, e.g. a 100-byte box at 950 under end 1000 throws.
        if (size > end - pos) throw new IOException("atom overflows parent/file");
        return new long[]{pos + header, pos + size, type};
    }

    /** True only when all durable child boxes tile a known parent with no gap. */
    private static Boolean validateChildren(VerifiedReader r, long start, long end,
            boolean meta) throws IOException {
        // Meta's children start after its 4-byte version and flags field.
        long children = start + (meta ? 4 : 0);
        if (children > end) return false;
        long pos = children;
        while (pos < end) {
            long[] a = atom(r, pos, end);
            // Unwritten bytes anywhere in the subtree make the whole answer undecided.
            if (a == null) return null;
            int type = (int) a[2];
            if (CONTAINERS.contains(type)) {
                Boolean nested = validateChildren(r, a[0], a[1], type == ATOM_META);
                if (nested == null) return null;
                if (!nested) return false;
            }
            pos = a[1];
        }
        return pos == end;
    }

    /**
     * True when a fast-start MP4 is decisive: parseable top-level atoms, intact
     * moov descendants, and verified bytes covering every top-level atom through
     * moov.  Null means not decisive yet.
     */
    public static Boolean mp4EndPlayable(DlCore.Item it) {
        // No total or temp path is a definite false; a path that is not a file yet is undecided.
        if (it == null || it.total <= 0 || it.tmp == null) return false;
        File tmp = new File(it.tmp); if (!tmp.isFile()) return null;
        VerifiedReader r = null;
        try {
            r = new VerifiedReader(tmp, it); long pos = 0, moovStart = -1, moovEnd = -1;
            boolean mdat = false;
            while (pos < it.total) {
                long[] a = atom(r, pos, it.total);
                if (a == null) return null;
                int type = (int) a[2];
                // Records whether media data comes before the index.
                if (type == ATOM_MDAT) mdat = true;
                if (type == ATOM_MOOV) { moovStart = a[0]; moovEnd = a[1]; break; }
                pos = a[1];
            }
            // No moov within the declared total means the file cannot qualify.
            if (moovEnd < 0) return false;
            // No mdat before moov is a front-index file.  Otherwise reject a
            // torn/stale/inconsistent moov and require every byte before it.
            if (!mdat) return true;
            Boolean structural = validateChildren(r, moovStart, moovEnd, false);
            if (structural == null) return null;
            if (!structural) return false;
            // pos is moov's box start here, so moov at 5000..7000 needs available(5000) >= 7000,
            // all written by the segment holding its start.
            return r.available(pos) >= moovEnd ? true : null;
        } catch (IOException e) {
            // A malformed atom layout is a definite false, not a wait.
            return false;
        } finally {
            if (r != null) r.close();
        }
    }

    /** Like prefixPlayable, but a non-faststart MP4 video may still qualify by its verified moov. */
    public static Boolean prefixPlayableV2(DlCore.Item it) {
        Boolean base = prefixPlayable(it);
        if (Boolean.TRUE.equals(base)) return true;
        // Only video gets the second MP4 route; audio keeps the base answer.
        if (it == null || !"Video".equals(it.category)) return base;
        String n = it.name == null ? "" : it.name.toLowerCase(Locale.ROOT);
        String m = it.mime == null ? "" : it.mime.toLowerCase(Locale.ROOT);
        boolean mp4 = n.endsWith(".mp4") || n.endsWith(".m4v") || n.endsWith(".mov")
                || m.equals("video/mp4") || m.equals("video/quicktime");
        if (!mp4) return base;
        Boolean endPlayable = mp4EndPlayable(it);
        if (Boolean.TRUE.equals(endPlayable)) return true;
        // An undecided moov check turns a base false into null; its false falls back to base.
        if (endPlayable == null) return null;
        return base;
    }

    /**
     * True for a decisive playable prefix / null for "not provable yet" / false when
     * this container must wait for completion.
     */
    public static Boolean prefixPlayable(DlCore.Item it) {
        if (it == null) return false;
        if (!"Video".equals(it.category) && !"Audio".equals(it.category)) return false;
        if (!progressiveCandidate(it.name, it.mime)) return false;
        long end = completePrefix(it);
        String n = it.name == null ? "" : it.name.toLowerCase(Locale.ROOT);
        String m = it.mime == null ? "" : it.mime.toLowerCase(Locale.ROOT);
        boolean mp4 = n.endsWith(".mp4") || n.endsWith(".m4v") || n.endsWith(".mov")
                || m.equals("video/mp4") || m.equals("video/quicktime");
        if (mp4) {
            // MP4 needs at least 4096 contiguous bytes before top-level order is checked.
            if (end < 4096) return null;
            return mp4Faststart(new File(it.tmp), end);
        }
        // Stream formats count as playable once 65,536 bytes are contiguous from zero; less is
        // undecided, never false.
        return end >= 64 * 1024 ? true : null;
    }
}
