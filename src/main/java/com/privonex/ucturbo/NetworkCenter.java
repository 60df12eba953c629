/*
 * Times page loads in ordinary foreground tabs, records connectivity changes, and, when the saved
 * mode flag is on and recent loads were slow, makes pages use less data. start stamps a tab's
 * navigation with a time and a fresh epoch number. finish turns that stamp into a load duration in
 * the shared NetworkEvidence, then reads navigation timing from the page asynchronously; failed
 * drops the stamp. sample compares the current network snapshot with the recorded one and clears
 * every pending stamp when it changes. resume registers a default-network callback that pause
 * removes, and apply and show both read the same evidence.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;

final class NetworkCenter{
static final String MODE="netAdaptive",IMAGES="netAdaptiveImages";
final MainActivity activity;final NetworkEvidence evidence=new NetworkEvidence();
/**
 * Keyed by identity, so each Tab object has its own entry; values are now() readings taken at
 * start.
 */
final IdentityHashMap<MainActivity.Tab,Long> started=new IdentityHashMap<>();
/**
 * Each start stores a new sequence number here, so the asynchronous timing callback in finish can
 * tell when a newer navigation has replaced the one it measured; origin makes now() count from
 * construction.
 */
final IdentityHashMap<MainActivity.Tab,Integer> epochs=new IdentityHashMap<>();final long origin=SystemClock.elapsedRealtime();
/**
 * networkGeneration rises whenever the active Network object differs from previousNetwork, so
 * reconnecting over the same transport still changes the snapshot text.
 */
ConnectivityManager cm;ConnectivityManager.NetworkCallback callback;Network previousNetwork;int networkGeneration,sequence;
NetworkCenter(MainActivity owner){activity=owner;cm=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);}
/**
 * normal adds per-tab exclusions (incognito, local document) to the global visibility checks.
 */
long now(){return SystemClock.elapsedRealtime()-origin;}boolean normal(MainActivity.Tab t){return visible()&&t!=null&&!t.incognito&&!t.localDocument&&!activity.privateWorldActive&&!activity.lockShowing;}
/**
 * The tabs.isEmpty check runs before activity.tab() is dereferenced.
 */
boolean visible(){return!activity.motionPaused&&!activity.lockShowing&&!activity.privateWorldActive&&!activity.tabs.isEmpty()&&!activity.tab().incognito;}
/**
 * The transport is chosen in the order Wi-Fi, cellular, Ethernet, then Other, and VPN presence can
 * replace that label; any exception yields fallback text instead of propagating.
 */
String snapshot(){try{Network active=cm==null?null:cm.getActiveNetwork();NetworkCapabilities caps=active==null?null:cm.getNetworkCapabilities(active);if(caps==null)return UiText.t("No active network");String kind=caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?"Wi-Fi":caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?"Mobile":caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)?"Ethernet":"Other";if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))kind=Net450.vpnType(activity,kind);return Net450.snap(kind,caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),Net447.metered(activity));}catch(Exception e){return UiText.t("Network status unavailable");}}
/**
 * The comparison with evidence.network must come before evidence.network(next, ...) stores the new
 * text, or a change would never be seen. On a change, pending stamps are dropped so a load that
 * spans two networks is not counted.
 */
void sample(){if(!visible())return;try{Network active=cm==null?null:cm.getActiveNetwork();if(!Objects.equals(active,previousNetwork)){networkGeneration++;previousNetwork=active;}String next=snapshot()+" | observed connection #"+networkGeneration;if(!next.equals(evidence.network)){started.clear();epochs.clear();if(activity.dataUsageCenter!=null)activity.dataUsageCenter.transition();}evidence.network(next,now());}catch(Exception e){evidence.network("Network status unavailable",now());}}
/**
 * Callback methods run off the UI thread, so update posts to the UI handler and rechecks
 * visibility there. If registration throws, callback stays null so the next resume retries.
 */
void resume(){sample();if(callback==null&&cm!=null){callback=new ConnectivityManager.NetworkCallback(){@Override public void onAvailable(Network n){update();}@Override public void onCapabilitiesChanged(Network n,NetworkCapabilities c){update();}@Override public void onLost(Network n){update();}void update(){activity.ui.post(()->{if(visible())sample();});}};try{cm.registerDefaultNetworkCallback(callback);}catch(Exception e){callback=null;}}}
/**
 * Resetting slow state means adaptation after a resume needs fresh slow loads.
 */
void pause(){evidence.slow=false;evidence.fastRuns=evidence.slowRuns=0;evidence.lastSample=-1;if(callback!=null&&cm!=null)try{cm.unregisterNetworkCallback(callback);}catch(Exception ignored){}callback=null;started.clear();epochs.clear();}
/**
 * Only http(s) URLs in normal tabs are timed, and other navigations clear any stale stamp. Both
 * maps are cleared wholesale at 200 entries to bound their size.
 */
void start(MainActivity.Tab t,WebView v,String url){if(!normal(t)||url==null||!(url.startsWith("https://")||url.startsWith("http://"))){started.remove(t);epochs.remove(t);return;}sample();if(started.size()>=200||epochs.size()>=200){started.clear();epochs.clear();}started.put(t,now());epochs.put(t,++sequence);}
/**
 * The start time is removed but the epoch is kept for the callback's check. Timing is reset to -1
 * first, so a stale or failed script leaves the values Unavailable. The script returns a JSON
 * string, which the callback receives JSON-encoded. Wrapping it in brackets and reading element 0
 * unquotes it, and a second parse reads the numbers: "\"[12,30,850]\"" gives DNS 12, connect 30,
 * load 850. An empty return makes the second parse throw, which leaves -1.
 */
void finish(MainActivity.Tab t,WebView v,String url){sample();Long begin=started.remove(t);Integer epoch=epochs.get(t);if(!normal(t)||begin==null||epoch==null||!activity.tabs.contains(t)||t.wv!=v)return;evidence.loaded(now()-begin,now());evidence.timing(-1,-1,-1);final int captured=epoch;try{v.evaluateJavascript("(function(){try{var n=performance.getEntriesByType('navigation')[0];if(!n)return '';return JSON.stringify([n.domainLookupEnd-n.domainLookupStart,n.connectEnd-n.connectStart,n.loadEventEnd]);}catch(e){return '';}})()",result->{if(!normal(t)||!activity.tabs.contains(t)||t.wv!=v||!epochs.containsKey(t)||epochs.get(t)!=captured||url==null||!url.equals(t.url))return;try{JSONArray a=new JSONArray("["+result+"]");a=new JSONArray(a.optString(0,""));evidence.timing(a.optDouble(0,-1),a.optDouble(1,-1),a.optDouble(2,-1));}catch(Exception fail){evidence.timing(-1,-1,-1);}});}catch(Exception e){evidence.timing(-1,-1,-1);}}
/**
 * Removing the stamp keeps a later finish for the same tab from counting a load.
 */
void failed(MainActivity.Tab t,int code){started.remove(t);epochs.remove(t);if(normal(t))evidence.failure(code);}
/**
 * Both the saved preference and a recent slow verdict are required.
 */
boolean active(){return activity.sp.getBoolean(MODE,false)&&evidence.adaptive(now());}
/**
 * A site rule with noAutoplay or a Data Saver "auto" choice exempts a host from the autoplay
 * script. A window flag keeps reinjection from wrapping play twice. The script rejects video play
 * more than 1500 ms after the last input, strips autoplay, sets preload to none, and rescans on
 * DOM changes. Images are blocked only when IMAGES is set and no site "images" rule or "img"
 * choice exists. Preload-hint removal runs whenever conserve mode is active.
 */
void apply(MainActivity.Tab t,WebView v,String url){if(!normal(t)||v==null||!active())return;WebSettings s=v.getSettings();if(activity.sites.optJSONObject(activity.hostOf(url))==null||!activity.sites.optJSONObject(activity.hostOf(url)).has("noAutoplay")){if(!DataSaver.hasSiteChoice(activity,DataSaver.host(url),"auto")){s.setMediaPlaybackRequiresUserGesture(true);v.evaluateJavascript("(function(){if(window.__rbxNoAuto)return;window.__rbxNoAuto=1;var last=0;function g(){last=Date.now()}['touchstart','pointerdown','mousedown','keydown','click'].forEach(function(e){addEventListener(e,g,true)});var P=HTMLMediaElement.prototype.play;HTMLMediaElement.prototype.play=function(){if(this.tagName==='VIDEO'&&Date.now()-last>1500){try{this.pause()}catch(e){}return Promise.reject(new DOMException('Autoplay blocked by Rabex Browser data saver','NotAllowedError'))}return P.apply(this,arguments)};function fix(v){if(v.tagName!=='VIDEO')return;if(v.autoplay)v.autoplay=false;v.removeAttribute('autoplay');if(v.preload!=='none'&&!v.dataset.rbxP){v.dataset.rbxP=1;v.preload='none'}if(!v.paused&&Date.now()-last>1500){try{v.pause()}catch(e){}}}function scan(){document.querySelectorAll('video').forEach(fix)}scan();new MutationObserver(scan).observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['autoplay']});document.addEventListener('play',function(e){fix(e.target)},true);})()",null);}}if(activity.sp.getBoolean(IMAGES,false)&&(activity.sites.optJSONObject(activity.hostOf(url))==null||!activity.sites.optJSONObject(activity.hostOf(url)).has("images"))&&!DataSaver.hasSiteChoice(activity,DataSaver.host(url),"img")){s.setLoadsImagesAutomatically(false);s.setBlockNetworkImage(true);}v.evaluateJavascript("(function(){document.querySelectorAll('link[rel=prefetch],link[rel=preload],link[rel=preconnect],link[rel=dns-prefetch]').forEach(function(n){n.remove()});document.querySelectorAll('video,audio').forEach(function(n){n.preload='none'});})()",null);}
/**
 * The show runnable samples again and rebuilds the whole text on each call. The popup buttons
 * write MODE and rerun it so the dialog refreshes, and the tool rows dismiss the dialog before
 * opening another screen.
 */
void show(){if(!visible()){RabexToast.show(activity,"Network Center is available in normal browsing only",Toast.LENGTH_SHORT);return;}sample();LinearLayout v=activity.mbody();Dialog d=activity.mpage("Network Center",v);TextView out=activity.tv("",13,activity.cText());v.addView(out);Runnable show=()->{sample();StringBuilder s=new StringBuilder(snapshot()).append("\n\nNormal-session page callbacks: ").append(evidence.loads).append("\nLast page load: ").append(evidence.lastPage<0?"Unavailable":evidence.lastPage+" ms").append("\nMain-frame failures: ").append(evidence.failures).append("\nLatest failure: ").append(evidence.lastFailure).append("\nObserved status transitions: ").append(evidence.transitions).append("\n\nPage load timing:\nDNS: ").append(metric(evidence.dns)).append("\nConnection incl. TLS: ").append(metric(evidence.connect)).append("\nLoad event: ").append(metric(evidence.page)).append("\nZero/unavailable/reused timings are not treated as measured latency. Page scripts can modify these values; not used for adaptation.\n\nLast explicit speed test: ");s.append(evidence.lastProbe<0?"None this session":String.format(Locale.US,"%.1f Mbps, %d bytes, HTTP response %d ms, %ds ago",evidence.probeMbps,evidence.probeBytes,evidence.probeResponse,(now()-evidence.lastProbe)/1000));s.append("\nHTTP response is not ICMP ping. Download Details shows current per-file rates and policy caps.\n\nAdaptive mode: ").append(activity.sp.getBoolean(MODE,false)?(active()?"Conserve (repeated slow page callbacks)":"Monitoring"):"OFF / normal override").append("\nCallback duration includes server, rendering and page content, not just network. Two loads >=8s activate on the next navigation; three <=3s recover; stale after 5 min; status changes reset. No speed or radio quality is inferred.\n\nObserved events (max 20, process-only, foreground normal mode; background/private gaps are not monitored):");for(String e:evidence.events)s.append("\n").append(e);out.setText(Net450.trLines(s.toString()));};show.run();v.addView(activity.mrow("Refresh status",null,show));v.addView(activity.mrow("Adaptive behavior","Optional; current document may need reload",()->PlainPopupCard.present(activity,activity.ab(),"Adaptive network behavior","Uses normal-page callback times only, not a bandwidth test. Conserve removes optional preload hints and requires media gestures, with page-script limitations. Image suppression needs a separate choice. Normal override restores on next navigation/reload; existing Data Saver/site policies still apply.").setPositiveButton(UiText.t("Enable"),(x,y)->{activity.sp.edit().putBoolean(MODE,true).apply();show.run();}).setNeutralButton(UiText.t("Normal override"),(x,y)->{activity.sp.edit().putBoolean(MODE,false).apply();show.run();}).setNegativeButton(UiText.t("Cancel"),null).show()));v.addView(activity.mtog("Allow adaptive image suppression","Only without an explicit per-site image rule; next navigation/reload",activity.sp.getBoolean(IMAGES,false),(b,on)->activity.sp.edit().putBoolean(IMAGES,on).apply()));v.addView(activity.mrow("Open existing Speed Test","No request until you tap GO; data charges may apply",()->{d.dismiss();activity.toolSpeed();}));v.addView(activity.mrow("Download manager / Details","Per-download speed, connection and policy diagnostics",()->{d.dismiss();activity.showHub(0);}));d.show();}
/**
 * The -1 sentinel from valid becomes Unavailable; 12.34 becomes "12.3 ms".
 */
static String metric(double value){return value<0?"Unavailable":String.format(Locale.US,"%.1f ms",value);}
}
