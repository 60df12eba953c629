/*
 * Verifies an MP3 by walking it header by header through one buffered stream, never decoding
 * audio. Each four-byte frame header gives the frame's size, the stream skips the rest of that
 * frame, and the next header is read. Version and sample rate from the first frame must hold for
 * every later one. The walk succeeds only when a frame ends exactly at the file's end or just
 * before a trailing ID3v1 tag, which tagAt checks by reopening the file.
 */
package com.privonex.ucturbo;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** Checks that a file is one whole MP3 track, frame by frame, as a player would read it. */
final class VdMp3Verify {
    private VdMp3Verify() {}

    /**
     * Kilobits per second by bitrate index; row 0 serves MPEG-1, row 1 both MPEG-2 versions.
     */
    private static final int[][] KBPS = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /**
     * Sample rates by version family (row) and rate index (column).
     */
    private static final int[][] RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

    /**
     * An optional ID3v2 tag, then Layer III frames of one MPEG version and sample rate that end
     * exactly at the end of the file (or at a 128-byte ID3v1 tag). expectedBytes 0 takes any
     * length, otherwise the file must be that long. Returns the file's length.
     */
    static long verify(File mp3, long expectedBytes, AtomicBoolean cancelled) throws IOException {
        long length = mp3.length();
        if (!mp3.isFile() || length < 4) throw new IOException("MP3 output missing or empty");
        if (expectedBytes > 0 && length != expectedBytes) throw new IOException("MP3 size differs from the record");
        long at = 0, frames = 0;
        int version = -1, rate = -1;
        try (InputStream in = new BufferedInputStream(new FileInputStream(mp3), 65536)) {
            byte[] h = new byte[10];
            read(in, h, 4);
            if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                read(in, h, 4, 6);
                // ID3v2 sizes are synchsafe: seven bits per byte, plus the 10-byte header, so
                // bytes 0,0,2,1 give 2<<7|1 = 257 and a tag of 267 bytes.
                long tag = 10 + ((h[6] & 127L) << 21 | (h[7] & 127L) << 14 | (h[8] & 127L) << 7 | (h[9] & 127L));
                skip(in, tag - 10);
                at = tag;
                if (at + 4 > length) throw new IOException("MP3 holds no audio frames");
                read(in, h, 4);
            }
            while (true) {
                // Cancellation is polled once every 1024 frames, including before the first one.
                if ((frames & 1023) == 0 && cancelled.get()) throw new IOException("MP3 check canceled");
                int b1 = h[1] & 255, b2 = h[2] & 255;
                // Layer bits 01 mean Layer III; the last of the shifted bits read below is the
                // padding flag.
                int v = b1 >> 3 & 3, layer = b1 >> 1 & 3, bitrate = b2 >> 4, r = b2 >> 2 & 3;
                if ((h[0] & 255) != 255 || (b1 & 0xE0) != 0xE0 || v == 1 || layer != 1
                        || bitrate == 0 || bitrate == 15 || r == 3)
                    throw new IOException("MP3 frame broken at byte " + at);
                // Version bits: 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5.
                int family = v == 3 ? 0 : v == 2 ? 1 : 2;
                // The first frame fixes version and rate; any later frame that differs fails.
                if (frames > 0 && (family != version || r != rate)) throw new IOException("MP3 format changes at byte " + at);
                version = family;
                rate = r;
                // Example: MPEG-1, bitrate index 9 (128) and rate index 0 (44100) give
                // 144000*128/44100 = 417 bytes, or 418 when padded.
                int size = (family == 0 ? 144000 : 72000) * KBPS[family == 0 ? 0 : 1][bitrate] / RATES[family][r]
                        + (b2 >> 1 & 1);
                at += size;
                frames++;
                if (at == length || at + 128 == length && tagAt(mp3, at)) return length;
                if (at + 4 > length) throw new IOException("MP3 ends inside a frame");
                // The header's four bytes are already consumed, so only the frame's remainder is
                // skipped.
                skip(in, size - 4);
                read(in, h, 4);
            }
        }
    }

    private static boolean tagAt(File mp3, long at) throws IOException {
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(mp3, "r")) {
            f.seek(at);
            return f.read() == 'T' && f.read() == 'A' && f.read() == 'G';
        }
    }

    private static void read(InputStream in, byte[] b, int n) throws IOException { read(in, b, 0, n); }

    private static void read(InputStream in, byte[] b, int off, int n) throws IOException {
        for (int done = 0; done < n; ) {
            int got = in.read(b, off + done, n - done);
            if (got < 0) throw new EOFException("MP3 ends inside a frame");
            done += got;
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip may return 0 before the end, so one read tells a stall from a real end of file.
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException("MP3 ends inside a frame");
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
