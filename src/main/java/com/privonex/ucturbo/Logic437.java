/*
 * Helper functions plus two small stateful classes for a tabbed UI. The helpers cover find-in-page
 * ranges and counter text, swipe commit decisions, exit and spring-back animation math,
 * pinned-first ordering, bulk-close planning with its prompt texts, JSON history merging,
 * finished-pill visibility and gloss appearance mappings. The static methods keep no state between
 * calls. Each Debouncer owns one scheduler thread and keeps only its latest delayed task, and
 * three shared instances sit in static fields. PendingDeletes holds a lazily loaded JSONObject
 * that mirrors the string in its Store and rewrites the whole object on every change.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class Logic437 {
    private Logic437() {}

    interface Is<T> { boolean test(T item); }

    /**
     * Finds the trimmed query case-insensitively with Locale.ROOT and returns the half-open range
     * [start, end), or {-1, -1} on null, blank or no match. Lowercasing can change a string's
     * length, so the end check keeps the range inside the original text. Example: text "Hello
     * World" and query " world " give q "world", i = 6, and the result {6, 11}.
     */
    static int[] matchRange(String text, String query) {
        if (text == null || query == null) return new int[]{-1, -1};
        String q = query.trim();
        if (q.isEmpty()) return new int[]{-1, -1};
        int i = text.toLowerCase(Locale.ROOT).indexOf(q.toLowerCase(Locale.ROOT));
        return i < 0 || i + q.length() > text.length()
                ? new int[]{-1, -1} : new int[]{i, i + q.length()};
    }

    /**
     * Clamps i into 0..n-1 and shows it 1-based. For example, i = 7 and n = 5 give "5 of 5", and i
     * = -2 gives "1 of 5". With no matches it shows text only when a query exists.
     */
    static String findCountText(int i, int n, boolean hasQuery, boolean cue) {
        if (!cue) return "";
        if (n <= 0) return hasQuery ? "No matches" : "";
        return UiText.f("%1$s of %2$s",
                String.valueOf(Math.max(0, Math.min(n - 1, i)) + 1), String.valueOf(n));
    }

    static boolean findCanStep(int n) { return n > 0; }

    /** Horizontal swipe owns the gesture even after a brief vertical wobble. */
    static int swipeDecision(float dx, float dy, float w, float slop) {
        // Returns -1 or 1 for a committed left or right swipe, or 0. Zero or negative width and
        // zero dx never commit.
        if (w <= 0 || dx == 0) return 0;
        int dir = dx < 0 ? -1 : 1;
        // Past 38% of the width it commits unless dy * dir drops below -slop. With w = 1000, dx =
        // 400 and slop = 10, dy = 5 gives 1 but dy = -20 gives 0.
        if (Math.abs(dx) > w * 0.38f) return dy * dir < -slop ? 0 : dir;
        // Between 12% and 38% it commits only when dy * dir exceeds slop. With w = 1000 and dx =
        // 200, dy = 15 gives 1 and dy = 5 gives 0.
        if (Math.abs(dx) > w * 0.12f && dy * dir > slop) return dir;
        return 0;
    }

    /** Release-speed-preserving cubic Hermite translation in absolute pixels. */
    static float leaveX(float current, int dir, float progress, float w,
                        float velocity, float durationSec) {
        // The Hermite basis (t^3 - 2t^2 + t) weights the release tangent and (3t^2 - 2t^3) weights
        // the remaining distance, so t = 0 yields current and t = 1 yields the end at ±1.1w. The
        // tangent counts only when velocity points toward the end, and it is capped at three times
        // the remaining distance. Example: current 100, dir 1, w 1000, velocity 2000, duration 0.2
        // give release 400 and remaining 1000, so t = 0.5 gives 100 + 50 + 500 = 650.
        float t = Math.max(0f, Math.min(1f, progress));
        float end = (dir < 0 ? -1f : 1f) * w * 1.1f;
        float remaining = end - current;
        float release = velocity * remaining > 0
                ? Math.signum(remaining) * Math.min(Math.abs(velocity)
                * Math.max(0f, durationSec), Math.abs(remaining) * 3f) : 0f;
        float t2 = t * t, t3 = t2 * t;
        return current + (t3 - 2f * t2 + t) * release
                + (3f * t2 - 2f * t3) * remaining;
    }

    /** Exit duration from the release speed, clamped to 0.14–0.28 seconds. */
    static float leaveSeconds(float current, int dir, float velocity, float w) {
        // Uses 2 * distance / speed for the speed along dir, then clamps the result. Example: w =
        // 1000, current = 100, dir = 1. Velocity 10000 gives 0.2 s, velocity 4000 gives 0.5 s
        // clamped to 0.28 s, and any speed of 1 or less gives 0.28 s.
        float remaining = Math.abs((dir < 0 ? -1f : 1f) * w * 1.1f - current);
        float v = velocity * (dir >= 0 ? 1f : -1f);
        float sec = v > 1f ? remaining * 2f / v : 0.28f;
        return Math.max(0.14f, Math.min(0.28f, sec));
    }

    /** Exponential decay of an offset; snaps to zero below half a pixel. */
    static float springBack(float offset, float elapsedSec) {
        // Uses a time constant of 0.06 s, so 100 px after 0.06 s becomes about 36.8 px. The snap
        // lets the value reach exactly zero.
        float next = offset * (float) Math.exp(-elapsedSec / 0.06f);
        return Math.abs(next) < 0.5f ? 0f : next;
    }

    /** Pinned entries first; both groups keep their existing order. */
    static <T> ArrayList<T> pinnedFirst(List<T> items, Is<T> pinned) {
        // Uses two passes that each call pinned.test, so the predicate must give the same answer
        // both times. Example: [a, B, c, D] with capitals pinned gives [B, D, a, c].
        ArrayList<T> out = new ArrayList<>(items.size());
        for (T i : items) if (pinned.test(i)) out.add(i);
        for (T i : items) if (!pinned.test(i)) out.add(i);
        return out;
    }

    static String closeAllTitle(int protectedCount) {
        return protectedCount > 0 ? "Close all unpinned tabs?" : "Close all tabs?";
    }

    /**
     * Zero or a negative count gives an empty note, 1 gives the singular text, and 3 gives "Your 3
     * pinned tabs stay open."
     */
    static String closeAllNote(int protectedCount) {
        return protectedCount <= 0 ? ""
                : protectedCount == 1
                ? UiText.t("Your pinned tab stays open.")
                : UiText.f("Your %s pinned tabs stay open.", String.valueOf(protectedCount));
    }

    static String closeAllToast(int protectedCount) {
        return protectedCount <= 0 ? ""
                : UiText.f("%s pinned kept", String.valueOf(protectedCount));
    }

    /**
     * Walks from the last item to the first, so the returned indices are descending and removing
     * them in order never shifts an index still to come. Selected pinned items are only counted,
     * into protectedCount[0] when that array is given. Example: selected {1, 2, 4} with 2 pinned
     * gives [4, 1] and a count of 1.
     */
    static <T> int[] bulkCloseIndices(List<T> items, Is<T> selected,
                                      Is<T> pinned, int[] protectedCount) {
        int[] out = new int[items.size()];
        int n = 0, kept = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            T item = items.get(i);
            if (!selected.test(item)) continue;
            if (pinned.test(item)) kept++;
            else out[n++] = i;
        }
        if (protectedCount != null && protectedCount.length > 0) protectedCount[0] = kept;
        return Arrays.copyOf(out, n);
    }

    /** Returns null on a null or negative index; consecutive duplicates are dropped. */
    static int[] reopenOrder(List<Integer> indices) {
        // Example: [3, 3, 1, 3] gives [3, 1, 3], [2, null] gives null, and an empty list gives an
        // empty array.
        ArrayList<Integer> out = new ArrayList<>();
        for (Integer raw : indices) {
            if (raw == null || raw < 0) return null;
            if (out.isEmpty() || out.get(out.size() - 1).intValue() != raw.intValue()) out.add(raw);
        }
        int[] copy = new int[out.size()];
        for (int i = 0; i < copy.length; i++) copy[i] = out.get(i);
        return copy;
    }

    /**
     * Each row is {title, url, Long time}. Each row rebuilds the array from its tail without
     * entries for the same url and appends the new entry, so a revisited url moves to the end.
     * Example: [{url:a}, {url:b}] plus row (t, a, 5) gives [{url:b}, {title:t, url:a, t:5}].
     */
    static String historyMerge(String existing, List<Object[]> rows) {
        JSONArray array;
        try { array = new JSONArray(existing == null || existing.isEmpty() ? "[]" : existing); }
        catch (Exception e) { array = new JSONArray(); }
        // A blank or unparseable input has become "[]" by this point, so a failure returns the
        // normalized input.
        String before = array.toString();
        try {
            for (Object[] e : rows) {
                String t = e[0] == null ? "" : (String) e[0], u = (String) e[1];
                long time = (Long) e[2];
                // Keep at most the last 499 entries plus the new one.
                JSONArray next = new JSONArray();
                try {
                    for (int i = Math.max(0, array.length() - 499); i < array.length(); i++) {
                        JSONObject old = array.optJSONObject(i);
                        // Slots that are not objects are dropped as well.
                        if (old != null && !old.optString("url").equals(u)) next.put(old);
                    }
                    JSONObject row = new JSONObject();
                    row.put("title", t); row.put("url", u); row.put("t", time);
                    next.put(row);
                } catch (Exception ignore) { next = null; }
                // A row whose entry could not be built leaves the array as it was before that row.
                if (next != null) array = next;
            }
        } catch (Throwable ignore) { return before; }
        return array.toString();
    }

    static boolean newlyFinished(boolean onPhone, long now, long ignoreUntil,
                                 Set<Long> seen, long id) {
        // Because && short-circuits, an id is recorded in seen only once the first two conditions
        // hold, so an id skipped earlier can still be reported later, and each id is reported at
        // most once.
        return onPhone && now >= ignoreUntil && seen.add(id);
    }

    static boolean showFinishedPill(boolean autoHidden, boolean glossPill,
                                    boolean manuallyHidden, boolean selected) {
        // Only while auto-hidden and not a gloss pill; manuallyHidden flips whether the selected
        // or the unselected state shows the pill.
        return autoHidden && !glossPill && (manuallyHidden ? selected : !selected);
    }

    /**
     * Appearance 1 maps to 1 and 2 maps to 2, while 4 maps to 2 on a phone and to 1 otherwise. Any
     * other value, or gloss being unavailable, gives 0.
     */
    static int glossMode(boolean glossAvailable, int appearance, boolean phone) {
        if (!glossAvailable) return 0;
        if (appearance == 1) return 1;
        if (appearance == 2) return 2;
        if (appearance == 4) return phone ? 2 : 1;
        return 0;
    }

    static int glossRowIndex(boolean glossAvailable, int appearance) {
        if (!glossAvailable) return 3;
        if (appearance == 4) return 0;
        // Appearance 4 sits in row 0, 1 in row 1, 2 in row 2, and everything else in row 3.
        return appearance == 1 ? 1 : (appearance == 2 ? 2 : 3);
    }

    /**
     * Mode 0 is saved as 4, which glossMode reads back as the phone-dependent choice; modes 1 and
     * 2 are saved unchanged.
     */
    static int glossSaveFor(int mode) { return mode == 0 ? 4 : mode; }

    static final long SUGGEST_DELAY_MS = 160;
    static final long HISTORY_DELAY_MS = 250;
    static final long DL_UNDO_MS = 5000;
    static final int HISTORY_PAGE = 80;
    static final int GLOSS_AUTO_PICKED = 4;

    /** Single named daemon thread; a new submit cancels the pending one. */
    static final class Debouncer {
        /**
         * Counts threads made by the factory. Because the core thread times out, each restart
         * after an idle period adds one.
         */
        final AtomicInteger threads = new AtomicInteger();
        private final ScheduledThreadPoolExecutor executor;
        private ScheduledFuture<?> pending;
        Debouncer(String name) {
            executor = new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                threads.incrementAndGet();
                return thread;
            });
            // Cancelled tasks leave the queue immediately instead of waiting for their delay to
            // pass.
            executor.setRemoveOnCancelPolicy(true);
            executor.setKeepAliveTime(30, TimeUnit.SECONDS);
            // After 30 idle seconds the single thread ends. It is a daemon, so it never keeps the
            // process alive.
            executor.allowCoreThreadTimeOut(true);
        }
        /**
         * Only the last task submitted within the delay runs. For example, A submitted at 0 ms
         * with 160 ms and B at 100 ms leave only B, running near 260 ms. cancel(false) does not
         * interrupt a task already running, and a negative delay becomes 0.
         */
        synchronized void submit(Runnable r, long delayMs) {
            if (pending != null) pending.cancel(false);
            pending = executor.schedule(r, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        }
        synchronized void cancel() {
            if (pending != null) { pending.cancel(false); pending = null; }
        }
        /**
         * Queues r on the same thread without a delay and without touching the pending task.
         */
        void run(Runnable r) { executor.execute(r); }
    }
    /**
     * Separate instances, so a submit on one never cancels work pending on another.
     */
    static final Debouncer SUGGEST = new Debouncer("RabexSuggest");
    static final Debouncer SUGGEST_CANCEL =
            new Debouncer("RabexSuggestionCancel");
    static final Debouncer HISTORY = new Debouncer("RabexHistory");
    /** Persisted pending deletes, keyed by id as a JSON object. */
    static final class PendingDeletes {
        interface Store { String read(); void write(String value); }
        final Store store;
        /**
         * Read from the store once; later outside changes to the store are not seen.
         */
        private JSONObject cache;
        PendingDeletes(Store store) { this.store = store; }
        private JSONObject load() {
            if (cache == null) {
                try {
                    String raw = store.read();
                    cache = new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
                } catch (Exception e) { cache = new JSONObject(); }
            }
            return cache;
        }
        /**
         * Keys are decimal ids and the value is 1 or 0 for image. Re-adding an id overwrites it,
         * and every change writes the whole object back.
         */
        synchronized void add(long id, boolean image, long expiresAt) {
            JSONObject j = load();
            try { j.put(String.valueOf(id), image ? 1 : 0); } catch (Exception ignore) {}
            store.write(j.toString());
        }
        synchronized boolean isPending(long id) { return load().has(String.valueOf(id)); }
        synchronized boolean undo(long id) {
            JSONObject j = load(); String k = String.valueOf(id);
            if (!j.has(k)) return false; j.remove(k); store.write(j.toString()); return true;
        }
        /**
         * Returns the image flag (1 or 0) and removes the entry, or -1 when the id is not pending.
         */
        synchronized int take(long id) {
            JSONObject j = load(); String k = String.valueOf(id);
            if (!j.has(k)) return -1;
            int image = j.optInt(k, 0); j.remove(k); store.write(j.toString()); return image;
        }
        synchronized long[] all() {
            JSONObject j = load(); long[] out = new long[j.length()]; int n = 0; Iterator<String> it = j.keys();
            // Keys that do not parse as a long are skipped and the array is trimmed to the parsed
            // count.
            while (it.hasNext()) try { out[n++] = Long.parseLong(it.next()); } catch (Exception ignore) {}
            return Arrays.copyOf(out, n);
        }
        /**
         * Returns how many deletes were left pending and clears both the cache and the store, so
         * none survive into the new session.
         */
        synchronized int recoverOnStart() {
            int recovered = load().length();
            if (recovered > 0) { cache = new JSONObject(); store.write("{}"); }
            return recovered;
        }
    }
}
