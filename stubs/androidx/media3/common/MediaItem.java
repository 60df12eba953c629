// Stands in for androidx.media3.common.MediaItem (AndroidX Media3): one playlist entry, its URI
// and metadata.
package androidx.media3.common;

import android.net.Uri;

import androidx.annotation.Nullable;

public final class MediaItem {
    /** Null for an item that has no URI to load. */
    @Nullable public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    MediaItem(@Nullable LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }
}
