// Stands in for com.wireguard.android.backend.Statistics of wireguard-android: a tunnel's traffic
// counters, in total and per peer.
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Statistics {
    /**
     * Nothing here ever fills this map, so peers() is empty and both totals are zero;
     * wireguard-android's backend adds each peer's counters.
     */
    private final Map<Key, PeerStats> stats = new LinkedHashMap<>();

    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }

    public PeerStats peer(Key peer) {
        return stats.get(peer);
    }

    public long totalRx() {
        long rx = 0;
        for (PeerStats s : stats.values()) rx += s.rxBytes;
        return rx;
    }

    public long totalTx() {
        long tx = 0;
        for (PeerStats s : stats.values()) tx += s.txBytes;
        return tx;
    }

    public static final class PeerStats {
        final long rxBytes;
        final long txBytes;
        final long latestHandshakeEpochMillis;

        PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.latestHandshakeEpochMillis = latestHandshakeEpochMillis;
        }

        public long latestHandshakeEpochMillis() {
            return latestHandshakeEpochMillis;
        }
    }
}
