/*
 * Sets the timestamps stored inside a photo or video file to the current time, and then updates
 * the file's media record. The stamp method (content Uri) and the stampFile method (File) open the
 * file for reading and writing and wrap it in ChannelIo. Both then call stampIo, which checks the
 * first 16 bytes with kind. MP4/QuickTime files go to patchMp4, and EXIF-bearing HEIF/AVIF files
 * go to Heif451.patch. patchExif scans up to SCAN_LIMIT leading bytes for a TIFF header and
 * overwrites the date strings in its IFDs. Every patch overwrites existing bytes at offsets taken
 * from the file's own structure.
 */
package com.privonex.ucturbo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class Ps450Date {

    /**
     * Caps how many leading bytes patchExif loads, so EXIF data that starts past 512 KiB is not
     * found.
     */
    static final int SCAN_LIMIT = 512 * 1024;

    /**
     * KIND_OTHER makes stampIo return 0 without writing anything.
     */
    static final int KIND_OTHER = 0;
    static final int KIND_EXIF = 1;
    static final int KIND_MP4 = 2;

    // Seconds between the MP4 epoch (1904-01-01) and the Unix epoch.
    static final long MP4_EPOCH = 2082844800L;

    private Ps450Date() {}

    /**
     * The pattern gives the 19-character EXIF date form in the given zone, and Locale.US keeps the
     * digits ASCII.
     */
    static String exifDate(long millis, TimeZone zone) {
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    /**
     * Zone.getOffset includes daylight saving at that instant. For example, -330 minutes gives
     * sign '-', 330/60=5 and 330%60=30, so the result is "-05:30": six characters, as patchIfds
     * requires.
     */
    static String exifOffset(long millis, TimeZone zone) {
        int totalMinutes = zone.getOffset(millis) / 60000;
        int sign = totalMinutes < 0 ? '-' : '+';
        return String.format(Locale.US, "%c%02d:%02d",
                (char) sign, Math.abs(totalMinutes) / 60, Math.abs(totalMinutes) % 60);
    }

    /**
     * Drops the milliseconds and shifts to the MP4 epoch. For example, millis 0 gives 2082844800
     * seconds.
     */
    static long mp4Time(long millis) {
        return millis / 1000L + MP4_EPOCH;
    }

    /**
     * In ISO BMFF files, bytes 4..7 hold the first box type and bytes 8..11 hold the ftyp major
     * brand. The brand length is clamped to the bytes actually read, so with only 8 bytes the
     * brand is empty and the file counts as MP4. A leading 'moov' box counts as MP4 too, and all
     * other files go to Ps451.fallbackKind.
     */
    static int kind(byte[] magic, int length) {
        if (length >= 8 && magic[4] == 'f' && magic[5] == 't' && magic[6] == 'y' && magic[7] == 'p') {
            String brand = new String(magic, 8, Math.min(4, Math.max(0, length - 8)), StandardCharsets.ISO_8859_1);
            // HEIF/AVIF brands carry EXIF; any other ftyp brand is treated as MP4.
            if (brand.startsWith("heic") || brand.startsWith("heix")
                    || brand.startsWith("mif1") || brand.startsWith("msf1")
                    || brand.startsWith("avif")) {
                return KIND_EXIF;
            }
            return KIND_MP4;
        }
        if (length >= 8 && magic[4] == 'm' && magic[5] == 'o' && magic[6] == 'o' && magic[7] == 'v') {
            return KIND_MP4;
        }
        return Ps451.fallbackKind(magic, length);
    }

    /**
     * Returns how many timestamp fields were rewritten. A file shorter than 8 bytes, or of an
     * unknown kind, is left untouched and gives 0.
     */
    static int stampIo(Io io, long millis, TimeZone zone) throws IOException {
        byte[] magic = new byte[16];
        int read = io.read(0, magic, magic.length);
        if (read < 8) {
            return 0;
        }
        int kind = kind(magic, read);
        if (kind == KIND_OTHER) {
            return 0;
        }
        if (kind == KIND_MP4) {
            return patchMp4(io, 0, io.size(), mp4Time(millis), 0);
        }
        return Heif451.patch(io, magic, read, millis, zone);
    }

    // Walks MP4 boxes, descending into containers, and rewrites the creation and
    // modification times of movie, track and media headers.
    static int patchMp4(Io io, long begin, long end, long seconds, int depth) throws IOException {
        // The depth guard bounds recursion on malformed files, since moov > trak > mdia needs only
        // three levels.
        if (depth > 6) {
            return 0;
        }
        int count = 0;
        long offset = begin;
        byte[] head = new byte[16];
        int boxes = 0;
        // Checking offset+8 first means an 8-byte header fits, and the 4096 cap bounds the loop
        // per level.
        while (offset + 8 <= end && boxes++ < 4096) {
            // Sixteen bytes are read so that a 64-bit largesize is available when present, and
            // fewer than 8 means the header is truncated.
            if (io.read(offset, head, 16) < 8) {
                break;
            }
            long size = u32(head, 0);
            String type = new String(head, 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            // Size 1 means the real size is the 64-bit field at bytes 8..15, and size 0 means the
            // box runs to the end of its parent.
            if (size == 1) {
                size = u64(head, 8);
                header = 16;
            } else if (size == 0) {
                size = end - offset;
            }
            // Rejecting sizes below the header length also stops a zero-size advance from looping
            // forever, and boxes that spill past their parent end the walk.
            if (size < header || offset + size > end) {
                break;
            }
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia")) {
                count += patchMp4(io, offset + header, offset + size, seconds, depth + 1);
            } else if (type.equals("mvhd") || type.equals("tkhd") || type.equals("mdhd")) {
                byte[] version = new byte[1];
                if (io.read(offset + header, version, 1) == 1) {
                    if (version[0] == 0 && size >= header + 12) {
                        byte[] times = new byte[8];
                        put32(times, 0, seconds);
                        put32(times, 4, seconds);
                        io.write(offset + header + 4, times);
                        count++;
                    } else if (version[0] == 1 && size >= header + 20) {
                        byte[] times = new byte[16];
                        put64(times, 0, seconds);
                        put64(times, 8, seconds);
                        io.write(offset + header + 4, times);
                        count++;
                    }
                }
            }
            offset += size;
        }
        return count;
    }

    static int patchExif(Io io, long millis, TimeZone zone) throws IOException {
        // Reads at most SCAN_LIMIT bytes, so the int cast cannot overflow, and input shorter than
        // 12 bytes gives 0.
        int size = (int) Math.max(0, Math.min(io.size(), SCAN_LIMIT));
        byte[] buffer = new byte[size];
        int read = io.read(0, buffer, buffer.length);
        if (read < 12) {
            return 0;
        }
        // The buffer was read from file offset 0, so this buffer index is also the file offset of
        // the TIFF header.
        long tiff = findTiff(buffer, read);
        if (tiff < 0) {
            return 0;
        }
        byte[] datetime = exifDate(millis, zone).getBytes(StandardCharsets.US_ASCII);
        byte[] offset = exifOffset(millis, zone).getBytes(StandardCharsets.US_ASCII);
        return patchIfds(io, buffer, read, (int) tiff, datetime, offset);
    }

    /**
     * Positional access to the file. read may return fewer bytes than asked for, and callers check
     * that count.
     */
    interface Io {
        int read(long offset, byte[] buffer, int length) throws IOException;

        long size() throws IOException;

        void write(long offset, byte[] data) throws IOException;
    }

    /**
     * Looks first for the JPEG APP1 "Exif\0\0" marker, then for the PNG eXIf chunk type, and
     * returns the first candidate followed by a valid TIFF header. A bare TIFF file matches the
     * fallback at offset 0. The i+10 bound keeps data[i+5] in range.
     */
    static long findTiff(byte[] data, int length) {
        for (int i = 0; i + 10 <= length; i++) {
            if (data[i] == 'E' && data[i + 1] == 'x' && data[i + 2] == 'i'
                    && data[i + 3] == 'f' && data[i + 4] == 0 && data[i + 5] == 0) {
                if (tiffAt(data, length, i + 6)) {
                    return i + 6;
                }
            }
            if (data[i] == 'e' && data[i + 1] == 'X' && data[i + 2] == 'I' && data[i + 3] == 'f') {
                if (tiffAt(data, length, i + 4)) {
                    return i + 4;
                }
            }
        }
        if (tiffAt(data, length, 0)) {
            return 0;
        }
        return -1;
    }

    /**
     * "II" followed by 42 little-endian, or "MM" followed by 42 big-endian. At least 8 bytes are
     * required so that the IFD0 offset at at+4 can be read.
     */
    static boolean tiffAt(byte[] data, int length, int at) {
        if (at + 8 > length) {
            return false;
        }
        return (data[at] == 'I' && data[at + 1] == 'I' && data[at + 2] == 42 && data[at + 3] == 0)
                || (data[at] == 'M' && data[at + 1] == 'M' && data[at + 2] == 0 && data[at + 3] == 42);
    }

    // Visits IFD0 and any Exif sub-IFDs, overwriting the ASCII date/time and offset-time tags in place.
    static int patchIfds(Io io, byte[] data, int length, int tiff, byte[] datetime, byte[] offset) throws IOException {
        // The byte-order mark decides how every later rd16 and rd32 call decodes values.
        boolean little = data[tiff] == 'I';
        int count = 0;
        // The queue holds IFD0 plus up to two Exif sub-IFD pointers, and next counts the filled
        // slots. The next-IFD link after each entry table is never read, so IFD1 is not visited.
        long[] queue = new long[3];
        queue[0] = rd32(data, tiff + 4, little);
        queue[1] = -1;
        queue[2] = -1;
        int next = 1;
        for (int slot = 0; slot < next && slot < queue.length; slot++) {
            long offsetIfd = queue[slot];
            // IFD offsets are relative to the TIFF header. A zero offset, or a table whose entry
            // count falls past the buffer, is skipped.
            int entryStart = (int) (tiff + offsetIfd);
            if (offsetIfd <= 0 || entryStart + 2 > length) {
                continue;
            }
            int entries = rd16(data, entryStart, little);
            // A table claiming more than 512 entries is treated as corrupt.
            if (entries > 512) {
                continue;
            }
            for (int index = 0; index < entries; index++) {
                // Each entry is 12 bytes: a 16-bit tag, a 16-bit type, a 32-bit count and a 32-bit
                // value or offset.
                int entry = entryStart + 2 + index * 12;
                if (entry + 12 > length) {
                    break;
                }
                int tag = rd16(data, entry, little);
                int type = rd16(data, entry + 2, little);
                long entryCount = rd32(data, entry + 4, little);
                long value = rd32(data, entry + 8, little);
                // Exif IFD pointer
                if (tag == 0x8769 && next < queue.length) {
                    queue[next++] = value;
                    continue;
                }
                // Type 2 is ASCII, the only type whose values are rewritten.
                if (type != 2) {
                    continue;
                }
                // DateTime, DateTimeOriginal, DateTimeDigitized
                if ((tag == 0x0132 || tag == 0x9003 || tag == 0x9004) && entryCount >= 20) {
                    long target = tiff + value;
                    if (target + 19 <= length && target > tiff) {
                        io.write(target, datetime);
                        count++;
                    }
                // OffsetTime, OffsetTimeOriginal, OffsetTimeDigitized
                } else if ((tag == 0x9010 || tag == 0x9011 || tag == 0x9012)
                        && entryCount == 7 && offset.length == 6) {
                    long target = tiff + value;
                    if (target + 6 <= length && target > tiff) {
                        io.write(target, offset);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Big-endian unsigned read; the 0xFF masks stop sign extension.
     */
    static long u32(byte[] data, int at) {
        return ((long) (data[at] & 0xFF) << 24)
                | ((long) (data[at + 1] & 0xFF) << 16)
                | ((long) (data[at + 2] & 0xFF) << 8)
                | (data[at + 3] & 0xFF);
    }

    /**
     * Both halves are non-negative, so OR-ing them works. A top bit set in the high word gives a
     * negative long.
     */
    static long u64(byte[] data, int at) {
        return (u32(data, at) << 32) | u32(data, at + 4);
    }

    /**
     * Big-endian write of the low 32 bits, so for version-0 boxes any higher bits of the value are
     * lost.
     */
    static void put32(byte[] data, int at, long value) {
        data[at] = (byte) (value >>> 24);
        data[at + 1] = (byte) (value >>> 16);
        data[at + 2] = (byte) (value >>> 8);
        data[at + 3] = (byte) value;
    }

    static void put64(byte[] data, int at, long value) {
        put32(data, at, value >>> 32);
        put32(data, at + 4, value);
    }

    static int rd16(byte[] data, int at, boolean little) {
        return little ? ((data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8))
                : (((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF));
    }

    static long rd32(byte[] data, int at, boolean little) {
        return little ? ((long) (data[at] & 0xFF) | ((long) (data[at + 1] & 0xFF) << 8)
                | ((long) (data[at + 2] & 0xFF) << 16) | ((long) (data[at + 3] & 0xFF) << 24))
                : u32(data, at);
    }

    /**
     * Holds separate read and write channels because stamp opens two streams on one descriptor,
     * while stampFile passes the same channel twice. Positional calls leave the channel positions
     * unchanged.
     */
    static final class ChannelIo implements Io {
        final FileChannel r;
        final FileChannel w;

        ChannelIo(FileChannel reader, FileChannel writer) {
            this.r = reader;
            this.w = writer;
        }

        @Override
        public long size() throws IOException {
            return r.size();
        }

        @Override
        public int read(long offset, byte[] buffer, int length) throws IOException {
            ByteBuffer target = ByteBuffer.wrap(buffer, 0, length);
            int total = 0;
            while (target.hasRemaining()) {
                int read = r.read(target, offset + total);
                if (read <= 0) {
                    break;
                }
                total += read;
            }
            return total;
        }

        @Override
        public void write(long offset, byte[] data) throws IOException {
            ByteBuffer source = ByteBuffer.wrap(data);
            int total = 0;
            while (source.hasRemaining()) {
                total += w.write(source, offset + total);
            }
        }
    }

    /**
     * A single "now" value feeds the file contents, the record update and the rescan. Each of the
     * three stages has its own try, so a failure is logged under its own tag and the remaining
     * stages still run.
     */
    static void stamp(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The "rw" mode is needed because the patches write in place.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "rw")) {
            if (descriptor != null) {
                try (FileInputStream input = new FileInputStream(descriptor.getFileDescriptor());
                     FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
                    stampIo(new ChannelIo(input.getChannel(), output.getChannel()), now, TimeZone.getDefault());
                    // Flushes the patched bytes to storage before the provider record is updated.
                    output.getFD().sync();
                }
            }
        } catch (Throwable error) {
            RingLog439.note(context, "ps450.date.stamp", error);
        }
        try {
            ContentValues values = new ContentValues();
            // date_modified is in seconds, while datetaken is in milliseconds and is only set on
            // API 29 and above.
            values.put("date_modified", now / 1000L);
            if (Build.VERSION.SDK_INT >= 29) {
                values.put("datetaken", now);
            }
            context.getContentResolver().update(uri, values, null, null);
        } catch (Throwable error) {
            RingLog439.note(context, "ps450.date.row", error);
        }
        try {
            // On API 30 and above, the file path from the record's _data column is queried and
            // passed to the media scanner. A null or empty path skips the scan.
            if (Build.VERSION.SDK_INT >= 30) {
                String path = null;
                try (Cursor cursor = context.getContentResolver().query(uri,
                            new String[]{"_data"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                }
                if (path != null && !path.isEmpty()) {
                    MediaScannerConnection.scanFile(context.getApplicationContext(),
                            new String[]{path}, null, null);
                }
            }
        } catch (Throwable error) {
            RingLog439.note(context, "ps450.date.scan", error);
        }
    }

    /**
     * Stamps a plain file and then sets its modification time to the same instant. No media record
     * is updated. A false result from setLastModified is logged with a null error.
     */
    static void stampFile(Context context, File file) {
        if (file == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try (RandomAccessFile random = new RandomAccessFile(file, "rw")) {
            stampIo(new ChannelIo(random.getChannel(), random.getChannel()), now, TimeZone.getDefault());
            random.getFD().sync();
        } catch (Throwable error) {
            RingLog439.note(context, "ps450.date.file", error);
        }
        try {
            if (!file.setLastModified(now)) {
                RingLog439.note(context, "ps450.date.mtime", null);
            }
        } catch (Throwable error) {
            RingLog439.note(context, "ps450.date.mtime", error);
        }
    }
}
