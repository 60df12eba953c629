package com.privonex.ucturbo;

/**
 * When a preview cannot stream the source as it is: a selected video + audio pair has its tracks
 * in two files, so the preview first downloads and merges them (VdPairPreviewJob).
 */
final class VdPairPreviewPolicy {
    private VdPairPreviewPolicy() {}

    static boolean needsMerge(DetectedMedia.Option option) {
        return option != null && option.pairPlan != null && !option.pairPlan.isEmpty();
    }
}
