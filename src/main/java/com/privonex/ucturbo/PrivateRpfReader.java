/*
 * Opens an encrypted chunked file, validates its length layout and its authenticated final record
 * up front, then serves plaintext by position. The layout is a 4-byte magic, then records of a
 * 4-byte length, up to 65536 payload bytes and 28 more stored bytes, then a 32-byte final record
 * whose length field is zero. readAt maps a position to a chunk, chunk decrypts and caches one
 * record at a time, and stream wraps readAt in an InputStream that shares the same file handle,
 * cache and close.
 */
package com.privonex.ucturbo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Chunk-authenticated random-access reader for version-1 .rpf files.
 *
 * <p>Only the selected decrypted chunk is kept in memory; there is no whole-file
 * byte[] or temporary plaintext.
 */
final class PrivateRpfReader implements Closeable {
   static final int END = 32;
   /**
    * Size of one full record on disk: a 4-byte length, 65536 plaintext bytes and 28 more stored
    * bytes.
    */
   static final int REC = 65568;

   final long size;
   private final RandomAccessFile raf;
   private final byte[] key;
   private final String id;
   private final long fullChunks;
   private final int lastLen;
   private byte[] cached;
   /**
    * Single-entry cache; -1 means no chunk is held.
    */
   private long cachedIndex = -1;

   PrivateRpfReader(final File file, final byte[] key, final String id) throws IOException {
      this.key = key;
      this.id = id;
      raf = new RandomAccessFile(file, "r"); //$NON-NLS-1$
      try {
         final long total = raf.length();
         // 4-byte magic plus the final record
         if (total < 36L) {
            throw new IOException("Private file too short");
         }
         if (raf.readInt() != 1380992561) {
            throw new IOException("Unknown private file format");
         }
         // For 100000 plaintext bytes the file is 4 + 65568 + 34496 + 32 = 100100 bytes, so the
         // payload of 100064 gives one full record and a remainder of 34496, making lastLen 34464
         // and size 100000. A remainder of 1 to 32, or a last chunk of 65536 or more, is rejected.
         final long payload = total - 4L - END;
         final long whole = payload / REC;
         final long remainder = payload % REC;
         if (remainder != 0L && (remainder <= END || remainder - END >= 65536L)) {
            throw new IOException("Invalid private file length");
         }
         fullChunks = whole;
         lastLen = remainder == 0L ? 0 : (int) (remainder - END);
         size = fullChunks * 65536L + lastLen;
         // Caps size at 2^31 bytes so chunk indexes and in-chunk offsets fit the int casts used
         // later.
         if (size > 2147483648L) throw new IOException("Invalid private file length");
         final long chunks = fullChunks + (lastLen > 0 ? 1 : 0);
         raf.seek(total - END);
         if (raf.readInt() != 0) throw new IOException("Invalid final record");
         final byte[] s = new byte[28];
         raf.readFully(s);
         // The final record is opened with associated data built from the id, the chunk count and
         // the size, and must hold zero plaintext bytes.
         if (PrivateFileCrypto.open(key, s, PrivateFileCrypto.aad(id, (int) chunks, size, true)).length != 0) {
            throw new IOException("Invalid final record");
         }
      } catch (final IOException error) {
         // The handle is closed on every failure because no reader object exists for a caller to
         // close; exceptions other than IOException are wrapped as IOException.
         try { raf.close(); } catch (final IOException ignore) {}
         throw error;
      } catch (final Exception error) {
         try { raf.close(); } catch (final IOException ignore) {}
         throw new IOException("Private file check failed", error);
      }
   }

   /**
    * Reads at most to the end of one chunk, so it can return fewer bytes than asked. With size
    * 100000, pos 70000 is chunk 1 at offset 4464 and yields at most 30000 bytes. Returns -1 at or
    * past the end and 0 when len is not positive.
    */
   synchronized int readAt(final long pos, final byte[] buf, final int off, final int len)
         throws IOException {
      if (pos < 0) throw new IOException("Negative position");
      if (pos >= size) return -1;
      if (len <= 0) return 0;
      final long ci = pos / 65536L;
      final int inside = (int) (pos % 65536L);
      final byte[] source = chunk(ci);
      final int n = Math.min(len, source.length - inside);
      if (n <= 0) return -1;
      System.arraycopy(source, inside, buf, off, n);
      return n;
   }

   /**
    * Decrypts record ci from offset 4 + ci * REC. It checks the stored length against the expected
    * 65536 or lastLen, and binds the index and plaintext offset into the associated data. The
    * previous plaintext is zeroed before it is replaced.
    */
   private byte[] chunk(final long ci) throws IOException {
      if (ci == cachedIndex && cached != null) return cached;
      final int expected = ci < fullChunks ? 65536 : lastLen;
      if (expected <= 0) throw new IOException("Chunk out of range");
      raf.seek(4L + ci * (long) REC);
      final int length = raf.readInt();
      if (length != expected) throw new IOException("Invalid chunk length");
      final byte[] stored = new byte[length + 28];
      raf.readFully(stored);
      final byte[] plain;
      try {
         plain = PrivateFileCrypto.open(key, stored,
               PrivateFileCrypto.aad(id, (int) ci,
                     ci * 65536L, false));
      } catch (final Exception error) {
         throw new IOException("Private file chunk failed authentication", error);
      }
      if (plain.length != length) throw new IOException("Invalid chunk");
      if (cached != null) Arrays.fill(cached, (byte) 0);
      cached = plain;
      cachedIndex = ci;
      return plain;
   }

   /**
    * Each call returns a new stream with its own position starting at 0; all streams share this
    * reader, so closing any of them closes the reader for all.
    */
   InputStream stream() {
      return new InputStream() {
         private long position;

         @Override public int read() throws IOException {
            final byte[] b = new byte[1];
            return read(b, 0, 1) <= 0 ? -1 : (b[0] & 0xff);
         }

         @Override public int read(final byte[] buf, final int off, final int len) throws IOException {
            final int n = readAt(position, buf, off, len);
            if (n > 0) position += n;
            return n;
         }

         // Clamps to the bytes left, so the position never moves backward or past size.
         @Override public long skip(final long count) {
            final long n = Math.max(0L, Math.min(count, size - position));
            position += n;
            return n;
         }

         @Override public int available() {
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, size - position));
         }

         @Override public void close() throws IOException {
            PrivateRpfReader.this.close();
         }
      };
   }

   @Override
   public synchronized void close() throws IOException {
      // Zeroes the cached plaintext before releasing the file.
      if (cached != null) Arrays.fill(cached, (byte) 0);
      cached = null;
      raf.close();
   }
}
