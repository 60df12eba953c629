/*
 * Manages automatic download and install of a newer app release. It decides from preferences and
 * network state whether a download may start, and runs a resumable transfer that is guarded by the
 * shared RUNNING flag. When a transfer succeeds it records the ready version code in shared
 * preferences, then posts a notification or builds a prompt card. The static RUNNING, active and
 * sheetOpen fields are shared by ensure, background, run and cleanup, so cleanup does nothing
 * while a download runs or the sheet is open. Installing reads the saved metadata and hands the
 * file to the package installer, sending the user to settings first if this app may not install
 * packages.
 */
package com.privonex.ucturbo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UpdateAuto444 {
    private UpdateAuto444() {}

    /**
     * Preference keys used with the preferences passed in. K_READY holds the code of a fully
     * downloaded release, and K_READY_NOTIFIED holds the code already announced, so background
     * notifies each release once.
     */
    static final String K_AUTO = "updAutoDl";
    static final String K_MOBILE = "updMobile";
    static final String K_READY = "updReadyCode";
    static final String K_READY_NOTIFIED = "updReadyNotified";
    static final String K_FAILED = "updFailedCode";
    static final String K_SNOOZE_CODE = "updSnoozeCode";
    static final String K_SNOOZE_UNTIL = "updSnoozeUntil";
    /**
     * Time budget for background(): run pauses the transfer after 240000 ms (four minutes) through
     * a limiter thread.
     */
    static final long BACKGROUND_MS = 240000L;
    /**
     * Claimed with compareAndSet before a download starts and cleared once run finishes, so ensure
     * and background never run two downloads together. Cleanup returns early while it is set.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * The transfer currently inside run, or null; it is set just before downloading and cleared in
     * run's finally block.
     */
    static volatile BetaTransfer active;
    /**
     * Set through sheet(); while true, ensure and background start no download and cleanup returns
     * 0.
     */
    static volatile boolean sheetOpen;

    /**
     * True only when UiText.code() is "hi"; any error falls back to false, so text selection never
     * throws.
     */
    static boolean hi(){
        try { return "hi".equals(UiText.code()); } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns the code that UpdatePlan444.snoozedCode derives from the saved code, its expiry and
     * the current time; background skips a release whose code equals it.
     */
    static int snoozed(SharedPreferences sp){
        return UpdatePlan444.snoozedCode(sp.getInt(K_SNOOZE_CODE,0), sp.getLong(K_SNOOZE_UNTIL,0L), System.currentTimeMillis());
    }

    /**
     * Stores the code with an expiry from UpdatePlan444.snoozeUntil; apply writes asynchronously.
     */
    static void snooze(SharedPreferences sp, int code){
        sp.edit().putInt(K_SNOOZE_CODE, code).putLong(K_SNOOZE_UNTIL, UpdatePlan444.snoozeUntil(System.currentTimeMillis())).apply();
    }

    static void sheet(boolean open){ sheetOpen = open; }

    /**
     * If the connectivity service is missing or throws, it assumes no network and a metered link.
     * The decision comes from UpdatePlan444.autoDownload with the general switch (default on),
     * auto-download (default on) and mobile-data (default off).
     */
    static boolean networkAllows(Context c, SharedPreferences sp){
        boolean has = false, metered = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null){
                has = cm.getActiveNetwork() != null;
                metered = cm.isActiveNetworkMetered();
            }
        } catch (Throwable ignored) {}
        return UpdatePlan444.autoDownload(
                sp.getBoolean("autoUpd", true),
                sp.getBoolean(K_AUTO, true),
                sp.getBoolean(K_MOBILE, false),
                has, metered);
    }

    /**
     * If the package lookup fails it returns Integer.MAX_VALUE, so every "code <= installed" check
     * rejects any release and cleanup returns at once.
     */
    static int installed(Context c){
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? (int) p.getLongVersionCode() : p.versionCode;
        } catch (Throwable ignored) { return Integer.MAX_VALUE; }
    }

    /**
     * A release counts as ready only when K_READY matches its code and the files confirm it,
     * through BetaUpdater.ready or a saved part as long as the release; a stale K_READY alone is
     * not enough.
     */
    static boolean ready(Context c, SharedPreferences sp, int code){
        return sp.getInt(K_READY, 0) == code && (BetaUpdater.ready(c) || savedComplete(c, code));
    }

    /**
     * Compares only code and size against the saved metadata; a size of 0 or less never counts as
     * complete, and any load or parse error gives false.
     */
    static boolean savedComplete(Context c, int code){
        try {
            BetaTransfer saved = new BetaTransfer(BetaUpdater.directory(c));
            JSONObject meta = saved.load();
            if(meta == null) return false;
            BetaRelease value = new BetaRelease(meta);
            return value.code == code && value.size > 0
                    && saved.part.length() == value.size;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Unlike savedComplete, it matches the whole release with BetaRelease.same. That lets a
     * finished part be used even when networkAllows refuses.
     */
    static boolean partComplete(Context c, BetaRelease target){
        try {
            BetaTransfer saved = new BetaTransfer(BetaUpdater.directory(c));
            JSONObject meta = saved.load();
            if(meta == null) return false;
            BetaRelease value = new BetaRelease(meta);
            return BetaRelease.same(value, target) && saved.part.length() == target.size;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns the UpdatePlan444.hold decision, not whether a download started. The compareAndSet
     * comes last, so RUNNING is claimed only when every other check passes.
     */
    static boolean ensure(Context c, SharedPreferences sp, BetaRelease value, Runnable done){
        if(!UpdateChannelPolicy.publicBeta() || value == null
                || value.code <= installed(c)) return false;
        if(ready(c, sp, value.code)) return false;
        boolean start = !Upd451.blocked(sp, value.code) && !sheetOpen
                && (networkAllows(c, sp) || partComplete(c, value))
                && RUNNING.compareAndSet(false, true);
        if(start) new Thread(() -> {
            boolean ok = false;
            // run returns null on success, and a limit of 0 means no time limit. RUNNING is
            // released in finally even if run throws; done runs only after that, with its errors
            // swallowed.
            try { ok = run(c, sp, value, 0L) == null; }
            finally { RUNNING.set(false); }
            if(ok && done != null) try { done.run(); } catch (Throwable ignored) {}
        }, "rabex-update-auto").start();
        return UpdatePlan444.hold(false, RUNNING.get(), start,
                Upd451.heldFailed(sp, value.code), value.code);
    }

    /**
     * Returns null on success or a failure message. Saved metadata for the same release is
     * resumed, and any other saved release is discarded and a fresh transfer made. Corrupt
     * metadata discards the files and continues with an empty transfer.
     */
    static String run(Context c, SharedPreferences sp, BetaRelease value, long limitMs){
        BetaTransfer transfer = null;
        Thread limiter = null;
        try {
            File dir = BetaUpdater.directory(c);
            transfer = new BetaTransfer(dir);
            JSONObject meta = null;
            try {
                meta = transfer.load();
            } catch (Exception corrupt) {
                BetaUpdater.discardFiles(transfer);
            }
            if(meta != null){
                BetaRelease saved = null;
                try { saved = new BetaRelease(meta); } catch (Exception ignored) {}
                if(saved != null && BetaRelease.same(saved, value)) {
                    // Saved transfer belongs to this release; resume it.
                } else {
                    // A newer saved release is left untouched: saved 12 with requested 11 returns
                    // this message, while saved 10 with requested 11 discards and restarts.
                    if(saved != null && saved.code > value.code) return "A newer saved update exists";
                    BetaUpdater.discardFiles(transfer);
                    transfer = new BetaTransfer(dir);
                }
            }
            // Only the remaining bytes must fit: for a 50,000,000-byte release with 20,000,000
            // already in the part file, enoughSpace is asked about 30,000,000.
            long have = transfer.part.exists() ? transfer.part.length() : 0L;
            if(!UpdatePlan444.enoughSpace(dir.getUsableSpace(), value.size - have)){
                Upd451.failed(sp, value.code, "Not enough storage", null);
                return "Not enough storage";
            }
            active = transfer;
            // With a positive limit, a daemon thread sleeps that long and then pauses the
            // transfer; the finally block interrupts it, so an early finish ends the sleeper
            // without a pause.
            if(limitMs > 0){
                final BetaTransfer limitedTransfer = transfer;
                final long limit = limitMs;
                limiter = new Thread(() -> {
                    try {
                        Thread.sleep(limit);
                        limitedTransfer.pause();
                    } catch (InterruptedException ignored) {}
                }, "rabex-update-limit");
                limiter.setDaemon(true);
                limiter.start();
            }
            // Progress is ignored; success is judged afterwards by BetaUpdater.problem.
            transfer.download(value, (done, total) -> {});
            String failure = BetaUpdater.problem(c);
            if(failure == null){
                // commit stores K_READY and clears the failure code synchronously before run
                // returns.
                sp.edit().putInt(K_READY, value.code).remove(K_FAILED).commit();
                Upd451.clear(sp);
            } else {
                Upd451.failed(sp, value.code, failure, transfer);
            }
            return failure;
        } catch (Throwable t) {
            // Upd451.thrown may turn the exception into a message; otherwise the simple class name
            // is used, so a throw never yields null.
            String reason = Upd451.thrown(BetaUpdater.directory(c), sp, value, t);
            if(reason == null) reason = t.getClass().getSimpleName();
            return reason;
        } finally {
            active = null;
            if(limiter != null) limiter.interrupt();
        }
    }

    /**
     * Downloads on the calling thread with the BACKGROUND_MS limit, then posts one ready
     * notification per code. It returns false for an ineligible or snoozed release, a held RUNNING
     * flag or any failure, and true once notified.
     */
    static boolean background(Context c, SharedPreferences sp, BetaRelease value){
        try {
            if(!UpdateChannelPolicy.publicBeta() || value == null
                    || value.code <= installed(c) || value.code == snoozed(sp)) return false;
            if(!ready(c, sp, value.code)){
                if(Upd451.blocked(sp, value.code) || sheetOpen
                        || !networkAllows(c, sp) && !partComplete(c, value))
                    return false;
                if(!RUNNING.compareAndSet(false, true)) return false;
                String failure;
                try { failure = run(c, sp, value, BACKGROUND_MS); }
                catch (Throwable t) { RUNNING.set(false); throw t; }
                if(failure != null){
                    RUNNING.set(false);
                    return false;
                }
                RUNNING.set(false);
            }
            // A code already in K_READY_NOTIFIED returns true without posting again; otherwise the
            // result of Fix453r9.mark for that key is passed on as the sent callback.
            if(sp.getInt(K_READY_NOTIFIED, 0) == value.code) return true;
            return notify(c, value, true, true,
                    Fix453r9.mark(sp, K_READY_NOTIFIED, value.code));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Overloads default successiveCheck to false and the sent callback to null.
     */
    static boolean notify(Context c, BetaRelease value, boolean ready){
        return notify(c, value, ready, false);
    }

    static boolean notify(Context c, BetaRelease value, boolean ready, boolean successiveCheck){
        return notify(c, value, ready, successiveCheck, null);
    }

    /**
     * Posting goes through UpdGate453r7.post, whose allowed value becomes notifyNow's
     * successiveCheck. If the caller did not pass ready, readiness is checked again against the
     * "uct" preferences when the gate calls back. The application context is captured instead of
     * an activity.
     */
    static boolean notify(Context c, BetaRelease value, boolean ready, boolean successiveCheck,
                          Runnable sentCallback){
        if(!UpdateChannelPolicy.publicBeta() || value == null) return false;
        Context dialogContext = c.getApplicationContext() != null
                ? c.getApplicationContext() : c;
        return UpdGate453r7.post(value.code, successiveCheck, allowed -> {
            boolean verifiedReady = ready;
            if(!verifiedReady){
                SharedPreferences sp = dialogContext.getSharedPreferences("uct", Context.MODE_PRIVATE);
                verifiedReady = ready(dialogContext, sp, value.code);
            }
            return notifyNow(dialogContext, value, verifiedReady, allowed);
        }, sentCallback);
    }

    /**
     * Returns false without posting when the manager is missing, notifications are disabled, or on
     * API 33+ the notification permission is not granted; any exception also yields false.
     */
    static boolean notifyNow(Context c, BetaRelease value, boolean ready, boolean successiveCheck){
        try {
            if(!UpdateChannelPolicy.publicBeta()) return false;
            PageMonitorNotify.channels(c);
            NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if(mgr == null || !mgr.areNotificationsEnabled()) return false;
            if(Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;

            // Tapping opens MainActivity with a custom action and the release code as an extra.
            Intent intent = new Intent(c, MainActivity.class)
                    .setAction("com.privonex.ucturbo.PMON_UPDATE")
                    .putExtra("pmon_update_code", value.code)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The same constant is both the PendingIntent request code and the notification id, so
            // each post replaces the previous update notification, and FLAG_UPDATE_CURRENT
            // refreshes its extras.
            PendingIntent pending = PendingIntent.getActivity(c, 1352708097, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            boolean hi = hi();
            // successiveCheck maps to setOnlyAlertOnce, so posting again while the notification is
            // still shown stays silent.
            Notification n = PageMonitorNotify.builder(c, "app_updates_high")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(ready ? UpdatePlan444.notifReadyTitle(hi)
                            : UpdOpen453.title(hi, value.name))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentText(ready ? UpdatePlan444.notifReadyText(hi, value.name)
                            : UpdatePlan444.notifAvailText(hi, value.name))
                    .setContentIntent(pending).setAutoCancel(true)
                    .setOnlyAlertOnce(successiveCheck).build();
            mgr.notify(1352708097, n);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Passes the application context and the activity's preferences, so the thread that ensure
     * starts holds no activity reference.
     */
    static boolean hold(MainActivity a, BetaRelease value, Runnable done){
        return ensure(a.getApplicationContext(), a.sp, value, done);
    }

    /**
     * Title, row text and closing note switch on ready(). Release notes are added only when the
     * list for this language flag is non-empty, one bullet line each after the heading.
     */
    static PlainPopupCard card(MainActivity a, BetaRelease value, String notes){
        boolean hi = hi();
        boolean already = ready(a, a.sp, value.code);
        PlainPopupCard card = new PlainPopupCard(a,
                already ? UpdatePlan444.readyTitle(hi) : UpdOpen453.title(hi, value.name),
                a.ab());
        card.row("download", UpdatePlan444.rowTitle(value.name),
                already ? UpdatePlan444.readyLine(hi, value.name)
                        : UpdatePlan444.availLine(hi, value.name, value.size));
        List<String> list =
                UpdatePlan444.notes(value.notesEn, value.notesHi, hi);
        if(!list.isEmpty()){
            StringBuilder b = new StringBuilder(UpdatePlan444.whatsNew(hi));
            for(String one : list) b.append("\n• ").append(one);
            card.note(b.toString());
        }
        // Before download, Net450.availNote may supply the closing note from the two download
        // settings; when it returns null, UpdatePlan444.availNote uses whether the device is on
        // mobile data.
        String data = already ? null
                : Net450.availNote(hi, a.sp.getBoolean(K_AUTO, true),
                        a.sp.getBoolean(K_MOBILE, false));
        card.note(already ? UpdatePlan444.readyNote(hi)
                : (data != null ? data : UpdatePlan444.availNote(hi,
                        Fix453r5.onMobileData(a))));
        return card;
    }

    /**
     * The positive label follows readiness, and accept repeats the same check to choose between
     * install and showUpdate.
     */
    static String yes(MainActivity a, BetaRelease value){
        boolean hi = hi();
        return ready(a, a.sp, value.code) ? UpdatePlan444.installNow(hi) : UpdatePlan444.download(hi);
    }

    static String later(){ return UpdatePlan444.later(hi()); }

    static void accept(MainActivity a, BetaRelease value){
        if(ready(a, a.sp, value.code)) install(a, value);
        else a.showUpdate();
    }

    /**
     * After a toast, a worker thread checks BetaUpdater.problem and prepares a content Uri from
     * the saved metadata and part file. The result returns to the UI thread, which gives up if the
     * activity is finishing or destroyed.
     */
    static void install(MainActivity a, BetaRelease value){
        boolean hi = hi();
        RabexToast.show(a, UpdatePlan444.preparing(hi), 0);
        new Thread(() -> {
            String failure = BetaUpdater.problem(a);
            Uri uri = null;
            if(failure == null) try {
                BetaTransfer transfer = new BetaTransfer(BetaUpdater.directory(a));
                JSONObject meta = transfer.load();
                if(meta == null) throw new IOException("Update metadata unavailable");
                uri = BetaHandoff.prepare(a, new BetaRelease(meta), transfer.part);
            } catch (Exception e) { failure = e.getMessage(); }
            String done = failure;
            Uri ready = uri;
            a.runOnUiThread(() -> {
                if(a.isDestroyed() || a.isFinishing()) return;
                // A failure or a null Uri clears K_READY, so the release is no longer treated as
                // ready, and shows a failure toast.
                if(done != null || ready == null){
                    a.sp.edit().remove(K_READY).apply();
                    RabexToast.show(a, UpdatePlan444.failed(hi), 1);
                    return;
                }
                // From API 26 this app needs permission to install packages. Without it, a card
                // opens the unknown-sources settings, recording the release with
                // Net450.wantInstall first.
                if(Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()){
                    PlainPopupCard card = new PlainPopupCard(a, UpdatePlan444.allowTitle(hi), a.ab());
                    card.row("info", UpdatePlan444.allowTitle(hi), UpdatePlan444.allowLine(hi));
                    card.builder.setPositiveButton(UpdatePlan444.openSettings(hi), (d, w) -> {
                        Net450.wantInstall(value);
                        try {
                            a.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + a.getPackageName())));
                        } catch (Exception ex) {
                            RabexToast.show(a, UpdatePlan444.failed(hi), 1);
                        }
                    }).setNegativeButton(UpdatePlan444.later(hi), null);
                    card.show();
                    return;
                }
                try {
                    // The read grant plus ClipData carrying the same Uri let the installer read
                    // the file.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(ready, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("Rabex Browser update", ready));
                    a.startActivity(intent);
                } catch (Exception ex) {
                    RabexToast.show(a, UpdatePlan444.failed(hi), 1);
                }
            });
        }, "rabex-update-install").start();
    }

    /**
     * Runs cleanup on a new thread with the application context; the removed count is discarded.
     */
    static void cleanupAsync(Context c){
        Context app = c.getApplicationContext();
        new Thread(() -> cleanup(app), "rabex-update-cleanup").start();
    }

    /**
     * Returns how many files were deleted. Nothing is deleted when the installed code is unknown,
     * a download is running or the sheet is open. A failure in either directory pass returns the
     * count so far and skips what follows.
     */
    static int cleanup(Context c){
        int removed = 0;
        int installed = installed(c);
        if(installed == Integer.MAX_VALUE) return 0;
        if(RUNNING.get() || sheetOpen) return 0;
        try {
            File dir = BetaUpdater.directory(c);
            BetaTransfer transfer = new BetaTransfer(dir);
            // A code of -1 means no metadata and no part file, so the first pass is skipped. A
            // code of 0 means unreadable metadata or no versionCode, which still passes "code <=
            // installed".
            int code = 0;
            try {
                JSONObject meta = transfer.load();
                if(meta != null) code = meta.optInt("versionCode", 0);
                else if(!transfer.part.exists()) code = -1;
            } catch (Exception corrupt) {
                code = 0;
            }
            // Saved data for a version not above the installed one has its names checked with
            // stale, and BetaUpdater is invalidated. Saved 15 with installed 15 is checked, while
            // saved 16 is left alone.
            if(code != -1 && code <= installed){
                String[] names = dir.list();
                if(names != null) for(String name : names) if(UpdatePlan444.stale(name, code, installed)){
                    File file = new File(dir, name);
                    if(file.delete()) removed++;
                }
                BetaUpdater.invalidate();
            }
        } catch (Throwable ignored) { return removed; }
        try {
            // In the second pass, .apk or .json names of 68 or more characters get their code from
            // the JSON file named by the first 64 characters plus ".json", read with a 256 KiB
            // cap. Other names keep code 0.
            File dir = new File(c.getNoBackupFilesDir(), "beta-install");
            String[] names = dir.list();
            if(names != null) for(String name : names){
                int code = 0;
                if((name.endsWith(".apk") || name.endsWith(".json"))) {
                    File metadata = new File(dir, (name.length() >= 68
                            ? name.substring(0, 64) : name) + ".json");
                    if(name.length() >= 68 && metadata.isFile()) try (InputStream input =
                            new FileInputStream(metadata)) {
                        byte[] data = BetaTransfer.readBounded(input, 256 * 1024);
                        code = new JSONObject(new String(data, "UTF-8"))
                                .optInt("versionCode", 0);
                    } catch (Exception ignored) {}
                }
                File file = new File(dir, name);
                // Temp files younger than an hour may still be in use.
                if(name.endsWith(".tmp") && System.currentTimeMillis()
                        - file.lastModified() < 60 * 60 * 1000L) continue;
                if(UpdatePlan444.stale(name, code, installed)
                        && file.delete()) removed++;
            }
        } catch (Throwable ignored) { return removed; }
        try {
            SharedPreferences sp = c.getSharedPreferences("uct", Context.MODE_PRIVATE);
            // K_READY is removed once it is not above the installed code, as after the update was
            // installed.
            if(sp.getInt(K_READY, 0) <= installed) sp.edit().remove(K_READY).apply();
        } catch (Throwable ignored) {}
        return removed;
    }

    /**
     * Binds two toggles to K_AUTO (default on) and K_MOBILE (default off), the same defaults
     * networkAllows reads; any error is swallowed.
     */
    static void rows(MainActivity a, LinearLayout parent){
        try {
            boolean hi = hi();
            parent.addView(a.ptog(UpdatePlan444.rowAuto(hi), UpdatePlan444.rowAutoSub(hi),
                    K_AUTO, true));
            parent.addView(a.ptog(UpdatePlan444.rowMobile(hi), UpdatePlan444.rowMobileSub(hi),
                    K_MOBILE, false));
        } catch (Throwable ignored) {}
    }

    static String checksLine(){ return UpdatePlan444.rowChecks(hi()); }
}
