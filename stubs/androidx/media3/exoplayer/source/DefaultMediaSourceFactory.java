// Stands in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (AndroidX Media3). With
// no DASH, HLS or RTSP module in this build, every item becomes a progressive source, as the real
// factory does for the one type it then supports.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final ProgressiveMediaSource.Factory progressive;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        progressive = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory());
    }

    @Override
    public DefaultMediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
        progressive.setDrmSessionManagerProvider(provider);
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
        progressive.setLoadErrorHandlingPolicy(policy);
        return this;
    }

    @Override
    public int[] getSupportedTypes() {
        return progressive.getSupportedTypes();
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return progressive.createMediaSource(mediaItem);
    }
}
