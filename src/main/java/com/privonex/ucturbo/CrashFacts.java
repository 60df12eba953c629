/*
 * Builds small JSON crash records and keeps them as an array under crashFacts in the "uct"
 * preferences. The records cover uncaught Java exceptions, WebView renderer exits and the latest
 * process exit reason. Each one starts from base, which adds device, app and WebView versions, and
 * store merges it through CrashRecordPolicy.retain. prune drops old records and stale crash flags,
 * and latestSummary turns the newest record into readable text. Apart from base, every recording
 * and reading method swallows any Throwable.
 */
package com.privonex.ucturbo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrashFacts{
/**
 * Time is kept in whole minutes since the epoch, so 125000 ms gives 2. The version code uses the
 * long form on API 28 and up. WebView details are added only on API 26 and up when a package is
 * reported. This throws if the app's own package info can't be read, and every caller catches
 * that.
 */
static JSONObject base(Context c,String kind)throws Exception{JSONObject j=new JSONObject();j.put("kind",kind);j.put("minute",System.currentTimeMillis()/60000);j.put("android",Build.VERSION.RELEASE);j.put("api",Build.VERSION.SDK_INT);j.put("model",Build.MODEL);PackageInfo p=c.getPackageManager().getPackageInfo(c.getPackageName(),0);j.put("app",p.versionName);j.put("code",Build.VERSION.SDK_INT>=28?p.getLongVersionCode():p.versionCode);if(Build.VERSION.SDK_INT>=26){PackageInfo w=WebView.getCurrentWebViewPackage();if(w!=null){j.put("webview_package",w.packageName);j.put("webview_version",w.versionName);}}return j;}
/**
 * Synchronized with prune, so that one read-modify-write of the list can't interleave with
 * another. An empty result removes the key instead of storing "[]". commit writes synchronously,
 * unlike apply.
 */
static synchronized void store(Context c,JSONObject j){try{SharedPreferences p=c.getSharedPreferences("uct",0);JSONArray next=CrashRecordPolicy.retain(p.getString("crashFacts","[]"),j,System.currentTimeMillis());SharedPreferences.Editor e=next.length()==0?p.edit().remove("crashFacts"):p.edit().putString("crashFacts",next.toString());e.commit();}catch(Throwable ignored){}}
/**
 * Calls retain with no new record, only to drop old entries. The crash flags are cleared together
 * once crashAt is no longer fresh. crashExitMinute is removed when it is not positive, when it is
 * above Long.MAX_VALUE/60000 (its millisecond value would overflow), or when it is stale.
 */
static synchronized void prune(Context c){try{SharedPreferences p=c.getSharedPreferences("uct",0);long now=System.currentTimeMillis();JSONArray next=CrashRecordPolicy.retain(p.getString("crashFacts","[]"),null,now);SharedPreferences.Editor e=p.edit();if(next.length()==0)e.remove("crashFacts");else e.putString("crashFacts",next.toString());if(!CrashRecordPolicy.fresh(p.getLong("crashAt",0),now))e.remove("crashlog").remove("crashAt").remove("crashLoop").remove("crashCount").remove("loopSafe");long exitMinute=p.getLong("crashExitMinute",0);if(exitMinute<=0||exitMinute>Long.MAX_VALUE/60000L||!CrashRecordPolicy.fresh(exitMinute*60000L,now))e.remove("crashExitMinute");e.commit();}catch(Throwable ignored){}}
/**
 * A thread name outside 1–64 letters, digits, underscores or hyphens becomes "other". The loop
 * walks at most 4 throwables down the cause chain, and the identity set stops it at a cycle. Each
 * class is recorded, but only frames from this app, WebView, AndroidX or Chromium are kept, 12 at
 * most across the whole chain.
 */
static void java(Context c,Throwable exception,Thread thread){try{JSONObject j=base(c,"java_exception");String thread_name=thread==null?"unknown":thread.getName();j.put("thread",thread_name.matches("[A-Za-z0-9_-]{1,64}")?thread_name:"other");JSONArray classes=new JSONArray(),frames=new JSONArray();Set<Throwable> seen=Collections.newSetFromMap(new IdentityHashMap<>());Throwable t=exception;for(int depth=0;t!=null&&depth<4&&seen.add(t);depth++,t=t.getCause()){classes.put(t.getClass().getName());for(StackTraceElement frame:t.getStackTrace()){String className=frame.getClassName();if(!className.startsWith("com.privonex.ucturbo.")&&!className.startsWith("android.webkit.")&&!className.startsWith("androidx.")&&!className.startsWith("org.chromium."))continue;if(frames.length()<12)frames.put(className+"."+frame.getMethodName()+":"+frame.getLineNumber());}}j.put("exception_classes",classes);j.put("frames",frames);store(c,j);}catch(Throwable ignored){}}
static void renderer(Context c,RenderProcessGoneDetail d){try{JSONObject j=base(c,"renderer_exit");j.put("did_crash",d.didCrash());j.put("priority",d.rendererPriorityAtExit());store(c,j);}catch(Throwable ignored){}}
/**
 * Reads the last array element. Each section appears only if its key is present. An empty list or
 * any parse error yields "".
 */
static String latestSummary(Context c){try{JSONArray array=new JSONArray(c.getSharedPreferences("uct",0).getString("crashFacts","[]"));if(array.length()==0)return"";JSONObject j=array.getJSONObject(array.length()-1);StringBuilder b=new StringBuilder();b.append("Last close: ").append(j.optString("kind","unknown"));JSONArray classes=j.optJSONArray("exception_classes");if(classes!=null&&classes.length()>0){b.append("\nExceptions:");for(int i=0;i<classes.length();i++)b.append("\n  ").append(classes.optString(i));}JSONArray frames=j.optJSONArray("frames");if(frames!=null&&frames.length()>0){b.append("\nFrames:");for(int i=0;i<frames.length();i++)b.append("\n  ").append(frames.optString(i));}if(j.has("reason"))b.append("\nExit reason: ").append(exitReason(j.optInt("reason")));if(j.has("did_crash"))b.append("\nRenderer crashed: ").append(j.optBoolean("did_crash"));b.append("\nApp ").append(j.optString("app")).append(" (").append(j.optLong("code")).append("), Android ").append(j.optString("android")).append(", WebView ").append(j.optString("webview_version"));return b.toString();}catch(Throwable ignored){return"";}}
/**
 * Unknown reason codes come back as "code " followed by the number.
 */
static String exitReason(int code){switch(code){case ApplicationExitInfo.REASON_ANR:return"ANR";case ApplicationExitInfo.REASON_CRASH:return"java crash";case ApplicationExitInfo.REASON_CRASH_NATIVE:return"native crash";case ApplicationExitInfo.REASON_DEPENDENCY_DIED:return"dependency died";case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:return"resource use";case ApplicationExitInfo.REASON_EXIT_SELF:return"self exit";case ApplicationExitInfo.REASON_FREEZER:return"freezer";case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:return"init failure";case ApplicationExitInfo.REASON_LOW_MEMORY:return"low memory";case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:return"package state";case ApplicationExitInfo.REASON_PACKAGE_UPDATED:return"package updated";case ApplicationExitInfo.REASON_PERMISSION_CHANGE:return"permission change";case ApplicationExitInfo.REASON_SIGNALED:return"signaled";case ApplicationExitInfo.REASON_USER_REQUESTED:return"user requested";case ApplicationExitInfo.REASON_USER_STOPPED:return"user stopped";default:return"code "+code;}}
/**
 * Needs API 30 and reads only the most recent exit. An exit whose minute is not later than the
 * stored crashExitMinute is skipped, so repeated calls don't duplicate it, and two exits in the
 * same minute count as one. minute is overwritten with the exit's own minute.
 */
static void exits(Context c){if(Build.VERSION.SDK_INT<30)return;try{ActivityManager am=(ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);List<ApplicationExitInfo> exits=am.getHistoricalProcessExitReasons(c.getPackageName(),0,1);if(exits.isEmpty())return;ApplicationExitInfo exit=exits.get(0);long minute=exit.getTimestamp()/60000;SharedPreferences p=c.getSharedPreferences("uct",0);if(minute<=p.getLong("crashExitMinute",0))return;p.edit().putLong("crashExitMinute",minute).apply();JSONObject j=base(c,"process_exit");j.put("minute",minute);j.put("reason",exit.getReason());j.put("importance",exit.getImportance());store(c,j);}catch(Throwable ignored){}}
}
