/*
 * Injects a popup and redirect guard into every frame of one tab's WebView and enforces the
 * guard's reports on the Android side. attach registers the message listener and the
 * document-start script together, and undoes the listener if the script cannot be added. The page
 * script counts a click, tap or key press within 1000 ms, or an active user activation within 3000
 * ms, as a recent gesture; it blocks opens that lack one, and opens where the tapped link, the
 * page and the target are on three different sites. onPostMessage checks, rate-limits and forwards
 * those JSON reports to the activity. detach undoes attach when the WebView is retired.
 */
package com.privonex.ucturbo;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Injects a document-start script that blocks untrusted popups and cross-site meta refresh
 * redirects, and reports what it blocked to the activity through a web message listener.
 */
final class PopupShim implements WebViewCompat.WebMessageListener {
  /**
   * Must equal the object name the page script reads as W.rabexPopup, and the key used to remove
   * the listener; changing one without the other silences every report.
   */
  static final String NAME = "rabexPopup";

  /**
   * Caps a message at 4096 chars so a page cannot force large JSON parses.
   */
  private static final int MAX_MESSAGE_CHARS = 4096;
  /**
   * Reports closer than 1000 ms to the last accepted one count as a burst, and at most 6 of them
   * are accepted. With reports every 100 ms from t=0, the ones at 100 to 600 bring burst to 6. The
   * one at 700 makes it 7 and is dropped without moving lastMsg, so the next report to reset the
   * count is one at 1600 or later.
   */
  private static final long MESSAGE_WINDOW_MS = 1000L;
  private static final int MAX_MESSAGES_PER_WINDOW = 6;

  final MainActivity activity;
  final MainActivity.Tab tab;
  WebView host;
  ScriptHandler script;
  /**
   * Reply channel to the main-frame script, captured from its hello message; off() needs it and is
   * a no-op until then.
   */
  private JavaScriptReplyProxy mainProxy;
  private long lastMsg;
  private int burst;

  /** Tells the main-frame script to stop blocking. */
  void off() {
    // Only the main frame hears this, because only its proxy is kept; the script then skips every
    // check until it gets "on".
    try {
      if (mainProxy != null) mainProxy.postMessage("off");
    } catch (Throwable ignored) {
    }
  }

  private PopupShim(MainActivity a, MainActivity.Tab t) {
    activity = a;
    tab = t;
  }

  /**
   * Both features are required, and a failure while probing counts as unsupported.
   */
  static boolean supported() {
    try {
      return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
          WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    } catch (Throwable ignored) {
      return false;
    }
  }

  static PopupShim attach(MainActivity a, MainActivity.Tab t, WebView w) {
    // Callers get null rather than an exception whenever the guard cannot be installed.
    if (a == null || t == null || w == null || !supported()) return null;
    PopupShim s = new PopupShim(a, t);
    // The "*" rule lets pages of any origin, in any frame, see the injected object and run the
    // script.
    Set<String> allowed = Collections.singleton("*");
    try {
      // The listener is registered first so the injected object exists for the script to find.
      WebViewCompat.addWebMessageListener(w, NAME, allowed, s);
    } catch (Throwable ignored) {
      return null;
    }
    try {
      // If this fails the listener is taken back out, so a WebView never keeps a listener without
      // its script.
      s.script = WebViewCompat.addDocumentStartJavaScript(w, JS, allowed);
    } catch (Throwable ignored) {
      try {
        WebViewCompat.removeWebMessageListener(w, NAME);
      } catch (Throwable ignored2) {
      }
      return null;
    }
    // host is set only after both registrations succeed, so detach never removes what attach did
    // not add.
    s.host = w;
    // Detach when this WebView is retired.
    WebViewLife445.onRetire(w, () -> s.detach(w));
    return s;
  }

  /**
   * Page script: wraps window.open, anchor clicks, form submits and node insertion, and
   * reports blocked opens and cross-site meta refresh redirects as JSON messages.
   */
  static final String JS =
      "(function(){try{\n"
      + "var W=window;if(W.__rbxPopupShim)return;try{Object.defineProperty(W,'__rbxPopupShim',{value:1});}catch(e){W.__rbxPopupShim=1;}\n"
      + "var off=false,last=-1e9,lastHref='',T=1000,B=W.rabexPopup;\n"
      + "function now(){try{return performance.now();}catch(e){return Date.now();}}\n"
      + "function post(o){try{o.top=(W.top===W)?1:0;var s=JSON.stringify(o);if(B&&B.postMessage)B.postMessage(s);else if(typeof W.__rbxTestSink==='function')W.__rbxTestSink(s);}catch(e){}}\n"
      + "if(B){try{B.addEventListener('message',function(ev){if(ev.data==='off')off=true;else if(ev.data==='on')off=false;});}catch(e){}post({k:'hello'});}\n"
      + "function linkOf(el){try{for(var i=0;el&&i<10;i++,el=el.parentNode){var n=el.tagName;if(n==='A'||n==='AREA')return el.href||'';}}catch(e){}return '';}\n"
      + "function rec(e){if(!e.isTrusted)return;last=now();lastHref=linkOf(e.target);}\n"
      + "['pointerdown','mousedown','touchstart','pointerup','touchend','click','keydown'].forEach(function(t){try{W.addEventListener(t,rec,{capture:true,passive:true});}catch(e){}});\n"
      + "function trusted(){var d=now()-last;if(d<=T)return true;try{if(d<=3000&&navigator.userActivation&&navigator.userActivation.isActive)return true;}catch(e){}return false;}\n"
      + "function abs(u){try{return new URL(String(u),location.href).href;}catch(e){return String(u==null?'':u);}}\n"
      + "function hostOf(u){try{var x=new URL(u,location.href);return(x.protocol==='http:'||x.protocol==='https:')?x.hostname.toLowerCase():'';}catch(e){return '';}}\n"
      + "function site(h){var p=h.split('.');if(p.length<=2)return h;var two=p[p.length-2]+'.'+p[p.length-1];"
      + "if(/^(co|com|net|org|gov|ac|edu|res|nic|firm|gen|ind|mil|ernet|me|ne|or)$/.test(p[p.length-2])&&p[p.length-1].length===2)return p[p.length-3]+'.'+two;return two;}\n"
      // Any target other than empty, _self, _parent and _top opens a new window.
      + "function blank(el){var t=String(el.target||'').toLowerCase();return !!t&&t!=='_self'&&t!=='_parent'&&t!=='_top';}\n"
      + "function risky(a){if(!a||!a.href)return false;try{if(a.hasAttribute('download'))return false;}catch(e){}var p=a.protocol||'';return(p==='http:'||p==='https:')&&blank(a);}\n"
      + "var nOpen=W.open;\n"
      + "function guardOpen(u){\n"
      + " if(!off){var url=abs(u==null||u===''?'about:blank':u);\n"
      // Without a recent user gesture the open is blocked and reported.
      + "  if(!trusted()){post({k:'open',u:url,h:lastHref,why:'no-tap'});return null;}\n"
      // Block when the tapped link, the page and the target are all on different sites.
      + "  var th=hostOf(lastHref),ph=location.hostname.toLowerCase(),uh=hostOf(url);\n"
      + "  if(th&&uh&&site(th)!==site(ph)&&site(uh)!==site(th)&&site(uh)!==site(ph)){post({k:'open',u:url,h:lastHref,why:'popunder'});return null;}\n"
      + " }\n"
      + " return nOpen.apply(this,arguments);}\n"
      + "try{Object.defineProperty(W,'open',{value:guardOpen,writable:true,configurable:true});}catch(e){W.open=guardOpen;}\n"
      + "var AP=HTMLAnchorElement.prototype,nClick=AP.click;\n"
      + "AP.click=function(){if(!off&&!trusted()&&risky(this)){post({k:'open',u:this.href,h:lastHref,why:'script-click'});return;}return nClick.apply(this,arguments);};\n"
      + "var ET=EventTarget.prototype,nDisp=ET.dispatchEvent;\n"
      + "ET.dispatchEvent=function(ev){try{if(!off&&ev&&ev.type==='click'&&!ev.isTrusted&&(this instanceof HTMLAnchorElement)&&!trusted()&&risky(this)){post({k:'open',u:this.href,h:lastHref,why:'script-click'});return false;}}catch(e){}return nDisp.apply(this,arguments);};\n"
      // Cancel synthetic clicks on new-window links when there was no recent gesture.
      + "W.addEventListener('click',function(e){if(off||e.isTrusted||trusted())return;var a=null;try{a=e.target&&e.target.closest?e.target.closest('a[href]'):null;}catch(x){}if(risky(a)){e.preventDefault();e.stopImmediatePropagation();post({k:'open',u:a.href,h:lastHref,why:'script-click'});}},true);\n"
      // Block scripted form submits into a new window without a recent gesture.
      + "var FP=HTMLFormElement.prototype,nSub=FP.submit;\n"
      + "FP.submit=function(){if(!off&&!trusted()&&blank(this)){post({k:'open',u:abs(this.action||location.href),h:lastHref,why:'script-form'});return;}return nSub.apply(this,arguments);};\n"
      // Cross-site <meta http-equiv=refresh> elements added by script are dropped and reported.
      + "var D=document;function refreshTarget(m){try{if(!m||m.nodeType!==1||m.tagName!=='META'||String(m.httpEquiv||'').toLowerCase()!=='refresh')return '';var c=String(m.content||''),i=c.toLowerCase().indexOf('url=');if(i<0)return '';"
      + "var u=abs(c.slice(i+4).trim().replace(/^['\"]|['\"]$/g,'')),uh=hostOf(u),ph=location.hostname.toLowerCase();return(uh&&site(uh)!==site(ph))?u:'';}catch(e){return '';}}\n"
      + "function wrapIns(P,f){var o=P&&P[f];if(typeof o!=='function')return;P[f]=function(){try{if(!off)for(var i=0;i<arguments.length;i++){var u=refreshTarget(arguments[i]);if(u){post({k:'nav',u:u,h:lastHref,why:'meta-refresh'});return arguments[i];}}}catch(e){}return o.apply(this,arguments);};}\n"
      + "wrapIns(Node.prototype,'appendChild');wrapIns(Node.prototype,'insertBefore');wrapIns(Node.prototype,'replaceChild');"
      + "try{wrapIns(Element.prototype,'append');wrapIns(Element.prototype,'prepend');}catch(e){}\n"
      + "function metaGuard(m){try{if(off||!m||m.tagName!=='META'||String(m.httpEquiv||'').toLowerCase()!=='refresh'||D.readyState==='loading')return;var c=String(m.content||''),i=c.toLowerCase().indexOf('url=');if(i<0)return;"
      + "var u=abs(c.slice(i+4).trim().replace(/^['\"]|['\"]$/g,'')),uh=hostOf(u),ph=location.hostname.toLowerCase();if(!uh||site(uh)===site(ph))return;m.removeAttribute('content');if(m.parentNode)m.parentNode.removeChild(m);post({k:'nav',u:u,h:lastHref,why:'meta-refresh'});}catch(e){}}\n"
      + "try{new MutationObserver(function(rs){for(var i=0;i<rs.length;i++){var a=rs[i].addedNodes;for(var j=0;j<a.length;j++){var n=a[j];if(n.nodeType!==1)continue;if(n.tagName==='META')metaGuard(n);else if(n.querySelectorAll){var ms=n.querySelectorAll('meta[http-equiv]');for(var q=0;q<ms.length;q++)metaGuard(ms[q]);}}}}).observe(D,{childList:true,subtree:true});}catch(e){}\n"
      + "}catch(e){}})();";

  /**
   * Handles messages from the page script. Oversized messages are ignored and bursts are
   * capped before blocked opens and redirects are passed on to the activity.
   */
  @Override
  public void onPostMessage(WebView view, WebMessageCompat msg, Uri src,
      boolean isMainFrame, JavaScriptReplyProxy reply) {
    try {
      // Ignores messages from a WebView that is no longer this tab's current one, and any
      // non-string message.
      if (view == null || view != tab.wv || msg == null || msg.getType() != WebMessageCompat.TYPE_STRING) return;
      String payload = msg.getData();
      // Malformed JSON throws inside the try and is dropped silently.
      if (payload == null || payload.length() > MAX_MESSAGE_CHARS) return;
      JSONObject o = new JSONObject(payload);
      String kind = o.optString("k");
      // String.valueOf turns a missing host into "null", which is why that string is treated as
      // empty below. For subframes the tab's URL host is used instead, so the guard policy follows
      // the top-level page.
      String pageHost = src == null ? "" : String.valueOf(src.getHost()).toLowerCase(Locale.ROOT);
      if (!isMainFrame || pageHost.isEmpty() || "null".equals(pageHost)) {
        pageHost = activity.hostOf(tab.url);
      }
      // Each frame's script sends hello once at start. Any frame is told to stop at once if the
      // guard is off for this host.
      if ("hello".equals(kind)) {
        if (isMainFrame) mainProxy = reply;
        if (reply != null && !activity.popupGuardOn(tab, pageHost)) reply.postMessage("off");
        return;
      }
      // Hello and unknown kinds return before the rate limit, so they never use up the burst
      // allowance.
      if (!"open".equals(kind) && !"nav".equals(kind)) return;

      // elapsedRealtime keeps counting when the wall clock is changed, so the window cannot be
      // skewed by a clock change.
      long now = SystemClock.elapsedRealtime();
      if (now - lastMsg < MESSAGE_WINDOW_MS) {
        if (++burst > MAX_MESSAGES_PER_WINDOW) return;
      } else {
        burst = 0;
      }
      lastMsg = now;
      String url = o.optString("u");
      // This check comes after the rate limiter, so reports from a page whose guard is off still
      // count toward its burst.
      if (!activity.popupGuardOn(tab, pageHost)) return;
      if ("nav".equals(kind)) {
        // Redirects are only reported from the main frame.
        if (isMainFrame) {
          // The why field is one of no-tap, popunder, script-click, script-form or meta-refresh,
          // prefixed with "page:" to mark the page script as its source.
          activity.redirectBlocked(tab, url, "page:" + o.optString("why"), pageHost);
        }
      } else {
        // Blocked opens are reported from any frame, unlike redirects.
        activity.popupBlocked(tab, url, "page:" + o.optString("why"), pageHost);
      }
    } catch (Throwable ignored) {
    }
  }

  /** Clears state, then removes the script and listener if the WebView may be released. */
  void detach(WebView w) {
    // Fields are cleared before the release check, so after any detach call off() does nothing and
    // a second detach finds nothing to remove.
    WebView h = host;
    ScriptHandler s = script;
    script = null;
    host = null;
    mainProxy = null;
    // The script and listener are removed only when WebViewLife445.mayRelease accepts the stored
    // host and the retiring view; otherwise the fields are cleared and the registrations stay.
    if (!WebViewLife445.mayRelease(h, w)) return;
    // An error while removing the script does not stop the listener from being removed next.
    if (s != null) try {
      s.remove();
    } catch (Throwable ignored) {
    }
    try {
      WebViewCompat.removeWebMessageListener(h, NAME);
    } catch (Throwable ignored) {
    }
  }
}
