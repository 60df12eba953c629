// Stands in for androidx.media3.common.MediaItem (AndroidX Media3): one playlist entry, its URI
// and metadata.
package androidx.media3.common;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Equality here is object identity, unlike Media3's MediaItem, which overrides equals to compare
 * the item's fields.
 */
public final class MediaItem {
    /** Null for an item that has no URI to load. */
    @Nullable public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    MediaItem(@Nullable LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    public static final class Builder {
        @Nullable private Uri uri;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

        public Builder() {}

        public Builder setUri(@Nullable String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public Builder setUri(@Nullable Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri), mediaMetadata);
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }
}
