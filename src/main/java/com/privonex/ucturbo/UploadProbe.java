/*
 * Measures upload throughput by POSTing random-filled bodies to the "/__up" path of
 * SpeedProbe.base() in rounds. It stops at 10,000,000 acknowledged bytes or when a 5-second
 * window, measured with owner.clock nanos, runs out. MediaDownloadUtils.upChunk sizes each round,
 * capped by the remaining byte budget, and bytes count only after a 200 reply that arrives within
 * the deadline. A daemon Timer disconnects the live request when the window ends, and
 * owner.connection holds the open connection during a round.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

final class UploadProbe {
  static final long LIMIT = 10_000_000L;
  static final long DURATION = 5_000_000_000L;
  final SpeedProbe owner;

  UploadProbe(SpeedProbe owner) { this.owner = owner; }

  Result run() throws Exception {
    owner.check();
    long begin = owner.clock.nanos();
    byte[] chunk = new byte[16 * 1024];
    // One 16 KiB buffer is filled once and written repeatedly, so every round sends the same
    // bytes.
    new SecureRandom().nextBytes(chunk);
    long total = 0, elapsed = 0;
    while (total < LIMIT && owner.clock.nanos() - begin < DURATION) {
      owner.check();
      // Example: if upChunk returns 4,000,000 with total at 8,000,000, wanted becomes 2,000,000
      // and the last round lands exactly on LIMIT. The cast cannot overflow because the value
      // never exceeds LIMIT.
      int wanted = (int) Math.min(MediaDownloadUtils.upChunk(total, owner.clock.nanos() - begin),
          LIMIT - total);
      Timer watchdog = new Timer("rabex-upload-deadline", true);
      // A one-element array lets the timer thread set the flag, and both sides touch it only under
      // its lock.
      boolean[] expired = {false};
      HttpURLConnection c = null;
      try {
        c = owner.transport.open(new URL(SpeedProbe.base() + "/__up"));
        owner.connection = c;
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(3000);
        c.setReadTimeout(4000);
        c.setUseCaches(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Fixed-length streaming requires the body to be exactly wanted bytes, which the write
        // loop supplies.
        c.setFixedLengthStreamingMode(wanted);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setRequestProperty("Cache-Control", "no-store");
        c.setRequestProperty("Accept-Encoding", "identity");
        long duration = DURATION - (owner.clock.nanos() - begin);
        // Converts the remaining window to milliseconds, at least 1, so the timer still fires when
        // under a millisecond is left.
        long deadlineMillis = Math.max(1L, duration / 1_000_000L);
        HttpURLConnection request = c;
        watchdog.schedule(new TimerTask() { @Override public void run() {
          synchronized (expired) { expired[0] = true; } request.disconnect(); } }, deadlineMillis);
        try (OutputStream o = c.getOutputStream()) {
          int sent = 0;
          while (sent < wanted) {
            owner.check();
            if (owner.clock.nanos() - begin >= DURATION)
              throw new IOException("Upload time limit");
            int n = Math.min(chunk.length, wanted - sent);
            o.write(chunk, 0, n);
            sent += n;
          }
        }
        owner.check();
        if (c.getResponseCode() != 200) throw new IOException("Upload HTTP failure");
        synchronized (expired) {
          // A 200 that only arrived after the watchdog fired is rejected, so late replies never
          // count.
          if (expired[0]) throw new IOException("Upload time limit");
        }
        // total and elapsed advance only after an acknowledged round, so elapsed marks the end of
        // the last counted round.
        total += wanted;
        elapsed = owner.clock.nanos() - begin;
      } catch (IOException e) {
        boolean timedOut;
        synchronized (expired) { timedOut = expired[0]; }
        // upLate decides whether this failure only ends sampling; otherwise the probe fails.
        if (!MediaDownloadUtils.upLate(e, timedOut, total)) throw e;
        break;
      } finally {
        watchdog.cancel();
        if (c != null) c.disconnect();
        owner.connection = null;
      }
    }
    owner.check();
    if (total < 1) throw new IOException("No acknowledged upload sample");
    // Uses time since begin only when elapsed is still zero.
    return new Result(total, elapsed > 0 ? elapsed : owner.clock.nanos() - begin);
  }

  static final class Result {
    final long bytes, nanos; final double mbps;
    Result(long bytes, long nanos) throws IOException {
      this.bytes = bytes; this.nanos = nanos;
      this.mbps = SpeedProbe.rate(bytes, nanos);
    }
  }
}
