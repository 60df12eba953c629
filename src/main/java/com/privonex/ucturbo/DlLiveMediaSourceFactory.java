/*
 * Routes each media item to one of two source factories: items whose URI uses the DlLivePlay
 * scheme go to a progressive source over the given data source factory, and all others go to the
 * default factory, which infers the type. DRM and load-error settings are applied to both so
 * either route behaves alike.
 */
package com.privonex.ucturbo;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;

/** Keeps live download URLs on a progressive source; all other playback uses default inference. */
public final class DlLiveMediaSourceFactory implements MediaSource.Factory {
    private final MediaSource.Factory live;
    private final MediaSource.Factory normal;

    public DlLiveMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        // The progressive path uses default extractors with the Matroska flags set to 1.
        live = new ProgressiveMediaSource.Factory(
                dataSourceFactory,
                new DefaultExtractorsFactory().setMatroskaExtractorFlags(1));
        normal = new DefaultMediaSourceFactory(dataSourceFactory);
    }

    private MediaSource.Factory forItem(MediaItem item) {
        MediaItem.LocalConfiguration local = item.localConfiguration;
        // An item without a local configuration has no URI and takes the default route.
        return local != null && DlLivePlay.SCHEME.equals(local.uri.getScheme()) ? live : normal;
    }

    @Override public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
        live.setDrmSessionManagerProvider(provider);
        normal.setDrmSessionManagerProvider(provider);
        return this;
    }

    @Override public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
        live.setLoadErrorHandlingPolicy(policy);
        normal.setLoadErrorHandlingPolicy(policy);
        return this;
    }

    /**
     * Types are reported from the default factory, since the progressive route is picked by scheme
     * rather than by type.
     */
    @Override public int[] getSupportedTypes() { return normal.getSupportedTypes(); }

    @Override public MediaSource createMediaSource(MediaItem item) {
        return forItem(item).createMediaSource(item);
    }
}
