package com.privonex.ucturbo;

import java.util.function.BooleanSupplier;

import org.schabi.newpipe.extractor.stream.StreamInfo;

/**
 * Reads one YouTube video's public metadata off the UI thread (NewPipe's StreamInfo), keeps only
 * the pairable video-only and audio-only formats (BrowserNpFormatAdapter) and hands them on as the
 * metadata JSON (BrowserNpCandidateJson). The result reaches the UI thread only while the request
 * is still valid and not canceled; it is reported once.
 */
final class VdMetadataClient {
    interface Result {
        void ready(String json);
        void unavailable(String message);
    }

    final MainActivity activity;
    final String requested;
    final BooleanSupplier valid;
    final Result result;
    volatile boolean canceled;

    VdMetadataClient(MainActivity activity, String requested, BooleanSupplier valid, Result result) {
        this.activity = activity;
        this.requested = requested;
        this.valid = valid;
        this.result = result;
    }

    void start() {
        new Thread(() -> {
            String json = null;
            Exception failure = null;
            try {
                // The requested link decides the id; the extracted one must match it.
                String id = VdYoutubeSource.identity(requested);
                StreamInfo info = StreamInfo.getInfo("https://www.youtube.com/watch?v=" + id);
                if (canceled) return;
                json = BrowserNpCandidateJson.encode(id, info.getName(), info.getDuration(),
                        BrowserNpFormatAdapter.map(id, info.getId(), info.getStreamType(), info.getDuration(),
                                info.getVideoOnlyStreams(), info.getAudioStreams()));
            } catch (Exception e) {
                failure = e;
            }
            String ready = json;
            String message = failure == null ? null : Vd450.ytFailEn(failure);
            activity.ui.post(() -> {
                if (canceled || !valid.getAsBoolean()) return;
                canceled = true;
                if (ready != null) result.ready(ready);
                else result.unavailable(message);
            });
        }, "vd-yt-metadata").start();
    }

    /** No result is reported after this. */
    void cancel() { canceled = true; }
}
