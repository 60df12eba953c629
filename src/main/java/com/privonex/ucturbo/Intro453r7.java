/*
 * Tracks which activity owns the first-run intro and that intro's root view. Weak references keep
 * neither of them alive. When the root has been moved away, it is put back on top of the
 * activity's outer frame. remember and forget bracket an activity's ownership, and reattach does
 * nothing for any other activity or once the intro is no longer pending.
 */
package com.privonex.ucturbo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/** Process-scoped reference helper for the first-run cover handoff. */
final class Intro453r7 {
    static WeakReference<MainActivity> owner = new WeakReference<>(null);
    static WeakReference<View> root = new WeakReference<>(null);
    private Intro453r7() {}

    static void remember(MainActivity a, View introRoot) {
        owner = new WeakReference<>(a);
        root = new WeakReference<>(introRoot);
    }

    static void forget(MainActivity a) {
        // Only the registered owner can clear, so an older activity cannot wipe a newer one's
        // registration.
        if (owner.get() == a) {
            owner = new WeakReference<>(null);
            root = new WeakReference<>(null);
        }
    }

    static void reattach(MainActivity a) {
        try {
            if ((a == null) || !a.introPresentationPending || owner.get() != a
                    || a.outer == null) return;
            View introRoot = root.get();
            if (introRoot == null) return;
            FrameLayout outer = a.outer;
            // Keep the restore cover below the Intro.
            if (a.introCover != null && a.introCover.getParent() != outer) {
                // A view must leave its old parent before addView accepts it, and adding the cover
                // first puts it underneath.
                detach(a.introCover);
                outer.addView(a.introCover, new FrameLayout.LayoutParams(-1, -1));
            }
            if (introRoot.getParent() != outer) {
                detach(introRoot);
                outer.addView(introRoot, new FrameLayout.LayoutParams(-1, -1));
            }
            introRoot.bringToFront();
            // Bring the same root forward once more on the next frame.
            outer.post(new Runnable() { public void run() {
                try { if (a.introPresentationPending && introRoot.getParent() == outer) introRoot.bringToFront(); }
                catch (Throwable ignored) {}
            }});
        } catch (Throwable ignored) {
        }
    }

    static void detach(View v) {
        // Failures are swallowed so a stale parent cannot stop reattachment.
        try { if (v.getParent() instanceof ViewGroup) ((ViewGroup)v.getParent()).removeView(v); }
        catch (Throwable ignored) {}
    }
}
