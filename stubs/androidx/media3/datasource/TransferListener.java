// Stands in for androidx.media3.datasource.TransferListener (AndroidX Media3): told when a data
// source starts a transfer, moves bytes and ends it.
package androidx.media3.datasource;

public interface TransferListener {
    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
