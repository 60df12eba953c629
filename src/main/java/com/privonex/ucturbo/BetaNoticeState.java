package com.privonex.ucturbo;

/** The release waiting to be offered in the update notice, and whether the notice shows now. */
final class BetaNoticeState {
    BetaRelease release;
    /** The code whose notice shows now, or 0. */
    int showing;

    synchronized void remember(BetaRelease r) { release = r; }

    synchronized void clear() { release = null; showing = 0; }

    synchronized void shown(int code) { showing = code; }

    synchronized void hidden() { showing = 0; }

    /**
     * The pending release to offer now: the screen can show it, no notice shows, it is newer than
     * the installed code and it is not the skipped code (0 skips nothing). Else null; the release
     * stays pending.
     */
    synchronized BetaRelease offer(long installed, int skip, boolean eligible) {
        BetaRelease r = release;
        if (r == null || !eligible || showing != 0 || r.code <= installed || (skip != 0 && r.code == skip)) return null;
        return r;
    }
}
