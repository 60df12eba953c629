/*
 * Decides, through one shared instance, whether a resume counts as a fresh app open and whether an
 * update prompt may be shown for a package version code. resumed resets the per-open flags when
 * isOpen holds, and paused records the time of leaving. takeFetch consumes the fetch request once
 * and applies a 10-minute debounce. mayShow and shown allow one prompt per version code unless
 * update asked for a background install. The class also holds the prompt and
 * notification-permission texts and a channel importance rule.
 */
package com.privonex.ucturbo;

final class UpdOpen453 {

    static final UpdOpen453 SHARED = new UpdOpen453();

    static final long AWAY_MS = 30L * 60L * 1000L;

    static final long DEBOUNCE_MS = 10L * 60L * 1000L;

    static final String K_FETCH = "updOpenFetchAt";

    static final String K_ASK = "updNotifAsk453";
    boolean first = true;
    long pausedAt;
    boolean fetchWanted;

    int shownCode;

    int quick;

    boolean wantInstall;

    int notifiedCode;


    /**
     * The first resume, an unknown pause time, or a clock earlier than the pause all count as an
     * open. Otherwise the app must have been away more than 30 minutes: away 31 minutes is open,
     * exactly 30 is not.
     */
    static boolean isOpen(boolean first, long pausedAt, long now) {
        if (first) return true;
        if (pausedAt <= 0) return true;
        if (now < pausedAt) return true;
        return now - pausedAt > AWAY_MS;
    }



    /**
     * A fetch is due when there has been none, when the clock is earlier than the last fetch, or
     * after at least 10 minutes; exactly 10 counts as due.
     */
    static boolean fetchDue(long now, long lastFetchAt) {
        if (lastFetchAt <= 0) return true;
        if (now < lastFetchAt) return true;
        return now - lastFetchAt >= DEBOUNCE_MS;
    }



    static boolean show(long myCode, int packageCode, int shownCode,
                        boolean background, boolean wantInstall,
                        boolean fetchAllowed) {
        // This needs fetching allowed and a newer package. A code already shown is shown again
        // only for a background check after an install was requested.
        return fetchAllowed && packageCode > myCode
                && (shownCode != packageCode || (background && wantInstall));
    }


    boolean resumed(long now) {
        boolean open = isOpen(first, pausedAt, now);
        first = false;
        if (open) {
            fetchWanted = true;
            shownCode = 0;
            notifiedCode = 0;
            wantInstall = false;
            // Each fresh open grants 600 retries to retry().
            quick = 600;
        }
        return open;
    }

    void paused(long now, boolean persisted) {
        pausedAt = now;
        // A persisted pause clears shownCode, so the same version can prompt again after
        // returning.
        if (persisted) shownCode = 0;
    }


    boolean takeFetch(long now, long lastFetchAt) {
        if (!fetchWanted) return false;
        // The request is consumed even when the debounce says the fetch is not due.
        fetchWanted = false;
        return fetchDue(now, lastFetchAt);
    }


    boolean mayShow(long myCode, int packageCode, boolean background,
                    boolean fetchAllowed) {
        return show(myCode, packageCode, shownCode, background, wantInstall,
                fetchAllowed);
    }

    void shown(int packageCode, boolean background) {
        shownCode = packageCode;
        if (background) wantInstall = false;
    }

    void update() { wantInstall = true; }

    boolean notifyOnce(int packageCode) {
        // Non-positive codes and repeats of the same code are ignored; an open resume resets this.
        if (packageCode <= 0 || notifiedCode == packageCode) return false;
        notifiedCode = packageCode;
        return true;
    }

    /**
     * Returns true for the first 600 calls after an open, then false, while quick keeps decreasing
     * below zero.
     */
    boolean retry() { return quick-- > 0; }


    static int importance(boolean channelKnown, int systemImportance) {
        // Only a known channel whose system importance is 0 gets IMP_NONE; every other case gets
        // IMP_HIGH.
        if (channelKnown && systemImportance == 0) return IMP_NONE;
        return IMP_HIGH;
    }

    static final int IMP_NONE = 0;
    static final int IMP_HIGH = 4;

    static String title(boolean hi, String version) {
        return hi ? "नया अपडेट आया है — " + version
                : "Update available — " + version;
    }

    static String update(boolean hi) {
        return hi ? "अपडेट करें" : "Update";
    }

    static String later(boolean hi) {
        return hi ? "बाद में" : "Later";
    }

    static String askTitle(boolean hi) {
        return hi ? "अपडेट की सूचना पाएँ"
                : "Get update alerts";
    }

    static String askLine(boolean hi) {
        return hi
                ? "नोटिफ़िकेशन की अनुमति दें, ताकि नया वर्ज़न आते ही Rabex "
                        + "Browser आपको बता सके। आप इसे कभी भी Settings में "
                        + "बदल सकते हैं।"
                : "Allow notifications so Rabex Browser can tell you when"
                        + " a new version is out. You can change this any"
                        + " time in Settings.";
    }

    static String allow(boolean hi) {
        return hi ? "अनुमति दें" : "Allow";
    }

    static String notNow(boolean hi) {
        return hi ? "अभी नहीं" : "Not now";
    }
}
