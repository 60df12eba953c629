package com.privonex.ucturbo;

import java.util.function.LongSupplier;

/**
 * One phone-authentication attempt of the password vault. Every callback carries the token begin()
 * gave; a stale token, a revoked attempt, a paused app or a locked keyguard never moves it on. An
 * authentication must start its work within 30 seconds, the Keystore key's window.
 */
final class LoginAttempt {
    enum State { IDLE, PROMPTING, AUTHENTICATED, WORKING }

    static final long WINDOW_MS = 30_000L;
    final LongSupplier clock;
    long id;
    State state = State.IDLE;
    /** The result arrives through onActivityResult (below Android 11). */
    boolean pendingLegacy;
    boolean paused;
    long authenticatedAt;

    LoginAttempt(LongSupplier clock) { this.clock = clock; }

    long begin(boolean legacy) {
        id++;
        state = State.PROMPTING;
        pendingLegacy = legacy;
        return id;
    }

    /** Ends the attempt; its token stops counting. */
    void revoke() {
        id++;
        state = State.IDLE;
        pendingLegacy = false;
    }

    boolean pending() { return state == State.PROMPTING; }

    /** A prompt in front keeps the attempt; anything further along is dropped. */
    void pause() {
        paused = true;
        if (!pending()) revoke();
    }

    void stop() { pause(); }

    void home() { revoke(); }

    void screenOff() { revoke(); }

    void resume(boolean keyguardLocked) {
        paused = false;
        if (keyguardLocked && state != State.IDLE) revoke();
    }

    /** True when this error ended the current attempt. */
    boolean error(long token) {
        if (token != id || state != State.PROMPTING) return false;
        revoke();
        return true;
    }

    boolean success(long token) {
        if (token != id || state != State.PROMPTING) return false;
        state = State.AUTHENTICATED;
        authenticatedAt = clock.getAsLong();
        return true;
    }

    /** The screen-lock result below Android 11; false (and revoked) unless it is this attempt's success. */
    boolean result(long token, boolean ok, boolean keyguardLocked) {
        if (token != id || state != State.PROMPTING || !pendingLegacy || !ok || keyguardLocked) {
            revoke();
            return false;
        }
        pendingLegacy = false;
        state = State.AUTHENTICATED;
        authenticatedAt = clock.getAsLong();
        return true;
    }

    boolean startWorker(long token) {
        if (token != id || state != State.AUTHENTICATED || paused) return false;
        if (clock.getAsLong() - authenticatedAt > WINDOW_MS) { revoke(); return false; }
        state = State.WORKING;
        return true;
    }

    /** The work's result may be used: still this attempt, in front, keyguard open. Ends the attempt. */
    boolean install(long token, boolean keyguardLocked) {
        boolean ok = token == id && state == State.WORKING && !paused && !keyguardLocked;
        revoke();
        return ok;
    }
}
