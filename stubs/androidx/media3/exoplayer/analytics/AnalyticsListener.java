// Stands in for androidx.media3.exoplayer.analytics.AnalyticsListener (AndroidX Media3): the
// decoder events a player reports, each with the time it happened.
package androidx.media3.exoplayer.analytics;

import androidx.media3.exoplayer.DecoderCounters;

public interface AnalyticsListener {
    /** When an event happened, in the device's elapsed real time. */
    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }

    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
            long initializedTimestampMs, long initializationDurationMs) {}

    default void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {}
}
