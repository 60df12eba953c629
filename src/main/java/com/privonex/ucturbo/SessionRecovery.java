/*
 * Detects at process start whether the previous browser session ended without a clean exit and, if
 * so, offers to restore, choose, discard or set aside the saved normal tabs. Snapshots go as JSON
 * to an AtomicFile through a writer that also supplies a fallback copy, and queue and write feed
 * it only after offer has run and while no prompt is pending. The constructor records start times
 * in shared preferences once per process, offer weighs them against crash markers and Android exit
 * records, and show drives the dialogs that end in restore, discard or snooze. Tabs returned by
 * Sess451.extra are set aside and readded around restore and discard.
 */
package com.privonex.ucturbo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SessionRecovery {
/**
 * Static, so they span the whole process: processStarted makes the start bookkeeping run once even
 * when the activity is recreated, and assessed lets offer tell the first launch from a later one
 * in the same process.
 */
static boolean assessed,processStarted,previousClean;
/**
 * The window from previousStart up to, but not including, currentStart decides which crash markers
 * and exit records belong to the previous process; with previousStart 100 and currentStart 900, a
 * marker at 500 counts but one at 950 does not.
 */
static long previousStart,currentStart;
final Runnable checkpoint;
final AtomicFile file;SessionWriter443 snapshotWriter;
/**
 * firstQueued443 holds the uptime of the first checkpoint request in a burst and is reset to 0
 * when the checkpoint runs; lastWrite is the wall-clock time of the last successful snapshot
 * write.
 */
long firstQueued443,lastWrite;
/**
 * MAX_BYTES (2 MiB) caps every snapshot or held copy read or written here; MAX_STATE caps one
 * tab's serialized back history.
 */
static final int MAX_BYTES=2_097_152,MAX_STATE=196_608;
/**
 * pending means a recovery prompt is outstanding and blocks checkpoints; ready stays false until
 * offer runs; resolving marks a rebuild of the tab list during restore or discard.
 */
final MainActivity activity;JSONObject saved;boolean pending,ready,resolving;
/**
 * The checkpoint does nothing until offer sets ready, so tabs rebuilt during startup cannot
 * overwrite the snapshot still being assessed.
 */
SessionRecovery(MainActivity value){activity=value;checkpoint=()->{firstQueued443=0;if(ready&&!value.isFinishing())value.persistTabs();};file=new AtomicFile(new File(value.getFilesDir(),"normal-session-v2.json"));snapshotWriter=new SessionWriter443(value,file);
// The old start time and clean flag are read before being replaced by the new start and a false
// clean flag, which only cleanExit sets back to true; commit stores this synchronously before
// startup goes on.
synchronized(SessionRecovery.class){if(!processStarted){Sess451.capture(value.sp);previousStart=value.sp.getLong("p08Start",0);previousClean=value.sp.getBoolean("p08Clean",false);currentStart=System.currentTimeMillis();value.sp.edit().putLong("p08Start",currentStart).putBoolean("p08Clean",false).commit();processStarted=true;}}}

/**
 * Falls back to the writer's last good copy only when the main file yields no parsed snapshot.
 */
JSONObject read(){JSONObject snapshot=SessionSnapshot443.parse(readBytes(),MAX_BYTES);return snapshot==null&&snapshotWriter!=null?SessionSnapshot443.parse(snapshotWriter.readGood(),MAX_BYTES):snapshot;}

/**
 * Returns true only when a prompt was scheduled, after a blank placeholder tab was added; a call
 * while tabs are being rebuilt just sets ready.
 */
boolean offer(boolean explicit){if(resolving){ready=true;return false;}
// Without a readable snapshot, a version-2 state is rebuilt from the tabs, index and workspace in
// preferences, with time 0 so the prompt later shows the time as unavailable.
saved=read();if(saved==null){try{JSONArray normal=new JSONArray(Fix440fApp.tabsRead(activity));saved=new JSONObject().put("version",2).put("tabs",normal).put("cur",activity.sp.getInt("curTab",0)).put("workspace",activity.sp.getString("ws2Active","")).put("time",0);}catch(Exception ignored){}}
// justAssessed is read before assessed changes, so it is true only when an earlier activity in
// this process already ran offer.
boolean justAssessed=assessed;if(continueNormal(explicit,justAssessed)){assessed=true;pending=false;ready=true;return false;}
String content=contentIdentity(saved);
// A Java crash marker counts only when it is positive and lies inside the previous process's
// window.
long javaMarker=activity.sp.getLong("p08JavaAt",0);boolean markedJava=javaMarker>=previousStart&&javaMarker<currentStart&&javaMarker>0;int exitReason=priorExitReason();
if(Exit448.quiet(this,explicit,justAssessed,markedJava,exitReason))return false;boolean unexpected=markedJava||!SessionContinuityPolicy.benignExit(exitReason);
// The policy weighs the explicit request, prior assessment, the previous start and clean flag, a
// leftover pending flag, whether the snapshot is resolved, its count of normal tabs, and whether
// its content identity equals the one stored by snooze.
pending=SessionRecoveryPolicy.offer(explicit,assessed,previousStart,previousClean,activity.sp.getBoolean("p08Pending",false),saved!=null&&saved.optBoolean("resolved",false),saved==null?0:SessionRecoveryPolicy.normal(saved.optJSONArray("tabs")).length(),content!=null&&content.equals(activity.sp.getString("p08SnoozeId","")),unexpected);
// With no prompt needed, a snapshot resolved by an earlier restore or discard is copied back into
// preferences on a fresh, non-explicit launch, so preferences match the file.
assessed=true;if(explicit)activity.sp.edit().putBoolean("p08Pending",false).commit();ready=true;if(!pending){if(saved!=null&&saved.optBoolean("resolved",false)&&!explicit&&!justAssessed)Fix440fApp.tabsPut(activity,activity.sp.edit(),saved.optJSONArray("tabs").toString()).putInt("curTab",saved.optInt("cur")).putString("ws2Active",saved.optString("workspace","")).putBoolean("p08Pending",false).commit();return false;}
// A null selection runs the same selection used by Restore all, so the prompt shows the tabs and
// index a full restore would open; on failure saved stays as read.
try{JSONObject selected=SessionRecoveryPolicy.select(saved.optJSONArray("tabs"),saved.optInt("cur"),null);saved.put("tabs",selected.getJSONArray("tabs")).put("cur",selected.getInt("cur"));}catch(Exception ignored){}
// The pending flag is committed before the UI changes, so it survives a crash while the prompt is
// open; show runs 2.4 seconds later on the UI handler.
activity.sp.edit().putBoolean("p08Pending",true).commit();activity.tabs.add(new MainActivity.Tab());activity.cur=0;activity.showTab(0);activity.ui.postDelayed(this::show,2400);return true;}
/**
 * Scans at most 16 recent exit records and returns the reason of the first one for this package's
 * main process inside the window, or -1 when none matches or the query fails; below API 30
 * Sess451.legacyReason supplies it.
 */
int priorExitReason(){if(Build.VERSION.SDK_INT<30)return Sess451.legacyReason();try{ActivityManager manager=(ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);for(ApplicationExitInfo info:manager.getHistoricalProcessExitReasons(activity.getPackageName(),0,16))if(activity.getPackageName().equals(info.getProcessName())&&info.getTimestamp()>=previousStart&&info.getTimestamp()<currentStart)return info.getReason();}catch(Throwable ignored){}return -1;}
/**
 * Lets startup skip the prompt when the policy accepts the previous exit and the snapshot exactly
 * matches what preferences already hold; any mismatch or exception returns false and leaves the
 * decision to the policy in offer.
 */
boolean continueNormal(boolean explicit,boolean justAssessed){try{long javaMarker=activity.sp.getLong("p08JavaAt",0);boolean markedJava=javaMarker>=previousStart&&javaMarker<currentStart&&javaMarker>0;if(saved==null||saved.optBoolean("resolved",false)||!SessionContinuityPolicy.canContinue(explicit,justAssessed,markedJava,priorExitReason(),true,true))return false;
// The current list must be non-empty, both lists must already be normalized and equal as JSON
// text, and index and workspace must match before the raw file is re-read under the size cap.
JSONArray current=new JSONArray(Fix440fApp.tabsRead(activity)),preserved=saved.getJSONArray("tabs");if(current.length()==0||current.length()!=SessionRecoveryPolicy.normal(current).length()||preserved.length()!=SessionRecoveryPolicy.normal(preserved).length()||!current.toString().equals(preserved.toString())||activity.sp.getInt("curTab",0)!=saved.optInt("cur")||!activity.sp.getString("ws2Active","").equals(saved.optString("workspace","")))return false;byte[] first;try(InputStream input=file.openRead()){ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[4096];for(int count;(count=input.read(buffer))!=-1;){if(output.size()+count>MAX_BYTES)return false;output.write(buffer,0,count);}first=output.toByteArray();}
// The raw bytes must reparse to the same JSON as saved, which fails when saved was rebuilt from
// preferences; a copy named by their SHA-256 is then kept in no-backup storage, reusing any file
// already under that name.
if(!new JSONObject(new String(first,"UTF-8")).toString().equals(saved.toString()))return false;MessageDigest digest=MessageDigest.getInstance("SHA-256");StringBuilder name=new StringBuilder();for(byte value:digest.digest(first))name.append(String.format(Locale.ROOT,"%02x",value&255));AtomicFile held=new AtomicFile(new File(activity.getNoBackupFilesDir(),"normal-session-held-"+name+".json"));if(!held.getBaseFile().exists()){FileOutputStream output=null;try{output=held.startWrite();output.write(first);held.finishWrite(output);}catch(Exception ignored){if(output!=null)held.failWrite(output);return false;}}
// The held copy is read back and must match the file byte for byte before continuation is
// accepted.
byte[] second;try(InputStream input=held.openRead()){ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[4096];for(int count;(count=input.read(buffer))!=-1;){if(output.size()+count>MAX_BYTES)return false;output.write(buffer,0,count);}second=output.toByteArray();}
if(!Arrays.equals(first,second))return false;
Core450.pruneHeld(activity,"normal-session-held-"+name+".json");
// Returns the commit result, so a failed preference write sends offer down its normal path.
return activity.sp.edit().putBoolean("p08Pending",false).commit();}catch(Exception ignored){return false;}}
/**
 * Each call replaces the posted checkpoint, while firstQueued443 keeps the start of the burst so
 * SessionSnapshot443.delay can take both times into account.
 */
void queue(){if(!ready||pending||activity.privateWorldActive)return;long now=SystemClock.uptimeMillis();if(firstQueued443<=0)firstQueued443=now;activity.ui.removeCallbacks(checkpoint);activity.ui.postDelayed(checkpoint,SessionSnapshot443.delay(now,firstQueued443));}
/**
 * Returns null for a missing or unreadable file, or as soon as the total would pass MAX_BYTES, so
 * no partial data is parsed.
 */
byte[] readBytes(){try(InputStream input=file.openRead()){ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[4096];for(int count;(count=input.read(buffer))!=-1;){if(output.size()+count>MAX_BYTES)return null;output.write(buffer,0,count);}return output.toByteArray();}catch(Exception ignored){return null;}}
/**
 * Lowercase hex SHA-256 of 64 characters; each byte is masked to 0–255 so it formats as two
 * digits.
 */
static String sha256(byte[] value){try{MessageDigest digest=MessageDigest.getInstance("SHA-256");StringBuilder result=new StringBuilder();for(byte item:digest.digest(value))result.append(String.format(Locale.ROOT,"%02x",item&255));return result.toString();}catch(Exception ignored){return null;}}
String identity(){byte[] bytes=readBytes();return bytes==null?null:sha256(bytes);}
/**
 * Depends only on the tabs JSON and the index, so the same tabs written at different times hash
 * alike; for tabs [] and cur 0 the hashed text is "[]|0".
 */
static String contentIdentity(JSONObject state){if(state==null)return null;JSONArray tabs=state.optJSONArray("tabs");if(tabs==null)return null;return sha256((tabs.toString()+"|"+state.optInt("cur")).getBytes(StandardCharsets.UTF_8));}
/**
 * Writes expected under a name built from identity unless that file exists, then confirms the
 * stored bytes equal expected, so an existing file with other content under that name gives false.
 */
boolean archiveHeld(String identity,byte[] expected){
 try{
  AtomicFile held=new AtomicFile(new File(activity.getNoBackupFilesDir(),
   "normal-session-held-"+identity+".json"));
  if(!held.getBaseFile().exists()){
   FileOutputStream output=null;
   try{
    output=held.startWrite();
    output.write(expected);
    held.finishWrite(output);
   }catch(Exception ignored){
    if(output!=null)held.failWrite(output);
    return false;
   }
  }
  byte[] actual;
  try(InputStream input=held.openRead()){
   ByteArrayOutputStream output=new ByteArrayOutputStream();
   byte[] buffer=new byte[4096];
   for(int count;(count=input.read(buffer))!=-1;){
    if(output.size()+count>MAX_BYTES)return false;
    output.write(buffer,0,count);
   }
   actual=output.toByteArray();
  }
  return Arrays.equals(expected,actual);
 }catch(Exception ignored){return false;}}
/**
 * Runs when the prompt is dismissed: the tabs become a saved workspace session and the prompt is
 * muted for this content; each failure path leaves pending and p08Pending unchanged.
 */
void snooze(){
 try{
  // Without the bytes from Sess451.bytesFor no identity is computed, and the first failure branch
  // is taken.
  byte[] held=Sess451.bytesFor(readBytes(),saved);
  String identity=held==null?null:contentIdentity(saved);
  JSONObject state=saved;
  JSONArray chosen=state==null?null:SessionRecoveryPolicy.select(
   state.getJSONArray("tabs"),state.optInt("cur"),null).getJSONArray("tabs");
  // Only url, title, pin and group are copied, so scroll offsets and back history stay out of the
  // workspace.
  JSONArray copy=new JSONArray();
  if(chosen!=null)for(int index=0;index<chosen.length();index++){
   JSONObject item=chosen.optJSONObject(index);
   if(item!=null)copy.put(new JSONObject().put("url",item.optString("url"))
    .put("title",item.optString("title"))
    .put("pin",item.optBoolean("pin"))
    .put("group",item.optString("group","")));
  }
  // A missing snapshot, identity or tab, or SessionStore.save returning 0, is treated as failure.
  if(identity==null||state==null||copy.length()==0||SessionStore.save(activity.sp,
   "Recovered "+DateFormat.format("MMM d, h:mm a",System.currentTimeMillis()),
   copy,0)==0){
   RabexToast.show(activity,"Recovery kept. Reopen Rabex Browser to choose later.",Toast.LENGTH_LONG);
   settleCrash();
   return;
  }
  // Once the workspace is saved, the held copy must verify before the snooze id is stored;
  // otherwise the prompt stays armed.
  if(!archiveHeld(identity,held)){
   MainActivity.shortToast437(activity,"Recovery saved in Workspaces",
    "Recovery kept in Workspaces as a saved session. Reopen Rabex Browser to choose later.");
   settleCrash();
   return;
  }
  // The stored content identity lets offer recognise this content later, and clearing p08Pending
  // drops the outstanding prompt.
  if(!activity.sp.edit()
   .putString("p08SnoozeId",identity)
   .putBoolean("p08Pending",false)
   .commit()){
   MainActivity.shortToast437(activity,"Recovery saved in Workspaces",
    "Recovery kept in Workspaces as a saved session. Reopen Rabex Browser to choose later.");
   settleCrash();
   return;
  }
  pending=false;
  activity.persistTabs();
  MainActivity.shortToast437(activity,"Recovery saved in Workspaces",
   "Recovery kept in Workspaces as a saved session. This saved recovery won't ask again; a new unexpected stop will.");
  settleCrash();
 }catch(Exception ignored){
  RabexToast.show(activity,"Recovery kept. Reopen Rabex Browser to choose later.",Toast.LENGTH_LONG);
  settleCrash();
 }
}
/**
 * Tabs are persisted before the clean flag that the next process reads as previousClean.
 */
void cleanExit(){activity.persistTabs();activity.sp.edit().putBoolean("p08Clean",true).commit();}
/**
 * Unlike offer, both checks here use only the lower bound previousStart; reason codes 3, 4, 5 and
 * 10 get the messages shown, and any other code is reported by number.
 */
String reason(){long javaMarker=activity.sp.getLong("p08JavaAt",0);if(javaMarker>=previousStart&&javaMarker>0)return"Java crash recorded";if(Build.VERSION.SDK_INT>=30)try{ActivityManager manager=(ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);for(ApplicationExitInfo info:manager.getHistoricalProcessExitReasons(activity.getPackageName(),0,16))if(activity.getPackageName().equals(info.getProcessName())&&info.getTimestamp()>=previousStart)switch(info.getReason()){case 3:return"Android reported low memory";case 4:case 5:return"Android reported an app crash";case 10:return"Android reported a user-requested process stop";default:return"Android reported process stop (reason "+info.getReason()+")";}}catch(Throwable ignored){}return"unexpected stop / reason unavailable";}
/**
 * Does nothing once resolved, while finishing or in safe mode, and reloads the snapshot if saved
 * was cleared.
 */
void show(){if(!pending||activity.isFinishing()||activity.sp.getBoolean("safeMode",false))return;if(saved==null)saved=read();if(saved==null){RabexToast.show(activity,"Recovery snapshot unavailable. Existing saved tabs are kept.",Toast.LENGTH_LONG);return;}
JSONArray tabs=saved.optJSONArray("tabs");PlainPopupCard card=new PlainPopupCard(activity,"Restore previous session?",activity.ab());card.row("tabsq","Saved normal session",Fix453r5.stopped(reason())+"\n\n"+tabs.length()+UiText.t(Fix453r5.tabsSaved(tabs.length()))+(saved.optLong("time")>0?HindiTime443.hi()?HindiTime443.format(saved.optLong("time")):DateFormat.format(UiText.t("h:mm a"),saved.optLong("time")):UiText.t("time unavailable"))+UiText.t("\nWorkspace: ")+(saved.optString("workspace","").isEmpty()?UiText.t("None"):saved.optString("workspace"))+UiText.t("\n\nPrivate tabs are never restored here. Back history and scroll position come back when the phone supports it; otherwise the saved page reloads."));
// Discard asks again and its Cancel reopens this prompt; dismissing without a button snoozes
// instead of discarding.
card.builder.setPositiveButton(UiText.t("Restore all"),(dialog,which)->restore(null)).setNeutralButton(UiText.t("Choose tabs"),(dialog,which)->choose()).setNegativeButton(UiText.t("Discard session"),(dialog,which)->{PlainPopupCard second=new PlainPopupCard(activity,"Discard saved session?",activity.ab());second.row("info","Saved tabs will not open","This cannot be undone.");second.builder.setPositiveButton(UiText.t("Discard"),(ignored,action)->discard()).setNegativeButton(UiText.t("Cancel"),(ignored,action)->show());second.show();}).setOnCancelListener(dialog->snooze());card.show();}

/**
 * Crash.showIfAny runs 700 ms later and only while the activity is neither finishing nor
 * destroyed.
 */
void settleCrash(){activity.ui.postDelayed(()->{if(!activity.isFinishing()&&!activity.isDestroyed())Crash.showIfAny(activity);},700);}
/**
 * Each tab starts checked unless its entry is missing or marked incognito.
 */
void choose(){JSONArray tabs=saved.optJSONArray("tabs");String[] labels=new String[tabs.length()];boolean[] selected=new boolean[tabs.length()];for(int index=0;index<tabs.length();index++){JSONObject item=tabs.optJSONObject(index);labels[index]=item==null?"Unavailable tab":item.optString("title","New tab")+"\n"+item.optString("url","");selected[index]=item!=null&&!item.optBoolean("incognito",false);}
// Restore selected with nothing checked shows a toast and reopens the list; Cancel or back returns
// to the main prompt.
activity.ab().setTitle(UiText.t("Choose tabs to restore")).setMultiChoiceItems(UiText.t(labels),selected,(dialog,which,checked)->selected[which]=checked).setPositiveButton(UiText.t("Restore selected"),(dialog,which)->{boolean any=false;for(boolean item:selected)any|=item;if(any)restore(selected);else{RabexToast.show(activity,"Select at least one tab",Toast.LENGTH_SHORT);choose();}}).setNegativeButton(UiText.t("Cancel"),(dialog,which)->show()).setOnCancelListener(dialog->show()).show();}
/**
 * Every storage step throws on failure, so pending stays true and the later steps are skipped.
 */
void restore(boolean[] selected){try{JSONObject selectedState=SessionRecoveryPolicy.select(saved.getJSONArray("tabs"),saved.optInt("cur"),selected);JSONArray chosen=selectedState.getJSONArray("tabs");int currentTab=selectedState.getInt("cur");
if(!writeSnapshot(chosen,currentTab,true))throw new IOException();if(!Fix440fApp.tabsPut(activity,activity.sp.edit(),chosen.toString()).putInt("curTab",currentTab).putString("ws2Active",saved.optString("workspace","")).putBoolean("p08Pending",false).remove("p08SnoozeId").commit())throw new IOException();pending=false;resolving=true;
// resolving stays true while restoreTabs rebuilds the list, so an offer reached from it only sets
// ready; the set-aside tabs are readded after it.
activity.shownTab=null;List<MainActivity.Tab> incognito=Sess451.extra(activity);activity.tabs.clear();activity.restoreTabs();Sess451.readd(activity,incognito);resolving=false;activity.persistTabs();
 settleCrash();
} catch (Exception ignored) {resolving=false;RabexToast.show(activity,"Restore did not finish. Saved selection is kept for next launch.",Toast.LENGTH_LONG);}}
/**
 * The empty resolved snapshot is written first; if preferences then fail, the in-memory tabs are
 * left unchanged.
 */
void discard(){if(!writeSnapshot(new JSONArray(),0,true))return;if(!Fix440fApp.tabsPut(activity,activity.sp.edit(),"[]").putInt("curTab",0).putBoolean("p08Pending",false).remove("p08SnoozeId").remove("ws2Active").commit()){RabexToast.show(activity,"Discard was saved but could not finish. Reopen Rabex Browser.",Toast.LENGTH_LONG);return;}
// saved is cleared only after the write, because writeSnapshot reads its workspace for resolved
// snapshots that still hold tabs.
pending=false;saved=null;activity.shownTab=null;List<MainActivity.Tab> incognito=Sess451.extra(activity);activity.tabs.clear();resolving=true;activity.restoreTabs();Sess451.readd(activity,incognito);resolving=false;activity.persistTabs();
 settleCrash();}

/**
 * A tab without a WebView keeps the offsets it was restored with.
 */
void enrich(JSONObject item,MainActivity.Tab tab){
if(tab.incognito||tab.localDocument||activity.privateWorldActive)return;
try{
item.put("sx",tab.wv==null?tab.restoreX:tab.wv.getScrollX())
.put("sy",tab.wv==null?tab.restoreY:tab.wv.getScrollY())
.put("iconOrigin",SiteIcons.origin(item.optString("url")));
String history=Zero450Priv.nav(activity,tab,MAX_STATE);
if(history!=null)item.put("nav",history);
}catch(Throwable ignored){}}
/**
 * Negative offsets are clamped to 0, and scrolling is restored only when an offset is positive.
 */
void hydrate(JSONObject item,MainActivity.Tab tab){
if(item.optBoolean("incognito",false)||item.optBoolean("localDocument",false))return;
tab.restoreX=Math.max(0,item.optInt("sx"));tab.restoreY=Math.max(0,item.optInt("sy"));
tab.restoreScroll=tab.restoreX>0||tab.restoreY>0;
String encoded=item.optString("nav","");
// Oversized or unreadable saved history is skipped; the tab then opens with scroll position only.
if(encoded.isEmpty()||encoded.length()>MAX_STATE*2)return;
// The Parcel is recycled in finally, including on the early return for oversized data.
Parcel sandbox=Parcel.obtain();
try{byte[] raw=Base64.decode(encoded,Base64.NO_WRAP);
// The check is repeated because MAX_STATE*2 characters is looser than MAX_STATE bytes: 262,144
// Base64 characters already decode to exactly 196,608 bytes.
if(raw.length>MAX_STATE)return;sandbox.unmarshall(raw,0,raw.length);sandbox.setDataPosition(0);
tab.state=sandbox.readBundle(activity.getClassLoader());
}catch(Throwable ignored){tab.state=null;}finally{sandbox.recycle();}}

static void bound(JSONArray tabs){SessionRecoveryPolicy.bound(tabs,1_048_576);}
/**
 * An ordinary checkpoint, skipped until offer has run, while a prompt is pending and in private
 * mode; it is written unresolved.
 */
void write(JSONArray allTabs,int currentTab){if(pending||!ready||activity.privateWorldActive)return;writeSnapshot(allTabs,currentTab,false);}
boolean writeSnapshot(JSONArray tabs,int currentTab,boolean clean){
 try{
  // Persist only ordinary sessions.
  JSONArray snapshot=SessionSnapshot443.normalOnly(tabs);
  JSONObject root=new JSONObject().put("version",2).put("resolved",clean)
   .put("time",System.currentTimeMillis()).put("cur",currentTab)
   .put("workspace",clean?(snapshot.length()==0?"":saved.optString("workspace","")):activity.sp.getString("ws2Active",""))
   .put("tabs",snapshot);
  byte[] bytes=root.toString().getBytes("UTF-8");
  // Over the cap, back history is removed from every tab and the size checked again, so the
  // remaining tab data alone must fit.
  if(bytes.length>MAX_BYTES){
   for(int index=0;index<snapshot.length();index++)snapshot.getJSONObject(index).remove("nav");
   bytes=root.toString().getBytes("UTF-8");
  }
  if(bytes.length>MAX_BYTES)throw new IOException("snapshot too large");
  // The writer's flag is set for resolved writes and whenever the activity is off screen or
  // finishing.
  if(!snapshotWriter.write(bytes,clean||!activity.onScreen437||activity.isFinishing()))throw new IOException("snapshot write failed");
  lastWrite=System.currentTimeMillis();
  return true;
 }catch(Exception ignored){
  // The false result makes restore and discard stop before touching preferences.
  RabexToast.show(activity,"Session checkpoint failed. Previous recovery copy kept.",Toast.LENGTH_SHORT);
  return false;
 }}
}
