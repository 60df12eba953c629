/*
 * Media3 data source that plays a download while it is still being written. It reads one item's
 * bytes from its temporary file, or from the final file once the download has finished. open finds
 * the item from the URI, opens a file channel and reports the expected length. read serves only
 * the bytes that coverage reports as written at the current position, and otherwise sleeps in 250
 * ms steps until more arrive, the download ends or the source is closed. close releases the
 * channel and file descriptor and ends the transfer for the listeners.
 */
package com.privonex.ucturbo;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrefixLiveDataSource implements DataSource {

    private final CopyOnWriteArrayList<TransferListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * -1 until open resolves an item, and getUri returns null while it is negative.
     */
    private long itemId = -1;
    private long position;
    private FileChannel channel;
    private ParcelFileDescriptor pfd;
    /**
     * Path the channel was opened for. read compares it with the item's tmp path on each pass so a
     * moved temporary file is reopened, and null forces a reopen.
     */
    private String channelPath;
    /**
     * Starts true so a read before open ends the input. It is volatile so a read sleeping in its
     * loop sees a close made from another thread.
     */
    private volatile boolean closed = true;
    /**
     * Spec handed to the listeners. close clears it so the transfer end is reported only once.
     */
    private DataSpec openSpec;

    @Override
    public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        itemId = DlLivePlay.itemId(dataSpec.uri);
        if (itemId < 0) throw fail("Not a live download address");
        DlCore.Item item = DlLivePlay.find(itemId);
        if (item == null) throw fail("This download is no longer available for playback");
        // Negative positions are clamped to 0.
        position = Math.max(0, dataSpec.position);
        closed = false;
        openChannel(item);
        openSpec = dataSpec;
        // Listeners hear of the start only after the channel has opened, so a failed open reports
        // no start.
        for (TransferListener l : listeners) l.onTransferStart(this, dataSpec, true);
        // status 3: download finished
        if (item.status == 3) {
            // The remaining length is total minus position. For example, a total of 5000 opened at
            // 1200 gives 3800, and an unknown total gives LENGTH_UNSET.
            return item.total > 0 ? Math.max(0, item.total - position) : C.LENGTH_UNSET;
        }
        if (item.name != null) {
            String lower = item.name.toLowerCase(Locale.US);
            // Unfinished Ogg, Opus and Oga files report an unknown length even when a total is
            // known.
            if (lower.endsWith(".ogg") || lower.endsWith(".opus") || lower.endsWith(".oga")) {
                return C.LENGTH_UNSET;
            }
        }
        return item.total > 0 ? Math.max(0, item.total - position) : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // A zero-length request returns 0 without touching the file, as the DataSource contract
        // requires.
        if (closed || len == 0) return closed ? C.RESULT_END_OF_INPUT : 0;
        while (!closed) {
            DlCore.Item item = DlLivePlay.find(itemId);
            if (item == null) throw fail("Download was removed");
            // The channel is checked against the item's current tmp path, and a changed path means
            // the channel must be reopened on the new file.
            if (channelPath == null
                    || !channelPath.equals(item.tmp == null ? "" : item.tmp)) {
                openChannel(item);
            }
            // readEnd is the first byte not yet written in the segment that holds position. A
            // value of 0 means nothing is readable there yet.
            long readEnd = coverage(item, position);
            if (position < readEnd) {
                // Read no more than was requested, no more than has been written, and no more than
                // an int can hold.
                int want = (int) Math.min(len, Math.min(readEnd - position, Integer.MAX_VALUE));
                int n = channel.read(ByteBuffer.wrap(buf, off, want), position);
                // On end-of-file the file is reopened once and the read retried. A second
                // end-of-file ends the input for a finished download of unknown size and is
                // otherwise treated as an error.
                if (n < 0) {
                    openChannel(item);
                    n = channel.read(ByteBuffer.wrap(buf, off, want), position);
                }
                if (n < 0 && item.status == 3 && item.total <= 0) return C.RESULT_END_OF_INPUT;
                if (n < 0) throw fail("Download file unreadable");
                position += n;
                DataSpec spec = openSpec;
                if (spec != null) {
                    for (TransferListener l : listeners) l.onBytesTransferred(this, spec, true, n);
                }
                return n;
            }
            // Reaching a known total ends the input even if the status has not changed yet.
            if (item.total > 0 && position >= item.total) return C.RESULT_END_OF_INPUT;
            if (item.status == 4) {
                throw fail(UiText.t("Download failed")
                        + (item.error != null && !item.error.isEmpty()
                        ? ": " + item.error : ""));
            }
            if (item.status == 6) throw fail("Download was cancelled");
            if (item.status == 3) return C.RESULT_END_OF_INPUT;
            // With status 2 and restartRequired set, the read fails with instructions instead of
            // waiting.
            if (item.status == 2 && item.restartRequired) {
                throw fail("Saved progress cannot be resumed - use Restart from zero, then play again");
            }
            // wait for the download to write more data
            try {
                // Poll interval. Each pass looks the item up again, so status changes and new
                // segments are picked up within about 250 ms.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // An interrupt ends the read: end of input if the source was closed, otherwise
                // an interrupted I/O error.
                Thread.currentThread().interrupt();
                if (closed) return C.RESULT_END_OF_INPUT;
                throw new InterruptedIOException();
            }
        }
        return C.RESULT_END_OF_INPUT;
    }

    /**
     * A finished item is readable up to its total, or without limit when the total is unknown,
     * which leaves end-of-file to the channel. Otherwise the segment whose range holds pos sets
     * the end. An open-ended segment (end < 0) is readable up to its write position, and a bounded
     * one up to the smaller of its write position and end + 1. For example, start 0, end 999 and
     * write position 600 allow bytes before 600. The segment list is scanned under its own lock.
     */
    private static long coverage(DlCore.Item item, long pos) {
        if (item.status == 3) {
            return item.total > 0 ? item.total : Long.MAX_VALUE;
        }
        synchronized (item.segs) {
            for (DlCore.Seg seg : item.segs) {
                if (seg.start <= pos && (seg.end < 0 || pos <= seg.end)) {
                    return seg.end < 0 ? seg.pos : Math.min(seg.pos, seg.end + 1);
                }
            }
        }
        return 0;
    }

    private void openChannel(DlCore.Item item) throws IOException {
        if (channel != null) {
            try { channel.close(); } catch (IOException ignore) {}
            channel = null;
        }
        if (pfd != null) {
            try { pfd.close(); } catch (Exception ignore) {}
            pfd = null;
        }
        // Cleared before opening so a failed attempt leaves no stale path and the next read tries
        // again.
        channelPath = null;
        try {
            File tmpFile = new File(item.tmp == null ? "" : item.tmp);
            // The temporary file is preferred whenever it exists.
            if (tmpFile.isFile()) {
                channel = new FileInputStream(tmpFile).getChannel();
                channelPath = tmpFile.getAbsolutePath();
                return;
            }
            if (item.status == 3 && item.finalUri != null
                    && !item.finalUri.isEmpty()) {
                Uri fu = Uri.parse(item.finalUri);
                if ("content".equals(fu.getScheme()) && DlLivePlay.app != null) {
                    pfd = DlLivePlay.app.getContentResolver().openFileDescriptor(fu, "r");
                    // A finished file is accepted only when its size matches the known total, or
                    // when the total is unknown.
                    if (pfd != null && (item.total <= 0 || pfd.getStatSize() == item.total)) {
                        channel = new FileInputStream(pfd.getFileDescriptor()).getChannel();
                        // The tmp path is recorded rather than the final one, so the path check in
                        // read keeps matching and does not reopen the file on every pass.
                        channelPath = item.tmp != null ? item.tmp : "";
                        return;
                    }
                } else {
                    // A finalUri with no scheme is taken as a plain path; otherwise the URI's path
                    // is used.
                    File out = new File(fu.getScheme() == null ? item.finalUri : fu.getPath());
                    if (out.isFile() && (item.total <= 0 || out.length() == item.total)) {
                        channel = new FileInputStream(out).getChannel();
                        channelPath = item.tmp != null ? item.tmp : "";
                        return;
                    }
                }
            }
        } catch (Exception e) {
            throw fail("Download file unavailable: " + e.getClass().getSimpleName());
        }
        throw fail("Download file is no longer on disk");
    }

    @Override
    @Nullable
    public Uri getUri() {
        return itemId < 0 ? null : Uri.parse(DlLivePlay.uri(DlLivePlay.find(itemId)));
    }

    @Override
    public void close() {
        // Set first so a read sleeping in its loop stops.
        closed = true;
        if (channel != null) {
            try { channel.close(); } catch (IOException ignore) {}
            channel = null;
        }
        if (pfd != null) {
            try { pfd.close(); } catch (Exception ignore) {}
            pfd = null;
        }
        channelPath = null;
        DataSpec spec = openSpec;
        openSpec = null;
        if (spec != null) {
            for (TransferListener l : listeners) l.onTransferEnd(this, spec, true);
        }
    }

    private static IOException fail(String msg) {
        return new IOException("Rabex Browser live playback: " + msg);
    }
}
