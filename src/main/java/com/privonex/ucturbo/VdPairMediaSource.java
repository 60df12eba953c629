/*
 * Packs a verified pair plan into a detected-media option and reads it back, rejecting the option
 * if its URL, MIME, combined size or height no longer match the embedded plan.
 */
package com.privonex.ucturbo;

import java.io.IOException;

final class VdPairMediaSource {
    static DetectedMedia.Option option(VdPublicPairPlan plan) {
        DetectedMedia.Option option = new DetectedMedia.Option();
        option.url = plan.video;
        option.kind = "video";
        option.mime = option.reportedMime = plan.mime();
        option.label = "Selected video + audio";
        option.height = plan.height;
        // The reported size is the sum of both tracks; for example, 30,000,000 video bytes plus
        // 5,000,000 audio bytes gives 35,000,000, which read checks again.
        option.reportedSize = plan.videoBytes + plan.audioBytes;
        try { option.pairPlan = plan.json(); } catch (Exception bug) {
            throw new IllegalArgumentException("Cannot encode verified pair", bug);
        }
        return option;
    }

    static VdPublicPairPlan read(DetectedMedia.Option source) throws IOException {
        VdPublicPairPlan plan = VdPublicPairPlan.read(source.pairPlan);
        if (!plan.video.equals(source.url) || !plan.mime().equals(source.reportedMime)
                || source.reportedSize != plan.videoBytes + plan.audioBytes
                || source.height != plan.height) {
            throw new IOException("Selected source changed; analyze again");
        }
        return plan;
    }
}
