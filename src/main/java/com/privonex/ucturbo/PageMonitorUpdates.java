/*
 * Checks a beta-release metadata endpoint and either records or announces a build newer than the
 * installed one. maybeRun gates on enabled(), and unless the run is manual it also gates on the
 * cache policy and a minimum gap since the last successful fetch. fetch performs one GET with
 * fixed timeouts, no redirects and a 256 KiB body cap, then parses the JSON into a BetaRelease.
 * Outcomes are kept in SharedPreferences under LAST, RELEASE and NOTIFIED, and stored() reads
 * RELEASE back. The block that chooses between background handling and a notification is
 * serialized on LOCK.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Fetches beta release metadata at most once per policy window and notifies about newer builds. */
final class PageMonitorUpdates {
  /**
   * Floor for the automatic check interval, 21,000,000 ms (350 minutes); a policy asking for one
   * hour still waits 21,000,000 ms.
   */
  static final long MIN_GAP_MS = 21_000_000L;
  static final String LAST="pmon_upd_last",RELEASE="pmon_upd_release",NOTIFIED="pmon_upd_notified",
      TEST_ENDPOINT="";
  static final Object LOCK=new Object();

  /**
   * Both the build's channel policy and the "autoUpd" preference must allow updates; the
   * preference counts as on when it was never set.
   */
  static boolean enabled(SharedPreferences prefs){
    return UpdateChannelPolicy.publicBeta()&&prefs.getBoolean("autoUpd",true);
  }

  /** Returns an empty string, or a short reason ("HTTP nnn" or an exception class name) on failure. */
  static String maybeRun(Context ctx, SharedPreferences prefs, boolean manual){
    if(!enabled(prefs))return"";
    // A LAST of 0 means no fetch has been recorded yet, so the gap test below never skips that
    // case.
    long now=System.currentTimeMillis(), last=prefs.getLong(LAST,0);
    boolean tested=testRoute();
    if(!manual&&!tested){
      CacheMonitor.Policy policy=CacheMonitor.policy(ctx);
      if(!policy.allowUpdateCheck())return"";
      long interval=Math.max(MIN_GAP_MS,policy.minUpdateCheckIntervalMs());
      // Skips only when the gap is positive and short; e.g. last=1,000,000 and now=10,000,000
      // gives 9,000,000 < 21,000,000, so it returns. A clock set back before last lets the check
      // run.
      if(last>0&&now>=last&&now-last<interval)return"";
    }
    try{
      BetaRelease rel=fetch(prefs);
      // Recorded only when fetch returns without throwing, including a 404 null, so a failed fetch
      // leaves LAST unchanged and the next run tries again.
      prefs.edit().putLong(LAST,now).apply();
      int installed=installed(ctx);
      // When there is no release, or it is not newer than the installed build, any stored RELEASE
      // is removed.
      if(rel!=null&&rel.code>installed){
        synchronized(LOCK){
          // When UpdateAuto444.background accepts the release, it is stored but no notification is
          // posted here. NOTIFIED is copied only if "updReadyNotified" already holds this code.
          if(UpdateAuto444.background(ctx,prefs,rel)){
            android.content.SharedPreferences.Editor ed=prefs.edit().putString(RELEASE,rel.json().toString());
            if(prefs.getInt("updReadyNotified",0)==rel.code)ed.putInt(NOTIFIED,rel.code);
            ed.apply();
            return"";
          }
          // A snoozed or already-notified code returns without writing RELEASE.
          if(rel.code==UpdateAuto444.snoozed(prefs)||rel.code==prefs.getInt(NOTIFIED,0))return"";
          prefs.edit().putString(RELEASE,rel.json().toString()).apply();
          PageMonitorNotify.updateAvailable(ctx,rel,Fix453r9.mark(prefs,NOTIFIED,rel.code));
        }
      } else prefs.edit().remove(RELEASE).apply();
    }catch(Exception e){
      String m=e.getMessage();
      // Messages of the form "HTTP" plus three digits from fetch pass through unchanged; anything
      // else, such as IOException("too large"), reports its simple class name, "IOException".
      return m!=null&&m.matches("HTTP [0-9]{3}")?m:e.getClass().getSimpleName();
    }
    return "";
  }
  /**
   * If the package lookup fails, Integer.MAX_VALUE is returned, so no release counts as newer.
   */
  static int installed(Context ctx){
    try{
      return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionCode;
    }catch(Exception e){ return Integer.MAX_VALUE; }
  }
  static boolean testRoute(){
    return false;
  }
  static String endpoint(SharedPreferences prefs){
    return testRoute()?TEST_ENDPOINT:BetaRelease.endpoint();
  }
  static BetaRelease fetch(SharedPreferences prefs)throws Exception{
    // Repeats the channel test because fetch can be called without going through maybeRun.
    if(!UpdateChannelPolicy.publicBeta())throw new IOException("Updates are off in this build");
    OkHttpClient c=new OkHttpClient.Builder()
        .connectTimeout(15,TimeUnit.SECONDS).readTimeout(20,TimeUnit.SECONDS)
        .callTimeout(30,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
        .build();
    Request q=new Request.Builder().url(endpoint(prefs)).header("User-Agent","RabexBrowser-UpdateCheck/1").build();
    try(Response r=c.newCall(q).execute()){
      // A 404 means no release is published; maybeRun treats this as nothing newer.
      if(r.code()==404)return null;
      // Any other non-200 status fails with "HTTP nnn", the form maybeRun passes through.
      if(r.code()!=200||r.body()==null)throw new IOException("HTTP "+r.code());
      java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();
      try(InputStream in=r.body().byteStream()){
        byte[] b=new byte[8192];
        for(int n;(n=in.read(b))!=-1;){
          // Size is checked before each write; e.g. 258,000 bytes already buffered plus an
          // 8,192-byte read gives 266,192 > 262,144, which throws.
          if(bo.size()+n>256*1024)throw new IOException("too large");
          bo.write(b,0,n);
        }
      }
      // The body is decoded as UTF-8; malformed JSON throws and reaches maybeRun's catch.
      return new BetaRelease(new JSONObject(bo.toString("UTF-8")));
    }
  }
  static BetaRelease stored(SharedPreferences prefs){
    // A missing RELEASE key yields an unparsable string, and any parse failure returns null.
    try{ return new BetaRelease(new JSONObject(prefs.getString(RELEASE,""))); }
    catch(Exception e){ return null; }
  }
}
