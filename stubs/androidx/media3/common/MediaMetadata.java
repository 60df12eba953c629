// Stands in for androidx.media3.common.MediaMetadata (AndroidX Media3): title, artist, artwork
// and extras of a media item.
package androidx.media3.common;

import android.os.Bundle;

import androidx.annotation.Nullable;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    @Nullable public final CharSequence title;
    @Nullable public final CharSequence artist;
    /**
     * No builder setter fills this, so it is always null in this stub, unlike Media3, whose
     * builder can set artwork data.
     */
    @Nullable public final byte[] artworkData;
    @Nullable public final Bundle extras;

    private MediaMetadata(Builder b) {
        title = b.title; artist = b.artist; artworkData = b.artworkData; extras = b.extras;
    }

    public static final class Builder {
        private CharSequence title, artist;
        private byte[] artworkData;
        private Bundle extras;

        public Builder() {}

        public Builder setTitle(@Nullable CharSequence title) { this.title = title; return this; }
        public Builder setArtist(@Nullable CharSequence artist) { this.artist = artist; return this; }
        public Builder setExtras(@Nullable Bundle extras) { this.extras = extras; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
