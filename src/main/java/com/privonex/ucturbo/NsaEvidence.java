package com.privonex.ucturbo;

/** Whether a cell report proves a 5G NSA connection on the current data SIM. */
final class NsaEvidence {
    /** A report older than this no longer proves the current connection. */
    static final long FRESH_MS = 30_000L;
    /** CellInfo.CONNECTION_SECONDARY_SERVING: the NR cell serves as the NSA secondary. */
    static final int SECONDARY_SERVING = 2;

    private NsaEvidence() {}

    /** Same valid subscription, an NR cell serving as secondary, and a stamp that is fresh and not from the future. */
    static boolean confirmed(int evidenceSub, int currentSub, long stampMs, long nowMs, int connectionStatus) {
        return evidenceSub >= 0 && evidenceSub == currentSub && connectionStatus == SECONDARY_SERVING
                && stampMs > 0 && stampMs <= nowMs && nowMs - stampMs <= FRESH_MS;
    }
}
