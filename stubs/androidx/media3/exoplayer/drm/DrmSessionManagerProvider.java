// Stands in for androidx.media3.exoplayer.drm.DrmSessionManagerProvider (AndroidX Media3): the DRM
// setting that media source factories pass on.
package androidx.media3.exoplayer.drm;

public interface DrmSessionManagerProvider {
}
