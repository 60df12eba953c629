package com.privonex.ucturbo;

/** Shared rules of the public source metadata that the YouTube path writes and reads back. */
final class VdMetadataContract {
    private VdMetadataContract() {}

    /** YouTube takes uploads of at most 12 hours: 43,200 seconds. */
    static final double MAX_SECONDS = 12 * 60 * 60;

    /**
     * A finite video of more than 0 and at most 43,200 seconds. NaN, infinities, 0 (a live or
     * unknown length) and negatives fail.
     */
    static boolean validDuration(double seconds) {
        return seconds > 0 && seconds <= MAX_SECONDS;
    }
}
