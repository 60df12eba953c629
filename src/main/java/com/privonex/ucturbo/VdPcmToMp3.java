/*
 * Converts a content or file Uri to an MP3 file by pulling samples of the first audio track
 * through MediaExtractor into a MediaCodec decoder, then feeding each decoded PCM16 block to
 * VdMp3Encoder in chunks. Queuing input and draining output alternate in one loop with 10 ms
 * dequeue waits until the decoder signals end of stream. The loop aborts on cancel, thread
 * interrupt, a 30-minute total limit, 30 seconds without progress, or output past 512 MiB. Any
 * failure leaves no output file, and runtime codec errors surface as IOException.
 */
package com.privonex.ucturbo;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

// Decodes the first audio track of a local source to PCM16 and encodes it to MP3.
final class VdPcmToMp3 {
    static void convert(Context context, Uri source, File output, int kbps, AtomicBoolean cancel) throws IOException {
        String scheme = source.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            throw new IOException("Conversion needs a local saved source");
        }
        // Checked before the try, so an existing file is rejected without reaching the finally
        // block, which would otherwise delete it.
        if (output.exists()) throw new IOException("Output already exists");
        MediaExtractor e = new MediaExtractor();
        MediaCodec d = null;
        VdMp3Encoder enc = null;
        // Absolute cap of 30 minutes; lastProgress drives the separate 30-second stall check
        // inside the loop.
        long deadline = SystemClock.elapsedRealtime() + 30L * 60L * 1000L;
        long lastProgress = SystemClock.elapsedRealtime();
        boolean complete = false;
        // Try-with-resources closes the stream before the finally block runs, so the cleanup
        // delete acts on a closed file.
        try (FileOutputStream out = new FileOutputStream(output)) {
            e.setDataSource(context, source, null);
            int track = -1; MediaFormat fmt = null;
            for (int i = 0; i < e.getTrackCount(); i++) {
                MediaFormat f = e.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (track < 0) throw new IOException("No audio track in source");
            e.selectTrack(track);
            d = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            d.configure(fmt, null, null, 0); d.start();
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            // Sized as 1.25 times the largest chunk of 65536 frames plus 7200 bytes, that is 7200
            // + 81920 = 89120 bytes, and reused for every encode and finish call.
            byte[] mp3 = new byte[7200 + (64 * 1024 * 5) / 4];
            boolean inDone = false;
            boolean outDone = false;
            int ch = 0;
            int rate = 0;
            long frames = 0;
            while (!outDone) {
                long now = SystemClock.elapsedRealtime();
                if (cancel.get() || Thread.currentThread().isInterrupted()) throw new IOException("Conversion canceled");
                // Progress means queuing an input buffer, handling a format change or releasing an
                // output buffer; 30 seconds with none of these counts as a stall.
                if (now > deadline || now - lastProgress > 30_000) throw new IOException("Conversion timed out");
                if (!inDone) {
                    int ii = d.dequeueInputBuffer(10_000);
                    if (ii >= 0) {
                        ByteBuffer ib = d.getInputBuffer(ii);
                        if (ib == null) throw new IOException("Decoder input unavailable");
                        ib.clear(); int n = e.readSampleData(ib, 0);
                        // A negative read means the extractor is exhausted, so one empty buffer
                        // flagged end of stream is queued and no more input is requested.
                        if (n < 0) { inDone = true; d.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); }
                        else { d.queueInputBuffer(ii, 0, n, e.getSampleTime(), 0); e.advance(); }
                        lastProgress = now;
                    }
                }
                int oi = d.dequeueOutputBuffer(bi, 10_000);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = d.getOutputFormat();
                    int newCh = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int newRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (of.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            && of.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT)
                        throw new IOException("Only decoded PCM16 is supported");
                    // The encoder is built once from the first reported format, so a later change
                    // of channels or rate aborts instead of re-creating it.
                    if (enc != null && (newCh != ch || newRate != rate))
                        throw new IOException("Audio format changed during conversion");
                    if (enc == null) {
                        // Sources with more than two channels are encoded as stereo, and the
                        // per-chunk downmix below supplies the matching input.
                        int outCh = Math.min(2, newCh);
                        enc = new VdMp3Encoder(newRate, outCh, kbps);
                    }
                    ch = newCh;
                    rate = newRate;
                    lastProgress = now;
                } else if (oi >= 0) {
                    try {
                        if (bi.size > 0) {
                            if (enc == null) throw new IOException("No decoder format");
                            ByteBuffer ob = d.getOutputBuffer(oi);
                            // The block must lie inside the buffer and hold whole frames of ch
                            // 16-bit samples; stereo, for example, needs a size divisible by 4.
                            if (ob == null || bi.offset < 0 || bi.size < 0
                                    || bi.offset + bi.size > ob.capacity() || bi.size % (ch * 2) != 0)
                                throw new IOException("Invalid decoded audio block");
                            ob.position(bi.offset); ob = ob.slice();
                            ob.limit(bi.size);
                            ShortBuffer r = ob.order(ByteOrder.nativeOrder()).asShortBuffer();
                            while (r.hasRemaining()) {
                                // Example: a stereo block of 4096 bytes gives 2048 shorts, so
                                // fcount = min(65536, 1024) = 1024 frames in one pass; larger
                                // blocks are split at 65536 frames to fit the mp3 buffer.
                                int fcount = Math.min(64 * 1024, r.remaining() / ch);
                                if (fcount <= 0) throw new IOException("Truncated PCM frame");
                                short[] pcm = new short[fcount * ch];
                                r.get(pcm);
                                short[] encIn = ch > 2 ? Vd450.downmix(pcm, fcount, ch) : pcm;
                                int n = enc.encode(encIn, fcount, mp3);
                                out.write(mp3, 0, n);
                                frames += fcount;
                                // Checked after each chunk, so the file stops growing at about 512
                                // MiB plus one chunk.
                                if (out.getChannel().position() > 512L * 1024L * 1024L)
                                    throw new IOException("MP3 exceeds conversion size limit");
                                if (cancel.get()) throw new IOException("Conversion canceled");
                            }
                        }
                        // End of stream can arrive on a buffer that also carries data, so the flag
                        // is read only after that data is encoded.
                        outDone = (bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    } finally { d.releaseOutputBuffer(oi, false); }
                    lastProgress = now;
                }
            }
            // Rejects sources that decoded no PCM frames, so finish never runs on an encoder that
            // received no input.
            if (enc == null || frames == 0) throw new IOException("No decoded audio");
            int n = enc.finish(mp3); out.write(mp3, 0, n);
            out.flush();
            // Forces the data to storage before the length check and before the file is kept.
            out.getFD().sync();
            if (cancel.get()) throw new IOException("Conversion canceled");
            if (output.length() < 4) throw new IOException("Empty MP3 output");
            complete = true;
        } catch (RuntimeException dead) {
            // Codec failures are reported as IOException.
            throw new IOException("Audio conversion failed", dead);
        } finally {
            // Each release is wrapped separately so one failure does not skip the rest; the output
            // file is deleted unless every step succeeded.
            if (enc != null) try { enc.close(); } catch (RuntimeException ignored) {}
            if (d != null) try { d.stop(); } catch (RuntimeException ignored) {}
            if (d != null) try { d.release(); } catch (RuntimeException ignored) {}
            try { e.release(); } catch (RuntimeException ignored) {}
            if (!complete) output.delete();
        }
    }
}
