package com.privonex.ucturbo;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

/** Session helpers around recovery, tab rebuilds and the Home sections order. */
final class Sess451 {
    private Sess451() {}

    /** ApplicationExitInfo reason codes used on phones that report none (before Android 11). */
    static final int EXIT_SELF = 1, CRASH = 4;

    private static volatile int legacy = -1;

    /**
     * Run once per process before the start flags are rewritten: on phones without exit reports,
     * the previous run counts as a crash when a Java crash was marked after it started, as a
     * normal exit when it ended cleanly, else as unknown (-1).
     */
    static void capture(SharedPreferences sp) {
        try {
            long start = sp.getLong("p08Start", 0), crash = sp.getLong("p08JavaAt", 0);
            legacy = start > 0 && crash >= start ? CRASH : sp.getBoolean("p08Clean", false) ? EXIT_SELF : -1;
        } catch (Throwable ignored) { legacy = -1; }
    }

    static int legacyReason() { return legacy; }

    /**
     * The bytes to archive for the snapshot in question: the file's own bytes when they hold the
     * same snapshot, else the snapshot's text; null without a snapshot.
     */
    static byte[] bytesFor(byte[] file, JSONObject saved) {
        if (saved == null) return null;
        try {
            if (file != null && new JSONObject(new String(file, StandardCharsets.UTF_8)).toString().equals(saved.toString())) return file;
        } catch (Exception ignored) {}
        return saved.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The private tabs, set aside while the normal tabs are rebuilt. */
    static List<MainActivity.Tab> extra(MainActivity a) {
        ArrayList<MainActivity.Tab> out = new ArrayList<>();
        for (MainActivity.Tab t : a.tabs) if (t != null && t.incognito) out.add(t);
        return out;
    }

    /** Puts the set-aside private tabs back after the rebuilt normal tabs; the current tab stays. */
    static void readd(MainActivity a, List<MainActivity.Tab> kept) {
        if (kept == null || kept.isEmpty()) return;
        for (MainActivity.Tab t : kept) if (!a.tabs.contains(t)) a.tabs.add(t);
        a.syncTabIndicators();
    }

    /** Forgets the shown tab once it has left the list. */
    static void shownGone(MainActivity a) {
        if (a.shownTab != null && !a.tabs.contains(a.shownTab)) a.shownTab = null;
    }

    /**
     * A tab lost its page process: its saved state and kept Home page go with the dead view, and
     * it no longer counts as shown, so showing it again builds a fresh view.
     */
    static void renderGone(MainActivity a, MainActivity.Tab t) {
        if (t == null) return;
        if (t.wv != null) {
            t.restoreX = Math.max(0, t.wv.getScrollX());
            t.restoreY = Math.max(0, t.wv.getScrollY());
            t.restoreScroll = t.restoreX > 0 || t.restoreY > 0;
        }
        t.state = null;
        t.pageCompleted = false;
        Home450Keep.drop(a, t);
        if (a.shownTab == t) a.shownTab = null;
    }

    /**
     * Index that pos moves to in direction dir (-1 up, 1 down), skipping hidden ids; -1 or
     * order.size() when it would leave the list.
     */
    static int moveTarget(List<String> order, int pos, int dir, Predicate<String> hidden) {
        int i = pos + dir;
        while (i >= 0 && i < order.size() && hidden.test(order.get(i))) i += dir;
        return i;
    }

    /** Home sections that are never listed: Downloads, and those this build removes. */
    static boolean homeHidden(String id) {
        return "downloads".equals(id) || Home451.removed(id);
    }
}
