// Stands in for androidx.media3.common.VideoSize (AndroidX Media3): the size of the video being
// rendered, as listeners hear of it (the stand-in renders none, so they never do).
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
