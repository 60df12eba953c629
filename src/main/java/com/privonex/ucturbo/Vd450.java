package com.privonex.ucturbo;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Downloads and media helpers. */
final class Vd450 {
  static final long IDLE = 10L * 60L * 1000L;
  static final long DAY = 24L * 60L * 60L * 1000L;
  static final String TELEGRAM_NO = "Telegram links aren't supported in Rabex Browser yet.";
  static final String TERABOX_NO = "TeraBox links aren't supported in Rabex Browser yet. Nothing queued.";
  private static int pendingNet = -1;
  private static long pendingAt;
  private Vd450() {}
  static final String[] STRIP = {"YouTube", "Instagram", "X", "TeraBox", "Telegram"};
  static final String[] KINDS = {"Downloads", "Videos", "Audio", "PDFs", "Images"};
  /** Network choice handed over ahead of use; takeNet accepts it only for 20 seconds. */
  static synchronized void net(int v) { pendingNet = v; pendingAt = System.currentTimeMillis(); }
  /**
   * The pending value is cleared on every take, so a handed-over choice is used at most once.
   */
  static synchronized int takeNet(int fallback) {
    int v = pendingNet; long at = pendingAt; pendingNet = -1;
    return pickNet(v, at, System.currentTimeMillis(), fallback);
  }
  /** Freshness rule for the hand-off above. */
  static int pickNet(int v, long at, long now, int fallback) {
    // Only 0..3 are accepted. A clock that moved backwards also gives the fallback. Example:
    // at=1000 and now=22000 differ by 21000 > 20000, so the fallback is returned.
    return (v < 0 || v > 3 || now < at || now - at > 20000L) ? fallback : v;
  }
  static String pasteTemplate(String name) {
    String n = name == null ? "" : name.trim();
    // "X" is read as "ex", so it takes "an" like names that start with a vowel.
    boolean vowel = n.equals("X") || n.equals("Instagram") ||
      (!n.isEmpty() && "AEIOUaeiou".indexOf(n.charAt(0)) >= 0);
    return vowel ? "Paste an %s link above, then tap Download." : "Paste a %s link above, then tap Download.";
  }
  /**
   * Indexes 3 and 4 have fixed unsupported messages, and an index outside 0..4 gives "".
   */
  static String stripHintEn(int index) {
    return index == 3 ? "TeraBox links aren't supported in Rabex Browser yet. Nothing queued."
      : index == 4 ? "Telegram links aren't supported in Rabex Browser yet."
      : index >= 0 && index <= 4 ? pasteTemplate(STRIP[index]) : "";
  }
  static String pasteHint(String name) {
    // "Web link" becomes "web", which reads as "Paste a web link above".
    if ("Web link".equals(name)) name = "web";
    return UiText.f(pasteTemplate(name), UiText.t(name));
  }
  /** Tap on a strip card: focus the input for supported sources and show the matching hint. */
  static void stripTap(MainActivity activity, int index, View[] h) {
    try {
      if (h == null || h.length < 2 || !(h[1] instanceof TextView)) return;
      // Does nothing while the paste field is resolving in place, so the hint it shows is left
      // alone.
      if (activity.vdPaste().resolvingInPlace()) return;
      TextView hint = (TextView) h[1];
      // Only indexes 0..2 are supported sources, so only they move focus to the input.
      if (index >= 0 && index <= 2) {
        if (h[0] != null) h[0].requestFocus();
        hint.setText(pasteHint(STRIP[index]));
      } else {
        hint.setText(UiText.t(stripHintEn(index)));
      }
    } catch (RuntimeException ignored) {
    }
  }
  /** Rate-aware upload chunk between 32768 and 1000000 bytes; 32768 when there is no sample. */
  static long upChunk(long sentInSample, long elapsedNs) {
    if (sentInSample <= 0) return 32768L;
    // This is roughly one second of data at the measured rate. Example: 500,000 bytes in
    // 250,000,000 ns is 2,000,000 bytes/s, which is capped to 1,000,000. elapsedNs is clamped to 1
    // to avoid division by zero.
    return Math.max(
        32768L,
        Math.min(
            1_000_000L, (long) (sentInSample * 1_000_000_000.0 / Math.max(1L, elapsedNs))));
  }
  /** Whether a committed upload attempt ran out of time. */
  static boolean upLate(IOException mapped, boolean idleTimeout, long committed) {
    // A timeout is matched by exact message text, so "Upload time limit" must match where that
    // exception is created.
    return committed > 0 && (idleTimeout || (mapped != null && "Upload time limit".equals(mapped.getMessage())));
  }

  /** Preview key ("preview-" + 64 lowercase-hex chars), or null when the name is not a
   *  preview working file. */
  static String previewKey(String name) {
    // The 72 characters are the 8-character prefix plus 64 hex characters. Anything after them is
    // allowed, so "preview-<hash>.mp4" and "preview-<hash>" fall into one group.
    if (name == null || !name.startsWith("preview-") || name.length() < 72) return null;
    String hash = name.substring(8, 72);
    return hash.matches("[0-9a-f]{64}") ? "preview-" + hash : null;
  }

  /** Cleans preview-* entries directly under root, grouped by key, except the current one.
   *  Groups untouched for over a day are removed; then, while three or more remain, the
   *  oldest is removed unless it was touched within the idle window. Nothing is swept when
   *  closeIdle is set. Returns the number of groups removed, 0 on failure. */
  static int sweepPreview(File root, File current, long now, boolean closeIdle) {
    try {
    if (root == null || !root.isDirectory()) return 0;
    if (closeIdle) return 0;
    // The current file's group is never collected, so it is never swept.
    String keep = current == null ? null : previewKey(current.getName());
    File[] items = root.listFiles();
    if (items == null) return 0;
    java.util.Map<String, java.util.List<File>> keys = new java.util.HashMap<>();
    java.util.Map<String, Long> newest = new java.util.HashMap<>();
    for (File item : items) {
      String key = previewKey(item.getName());
      if (key == null || key.equals(keep)) continue;
      java.util.List<File> set = keys.get(key);
      if (set == null) { set = new java.util.ArrayList<>(); keys.put(key, set); }
      set.add(item);
      // A group's age is its newest modification time over all its files and their subtrees.
      long age = newestTime(item, 0);
      Long prev = newest.get(key);
      if (prev == null || age > prev) newest.put(key, age);
    }
    java.util.List<String> old = new java.util.ArrayList<>();
    int removed = 0;
    for (String key : keys.keySet()) {
      // A group idle for more than a day is removed whatever the count.
      if (now - newest.get(key) > DAY) {
        if (deleteSet(root, keys.get(key))) removed++;
      } else old.add(key);
    }
    // Oldest first. Example: four groups last touched 30, 20, 15 and 5 minutes ago lose the 30-
    // and 20-minute groups, leaving two. The loop stops at the first group inside IDLE, since
    // every later one is newer.
    old.sort((a, b) -> Long.compare(newest.get(a), newest.get(b)));
    while (old.size() >= 3) {
      // The key leaves the list even when its deletion fails, so the loop always ends.
      String key = old.remove(0);
      if (now - newest.get(key) < IDLE) break;
      if (deleteSet(root, keys.get(key))) removed++;
    }
    return removed;
    } catch (Exception ignored) { return 0; }
  }
  /** Newest modification time anywhere under an entry, up to six levels deep. */
  private static long newestTime(File item, int depth) {
    long newest = item.lastModified();
    // Recursion is capped at six levels and never enters links.
    if (depth < 6 && item.isDirectory() && !isLink(item)) {
      File[] children = item.listFiles();
      if (children != null) for (File child : children)
        newest = Math.max(newest, newestTime(child, depth + 1));
    }
    return newest;
  }
  /** A symbolic link (canonical path differs from absolute path). Recursion never follows one. */
  private static boolean isLink(File item) {
    // A link anywhere in the absolute path also makes this true, which skips recursion.
    try { return !item.getCanonicalFile().equals(item.getAbsoluteFile()); }
    catch (IOException mapped) { return true; } // unverifiable → treated as a link
  }
  private static boolean deleteSet(File root, java.util.List<File> set) {
    boolean ok = true;
    for (File file : set) {
      // Only direct children whose canonical parent is the root are deleted.
      try {
        // Compares canonical paths, so nothing outside root is deleted through a link or a
        // relative path.
        if (!root.getCanonicalFile().equals(file.getAbsoluteFile().getParentFile().getCanonicalFile()))
          { ok = false; continue; }
      } catch (IOException mapped) { ok = false; continue; }
      ok &= deleteTree(file, 0);
    }
    return ok;
  }
  private static boolean deleteTree(File item, int depth) {
    // Past depth 12 nothing is deleted and the call reports failure.
    if (depth > 12) return false;
    if (item.isDirectory() && !isLink(item)) {
      File[] children = item.listFiles();
      // Child results are ignored. A directory that still has contents fails its own delete below
      // and reports false.
      if (children != null) for (File child : children) deleteTree(child, depth + 1);
    }
    // An entry that is already gone counts as deleted.
    return item.delete() || !item.exists();
  }
  /** Downmixes interleaved PCM to stereo; mono and stereo pass through unchanged. Centre and
   *  surround channels are added at 0.7071 and the sum is scaled down; channel 3 of layouts
   *  with six or more channels is skipped. */
  static short[] downmix(short[] pcm, int frames, int channels) {
    // Returns the same array, not a copy. pcm must hold frames * channels samples.
    if (channels <= 2) return pcm;
    short[] out = new short[frames * 2];
    for (int frame = 0; frame < frames; frame++) {
      int base = frame * channels;
      // Channels 0 and 1 are taken as left and right.
      double left = pcm[base];
      double right = pcm[base + 1];
      if (channels == 3) {
        left += pcm[base + 2] * 0.7071;
        right += pcm[base + 2] * 0.7071;
      } else if (channels == 4) {
        left += pcm[base + 2] * 0.7071;
        right += pcm[base + 3] * 0.7071;
      } else if (channels == 5) {
        left += pcm[base + 2] * 0.7071 + pcm[base + 3] * 0.7071;
        right += pcm[base + 2] * 0.7071 + pcm[base + 4] * 0.7071;
      } else {
        left += pcm[base + 2] * 0.7071 + pcm[base + 4] * 0.7071;
        right += pcm[base + 2] * 0.7071 + pcm[base + 5] * 0.7071;
        if (channels >= 8) {
          left += pcm[base + 6] * 0.7071;
          right += pcm[base + 7] * 0.7071;
        }
      }
      // Each gain is 1 divided by the largest sum of weights. 1/(1 + 2 * 0.7071) = 0.41421 and
      // 1/(1 + 3 * 0.7071) = 0.32038, so full-scale input on every summed channel stays within
      // range.
      double gain = channels >= 8 ? 0.32037932912568484 : 0.4142158893215144;
      out[frame * 2] = clip(left * gain);
      out[frame * 2 + 1] = clip(right * gain);
    }
    return out;
  }
  private static short clip(double sample) {
    // Rounds first, then clamps to the 16-bit range.
    return (short) Math.max(-32768L, Math.min(32767L, Math.round(sample)));
  }
  /** Marker file recording when the private-space master key went missing. */
  static java.io.File lostMarker(android.content.Context context) {
    // getNoBackupFilesDir keeps the marker out of backups.
    return new java.io.File(context.getNoBackupFilesDir(), "private-space-master.lost");
  }

  /** Counts .rpf, .rpf.recover and .migrating files under dir, at most three levels deep. */
  static int encCount(java.io.File dir, int depth) {
    // Depths 0, 1 and 2 are read, which is three levels.
    if (dir == null || depth > 2) return 0;
    java.io.File[] kids = dir.listFiles();
    if (kids == null) return 0;
    int count = 0;
    for (java.io.File kid : kids) {
      // ROOT locale makes the suffix match case-insensitive on any device locale.
      String name = kid.getName().toLowerCase(java.util.Locale.ROOT);
      if (kid.isDirectory()) count += encCount(kid, depth + 1);
      else if (name.endsWith(".rpf") || name.endsWith(".rpf.recover") || name.endsWith(".migrating"))
        count++;
    }
    return count;
  }

  /** Appends a lost-key record when the master record is absent but encrypted files exist. */
  static void beforeNewMaster(android.content.Context context, boolean absent) {
    if (!absent) return;
    try {
      int count = encCount(new java.io.File(context.getFilesDir(), "private"), 0);
      if (count <= 0) return;
      java.io.File marker = lostMarker(context);
      // Append mode adds one "<millis> <count>" line per event, and lostAt reads the last one.
      try (java.io.FileOutputStream out = new java.io.FileOutputStream(marker, true)) {
        out.write((System.currentTimeMillis() + " " + count + "\n").getBytes("UTF-8"));
      }
      RingLog439.note(context, "pspace.master",
          new java.io.IOException("master record missing; " + count + " encrypted files kept"));
    } catch (Throwable ignored) {
    }
  }

  /** Time from the marker's last nonblank line, or 0. */
  static long lostAt(java.io.File marker) {
    try (java.io.BufferedReader reader = new java.io.BufferedReader(
        new java.io.FileReader(marker))) {
      String line; String last = null;
      while ((line = reader.readLine()) != null) if (!line.trim().isEmpty()) last = line;
      // Uses the first token of the last nonblank line. An empty or malformed marker gives 0.
      return last == null ? 0 : Long.parseLong(last.trim().split(" ")[0]);
    } catch (Exception ignored) { return 0; }
  }

  /** A cryptographic failure on a file older than the marker's time becomes the lost-key
   *  message; anything else keeps its original failure. */
  static Exception keyLost(android.content.Context context, java.io.File file, Exception mapped) {
    try {
      if (!cryptoFailure(mapped)) return mapped;
      java.io.File marker = lostMarker(context);
      if (!marker.isFile() || file == null) return mapped;
      long at = lostAt(marker);
      // Only files last modified before the marker time get the lost-key message. Newer files, and
      // unknown times, keep the original error.
      if (at <= 0 || file.lastModified() <= 0 || file.lastModified() >= at) return mapped;
      return new java.io.IOException(MASTER_LOST, mapped);
    } catch (Throwable ignored) { return mapped; }
  }

  static boolean cryptoFailure(Throwable error) {
    // Walks at most six causes, which also stops a cyclic cause chain.
    for (int depth = 0; depth < 6 && error != null; depth++, error = error.getCause())
      if (error instanceof java.security.GeneralSecurityException) return true;
    return false;
  }
  static final String MASTER_LOST = "This private file was locked with a key that is missing on this phone, so it can't be opened. The file is kept unchanged.";

  /** Preview disclosure sentence, with the size when it is known. */
  static String previewNoteEn(long videoAudioBytes) {
    return videoAudioBytes > 0
        ? "Preview downloads the selected video and audio (%s) into app storage, then merges them. No public file is saved. Unused working files are cleared after a day."
        : "Preview downloads the selected video and audio into app storage, then merges them. No public file is saved. Unused working files are cleared after a day.";
  }

  static String previewNote(long videoAudioBytes) {
    return videoAudioBytes > 0
        ? UiText.f(previewNoteEn(videoAudioBytes), DlEngine.size(videoAudioBytes))
        : UiText.t(previewNoteEn(videoAudioBytes));
  }

  /** Status line for a download item. */
  static String track(DlCore.Item item) {
    // Status codes: 4 failed, 3 saved, 2 paused, 6 cancelled and 7 saving. Anything else shows
    // progress or the queue text.
    if (item.status == 4) return UiText.t("Download failed") + ": " +
        plainText(item.error);
    if (item.status == 3) return UiText.t("Saved") + ": " + item.name;
    if (item.status == 2) return UiText.t("Paused. Saved work kept.");
    if (item.status == 6) return UiText.t("Cancelled. Work retained.");
    if (item.status == 7) return UiText.t("Saving file...");
    if (item.done.get() > 0) {
      return item.total > 0 ? UiText.f("%1$s / %2$s downloaded",
          DlEngine.size(item.done.get()), DlEngine.size(item.total))
          : UiText.f("%s downloaded", DlEngine.size(item.done.get()));
    }
    // The blocked reason shows only before any bytes arrive.
    return UiText.t(item.blocked == null || item.blocked.isEmpty() ? "Queued. Waiting for transfer." : item.blocked);
  }

  /** Countdown text while waiting for page media or for the source page. */
  static String countdownEn(boolean vvwait) {
    return vvwait
        ? "Checking page media. Up to %d seconds left. Nothing downloaded."
        : "Waiting for source page. Up to %d seconds left. Nothing downloaded.";
  }

  static String countdown(boolean vvwait, int seconds) {
    return UiText.f(countdownEn(vvwait), seconds);
  }

  /** Timeout wording by mode: "page" and "absent" name the Instagram post. */
  static String igTimeoutEn(String mode) {
    return "page".equals(mode) || "absent".equals(mode)
        ? "No video found on this Instagram page within 30 seconds. The post may be private or need sign-in. Nothing downloaded."
        : "No supported media found on this page within 30 seconds. Nothing downloaded.";
  }

  static String igTimeout(String mode) { return UiText.t(igTimeoutEn(mode)); }

  /** Diagnostic detail is not shown; always empty. */
  static String dev(String message) {
    return "";
  }

  /** YouTube failure text: network causes point at connectivity, anything else says the
   *  video can't be downloaded. */
  static String ytFailEn(Throwable error) {
    // Only network causes within the first six links of the chain give the connectivity text.
    for (int depth = 0; depth < 6 && error != null; depth++, error = error.getCause()) {
      if (error instanceof java.net.UnknownHostException
          || error instanceof java.net.SocketTimeoutException
          || error instanceof java.net.ConnectException
          || error instanceof javax.net.ssl.SSLException) {
        return "Couldn't reach YouTube. Check your connection and try again. Nothing queued.";
      }
    }
    return "This YouTube video can't be downloaded here. Nothing queued.";
  }

  /** Picker label for an audio-only stream: name, bitrate when positive, language when it
   *  looks like a language tag, and a track number when bitrate and language are absent. */
  static String audioLabel(String roleName, double bitrateKbps, String lang, int index) {
    StringBuilder sb = new StringBuilder(roleName == null || roleName.isEmpty() ? "Audio" : roleName);
    if (bitrateKbps > 0) sb.append(" \u00b7 ").append(Math.round(bitrateKbps)).append(" kbps");
    // Accepts tags like "en", "pt-BR" or "zh_Hant". A nonempty tag that doesn't match is dropped
    // and does not lead to a track number.
    if (lang != null && lang.matches("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})?"))
      sb.append(" \u00b7 ").append(lang);
    if (bitrateKbps <= 0 && (lang == null || lang.isEmpty()))
      sb.append(" \u00b7 ").append(UiText.t("track")).append(' ').append(index);
    return sb.toString();
  }

  /** Plain-language failure text via Jargon445, with a generic message when empty. */
  static String plainText(String error) {
    if (error == null || error.trim().isEmpty()) return UiText.t("Something went wrong. Please try again.");
    return Jargon445.plain(UiText.t(error)).toString();
  }

  static String plainMsg(Throwable error) {
    return plainText(error == null ? null : error.getMessage());
  }

  /** Storage Center breakdown: counts and sizes per kind, temporary files and notes. */
  static String storageText(List<StorageCenter.Row> rows, long tempBytes, List<String> notes) {
    StringBuilder sb = new StringBuilder();
    sb.append(UiText.t("Files other apps can see on this phone. "
        + "Some files count in two groups (a downloaded video is also a video). "
        + "Private Space and Vault are not counted.")).append('\n');
    for (String kind : KINDS) {
      long count = 0, bytes = 0, unknown = 0;
      // row.kind is compared with the untranslated KINDS names.
      for (StorageCenter.Row row : rows) if (row.kind.equals(kind)) {
        count++;
        // Negative sizes are counted as unknown and left out of the byte total.
        if (row.size < 0) unknown++; else bytes = DataCycle.add(bytes, row.size);
      }
      sb.append(UiText.t(kind)).append(": ")
          .append(UiText.f("%1$d files, %2$s", count, DlEngine.size(bytes)));
      if (unknown > 0) sb.append(UiText.f(" (%d with unknown size)", unknown));
      sb.append('\n');
    }
    sb.append(UiText.t("Rabex Browser temporary files")).append(": ")
        .append(DlEngine.size(tempBytes)).append('\n');
    sb.append(UiText.t("Nothing is deleted here. Open a section below to see or remove its files."));
    if (notes != null) for (String note : notes) {
      // With a colon after the first character, the label and the text are translated separately.
      // Otherwise the whole note is translated as one string.
      int colon = note.indexOf(':');
      sb.append('\n').append(colon > 0
          ? UiText.t(note.substring(0, colon)) + ": " + UiText.t(note.substring(colon + 1).trim())
          : UiText.t(note));
    }
    return sb.toString();
  }
}
