// Stands in for androidx.media3.common.TrackGroup (AndroidX Media3): a group of tracks of one type.
package androidx.media3.common;

public final class TrackGroup {
    public final int type;

    TrackGroup(int type) {
        this.type = type;
    }
}
