package com.privonex.ucturbo;

import java.io.IOException;

/**
 * Turns the user's chosen video and audio format ids into one downloadable option: the pair is
 * checked against the metadata (VdPairCandidateSelection), both tracks' exact sizes are measured,
 * and the verified plan travels inside the option (VdPairMediaSource).
 */
final class VdPairSelectionAdapter {
    private VdPairSelectionAdapter() {}

    /** Throws when the request may no longer go on. */
    interface Guard { void check() throws IOException; }

    /** The exact byte length of one source. */
    interface Exact { long size(String url) throws Exception; }

    static DetectedMedia.Option choose(String json, String id, String videoFormat, String audioFormat,
                                       Guard guard, Exact exact) throws Exception {
        // The first selection only proves the pair and names its two sources; sizes come next.
        VdPublicPairPlan named = VdPairCandidateSelection.select(json, id, videoFormat, audioFormat, 1L, 1L);
        guard.check();
        long videoBytes = exact.size(named.video);
        guard.check();
        long audioBytes = exact.size(named.audio);
        guard.check();
        VdPublicPairPlan plan = VdPairCandidateSelection.select(json, id, videoFormat, audioFormat,
                videoBytes, audioBytes);
        return VdPairMediaSource.option(plan);
    }
}
