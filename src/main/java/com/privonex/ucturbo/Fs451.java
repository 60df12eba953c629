package com.privonex.ucturbo;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pull-to-refresh, loading-bar and fullscreen-orientation helpers for MainActivity. */
final class Fs451 {
    private Fs451() {}

    /** The MainActivity hosting a view (directly or via a MutableContextWrapper), or null. */
    static MainActivity host(View v) {
        if (v == null) return null;
        Context c = v.getContext();
        if (c instanceof MainActivity) return (MainActivity) c;
        // Only one level of MutableContextWrapper is unwrapped.
        if (c instanceof MutableContextWrapper) {
            Context bc = ((MutableContextWrapper) c).getBaseContext();
            if (bc instanceof MainActivity) return (MainActivity) bc;
        }
        return null;
    }

    /** Inline fullscreen on the tab that owns this WebView? */
    static boolean inlineOn(MainActivity a, View wv) {
        // The WebView is compared by identity.
        return a != null && wv != null && a.inlineFsActive && a.inlineFsTab != null && a.inlineFsTab.wv == wv;
    }

    /** A pull refresh that should already be over: its tab is no longer
     *  active or its page has finished loading. */
    static boolean refreshStale(boolean ptrRefreshing, boolean isActiveTab, int progress) {
        // Example: flagged on the active tab at 60% is not stale. The same at 100%, or on any
        // inactive tab, is stale.
        return ptrRefreshing && (!isActiveTab || progress >= 100);
    }

    /* ---- pull-to-refresh ---- */
    static long gSeq;
    static boolean gOver;            // overscroll top edge since last DOWN
    static boolean overSeen;         // overscroll-while-at-top EVER (sticky)
    static float gX, gY;             // last finger-DOWN coords
    private static Handler main;
    /**
     * This resets __rbxPtrP on every armed DOWN but adds its listeners only once per page, guarded
     * by __rbxPtrL. The passive listeners only observe whether an earlier handler called
     * preventDefault.
     */
    static final String PTR_ARM_JS =
        "(function(){try{window.__rbxPtrP=0;if(window.__rbxPtrL)return;window.__rbxPtrL=1;" +
        "window.addEventListener('touchstart',function(){window.__rbxPtrP=0},{capture:true,passive:true});" +
        "window.addEventListener('touchmove',function(e){if(e.defaultPrevented)window.__rbxPtrP=1" +
        "},{passive:true});}catch(e){}})()";

    static void touch(WebView view, MotionEvent me) {
        if (view == null || me == null) return;
        MainActivity a = host(view);
        if (a == null) return;
        int act = me.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            // A refresh flag left set while its tab is inactive or finished is stale.
            if (a.ptrRefreshing) {
                boolean act2 = false;
                // If the tab lookup throws, the tab is treated as inactive, which makes the flag
                // stale.
                try { act2 = !a.tabs.isEmpty() && a.tab().wv == view; } catch (Throwable ig) {}
                if (refreshStale(a.ptrRefreshing, act2, view.getProgress()))
                    a.ptrRefreshing = false;
            }
            // Each DOWN starts a gesture. gSeq lets late callbacks tell whether a newer gesture
            // began, and gOver is cleared for it.
            gSeq++; gW = new WeakReference<>(view); gOver = false; gX = me.getX(); gY = me.getY();
            try {
                // Arm the page-side listener only when a pull could start: at the top, no refresh
                // running, preference on, and not in inline fullscreen.
                if (!a.ptrRefreshing && view.getScrollY() == 0
                        && pullOn(a) && !inlineOn(a, view))
                    view.evaluateJavascript(PTR_ARM_JS, null);
            } catch (Throwable ignore) {}
            return;
        }
        // Inline fullscreen drops the pull for the rest of this gesture.
        if (inlineOn(a, view)) { a.ptrOn = false; return; }
        if (act == MotionEvent.ACTION_MOVE) {
            try {
                if (a.ptrOn && a.ptrDy > 0f && !a.ptrRefreshing
                        && (gOver || !overSeen)) {
                    // This is the fraction of the 56dp threshold, capped at 1. A 28dp pull shows
                    // 0.5.
                    a.ptrShow(Math.min(1f, a.ptrDy / a.dp(56)));
                }
            } catch (Throwable ignore) {}
            return;
        }
        if (act == MotionEvent.ACTION_UP) up(a, view);
    }

    /**
     * Any throw counts as not inline fullscreen.
     */
    static boolean noEdge(View wv) {
        try { return inlineOn(host(wv), wv); } catch (Throwable t) { return false; }
    }

    static Handler main() {
        // Bound to the main looper, so every runnable posted here runs on the UI thread. The
        // handler is created on first use.
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    static void over(WebView view, int scrollY, boolean clampedY) {
        if (clampedY && scrollY <= 0) {
            // overSeen is static and sticky: it is shared by every WebView and never reset here.
            overSeen = true;
            // gOver counts only for the WebView of the last DOWN.
            if (view != null && gW.get() == view) gOver = true;
        }
    }

    static WeakReference<WebView> gW = new WeakReference<>(null);   // WebView of the last DOWN

    /** The pull-to-refresh preference; on by default. */
    static boolean pullOn(MainActivity a) {
        // Missing preferences, or a failing read, mean the preference counts as on.
        try { return a.sp == null || a.sp.getBoolean("pullRefresh", true); } catch (Throwable t) { return true; }
    }

    /** Flags under the touch point: interactive, prevented,
     *  scrollable ancestor, root scrollable. */
    static String ptrJs(float x, float y) {
        // Touch coordinates are physical pixels. Dividing by devicePixelRatio and the pinch scale,
        // then adding the visual viewport offset, gives CSS pixels: x=300 at ratio 3, scale 1,
        // offset 0 becomes 100. The result is four 0/1 characters in the order I, P, S, R.
        return "(function(x,y){try{var d=window.devicePixelRatio||1,vv=window.visualViewport,sc=(vv&&vv.scale)?vv.scale:1,ox=vv?vv.offsetLeft:0,oy=vv?vv.offsetTop:0;var cx=x/d/sc+ox,cy=y/d/sc+oy,el=document.elementFromPoint(cx,cy),I=0,S=0,"
            + "P=window.__rbxPtrP?1:0;var se=document.scrollingElement||document.documentElement,R=(se&&se.scrollHeight>(window.innerHeight||0)+1)?1:0;"
            + "var n=el;while(n&&n.nodeType===1&&n!==document.body&&n!==document.documentElement){var tg=n.tagName;"
            + "if(tg==='CANVAS'||tg==='IFRAME'||tg==='EMBED'||tg==='OBJECT'||tg==='SELECT'||tg==='TEXTAREA'||(tg==='INPUT'&&n.type==='range'))I=1;"
            + "var ro=n.getAttribute?n.getAttribute('role'):null;if(ro==='slider'||ro==='scrollbar')I=1;"
            + "var cs=getComputedStyle(n),ta=cs.touchAction||'auto';if(ta!=='auto'&&ta!=='manipulation'&&ta.indexOf('pan-y')<0&&ta.indexOf('pan-down')<0)I=1;"
            + "var ov=cs.overflowY;if((ov==='auto'||ov==='scroll'||ov==='overlay')&&n.scrollHeight>n.clientHeight+1)S=1;n=n.parentElement;}"
            // a touched <video> with controls, sound or no loop counts as interactive
            + "var vs=document.getElementsByTagName('video');for(var i=0;i<vs.length&&!I;i++){var v=vs[i],b=v.getBoundingClientRect();if(b.width>0&&b.height>0&&cx>=b.left&&cx<=b.right&&cy>=b.top&&cy<=b.bottom&&(v.controls||!v.muted||!v.loop))I=1;}"
            + "return ''+I+P+S+R;}catch(e){return ''}})("
            + Math.round(x) + "," + Math.round(y) + ")";
    }

    /** Parse the 4-flag JS result "<I><P><S><R>" (each 0/1), optionally
     *  wrapped in a quote pair by evaluateJavascript. Anything other than
     *  exactly four 0/1 digits is null.
     *  {interactive, prevented, scrollableY, rootScroll}. */
    static boolean[] ptrFlags(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // The length check keeps a lone quote from being cut to an invalid range.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            s = s.substring(1, s.length() - 1);
        // A failed probe, or any other text, fails here and is treated like a timeout.
        if (!s.matches("[01]{4}")) return null;
        return new boolean[]{
            s.charAt(0) == '1', s.charAt(1) == '1',
            s.charAt(2) == '1', s.charAt(3) == '1'};
    }

    /** The pull-start veto: an interactive target always vetoes; a fresh
     *  overscroll or unknown flags allow; otherwise preventDefault or a
     *  scrollable ancestor vetoes, and a scrollable root vetoes once an
     *  overscroll has ever been seen. */
    static boolean pullAllowed(boolean over, boolean overSeen, boolean[] f) {
        if (f != null && f[0]) return false;   // interactive
        if (over) return true;                  // fresh overscroll
        if (f == null) return true;             // veto unknown (timeout)
        if (f[1] || f[2]) return false;        // preventDefault, scrollable ancestor
        // Reached only with no interactive target, no fresh overscroll, no preventDefault and no
        // scrollable ancestor. Before any overscroll has been seen, a scrollable root still allows
        // the pull; after one, it vetoes.
        return !overSeen || !f[3];
    }

    static void up(MainActivity a, WebView view) {
        // This uses the same 56dp as the indicator, so a refresh needs the indicator fully shown.
        if (a.ptrOn && a.ptrDy > a.dp(56) && view.getScrollY() == 0 && !a.ptrRefreshing) {
            MainActivity.Tab t = a.tab();
            if (t == null || t.wv != view || t.url == null || t.url.isEmpty()) return;
            // Snapshot the gesture state now, because both resolvers run later, after further
            // touches may have changed these globals.
            final long seq = gSeq;
            final boolean over = gOver;
            final boolean seen = overSeen;
            final boolean[] done = {false};
            // The JS probe and a 700ms fallback race; decided() lets only the first act.
            view.evaluateJavascript(ptrJs(gX, gY), s -> {
                try {
                    // If no DOWN has come since this release, gOver is read live, so an overscroll
                    // reported after the lift still counts. After a new DOWN, gOver belongs to the
                    // next gesture and the snapshot is used instead.
                    decided(a, view, done, pullAllowed(gSeq == seq ? gOver : over, seen, ptrFlags(s)));
                } catch (Throwable ignore) {}
            });
            main().postDelayed(() -> {
                try {
                    // The fallback passes null flags, and pullAllowed never vetoes null flags. A
                    // probe that hasn't answered within 700ms therefore lets the refresh go ahead,
                    // subject to decided()'s re-check.
                    decided(a, view, done, pullAllowed(gSeq == seq ? gOver : over, seen, null));
                } catch (Throwable ignore) {}
            }, 700);
            // The drag state resets at once, before either resolver has run.
            a.ptrOn = false; a.ptrDy = 0f; a.ptrTicked = false; view.setTranslationY(0f);
        }
    }

    static void decided(MainActivity a, WebView view,
                                        boolean[] done, boolean refresh) {
        // done is shared by both callbacks. Whichever runs first flips it, and the other returns
        // here.
        if (done[0]) return;                    // only the first resolver decides
        done[0] = true;
        // Re-validate: the resolver may fire later, so a finished activity or a
        // detached/replaced webview must never reach ptrStart/spin.
        boolean ok = false;
        if (refresh) {
            try {
                // Any throw, such as from a tab whose url is null, leaves ok false and counts as a
                // rejected pull.
                ok = !a.isFinishing() && !a.isDestroyed()
                        && !a.tabs.isEmpty() && a.tab().wv == view
                        && !a.tab().url.isEmpty() && !a.ptrRefreshing
                        && pullOn(a) && !inlineOn(a, view) && view.getParent() != null;
            } catch (Throwable ignore) {}
        }
        if (ok) {
            a.ptrStart(view);
            // keep the indicator spinning while the refresh runs
            if (a.ptrRefreshing) spin(a, view);
        } else {
            // pull rejected: fade the indicator away unless a refresh is running
            View iv = a.ptrView;
            if (iv != null && !a.ptrRefreshing) {
                iv.animate().cancel();
                iv.animate().alpha(0f).translationY(a.dp(20)).setDuration(200).start();
            }
        }
    }

    /** Keep the indicator spinning until the refresh is done, polling every
     *  400ms; then stop the animator and fade the indicator out. */
    static void spin(MainActivity a, WebView view) {
        a.ptrShow(1f);
        Ui452r4.spun();
        if (a.ptrView == null) return;
        if (a.ptrSpinAnim != null) a.ptrSpinAnim.cancel();
        float from = a.ptrView.getRotation();
        // Starting from the current rotation avoids a jump when a spin restarts mid-turn.
        ObjectAnimator ra = ObjectAnimator.ofFloat(a.ptrView, "rotation", from, from + 360f);
        ra.setDuration(800);
        ra.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        ra.setInterpolator(new LinearInterpolator());
        ra.start();
        a.ptrSpinAnim = ra;
        final long spinT0 = android.os.SystemClock.uptimeMillis();
        main().postDelayed(new Runnable() {
            @Override public void run() {
                /* Every step is guarded: if any access throws, the spin is
                   still cancelled and the indicator hidden, so the infinite
                   rotation never outlives its activity. */
                try {
                    // A newer spin() replaced the animator, so this poll loop ends and leaves the
                    // new one alone.
                    if (a.ptrSpinAnim != ra) return; // superseded
                    boolean aliveT = !a.isDestroyed() && !a.tabs.isEmpty()
                        && a.tab().wv == view;
                    boolean done = spinDone(a.ptrRefreshing, aliveT, view.getProgress(),
                                            android.os.SystemClock.uptimeMillis() - spinT0);
                    // A refresh still flagged here has timed out or lost its tab, so it stops at
                    // once. One that ended normally keeps polling until Ui452r4.finishDelay
                    // reports 0.
                    if (done && (a.ptrRefreshing
                            || Ui452r4.finishDelay(
                                Ui452r4.spinT0,
                                android.os.SystemClock.uptimeMillis()) == 0)) {
                        ra.cancel(); a.ptrSpinAnim = null;
                        if (Med452r3.spinGaveUp(a.ptrRefreshing,
                                android.os.SystemClock.uptimeMillis() - spinT0))
                            a.ptrRefreshing = false;
                        View iv = a.ptrView;
                        if (iv != null) {
                            // cancel any in-flight alpha animation so a rapid
                            // restart can't flicker the indicator
                            iv.animate().cancel();
                            iv.animate().alpha(0f).setDuration(150).start();
                        }
                    } else {
                        // still loading: leave the indicator up and re-check in 400ms
                        main().postDelayed(this, 400);
                    }
                } catch (Throwable ignore) {
                    // the view or animator may have died mid-spin: stop the
                    // animation and hide the indicator rather than leak it
                    try { ra.cancel(); if (a.ptrSpinAnim == ra) a.ptrSpinAnim = null;
                          if (a.ptrView != null) a.ptrView.setAlpha(0f); } catch (Throwable ig) {}
                }
            }
        }, 400);
    }

    /** The spin is over once the refresh flag is cleared, its tab is no longer
     *  active, 30s have passed, or the page reached 100% after at least 1.5s. */
    static boolean spinDone(boolean refreshing, boolean proven,
                            int progress, long wall) {
        // && binds tighter than ||. Example: refreshing on the active tab at progress 100 is not
        // done at 1200ms but is done at 1600ms. At 30000ms it is done whatever the progress.
        return !refreshing || !proven || wall >= 30000L
               || wall >= 1500L && progress >= 100;
    }

    /** Minimum-stay deadline of the loading bar: clearing drops it, an
     *  active load arms BAR_HOLD_MS from now, otherwise it stays. */
    static long barHoldUntil(boolean loading, boolean clear,
                                             long current, long uptimeMs) {
        // Example: a load seen at uptime 10000 holds the bar until 10350. A cleared hold of 0 is
        // never above uptime, so the bar is no longer held.
        return clear ? 0L
             : loading ? uptimeMs + BAR_HOLD_MS
             : current;
    }

    /** Still inside the minimum-stay window. */
    static boolean barHeld(long hold, long uptimeMs) {
        return hold > uptimeMs;
    }

    /** Minimum stay of the loading bar, and how long a tab may sit at
     *  100% progress while still marked loading before it is cleared. */
    static final long BAR_HOLD_MS = 350L;
    static final long BAR_STUCK_MS = 800L;

    static boolean barHeld(TriLine b) {
        return barHeld(b.hold451, SystemClock.uptimeMillis());
    }

    static void barMark(TriLine b, boolean clear) {
        b.hold451 = barHoldUntil(b.loading, clear,
                                 b.hold451, SystemClock.uptimeMillis());
        if (clear) b.full451 = 0;
    }

    static boolean barStuck(boolean loading, int progress,
                                            long fullSinceMs, long nowMs) {
        // A fullSinceMs of 0 means progress has not yet been seen at 100. Example: full since 5000
        // is stuck by 5800.
        return loading && progress >= 100 && fullSinceMs > 0L
            && nowMs - fullSinceMs >= BAR_STUCK_MS;
    }

    /** Whether the loading bar shows: while loading or held. Every 250ms it
     *  also samples the active tab's progress and clears a load that has
     *  stayed at 100% for BAR_STUCK_MS. */
    static boolean barVis(TriLine b) {
        long now = SystemClock.uptimeMillis();
        try {
            // Sampling runs at most every 250ms, so a stuck load is cleared on the first sample at
            // least 800ms after progress first reads 100.
            if (b.loading && now - b.seen451 >= 250L) {
                b.seen451 = now;
                MainActivity a = host(b);
                WebView w = a == null || a.tabs.isEmpty()
                    ? null : a.tab().wv;
                int p = w == null ? 0 : w.getProgress();
                // full451 records the first sample at 100. It restarts whenever progress drops or
                // no WebView is found.
                if (p < 100) b.full451 = 0;
                else if (b.full451 == 0) b.full451 = now;
                if (barStuck(true, p, b.full451, now)) {
                    b.full451 = 0;
                    if (a != null) a.setLoading(false);
                }
            }
        } catch (Throwable t) { /* gate state never jams the bar */ }
        return b.loading || barHeld(b.hold451, now);
    }

    static final int ORIENT_KEEP = -99;
    static int orientFor(int w, int h) {
        // ORIENT_KEEP (-99) marks an unknown size.
        if (w <= 0 || h <= 0) return ORIENT_KEEP;
        // A square video, with w equal to h, gets landscape. Example: 1080x1920 gives portrait.
        return h > w ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                     : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /** {w,h} from the size diagnostic ("res=WxH"), else null. Digits are
     *  bounded so the parse can't overflow. */
    static int[] videoSize(String res) {
        if (res == null) return null;
        // At most six digits are accepted, so the largest value is 999999 and always fits an int.
        // A longer number does not match.
        Matcher m = Pattern.compile("res=(\\d{1,6})x(\\d{1,6})").matcher(res);
        if (!m.find()) return null;
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** The size may still appear: the page is not ready ("wait"), reports
     *  no state, or reports a zero dimension. */
    static boolean sizeLater(String res) {
        if (res == null) return false;
        // Only results containing "wait" or "state=none" retry. "iframe", "none" and "err" from
        // NATIVE_SIZE_JS do not.
        if (res.contains("wait") || res.contains("state=none")) return true;
        int[] wh = videoSize(res);
        // A reported 0x0, as before a video's metadata loads, also retries.
        return wh != null && (wh[0] <= 0 || wh[1] <= 0);
    }

    /* ---- video-dimension orientation hint ---- */
    // Sensor landscape/portrait: fullscreen follows the device in either direction.
    static final String INLINE_SIZE_JS =
        "(function(){try{return window.__rbxInlineFsDiag?window.__rbxInlineFsDiag():'wait'}catch(e){return 'err'}})()";
    /**
     * This takes the fullscreen video, a video inside the fullscreen element, or else the single
     * playing video. It returns 'iframe' when the fullscreen element is an iframe, 'none' for
     * fullscreen without a video, and 'wait' when there is neither.
     */
    static final String NATIVE_SIZE_JS =
        "(function(){try{var f=document.fullscreenElement||document.webkitFullscreenElement||null;if(f&&f.tagName==='IFRAME')return 'iframe';var v=null;if(f)v=(f.tagName==='VIDEO')?f:(f.querySelector?f.querySelector('video'):null);if(!v){var vs=document.getElementsByTagName('video'),n=0,c=null;for(var i=0;i<vs.length;i++){if(!vs[i].paused&&!vs[i].ended){n++;c=vs[i];}}if(n===1)v=c;}if(!v)return f?'none':'wait';return 'res='+v.videoWidth+'x'+v.videoHeight;}catch(e){return 'err'}})()";
    /**
     * attempt indexes this array, so there are at most four retries with 3400ms of delays in all.
     */
    static final long[] ORIENT_RETRY_MS = {300L, 600L, 1000L, 1500L}; // ≤ ~3.4s
    static boolean entered(MainActivity a, String msg) {
        try {
            if ("enter-native".equals(msg)) orient(a, false, a.fsGen, 0);
            else if ("enter-inline".equals(msg)) orient(a, true, a.fsGen, 0);
        } catch (Throwable ignore) {}
        // Always false, because the message is used only as a hint.
        return false;                              // pure hint
    }
    static boolean fsStill(MainActivity a, boolean inline, long gen) {
        // A changed fsGen means a newer fullscreen session, so results for the old one are
        // dropped.
        return a != null && !a.isFinishing() && !a.isDestroyed() && a.fsGen == gen
            && (inline ? a.inlineFsActive : a.customView != null);
    }

    static long orientDone = -1L;   // fsGen the orientation was committed for
    static void setOrient(MainActivity a, long gen, int o) {
        // This is recorded even when the orientation is already right, so the fallback sees this
        // session as committed.
        orientDone = gen;
        if (a.getRequestedOrientation() == o) return;
        a.setRequestedOrientation(o);
    }

    /** If no orientation was committed for this fullscreen session within
     *  ORIENT_FALLBACK_MS, fall back to landscape. */
    static final long ORIENT_FALLBACK_MS = 900L;
    static void orientWait(MainActivity a, boolean inline) {
        try {
            long gen = a.fsGen;
            // gen is captured now. The fallback acts only if the same session is still on and
            // nothing was committed for it.
            main().postDelayed(() -> {
                try {
                    if (fsStill(a, inline, gen) && orientDone != gen)
                        setOrient(a, gen, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } catch (Throwable ignore) {}
            }, ORIENT_FALLBACK_MS);
        } catch (Throwable t) {
            // If scheduling fails, landscape is set at once.
            try {
                a.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } catch (Throwable ignore) {}
        }
    }

    /** Read the video dimensions on the fullscreen view and hint portrait vs
     *  landscape. `gen` (a.fsGen captured at the enter call) is re-checked so a
     *  stale evaluateJavascript result never applies to a later session. While
     *  the size may still appear, bounded retries follow; landscape is the
     *  default. */
    static void orient(MainActivity a, boolean inline, long gen, int attempt) {
        if (!fsStill(a, inline, gen)) return;
        // inline video lives on inlineFsTab, native fullscreen on the active tab
        WebView wv = inline ? (a.inlineFsTab != null ? a.inlineFsTab.wv : null)
                            : (a.tabs.isEmpty() ? null : a.tab().wv);
        // With no WebView to ask, commit landscape right away.
        if (wv == null) {
            setOrient(a, gen, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            return;
        }
        wv.evaluateJavascript(inline ? INLINE_SIZE_JS : NATIVE_SIZE_JS, s -> {
            try {
                // The callback arrives later, so the session may have ended or changed by then.
                if (!fsStill(a, inline, gen)) return;
                int[] wh = videoSize(s);
                int o = wh == null ? ORIENT_KEEP : orientFor(wh[0], wh[1]); // null → ORIENT_KEEP
                if (o == ORIENT_KEEP) {
                    // Size unknown: commit landscape once per session unless still
                    // waiting for the size; retry while the video may yet appear.
                    if (orientDone != gen && !Med452r3.waitSize(
                            sizeLater(s), attempt))
                        setOrient(a, gen, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    // Retries run whether or not landscape was just committed, so a size found
                    // later can still switch to portrait.
                    if (sizeLater(s)
                            && attempt < ORIENT_RETRY_MS.length)
                        main().postDelayed(() -> { try { orient(a, inline, gen, attempt + 1); }
                            catch (Throwable ignore) {} }, ORIENT_RETRY_MS[attempt]);
                    return;
                }
                // Read this before setOrient, which would make the two equal.
                boolean changed = a.getRequestedOrientation() != o;
                setOrient(a, gen, o);
                // After a real switch to portrait in inline fullscreen, send the
                // settled view size to the page.
                if (changed && o == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && inline) {
                    // Send the size twice, at 500ms and 1100ms, reading width and height when each
                    // runs. Each run checks the session and that the tab still holds this WebView.
                    for (long d : new long[]{500L, 1100L}) main().postDelayed(() -> { try {
                        if (!fsStill(a, true, gen) || a.inlineFsTab == null
                                || a.inlineFsTab.wv != wv) return;
                        wv.evaluateJavascript("window.__rbxInlineFsBounds&&"
                            + "window.__rbxInlineFsBounds("
                            + wv.getWidth() + "," + wv.getHeight() + ")", null);
                    } catch (Throwable ignore) {} }, d);
                }
            } catch (Throwable ignore) {}
        });
    }
}
