/*
 * Media3 data source that sends rabex-dl URIs to a new PrefixLiveDataSource on each open, and
 * every other URI to a DefaultDataSource wrapping the upstream source. The factory also stores the
 * application context in DlLivePlay.app, which the live source uses to open content URIs. read,
 * getUri and close forward to whichever source the latest open chose.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrefixRoutingDataSource implements DataSource {

    public static final class Factory implements DataSource.Factory {
        private final Context app;
        private final DataSource.Factory upstream;

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            Context ctx = context.getApplicationContext();
            this.app = ctx;
            // Set each time a factory is built so live playback can open content URIs without an
            // activity.
            DlLivePlay.app = ctx;
            this.upstream = upstreamFactory;
        }

        @Override
        public DataSource createDataSource() {
            // Each data source gets its own DefaultDataSource, built around a new upstream source.
            return new PrefixRoutingDataSource(
                    new DefaultDataSource(app, upstream.createDataSource()));
        }
    }

    private final DataSource base;
    /**
     * Listeners are kept here so each live source, created at open time, receives all of them,
     * while the base source gets them directly.
     */
    private final CopyOnWriteArrayList<TransferListener> listeners = new CopyOnWriteArrayList<>();
    private DataSource active;

    private PrefixRoutingDataSource(DataSource baseDataSource) {
        this.base = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
        base.addTransferListener(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if ("rabex-dl".equals(dataSpec.uri.getScheme())) {
            PrefixLiveDataSource live = new PrefixLiveDataSource();
            for (TransferListener l : listeners) live.addTransferListener(l);
            active = live;
        } else {
            active = base;
        }
        return active.open(dataSpec);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // A read before open, or after close, throws instead of returning end of input.
        if (active == null) throw new IOException("Rabex Browser live playback: read before open");
        return active.read(buf, off, len);
    }

    @Nullable
    @Override
    public Uri getUri() {
        return active == null ? null : active.getUri();
    }

    @Override
    public void close() throws IOException {
        if (active != null) {
            active.close();
            // Cleared so a later read fails until open routes again.
            active = null;
        }
    }
}
