package com.privonex.ucturbo;

/** When the last run's tabs simply carry on at start, with no recovery prompt. */
final class SessionContinuityPolicy {
    private SessionContinuityPolicy() {}

    /** Android exit reasons that mean a crash: app crash, native crash, not responding. */
    static boolean crash(int reason) { return reason == 4 || reason == 5 || reason == 6; }

    /** A listed non-crash Android exit; an unknown reason (-1) is not benign. */
    static boolean benignExit(int reason) { return Exit448.benign(reason); }

    /**
     * True when nothing was asked for explicitly, this process has not assessed yet, no Java
     * crash was marked, Android reports no crash, and both the snapshot and the tab list could be
     * read. The caller then still checks that both hold the same tabs.
     */
    static boolean canContinue(boolean explicit, boolean assessed, boolean markedJava, int reason,
                               boolean snapshotRead, boolean tabsRead) {
        return !explicit && !assessed && !markedJava && !crash(reason) && snapshotRead && tabsRead;
    }
}
