package com.privonex.ucturbo;

/** Rules for handing playback to the background and for returning to the Library. */
final class PlayerBackContract {
    private PlayerBackContract() {}

    /**
     * Every condition must hold: PlaybackPrivacy allows it, a source exists, the screen is not
     * being destroyed, and a private source needs allowPrivate.
     */
    static boolean backgroundHandoff(
            boolean appBackground,
            boolean surfaceAllows,
            boolean hasSource,
            boolean destroying,
            boolean privateSource,
            boolean allowPrivate) {
        return PlaybackPrivacy.background(appBackground, surfaceAllows)
                && hasSource && !destroying
                && (!privateSource || allowPrivate);
    }

    /**
     * Every source except exactly "direct" returns to the Library, null included.
     */
    static boolean returnToLibrary(String source) {
        return !"direct".equals(source);
    }
}
