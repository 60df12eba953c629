/*
 * Replays the intro once for users who had already used the app, waiting until the app is no
 * longer externally locked. replayIfDue checks the activity and the due() rules, then sets
 * introPresentationPending so repeat calls are refused while it waits. whenUnlocked polls every
 * LOCK_POLL_MS before start builds IntroV2. A shared finish callback clears showing and the
 * pending flag and stores KEY. The static showing field lets back() close the running intro.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Shows the intro once to existing users after an update, waiting while the app is locked. */
final class IntroOnce440 {
    static final String KEY = "intro_seen_v440";
    static final boolean SHOW_ONCE_AFTER_UPDATE = true;
    static final long LOCK_POLL_MS = 400;
    static IntroV2 showing;

    static boolean due(Map<String, ?> values, boolean initializing, boolean privacyReady,
                              boolean lifecycleClean) {
        // Any failed gate or an already stored KEY means no replay; after that, some sign of
        // earlier use is required.
        if (!privacyReady || !lifecycleClean || initializing || values == null || Boolean.TRUE.equals(values.get(KEY))) {
            return false;
        }
        boolean configured = Boolean.TRUE.equals(values.get("onboarded"));
        Object introVc = values.get("introVc");
        boolean hasIntroVc = introVc instanceof Integer && ((Integer) introVc) > 0;
        return configured || hasIntroVc || Boolean.TRUE.equals(values.get("welcomed"));
    }

    static boolean replayIfDue(MainActivity activity, boolean initializing) {
        try {
            if (activity == null || activity.sp == null || activity.isFinishing() || activity.isDestroyed()) return false;
            // Drops a reference left over from another activity instance.
            if (showing != null && showing.a != activity) showing = null;
            if (activity.introPresentationPending || showing != null) return false;
            if (!due(activity.sp.getAll(), initializing, true, true)) return false;
            activity.introPresentationPending = true;
            whenUnlocked(activity, () -> start(activity));
            return true;
        } catch (Throwable problem) {
            try { Crash.record(activity, "introOnce440", problem); } catch (Throwable ignored) {}
            return false;
        }
    }

    static void whenUnlocked(MainActivity activity, Runnable presentation) {
        // Clears the pending flag if the activity goes away while waiting.
        if (activity.isFinishing() || activity.isDestroyed()) { activity.introPresentationPending = false; return; }
        if (activity.externalLocked()) activity.ui.postDelayed(() -> whenUnlocked(activity, presentation), LOCK_POLL_MS);
        else presentation.run();
    }

    static void start(MainActivity activity) {
        // Used by both IntroV2 and the classic fallback, so KEY is written whichever one runs.
        Runnable finish = () -> { showing = null; activity.introPresentationPending = false; mark(activity); };
        try {
            showing = new IntroV2(activity, finish);
            showing.show(activity.outer);
        } catch (Throwable problem) {
            showing = null;
            try { Crash.record(activity, "introOnce440", problem); } catch (Throwable ignored) {}
            activity.showIntroClassic(finish);
        }
    }

    static boolean back(MainActivity activity) {
        if (VersionIntro441.back(activity)) return true;
        if (showing == null || showing.a != activity) return false;
        // If finish throws, the same cleanup as the finish callback is done here; back is consumed
        // either way.
        try { showing.finish(); } catch (Throwable ignored) { showing = null; activity.introPresentationPending = false; mark(activity); }
        return true;
    }

    static void mark(MainActivity activity) {
        // apply writes asynchronously, and any failure is ignored.
        try { activity.sp.edit().putBoolean(KEY, true).apply(); } catch (Throwable ignored) {}
    }
}
