package com.privonex.ucturbo;

/**
 * After an update: a short note that Rabex Browser was updated, with What's New as its action,
 * shown once per installed version. Opening What's New ends it for that version.
 */
final class UpdateExperience {
    static final String KEY = "updExperienceVc";
    final MainActivity a;
    final UpdateExperienceState state;

    UpdateExperience(MainActivity a) {
        this.a = a;
        state = new UpdateExperienceState(ReleaseManifest.load(a), (int) a.verCode());
    }

    /**
     * Offers the note when this version's changes were not presented yet. A fresh install has
     * nothing to present: its version is recorded silently.
     */
    void start(boolean firstRun) {
        if (a.sp.getInt(KEY, 0) >= state.installed) return;
        if (firstRun || state.manifest.since(a.sp.getInt(KEY, 0), state.installed).isEmpty()) { stop(false); return; }
        RabexToast.show(a, UiText.t("Rabex Browser was updated"), 5000, UiText.t("What's New"), () -> a.showWhatsNew(null));
        stop(false);
    }

    /** Ends the note. later keeps it due for the next start; otherwise this version counts as presented. */
    void stop(boolean later) {
        if (!later) a.sp.edit().putInt(KEY, state.installed).apply();
    }
}
