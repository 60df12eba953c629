// Stands in for androidx.media3.extractor.ExtractorsFactory (AndroidX Media3): what a progressive
// source parses its container with.
package androidx.media3.extractor;

public interface ExtractorsFactory {
}
