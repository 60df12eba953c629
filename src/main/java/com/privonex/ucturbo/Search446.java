/*
 * Returns fixed English or Hindi labels for the settings search and pairs the two language names
 * in chips.
 */
package com.privonex.ucturbo;

/** Search/chip/desc text helpers for the settings search. */
final class Search446 {
    private Search446() {}

    static String desc(boolean full) {
        return Boolean.valueOf(full).booleanValue()
                ? "सेटिंग्स खोजें"
                : "Search settings";
    }

    static String chip(String q) {
        // Any other input passes through unchanged.
        if ("Language".equals(q)) return "language / भाषा";
        if ("भाषा".equals(q)) return "भाषा / language";
        return q;
    }

    static String query(String q) {
        return q;
    }
}
