// Stands in for androidx.media3.exoplayer.source.MediaSource (AndroidX Media3): what a player loads
// for one media item, made by a factory.
package androidx.media3.exoplayer.source;

import java.io.IOException;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public interface MediaSource {
    MediaItem getMediaItem();

    /**
     * Stand-in plumbing, in place of the real source's loader: opens the item's bytes through its
     * data source and reads the first chunk, as the real player does before it turns ready.
     * Returns the number of bytes read (0 for an empty item); throws when the bytes can't be read.
     * Blocks while a source waits for data (a download still being written).
     */
    long probe() throws IOException;

    /** Stand-in plumbing: closes the data source of a running probe, which then ends at once. */
    void cancelProbe();

    interface Factory {
        Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);

        /** The C.CONTENT_TYPE_* values this factory makes sources for. */
        int[] getSupportedTypes();

        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
