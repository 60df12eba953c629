package com.privonex.ucturbo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * HEIF/HEIC/AVIF EXIF time (ISOBMFF).
 *
 * Locates the embedded EXIF item (meta -> iinf/iloc) and runs the common
 * Ps450Date.patchExif over just that item, reusing the same TIFF walk rather than
 * a second EXIF parser. When the item cannot be reached safely, the whole-file
 * scan is used instead.
 */
final class Heif451 {
    private Heif451() {}

    /** Upper bound on the meta box payload read into memory. */
    static final int META_LIMIT = 4 * 1024 * 1024;

    /** True when the header has an ftyp box with a HEIF/AVIF brand. */
    static boolean heif(byte[] h, int len) {
        // Only the major brand at bytes 8..11 is checked; compatible brands are never read.
        if (len < 12 || h[4] != 'f' || h[5] != 't' || h[6] != 'y' || h[7] != 'p') return false;
        String br = new String(h, 8, 4, StandardCharsets.ISO_8859_1);
        return br.startsWith("heic") || br.startsWith("heix") || br.startsWith("mif1") || br.startsWith("msf1") || br.startsWith("avif") || br.startsWith("heim") || br.startsWith("heis") || br.startsWith("hevc");
    }

    /** Tries the EXIF item first; falls back to patching through the whole file. */
    static int patch(Ps450Date.Io file, byte[] h, int len, long wantMs,
                     TimeZone tz) throws IOException {
        // A runtime failure while locating the item must never strand a photo that the
        // whole-file scan can still handle, so it falls through to that scan.
        if (heif(h, len)) {
            long[] item = null;
            // Only RuntimeExceptions such as bad indexes are swallowed; an IOException still
            // propagates.
            try { item = exifItem(file); } catch (RuntimeException ignore) {}
            if (item != null) {
                Ps450Date.Io win = window(file, item[0], item[1]);
                if (win != null) {
                    int n = Ps450Date.patchExif(win, wantMs, tz);
                    // Only a positive result returns here. Anything else rescans the whole file.
                    if (n > 0) return n;
                }
            }
        }
        return Ps450Date.patchExif(file, wantMs, tz);
    }

    /** A byte window over a slice of another Io. Offsets are window-relative;
     *  math is long so a crafted extent can never wrap negative. */
    static final class Win implements Ps450Date.Io {
        final Ps450Date.Io f; final long base; final long len;
        Win(Ps450Date.Io f, long base, long len) { this.f = f; this.base = base; this.len = len; }
        @Override public long size() { return len; }
        @Override public int read(long off, byte[] buf, int max) throws IOException {
            // Reads outside the window return 0, and reads are clipped to the bytes left in it.
            if (off < 0 || off >= len) return 0;
            return f.read(base + off, buf, (int) Math.min(max, len - off));
        }
        @Override public void write(long off, byte[] src) throws IOException {
            // A write must lie entirely inside the window; a partial overlap is refused, not
            // clipped.
            if (off < 0 || off + src.length > len) throw new IOException("outside the EXIF item");
            f.write(base + off, src);
        }
    }

    /** Build a window over the EXIF item's TIFF, or null to mean "use the whole-file
     *  scan". */
    static Ps450Date.Io window(Ps450Date.Io file, long start, long size) throws IOException {
        // At least 12 bytes are needed: a 4-byte prefix plus an 8-byte TIFF header.
        if (start < 0 || size < 12 || start + size > file.size()) return null;
        // Strip an Exif item's 4-byte TIFF-header-offset prefix when present;
        // otherwise the window IS the TIFF.
        byte[] sig = new byte[4];
        if (file.read(start, sig, 4) != 4) return null;
        long toff = Ps450Date.u32(sig, 0); // start + 4 + toff <= start + size guarded next
        // For size 100 and toff 6, the TIFF starts at start+10 and the window is 90 bytes long.
        if (toff >= 0 && toff + 4 + 8 <= size) {
            byte[] bo = new byte[4];
            // Only treat the first four bytes as an offset prefix when a TIFF header
            // really follows it.
            if (file.read(start + 4 + toff, bo, 4) == 4 && Ps450Date.tiffAt(bo, 4, 0)) {
                return new Win(file, start + 4 + toff, size - 4 - toff);
            }
        }
        return new Win(file, start, size);
    }

    /** Walk the top-level boxes for "meta", pull the EXIF item id out of iinf and the
     *  extent out of iloc, and bound-check every number against the file size. */
    static long[] exifItem(Ps450Date.Io file) throws IOException {
        long size = file.size();
        byte[] hdr = new byte[16];
        long pos = 0;
        // At most 64 top-level boxes are examined.
        for (int scanned = 0; pos + 8 <= size && scanned++ < 64; ) {
            // Reads 16 bytes so that a 64-bit largesize is available. Fewer than 8 bytes ends the
            // search.
            if (file.read(pos, hdr, 16) < 8) return null;
            long box = Ps450Date.u32(hdr, 0);
            String type = new String(hdr, 4, 4, StandardCharsets.ISO_8859_1);
            int dataOff = 8;
            // Size 1 means a 64-bit size follows, giving a 16-byte header. Size 0 means the box
            // runs to the end of the file.
            if (box == 1) { box = Ps450Date.u64(hdr, 8); dataOff = 16; }
            else if (box == 0) box = size - pos;
            // Besides the bounds check, box >= dataOff guarantees pos advances by at least 8 each
            // time, so the loop cannot stall.
            if (box < dataOff || pos + box > size) return null;
            if (type.equals("meta")) {
                long payload = box - dataOff;
                // Fewer than 4 bytes cannot hold the FullBox version/flags, and more than
                // META_LIMIT (4 MiB) is not read.
                if (payload < 4 || payload > META_LIMIT) return null;
                byte[] meta = new byte[(int) payload];
                if (file.read(pos + dataOff, meta, meta.length) != meta.length) return null;
                return fromMeta(meta, size);
            }
            pos += box;
        }
        return null;
    }

    /** meta is a FullBox: 4 version/flags bytes precede its child boxes. */
    static long[] fromMeta(byte[] body, long fileSize) {
        long id = -1; int ilocOff = -1, ilocLen = -1;
        for (int p = 4; p + 8 <= body.length; ) {
            long box = Ps450Date.u32(body, p);
            String type = new String(body, p + 4, 4, StandardCharsets.ISO_8859_1);
            int d = 8;
            // Needs 16 bytes before it can read the 64-bit size.
            if (box == 1) { if (p + 16 > body.length) return null; box = Ps450Date.u64(body, p + 8); d = 16; }
            else if (box == 0) box = body.length - p;
            // box >= d keeps p moving forward. A box that runs past the meta payload rejects the
            // whole item.
            if (box < d || box > body.length - p) return null;
            // If several iinf or iloc boxes appear, the last one wins.
            if (type.equals("iinf")) id = exifId(body, p + d, p + (int) box);
            else if (type.equals("iloc")) { ilocOff = p + d; ilocLen = (int) (box - d); }
            p += (int) box;
        }
        if (id < 0 || ilocOff < 0) return null;
        long[] ext = iloc(body, ilocOff, ilocOff + ilocLen, id);
        // The extent must be non-empty and lie wholly inside the file.
        if (ext == null || ext[1] <= 0 || ext[0] < 0 || ext[0] + ext[1] > fileSize) return null;
        return ext;
    }

    /** The item_ID of the first Exif item inside iinf, or -1. */
    static long exifId(byte[] b, int off, int end) {
        int p = off + 4; // FullBox
        if (p > end) return -1;
        long count;
        // An iinf of version 0 has a 16-bit entry count; later versions use 32 bits.
        if ((b[off] & 0xFF) == 0) { if (p + 2 > end) return -1; count = rd(b, p, 2); p += 2; }
        else { if (p + 4 > end) return -1; count = rd(b, p, 4); p += 4; }
        for (long i = 0; i < count && p + 8 <= end; i++) {
            long ib = Ps450Date.u32(b, p);
            if (ib < 8 || p + ib > end) return -1;
            if (b[p + 4] == 'i' && b[p + 5] == 'n' && b[p + 6] == 'f' && b[p + 7] == 'e' && ib >= 12) {
                // v is the infe version, and q skips the 8-byte box header plus 4 version/flags
                // bytes.
                int v = b[p + 8] & 0xFF; int q = p + 12;
                if (v >= 2) {
                    // Version 2 uses a 16-bit item_ID and version 3 and up a 32-bit one. Versions
                    // 0 and 1 are never matched.
                    int idSize = v == 2 ? 2 : 4;
                    // Covers the id, the 2-byte protection index and the 4-byte item_type read
                    // below.
                    if (q + idSize + 2 + 4 <= p + ib) {
                        long itemId = rd(b, q, idSize); q += idSize + 2; // + protection index
                        if (b[q] == 'E' && b[q + 1] == 'x' && b[q + 2] == 'i' && b[q + 3] == 'f') {
                            return itemId;
                        }
                    }
                }
            }
            p += (int) ib;
        }
        return -1;
    }

    /** iloc -> the single extent of one file-stored item, or null for anything
     *  unusual (idat-stored items, multiple extents, data references, bad sizes). */
    static long[] iloc(byte[] b, int off, int end, long id) {
        int p = off;
        if (p + 6 > end) return null;
        int version = b[p] & 0xFF; p += 4; // version + flags
        if (version > 2) return null;
        // The high nibble is offset_size and the low nibble is length_size. In the next byte, the
        // high nibble is base_offset_size and the low nibble is index_size, from version 1 on.
        int sizes = b[p] & 0xFF; int offLen = (sizes >> 4) & 0xF, lenLen = sizes & 0xF;
        int base = b[p + 1] & 0xFF; int baseLen = (base >> 4) & 0xF; int idxLen = version >= 1 ? base & 0xF : 0;
        p += 2;
        // Field widths other than 0, 4 or 8 bytes reject the box.
        if (!okSize(offLen) || !okSize(lenLen) || !okSize(baseLen) || !okSize(idxLen)) return null;
        long items;
        if (version < 2) { if (p + 2 > end) return null; items = rd(b, p, 2); p += 2; }
        else { if (p + 4 > end) return null; items = rd(b, p, 4); p += 4; }
        for (long i = 0; i < items; i++) {
            int idLen = version < 2 ? 2 : 4;
            if (p + idLen > end) return null;
            long itemId = rd(b, p, idLen); p += idLen;
            int constructionMethod = 0;
            // Only the low 4 bits carry the construction method.
            if (version >= 1) { if (p + 2 > end) return null; constructionMethod = (int) (rd(b, p, 2) & 0xF); p += 2; }
            if (p + 2 + baseLen + 2 > end) return null;
            long dataRef = rd(b, p, 2); p += 2;
            long baseOff = rd(b, p, baseLen); p += baseLen;
            int extents = (int) rd(b, p, 2); p += 2;
            if (offLen + lenLen + idxLen == 0 && extents > 1) return null;
            long fileStart = -1, fileLen = -1;
            // Every extent is consumed, even unused ones, so p stays aligned for the next item.
            // Only the first extent is kept.
            for (int e = 0; e < extents; e++) {
                if (version >= 1) p += idxLen;
                if (p + offLen + lenLen > end) return null;
                long eOff = rd(b, p, offLen); p += offLen;
                long eLen = rd(b, p, lenLen); p += lenLen;
                if (e == 0) { fileStart = eOff; fileLen = eLen; }
            }
            if (itemId == id) {
                // Method 0 = file offsets (anything else lives in idat/iref);
                // dataRef is 0 for data in this file.
                if (constructionMethod != 0 || dataRef != 0 || extents != 1 || fileLen <= 0) return null;
                // The absolute file offset is base_offset plus the first extent's offset.
                return new long[]{baseOff + fileStart, fileLen};
            }
        }
        return null;
    }

    private static boolean okSize(int n) { return n == 0 || n == 4 || n == 8; }
    /**
     * Reads n bytes big-endian: bytes 01 02 give 258, and n = 0 gives 0.
     */
    static long rd(byte[] b, int p, int n) { long v = 0; for (int i = 0; i < n; i++) v = (v << 8) | (b[p + i] & 0xFFL); return v; }
}
