package com.privonex.ucturbo;

import android.media.audiofx.Equalizer;

import androidx.media3.exoplayer.ExoPlayer;

/** The device equalizer on the player's audio session: one at a time, remade for a new session. */
final class PlayerAudioEffects {
    private PlayerAudioEffects() {}

    static Equalizer equalizer;
    static ExoPlayer owner;
    static int session;

    /** The equalizer of this engine's session, or null when the device offers none. */
    static synchronized Equalizer attach(ExoPlayer player, int audioSession) {
        if (player == null || audioSession == 0) return null;
        if (equalizer != null && owner == player && session == audioSession) return equalizer;
        detach(null);
        try {
            equalizer = new Equalizer(0, audioSession);
            owner = player;
            session = audioSession;
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            equalizer = null;
        }
        return equalizer;
    }

    /** Releases the equalizer of this engine (any engine for null). */
    static synchronized void detach(ExoPlayer player) {
        if (equalizer == null || (player != null && player != owner)) return;
        try { equalizer.release(); } catch (RuntimeException ignored) {}
        equalizer = null;
        owner = null;
        session = 0;
    }
}
