/*
 * Holds English-to-Hindi pairs for download progress, speed, start scheduling and piece-count
 * labels, and merges them into a map the caller passes in. Each row is an English key followed by
 * its Hindi value, and fill walks the rows in array order.
 */
package com.privonex.ucturbo;

import java.util.Map;

final class Hi452 {
    /**
     * Each row needs at least two elements, with the key at index 0 and the value at index 1. If
     * two rows share an English key, the first row's value stays, because later putIfAbsent calls
     * do not replace it.
     */
    static final String[][] PAIRS = {
        {"Network changed · resuming from saved bytes",
         "नेटवर्क बदला · सेव हुए हिस्से से आगे जारी"},
        {"Site busy · fewer connections for now",
         "साइट व्यस्त · अभी कम कनेक्शन"},
        {"Reduced connections after errors",
         "गड़बड़ी के बाद कनेक्शन कम किए"},
        {"left", "बाकी"},
        {"Speed & time", "स्पीड और समय"},
        {"Speed graph (last 60 s)", "स्पीड ग्राफ़ (पिछले 60 सेकंड)"},
        {"Speed now", "अभी की स्पीड"},
        {"Average speed (20 s)", "औसत स्पीड (20 सेकंड)"},
        {"Peak speed", "सबसे तेज़ स्पीड"},
        {"Time left", "बचा समय"},
        {"Downloaded", "डाउनलोड हुआ"},
        {"Connections", "कनेक्शन"},
        {"Start at time…", "तय समय पर शुरू करें…"},
        {"Start now", "अभी शुरू करें"},
        {"Starts at", "शुरू होगा"},
        {"This time has already passed today", "आज यह समय निकल चुका है"},
        {"Tomorrow", "कल"},
        {"Pieces & speed", "टुकड़े और स्पीड"},
        {"File pieces", "फ़ाइल के टुकड़े"},
        {"Active pieces", "चालू टुकड़े"},
        {"Piece size", "टुकड़े का आकार"},
        {"16 (recommended)", "16 (सुझाया गया)"},
        {"32 (fastest, more battery)", "32 (सबसे तेज़, ज़्यादा बैटरी)"},
    };

    private Hi452(){}

    /** Fill only missing pairs — existing entries stay. */
    static void fill(Map<String,String> d){
        // By the Map.putIfAbsent contract, a key currently mapped to null is treated as absent and
        // gets this value.
        for (String[] p : PAIRS) d.putIfAbsent(p[0], p[1]);
    }
}
