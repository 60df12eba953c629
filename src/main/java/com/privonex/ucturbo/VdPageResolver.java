/*
 * Polls the current tab's WebView until the requested page has loaded, then runs a media-scanning
 * script in it and reports the parsed items, or a user-facing failure, through a Result callback.
 * start() queues the first check(), and each check reschedules itself every 500 ms through next()
 * while the resolve state is LOADING or SCANNING. Each check tests the activity and tab context,
 * enforces the state's deadline and updates the countdown. It then waits for a finished page whose
 * URL still matches the target before starting a token-guarded scan. The script depends on the
 * target: generic pages, Instagram stories and highlights, or other Instagram pages.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;
import android.webkit.WebView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each resolver is tied to one tab and the WebView that tab held at construction; if the tab later
 * gets a different WebView, context() fails and the run is canceled.
 */
final class VdPageResolver {
/**
 * ready receives the tab, WebView, permission epoch, page URL and user agent captured when the
 * scan started, so the receiver can check they still match.
 */
interface Result {
void ready(List<DetectedMedia.Item> items, MainActivity.Tab tab,
WebView web, long permissionEpoch, String pageUrl, String userAgent);
void unavailable(String message);
}

final MainActivity activity;
final MainActivity.Tab tab;
final WebView web;
/**
 * Built from the requested URL; VdPageTarget throws IllegalArgumentException for unsupported URLs,
 * so construction fails for them.
 */
final VdPageTarget target;
final BooleanSupplier attached;
final Result result;
final VdResolveState state = new VdResolveState();
/**
 * Returned by state.begin and passed back on every navigation, scan-start and result call of this
 * run.
 */
final long token;
/**
 * One shared Runnable instance, so removeCallbacks(poll) removes exactly what post and postDelayed
 * queued.
 */
final Runnable poll = this::check;
/**
 * Counts scans whose output parsed; it chooses between the "did not finish" and "no supported
 * media" timeout messages and the countdown variant.
 */
int completedScans;
/**
 * Starts at -1 so the first check always pushes a countdown value.
 */
int lastSeconds = -1;
/**
 * Last validated Instagram report state, used in the Instagram timeout message.
 */
String readiness = "absent";
String diag = "";

VdPageResolver(MainActivity activity, MainActivity.Tab tab, String pageUrl,
BooleanSupplier attached, Result result) {
this.activity = activity;
this.tab = tab;
this.web = tab.wv;
this.target = new VdPageTarget(pageUrl);
this.attached = attached;
this.result = result;
this.token = state.begin(pageUrl, now());
}

static long now() { return SystemClock.elapsedRealtime(); }

/**
 * Every condition must hold. If any fails (activity closing, lock or motion pause, private mode,
 * incognito tab, tab closed or not current, WebView replaced, host detached), check() cancels the
 * run.
 */
boolean context() {
return !activity.isDestroyed() && !activity.isFinishing()
&& !activity.lockShowing && !activity.motionPaused
&& !activity.privateWorldActive && !tab.incognito
&& activity.tabs.contains(tab) && !activity.tabs.isEmpty()
&& activity.tab() == tab && tab.wv == web && web != null
&& attached.getAsBoolean();
}

void start() { activity.ui.post(poll); }

/**
 * The script callback re-checks active() and context() itself, so a result that arrives after
 * cancel is still screened.
 */
void cancel() {
state.cancel();
activity.ui.removeCallbacks(poll);
}

/**
 * Terminal stages ignore later calls, so at most one unavailable message is delivered; it is
 * dropped silently if the context no longer holds.
 */
void unavailable(String message) {
if (state.stage == VdResolveState.Stage.CANCELED
|| state.stage == VdResolveState.Stage.READY
|| state.stage == VdResolveState.Stage.UNAVAILABLE) return;
state.stage = VdResolveState.Stage.UNAVAILABLE;
state.scanning = false;
activity.ui.removeCallbacks(poll);
if (context()) result.unavailable(message);
}

/**
 * Removing before reposting keeps at most one pending poll; nothing is rescheduled once the stage
 * leaves LOADING or SCANNING.
 */
void next() {
activity.ui.removeCallbacks(poll);
if (state.stage == VdResolveState.Stage.LOADING
|| state.stage == VdResolveState.Stage.SCANNING)
activity.ui.postDelayed(poll, 500);
}

boolean active() {
return state.stage == VdResolveState.Stage.LOADING
|| state.stage == VdResolveState.Stage.SCANNING;
}

void check() {
if (!active())
return;
if (!context()) {
cancel();
return;
}
// The message depends on progress. With no completed scan, the page "did not finish". A generic
// page with scans "exposed no media". An Instagram target reports through igTimeout with the last
// readiness.
if (now() >= state.deadline) {
unavailable(completedScans > 0
? (target.instagramCode.isEmpty()
? UiText.t("Source page exposed no supported media within 30 seconds. Nothing downloaded.")
: Vd450.igTimeout(readiness))
: UiText.t("Source page did not finish within 30 seconds. Nothing downloaded."));
return;
}
// Rounds the remaining time up to whole seconds, minimum 1: 1500 ms left gives (1500+999)/1000 =
// 2, and 1 ms left gives 1, so the countdown never shows 0 before the deadline.
int seconds = (int) Math.max(1, (state.deadline - now() + 999) / 1000);
if (seconds != lastSeconds) {
lastSeconds = seconds;
// The status is only pushed while this resolver is the paste UI's in-place resolver and a status
// sink is set.
if (activity.vdPaste().inPlace == this && activity.vdPaste().inPlaceStatus != null)
activity.vdPaste().inPlaceStatus.accept(Vd450.countdown(completedScans > 0, seconds));
}
// Re-applied on every poll so page scripts cannot start playback without a user gesture while the
// page is scanned.
web.getSettings().setMediaPlaybackRequiresUserGesture(true);
String source = tab.url;
// A finished page at another URL (other than about:blank) is treated as a redirect or sign-in wall
// and ends the run; an unfinished page may still reach the target, so polling continues.
if (!target.matches(source)) {
if (tab.pageCompleted && !"about:blank".equals(source))
unavailable(UiText.t("The source opened another page or requires sign-in. No download created."));
else
next();
return;
}
// A URL can differ in text yet still match, for example an Instagram URL with another query, so
// the state is told about the new page first.
if (!source.equals(state.page))
state.navigation(token, source);
if (!tab.pageCompleted) {
next();
return;
}
// The epoch, URL and user agent are captured before the asynchronous script, so the callback can
// detect changes and ready() reports the values the scan ran under.
long permissionEpoch = tab.permissionEpoch;
String sourceUserAgent = web.getSettings().getUserAgentString();
// next() is queued before the script runs so polling keeps enforcing the deadline while the scan
// is pending; a false return just waits for the next poll.
boolean scanStarted = state.beginScan(token, now(), true, true, true);
next();
if (!scanStarted)
return;
// Generic pages: collect media elements and links; Instagram stories/highlights: scan embedded JSON;
// other Instagram pages: use the shared report script.
String js = target.instagramCode.isEmpty()
? "(function(){\n"
+ "var out=[],seen=new Set(),max=80,budget=0;\n"
+ "function good(s){try{var u=new URL(s,document.baseURI);"
+ "return /^(https?:)$/.test(u.protocol)&&!u.username&&!u.password?u.href:''}catch(e){return ''}}\n"
+ "function add(item,s,mime,label,kind,w,h,loaded){s=good(s);"
+ "if(!s||s.length>8192||seen.has(s)||item.options.length>=40||"
+ "budget+s.length+200>240000)return;budget+=s.length+200;seen.add(s);"
+ "item.options.push({url:s,mime:(mime||'').slice(0,100),label:(label||'').slice(0,80),"
+ "kind:kind,width:w||0,height:h||0,loaded:!!loaded})}\n"
+ "Array.prototype.slice.call(document.querySelectorAll('video,audio'),0,200).forEach(function(e,index){"
+ "if(out.length>=max)return;var kind=e.tagName.toLowerCase(),item={title:(e.getAttribute('aria-label')||"
+ "e.title||((document.title||'Media')+' - '+kind+' '+(index+1))).slice(0,160),"
+ "poster:(e.poster||'').slice(0,4096),options:[]},loaded=e.currentSrc||'';"
+ "add(item,loaded,e.getAttribute('type'),'Currently loaded source',kind,"
+ "e.videoWidth,e.videoHeight,e.readyState>=1);"
+ "if(e.src&&e.src!==loaded)add(item,e.src,e.getAttribute('type'),"
+ "e.getAttribute('label'),kind,0,0,false);"
+ "e.querySelectorAll('source').forEach(function(s){add(item,s.src,s.type,"
+ "s.getAttribute('label')||s.getAttribute('data-quality'),kind,0,0,false)});"
+ "if(item.options.length)out.push(item)});\n"
+ "Array.prototype.slice.call(document.querySelectorAll('source,a'),0,1000)"
+ ".forEach(function(e){if(out.length>=max)return;var s=e.src||e.href||'';"
+ "if(!/\\.(mp4|webm|m4v|mov|mp3|m3u8|mpd|mkv|m4a|ogg|aac|wav)([?#]|$)/i.test(s))return;"
+ "var item={title:e.title||e.getAttribute('aria-label')||"
+ "(e.textContent||'').trim().slice(0,160)||'Media link',poster:'',options:[]};"
+ "add(item,s,e.getAttribute('type'),e.getAttribute('label'),'link',0,0,false);"
+ "if(item.options.length)out.push(item)});\n"
+ "return JSON.stringify(out)\n})()\n"
: target.instagramCode.indexOf(':') > 0
? "(function(){\n"
+ "var m=location.pathname.match(/^\\/stories\\/highlights\\/([0-9]{5,30})\\/?$/),hl=!!m,id=m?m[1]:'';if(!m){m=location.pathname.match(/^\\/stories\\/[A-Za-z0-9._]{1,30}\\/([0-9]{5,30})\\/?$/);id=m?m[1]:''}\n"
+ "var out=[],seen=new Set(),nodes=0,budget=0,bytes=0,limited=false,invalid=false,matched=0;\n"
+ "if(!m||!/(^|\\.)instagram\\.com$/i.test(location.hostname))return JSON.stringify({items:[],state:'page'});\n"
+ "function safe(s,photo){if(typeof s!=='string'||s.length>8192)return '';try{var u=new URL(s);return u.protocol==='https:'&&!u.username&&!u.password&&(photo?/\\.(jpe?g|png|webp|heic|avif)$/i:/\\.mp4$/i).test(u.pathname)&&/(^|\\.)(cdninstagram\\.com|fbcdn\\.net)$/i.test(u.hostname)?u.href:''}catch(e){return ''}}\n"
+ "function media(v){var photo=!(Array.isArray(v.video_versions)&&v.video_versions.length),versions=photo?(v.image_versions2&&v.image_versions2.candidates):v.video_versions;if(!Array.isArray(versions))return;var item={title:('Instagram '+(hl?'highlight ':'story ')+id+' #'+(out.length+1)).slice(0,160),poster:'',options:[]};for(var q of versions.slice(0,40)){if(seen.size>=40)break;var u=safe(q&&q.url,photo);if(!u||seen.has(u)||budget+u.length+200>240000)continue;budget+=u.length+200;seen.add(u);item.options.push({url:u,mime:photo?'':'video/mp4',label:photo?'Story photo candidate; dimensions/format unverified':'Exposed story source; quality unverified',kind:photo?'image':'video',loaded:false});}if(item.options.length)out.push(item);}\n"
+ "function has(v){return Array.isArray(v.video_versions)||(v.image_versions2&&Array.isArray(v.image_versions2.candidates))}\n"
+ "function walk(v,depth,inside){if(!v||typeof v!=='object'||depth>32||++nodes>80000||out.length>=40)return;if(!Array.isArray(v)){var pid=String(v.pk||v.id||'').split('_')[0],here=inside||(hl&&String(v.id||'')==='highlight:'+id);if(has(v)&&(here||(!hl&&pid===id))){matched++;media(v);return}if(hl&&here){}inside=here}for(var k of Object.keys(v)){walk(v[k],depth+1,inside);if(nodes>80000||out.length>=40)break;}}\n"
+ "for(var s of Array.from(document.querySelectorAll('script[type=\"application/json\"]')).slice(0,120)){var t=s.textContent||'';bytes+=t.length;if(bytes>4000000){limited=true;break}if(t.length>2000000){limited=true;continue}if(t.indexOf(id)<0)continue;try{walk(JSON.parse(t),0,false)}catch(e){invalid=true}}\n"
+ "return JSON.stringify({items:out,state:out.length?'ready':(limited||nodes>80000)?'limit':matched?'unsupported':invalid?'parse':'absent'});\n"
+ "})()\n"
: VdInstagramUi.REPORT;
// The generic script keeps http(s) URLs without credentials, up to 80 items and 40 options each,
// within a 240000-character budget counting 200 extra per URL. The story script accepts only https
// mp4 or image URLs on Instagram CDN hosts and returns {items, state}.
try {
web.evaluateJavascript(js, raw -> {
if (!active())
return;
if (!context()) {
cancel();
return;
}
// If the permission epoch or URL changed while the script ran, the result is discarded and the
// stage returns to LOADING, so a later poll rescans the new page.
if (permissionEpoch != tab.permissionEpoch || !source.equals(tab.url)) {
state.scanning = false;
state.stage = VdResolveState.Stage.LOADING;
next();
return;
}
try {
// raw is the JSON encoding of the script's return value; because each script returns a
// JSON.stringify string, decoding it once yields the inner JSON text.
if (raw == null || raw.length() > 650000)
throw new JSONException("Source result exceeded supported limit");
Object value = new JSONTokener(raw).nextValue();
if (!(value instanceof String))
throw new JSONException("No media response");
String body = (String) value;
// Instagram reports are unwrapped. An unknown state becomes "parse", and diag keeps only lowercase
// letters, digits, spaces and commas.
if (!target.instagramCode.isEmpty()) {
JSONObject report = new JSONObject((String) value);
String nextState = report.optString("state", "");
readiness = nextState.matches("ready|limit|unsupported|parse|absent|page")
? nextState : "parse";
diag = report.optString("diag", "")
.replaceAll("[^a-z0-9 ,]", "");
body = report.getJSONArray("items").toString();
}
List<DetectedMedia.Item> items = DetectedMedia.parse(body);
completedScans++;
// If the state declines the result, polling simply continues and a later poll may rescan.
if (!state.result(token, source, tab.url, items.size(), now(),
true, true, true)) {
next();
return;
}
// The pending poll is removed before ready() so no further check runs for this resolver.
activity.ui.removeCallbacks(poll);
result.ready(items, tab, web, permissionEpoch, source, sourceUserAgent);
} catch (Exception e) {
unavailable(UiText.t("Media could not be read within supported limits. Nothing downloaded."));
}
});
} catch (RuntimeException e) {
// Only the synchronous call is covered here; failures inside the callback are handled by its own
// catch.
unavailable(UiText.t("Source renderer unavailable. Nothing downloaded."));
}
}
}
