/*
 * Size arithmetic for merging a video and an audio track of at most 25,000,000,000 bytes together:
 * pairBytes validates and sums, workingBytes and remainingWork estimate storage, admit compares
 * against free space and checkedMergedBytes bounds the output. The exact Math operations throw
 * ArithmeticException on overflow.
 */
package com.privonex.ucturbo;

import java.io.IOException;

/** Storage limits for merging a selected video track with an audio track. */
final class VdLargePolicy {
    static final long MAX_SOURCE_BYTES = 25L * 1000L * 1000L * 1000L;
    static final long RESERVE = 64L * 1024L * 1024L;

    static long pairBytes(long video, long audio) throws IOException {
        if (video <= 0 || audio <= 0) throw new IOException("Exact video and audio sizes are required");
        // Comparing audio with MAX_SOURCE_BYTES minus video keeps the sum from overflowing before
        // the check.
        if (video > MAX_SOURCE_BYTES || audio > MAX_SOURCE_BYTES - video) throw new IOException("Selected video + audio exceeds 25 GB (25,000,000,000 bytes)");
        return video + audio;
    }

    /** Three times the pair plus reserve margins. */
    static long workingBytes(long video, long audio) throws IOException {
        long pair = pairBytes(video, audio);
        long factor = pair / 100L;
        // Example: video 1,000,000,000 and audio 500,000,000 give pair 1,500,000,000; one percent,
        // 15,000,000, is below RESERVE, so the result is 4,500,000,000 + 67,108,864 + 134,217,728
        // = 4,701,326,592.
        return Math.addExact(Math.multiplyExact(pair, 3L), Math.addExact(RESERVE, Math.multiplyExact(Math.max(RESERVE, factor), 2L)));
    }

    static void admit(long free, long video, long audio) throws IOException {
        if (free < workingBytes(video, audio)) {
            throw new IOException("Not enough free storage for source tracks, merge and saved copy; existing bytes kept");
        }
    }

    /** Pair bytes plus a margin of at least RESERVE. */
    static long muxStorageBudget(long pairBytes) throws IOException {
        if (pairBytes <= 0 || pairBytes > MAX_SOURCE_BYTES) throw new IOException("Invalid selected source budget");
        return Math.addExact(pairBytes, Math.max(RESERVE, pairBytes / 100L));
    }

    /** Rejects an empty merged output or one over MAX_SOURCE_BYTES. */
    static long checkedMergedBytes(long length) throws IOException {
        if (length <= 0 || length > MAX_SOURCE_BYTES) throw new IOException("Merged output exceeds 25 GB or is empty; working bytes kept");
        return length;
    }

    /** Bytes still needed when savedBytes of the pair are already saved. */
    static long remainingWork(long video, long audio, long savedBytes) throws IOException {
        long pair = pairBytes(video, audio);
        if (savedBytes < 0 || savedBytes > pair) throw new IOException("Invalid verified saved-byte credit");
        long remainingSources = Math.addExact(pair - savedBytes, Math.multiplyExact(muxStorageBudget(pair), 2L));
        return Math.addExact(remainingSources, RESERVE);
    }

    static String sizeLabel(Long video, Long audio) {
        if (video == null && audio == null) return "Size: --";
        if (video == null) return "Video: --";
        if (audio == null) return "Audio: --";
        // Zero or negative sizes also throw in pairBytes, so they too read as "Over 25 GB".
        try { return DlEngine.size(pairBytes(video, audio)); }
        catch (IOException e) { return "Over 25 GB"; }
    }
}
