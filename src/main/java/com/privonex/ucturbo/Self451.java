package com.privonex.ucturbo;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * Restore self-test, dating part: a photo carrying an old EXIF date and a video carrying old MP4
 * times, both made here in memory, must come out of Ps450Date dated now, as a restored file is.
 */
final class Self451 {
    private Self451() {}

    static boolean run(MainActivity activity, StringBuilder r) throws Exception {
        r.append('\n').append(UiText.t("Date")).append(":\n");
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        byte[] photo = photo();
        int fields = Ps450Date.stampIo(new Mem(photo), now, zone);
        boolean photoOk = fields > 0 && new String(photo, StandardCharsets.US_ASCII).contains(Ps450Date.exifDate(now, zone));
        Ps450SelfTest.line(r, UiText.t("date the photo today"), Ps450Restore.U, photoOk, "fields=" + fields);
        byte[] video = video();
        int boxes = Ps450Date.stampIo(new Mem(video), now, zone);
        boolean videoOk = boxes > 0 && Ps450Date.u32(video, 36) == (Ps450Date.mp4Time(now) & 0xFFFFFFFFL);
        Ps450SelfTest.line(r, UiText.t("date the video today"), Ps450Restore.U, videoOk, "boxes=" + boxes);
        return photoOk && videoOk;
    }

    /** JPEG start, then an APP1 EXIF block whose IFD0 holds one DateTime of 2001. */
    static byte[] photo() {
        byte[] date = "2001:01:01 00:00:00\0".getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[4 + 2 + 6 + 8 + 2 + 12 + 4 + date.length];
        int tiff = 12;
        b[0] = (byte) 0xFF; b[1] = (byte) 0xD8; b[2] = (byte) 0xFF; b[3] = (byte) 0xE1;
        b[4] = (byte) ((b.length - 4) >> 8); b[5] = (byte) (b.length - 4);
        System.arraycopy("Exif\0\0".getBytes(StandardCharsets.US_ASCII), 0, b, 6, 6);
        b[tiff] = 'M'; b[tiff + 1] = 'M'; b[tiff + 3] = 42; b[tiff + 7] = 8;
        b[tiff + 9] = 1;                                           // one entry
        b[tiff + 10] = 0x01; b[tiff + 11] = 0x32; b[tiff + 13] = 2; // DateTime, ASCII
        b[tiff + 17] = 20; b[tiff + 21] = 8 + 2 + 12 + 4;         // count 20, value offset
        System.arraycopy(date, 0, b, tiff + 26, date.length);
        return b;
    }

    /** ftyp, then moov holding an mvhd of version 0 with times of 0 (1904); its times start at byte 36. */
    static byte[] video() {
        byte[] b = new byte[16 + 8 + 8 + 100];
        Ps450Date.put32(b, 0, 16);
        System.arraycopy("ftypisom".getBytes(StandardCharsets.US_ASCII), 0, b, 4, 8);
        Ps450Date.put32(b, 16, 8 + 8 + 100);
        System.arraycopy("moov".getBytes(StandardCharsets.US_ASCII), 0, b, 20, 4);
        Ps450Date.put32(b, 24, 8 + 100);
        System.arraycopy("mvhd".getBytes(StandardCharsets.US_ASCII), 0, b, 28, 4);
        return b;
    }

    /** Ps450Date's file access over a byte array of fixed size. */
    static final class Mem implements Ps450Date.Io {
        final byte[] data;
        Mem(byte[] data) { this.data = data; }
        @Override public int read(long offset, byte[] buffer, int length) {
            if (offset < 0 || offset >= data.length) return 0;
            int n = (int) Math.min(length, data.length - offset);
            System.arraycopy(data, (int) offset, buffer, 0, n);
            return n;
        }
        @Override public long size() { return data.length; }
        @Override public void write(long offset, byte[] bytes) {
            System.arraycopy(bytes, 0, data, (int) offset, bytes.length);
        }
    }
}
