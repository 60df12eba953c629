/*
 * Chains the remaining Hindi sources: fill calls each source's fill on one shared map in a fixed
 * order, and compose asks a list of composers in turn and returns the first non-null result. Every
 * call is wrapped in a catch of Throwable, so an exception or error in one source loses only what
 * that source had not yet done, and the later sources still run. Where sources use putIfAbsent, as
 * Hi450Core does, the earliest fill to place a key keeps it.
 */
package com.privonex.ucturbo;

/**
 * Merges every translation source into the map and tries each source's
 * composer for messages without an exact entry. A failing source is skipped.
 */
final class Hi450 {
    private Hi450() {}

    /** Puts the Hindi translations of every source into h. */
    static void fill(java.util.Map<String,String> h) {
        // Entries a failing fill added before it threw stay in h.
        try { Hi450Core.fill(h); } catch (Throwable ignored) {}
        try { Hi450Priv.fill(h); } catch (Throwable ignored) {}
        try { Hi450Dl.fill(h); } catch (Throwable ignored) {}
        try { Hi450ZeroDlpdf.fill(h); } catch (Throwable ignored) {}
        try { Hi450Pl.fill(h); } catch (Throwable ignored) {}
        try { Hi450Pdf.fill(h); } catch (Throwable ignored) {}
        try { Hi450Vd.fill(h); } catch (Throwable ignored) {}
        try { Hi450Net.fill(h); } catch (Throwable ignored) {}
        try { Hi450ZeroNet.fill(h); } catch (Throwable ignored) {}
        try { Hi450Ui.fill(h); } catch (Throwable ignored) {}
        try { Hi450ZeroUi.fill(h); } catch (Throwable ignored) {}
        try { Hi450Ps.fill(h); } catch (Throwable ignored) {}
        try { Hi450Me.fill(h); } catch (Throwable ignored) {}
        try { Hi451.fill(h); } catch (Throwable ignored) {}
    }

    /** Composes text for a message no exact entry matched, or returns null. */
    static String compose(java.util.Map<String,String> h, String en) {
        // Null or empty text returns null before any composer runs; compose consults fewer sources
        // than fill, since Hi450ZeroDlpdf, Hi450ZeroNet and Hi451 only contribute entries.
        if (en == null || en.isEmpty()) return null;
        try { String r = Hi450Core.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Priv.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Dl.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Pl.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Pdf.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Vd.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Net.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Ui.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450ZeroUi.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Ps.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450Me.compose(h, en); if (r != null) return r; } catch (Throwable ignored) {}
        return null;
    }
}
