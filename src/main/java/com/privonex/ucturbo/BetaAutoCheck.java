/*
 * Schedules background checks for beta release metadata on behalf of MainActivity and shows an
 * update notice when a newer release is pending. resumed() posts the delayed runnable, which calls
 * start() and then reposts itself every minute. start() decides whether a fetch is due, runs it on
 * a worker thread, and posts the result back to the main-looper handler. There, remember()
 * persists the release and offerPending() may show the notice. paused() bumps generation and
 * cancels requestToken so that results from in-flight fetches are dropped. A pending release is
 * stored in preferences with a timestamp and discarded after one hour.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import org.json.JSONObject;

/** Automatic beta update checks and the update notice. */
final class BetaAutoCheck {
    final MainActivity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These fields are written on both the main thread and the fetch thread, so they are volatile.
     * active lets paused() stop a running transfer.
     */
    volatile boolean busy; volatile int generation; volatile long requestToken; volatile BetaTransfer active;
    Dialog notice;
    final BetaNoticeState pending = new BetaNoticeState();
    final UpdOpen453 open453 = UpdOpen453.SHARED;
    BetaAutoCheck(MainActivity activity) {
        this.activity = activity;
        long at = activity.sp.getLong("betaAutoPendingAt", 0);
        long now = System.currentTimeMillis();
        // A pending release is kept only inside a one-hour window. With at = 1,000,000 and now =
        // 4,700,000 the age is 3,700,000 > 3,600,000, so it is cleared. now < at, as after a clock
        // change, also clears it.
        if (at <= 0 || now < at || now - at > 3_600_000L) clearPending();
        else try { pending.remember(new BetaRelease(new JSONObject(activity.sp.getString("betaAutoPendingRelease", "")))); }
        catch (Exception ignored) { clearPending(); }
        UpdateAuto444.cleanupAsync(activity);
    }
    void clearPending() {
        pending.clear();
        activity.sp.edit().remove("betaAutoPendingRelease").remove("betaAutoPendingAt").apply();
    }
    void remember(BetaRelease release) {
        if (!UpdateChannelPolicy.publicBeta()) return;
        if (notice != null) { notice.dismiss(); notice = null; }
        // A release that is not newer than the installed version code is never kept as pending.
        if (release.code <= activity.verCode()) { clearPending(); return; }
        pending.remember(release);
        try { activity.sp.edit().putString("betaAutoPendingRelease", release.json().toString())
            .putLong("betaAutoPendingAt", System.currentTimeMillis()).apply(); } catch (Exception ignored) {}
    }
    boolean eligible() {
        try {
            if (Fix453r5.welcomeShowing(activity)) return false;
            // Without window focus, only an already showing notice stays eligible.
            if (!activity.hasWindowFocus() && (notice == null || !notice.isShowing())) return false;
            for (Dialog dialog : activity.pageStack) if (dialog.isShowing()) return false;
            return !activity.motionPaused && !activity.lockShowing && !activity.externalLocked()
                && !activity.isDestroyed() && !activity.isFinishing() && !activity.tabs.isEmpty()
                && !activity.privateWorldActive && activity.introCover == null && !activity.introPresentationPending
                && activity.splash == null
                && !((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        } catch (RuntimeException ignored) { return false; }
    }
    void resumed() {
        if (!UpdateChannelPolicy.publicBeta()) return;
        handler.removeCallbacks(delayed); handler.removeCallbacks(quick);
        long now = SystemClock.elapsedRealtime();
        // The first check comes after 1.2 s when open453 reports a resume or the welcome screen
        // just closed, and after 8 s otherwise.
        long delay = open453.resumed(now) || Fix453r5.welcomeJustClosed(now) ? 1_200L : 8_000L;
        handler.postDelayed(delayed, delay);
    }
    void afterWelcome() { if (!activity.isDestroyed() && !activity.isFinishing()) { handler.removeCallbacks(quick); handler.postDelayed(quick, 1_500L); } }
    /**
     * After hiding the notice, the quick runnable reschedules offerPending 1.5 s later so the
     * notice can come back.
     */
    void hide() { if (notice != null && notice.isShowing()) { notice.dismiss(); notice = null; pending.hidden(); open453.shownCode = 0; handler.removeCallbacks(quick); handler.postDelayed(quick, 1_500L); } }
    void paused() {
        // Bumping generation makes the fetch thread and its posted callback discard their result.
        generation ++; activity.badges().requests.cancel(requestToken);
        handler.removeCallbacks(delayed); handler.removeCallbacks(quick);
        open453.paused(SystemClock.elapsedRealtime(), notice != null && notice.isShowing());
        if (active != null) active.pause();
        if (notice != null) { notice.dismiss(); notice = null; pending.hidden(); }
    }
    final Runnable quick = new Runnable() { public void run() { offerPending(); } };
    final Runnable delayed = new Runnable() { public void run() {
        start(); if (!activity.motionPaused && !activity.isDestroyed() && !activity.isFinishing()) handler.postDelayed(this, 60_000L);
    }};
    void start() {
        if (!UpdateChannelPolicy.publicBeta()) return;
        if (!activity.sp.getBoolean("autoUpd", true)) { clearPending(); return; }
        offerPending();
        // The notification-permission prompt appears only when nothing competes with it and no
        // newer release is known.
        if (!busy && !open453.fetchWanted && eligible() && (notice == null || !notice.isShowing()) && activity.badges().available() <= activity.verCode()) askNotif();
        long now0 = System.currentTimeMillis();
        // fetch marks a forced fetch from open453. It bypasses the due, cache-policy and
        // adaptive-interval checks below, and only a forced fetch may post a system notification
        // (visible).
        boolean fetch = open453.takeFetch(now0, activity.sp.getLong("updOpenFetchAt", 0)) && !busy;
        if (!fetch && !BetaAutoPolicy.due(activity.sp.getBoolean("autoUpd", true), eligible(), busy, now0, activity.sp.getLong("betaAutoAttemptAt", 0))) return;
        CacheMonitor.Policy policy = CacheMonitor.policy(activity);
        if (!fetch && !policy.allowUpdateCheck()) return;
        if (!fetch && !BetaAutoPolicy.adaptiveDue(now0, activity.sp.getLong("betaAutoAttemptAt", 0),
                policy.minUpdateCheckIntervalMs())) return;
        if (activity.betaUpdater != null && activity.betaUpdater.busy) return;
        // Timestamps are saved before the thread starts, so later ticks count this attempt even if
        // it fails.
        activity.sp.edit().putLong("betaAutoAttemptAt", now0).putLong("updOpenFetchAt", now0).apply();
        busy = true; final int gen = ++generation; final boolean visible = fetch;
        final long token = requestToken = activity.badges().requests.begin();
        new Thread(() -> {
            BetaRelease release = null;
            try {
                // generation is checked before and after the transfer is created. Throwing lands
                // in the catch with release still null, and finally always clears active.
                if (gen != generation) throw new IOException();
                BetaTransfer transfer = new BetaTransfer(BetaUpdater.directory(activity));
                active = transfer;
                if (gen != generation) { transfer.pause(); throw new IOException(); }
                release = transfer.fetch();
            } catch (Exception ignored) {} finally { active = null; }
            final BetaRelease found = release;
            handler.post(() -> {
                busy = false;
                // busy is always reset. The result is dropped if it is stale, the request token
                // was superseded, or auto-update was turned off meanwhile.
                if (found == null || gen != generation || !activity.badges().requests.current(token)
                    || !activity.sp.getBoolean("autoUpd", true)) return;
                activity.badges().found(found.code); remember(found);
                if (visible && !activity.privateWorldActive && !activity.lockShowing
                    && !activity.externalLocked() && open453.notifyOnce(found.code)) {
                    UpdateAuto444.notify(activity, found, UpdateAuto444.ready(activity, activity.sp, found.code));
                }
                if (gen == generation) offerPending();
            });
        }, "beta-auto-metadata").start();
    }
    void offerPending() {
        if (!UpdateChannelPolicy.publicBeta()) return;
        if (!activity.sp.getBoolean("autoUpd", true)) { clearPending(); return; }
        if ((notice != null && notice.isShowing()) || (activity.betaUpdater != null && activity.betaUpdater.busy)) return;
        long at = activity.sp.getLong("betaAutoPendingAt", 0), now = System.currentTimeMillis();
        if (at <= 0 || now < at || now - at > 3_600_000L) { clearPending(); return; }
        boolean value = eligible();
        // pending.offer returns null when nothing should be shown. If that happened because the
        // activity was not eligible, offerPending is retried after 1.5 s as long as
        // open453.retry() allows it.
        BetaRelease release = pending.offer(activity.verCode(), 0, value);
        if (release == null) {
            if (!value && !activity.isDestroyed() && open453.retry()) {
                handler.removeCallbacks(quick); handler.postDelayed(quick, 1_500L);
            }
            return;
        }
        // A pending release that no longer matches the badge's available code is cleared.
        if (release.code != activity.badges().available()) { clearPending(); return; }
        boolean ready = UpdateAuto444.ready(activity, activity.sp, release.code);
        if (!open453.mayShow(activity.verCode(), release.code, ready, value)) return;
        // While its background download runs the notice waits; the finished download offers it again.
        if (UpdateAuto444.hold(activity, release, () -> handler.post(this::offerPending))) return;
        final PlainPopupCard card = UpdateAuto444.card(activity, release,
            activity.tr("Rabex Browser update available"));
        notice = card.builder.setPositiveButton(ready
                ? UpdateAuto444.yes(activity, release)
                : UpdOpen453.update(UpdateAuto444.hi()), (d, i) -> {
                    // Eligibility is re-evaluated at click time. Accepting while the activity is
                    // not eligible only records the acceptance.
                    final boolean visible = eligible() && activity.sp.getBoolean("autoUpd", true);
                    notice = null; pending.hidden(); open453.update(); UpdUi453r6.accepted(release.code);
                    if (visible) acceptNow(release);
                })
            .setNegativeButton(UpdOpen453.later(UpdateAuto444.hi()), (d, i) -> {
                // Later keeps this code's background notices quiet for a day (UpdatePlan444.SNOOZE_MS).
                UpdateAuto444.snooze(activity.sp, release.code);
                notice = null; pending.hidden(); handler.postDelayed(this::askNotif, 600);
            }).create();
        card.dialog = (AlertDialog) notice;
        try { EventLog.log(activity, "update",
            "Update available", release.name); } catch (Throwable ignored) {}
        // Cancelling with back or an outside tap hides the notice like Later but does not snooze
        // it.
        notice.setOnCancelListener(d -> { notice = null; pending.hidden(); handler.postDelayed(this::askNotif, 600); });
        // If show throws, the notice is cleared so the next offer can try again.
        try { notice.show(); pending.shown(release.code); open453.shown(release.code, ready);
            if (open453.notifyOnce(release.code)) UpdateAuto444.notify(activity, release, ready); activity.badges().offered(release.code); }
        catch (RuntimeException ignored) { notice = null; pending.hidden(); }
    }
    void acceptNow(BetaRelease found) {
        // When the release is not ready but a background download is running, the download is
        // paused and polled every 200 ms for up to 15 s. After that, accept runs whether or not
        // the download has stopped.
        if (!UpdateAuto444.ready(activity, activity.sp, found.code) && UpdateAuto444.RUNNING.get()) {
            BetaTransfer transfer = UpdateAuto444.active; if (transfer != null) transfer.pause();
            long until = SystemClock.elapsedRealtime() + 15_000L;
            handler.postDelayed(new Runnable() { public void run() {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (UpdateAuto444.RUNNING.get() && SystemClock.elapsedRealtime() < until) handler.postDelayed(this, 200L);
                else UpdateAuto444.accept(activity, found);
            }}, 200L);
        } else UpdateAuto444.accept(activity, found);
    }
    void askNotif() {
        try {
            // The permission prompt runs only on API 33 and above and only once, because
            // updNotifAsk453 is set before the card is shown.
            if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                || activity.sp.getBoolean("updNotifAsk453", false) || !eligible() || (notice != null && notice.isShowing())) return;
            activity.sp.edit().putBoolean("updNotifAsk453", true).apply();
            boolean h = UpdateAuto444.hi();
            PlainPopupCard card = new PlainPopupCard(activity, UpdOpen453.askTitle(h), activity.ab());
            card.row("info", UpdOpen453.askTitle(h), UpdOpen453.askLine(h));
            card.builder.setPositiveButton(UpdOpen453.allow(h), (d, i) -> { activity.sp.edit().putBoolean("notifAsked", true).apply();
                try { if (!activity.isDestroyed() && !activity.isFinishing()) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7753); } catch (Throwable ignored) {} })
                .setNegativeButton(UpdOpen453.notNow(h), null);
            card.show();
        } catch (Throwable ignored) {}
    }
}
