package com.privonex.ucturbo;

/** How often the media library's poll ticks. */
final class PollPolicy {
    private PollPolicy() {}

    /**
     * Slow while the full player is in front, quick while the live mini player plays, and in
     * between otherwise.
     */
    static long mediaLibraryMs(boolean away, boolean showLive, boolean playing) {
        if (away) return 2000L;
        if (showLive && playing) return 500L;
        return showLive ? 1000L : 1500L;
    }
}
