/*
 * Tracks one time-limited retry window over a set of candidate URLs. begin opens a numbered
 * generation for candidates never tried before, attempt marks a URL tried only within that
 * generation and its window, and settle ends the window and hands back an action queued with then.
 * A URL is attempted at most once over the object's life, and close bumps the generation so every
 * earlier token fails; all methods share one lock.
 */
package com.privonex.ucturbo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

final class VdSizeRetryState {
    private static final long WINDOW_MS = 45_000;
    private final Set<String> attempted = new HashSet<>();
    private Set<String> active = Collections.emptySet();
    private boolean busy, closed;
    private long generation, deadline;
    private Runnable after;

    /**
     * Returns -1 when closed, busy or left with no untried candidate, otherwise a new token.
     * Example: begin at 1000 sets deadline 46000, so allowed is true at 45999 and false at 46000.
     */
    synchronized long begin(Collection<String> candidates, long now) {
        if (closed || busy) return -1;
        Set<String> pending = new LinkedHashSet<>(candidates);
        pending.removeAll(attempted);
        if (pending.isEmpty()) return -1;
        active = pending; busy = true; deadline = now + WINDOW_MS;
        return ++generation;
    }

    synchronized boolean allowed(long token, long now) {
        return !closed && busy && token == generation && now < deadline;
    }
    synchronized Set<String> active() { return new HashSet<>(active); }
    synchronized boolean busy() { return busy; }
    synchronized boolean expired(long now) { return busy && now >= deadline; }
    synchronized boolean attempt(long token, String url, long now) {
        if (!allowed(token, now) || !active.contains(url)) return false;
        attempted.add(url); return true;
    }
    synchronized boolean attempted(String url) { return attempted.contains(url); }
    synchronized boolean checking(String url) { return busy && active.contains(url); }
    /**
     * Runs the action at once while idle, inside the lock; while busy it stores it, replacing any
     * earlier one, and after close it drops it.
     */
    synchronized void then(Runnable value) {
        if (closed) return; if (busy) after = value; else value.run();
    }
    /**
     * Only the token of the current generation ends the window; stale tokens get null and change
     * nothing.
     */
    synchronized Runnable settle(long token) {
        if (closed || !busy || token != generation) return null;
        busy = false; active = Collections.emptySet();
        Runnable ready = after; after = null; return ready;
    }
    synchronized void close() {
        closed = true; busy = false; after = null; active =
                Collections.emptySet(); generation++;
    }
}
