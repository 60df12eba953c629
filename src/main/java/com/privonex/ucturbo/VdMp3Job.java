package com.privonex.ucturbo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * One MP3 conversion under the download folder, recorded in its journal before each step: convert
 * the kept source, verify the output, then publish it once.
 */
final class VdMp3Job {
    interface Journal { void write(VdConversionState state) throws IOException; }
    interface Converter { void convert(File source, File output, AtomicBoolean cancelled) throws IOException; }
    /** Returns the verified output's byte count. */
    interface Verifier { long verify(File output, AtomicBoolean cancelled) throws IOException; }
    /** Copies the verified output of total bytes to its public place and returns its URI. */
    interface Publisher { String publish(File output, long total, AtomicBoolean cancelled) throws IOException; }

    /** Writes the journal whole: a ".next" copy is synced, then renamed over the old one. */
    static Journal disk(File root, File journal) {
        return state -> {
            File next = new File(journal.getPath() + ".next");
            try (FileOutputStream out = new FileOutputStream(next)) {
                out.write(state.json().toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            } catch (JSONException e) {
                throw new IOException("Conversion journal not written", e);
            }
            if (!next.renameTo(journal)) throw new IOException("Conversion journal not saved");
        };
    }

    final File root;
    final VdConversionState state;
    final Journal journal;
    final Converter converter;
    final Verifier verifier;

    VdMp3Job(File root, VdConversionState state, Journal journal, Converter converter, Verifier verifier) {
        this.root = root;
        this.state = state;
        this.journal = journal;
        this.converter = converter;
        this.verifier = verifier;
    }

    /**
     * A verified output that is still whole is kept. Otherwise an unfinished output (this job's
     * own, under root) is removed and the source converted and verified again.
     */
    void run(AtomicBoolean stop) throws IOException {
        File output = new File(state.output);
        if (state.stage == VdConversionState.Stage.CONVERTED && output.isFile() && output.length() == state.bytes) return;
        if (state.stage != VdConversionState.Stage.PENDING && state.stage != VdConversionState.Stage.CONVERTED)
            throw new IOException("Conversion already published");
        state.stage = VdConversionState.Stage.PENDING;
        state.bytes = 0;
        journal.write(state);
        if (output.exists()) {
            if (!output.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !output.delete())
                throw new IOException("Unfinished MP3 output cannot be cleared");
        }
        converter.convert(new File(state.source), output, stop);
        if (stop.get()) return;
        state.bytes = verifier.verify(output, stop);
        state.stage = VdConversionState.Stage.CONVERTED;
        journal.write(state);
    }

    /**
     * Publishes the verified output once. The journal says PUBLISHING before the copy starts, so
     * a failure leaves the publication recorded as uncertain rather than free to repeat.
     */
    String publish(AtomicBoolean stop, Publisher publisher) throws IOException {
        File output = new File(state.output);
        if (state.stage != VdConversionState.Stage.CONVERTED || !output.isFile() || output.length() != state.bytes)
            throw new IOException("No verified MP3 to publish");
        state.stage = VdConversionState.Stage.PUBLISHING;
        journal.write(state);
        String uri = publisher.publish(output, state.bytes, stop);
        state.publishedUri = uri;
        state.stage = VdConversionState.Stage.COMPLETED;
        journal.write(state);
        return uri;
    }
}
