/*
 * WorkManager job that checks every stored page monitor in turn, then makes one update-metadata
 * request. Page checks start from a saved cursor, so a run cut short resumes at the next unchecked
 * page. Page fetches share a 300 s budget, and the update check starts only before 325 s. Progress
 * and outcome go to the "uct" preferences under pmon_run_* keys. The retry decision and backoff
 * come from PageMonitorRunPolicy.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** Refreshes at most one bounded batch for all page monitors plus one beta-update metadata request. */
public final class PageMonitorWorker extends Worker {
  /**
   * Process-wide guard so two runs of this worker never overlap in the same process.
   */
  static final ReentrantLock FLIGHT=new ReentrantLock();

  public PageMonitorWorker(Context context,WorkerParameters params){ super(context,params); }

  @Override public Result doWork(){
    // tryLock does not wait, so an overlapping run asks to be retried. It returns before the try
    // block, so the finally unlock only runs when the lock is held.
    if(!FLIGHT.tryLock())return Result.retry();
    Context app=getApplicationContext(); UiText.use(app);
    SharedPreferences prefs=app.getSharedPreferences("uct",Context.MODE_PRIVATE);
    // Elapsed realtime measures the budget and ignores wall-clock changes; wall time is used only
    // for the stored timestamps.
    long budgetStart=SystemClock.elapsedRealtime(), wallStart=System.currentTimeMillis();
    // "Running" is stored before any work, so readers see the run in progress even if the process
    // dies.
    prefs.edit().putLong("pmon_run_started",wallStart)
        .putString("pmon_run_state","Running").apply();
    int failures=0,checked=0; boolean retryable=false,partial=false; String firstReason="";
    try{
      List<PageMonitorStore.Entry> entries=PageMonitorStore.load(prefs);
      // With no entries, n is 0, the loop never runs and the modulo below is never evaluated.
      int n=entries.size(); int start=PageMonitorRunPolicy.cursor(prefs.getInt("pmon_cursor",0),n);
      for(int i=0;i<n;i++){
        // Page checks share a 300 s budget per run.
        if(isStopped()||SystemClock.elapsedRealtime()-budgetStart>=300_000L){
          partial=true;
          firstReason=isStopped()?"Stopped by Android; remaining pages deferred"
              :"Time budget reached; remaining pages deferred";
          break;
        }
        // Wraps around the list; with n=5 and start=3 the order is 3, 4, 0, 1, 2.
        int idx=(start+i)%n; PageMonitorStore.Entry e=entries.get(idx);
        // Each fetch gets at most 40 s and never more than the budget left; after 280 s elapsed,
        // left is 20,000 ms.
        long left=Math.min(40_000L,300_000L
            -(SystemClock.elapsedRealtime()-budgetStart));
        PageMonitorFetch.Result r=PageMonitorFetch.get(e.url,left);
        // A stop during a slow fetch discards its result. The page is neither counted nor advanced
        // past, so it comes first next run.
        if(isStopped()){
          partial=true; firstReason="Stopped by Android; remaining pages deferred"; break;
        }
        // The entry is reloaded before notifying, so a monitor deleted or given a new URL during
        // the fetch produces no notification.
        if(PageMonitorStore.apply(prefs,e.id,e.url,r,System.currentTimeMillis())){
          PageMonitorStore.Entry fresh=find(prefs,e.id);
          if(fresh!=null&&fresh.url.equals(e.url))PageMonitorNotify.pageChanged(app,fresh);
        }
        // The cursor is saved after every page so a killed run resumes at the next one; idx=4 with
        // n=5 stores 0.
        checked++; prefs.edit().putInt("pmon_cursor",(idx+1)%n).apply();
        if(!r.ok){
          // One transient error is enough to make the run retryable; only the first error text is
          // kept as the reason.
          failures++; retryable|=PageMonitorRunPolicy.transientError(r.error);
          if(firstReason.isEmpty())firstReason=r.error;
        }
      }
      // The update check only runs while the whole run is still under 325 s.
      if(!isStopped()
          &&SystemClock.elapsedRealtime()-budgetStart<325_000L){
        // The "force_update" input makes maybeRun skip its policy and interval gate.
        boolean manual=getInputData().getBoolean("force_update",false);
        String u=PageMonitorUpdates.maybeRun(app,prefs,manual);
        if(!u.isEmpty()){
          failures++; retryable|=PageMonitorRunPolicy.transientError(u);
          if(firstReason.isEmpty())firstReason="Update check: "+u;
        }
      } else {
        partial=true;
        if(firstReason.isEmpty())firstReason="Update check deferred by run limit";
      }
      // Asks for a retry when any error was transient or pages were deferred, subject to the
      // attempt count.
      boolean retry=PageMonitorRunPolicy.retry(retryable||partial,getRunAttemptCount());
      // Precedence is Stopped, then Partial, then errors, then Completed.
      String state=isStopped()?"Stopped":partial?"Partial"
          :failures>0?"Completed with errors":"Completed";
      long done=System.currentTimeMillis();
      // pmon_retry_at is 0 when no retry is requested. The failure fields below change only when
      // something failed, so earlier failure details otherwise stay.
      android.content.SharedPreferences.Editor ed=prefs.edit()
          .putLong("pmon_run_finished",done).putString("pmon_run_state",state)
          .putString("pmon_run_reason",firstReason).putInt("pmon_run_checked",checked)
          .putLong("pmon_retry_at",retry?done
              +PageMonitorRunPolicy.backoffMs(getRunAttemptCount()):0L);
      if(failures>0)ed.putLong("pmon_run_failed",done)
          .putString("pmon_run_failure",failures+" failure(s): "+firstReason);
      ed.apply();
      return retry?Result.retry():Result.success();
    }catch(Exception e){
      // Any unexpected exception marks the run Failed under its class name and is always treated
      // as retryable.
      long done=System.currentTimeMillis(); String b=e.getClass().getSimpleName();
      boolean retry=PageMonitorRunPolicy.retry(true,getRunAttemptCount());
      prefs.edit().putLong("pmon_run_finished",done).putLong("pmon_run_failed",done)
          .putString("pmon_run_state","Failed").putString("pmon_run_reason",b)
          .putString("pmon_run_failure",b).putLong("pmon_retry_at",
              retry?done+PageMonitorRunPolicy.backoffMs(getRunAttemptCount()):0L).apply();
      return retry?Result.retry():Result.success();
    }finally{ FLIGHT.unlock(); }
  }

  /**
   * Reloads the store from preferences and searches by id; returns null once the monitor is gone.
   */
  static PageMonitorStore.Entry find(SharedPreferences prefs,String id){
    for(PageMonitorStore.Entry e:PageMonitorStore.load(prefs))if(e.id.equals(id))return e;
    return null;
  }
}
