package com.privonex.ucturbo;

/**
 * The working files a download keeps for explicit recovery, one "kind\tpath\tsize" row per line
 * (the form Dl450Zero.rangeLeftovers reads).
 */
final class RetainedArtifacts {
    private RetainedArtifacts() {}

    /** Adds a row, replacing an earlier row for the same path; a path that would break the row form is not recorded. */
    static String add(String rows, String kind, String path, long size) {
        String base = rows == null ? "" : rows;
        if (path == null || path.isEmpty() || path.indexOf('\t') >= 0 || path.indexOf('\n') >= 0) return base;
        StringBuilder out = new StringBuilder();
        for (String row : base.split("\n")) {
            if (row.isEmpty()) continue;
            String[] parts = row.split("\t");
            if (parts.length == 3 && parts[1].equals(path)) continue;
            out.append(row).append('\n');
        }
        return out.append(kind).append('\t').append(path).append('\t').append(Math.max(0, size)).append('\n').toString();
    }
}
