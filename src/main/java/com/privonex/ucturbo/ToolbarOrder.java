package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.List;

/** The stored order of the bottom bar's movable items: their keys joined by commas. */
final class ToolbarOrder {
    private ToolbarOrder() {}

    /**
     * Known keys in stored order, each once; unknown keys are dropped and missing ones appended
     * in ToolbarEditor.MIDDLE order. "home,bogus,home" gives home, tabs, forward, reload, share.
     */
    static List<String> normalize(String raw) {
        List<String> out = new ArrayList<>();
        if (raw != null) for (String k : raw.split(",")) {
            String key = k.trim();
            if (known(key) && !out.contains(key)) out.add(key);
        }
        for (String k : ToolbarEditor.MIDDLE) if (!out.contains(k)) out.add(k);
        return out;
    }

    static String encode(List<String> order) {
        return String.join(",", normalize(String.join(",", order)));
    }

    private static boolean known(String key) {
        for (String k : ToolbarEditor.MIDDLE) if (k.equals(key)) return true;
        return false;
    }
}
