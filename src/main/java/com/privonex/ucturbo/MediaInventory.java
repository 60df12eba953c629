package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only media storage figures: byte totals per kind and, on request, groups of files with the
 * same content (same size first, then the same SHA-256). Nothing is changed or deleted.
 */
final class MediaInventory {
    private MediaInventory() {}

    static final class Entry {
        final String uri, name, kind;
        /** Provider-reported bytes, -1 when unknown. */
        final long size;

        Entry(String uri, String name, String kind, long size) {
            this.uri = uri; this.name = name; this.kind = kind; this.size = size;
        }
    }

    static final class Result {
        int files, unknown, unreadable;
        long videoBytes, audioBytes, knownBytes, readBytes;
        boolean budgetReached;
        final List<List<Entry>> duplicates = new ArrayList<>();
    }

    interface Opener { InputStream open(String uri) throws IOException; }
    interface Gate { void check() throws IOException; }

    static Result totals(List<Entry> entries) {
        Result r = new Result();
        for (Entry e : entries) {
            r.files++;
            if (e.size < 0) { r.unknown++; continue; }
            r.knownBytes += e.size;
            if ("Audio".equals(e.kind)) r.audioBytes += e.size; else r.videoBytes += e.size;
        }
        return r;
    }

    /**
     * Totals plus duplicate groups. Only files sharing a known, non-zero size are read, whole, and
     * only while the bytes read stay within budget; a file that can't be read, or whose length
     * differs from its reported size, counts as unreadable. Largest groups come first.
     */
    static Result inspect(List<Entry> entries, Opener opener, Gate gate, long budget) throws IOException {
        Result r = totals(entries);
        Map<Long, List<Entry>> bySize = new LinkedHashMap<>();
        for (Entry e : entries) {
            if (e.size <= 0) continue;
            List<Entry> same = bySize.get(e.size);
            if (same == null) bySize.put(e.size, same = new ArrayList<>());
            same.add(e);
        }
        byte[] buf = new byte[64 * 1024];
        for (List<Entry> same : bySize.values()) {
            if (same.size() < 2) continue;
            Map<String, List<Entry>> byHash = new LinkedHashMap<>();
            for (Entry e : same) {
                gate.check();
                if (r.readBytes + e.size > budget) { r.budgetReached = true; continue; }
                String hash = hash(e, opener, gate, buf, r);
                if (hash == null) { r.unreadable++; continue; }
                List<Entry> group = byHash.get(hash);
                if (group == null) byHash.put(hash, group = new ArrayList<>());
                group.add(e);
            }
            for (List<Entry> group : byHash.values()) if (group.size() > 1) r.duplicates.add(group);
        }
        Collections.sort(r.duplicates, (x, y) -> Long.compare(y.get(0).size, x.get(0).size));
        return r;
    }

    /** Hex SHA-256 of the whole file, or null when it can't be read or its length changed. */
    static String hash(Entry e, Opener opener, Gate gate, byte[] buf, Result r) throws IOException {
        long read = 0;
        MessageDigest sha;
        try { sha = MessageDigest.getInstance("SHA-256"); } catch (Exception x) { throw new IOException(x); }
        try (InputStream in = opener.open(e.uri)) {
            if (in == null) return null;
            for (int n; (n = in.read(buf)) != -1; ) {
                gate.check();
                sha.update(buf, 0, n);
                read += n;
                r.readBytes += n;
                if (read > e.size) return null;
            }
        } catch (IOException x) {
            gate.check();
            return null;
        } catch (SecurityException x) {
            return null;
        }
        if (read != e.size) return null;
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
