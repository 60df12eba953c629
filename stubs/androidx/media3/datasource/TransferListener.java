// Stands in for androidx.media3.datasource.TransferListener (AndroidX Media3): told when a data
// source starts a transfer.
package androidx.media3.datasource;

public interface TransferListener {
    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
