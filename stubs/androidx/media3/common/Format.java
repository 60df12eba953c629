// Stands in for androidx.media3.common.Format (AndroidX Media3): a track's format as the app
// reads it.
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class Format {
    public final int channelCount;
    /** ISO 639 language of the track, or null when not declared. */
    @Nullable public final String language;
    /** MIME type of the samples, such as "audio/mp4a-latm" or "text/vtt"; null when unknown. */
    @Nullable public final String sampleMimeType;
    /** RFC 6381 codecs string, or null. */
    @Nullable public final String codecs;

    Format(int channelCount, @Nullable String language, @Nullable String sampleMimeType,
            @Nullable String codecs) {
        this.channelCount = channelCount;
        this.language = language;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
    }
}
