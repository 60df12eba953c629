/*
 * Runs filter-list updates in the background and decides whether they are scheduled. ensure reads
 * the saved switches and either cancels both jobs or enqueues a daily periodic job plus an
 * optional one-off catch-up; WorkManager later calls doWork for either job. updateNow runs the
 * same update pass on a daemon thread and hands the Outcome back through a Handler. Both paths
 * call AdvancedShield.listsChanged only when at least one list changed.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The background job that keeps the filter lists fresh. Runs once a day,
 * never on low battery, and only on an unmetered network when Wi-Fi only
 * is set.
 */
public final class FilterListWorker extends Worker {

  static final String PERIODIC = "abl_daily";
  static final String CATCHUP = "abl_catchup";

  public FilterListWorker(Context c, WorkerParameters p) { super(c, p); }

  @Override
  public Result doWork() {
    Context app = getApplicationContext();
    SharedPreferences p450 = FilterLists.sp(app);
    // Returns success even when disabled or after a failure, so WorkManager never retries; the
    // next periodic run is the only follow-up.
    if (!p450.getBoolean("advAdblock", true) || !FilterLists.auto(p450)) return Result.success();
    try {
      if (FilterLists.update(app, false).updated > 0) AdvancedShield.listsChanged(app);
    } catch (Throwable ignored) {}
    return Result.success();
  }

  /** Schedule or cancel to match the saved preferences. */
  static void ensure(Context c, boolean update) {
    Context app = c.getApplicationContext();
    SharedPreferences p450 = FilterLists.sp(app);
    try {
      WorkManager wm = WorkManager.getInstance(app);
      wm.cancelUniqueWork("abl_weekly"); // the weekly job is no longer used
      // Any one of the three switches being off cancels both jobs, so call this again after
      // changing any of them.
      if (!FilterLists.auto(p450) || !p450.getBoolean("advAdblock", true)
          || !p450.getBoolean("adblock", true)) {
        wm.cancelUniqueWork(PERIODIC);
        wm.cancelUniqueWork(CATCHUP);
        return;
      }
      Constraints cn = new Constraints.Builder()
          .setRequiredNetworkType(FilterLists.wifiOnly(p450)
              ? NetworkType.UNMETERED : NetworkType.CONNECTED)
          .setRequiresBatteryNotLow(true)
          .build();
      // The one-day initial delay keeps a freshly enqueued periodic job from firing at once; the
      // catch-up below covers stale lists instead.
      PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
              FilterListWorker.class, 1, TimeUnit.DAYS)
          .setConstraints(cn)
          .setInitialDelay(1, TimeUnit.DAYS)
          .build();
      wm.enqueueUniquePeriodicWork(PERIODIC,
          update ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP, req);
      // Catch-up: a one-off update soon when the last successful pull is over a day old
      // and no check ran in the last three hours.
      long last = p450.getLong("abl_last_ok", 0);
      long lastCheck = p450.getLong("abl_last_check", 0);
      long now = System.currentTimeMillis();
      // Example: last success 30 h ago and last check 4 h ago gives 30 > 24 and 4 > 3, so a
      // catch-up runs after 20 s. A never-set last success (0) always counts as stale.
      if (now - last > 24L * 3600_000L && now - lastCheck > 3L * 3600_000L) {
        OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(FilterListWorker.class)
            .setConstraints(cn).setInitialDelay(20, TimeUnit.SECONDS).build();
        // KEEP means a catch-up that is already pending is not replaced or postponed.
        wm.enqueueUniqueWork(CATCHUP, ExistingWorkPolicy.KEEP, once);
      }
    } catch (Throwable t) {
      // Record why scheduling failed.
      p450.edit().putString("abl_schedule_error", t.getClass().getSimpleName()).apply();
    }
  }

  /** Run one update pass on a background thread, reporting the outcome through the handler. */
  static void updateNow(Context c, Handler ui, Consumer<FilterLists.Outcome> done) {
    Context app = c.getApplicationContext();
    Thread t = new Thread(() -> {
      FilterLists.Outcome out;
      try {
        out = FilterLists.update(app, true);
        if (out.updated > 0) AdvancedShield.listsChanged(app);
      } catch (Throwable th) {
        out = new FilterLists.Outcome();
        out.failed = 1;
        // String.valueOf turns a null message into the text "null" rather than throwing inside the
        // error path.
        out.detail.append(String.valueOf(th.getMessage()));
      }
      // The update runs even without a handler or callback; only the report is skipped.
      if (ui != null && done != null) {
        // A fresh final local is needed because out is assigned on two paths and cannot be
        // captured by the lambda.
        FilterLists.Outcome fin = out;
        ui.post(() -> done.accept(fin));
      }
    }, "filter-lists-update");
    // Daemon, so an unfinished update never keeps the process alive.
    t.setDaemon(true);
    t.start();
  }
}
