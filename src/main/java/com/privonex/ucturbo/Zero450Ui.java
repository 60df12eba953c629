package com.privonex.ucturbo;

import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

// Touch slop for small controls plus media / duplicate summary texts.
// Everything here is best effort: a failure leaves the control at its own size.
final class Zero450Ui {
    private Zero450Ui() {}

    // Pure geometry: grow bounds to the minimum, anchored on the centre,
    // each half-span rounded up (never smaller than the truth).
    static int[] grow(int l, int t, int r, int b, int min) {
        // Width 30 with min 48 gives (18+1)/2 = 9 per side, so 48. Width 31 gives 9 per side, so
        // 49. Bounds already at least min give 0.
        int dx = Math.max(0, (min - (r - l) + 1) / 2);
        int dy = Math.max(0, (min - (b - t) + 1) / 2);
        return new int[]{l - dx, t - dy, r + dx, b + dy};
    }

    // Give a control at least a 48 dp touch target. Installed on its parent
    // and its grandparent through a shared Multi delegate. Best effort: if
    // there is no suitable parent the control keeps its own size.
    static void touch48(final View target) {
        if (target == null) return;
        try {
            final float d = target.getResources().getDisplayMetrics().density;
            // For example, density 2.625 gives 126 px.
            final int need = Math.round(48f * d);
            // The delegate rect is measured at install time, so re-install
            // after every layout; the delegate is keyed by view, so the
            // replacement owns the space rather than accumulating.
            target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r,
                                                     int b, int ol, int ot, int or_, int ob) {
                    install(target, need);
                }
            });
            // The first install runs after posting, once the view has a parent.
            target.post(() -> install(target, need));
        } catch (Throwable ignored) {}
    }

    static void install(View target, int need) {
        try {
            android.view.ViewParent vp = target.getParent();
            // Installs on the parent and then the grandparent, each rect in that ancestor's
            // coordinates.
            for (int up = 0; up < 2 && vp instanceof ViewGroup; up++) {
                ViewGroup p = (ViewGroup) vp;
                android.graphics.Rect r = new android.graphics.Rect();
                target.getDrawingRect(r);
                p.offsetDescendantRectToMyCoords(target, r); // fresh: re-measure-safe
                int[] g = grow(r.left, r.top, r.right, r.bottom, need);
                r.set(g[0], g[1], g[2], g[3]);
                // Keep any delegate the parent already owns behind our union,
                // then dispatch hit-testing ourselves.
                TouchDelegate prev = p.getTouchDelegate();
                // Reuses an existing Multi so sibling controls share one delegate.
                Multi m = prev instanceof Multi ? (Multi) prev : null;
                if (m == null) {
                    m = new Multi(p, prev);
                    p.setTouchDelegate(m);
                }
                m.put(target, r);
                vp = p.getParent();
            }
        } catch (Throwable ignored) {}
    }

    // Several controls on one parent, dispatched by view identity with a
    // per-gesture pin: the delegate that takes ACTION_DOWN receives the rest
    // of that gesture. A delegate whose target is not usable is skipped.
    static final class Multi extends TouchDelegate {
        // Rects only, so a value never holds its own key strongly.
        final WeakHashMap<View, android.graphics.Rect> rects = new WeakHashMap<>();
        final TouchDelegate prior; // a delegate the parent owned before us
        TouchDelegate active;      // per gesture

        Multi(View v, TouchDelegate prior) {
            // Empty bounds: the base class never hit-tests here.
            super(new android.graphics.Rect(), v); // dispatches via onTouchEvent, never delegateView
            this.prior = prior;
        }

        void put(View target, android.graphics.Rect local) {
            // One rect per target, keyed by view so a re-install replaces it.
            rects.put(target, new android.graphics.Rect(local));
        }

        // Highest priority first: a delegate the parent owned before us, then
        // the controls.
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Each new gesture starts unpinned.
                active = null;
                if (prior != null && prior.onTouchEvent(event)) { active = prior; return true; }
                // WeakHashMap order is not insertion order. Where grown rects overlap, which
                // control wins is not fixed.
                for (Map.Entry<View, android.graphics.Rect> entry : rects.entrySet()) {
                    View key = entry.getKey();
                    if (!usable(key)) continue;
                    TouchDelegate d = new TouchDelegate(entry.getValue(), key);
                    if (d.onTouchEvent(event)) { active = d; return true; }
                }
                return false;
            }
            TouchDelegate p = active;
            if (p == null) return false;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                active = null;
            return p.onTouchEvent(event);
        }
    }

    // Reachable enough to own a tap: shown, enabled, clickable and attached.
    static boolean usable(View v) {
        return v != null && v.isShown() && v.isEnabled() && v.isClickable()
                && v.isAttachedToWindow();
    }

    static String count(int n, String one, String many) {
        // Anything other than exactly 1 is plural, e.g. "0 videos".
        return n + " " + (n != 1 ? many : one);
    }

    static String libCount(int n, boolean folders, boolean songs) {
        // Folders take precedence over songs.
        String one = folders ? "folder" : songs ? "song" : "video";
        String many = folders ? "folders" : songs ? "songs" : "videos";
        return count(n, one, many);
    }

    // One named format argument keeps localised word order intact.
    static String fill(String fmt, String arg) { return fmt.replace("%s", arg); }

    static String mediaSummary(int n, String vc, String ac, String bytes,
                               int unknown, int groups, boolean more440) {
        StringBuilder sb = new StringBuilder();
        // A separate singular string lets translations differ for one file.
        sb.append(n == 1 ? UiText.t("1 visible file") : fill(UiText.t("%s visible files"), String.valueOf(n)));
        sb.append('\n').append(UiText.t("Video: ")).append(vc);
        sb.append('\n').append(UiText.t("Audio: ")).append(ac);
        sb.append('\n').append(UiText.t("Known bytes")).append(": ").append(bytes);
        sb.append('\n').append(UiText.t("Unknown-size entries")).append(": ").append(unknown);
        sb.append('\n').append(UiText.t("Unavailable media categories")).append(": ").append(groups);
        if (more440)
            sb.append('\n').append(UiText.t("10000-entry limit reached; partial inventory"));
        sb.append('\n').append(UiText.t("Private Space/Vault, inaccessible and non-media files are not included."));
        return sb.toString();
    }

    static String sameBytes(String size) { return fill(UiText.t("Confirmed identical bytes (SHA-256), %s each:"), size); }

}
