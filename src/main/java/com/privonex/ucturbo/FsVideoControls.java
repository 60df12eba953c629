package com.privonex.ucturbo;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Fullscreen video controls: a two-button cluster — Fit (cycles the video size mode
 * fit → fill → zoom) and Picture-in-Picture.
 *
 * In inline fullscreen the cluster mirrors the page's own chrome: the page's
 * __rbxInlineFsCtl() is polled and its reported opacity and geometry drive the
 * group's visibility and position. If a tap does not move the page chrome, the
 * mirror is dropped and reveal()/conceal() drive the group directly.
 */
final class FsVideoControls {
    private final MainActivity a;
    private FrameLayout box;          // full-size overlay holding the group
    private LinearLayout group;       // the two buttons
    private LinearLayout fitCol;      // fit button's icon column (icon swaps per mode)
    private FrameLayout fitCtl, pipCtl;
    private String sizeMode = "fit";
    private boolean fitShown;         // whether the fit button is offered
    private boolean inlineMode;
    private int fadeMs = 200;
    /**
     * -1 means nothing has been placed yet. Size is always at least 40dp, so the first place()
     * always passes the 2px check.
     */
    private int gTop = -1, gSize = -1, gLeft = -1; // last placed geometry, to skip small re-layouts
    private final Runnable autoHide = () -> setControlsVisible(false);
    private final Runnable poll = this::pollOnce;
    private final Runnable surfaceTapCheck = () -> {
        // Fires only while the mirror is armed, the group is hidden and no opacity change has
        // arrived since the tap.
        if (group == null || !this.petunjukSync || this.petunjukShown || this.opChangedAt >= this.tapAt) return;
        // A tap moved no page chrome: fall back to managing the group directly.
        petunjukBroken = true;
        petunjukSync = false;
        setControlsVisible(true);
        scheduleHide();
    };
    // Page-chrome mirror state: armed on the first page read, dropped when the
    // page stops answering or a tap proves the mirror broken.
    private boolean petunjukSync;
    private long pageSyncAt;
    private boolean petunjukShown;
    private boolean petunjukBroken;
    private long opChangedAt; // uptime of the last opacity change reported by the page
    private long tapAt;
    /**
     * A negative value means no reading yet, so the first reading always stamps opChangedAt.
     */
    private float lastOp = -1f;
    private boolean collisionNoted;

    FsVideoControls(MainActivity a) { this.a = a; }

    private static String modeIcon(String m) {
        if ("fill".equals(m)) return "aspect";
        if ("zoom".equals(m)) return "search";
        return "expand";
    }

    private IconView glyph(String name) {
        // Opaque white icon.
        IconView v = new IconView(a, name, 0xFFFFFFFF);
        return v.stroke(2.2f).shadow(true);
    }

    /** One control button with a centered icon. `desc` is the accessibility name. */
    private FrameLayout control(String iconName, String desc, final Runnable act) {
        FrameLayout c = new FrameLayout(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        IconView iv = glyph(iconName);
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // parent carries the label
        col.addView(iv, new LinearLayout.LayoutParams(a.dp(30), a.dp(30)));
        c.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        c.setContentDescription(desc);
        c.setOnClickListener(v -> act.run());
        return c;
    }

    /** Picture-in-Picture needs API 26 and is hidden for incognito and private tabs. */
    private boolean pipCapable() {
        try {
            MainActivity.Tab t = a.tab();
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    t != null && !t.incognito && !a.privateWorldActive;
        } catch (Throwable ig) { return false; }
    }

    private void attach() {
        // Builds the overlay only once per session. exit() nulls box so the next enter() builds a
        // fresh one.
        if (box != null) return;
        box = new FrameLayout(a);
        group = new LinearLayout(a);
        group.setOrientation(LinearLayout.HORIZONTAL);
        fitCtl = control(modeIcon(sizeMode), sizeA11y(), () -> a.cycleInlineFsSizeMode());
        // Relies on control() adding the icon column as child 0.
        fitCol = (LinearLayout) fitCtl.getChildAt(0);
        pipCtl = control("pip", "Picture in picture", () -> a.fsManualPip());
        int pad = a.dp(48); // one button = the 48dp touch target
        group.addView(fitCtl, new LinearLayout.LayoutParams(pad, pad));
        group.addView(pipCtl, new LinearLayout.LayoutParams(pad, pad));
        FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        boxLp.leftMargin = a.dp(25); // initial position; place() moves it
        boxLp.topMargin = 0;
        box.addView(group, boxLp);
        a.outer.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A new group has no placement yet, so the next place() must lay it out.
        gTop = -1; gSize = -1; gLeft = -1;
    }

    private String sizeA11y() {
        String m = (sizeMode == null || sizeMode.isEmpty()) ? "fit" : sizeMode;
        // Capitalises the first letter: "zoom" gives "Video size: Zoom".
        return "Video size: " + m.substring(0,1).toUpperCase() + m.substring(1);
    }

    /** Enter fullscreen. With nativeFs the controls show at once and auto-hide;
     *  otherwise (inline fullscreen) the page poll drives them. */
    void enter(boolean nativeFs) {
        collisionNoted = false;
        inlineMode = !nativeFs;
        petunjukSync = false; petunjukBroken = false; petunjukShown = false;
        pageSyncAt = 0;
        lastOp = -1f; opChangedAt = 0; tapAt = 0;
        // A tap check left over from the previous session must not fire in this one.
        a.ui.removeCallbacks(surfaceTapCheck);
        attach();
        // The fit button stays hidden until setFit(true).
        fitShown = false; fitCtl.setVisibility(View.GONE);
        pipCtl.setVisibility(pipCapable() ? View.VISIBLE : View.GONE);
        setSizeMode(a.inlineFsSizeMode);
        group.animate().cancel();
        group.setAlpha(1f); // a stale fade must not leave the group invisible
        // Native fullscreen shows the controls at once. Inline fullscreen starts hidden and waits
        // for the first page read.
        setControlsVisible(nativeFs);
        if (nativeFs) scheduleHide();
        a.ui.removeCallbacks(poll);
        // The first poll runs 300ms after entering.
        if (!nativeFs) a.ui.postDelayed(poll, 300);
    }

    /** Exit fullscreen: drop the overlay. */
    void exit() {
        a.ui.removeCallbacks(autoHide);
        a.ui.removeCallbacks(poll);
        a.ui.removeCallbacks(surfaceTapCheck);
        if (group != null) group.animate().cancel(); // no fade may outlive the overlay it belongs to
        if (box != null && box.getParent() != null) a.outer.removeView(box);
        // Nulling these turns pending callbacks and late page replies into no-ops through their
        // null checks.
        box = null; group = null; pipCtl = null; fitCtl = null; fitCol = null;
        fitShown = false; petunjukSync = false; petunjukShown = false; inlineMode = false;
    }

    /** Shows or hides the fit button. */
    void setFit(boolean present) {
        fitShown = present;
        if (fitCtl != null) fitCtl.setVisibility(present ? View.VISIBLE : View.GONE);
    }

    /** The user tapped the video → show the controls and restart the auto-hide. */
    void reveal() {
        if (box == null) return;
        // While the page answers, a tap only starts the check and leaves showing to the page's
        // chrome.
        if (syncing()) {
            // Mark the tap and let the page toggle its chrome; if no opacity change
            // arrives within 900ms, the local fallback takes over.
            tapAt = android.os.SystemClock.uptimeMillis();
            a.ui.removeCallbacks(surfaceTapCheck);
            a.ui.postDelayed(surfaceTapCheck, 900);
            return;
        }
        setControlsVisible(true);
        scheduleHide();
        // One-shot collision notice, delayed one layout pass so the drawn location is real.
        group.post(this::checkKnownCollision);
    }

    /** Immediate conceal. */
    void conceal() {
        if (box == null) return;
        a.ui.removeCallbacks(autoHide);
        setControlsVisible(false);
    }

    void setSizeMode(String m) {
        // Null or empty falls back to "fit".
        if (m == null || m.isEmpty()) m = "fit";
        sizeMode = m;
        if (fitCol != null) {
            // The icon is replaced rather than mutated, so the column always holds exactly one
            // glyph.
            fitCol.removeAllViews();
            IconView iv = glyph(modeIcon(m));
            iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            fitCol.addView(iv, new LinearLayout.LayoutParams(a.dp(30), a.dp(30)));
        }
        if (fitCtl != null) fitCtl.setContentDescription(sizeA11y());
    }

    boolean locked() { return false; }
    boolean syncing() { // the page answered within the last 1.5s
        // A reply older than 1500ms counts as not syncing, even if petunjukSync is still set.
        return inlineMode && petunjukSync &&
                android.os.SystemClock.uptimeMillis() - pageSyncAt < 1500;
    }
    boolean shownNow() {
        return group != null && group.getVisibility() == View.VISIBLE && group.getAlpha() > 0.5f;
    }

    /** Immediate visibility toggle, no fade. */
    private void setControlsVisible(boolean v) {
        if (group == null) return;
        // Records the intended state for both the direct path and the mirrored path.
        petunjukShown = v;
        group.animate().cancel();
        // A cancelled fade can leave a partial alpha, so it is reset before the snap.
        group.setAlpha(1f);
        group.setVisibility(v ? View.VISIBLE : View.GONE);
        if (v) {
            fitCtl.setVisibility(fitShown ? View.VISIBLE : View.GONE);
            pipCtl.setVisibility(pipCapable() ? View.VISIBLE : View.GONE);
        }
    }

    /** Fade for the page-sync, so the group follows the page's chrome without snapping. */
    private void fadeTo(boolean v) {
        if (group == null) return;
        petunjukShown = v;
        a.ui.removeCallbacks(autoHide); // our timed auto-hide must not outlive the sync mirror
        group.animate().cancel();
        if (v) {
            // Starts from alpha 0 only when hidden. An already visible group fades from its
            // current alpha.
            if (group.getVisibility() != View.VISIBLE) { group.setAlpha(0f); group.setVisibility(View.VISIBLE); }
            fitCtl.setVisibility(fitShown ? View.VISIBLE : View.GONE);
            pipCtl.setVisibility(pipCapable() ? View.VISIBLE : View.GONE);
            group.animate().alpha(1f).setDuration(fadeMs).start();
        } else {
            if (group.getVisibility() != View.VISIBLE) return;
            group.animate().alpha(0f).setDuration(fadeMs).withEndAction(() -> {
                // Goes to GONE only if no show was requested meanwhile. Alpha is restored so a
                // later direct show is not invisible.
                if (group != null && !petunjukShown) { group.setVisibility(View.GONE); group.setAlpha(1f); }
            }).start();
        }
    }

    // ---- page-chrome mirror ----
    private void pollOnce() {
        // When any check fails, nothing is reposted and polling stops until the next enter().
        if (box == null || !inlineMode || !a.inlineFsActive || a.inlineFsTab == null || a.inlineFsTab.wv == null) return;
        boolean pipActive = false;
        try { pipActive = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && a.isInPictureInPictureMode(); } catch (Throwable ignore) {}
        // In picture-in-picture the page is not queried. The next poll is retried after 600ms.
        if (pipActive) { a.ui.postDelayed(poll, 600); return; }
        final android.webkit.WebView wv = a.inlineFsTab.wv;
        try {
            wv.evaluateJavascript(
                    "window.__rbxInlineFsCtl?window.__rbxInlineFsCtl():''",
                    (String r) -> onCtl(wv, r));
        } catch (Throwable ignore) {}
        // The next delay comes from Pl450.fsPollDelay, given the shown or syncing state, the time
        // since the last tap and window focus.
        a.ui.postDelayed(poll, Pl450.fsPollDelay(petunjukShown || syncing(),
                android.os.SystemClock.uptimeMillis() - tapAt, a.hasWindowFocus()));
    }

    /** One poll result: "op|y|h|x|w|fadeMs". */
    private void onCtl(android.webkit.WebView wv, String r) {
        // Replies from a WebView that is no longer the inline fullscreen tab are dropped.
        if (box == null || group == null || !inlineMode || petunjukBroken
                || !a.inlineFsActive || a.inlineFsTab == null || a.inlineFsTab.wv != wv) return;
        String s = r == null ? "" : r.trim();
        // evaluateJavascript returns JSON, so strings arrive quoted: "\"1|120|48|30|48|150\""
        // becomes 1|120|48|30|48|150. An empty page answer becomes "".
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        if (s.isEmpty() || "null".equals(s)) { // no answer: drop the mirror once it is stale
            if (petunjukSync && android.os.SystemClock.uptimeMillis() - pageSyncAt > 1500) petunjukSync = false;
            return;
        }
        String[] p = s.split("\\|");
        float op;
        // An unparseable opacity drops the whole reply without refreshing pageSyncAt.
        try { op = Float.parseFloat(p[0]); } catch (Throwable ig) { return; }
        // Changes of 0.05 or less are treated as noise and do not count as a reaction to a tap.
        if (lastOp < 0f || Math.abs(op - lastOp) > 0.05f) opChangedAt = android.os.SystemClock.uptimeMillis();
        lastOp = op;
        boolean first = !petunjukSync;
        petunjukSync = true;
        pageSyncAt = android.os.SystemClock.uptimeMillis();
        if (p.length >= 6) try {
            int y = Integer.parseInt(p[1]), h = Integer.parseInt(p[2]),
                x = Integer.parseInt(p[3]), w = Integer.parseInt(p[4]);
            int dur = Integer.parseInt(p[5]);
            // Examples: a duration of 150 gives 150, 500 is capped to 200, and 50 (below 80) falls
            // back to 200.
            fadeMs = dur >= 80 ? Math.min(dur, 200) : 200;
            place(wv, y, h, x, w);
        } catch (Throwable ignore) {}
        // Adopt the page's verdict on the first sync, then follow changes with hysteresis.
        boolean shownWanted = first ? shownNow() : petunjukShown;
        // While shown, an opacity of 0.1 or below hides the group. While hidden, an opacity of
        // 0.9 or above shows it.
        boolean wantShown = shownWanted ? op > 0.1f : op >= 0.9f;
        if (first || wantShown != shownWanted) fadeTo(wantShown);
    }

    private void place(android.webkit.WebView wv, int y, int h, int x, int w) {
        if (group == null || box == null || h <= 0 || w <= 0) return;
        int[] wl = new int[2], ol = new int[2];
        wv.getLocationInWindow(wl);
        a.outer.getLocationInWindow(ol);
        // The button size is the larger of h and w, clamped to 40..56dp. At density 2, h=48 and
        // w=30 give 80px.
        int size = Math.max(a.dp(40), Math.min(a.dp(56), Math.max(h, w)));
        // Center the buttons vertically on the reported y and horizontally on the reported box.
        int dockTop = wl[1] - ol[1] + y;
        int top = dockTop - size / 2;
        // Example: a zero offset, x=300, w=40 and size 80 give left = 300+20-40 = 280.
        int left = wl[0] - ol[0] + x + w / 2 - size / 2;
        // Only the top and left edges are clamped. Right and bottom are not.
        if (top < 0) top = 0;
        if (left < 0) left = 0;
        // Tolerate 2px so small jitter does not re-lay the group every poll.
        if (Math.abs(top - gTop) <= 2 && Math.abs(left - gLeft) <= 2 && Math.abs(size - gSize) <= 2) return;
        gTop = top; gLeft = left; gSize = size;
        FrameLayout.LayoutParams g = (FrameLayout.LayoutParams) group.getLayoutParams();
        g.topMargin = top;
        g.leftMargin = left;
        group.setLayoutParams(g);
        FrameLayout[] kids = { fitCtl, pipCtl };
        for (int i = 0; i < kids.length; i++) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) kids[i].getLayoutParams();
            lp.width = size;
            lp.height = size;
            // Buttons sit edge to edge with no gap.
            lp.leftMargin = 0;
            kids[i].setLayoutParams(lp);
        }
    }

    // ---- known-collision notice ----
    private void checkKnownCollision() {
        if (box == null || group == null || collisionNoted
                || a.customView == null || !group.isShown()) return;
        android.graphics.Rect gr = new android.graphics.Rect();
        // False when the group is fully clipped, so nothing is reported.
        if (!group.getGlobalVisibleRect(gr)) return;
        if (overlapsClickable(a.customView, gr, 0)) {
            collisionNoted = true;
            RabexToast.show(a,
                    "Player controls overlap this position. Fit/PiP hide after a few seconds.",
                    android.widget.Toast.LENGTH_LONG);
        }
    }

    private boolean overlapsClickable(View v, android.graphics.Rect gr, int depth) {
        // Skips our own overlay. The depth limit of 20 bounds the walk.
        if (v == null || v == box || v == group || depth > 20 || !v.isShown()) return false;
        // Clickable views and seek bars in the custom view compete with our buttons for taps.
        if ((v.isClickable() || v instanceof android.widget.SeekBar)) {
            android.graphics.Rect vr = new android.graphics.Rect();
            if (v.getGlobalVisibleRect(vr) && vr.width() > 0 && vr.height() > 0
                    && android.graphics.Rect.intersects(gr, vr)) return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                if (overlapsClickable(vg.getChildAt(i), gr, depth + 1)) return true;
        }
        return false;
    }

    private void scheduleHide() {
        a.ui.removeCallbacks(autoHide);
        // Controls shown directly hide 3s after the last reveal.
        a.ui.postDelayed(autoHide, 3000);
    }
}
