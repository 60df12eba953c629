/*
 * Installs a default uncaught-exception handler that saves a crash report to the "uct" preferences
 * and then passes the crash on to the handler it replaced, detects crash loops at launch, and
 * shows the saved report once. install runs at most once per process; markStart compares the last
 * crashAt with the previous startAt to count quick crashes and turns on safe mode after three. The
 * handler and record write crashlog and crashAt, which markStart reads and showIfAny shows and
 * removes. The private-playback set only changes the wording of the saved report.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Crash handler, crash-loop detection and the crash report viewer. */
public class Crash {
    /**
     * Set by the first install call; later calls return early, so the handler never captures and
     * wraps itself as the previous handler.
     */
    static boolean on = false;

    /** Activities currently in private playback, weakly held. While any is registered, a
     *  crash report is worded for private playback. */
    static final Set<Activity> privatePlayers =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * These three methods all lock the class because the weak map behind the set is not
     * thread-safe; an activity that is collected without ending playback drops out of the set on
     * its own.
     */
    static synchronized void privatePlayback(Activity a) {
        privatePlayers.add(a);
    }
    static synchronized void endPrivatePlayback(Activity a) {
        privatePlayers.remove(a);
    }
    static synchronized boolean privatePlaybackActive() {
        return !privatePlayers.isEmpty();
    }

    static void install(Context appContext) {
        // The application context is kept rather than the caller's, so the handler, which lives as
        // long as the process, holds no activity.
        if (appContext.getApplicationContext() != null) appContext = appContext.getApplicationContext();
        if (on) return;
        on = true;
        // Captured before replacement so every crash, including the out-of-memory path, still
        // reaches the earlier handler, which may end the process.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        com.privonex.ucturbo.Leak453r7.reserve();
        Oom453r9.prepare(appContext);
        final Context crashContext = appContext;
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> {
            if (com.privonex.ucturbo.Leak453r7.oom(crashContext, e)) { // out-of-memory crashes are handled there
                if (previousHandler != null) previousHandler.uncaughtException(th, e);
                return;
            }
            // Read once: the saved report is worded for private playback when it is active.
            final boolean privatePlayback = privatePlaybackActive();
            CrashFacts.java(crashContext, e, th);
            // commit rather than apply because the process is about to die and the write must
            // finish first; any failure is swallowed so the crash is still passed on below.
            try {
                crashContext.getApplicationContext().getSharedPreferences("uct", 0).edit()
                        .putString("crashlog", System.currentTimeMillis() + "\n"
                                + SafeReport.crash(privatePlayback))
                        .putLong("crashAt", System.currentTimeMillis())
                        .putLong("p08JavaAt", System.currentTimeMillis())
                        .commit();
            } catch (Throwable ignored) {
            }
            if (previousHandler != null) previousHandler.uncaughtException(th, e);
        });
    }
    static void markStart(Context appContext) {
        Oom453r9.restore(appContext);
        CrashFacts.prune(appContext);
        CrashFacts.exits(appContext);
        try {
            SharedPreferences p = appContext.getSharedPreferences("uct", 0);
            // Convert a stored log to the current text in place.
            final String migrateLog = p.getString("crashlog", "");
            if (!migrateLog.isEmpty()) {
                p.edit().putString("crashlog", Fix453r8.code(migrateLog)).apply();
            }
            p.edit().remove("evlog").remove("autolog").apply(); // retired logs
            final long now = System.currentTimeMillis(), start = p.getLong("startAt", 0);
            // A launch counts as a loop step only when an unshown report exists and it was written
            // under 20 seconds after the previous start. For example, startAt 1000 and crashAt
            // 15000 differ by 14000, so crashLoop rises; once showIfAny removes crashlog, the next
            // launch resets the counter to 0.
            final boolean recent = !p.getString("crashlog", "").isEmpty()
                    && p.getLong("crashAt", 0) >= start && start > 0
                    && p.getLong("crashAt", 0) - start < 20_000; // under 20s = looks like a loop
            int loops = recent ? p.getInt("crashLoop", 0) + 1 : 0;
            android.content.SharedPreferences.Editor ed = p.edit().putLong("startAt", now)
                    .putInt("crashLoop", loops);
            // The third quick crash in a row turns on safeMode and loopSafe and resets the
            // counter, so safe mode needs three more quick crashes to be triggered again.
            if (loops >= 3) { // 3 crashes early in a row: turn on safe mode
                ed.putBoolean("safeMode", true).putBoolean("loopSafe", true).putInt("crashLoop", 0);
            }
            ed.apply();
        } catch (Throwable ignored) {
        }
    }
    /**
     * Replaces any stored report with a stage report and stamps crashAt, so a crash during startup
     * also feeds the loop check in markStart.
     */
    static void record(Context appContext, String where, Throwable e) {
        try {
            appContext.getSharedPreferences("uct", 0).edit()
                    .putString("crashlog", SafeReport.stage(where))
                    .putLong("crashAt", System.currentTimeMillis()).commit();
        } catch (Throwable ignored) {
        }
    }
    static void showIfAny(Activity activity) {
        SharedPreferences p = activity.getSharedPreferences("uct", 0);
        // Stored forms are raw; convert once at read.
        String log = p.getString("crashlog", "");
        if (!log.isEmpty()) log = Fix453r8.code(log);
        // One-shot notice of why Safe mode came on; the setting itself stays on.
        if (p.getBoolean("loopSafe", false)) {
            p.edit().remove("loopSafe").apply();
            MainActivity.shortToast437(activity,
                    "Safe mode is on after 3 crashes. Your data is kept.",
                    "Rabex Browser crashed 3 times in a row, so Safe mode was turned on. Your bookmarks, history, downloads and settings are kept.");
        }
        if (log.isEmpty()) return;
        // The report is removed and counted before the dialog is built, so a dialog that fails to
        // show is not offered again on the next launch.
        p.edit().remove("crashlog").putInt("crashCount", p.getInt("crashCount", 0) + 1).apply();
        // Both the dialog and the shared text are capped at 2400 characters.
        if (log.length() > 2400) log = log.substring(0, 2400);
        TextView tv = new TextView(activity);
        tv.setText("" + UiText.t(Fix453r8.body(log)));
        tv.setTextSize(11);
        float d = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * d);
        tv.setPadding(pad, (int) (10 * d), pad, (int) (10 * d));
        tv.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(activity);
        sv.addView(tv);
        try {
            // MainActivity supplies its themed builder; other activities use a plain one.
            AlertDialog.Builder builder = activity instanceof MainActivity
                    ? ((MainActivity) activity).ab()
                    : new AlertDialog.Builder(activity);
            final String shareLog = log;
            builder = PlainPopupCard.viewer(activity, builder, Fix453r8.title(log), sv)
                    .setPositiveButton(UiText.t("Share report"), (d2, w) -> activity.startActivity(
                            Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, "Rabex Browser crash report\n" + shareLog),
                                    UiText.t("Share crash report"))));
            // Way out of Safe mode from the crash report itself.
            if (Fix453r15.safe(p)) {
                // Only the stored setting changes here; the running session keeps safe mode until
                // the next launch.
                builder.setNeutralButton(UiText.t("Leave Safe mode"), (d3, w) -> {
                    p.edit().putBoolean("safeMode", false).apply();
                    RabexToast.show(activity, "Safe mode is off. It applies the next time Rabex Browser opens.", Toast.LENGTH_LONG);
                });
            }
            final AlertDialog crashDialog = builder.setNegativeButton(UiText.t("Dismiss"), null).create();
            CardMotion.window(crashDialog.getWindow());
            PopupGlass.attach(crashDialog);
            crashDialog.show();
        } catch (Throwable ignored) {
        }
    }
}
