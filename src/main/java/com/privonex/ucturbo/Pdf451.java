/*
 * Prepares PDF inputs and pictures for PdfBox-Android work: a check that throws for protected
 * documents, a private cache copy of a document for OCR, and conversion of a picture file into a
 * PDF image. Picture conversion reads the file's first 256 KiB with head and uses jpegComponents
 * to tell plain three-component JPEGs from everything else. Only when the bytes cannot be embedded
 * as they are does it fall back to decodeCapped, rotation and JPEG re-encoding. The class holds no
 * state; every method is static and none depends on another being called first.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * PDF helpers built on the PdfBox-Android and Android imaging APIs.
 */
final class Pdf451 {
    private Pdf451() {}

    // Only encrypted, assembly-restricted or signed documents are rejected; any other load failure is ignored.
    static void insertCheck(File file) throws IOException {
        // A load failure other than a wrong password leaves locked false, so damaged or unreadable
        // files pass this check.
        boolean locked = false;
        try {
            boolean protectedDoc;
            // The temp-file-only memory setting keeps the parsed document off the heap, and the
            // document is closed before the flag is used.
            try (PDDocument document = PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly())) {
                protectedDoc = document.isEncrypted() || !document.getCurrentAccessPermission().canAssembleDocument()
                        || !document.getSignatureDictionaries().isEmpty();
            }
            locked = protectedDoc;
        } catch (InvalidPasswordException e) {
            // A password the loader cannot open with counts as protected, the same as an encrypted
            // document.
            locked = true;
        } catch (Throwable ignored) {}
        if (locked) throw new IOException("protected");
    }

    /**
     * Returns a new file in the cache directory that the caller owns and must delete; on any
     * failure no partial copy is left behind.
     */
    static File ocrCopy(Context context, PdfToolsUi.Doc doc) throws Exception {
        File copy = File.createTempFile("ocr_page_", ".pdf", context.getCacheDir());
        PdfAdvancedEngine.ViewCopy onceCopy = null;
        try {
            // A document with a password is read through a one-time copy from
            // PdfAdvancedEngine.openOnce; any other document is copied from doc.file directly.
            if (doc.password != null) {
                onceCopy = PdfAdvancedEngine.openOnce(context, doc.src(), PdfToolsUi.openOnceDir(context));
            }
            PdfInput.copy(new FileInputStream(onceCopy != null ? onceCopy.file : doc.file), copy);
        } catch (Throwable e) {
            // The one-time copy is removed on both the failure and success paths, but only when it
            // is flagged temporary.
            if (onceCopy != null && onceCopy.temporary && onceCopy.file != null) PdfToolsUi.del(onceCopy.file);
            PdfToolsUi.del(copy);
            throw e;
        }
        if (onceCopy != null && onceCopy.temporary && onceCopy.file != null) PdfToolsUi.del(onceCopy.file);
        return copy;
    }

    /**
     * Non-JPEG input, and a three-component JPEG with no EXIF rotation, is embedded from the file
     * bytes. Any other JPEG, such as one with one or four components or a 90-degree EXIF rotation,
     * is decoded, turned upright and re-encoded at quality 0.92.
     */
    static PDImageXObject wmPicture(File file, PDDocument document) throws IOException {
        // Only the first 256 KiB is scanned, so a JPEG whose frame header lies further in yields
        // -1 and is embedded as it is.
        int components = jpegComponents(head(file, 256 * 1024));
        if (components < 0) return PDImageXObject.createFromFileByContent(file, document);
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (value == ExifInterface.ORIENTATION_ROTATE_90) orientation = 90;
            else if (value == ExifInterface.ORIENTATION_ROTATE_180) orientation = 180;
            else if (value == ExifInterface.ORIENTATION_ROTATE_270) orientation = 270;
        } catch (Throwable ignored) {}
        if (components == 3 && orientation == 0) return PDImageXObject.createFromFileByContent(file, document);
        // Decoding caps the longer side near 3000 pixels, so a large photo is downsampled before
        // re-encoding.
        Bitmap source = decodeCapped(file.getPath(), 3000);
        if (source == null) throw new IllegalArgumentException("Cannot decode picture");
        try {
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                // createBitmap can hand back the same bitmap, so the source is recycled only when
                // a new one was made; the finally block then frees whichever bitmap is current.
                if (oriented != source) {
                    source.recycle();
                    source = oriented;
                }
            }
            return JPEGFactory.createFromImage(document, source, 0.92f);
        } finally {
            source.recycle();
        }
    }

    /**
     * Picks the smallest power-of-two sample size that fits maxSide. For a 5000x4000 file with
     * maxSide 3000, it tries 5000/1 and then 5000/2 = 2500, so sample is 2. Returns null when the
     * bounds pass cannot read a size.
     */
    static Bitmap decodeCapped(String path, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (largest / sample > maxSide) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Loops because one read may return fewer bytes than asked. A file shorter than max gives a
     * shorter array, and any I/O error gives an empty one.
     */
    static byte[] head(File file, int max) {
        byte[] buffer = new byte[max];
        int used = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (used < max) {
                int read = input.read(buffer, used, max - used);
                if (read <= 0) break;
                used += read;
            }
        } catch (IOException e) {
            return new byte[0];
        }
        return Arrays.copyOf(buffer, used);
    }

    // Returns the component count from the first JPEG SOF segment, or -1 when not found.
    static int jpegComponents(byte[] data) {
        int offset = 2, end = data.length;
        // The data must start with the 0xFF 0xD8 start-of-image marker; fewer than four bytes or
        // any other start gives -1.
        if (end < 4 || (data[0] & 255) != 255 || (data[1] & 255) != 216) return -1;
        while (offset + 9 < end) {
            if ((data[offset] & 255) != 255) return -1;
            int marker = data[offset + 1] & 255;
            if (marker == 255) {
                offset++;
                continue;
            }
            // Markers 0x01 and 0xD0–0xD8 carry no length field, so only the two marker bytes are
            // stepped over.
            if (marker == 1 || (marker >= 208 && marker <= 216)) {
                offset += 2;
                continue;
            }
            // Start-of-frame markers are 0xC0–0xCF except 0xC4, 0xC8 and 0xCC. In such a segment,
            // byte 9 past the marker is the component count, after the two-byte length, the
            // one-byte precision, and the two-byte height and width.
            if (marker >= 192 && marker <= 207 && marker != 196 && marker != 200 && marker != 204) {
                return data[offset + 9] & 255;
            }
            // Any other segment is skipped by its big-endian length, which counts itself but not
            // the marker, hence the extra 2.
            int length = ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
            if (length < 2) return -1;
            offset += 2 + length;
        }
        return -1;
    }
}
