// Stands in for androidx.media3.extractor.DefaultExtractorsFactory (AndroidX Media3): the container
// parsers' settings (parsing is the player engine's work, which this build does not do).
package androidx.media3.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    private int matroskaFlags;

    public DefaultExtractorsFactory setMatroskaExtractorFlags(int flags) {
        matroskaFlags = flags;
        return this;
    }
}
