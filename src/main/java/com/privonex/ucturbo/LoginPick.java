package com.privonex.ucturbo;

import android.os.SystemClock;

/**
 * A file pick of the password vault: only the answer to the latest begin() counts, within five
 * minutes, and it is held until the app is in front again.
 */
final class LoginPick<T> {
    static final long EXPIRY_MS = 5L * 60L * 1000L;

    static final class Operation<T> {
        final int code;
        final T value;
        Operation(int code, T value) { this.code = code; this.value = value; }
    }

    private long token, begunAt, next;
    private Operation<T> held;

    synchronized long begin() {
        token = ++next;
        begunAt = SystemClock.elapsedRealtime();
        held = null;
        return token;
    }

    /** Holds the picked value; false when canceled, empty, stale or expired. */
    synchronized boolean result(long forToken, int code, T value, boolean ok) {
        if (token == 0 || forToken != token) return false;
        boolean fresh = token != 0 && forToken == token
                && SystemClock.elapsedRealtime() - begunAt <= EXPIRY_MS;
        token = 0;
        held = ok && fresh && value != null ? new Operation<>(code, value) : null;
        return held != null;
    }

    /** The held pick, handed over once and only while in front. */
    synchronized Operation<T> consume(boolean foreground) {
        if (!foreground) return null;
        Operation<T> h = held;
        held = null;
        return h;
    }

    synchronized void cancel() {
        token = 0;
        held = null;
    }
}
