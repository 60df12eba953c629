package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColorSpace;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceGray;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** The PDF compress queue: one job at a time, in submit order. The rules for tickets,
 *  duplicates, places in line and cancel are kept as small static methods. */
final class Cq451 {

    /**
     * LOCK guards QUEUE, STOPPING, MEASURING, BUMPED and the ticket fields. Every change that can
     * empty the queue or end a measurement calls notifyAll on it, because measure() and
     * joinStopping() wait on this monitor.
     */
    static final Object LOCK = new Object();
    static final String RUN = "Compressing…";
    static final String WAIT = "Waiting in queue (%d ahead)";
    static final String DUP = "This PDF is already being compressed. Wait for it to finish.";
    static final List<Ticket> QUEUE = new ArrayList<>();
    /**
     * A job waits at most this long for bumped measurements to leave; after that it starts anyway.
     */
    static final long STOP_WAIT_MS = 15_000;
    /** Threads whose colour measurement must end before the foreground job starts. The wait is
     *  bounded and ends at once if the job was cancelled. */
    static final List<Thread> STOPPING = new ArrayList<>();
    /** Threads currently inside measure(). Only these are interrupted by bump(). */
    static final Set<Thread> MEASURING = new HashSet<>();
    /** Threads interrupted by bump(), recorded under the lock before the interrupt, so a
     *  measurement can tell that its failure came from a bump. */
    static final Set<Thread> BUMPED = new HashSet<>();

    private Cq451() {}

    /** Register the Hindi wording of every string this class can show. */
    static void hi(Map<String, String> m) {
        m.putIfAbsent("Waiting in queue (%d ahead)",
                "\u0915\u0924\u093e\u0930 \u092e\u0947\u0902 \u0907\u0902\u0924\u091c\u093c\u093e\u0930 (%d \u0906\u0917\u0947)");
        m.putIfAbsent("Compressing…",
                "\u0915\u0902\u092a\u094d\u0930\u0947\u0938 \u0939\u094b \u0930\u0939\u093e \u0939\u0948\u2026");
        m.putIfAbsent("This PDF is already being compressed. Wait for it to finish.",
                "\u092f\u0939 PDF \u092a\u0939\u0932\u0947 \u0938\u0947 \u0915\u0902\u092a\u094d\u0930\u0947\u0938 \u0939\u094b \u0930\u0939\u0940 \u0939\u0948\u0964 \u0909\u0938\u0915\u0947 \u092a\u0942\u0930\u093e \u0939\u094b\u0928\u0947 \u0915\u093e \u0907\u0902\u0924\u091c\u093c\u093e\u0930 \u0915\u0930\u0947\u0902\u0964");
    }

    /** A normalized identity for one source path: the canonical path, or the absolute path
     *  when that cannot be resolved. */
    static String key(File f) {
        if (f == null) return "";
        // Canonical paths resolve "." and ".." and links, so two spellings of one file give one
        // key. The absolute-path fallback may not collapse them.
        try { return f.getCanonicalPath(); }
        catch (IOException | RuntimeException e) { return f.getAbsolutePath(); }
    }

    /** A queue entry. Identity is by reference, so an early cancel or a later attempt on the
     *  same PDF remains a distinct request instead of being collapsed by String equality. */
    static final class Ticket {
        final String key;
        final AtomicBoolean cancelled;
        Object progress;
        boolean started;

        Ticket(String key, AtomicBoolean cancelled) {
            this.key = key;
            // A null flag is replaced by a fresh one, so cancelled is never null.
            this.cancelled = cancelled != null ? cancelled : new AtomicBoolean();
        }
    }

    /** True when a live request for this source is already queued or running. */
    static boolean duplicate(List<Ticket> q, String key) {
        // Cancelled tickets do not count. A running job that was cancelled stays queued, but a new
        // request for the same file is still accepted.
        for (Ticket t : q) if (t.key.equals(key) && !t.cancelled.get()) return true;
        return false;
    }

    /** Enqueue unless a live job for the same file exists; returns null for a duplicate. */
    static Ticket enqueue(List<Ticket> q, String key, AtomicBoolean cancelled) {
        // The caller holds LOCK, so the duplicate check and the add are one step and two requests
        // cannot both pass.
        if (duplicate(q, key)) return null;
        Ticket t = new Ticket(key, cancelled);
        q.add(t);
        return t;
    }

    /** How many tickets are ahead of this one, or -1 when it is not in the queue. */
    static int ahead(List<Ticket> q, Ticket t) {
        // Index 0 is the running job, or the next to run.
        int idx = q.indexOf(t);
        return idx < 0 ? -1 : idx;
    }

    /** Marks the ticket cancelled and removes it if it has not started yet; returns whether
     *  it was removed. */
    static boolean drop(List<Ticket> q, Ticket t) {
        t.cancelled.set(true);
        // The flag is set anyway, so a running job sees the cancel at its next p.check().
        if (t.started) return false; // a running job stays in the queue until it ends
        return q.remove(t);
    }

    /** Start under the same lock that drops cancelled waiters, making cancellation and
     *  execution mutually exclusive. */
    static boolean begin(List<Ticket> q, Ticket t) {
        // A ticket missing from the queue was dropped by Cancel. A cancelled one still queued is
        // removed here so it does not keep idle() false.
        if (!q.contains(t) || t.cancelled.get()) {
            q.remove(t);
            return false;
        }
        t.started = true;
        return true;
    }

    /** No waiters means no job currently owns the foreground heavy-memory slot. */
    static boolean idle(List<Ticket> q) {
        // Measurements block while this is false. A job holds them off from enqueue until its
        // finally removes it.
        return q.isEmpty();
    }

    /** One thread, one job at a time, submit order. */
    private static ExecutorService exec;

    private static synchronized ExecutorService exec() {
        // Created once under the class monitor. The single thread is what gives one job at a time
        // in submit order.
        if (exec == null) exec = Executors.newSingleThreadExecutor(r -> {
            Thread th = new Thread(r, "rabex-pdf-compress");
            th.setPriority(Thread.NORM_PRIORITY - 1); // just below normal priority
            return th;
        });
        return exec;
    }

    /** Interrupt every registered colour-measurement thread that was not bumped already.
     *  Returns how many were newly bumped. */
    static int bump(Set<Thread> measuring, Set<Thread> bumped, List<Thread> stopping) {
        // Dead threads are pruned so BUMPED does not grow across many measurements.
        final Iterator<Thread> done = bumped.iterator();
        while (done.hasNext()) {
            if (!done.next().isAlive()) done.remove(); // finished threads are forgotten
        }
        int n = 0;
        for (Thread th : measuring) {
            // A thread is interrupted at most once while it stays in BUMPED; measure() clears its
            // entry before each attempt.
            if (th.isAlive() && !bumped.contains(th)) {
                bumped.add(th);
                // Listed in STOPPING so the next job waits for it in joinStopping().
                stopping.add(th);
                th.interrupt();
                n++;
            }
        }
        return n;
    }

    /** Whether any thread being stopped is still alive and still measuring. */
    static boolean stillMeasuring(List<Thread> stopping, Set<Thread> measuring) {
        for (Thread th : stopping) {
            // A stopping thread that has already left measure() no longer holds the job back.
            if (th.isAlive() && measuring.contains(th)) return true;
        }
        return false;
    }

    /** Run one colour-measurement step only while no compression is queued. The thread is
     *  registered as measuring, so a newly queued compression can interrupt it; a step that
     *  failed because it was bumped is run again, up to 20 retries. Any other failure is
     *  thrown to the caller. Returns the step's value. */
    static <T> T measure(Callable<T> fn) throws Exception {
        final Thread me = Thread.currentThread();
        int attempts = 0;
        while (true) {
            synchronized (LOCK) {
                while (!idle(QUEUE)) LOCK.wait();
                BUMPED.remove(me); // bumps made while we waited are not ours
                // Register before the expensive call, and only once nothing is queued.
                MEASURING.add(me);
            }
            boolean bounced;
            try {
                final T result = fn.call();
                synchronized (LOCK) {
                    // Leaving MEASURING first means no later bump can reach this thread.
                    MEASURING.remove(me);
                    // A bump that the step finished through is consumed with its interrupt.
                    if (BUMPED.remove(me)) Thread.interrupted();
                }
                return result;
            } catch (Throwable err) {
                // Only a bump recorded in BUMPED counts as ours.
                synchronized (LOCK) {
                    // Removing both tests and consumes the bump, so the next attempt starts
                    // unbumped.
                    bounced = BUMPED.remove(me);
                }
                // At most 21 calls in all: the first plus 20 retries after bumps.
                if (!bounced || attempts >= 20) throw err;
                // A pending interrupt would make the next LOCK.wait() throw at once.
                Thread.interrupted(); // clear the interrupt before retrying
                attempts++;
            } finally {
                synchronized (LOCK) {
                    MEASURING.remove(me);
                    // Wakes joinStopping() so the job stops waiting as soon as this thread leaves.
                    LOCK.notifyAll();
                }
            }
        }
    }

    /** Wait, bounded by STOP_WAIT_MS, for bumped measurement threads to leave their work;
     *  stops early when the job is cancelled. */
    private static void joinStopping(AtomicBoolean cancelled) {
        // The deadline is fixed once, so repeated wakeups cannot stretch the wait past
        // STOP_WAIT_MS.
        final long until = System.currentTimeMillis() + STOP_WAIT_MS;
        synchronized (LOCK) {
            try {
                while (!cancelled.get() && stillMeasuring(STOPPING, MEASURING)) {
                    final long left = until - System.currentTimeMillis();
                    if (left <= 0) break;
                    // Wakes at least every 200 ms to recheck cancel and the deadline even without
                    // a notify.
                    LOCK.wait(Math.min(200, left));
                }
            } catch (InterruptedException ignored) {
                /* stop waiting */
            } finally {
                // Cleared even after a timeout or cancel, so the next job never waits on these
                // threads again.
                STOPPING.clear();
            }
        }
    }

    /** Tell every waiting ticket its new place in the queue. */
    private static void announce() {
        final List<Ticket> ordered;
        synchronized (LOCK) {
            // Copy under the lock; the progress updates then run without holding it.
            ordered = new ArrayList<>(QUEUE);
        }
        for (int i = 0; i < ordered.size(); i++) {
            final Ticket t = ordered.get(i);
            // The index in the copy is the number ahead. The running ticket and tickets without a
            // Progress are skipped.
            if (!t.started && t.progress instanceof PdfUi.Progress) {
                ((PdfUi.Progress) t.progress).set(statusText(i), -1);
            }
        }
    }

    /** Status wording for a waiter's position: 0 means running (or next to run). */
    static String statusKey(int position) {
        // Position 0 and the -1 for "not queued" both give RUN.
        return position > 0 ? WAIT : RUN;
    }

    /** Display wording, translated at the last moment. */
    static String statusText(int position) {
        return position > 0 ? UiText.f(WAIT, position) : UiText.t(RUN);
    }

    /** Shared work runner: one dialog with Cancel, heavy work on the serial queue. A second
     *  request for a PDF that is already queued or running is refused. */
    static <T> PdfUi.Progress work(final MainActivity a, final File input, String title,
                                    final PdfUi.Job<T> fn, final PdfUi.Done<T> done) {
        final PdfUi.Progress p = new PdfUi.Progress();
        // Enqueue on the caller's thread so "ahead" is known before the dialog's first line.
        final Ticket mine;
        final int ahead;
        synchronized (LOCK) {
            // Null means a live request with the same key exists.
            mine = enqueue(QUEUE, Med452r3.cqKey(input), p.cancelled);
            ahead = mine == null ? -1 : ahead(QUEUE, mine);
            // Interrupt running colour measurements under the same lock that registers the ticket.
            if (mine != null) {
                mine.progress = p;
                // Done under the same lock as the enqueue. measure() registers only while the
                // queue is empty, so no measurement can start between the two.
                bump(MEASURING, BUMPED, STOPPING);
            }
        }
        if (mine == null) {
            // Same PDF already queued or running.
            PdfUi.toast(a, DUP);
            // This Progress has no dialog and no job behind it.
            return p;
        }
        p.ui = a.ui;
        final LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(PdfUi.dp(a, 22), PdfUi.dp(a, 18), PdfUi.dp(a, 22), PdfUi.dp(a, 8));
        // With nobody ahead the label stays neutral until the job sets its own text.
        p.label = PdfUi.label(a, ahead > 0 ? UiText.f(WAIT, ahead) : "Working…",
                14, PdfUi.text(a), false);
        p.bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        p.bar.setIndeterminate(true);
        p.bar.setMax(100);
        p.bar.setProgressTintList(ColorStateList.valueOf(0xFFE53935));
        p.bar.setIndeterminateTintList(ColorStateList.valueOf(0xFFE53935));
        box.addView(p.label);
        box.addView(p.bar, PdfUi.gap(a, 10));
        final AlertDialog dlg = a.ab()
                .setTitle(UiText.t(title))
                .setView(box)
                .setCancelable(false)
                .setNegativeButton(UiText.t("Cancel"), (d, w) -> {
                    // Only a job that had not started is removed; the ones behind it hear their
                    // new place.
                    final boolean wasWaiting;
                    synchronized (LOCK) {
                        // False for a running job. That job sees the flag at its next check
                        // instead.
                        wasWaiting = drop(QUEUE, mine);
                        LOCK.notifyAll();
                    }
                    if (wasWaiting) {
                        PdfUi.toast(a, "Cancelled. Nothing was saved.");
                        announce();
                    }
                })
                .create();
        // A failed show does not stop the ticket from being run.
        try { dlg.show(); } catch (Throwable ignored) {}
        exec().execute(() -> {
            // Starting and publishing the running state are one atomic step: a Cancel sees
            // either "still waiting/removable" or "already running".
            final boolean started;
            synchronized (LOCK) {
                started = begin(QUEUE, mine);
                // The queue may now be empty, so waiting measurements are woken.
                if (!started) LOCK.notifyAll();
            }
            if (!started) return;
            // The worker thread is reused, so an interrupt left by the previous job is cleared
            // first.
            Thread.interrupted(); // clear any stale interrupt before the job
            T value = null;
            Throwable failure = null;
            try {
                // Heavy work waits until bumped measurements have left, bounded and cut short by
                // cancel.
                joinStopping(p.cancelled);
                // A job that had to wait switches from WAIT to RUN here.
                if (ahead > 0) p.set(RUN, -1);
                p.check(); // cancelled while waiting: never start the heavy work
                value = fn.run(p);
            } catch (Throwable ex) {
                failure = ex; // Throwable: an OOM must not strand the next job
            } finally {
                Thread.interrupted(); // never let an interrupt escape to the next job
                synchronized (LOCK) {
                    // Always removed, even after a failure; otherwise idle() stays false and
                    // measurements wait forever.
                    QUEUE.remove(mine);
                    LOCK.notifyAll();
                }
                announce(); // the next one in line hears its new turn
            }
            final T result = value;
            final Throwable ex = failure;
            a.ui.post(() -> {
                try { dlg.dismiss(); } catch (Throwable ignored) {}
                // A cancel that came after the job saved its output is reported differently below.
                if (p.cancelled.get() && !Pdf450Share.savedAnyway(result)) {
                    // Cancelled while waiting or while running, and nothing was saved.
                    PdfUi.toast(a, "Cancelled. Nothing was saved.");
                    return;
                }
                if (p.cancelled.get()) {
                    PdfUi.toast(a, "Cancel came too late: the file was already saved.");
                }
                if (ex != null) {
                    String m = ex.getMessage();
                    if (ex instanceof OutOfMemoryError) {
                        m = "Not enough memory for this file. Try fewer pages.";
                    }
                    // A failure with no message falls back to a generic line.
                    PdfUi.toast(a, (m == null || m.isEmpty()) ? "Something went wrong. Original file unchanged." : m);
                } else if (done != null) {
                    done.ok(result);
                }
            });
        });
        return p;
    }

    /** Minimum spread between the strongest and weakest channel for a pixel to count as colour. */
    static final int CHROMA = 48;

    /** Whether more than COLOUR_PERMILLE per thousand of the drawn (mostly opaque) pixels are
     *  colour. Empty input is not colour. */
    static boolean pixelsLookColour(int[] argb) {
        if (argb == null || argb.length == 0) return false;
        int colored = 0, counted = 0;
        for (int px : argb) {
            // Alpha below 128 is neither counted nor colour.
            if (px >>> 24 < 128) continue; // translucent: not part of the drawn page
            final int r = (px >> 16) & 255, g = (px >> 8) & 255, b = px & 255;
            final int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            ++counted;
            // Example: (200,100,100) has spread 100 > 48 and is colour; (120,100,90) has spread 30
            // and is not. With 1000 drawn pixels, at least 41 must be colour (41*1000 > 1000*40).
            if (max - min > CHROMA) ++colored;
        }
        // A few saturated pixels are not enough: colour must cover a share of the drawn pixels.
        return counted > 0 && colored * 1000L > (long) counted * COLOUR_PERMILLE;
    }

    /** Share (per thousand) of drawn pixels that must be colour before an image counts as colour. */
    static final int COLOUR_PERMILLE = 40;

    /** How many images a scan samples. */
    static final int SAMPLES = 8;

    /** Longest side, in pixels, of a measurement thumbnail. */
    static final int THUMB = 64;

    /** Up to `max` indexes spread evenly over `count` items. */
    static int[] sampleIndexes(int count, int max) {
        final int n = Math.max(0, Math.min(count, max));
        final int[] out = new int[n];
        // Example count 20, max 8: 0,2,5,7,10,12,15,17. With count <= max every index appears
        // once. The long product cannot overflow.
        for (int k = 0; k < n; ++k) out[k] = (int) ((long) k * count / n);
        return out;
    }

    /** The size scaled down, keeping aspect, so the longer side is at most `smallest`; never
     *  below 1x1. */
    static int[] thumbSize(int w, int h, int smallest) {
        if (w <= 0 || h <= 0) return new int[] {1, 1};
        // Scale is capped at 1, so small images are never enlarged. Example 1000x250 with 64 gives
        // 64x16.
        final double scale = Math.min(1.0, (double) smallest / Math.max(w, h));
        // Very thin images would round to 0. Example 10000x10 gives 64x1.
        return new int[] { Math.max(1, (int) Math.round(w * scale)),
                           Math.max(1, (int) Math.round(h * scale)) };
    }

    static boolean grayColourSpace(PDColorSpace cs) {
        if (cs == null) return false;
        if (cs instanceof PDDeviceGray) return true;
        try {
            return grayName(cs.getName(), cs.getNumberOfComponents());
        } catch (RuntimeException ignored) {
            return false; // a space that cannot be read is not treated as gray
        }
    }

    /** A one-component space named DeviceGray, CalGray, ICCBased or G counts as gray. */
    static boolean grayName(String name, int components) {
        // Only one component counts, so a three-component ICCBased space is not gray.
        return components == 1 && ("DeviceGray".equals(name)
                || "CalGray".equals(name)
                || "ICCBased".equals(name)
                || "G".equals(name)); // inline-image abbreviation
    }

    /** Whether a sample of the images looks gray: gray colour spaces count as gray, the rest
     *  are judged from a decoded thumbnail. One colour image settles it. A cancelled decode
     *  is thrown; other decode failures skip that image. */
    static boolean scanLooksGray(List<PdfShrink.Img> imgs, PdfShrink.Px px) throws IOException {
        if (imgs == null || imgs.isEmpty()) return false;
        int grays = 0;
        int colours = 0;
        for (final int i : sampleIndexes(imgs.size(), SAMPLES)) {
            px.check(); // cooperative cancel between candidates
            final PdfShrink.Img im = imgs.get(i);
            PDColorSpace cs = null;
            // An unreadable colour space leaves cs null, and the image is then judged by decoding.
            try { cs = im.x.getColorSpace(); } catch (IOException | RuntimeException ignored) {}
            if (grayColourSpace(cs)) {
                ++grays;
                continue;
            }
            final int[] s = thumbSize(im.pxW, im.pxH, THUMB);
            int[] px2d = null;
            try {
                px2d = px.decode(im.x, s[0], s[1]);
            } catch (InterruptedIOException cancel) {
                // A cancel stops the whole scan instead of skipping one image.
                throw cancel;
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
                continue; // this image could not be decoded
            }
            if (px2d == null) continue; // no thumbnail: never proof of gray
            if (pixelsLookColour(px2d)) {
                // One colour sample decides; the remaining samples are not examined.
                colours = 1;
                break;
            }
            ++grays;
        }
        return decide(grays, colours);
    }

    /** Gray only when at least one sample was gray and none was colour. */
    static boolean decide(int grays, int colours) {
        // When every sample was skipped, grays is 0 and the result is not gray.
        return colours == 0 && grays > 0;
    }

}
