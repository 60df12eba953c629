/*
 * Appends the five bundled license file names to a given list, skipping any already present and
 * treating null as empty.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Lic451 {
    private Lic451() {}

    static final String[] ADDED = {
        "WIREGUARD-ANDROID-NOTICE.txt",
        "WIREGUARD-GO-MIT.txt",
        "GO-BSD-3-CLAUSE.txt",
        "JSOUP-MIT.txt",
        "CHECKER-QUAL-MIT.txt"
    };

    static String[] with(String[] upstream) {
        List<String> files = new ArrayList<>(Arrays.asList(upstream == null ? new String[0] : upstream));
        // Upstream order and duplicates are kept; for example, {"A","JSOUP-MIT.txt"} yields A,
        // JSOUP-MIT.txt, then the other four.
        for (String file : ADDED) if (!files.contains(file)) files.add(file);
        return files.toArray(new String[0]);
    }
}
