// Stands in for androidx.media3.exoplayer.source.ProgressiveMediaSource (AndroidX Media3): a media
// item read as one file through a data source and parsed by extractors.
package androidx.media3.exoplayer.source;

import java.io.IOException;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.ExtractorsFactory;

public final class ProgressiveMediaSource implements MediaSource {
    private final MediaItem mediaItem;
    final DataSource.Factory dataSourceFactory;
    /**
     * Nothing here parses with the extractors, unlike Media3's source, which reads its container
     * through them.
     */
    final ExtractorsFactory extractorsFactory;

    private ProgressiveMediaSource(MediaItem mediaItem, Factory factory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = factory.dataSourceFactory;
        this.extractorsFactory = factory.extractorsFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    private volatile DataSource probing;

    @Override
    public long probe() throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        probing = source;
        try {
            source.open(new DataSpec(mediaItem.localConfiguration.uri));
            byte[] chunk = new byte[16 * 1024];
            int n = source.read(chunk, 0, chunk.length);
            return n == C.RESULT_END_OF_INPUT ? 0 : n;
        } finally {
            probing = null;
            source.close();
        }
    }

    @Override
    public void cancelProbe() {
        DataSource source = probing;
        if (source == null) return;
        try {
            source.close();
        } catch (IOException ignored) {
        }
    }

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private final ExtractorsFactory extractorsFactory;
        /**
         * The DRM provider and load-error policy are stored but no source reads them, unlike
         * Media3, whose sources use them for DRM sessions and load retries.
         */
        private DrmSessionManagerProvider drm;
        private LoadErrorHandlingPolicy loadErrorPolicy;

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            drm = provider;
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            loadErrorPolicy = policy;
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_OTHER};
        }

        @Override
        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            if (mediaItem.localConfiguration == null) throw new NullPointerException("no URI");
            return new ProgressiveMediaSource(mediaItem, this);
        }
    }
}
