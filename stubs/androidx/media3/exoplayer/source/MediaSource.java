// Stands in for androidx.media3.exoplayer.source.MediaSource (AndroidX Media3): what a player loads
// for one media item, made by a factory.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public interface MediaSource {
    MediaItem getMediaItem();

    interface Factory {
        Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);

        /** The C.CONTENT_TYPE_* values this factory makes sources for. */
        int[] getSupportedTypes();

        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
