/*
 * Joins separately downloaded media files into one MP4 or WebM file with MediaMuxer. Each input is
 * opened with its own MediaExtractor, and its audio and video tracks are checked and registered
 * with the muxer. After the muxer starts, each registered track is copied sample by sample, and
 * the result is read back to confirm its codecs and track types. Every file and sample step calls
 * guard, so a non-zero stop flag on the item aborts the job. Any failure releases the extractors
 * and muxer before one IOException or Error is rethrown.
 */
package com.privonex.ucturbo;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MediaTrackMux {
    /**
     * A negative timestamp always fails. A decrease is allowed only for AVC or HEVC video on API
     * 25 or newer. For example, with previous 40000, timestamp 33000, video/avc and api 24, it
     * throws the "require Android 7.1+" message. The caller starts previous at -1, so any
     * non-negative first sample passes.
     */
    static void timestamp(String mime, int api, long previous, long timestamp) throws IOException {
        if (timestamp < 0) throw new IOException("Negative sample timestamp unsupported");
        if (timestamp < previous && !(api >= 25 && (mime.equals("video/avc") || mime.equals("video/hevc"))))
            throw new IOException("Nonmonotonic " + (mime.startsWith("video/") ?
                    "video timestamps require Android 7.1+" : "audio sample timestamps unsupported"));
    }

    /**
     * Checked before each input is opened and before each sample is read, so a stop request takes
     * effect within one sample.
     */
    static void guard(DlCore.Item item) throws IOException {
        if (item.stop != 0) throw new IOException("Mux stopped; segment files kept");
    }

    /**
     * Lenient form: needs a video track but not an audio track, and applies no codec plan.
     */
    static void mux(List<File> parts, File output, DlCore.Item item) throws IOException {
        mux(parts, output, item, false);
    }

    /**
     * Requires exactly two inputs and, through strictPair, both a video and an audio track.
     */
    static void muxPair(List<File> parts, File output, DlCore.Item item) throws IOException {
        if (parts.size() != 2) throw new IOException("Expected selected video and audio files");
        mux(parts, output, item, true);
    }

    static void mux(List<File> parts, File output, DlCore.Item item, boolean strictPair) throws IOException {
        mux(parts, output, item, strictPair, null);
    }

    /**
     * Same as the two-input form, but every track must also match the codecs, height and container
     * in the plan.
     */
    static void muxPair(List<File> parts, File output, DlCore.Item item, VdPublicPairPlan expected)
            throws IOException {
        if (parts.size() != 2) throw new IOException("Expected selected pair");
        mux(parts, output, item, true, expected);
    }

    static void mux(List<File> parts, File output, DlCore.Item item, boolean strictPair,
            VdPublicPairPlan expected)
            throws IOException {
        List<MediaExtractor> extractors = new ArrayList<>();
        Set<String> codecs = new HashSet<>();
        MediaMuxer muxer = null;
        boolean started = false;
        Throwable error = null;
        try {
            List<Integer> trackIndexes = new ArrayList<>();
            List<Integer> outputTracks = new ArrayList<>();
            List<Integer> trackExtractors = new ArrayList<>();
            String outputPath = output.getAbsolutePath();
            // WebM only when a plan explicitly asks for it; otherwise MP4 is used, including when
            // there is no plan.
            int format = expected != null && expected.container.equals("webm")
                    ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                    : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            muxer = new MediaMuxer(outputPath, format);
            for (int extractorIndex = 0; extractorIndex < parts.size(); extractorIndex++) {
                File part = parts.get(extractorIndex);
                guard(item);
                MediaExtractor extractor = new MediaExtractor();
                extractors.add(extractor);
                extractor.setDataSource(part.getAbsolutePath());
                for (int track = 0; track < extractor.getTrackCount(); track++) {
                    MediaFormat format_ = extractor.getTrackFormat(track);
                    String mime = format_.getString(MediaFormat.KEY_MIME);
                    if (mime == null || (!mime.startsWith("video/") && !mime.startsWith("audio/")))
                        continue;
                    String type = mime.startsWith("video/") ? "video" : "audio";
                    // The set is keyed by type, so a second video or audio track in any input
                    // fails. The set is compared later with the tracks read back from the output.
                    if (!codecs.add(type)) throw new IOException("Multiple " + type + " tracks need explicit selection");
                    if (expected != null && !mime.equals(type.equals("video")
                            ? VdPairCodecs.videoMime(expected.videoCodec)
                            : VdPairCodecs.audioMime(expected.audioCodec))) {
                        throw new IOException("Couldn't join video and audio for this quality. Try another quality.");
                    }
                    // Height must match the plan for every video codec except h264. Without a
                    // plan, only AVC, HEVC and AAC are accepted. Because this is an else-if chain,
                    // a track that passes either check still goes through the encryption check.
                    if (expected != null && !expected.videoCodec.equals("h264") && type.equals("video")
                            && (!format_.containsKey(MediaFormat.KEY_HEIGHT)
                            || format_.getInteger(MediaFormat.KEY_HEIGHT) != expected.height)) {
                        throw new IOException("Extracted height differs from selected quality");
                    } else if (expected == null && !mime.equals("video/avc") && !mime.equals("video/hevc")
                            && !mime.equals("audio/mp4a-latm")) {
                        throw new IOException("Couldn't join video and audio for this quality. Try another quality.");
                    } else if (format_.containsKey("crypto-mode")
                            || format_.containsKey("crypto-key")) {
                        throw new IOException("Encrypted track unsupported");
                    }
                    // These three lists stay parallel: entry i holds the source track, the muxer
                    // track, and the index of the extractor that owns it.
                    trackIndexes.add(track);
                    outputTracks.add(muxer.addTrack(format_));
                    trackExtractors.add(extractorIndex);
                }
            }
            // Video is always required; audio is required only in strict pair mode.
            if (!codecs.contains("video") || (strictPair && !codecs.contains("audio")))
                throw new IOException("Expected video and audio tracks unavailable");
            muxer.start();
            started = true;
            // One 16 MiB direct buffer is reused for every sample, and larger samples are rejected
            // below.
            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long written = 0;
            long lastTimestamp = 0;
            for (int trackIndex = 0; trackIndex < trackIndexes.size(); trackIndex++) {
                MediaExtractor extractor = extractors.get(trackExtractors.get(trackIndex));
                // Only one track is selected, so readSampleData returns just that track's samples.
                // One extractor can supply both video and audio, so seekTo(0) rewinds it for the
                // second pass.
                for (int track = 0; track < extractor.getTrackCount(); track++)
                    extractor.unselectTrack(track);
                extractor.selectTrack(trackIndexes.get(trackIndex));
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                String inputMime = extractor.getTrackFormat(trackIndexes.get(trackIndex))
                        .getString(MediaFormat.KEY_MIME);
                // Starting at -1 lets any non-negative first timestamp pass the ordering check.
                long lastInput = -1;
                long samples = 0;
                while (true) {
                    guard(item);
                    // When Pl450.dueSpaceCheck reports that a check is due for this sample count,
                    // the output size (with a plan) and free space are tested. The job stops once
                    // free space falls below 32 MiB.
                    if (Pl450.dueSpaceCheck(samples)) {
                        if (expected != null && output.length() > 25000000000L)
                            throw new IOException("Merged output exceeds 25 GB; inputs kept");
                        if (output.getParentFile().getUsableSpace() < 32 * 1024 * 1024L)
                            throw new IOException("Not enough mux storage; inputs kept");
                    }
                    // Before API 28 the size is unknown, so the end of the track is detected only
                    // when readSampleData returns a negative count.
                    long size = Build.VERSION.SDK_INT >= 28 ? extractor.getSampleSize() : -1;
                    if (Build.VERSION.SDK_INT >= 28 && size < 0) break;
                    if (size > buffer.capacity()) throw new IOException("Media sample exceeds mux limit");
                    buffer.clear();
                    int read = extractor.readSampleData(buffer, 0);
                    if (read < 0) break;
                    if (read > buffer.capacity()) throw new IOException("Media sample exceeds mux limit");
                    long timestamp = extractor.getSampleTime();
                    timestamp(inputMime, Build.VERSION.SDK_INT, lastInput, timestamp);
                    int flags = extractor.getSampleFlags();
                    if ((flags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0)
                        throw new IOException("Encrypted samples unsupported");
                    // Only the sync flag is carried over, as a key-frame flag; encrypted samples
                    // were rejected just above.
                    int muxerFlags = (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    info.set(0, read, timestamp, muxerFlags);
                    muxer.writeSampleData(outputTracks.get(trackIndex), buffer, info);
                    written++;
                    samples++;
                    lastTimestamp = Math.max(lastTimestamp, timestamp);
                    // lastInput is updated only after a successful advance, so the next sample is
                    // compared with this one.
                    if (!extractor.advance()) break;
                    lastInput = timestamp;
                }
                // An input track that yields no samples fails the whole join.
                if (samples == 0) throw new IOException("Empty media track");
            }
            // Stopping and releasing here finalizes the file before it is read back. Clearing
            // started and muxer keeps the finally block from stopping or releasing it a second
            // time.
            muxer.stop();
            started = false;
            muxer.release();
            muxer = null;
            if (written == 0) throw new IOException("Mux produced no media");
            // A zero-length output file is treated the same as producing no samples.
            if (output.length() != 0) {
                // Re-read the written file to confirm its tracks match what was muxed
                MediaExtractor output_ = new MediaExtractor();
                try {
                    output_.setDataSource(output.getAbsolutePath());
                    Set<String> outputCodecs = new HashSet<>();
                    for (int i = 0; i < output_.getTrackCount(); i++) {
                        MediaFormat format_ = output_.getTrackFormat(i);
                        String mime = format_.getString(MediaFormat.KEY_MIME);
                        if (expected != null && mime != null) {
                            // The read-back repeats the input rules: video must have the plan's
                            // MIME and, unless the codec is h264, the plan's height.
                            if (mime.startsWith("video/") && (!mime.equals(
                                    VdPairCodecs.videoMime(expected.videoCodec))
                                    || !expected.videoCodec.equals("h264")
                                    && (!format_.containsKey(MediaFormat.KEY_HEIGHT)
                                    || format_.getInteger(MediaFormat.KEY_HEIGHT)
                                    != expected.height)))
                                throw new IOException("Mux output codec or height differs "
                                        + "from selected source");
                            if (mime.startsWith("audio/") && !mime.equals(
                                    VdPairCodecs.audioMime(expected.audioCodec)))
                                throw new IOException("Mux output codec or height differs "
                                        + "from selected source");
                        }
                        if (mime != null && mime.startsWith("video/"))
                            outputCodecs.add("video");
                        if (mime != null && mime.startsWith("audio/"))
                            outputCodecs.add("audio");
                    }
                    // For example, if the inputs had video and audio but the output shows only
                    // video, the sets differ and this throws.
                    if (!outputCodecs.equals(codecs))
                        throw new IOException("Mux output tracks differ from inputs");
                } finally {
                    output_.release();
                }
            } else throw new IOException("Mux produced no media");
        } catch (Exception e) {
            // Non-I/O exceptions are wrapped in the user-facing message. Errors and other
            // throwables are held until cleanup finishes.
            error = e instanceof IOException ? e
                    : new IOException("Couldn't join video and audio for this quality. Try another quality.", e);
        } catch (Throwable t) {
            error = t;
        } finally {
            // Cleanup runs on every path. A failing stop on a still-started muxer is swallowed so
            // the first error is the one reported.
            for (MediaExtractor extractor : extractors) extractor.release();
            if (muxer != null) {
                if (started) try {
                    muxer.stop();
                } catch (Exception ignored) {
                }
                muxer.release();
            }
        }
        if (error != null) {
            if (error instanceof IOException) throw (IOException) error;
            if (error instanceof Error) throw (Error) error;
            // Reached only for a throwable that is neither an Exception nor an Error; it is
            // wrapped like other unexpected failures.
            throw new IOException("Couldn't join video and audio for this quality. Try another quality.", error);
        }
    }
}
