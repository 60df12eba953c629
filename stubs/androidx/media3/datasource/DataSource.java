// Stands in for androidx.media3.datasource.DataSource (AndroidX Media3): a source of bytes that is
// opened at a DataSpec, read and closed.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    void addTransferListener(TransferListener listener);

    /** Returns the number of bytes that can be read, or C.LENGTH_UNSET when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    @Nullable
    Uri getUri();

    void close() throws IOException;
}
