package com.privonex.ucturbo;

import android.view.View;
import android.widget.TextView;

/** Ui451 — small settings helpers. */
final class Ui451 {
    private Ui451() {}
    /**
     * Clearing the cache, its key and any pending search makes the next search start from scratch.
     */
    static void dropSearch() { SettingsSearch443.cache = null; SettingsSearch443.cacheKey = null; SettingsSearch443.pending = null; }
/* Open for writing, truncating when the provider supports it. */
static java.io.OutputStream openTruncate(android.content.ContentResolver cr, android.net.Uri uri)
            throws java.io.IOException {
        java.io.OutputStream os = null;
        try { os = cr.openOutputStream(uri, "wt"); } catch (Throwable ignored) {}
        if (os == null) os = cr.openOutputStream(uri, "w");
        if (os == null) throw new java.io.IOException("open");
        return os;
    }
/* Replace the backup entry's description in SettingsDiscovery. */
static void publicTexts() {
        try {
            String backupDesc = "Backup, export and import";
            String exportDesc = "Export bookmarks (HTML file)";
            // Only entry 11 is changed, and only while it still holds the backup text. Any other
            // text is left alone.
            if (SettingsDiscovery.DESCS.length > 11
                    && backupDesc.equals(SettingsDiscovery.DESCS[11]))
                SettingsDiscovery.DESCS[11] = exportDesc;
        } catch (Throwable ignored) {}
    }
static View note(MainActivity a, String text) {
        TextView t = a.tv(text, 13, a.cSub());
        t.setPadding(a.dp(24), a.dp(8), a.dp(24), a.dp(8));
        t.setTag("rabexSettingsInk");
        return t;
    }
/*- Add non-negative deltas to the stored insights totals. -*/
static long[] insAdd(long ads, long trk, int dAds, int dTrk) {
        return new long[]{ads + Math.max(0, dAds),
                trk + Math.max(0, dTrk)};
    }

    /*- Move the pending blocked-ad and tracker counts into the stored totals.
     * The pending counts are taken and reset under the Activity lock. -*/
    static void insFlush(MainActivity a) {
        try {
            // With insights off, the pending counts are left in place rather than reset.
            if (a == null || !a.sp.getBoolean("insights", true)) return;
            Tools15 tb = a.t15();
            int ads; int trk;
            // Reading and zeroing happen in one block on the Activity. A second flush locked on it
            // then sees zeros and does not add the same counts again.
            synchronized (a) {
                ads = tb.insAds; trk = tb.insTrk;
                tb.insAds = 0; tb.insTrk = 0;
            }
            if (ads <= 0 && trk <= 0) return;
            long[] t = insAdd(
                    a.sp.getLong("ins_ads", 0), a.sp.getLong("ins_trk", 0),
                    ads, trk);
            a.sp.edit().putLong("ins_ads", t[0]).putLong("ins_trk", t[1]).apply();
        } catch (Throwable ignored) {}
    }

}
