package com.privonex.ucturbo;

/** Whether playback may go on once the player screen is no longer seen. */
final class PlaybackPrivacy {
    private PlaybackPrivacy() {}

    /** Both the user's background-play setting and the surface (not a private window) must allow. */
    static boolean background(boolean appBackground, boolean surfaceAllows) {
        return appBackground && surfaceAllows;
    }
}
