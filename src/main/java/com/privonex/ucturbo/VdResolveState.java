package com.privonex.ucturbo;

/**
 * The life of one page resolve: LOADING until the page is ready, SCANNING while a scan script
 * runs, then READY, UNAVAILABLE or CANCELED. Every call carries the run's token, so a late callback
 * of an earlier run changes nothing.
 */
final class VdResolveState {
    enum Stage { LOADING, SCANNING, READY, UNAVAILABLE, CANCELED }

    /** A run gets 30 seconds from begin. */
    static final long WINDOW = 30_000L;
    private static long tokens;

    Stage stage = Stage.CANCELED;
    boolean scanning;
    long deadline;
    String page = "";
    long token;

    /** Starts a run for page at now and returns its token. */
    long begin(String page, long now) {
        synchronized (VdResolveState.class) { token = ++tokens; }
        this.page = page;
        stage = Stage.LOADING;
        scanning = false;
        deadline = now + WINDOW;
        return token;
    }

    void cancel() {
        stage = Stage.CANCELED;
        scanning = false;
    }

    private boolean live(long token, long now) {
        return token == this.token && (stage == Stage.LOADING || stage == Stage.SCANNING) && now < deadline;
    }

    /** The page moved to another address that still matches the target. */
    void navigation(long token, String source) {
        if (token == this.token && (stage == Stage.LOADING || stage == Stage.SCANNING)) page = source;
    }

    /**
     * True when a scan may start now: the run is live, no scan is running, and the caller holds
     * its context, a finished page and the target.
     */
    boolean beginScan(long token, long now, boolean context, boolean loaded, boolean target) {
        if (!live(token, now) || scanning || !context || !loaded || !target) return false;
        scanning = true;
        stage = Stage.SCANNING;
        return true;
    }

    /**
     * Ends the running scan. Its result is taken (READY) only for this run, before the deadline,
     * on the page it scanned while the tab still shows it, with at least one item; otherwise the
     * run goes on and the next poll may scan again.
     */
    boolean result(long token, String source, String current, int items, long now,
            boolean context, boolean loaded, boolean target) {
        if (!live(token, now) || !scanning) return false;
        scanning = false;
        if (!source.equals(page) || !source.equals(current) || items <= 0 || !context || !loaded || !target)
            return false;
        stage = Stage.READY;
        return true;
    }
}
