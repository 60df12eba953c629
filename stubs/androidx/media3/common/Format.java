// Stands in for androidx.media3.common.Format (AndroidX Media3): a track's format as the app
// reads it.
package androidx.media3.common;

public final class Format {
    public final int channelCount;

    Format(int channelCount) {
        this.channelCount = channelCount;
    }
}
