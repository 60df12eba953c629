/*
 * Counts failed unlocks and keeps a cooldown deadline, stored in retry.state inside the given
 * directory. The constructor loads this state; failed() and success() update it, and save()
 * rewrites the whole file through RabexVaultStore.atomic. The deadline is kept both as wall-clock
 * time and as an elapsedRealtime window, and remaining() passes both to Priv450.waitLeft.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Persistent failed-unlock cooldown, stored in retry.state. */
final class RabexVaultRate {
    final AtomicFile file;
    /**
     * failures stays within 0..30; until is in wall-clock milliseconds, and untilEl and startEl
     * are in elapsedRealtime milliseconds.
     */
    int failures; long until; long untilEl; long startEl;

    RabexVaultRate(File dir) {
        file = new AtomicFile(new File(dir, "retry.state"));
        // A missing file leaves every field at zero.
        try (DataInputStream in = new DataInputStream(file.openRead())) {
            failures = Math.max(0, Math.min(30, in.readInt()));
            until = in.readLong();
            // Files holding only the first two fields load with both elapsed-time values set to 0.
            try { untilEl = in.readLong(); startEl = in.readLong(); }
            catch (IOException legacy) { untilEl = 0L; startEl = 0L; }
        } catch (FileNotFoundException ignored) {
        } catch (Exception corrupt) {
            // A damaged fail-safe state must not reset to an unlocked state.
            failures = 5; until = System.currentTimeMillis() + 30_000L;
        }
    }

    /**
     * Returns no wait below 5 failures. From 5 failures the wait starts at 30 s and doubles each
     * time, with the doubling step capped at 7 and the result capped at one hour. For example, 5
     * gives 30 s, 6 gives 60 s, 11 gives 32 min, and 12 gives 3,840,000 ms, which is capped to
     * 3,600,000.
     */
    static long delay(int failures) {
        if (failures < 5) return 0;
        long step = failures - 5;
        return Math.min(60L * 60L * 1000L, 30_000L << Math.min(7L, step));
    }

    long remaining() {
        return Priv450.waitLeft(until, System.currentTimeMillis(),
                untilEl, startEl, SystemClock.elapsedRealtime());
    }

    void failed() throws IOException {
        failures = Math.min(30, failures + 1);
        until = System.currentTimeMillis() + delay(failures);
        long el = SystemClock.elapsedRealtime();
        // Kept at least 1, so a started window is never stored as 0, the value that success() and
        // older files use.
        startEl = Math.max(1L, el); untilEl = startEl + delay(failures);
        save();
    }

    void success() throws IOException {
        failures = 0; until = 0L; untilEl = 0L; startEl = 0L;
        save();
    }

    void save() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Field order must match the reads in the constructor.
        out.writeInt(failures); out.writeLong(until);
        out.writeLong(untilEl); out.writeLong(startEl); out.flush();
        RabexVaultStore.atomic(file, bytes.toByteArray());
    }
}
