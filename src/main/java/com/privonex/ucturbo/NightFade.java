package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

// Snapshot crossfades. A window is drawn into a bitmap, that bitmap is laid over the window as a cover while its content
// changes, and the cover fades out once the new content is ready. For MainActivity.recreate the snapshot is held across
// the Activity hand-off and painted over the new Activity in afterCreate.
final class NightFade {
    /**
     * Tag set on every cover view.
     */
    static final String TAG = "rabexNightFade";
    /**
     * True while a crossfade is in flight. run and runPages skip the cover and run their body at
     * once while it is set. It is cleared when the last live cover is removed, or when no cover
     * could be attached.
     */
    static boolean busy;
    /**
     * The fade scales with the animator duration scale, capped at 3x. For example, scale 0.5 gives
     * 150 ms and scale 10 gives 900 ms.
     */
    static final long FADE_MS = 300L, SETTLE_MS = 140L;
    /**
     * A held snapshot older than HOLD_MAX_MS is never replayed. whenReady waits at least
     * READY_MIN_MS and at most READY_MAX_MS.
     */
    static final long HOLD_MAX_MS = 4000L, READY_MIN_MS = 90L, READY_MAX_MS = 700L;

    /**
     * Called once per capture with the snapshot, or null when none could be made. It may be called
     * before capture returns. The receiver owns any non-null bitmap.
     */
    interface Shot { void done(Bitmap b); }

    private NightFade() {}

    /**
     * Global animator duration scale, or 1 when it cannot be read.
     */
    static float scale(Activity a) {
        try { return Settings.Global.getFloat(a.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f); }
        catch (Throwable t) { return 1f; }
    }
    /**
     * Any exception counts as disabled, so a failing check never starts a crossfade.
     */
    static boolean enabled(Activity a) {
        try {
            if (a == null || a.isFinishing() || a.isDestroyed()) return false;
            SharedPreferences p = a.getSharedPreferences("uct", Context.MODE_PRIVATE);
            if (p.getBoolean("reduceAnim", false)) return false;
            if (scale(a) <= 0f) return false;
            return RabexMotion.enabled(a);
        } catch (Throwable t) { return false; }
    }
    static long fadeMs(Activity a) {
        float s = scale(a);
        if (s <= 0f) return 0L; // animations disabled: no fade
        return (long) (FADE_MS * Math.min(s, 3f));
    }
    /**
     * Topmost showing dialog in pageStack, searched from the newest end. Falls back to the
     * activity window, including on exception.
     */
    static Window topWindow(MainActivity a) {
        try {
            for (int i = a.pageStack.size() - 1; i >= 0; i--) {
                Dialog d = a.pageStack.get(i);
                if (d != null && d.isShowing() && d.getWindow() != null) return d.getWindow();
            }
        } catch (Throwable ignored) {}
        return a.getWindow();
    }
    // Software fallback when PixelCopy is unavailable or fails: draws the decor view into a new bitmap.
    static Bitmap drawWindow(Window w) {
        try {
            View ruleDecor = w.getDecorView();
            int width = ruleDecor.getWidth(), height = ruleDecor.getHeight();
            // A decor view that is not laid out yet gives no snapshot.
            if (width <= 0 || height <= 0) return null;
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ruleDecor.draw(new Canvas(out));
            return out;
        } catch (Throwable t) { return null; }
    }
    static void capture(Window w, Shot shot) {
        Handler h = new Handler(Looper.getMainLooper());
        View v = w.getDecorView();
        int width = v.getWidth(), height = v.getHeight();
        if (width <= 0 || height <= 0) { shot.done(null); return; }
        // PixelCopy from a Window needs API 26, so older devices only get the software draw.
        if (Build.VERSION.SDK_INT < 26) { shot.done(drawWindow(w)); return; }
        Bitmap b;
        try { b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); }
        catch (Throwable t) { shot.done(null); return; }
        // PixelCopy callback and timeout both run on the main looper, so a plain shared flag is
        // enough.
        final boolean[] finished = new boolean[1];
        // PixelCopy has no timeout of its own; whichever of the callback or the timeout finishes first owns the bitmap.
        final Runnable timeoutFallback = () -> {
            if (finished[0]) return;
            finished[0] = true;
            b.recycle();
            shot.done(drawWindow(w));
        };
        try {
            PixelCopy.request(w, b, r -> {
                if (finished[0]) return; // callback races timeout: first finisher owns the bitmap
                finished[0] = true;
                h.removeCallbacks(timeoutFallback);
                if (r == PixelCopy.SUCCESS) shot.done(b);
                else { b.recycle(); shot.done(drawWindow(w)); }
            }, h);
            // Scheduled after the request, so a request that throws never leaves a pending
            // timeout.
            h.postDelayed(timeoutFallback, 250L);
        } catch (Throwable t) {
            if (finished[0]) return;
            finished[0] = true;
            b.recycle();
            shot.done(drawWindow(w));
        }
    }
    /**
     * The cover is clickable so touches stop at the snapshot instead of reaching the changing
     * content. The high elevation keeps it above siblings. Returns null, without registering
     * anything, when the decor is not a ViewGroup or the bitmap is null or recycled.
     */
    static ImageView cover(Window w, Bitmap b) {
        try {
            View decor = w.getDecorView();
            if (!(decor instanceof ViewGroup) || b == null || b.isRecycled()) return null;
            ImageView iv = new ImageView(decor.getContext());
            iv.setImageBitmap(b);
            // The snapshot was taken at the decor size, so FIT_XY maps it one to one unless the
            // window resized since.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setClickable(true);
            iv.setTag(TAG);
            iv.setElevation(10000f);
            ((ViewGroup) decor).addView(iv, new FrameLayout.LayoutParams(-1, -1));
            live.add(iv);
            return iv;
        } catch (Throwable t) { return null; }
    }
    static void fadeOut(Activity a, ImageView iv, Bitmap b, long startDelay) {
        // No cover to fade: only the bitmap is released.
        if (iv == null) { recycleLater(b); return; }
        long ms = fadeMs(a);
        iv.animate().cancel();
        iv.animate().alpha(0f).setStartDelay(startDelay).setDuration(Math.max(1L, ms))
                .setInterpolator(new DecelerateInterpolator(1.4f))
                .withEndAction(() -> remove(iv, b)).start();
        // Fallback removal in case the end action never runs.
        iv.postDelayed(() -> remove(iv, b), startDelay + ms + 1500L);
    }
    /**
     * The bitmap is recycled only when no other live cover still shows it. runPages and
     * coverReopened lay one bitmap on two views.
     */
    private static void remove(ImageView iv, Bitmap b) {
        try { if (iv.getParent() instanceof ViewGroup) ((ViewGroup) iv.getParent()).removeView(iv); }
        catch (Throwable ignored) {}
        live.remove(iv);
        boolean still = false;
        for (ImageView o : live) {
            try { if (o.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) o.getDrawable()).getBitmap() == b) { still = true; } }
            catch (Throwable ignored) {}
        }
        if (!still) recycleLater(b);
        if (live.isEmpty()) busy = false;
    }
    private static void recycleLater(Bitmap b) {
        if (b == null) return;
        // Delayed so a pending draw of the bitmap finishes before it is recycled; the held snapshot is never recycled here.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try { if (!b.isRecycled() && b != held) b.recycle(); } catch (Throwable ignored) {}
        }, 64L);
    }
    /**
     * Covers currently attached. Touched only on the main thread.
     */
    private static final java.util.List<ImageView> live = new java.util.ArrayList<>();

    // Removes all covers, cancels their animations and resets busy.
    static void clear() {
        // Iterates a copy because remove edits live. Passing null means no bitmap is recycled
        // here.
        for (ImageView iv : new java.util.ArrayList<>(live)) {
            try { iv.animate().cancel(); } catch (Throwable ignored) {}
            remove(iv, null);
        }
        live.clear();
        busy = false;
    }

    // Runs body under a snapshot cover of the activity window, then fades the cover once the window is ready.
    static void run(MainActivity a, Runnable body) {
        // On this path body runs synchronously. Otherwise it runs inside the capture callback,
        // which may be after run returns.
        if (busy || !enabled(a)) { body.run(); return; }
        Window w = a.getWindow();
        busy = true;
        capture(w, b -> {
            ImageView c = null;
            if (b != null) {
                try { if (!a.isFinishing() && !a.isDestroyed()) c = cover(w, b); }
                catch (Throwable ignored) {}
            }
            try { body.run(); }
            finally {
                // No cover attached: release the snapshot and clear busy now; otherwise fade the cover when ready.
                if (c == null) { busy = false; recycleLater(b); }
                else { ImageView cc = c; whenReady(a, w, () -> fadeOut(a, cc, b, 0)); }
            }
        });
    }

    // Runs after once the target window is ready: all visible WebViews reported their visual state and two frames passed,
    // but not before READY_MIN_MS; READY_MAX_MS bounds the wait.
    static void whenReady(MainActivity a, Window target, Runnable after) {
        Handler h = new Handler(Looper.getMainLooper());
        final boolean[] done = new boolean[1];
        // Starts at 1 for the two-frame wait, and each WebView adds one. For example, two WebViews
        // need three ready calls.
        final int[] pendingReady = new int[]{1};
        final long start = SystemClock.uptimeMillis();
        final Runnable finish = () -> {
            // If the activity is gone, all covers are cleared instead of running after.
            if (a != null && !a.isFinishing() && !a.isDestroyed()) {
                try { after.run(); }
                catch (Throwable t) { clear(); } // a failing callback cannot leave busy set
                return;
            }
            clear();
        };
        final Runnable cap = () -> {
            if (done[0]) return; // counted and maximum paths finish callback at most once
            done[0] = true;
            // If readiness arrives 30 ms after start, finish is delayed by another 60 ms.
            long wait = READY_MIN_MS - (SystemClock.uptimeMillis() - start);
            if (wait > 0) h.postDelayed(finish, wait);
            else finish.run();
        };
        final Runnable ready = () -> {
            if (--pendingReady[0] <= 0) cap.run();
        };
        // Ends the wait even if some WebView never reports.
        h.postDelayed(cap, READY_MAX_MS);

        if (target != null) try {
            List<WebView> webs = new ArrayList<>();
            collectWebViews(target.getDecorView(), webs, 0);
            for (WebView wv : webs) {
                // Counted before the request, so an early callback cannot bring the count to zero
                // too soon. The count is undone if the request throws.
                pendingReady[0]++;
                try {
                    wv.postVisualStateCallback(436L, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) { h.post(ready); }
                    });
                } catch (Throwable ignored) { pendingReady[0]--; }
            }
        } catch (Throwable ignored) {}

        try {
            // Wait two frames before counting the window as drawn.
            Choreographer ch = Choreographer.getInstance();
            ch.postFrameCallback(ignored -> ch.postFrameCallback(t -> h.post(ready)));
        } catch (Throwable ignored) { h.post(ready); }
    }
    // Collects visible, attached WebViews under v, up to a depth of 40.
    static void collectWebViews(View v, List<WebView> out, int d) {
        if (v == null || d > 40) return;
        // A WebView's own children are not searched.
        if (v instanceof WebView) { if (v.isShown() && v.isAttachedToWindow()) out.add((WebView) v); return; }
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) collectWebViews(g.getChildAt(i), out, d + 1); }
    }
    // Window of the newest shown settings page of this activity; falls back to topWindow.
    static Window newestWindow(MainActivity a) {
        Dialog best = null; long bestSeq = Long.MIN_VALUE;
        try {
            for (java.util.Map.Entry<Dialog, Integer> en : FeatureTheme.pages.entrySet()) {
                Dialog p = en.getKey();
                if (p == null || !FeatureTheme.shown(p) || p.getWindow() == null) continue;
                if (PopupGlass.settingsActivity(p.getContext()) != a) continue;
                long seq = FeatureTheme.seqOf(p);
                if (seq > bestSeq) { bestSeq = seq; best = p; }
            }
        } catch (Throwable ignored) {}
        return best != null ? best.getWindow() : topWindow(a);
    }
    // Cover laid over a recreated activity until it fades.
    private static ImageView activityCover;
    /**
     * The snapshot survives recreate in the static held field, and the new instance consumes it in
     * afterCreate. Any older held bitmap is dropped first. A null capture still recreates, just
     * without a cover.
     */
    static void recreate(MainActivity a) {
        Incog451.keep(a);
        if (!enabled(a)) { a.recreate(); return; }
        capture(topWindow(a), b -> {
            dropHeld();
            if (b != null) { held = b; heldAt = SystemClock.uptimeMillis(); }
            try { if (!a.isFinishing() && !a.isDestroyed()) a.recreate(); }
            catch (Throwable t) { dropHeld(); }
        });
    }
    private static Bitmap held; private static long heldAt;
    /**
     * A snapshot captured 5 s ago is no longer held.
     */
    static boolean holding() {
        return held != null && !held.isRecycled() && SystemClock.uptimeMillis() - heldAt < HOLD_MAX_MS;
    }
    private static void dropHeld() { Bitmap b = held; held = null; if (b != null) try { b.recycle(); } catch (Throwable ignored) {} }
    // Drops the covers that belong to the given activity.
    static void forget(Activity a) {
        try {
            for (ImageView iv : new java.util.ArrayList<>(live)) {
                if (Leak453r8.owned(iv, a)) {
                    try { iv.animate().cancel(); } catch (Throwable ignored) {}
                    remove(iv, null);
                }
            }
            if (activityCover != null && Leak453r8.owned(activityCover, a)) {
                activityCover = null;
            }
            if (live.isEmpty()) busy = false;
        } catch (Throwable ignored) {}
    }
    // Lays the held snapshot over the recreated activity. Without settle it fades once the window is ready; with settle
    // it stays until coverReopened takes it over, or fades after a timeout.
    static void afterCreate(MainActivity a, boolean settle) {
        Incog451.back(a);
        Bitmap b;
        if (!holding()) { dropHeld(); return; }
        if (!enabled(a)) { dropHeld(); return; } // never replay a stale bitmap later
        // Ownership moves from held to the cover, so a later afterCreate cannot reuse it.
        b = held; held = null;
        busy = true;
        activityCover = cover(a.getWindow(), b);
        if (activityCover == null) { busy = false; recycleLater(b); return; }
        if (!settle) {
            ImageView c = activityCover; activityCover = null;
            // Posted so whenReady starts on a later main-loop message, not during creation.
            c.post(() -> whenReady(a, a.getWindow(), () -> fadeOut(a, c, b, 0)));
        } else {
            ImageView c = activityCover;
            // The identity check makes this a no-op once coverReopened has taken the cover.
            c.postDelayed(() -> {
                if (activityCover == c) { activityCover = null; fadeOut(a, c, b, 0); }
            }, 2500L);
        }
    }
    // Fades the activity cover once the revealed window is ready; a settings page window on top gets its own copy of the cover.
    static void coverReopened(MainActivity a) {
        // Cleared first so the settle timeout in afterCreate finds nothing to fade.
        ImageView c = activityCover; activityCover = null;
        if (c == null) return;
        Bitmap b;
        try { b = ((BitmapDrawable) c.getDrawable()).getBitmap(); } catch (Throwable t) { b = null; }
        Window target = null;
        ImageView overlay = null;
        try {
            target = newestWindow(a); // Activity window when no settings child page exists
            // The page window gets its own copy with its animations off, so the page does not
            // animate in under the snapshot.
            if (target != a.getWindow() && b != null) {
                target.setWindowAnimations(0);
                overlay = cover(target, b);
            }
        } catch (Throwable ignored) {}
        // Without an overlay only the activity window is watched.
        if (overlay == null) target = a.getWindow();
        Bitmap theBitmap = b;
        ImageView theOverlay = overlay;
        whenReady(a, target, () -> {
            fadeOut(a, c, theBitmap, 0);
            if (theOverlay != null) fadeOut(a, theOverlay, theBitmap, 0);
        });
    }

    // Settings page navigation: the newest page is snapshotted and laid over the activity window while body runs; if a
    // settings page window is on top afterwards, it is covered too. Both covers fade once the watched window is ready.
    static void runPages(MainActivity a, Runnable body) {
        if (busy || !enabled(a)) { body.run(); return; }
        Window target = newestWindow(a);
        busy = true;
        capture(target, shot -> {
            ImageView above = null;
            if (shot != null) {
                // The page snapshot is laid over the activity window, which stays while body
                // replaces pages.
                try { if (!a.isFinishing() && !a.isDestroyed()) above = cover(a.getWindow(), shot); }
                catch (Throwable ignored) {}
            }
            try { body.run(); }
            catch (Throwable fail) {
                // Still fade or release the covers before rethrowing.
                if (above != null) {
                    ImageView below = null;
                    Window dying = null;
                    try {
                        dying = newestWindow(a);
                        if (dying != null && dying != a.getWindow()) {
                            dying.setWindowAnimations(0);
                            below = cover(dying, shot);
                        }
                    } catch (Throwable ignored) {}
                    Window watch = below != null ? dying : a.getWindow();
                    ImageView aboveF = above, belowF = below;
                    whenReady(a, watch, () -> {
                        fadeOut(a, aboveF, shot, 0);
                        if (belowF != null) fadeOut(a, belowF, shot, 0);
                    });
                } else {
                    busy = false;
                    recycleLater(shot);
                }
                // Rethrown only after the fade is scheduled, so busy is still cleared when the
                // covers are removed.
                throw fail;
            }
            // No cover was attached: the snapshot is released and busy cleared at once.
            if (above == null) { busy = false; recycleLater(shot); return; }
            ImageView below = null;
            Window w = null;
            try {
                w = newestWindow(a);
                if (w != null && w != a.getWindow()) {
                    // The cover replaces the window's own enter animation.
                    w.setWindowAnimations(0);
                    below = cover(w, shot);
                }
            } catch (Throwable ignored) {}
            Window watch = below != null ? w : a.getWindow();
            ImageView aboveF = above, belowF = below;
            whenReady(a, watch, () -> {
                fadeOut(a, aboveF, shot, 0);
                if (belowF != null) fadeOut(a, belowF, shot, 0);
            });
        });
    }
}
