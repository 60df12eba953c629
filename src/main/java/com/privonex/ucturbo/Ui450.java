package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/** Ui450 — theme and language switching, and font/display size change handling. */
final class Ui450 {
    private Ui450() {}
    static volatile float appliedText = 1.0f;
    static float lastFont = -1f;
    static int lastDpi = -1;

    /**
     * True when the scales differ by at least 0.01. For example, 1.0 against 1.005 counts as
     * unchanged, and 1.0 against 1.15 counts as changed.
     */
    static boolean textScaleChanged(float lastText, float nowText) {
        return Math.abs(lastText - nowText) >= 0.01f;
    }
/**
 * If the in-place switch throws, a full recreate is tried instead. A failure of that recreate is
 * swallowed.
 */
static void applyTheme(MainActivity a) {
        try {
            // A different text scale needs a full recreate; otherwise switch the theme in place.
            if (textScaleChanged(appliedText, ThemeStudio.text)) { NightFade.recreate(a); return; }
            a.themeModeSwitch("themestudio");
        } catch (Throwable ignored) {
            try { NightFade.recreate(a); } catch (Throwable t) {}
        }
    }
/**
 * A null code, or the code already saved, does nothing. The language is saved before the in-place
 * switch. If the switch throws, the fallback saves it again, skips the splash and reopens the
 * personalize screen after a recreate.
 */
static void setLang(MainActivity a, String code) {
        try {
            String cur = a.sp.getString("lang", "en");
            if (code == null || code.equals(cur)) return;
            a.sp.edit().putString("lang", code).apply();
            UiText.use(a);
            a.persistTabs();
            a.themeModeSwitch("personalize");
        } catch (Throwable t) {
            try { a.sp.edit().putString("lang", code).putBoolean("noSplash", true).putString("reopen", "personalize").apply(); a.persistTabs(); NightFade.recreate(a); } catch (Throwable t2) {}
        }
    }
/** Default language for a fresh install: Hindi for a Hindi device locale, else English. */
static String langForFreshInstall(String locale) {
        return "hi".equalsIgnoreCase(locale) ? "hi" : "en";
    }

    /** On the first-ever launch (fresh install, no language saved yet) default the
     * UI language from the device: Hindi device → हिंदी menu, anything else →
     * English. */
static void firstLang(Context ctx) {
        // Record the current font/density sizes.
        seen(ctx);
        // Sizes are recorded before any early return, so every launch gets a baseline.
        try {
            SharedPreferences sp = ctx.getSharedPreferences("uct", 0);
            if (sp.contains("lang")) return;                      // a language is already set — never overwrite
            // Only on the original install, never after an update.
            android.content.pm.PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // The two times are equal only until the first update is installed.
            if (pi.firstInstallTime != pi.lastUpdateTime) return;
            if (sp.getAll().size() > 3) return;                   // more than a few preferences: not a fresh install
            String locale = Locale.getDefault().getLanguage();
            sp.edit().putString("lang",
                langForFreshInstall(locale)).apply();
        } catch (Throwable ignored) {}
    }
/*- True when known sizes exist and the font scale or density changed. -*/
static boolean sizesChanged(float lastFont, int lastDpi,
                                   float nowFont, int nowDpi) {
        // A stored value of zero or less (unset is -1) means there is no baseline, so no change is
        // reported. The font scale must move by at least 0.001.
        return lastFont > 0 && lastDpi > 0
            && (Math.abs(lastFont - nowFont) >= 0.001f || lastDpi != nowDpi);
    }

    /** Store the current font scale and density for later comparison. */
    static void seen(Context ctx) {
        try {
            Configuration cfg = ctx.getApplicationContext().getResources()
                    .getConfiguration();
            lastFont = cfg.fontScale;
            lastDpi = cfg.densityDpi;
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true only when a baseline existed and the font scale or density moved. Any exception
     * yields false.
     */
    static boolean onConfig(MainActivity a) {
        try {
            Configuration cfg = a.getApplicationContext()
                    .getResources().getConfiguration();
            float nowFont = cfg.fontScale; int nowDpi = cfg.densityDpi;
            boolean changed = sizesChanged(lastFont, lastDpi,
                    nowFont, nowDpi);
            // A reading of -1 means nothing was recorded yet.
            boolean hadSizes = lastFont >= 0 && lastDpi >= 0;
            // First reading or a real change: remember the new sizes.
            if (changed || !hadSizes) {
                lastFont = nowFont;
                lastDpi = nowDpi;
            }
            if (changed) {
                // Refresh cached display metrics.
                android.util.DisplayMetrics dm =
                        a.getResources().getDisplayMetrics();
                Gloss.d = dm.density; Gloss.sw = dm.widthPixels; Gloss.sh = dm.heightPixels;
            }
            return changed;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Compares the applied text scale against 1.0, not against the studio value. The splash is
     * skipped, the reopen target is cleared, and tabs are saved before the recreate.
     */
    static void rebuild(MainActivity a) {
        try {
            // Text scale differs from the default: recreate the Activity.
            if (textScaleChanged(appliedText, 1f)) {
                a.sp.edit().putBoolean("noSplash", true).putString("reopen", "").apply();
                a.persistTabs();
                NightFade.recreate(a);
            }
            else if (a.themeFlipBlocked()) {
                // A blocked theme-only rebuild is deferred.
                a.uiModeRecreatePending = true;
            }
            else a.themeModeSwitch(null);
        } catch (Throwable ignored) {}
    }
}
