// Stands in for androidx.media3.exoplayer.DecoderCounters (AndroidX Media3): a renderer's decoder
// statistics, handed to analytics listeners.
package androidx.media3.exoplayer;

public final class DecoderCounters {
}
