// Stands in for androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy (AndroidX Media3): the
// load-retry setting that media source factories pass on.
package androidx.media3.exoplayer.upstream;

public interface LoadErrorHandlingPolicy {
}
