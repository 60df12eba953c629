/*
 * A long press on a settings row replays an IntroV2 popup. Before it opens, the activity's visible
 * page dialogs are hidden; when the popup's restore runnable runs, they are shown again. showing
 * and hidden are static, shared across activities, so at most one replay is tracked at a time.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

final class VersionIntro441 {
    static final boolean ENABLED = true;
    /**
     * The replay popup currently tracked; cleared when it finishes or when another activity
     * replays.
     */
    static IntroV2 showing;
    static final ArrayList<Dialog> hidden = new ArrayList<>();

    /**
     * The long press is always consumed, even when replay declines.
     */
    static View attach(MainActivity a, View row) {
        if (a == null || row == null) return row;
        row.setOnLongClickListener(v -> {
            haptic(v);
            replay(a);
            return true;
        });
        return row;
    }

    static void haptic(View v) {
        try { RabexHaptics.longPress(v); } catch (Throwable ignored) {}
    }

    static boolean replay(MainActivity a) {
        try {
            if (a.isFinishing() || a.isDestroyed() || a.externalLocked()) return false;
            // A popup left over from another activity is forgotten together with its hidden
            // dialogs, so they are never reshown into the wrong activity.
            if (showing != null && showing.a != a) { showing = null; hidden.clear(); }
            // Refuses while any intro is already up or pending, so two intros never stack.
            if (showing != null || IntroOnce440.showing != null || a.introPresentationPending) return false;
            hide(a);
            Runnable restore = () -> { showing = null; restore(a); };
            try {
                IntroV2 popup = new IntroV2(a, restore);
                popup.replay441 = true;
                showing = popup;
                popup.show(a.outer);
                return true;
            } catch (Throwable e) {
                // A failed popup still reshows the hidden dialogs before recording the crash.
                showing = null; restore(a);
                try { Crash.record(a, "versionIntro441", e); } catch (Throwable ignored) {}
                return false;
            }
        } catch (Throwable e) { return false; }
    }

    static void hide(MainActivity a) {
        hidden.clear();
        // Page-stack dialogs and themed pages are merged without duplicates, then sorted by
        // sequence, so they are reshown in that order.
        ArrayList<Dialog> pages = new ArrayList<>(a.pageStack);
        try {
            for (Dialog p : new ArrayList<>(FeatureTheme.pages.keySet()))
                if (p != null && !pages.contains(p)) pages.add(p);
        } catch (Throwable ignored) {}
        try {
            Collections.sort(pages, (one, two) -> Long.compare(FeatureTheme.seqOf(one),
                    FeatureTheme.seqOf(two)));
        } catch (Throwable ignored) {}
        for (Dialog page : pages) {
            if (page == null) continue;
            try {
                // Only dialogs that are showing and belong to this activity are hidden and
                // remembered.
                if (page.isShowing() && PopupGlass.settingsActivity(page.getContext()) == a) {
                    page.hide();
                    hidden.add(page);
                }
            } catch (Throwable ignored) {}
        }
    }

    static void restore(MainActivity a) {
        // hidden is emptied before reshowing, so a repeated restore cannot show the dialogs twice;
        // a finishing activity gets nothing reshown.
        ArrayList<Dialog> copy = new ArrayList<>(hidden);
        hidden.clear();
        if (a.isFinishing() || a.isDestroyed()) return;
        for (Dialog page : copy) {
            try { page.show(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns true whenever this activity has a replay up, so the back press is consumed. If
     * finish throws, the dialogs are restored directly.
     */
    static boolean back(MainActivity a) {
        IntroV2 value = showing;
        if (value == null || value.a != a) return false;
        try { value.finish(); }
        catch (Throwable e) { showing = null; restore(a); }
        return true;
    }
}
