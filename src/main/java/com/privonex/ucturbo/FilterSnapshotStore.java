/*
 * Reads a hosts-format block list from a byte stream and writes the accepted host set to disk with
 * a backup-and-rename swap. parse wraps the input in Capped (byte limit) and a strict UTF-8
 * decoder, then splits the characters into lines and passes each one to line(), which adds domains
 * to a shared set and tallies counted and bad lines in a two-slot array. parse rejects the whole
 * list if the tally looks unhealthy. install writes the sorted set to a ".new" file, moves the old
 * file to ".bak" and renames ".new" into place; recover puts a leftover ".bak" back. Both are
 * synchronized on the class.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Robust hosts filter snapshot reader/writer. */
final class FilterSnapshotStore {
    /**
     * Byte cap enforced by Capped, cap on distinct hosts, and cap on characters in one line.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024, MAX_RULES = 100000, MAX_LINE = 1024;
    static Set<String> parse(InputStream input, int min) throws IOException {
        // REPORT makes bad bytes raise CharacterCodingException instead of inserting replacement
        // characters; the catch below turns that into an IOException.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        Reader reader = new InputStreamReader(new Capped(input), decoder);
        char[] chunk = new char[8192]; StringBuilder line = new StringBuilder(128); Set<String> hosts = new HashSet<>();
        // lines[0] counts entry lines and lines[1] counts rejected ones; pending marks characters
        // after the last newline, so a final line without a newline is still parsed.
        int[] lines = new int[2]; boolean pending = false;
        // The limit here is MAX_LINE + 1 so that a trailing '\r' still fits before it is stripped;
        // line() then checks MAX_LINE exactly. Example: 1024 characters plus "\r" is 1025, which
        // passes and leaves 1024.
        try { while (true) { int n = reader.read(chunk); if (n == -1) break; for (int i = 0; i < n; i++) { char c = chunk[i]; if (c == '\n') { int end = line.length(); if (end > 0 && line.charAt(end - 1) == '\r') line.setLength(end - 1); line(line, hosts, lines); line.setLength(0); pending = false; } else { line.append(c); if (line.length() > MAX_LINE + 1) throw new IOException("Filter line too long"); pending = true; } } }
            if (pending) line(line, hosts, lines);
        } catch (CharacterCodingException e) { throw new IOException("Invalid UTF-8", e); }
        // Up to max(5, total/20) bad lines are tolerated. Example: 200 entries allow 10 bad lines
        // and 11 fail; 40 entries still allow 5.
        int total = lines[0], bad = lines[1]; if (hosts.size() < min || total == 0 || bad > Math.max(5, total / 20)) throw new IOException("Invalid or incomplete hosts list");
        return Collections.unmodifiableSet(hosts);
    }
    private static void line(CharSequence raw, Set<String> hosts, int[] counts) throws IOException {
        if (raw.length() > MAX_LINE) throw new IOException("Filter line too long");
        String s = raw.toString().trim(); if (s.isEmpty() || s.startsWith("#")) return;
        // Drops an inline comment; a line left empty is skipped without being counted.
        int hash = s.indexOf('#'); if (hash >= 0) s = s.substring(0, hash).trim(); if (s.isEmpty()) return;
        counts[0]++; String[] parts = s.split("\\s+"); boolean ok = false; int start = 0;
        if (parts[0].equals("0.0.0.0") || parts[0].equals("127.0.0.1") || parts[0].equals("::")) start = 1; else if (parts.length != 1) { counts[1]++; return; }
        // Tokens for which domain() returns an empty string are skipped; the line counts as bad
        // only if none of its tokens yields a domain.
        for (int i = start; i < parts.length; i++) { String d = RequestClassifier.domain(parts[i]); if (!d.isEmpty()) { hosts.add(d); ok = true; } }
        if (!ok) counts[1]++; if (hosts.size() > MAX_RULES) throw new IOException("Too many filter rules");
    }
    /**
     * A ".bak" file is only left behind by an interrupted install, so it wins over whatever is at
     * dest. install calls this first.
     */
    static synchronized void recover(File dest) throws IOException {
        File old = new File(dest.getPath() + ".bak"); if (!old.exists()) return;
        if (dest.exists() && !dest.delete()) throw new IOException("Could not recover filter"); if (!old.renameTo(dest)) throw new IOException("Could not restore previous filter");
    }
    static synchronized void install(File dest, Set<String> hosts) throws IOException {
        recover(dest); File tmp = new File(dest.getPath() + ".new"), old = new File(dest.getPath() + ".bak"); boolean had = dest.exists();
        // Sorting gives a deterministic file, and the sync flushes the bytes to storage before any
        // rename makes them live.
        try { List<String> sorted = new ArrayList<>(hosts); Collections.sort(sorted); try (FileOutputStream out = new FileOutputStream(tmp)) { for (String s : sorted) out.write((s + "\n").getBytes(StandardCharsets.UTF_8)); out.getFD().sync(); }
            // If the commit rename fails, the previous file is moved back from ".bak" before the
            // error is raised.
            if (had && !dest.renameTo(old)) throw new IOException("Could not preserve previous filter"); if (!tmp.renameTo(dest)) { if (had) old.renameTo(dest); throw new IOException("Could not commit filter"); }
            // A ".bak" that cannot be deleted would be restored over the new file by the next
            // recover, so the new file is rolled back now and the update fails either way.
            if (old.exists() && !old.delete()) { boolean rolled = dest.delete() && old.renameTo(dest); throw new IOException(rolled ? "Filter update rolled back" : "Could not roll back filter"); }
        } finally { if (tmp.exists()) tmp.delete(); }
    }
    /**
     * Counts every byte that passes through the reads and throws once the total goes past
     * MAX_BYTES.
     */
    static final class Capped extends FilterInputStream { long seen; Capped(InputStream in) { super(in); }
        @Override public int read() throws IOException { int b = super.read(); if (b >= 0 && ++seen > MAX_BYTES) throw new IOException("Filter too large"); return b; }
        @Override public int read(byte[] buf, int off, int len) throws IOException { int n = super.read(buf, off, len); if (n > 0 && (seen += n) > MAX_BYTES) throw new IOException("Filter too large"); return n; }
    }
}
