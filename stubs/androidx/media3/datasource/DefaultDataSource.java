// Stands in for androidx.media3.datasource.DefaultDataSource (AndroidX Media3): reads file, asset,
// content and data URIs itself and hands every other scheme (http, https, ...) to the base source.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.media3.common.C;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DataSource base;
    private final List<TransferListener> listeners = new ArrayList<>();
    @Nullable private DataSource active;
    @Nullable private InputStream in;
    @Nullable private Uri uri;
    private long remaining;

    public DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context.getApplicationContext();
        this.base = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
        base.addTransferListener(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (active != null || in != null) throw new IllegalStateException("already open");
        String scheme = dataSpec.uri.getScheme();
        long total;
        if (scheme == null || scheme.isEmpty() || "file".equals(scheme)) {
            String path = dataSpec.uri.getPath();
            if (path != null && path.startsWith("/android_asset/")) {
                in = context.getAssets().open(path.substring("/android_asset/".length()));
                total = C.LENGTH_UNSET;
            } else {
                File f = new File(path == null ? "" : path);
                in = new FileInputStream(f);
                total = f.length();
            }
        } else if ("asset".equals(scheme)) {
            String path = dataSpec.uri.getPath() == null ? "" : dataSpec.uri.getPath();
            in = context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
            total = C.LENGTH_UNSET;
        } else if ("content".equals(scheme)) {
            in = context.getContentResolver().openInputStream(dataSpec.uri);
            if (in == null) throw new FileNotFoundException("no content at " + dataSpec.uri);
            total = C.LENGTH_UNSET;
        } else if ("data".equals(scheme)) {
            byte[] data = decodeData(dataSpec.uri.toString());
            in = new ByteArrayInputStream(data);
            total = data.length;
        } else {
            // Raw-resource schemes such as android.resource and rawresource also come here in this
            // stub, whereas Media3's DefaultDataSource reads those itself.
            active = base;
            return base.open(dataSpec);
        }
        uri = dataSpec.uri;
        skipFully(in, dataSpec.position);
        if (dataSpec.length != C.LENGTH_UNSET) remaining = dataSpec.length;
        else remaining = total == C.LENGTH_UNSET ? C.LENGTH_UNSET : Math.max(0, total - dataSpec.position);
        // For locally opened streams listeners hear only this start: read and close report no
        // bytes transferred and no transfer end, unlike Media3's local sources, which report both.
        for (TransferListener l : listeners) l.onTransferStart(this, dataSpec, false);
        return remaining;
    }

    /** Decodes an RFC 2397 data URI: base64 or percent-encoded payload after the comma. */
    private static byte[] decodeData(String uri) throws IOException {
        int comma = uri.indexOf(',');
        if (comma < 0) throw new IOException("Unexpected URI format: " + uri);
        String payload = uri.substring(comma + 1);
        if (uri.substring(0, comma).endsWith(";base64")) {
            try {
                return Base64.decode(payload, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                throw new IOException("Error while parsing Base64 encoded string: " + payload, e);
            }
        }
        // A literal '+' stays '+' here, whereas Media3 URL-decodes it to a space.
        return URLDecoder.decode(payload.replace("+", "%2B"), "US-ASCII").getBytes(StandardCharsets.US_ASCII);
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException("position past the end");
                skipped = 1;
            }
            n -= skipped;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (active != null) return active.read(buffer, offset, length);
        if (in == null) throw new IOException("read before open");
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int want = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
        int n = in.read(buffer, offset, want);
        if (n < 0) {
            if (remaining != C.LENGTH_UNSET) throw new EOFException("source ended early");
            return C.RESULT_END_OF_INPUT;
        }
        if (remaining != C.LENGTH_UNSET) remaining -= n;
        return n;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return active != null ? active.getUri() : uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (active != null) active.close();
            if (in != null) in.close();
        } finally {
            active = null;
            in = null;
            uri = null;
        }
    }
}
