/*
 * Maps the update panel's integer state codes to display decisions and builds each panel text in
 * English or Hindi, with `hi` choosing Hindi in every text helper. The display decisions cover the
 * spinner, success or warning styling, the progress bar, the detail line, the action button, the
 * discard button and the icon. It also formats progress as percent, speed and time left, smooths
 * the shown progress toward a target, and compares timestamps by calendar day. Two small mutable
 * helpers keep state between calls: Speed turns successive total-byte readings into a smoothed
 * byte rate, and Hold works out how long to keep waiting once an intro stops showing.
 */
package com.privonex.ucturbo;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Update-panel states, the display rules and texts for each state, and
 * helpers for download progress and speed. */
final class Upd453r6 {

    /**
     * The predicates below compare against these codes by value, so a code outside 0..10 falls to
     * each switch's default branch.
     */
    static final int IDLE = 0, CHECKING = 1, UPTODATE = 2, AVAILABLE = 3;
    static final int DOWNLOADING = 4, PAUSING = 5, PAUSED = 6;
    static final int READY = 7, VERIFYING = 8, ERROR = 9, ERROR_DL = 10;

    /**
     * Time constant for approach: each step closes about 63% of the remaining gap per 160 ms
     * elapsed.
     */
    static final long SMOOTH_TAU_MS = 160L;
    static final long SPEED_SAMPLE_MS = 400L;

    static final long AUTO_CHECK_MS = 280L;
    static final long AFTER_INTRO_MS = 60L;
    /**
     * Hold.step returns HOLD_STEP_MS while the intro is up, then counts AFTER_INTRO_MS down from
     * the moment it first sees the intro gone.
     */
    static final long HOLD_STEP_MS = 40L;
    static final long BLOCKED_STEP_MS = 500L;

    static final String K_LAST = "updLastCheck453r6";
    private Upd453r6() {
    }

    static boolean spinning(int s) {
        return s == CHECKING || s == VERIFYING;
    }


    static boolean success(int s) {
        return s == UPTODATE || s == READY;
    }


    static boolean warning(int s) {
        return s == ERROR || s == ERROR_DL;
    }


    static boolean progressShown(int s) {
        return s == DOWNLOADING || s == PAUSING || s == PAUSED
                || s == READY || s == ERROR_DL;
    }


    static boolean moving(int s) {
        return s == DOWNLOADING;
    }


    /**
     * UPTODATE shows the detail line only when cached is true. The in-progress states and IDLE
     * hide it. AVAILABLE, READY, ERROR, ERROR_DL and unknown codes show it.
     */
    static boolean detailShown(int s, boolean cached) {
        if (s == UPTODATE) return cached;
        return s != CHECKING && s != DOWNLOADING && s != PAUSING
                && s != PAUSED && s != VERIFYING && s != IDLE;
    }



    /**
     * The action stays disabled while a check, a verification or a pause is still in flight.
     */
    static boolean actionEnabled(int s) {
        return s != CHECKING && s != VERIFYING && s != PAUSING;
    }

    /**
     * A discard needs some bytes already on disk, in a state where the download is stopped, failed
     * or complete.
     */
    static boolean discardShown(int s, long downloaded) {
        return downloaded > 0 && (s == PAUSED || s == READY || s == ERROR_DL);
    }


    static String icon(int s) {
        switch (s) {
            case CHECKING:  return "reload";
            case VERIFYING: return "lock";
            case PAUSED:
            case PAUSING:   return "pause";
            default:        return "download";
        }
    }

    static String title(boolean hi) {
        return hi ? "अपडेट जाँचें" : "Check for updates";
    }



    /**
     * A null version becomes empty, so dash adds nothing. AVAILABLE delegates to UpdOpen453.title,
     * which appends the version directly, even when it is empty. IDLE and unknown codes get the
     * default text.
     */
    static String head(boolean hi, int s, String version) {
        String v = version == null ? "" : version;
        switch (s) {
            case CHECKING:
                return hi ? "अपडेट जाँच रहे हैं…" : "Checking for updates…";
            case UPTODATE:
                return hi ? "आपका ऐप अप-टू-डेट है"
                        : "You're up to date";
            case AVAILABLE:
                return UpdOpen453.title(hi, v);
            case DOWNLOADING:
                return (hi ? "अपडेट डाउनलोड हो रहा है" : "Downloading update")
                        + dash(v);
            case PAUSING:
                return hi ? "रोक रहे हैं…" : "Pausing…";
            case PAUSED:
                return (hi ? "डाउनलोड रुका हुआ है" : "Download paused")
                        + dash(v);
            case READY:
                return (hi ? "इंस्टॉल के लिए तैयार" : "Ready to install")
                        + dash(v);
            case VERIFYING:
                return hi ? "अपडेट की जाँच हो रही है…"
                        : "Checking the update…";
            case ERROR:
                return hi ? "अपडेट की जाँच नहीं हो पाई"
                        : "Couldn't check for updates";
            case ERROR_DL:
                return hi ? "डाउनलोड रुक गया"
                        : "Download stopped";
            default:
                return hi ? "नया वर्ज़न देखें" : "Look for a new version";
        }
    }

    static String dash(String v) {
        return v == null || v.isEmpty() ? "" : " — " + v;
    }
    static String installed(boolean hi, String ver) {
        return (hi ? "इंस्टॉल वर्ज़न " : "Installed ") + ver;
    }
    static String lastChecked(boolean hi, String ago) {
        return (hi ? " · आख़िरी जाँच " : " · Last checked ") + ago;
    }

    static String justNow(boolean hi) {
        return hi ? "अभी" : "just now";
    }

    static String close(boolean hi) {
        return hi ? "बंद करें" : "Close";
    }

    /**
     * The Hindi form puts the total first and the done count after it.
     */
    static String of(boolean hi, String done, String total) {
        return hi ? total + " में से " + done : done + " of " + total;
    }

    static String starting(boolean hi) {
        return hi ? "शुरू हो रहा है…" : "Starting…";
    }

    static String savedLine(boolean hi) {
        return hi ? "सेव है — दोबारा शुरू करने पर जहाँ रुका था वहीं से चलेगा"
                : "Saved — it continues from where it stopped";
    }
    static String readyNote(boolean hi, String ver) {
        return hi ? "जाँचा हुआ अपडेट " + ver
                + "। मौजूदा ऐप के ऊपर ही इंस्टॉल करें; पुराना ऐप अनइंस्टॉल न करें।"
                : "Verified update " + ver
                + ". Install over the existing app; do not uninstall.";
    }
    static String verifiedLine(boolean hi) {
        return hi ? "पूरा डाउनलोड हुआ और जाँचा गया ✓"
                : "Downloaded and verified ✓";
    }


    /**
     * A negative value returns empty. Under 60 s, at least 1 s is shown, so 0 gives "about 1 s
     * left". Longer times round to the nearest minute: 89 s gives (89+30)/60 = 1 min, and 90 s
     * gives 2 min.
     */
    static String left(boolean hi, long sec) {
        if (sec < 0) return "";
        if (sec < 60) {
            long s = Math.max(1, sec);
            return hi ? "लगभग " + s + " सेकंड बाकी"
                    : "about " + s + " s left";
        }
        long m = (sec + 30) / 60;
        return hi ? "लगभग " + m + " मिनट बाकी"
                : "about " + m + " min left";
    }

    /**
     * The fraction is clamped first, so NaN gives 0% and 0.456 rounds to 46%.
     */
    static String percent(double fraction) {
        return Math.round(clamp(fraction) * 100.0) + "%";
    }

    /**
     * Below 1 MiB/s the speed is shown in whole KB with a minimum of 1: 300 B/s rounds to 0 and is
     * shown as 1 KB/s. At 1 MiB/s and above it shows one decimal, and Locale.US keeps the decimal
     * point a dot: 1,572,864 B/s gives "1.5 MB/s".
     */
    static String speed(double bps) {
        if (bps <= 0) return "";
        if (bps < 1024.0 * 1024.0)
            return Math.max(1, Math.round(bps / 1024.0)) + " KB/s";
        return String.format(Locale.US,
                "%.1f MB/s", bps / (1024.0 * 1024.0));
    }
    /**
     * The ETA is the ceiling of the remaining bytes over the speed: 1,000,000 bytes at 300,000 B/s
     * is ceil(3.33) = 4, so "about 4 s left". When nothing remains, eta is 0, which left still
     * renders as "about 1 s left".
     */
    static String rate(boolean hi, double bps, long remBytes) {
        if (bps <= 0) return starting(hi);
        long eta = remBytes > 0 ? (long) Math.ceil(remBytes / bps) : 0;
        String t = left(hi, eta);
        return speed(bps) + (t.isEmpty() ? "" : " · " + t);
    }


    static String rate(boolean hi, double bps, long remBytes,
                       long downloadedBytes) {
        // Once bytes have arrived but no speed has been measured yet, the text comes from
        // Fix453r7.downloading instead of the starting text.
        if (bps <= 0 && downloadedBytes > 0)
            return Fix453r7.downloading(hi);
        return rate(hi, bps, remBytes);
    }
    static double clamp(double f) {
        // Written as !(f >= 0) so that NaN maps to 0 along with negatives.
        if (!(f >= 0)) return 0;
        return f > 1 ? 1 : f;
    }


    static double fraction(long done, long total) {
        // A zero or negative total yields 0 rather than dividing by it.
        return total <= 0 ? 0 : clamp((double) done / total);
    }
    static double approach(double shown, double target, long dtMs) {
        if (dtMs <= 0) return shown;
        // a = 1 - e^(-dt/160). With dt = 160, a is about 0.632, so a step from 0 toward 1 lands
        // near 0.632.
        double a = 1.0 - Math.exp(-dtMs / (double) SMOOTH_TAU_MS);
        double next = shown + (target - shown) * a;
        // Snapping once within 0.0015 of the target lets the animation actually reach it and stop.
        return Math.abs(target - next) < 0.0015 ? target : next;
    }


    static boolean sameDay(long nowMs, long prevMs, TimeZone tz) {
        // Both calendars use the same zone, so "same day" means the same year and the same
        // day-of-year in tz.
        Calendar n = Calendar.getInstance(tz);
        Calendar p = Calendar.getInstance(tz);
        n.setTimeInMillis(nowMs);
        p.setTimeInMillis(prevMs);
        return n.get(Calendar.YEAR) == p.get(Calendar.YEAR)
                && n.get(Calendar.DAY_OF_YEAR)
                == p.get(Calendar.DAY_OF_YEAR);
    }
    /**
     * bps is the smoothed rate, and at and bytes are the time and total of the last accepted
     * sample; -1 in these means no sample yet.
     */
    static final class Speed {
        double bps;
        long at = -1;
        long bytes = -1;


        void reset() {
            at = -1;
            bytes = -1;
            bps = 0;
        }


        double add(long total, long nowMs) {
            // On the first sample, or when the total shrinks (a restarted download), the baseline
            // is reset and the rate reported is 0.
            if (at < 0 || total < bytes) {

                at = nowMs;
                bytes = total;
                bps = 0;
                return bps;
            }
            long dt = nowMs - at;
            // Readings less than 400 ms apart keep the old estimate and the old baseline, so the
            // next delta spans the whole gap.
            if (dt < 400) return bps;
            double inst = (total - bytes) * 1000.0 / dt;
            // Example: 200,000 bytes in 500 ms gives 400,000 B/s. Blended with a previous 300,000
            // it gives 0.65·300,000 + 0.35·400,000 = 335,000.
            bps = bps <= 0 ? inst : bps * 0.65 + inst * 0.35;
            at = nowMs;
            bytes = total;
            return bps;
        }
    }

    static final class Hold {

        /**
         * The time the intro was first seen gone, or -1 while it is up or not yet observed.
         */
        long clearSince = -1;
        long step(boolean introUp, long now) {
            if (introUp) {
                clearSince = -1;
                return HOLD_STEP_MS;
            }
            // Example: the intro clears at 1000 ms. A call at 1040 returns 20, and a call at 1060
            // or later returns 0.
            if (clearSince < 0) clearSince = now;
            long remaining = clearSince + AFTER_INTRO_MS - now;
            return remaining > 0 ? remaining : 0;
        }
    }
}
