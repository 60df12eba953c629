/*
 * Shows a local page for a tab that is reported crashed twice within WINDOW, instead of letting it
 * reload again. crashed keeps the last report time per tab and decides whether it is a loop. card
 * then swaps in a fresh WebView and loads html into it under the tab's own URL.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

final class Crash453{private Crash453(){}
static final long WINDOW=60000L;static final String TITLE="This page keeps closing",MSG="Rabex Browser stopped reloading it by itself. Tap Reload to try again.";
private static final WeakHashMap<Object,Long>LAST=new WeakHashMap<>();
/**
 * A loop needs a real prior time and now at most 60 s later: prior 10000 and now 65000 is a loop,
 * but now 75000 is not.
 */
static boolean loop(long prior,long now){return prior>0&&now>=prior&&now-prior<=WINDOW;}
/**
 * Stores now before testing, so a tab's first report is never a loop.
 */
static synchronized boolean crashed(Object tab,long now){if(tab==null)return false;Long prior=LAST.put(tab,now);return loop(prior==null?0:prior,now);}
/**
 * Both replacements match exact markup, so either does nothing if that markup changes.
 */
static String html(boolean dark,String url,String accent){String html=OfflinePage436.html(dark,UiText.t(TITLE),UiText.t(MSG),url,false,false,accent);String loading="<a class='s' href='rabex-error://speed'>"+BrowserOwnedPage.escape(UiText.t("Test my internet"))+"</a>";html=html.replace(loading,"");return html.replace(">"+BrowserOwnedPage.escape(UiText.t("Retry"))+"</a>",">"+BrowserOwnedPage.escape(UiText.t("Reload"))+"</a>");}
/**
 * If showTab swapped tab.wv again, the load is skipped but true is still returned.
 */
static boolean card(MainActivity activity,MainActivity.Tab tab,int index){try{if(activity==null||tab==null||index<0||tab.url==null||!tab.url.startsWith("http"))return false;WebView fresh=activity.makeWebView(tab);tab.wv=fresh;tab.state=null;tab.errorSeq++;tab.ownedErrorUrl=tab.url;tab.ownedErrorTitle=UiText.t(TITLE);activity.applySite(fresh,tab.url);activity.showTab(index);if(tab.wv!=fresh)return true;fresh.loadDataWithBaseURL(tab.url,html(activity.dark(),tab.url,OfflinePage436.hex(FeatureTheme.readableAccent(activity,4))),"text/html","utf-8",tab.url);return true;}catch(Throwable t){return false;}}
static void hi(Map<String,String>h){h.putIfAbsent(TITLE,"यह पेज बार-बार बंद हो रहा है");h.putIfAbsent(MSG,"Rabex Browser ने इसे अपने-आप दोबारा खोलना रोक दिया है। फिर से कोशिश के लिए रीलोड दबाएँ।");}
}
