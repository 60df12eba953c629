package com.privonex.ucturbo;

import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Inline fullscreen for YouTube. The injected shim pins the player to the viewport instead of
 * using WebView fullscreen and reports back through tokenized prompts, which are validated here.
 */
final class FsInline {

    /**
     * This must equal the message string the shim passes to prompt(), including the trailing
     * colon.
     */
    static final String PREFIX = "rabex-inlinefs:";

    /**
     * NOT_OURS tells the caller to handle the prompt itself. IGNORE means the prompt was ours and
     * is answered with a refusal.
     */
    enum Act {NOT_OURS, IGNORE, ENTER, EXIT}

    static boolean originAllowed(String u) {
        // Null and non-https URLs never qualify.
        if (u == null || !u.startsWith("https://")) return false;
        String h = Privacy.Uri2.host(u).toLowerCase(Locale.ROOT);
        if (h.startsWith("www.")) h = h.substring(4);
        return h.equals("youtube.com") || h.endsWith(".youtube.com");
    }

    private MainActivity.Tab injTab;
    private WebView injWv;
    private long injEpoch = -1;
    private boolean injAck;
    private String injSkip;
    private boolean injRetokened;

    private MainActivity.Tab lastTab;
    private long lastEpoch = -1;
    private String lastOutcome;

    static String newToken() {
        byte[] b = new byte[8];
        // Eight random bytes give a 64-bit token.
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(16);
        // Each byte becomes two lowercase hex digits, high nibble first. The shift binds tighter
        // than the mask, and the mask drops the sign extension, so byte 0xA7 (-89) gives 'a' then
        // '7'. Eight bytes always give 16 characters.
        for (byte x : b) { sb.append(Character.forDigit(x >> 4 & 0xf, 16)); sb.append(Character.forDigit(x & 0xf, 16)); }
        return sb.toString();
    }

    /** Decision core for a bridge prompt. */
    static Act decide(String msg, String prompt, boolean tabLive, boolean viewLive, String origin,
                      String top, long permEpoch, long tokenEpoch, String myToken, boolean awaySeen, boolean hasEntered) {
        return decide(msg, prompt, tabLive, viewLive, origin, top, permEpoch, tokenEpoch, myToken,
                awaySeen, hasEntered, null);
    }

    /** Variant that also reports the outcome name in outcome[0]. */
    static Act decide(String msg, String prompt, boolean tabLive, boolean viewLive, String origin,
                      String top, long permEpoch, long tokenEpoch, String myToken, boolean awaySeen,
                      boolean hasEntered, String[] outcome) {
        // Pre-set so every return leaves a defined outcome; a null array is a no-op.
        if (outcome != null) outcome[0] = "";
        // Anything without the prefix, or longer than MAX_MSG, is NOT_OURS so the caller can
        // handle that prompt itself. This check runs first and leaves the outcome empty.
        if (msg == null || !msg.startsWith(PREFIX) || msg.length() > MAX_MSG) return Act.NOT_OURS;
        // MAX_DEF bounds the "verb:token" text. The longest verb, "injected", plus the colon and a
        // 16-character token comes to 25 characters, well under 48.
        if (prompt == null || prompt.length() > MAX_DEF) { if (outcome != null) outcome[0] = "bad-def"; return Act.IGNORE; }
        int c = prompt.indexOf(':');
        // No colon (-1) or an empty verb (0) is malformed.
        if (c <= 0) { if (outcome != null) outcome[0] = "bad-def"; return Act.IGNORE; }
        // The prompt is split at the first colon. The verb comes before it and the token is
        // everything after, so text with a further colon can never equal a 16-hex token.
        String cmd = prompt.substring(0, c);
        String tok = prompt.substring(c + 1);
        // Checks run in a fixed order and the first failure names the outcome. A bad verb is
        // therefore reported before any liveness, origin or token problem.
        if (!cmd.equals("enter") && !cmd.equals("exit") && !cmd.equals("injected")) { if (outcome != null) outcome[0] = "verb"; return Act.IGNORE; }
        if (!tabLive) { if (outcome != null) outcome[0] = "not-live-tab"; return Act.IGNORE; }
        if (!viewLive) { if (outcome != null) outcome[0] = "not-same-view"; return Act.IGNORE; }
        // Both the prompting frame's origin and the tab's top-level URL must be https YouTube. A
        // YouTube frame inside another site fails as origin-tab.
        if (!originAllowed(origin)) { if (outcome != null) outcome[0] = "origin-prompt"; return Act.IGNORE; }
        if (!originAllowed(top)) { if (outcome != null) outcome[0] = "origin-tab"; return Act.IGNORE; }
        // A token is honoured only while its epoch equals the current tab's permission epoch, so
        // any change of permissionEpoch invalidates every prompt signed before it even when the
        // token string still matches. A null token means none has been issued, and every prompt is
        // rejected.
        if (myToken == null || tokenEpoch != permEpoch || !myToken.equals(tok)) {
            if (outcome != null) outcome[0] = "token-epoch";
            return Act.IGNORE;
        }
        // This is checked after the token, so only prompts with a valid token report
        // native-active. While a.customView is set, no command is accepted, not even the injection
        // ack.
        if (awaySeen) { if (outcome != null) outcome[0] = "native-active"; return Act.IGNORE; }
        // The shim's "injected" prompt carries the token too, so it acknowledges the injection.
        if (cmd.equals("injected")) { if (outcome != null) outcome[0] = "inject-ack"; return Act.IGNORE; }
        // An enter while already inline and an exit while not inline are both refused, so a
        // repeated prompt cannot toggle the state twice.
        if (cmd.equals("enter")) { if (outcome != null) outcome[0] = hasEntered ? "already-inline" : "ok-enter"; return hasEntered ? Act.IGNORE : Act.ENTER; }
        if (outcome != null) outcome[0] = hasEntered ? "ok-exit" : "not-inline";
        return hasEntered ? Act.EXIT : Act.IGNORE;
    }

    /** Clears all injection and last-event diagnostics. */
    void resetDiag() {
        injTab = null; injWv = null; injEpoch = -1; injAck = false;
        injSkip = null; injRetokened = false;
        lastTab = null; lastEpoch = -1; lastOutcome = null;
    }

    private void injNote(MainActivity.Tab t, WebView wv, long epoch, String skip) {
        // The previous ack carries over as "retokened" only when the same tab, WebView and epoch
        // are noted again with no skip reason after an acknowledged injection. injAck itself is
        // always cleared until the new injection answers.
        boolean preserveAck = skip == null && injTab == t && injEpoch == epoch && injAck && injWv == wv;
        injTab = t; injWv = wv; injEpoch = epoch; injSkip = skip; injAck = false;
        injRetokened = preserveAck;
        // A new injection record invalidates the previous last-event record.
        lastTab = null; lastEpoch = -1; lastOutcome = null;
    }

    /** Injection status for the current tab, or "unknown" when the record belongs elsewhere. */
    String diagInjection(MainActivity activity) {
        MainActivity.Tab current = activity == null ? null : activity.tab();
        // The record is shown only for the current tab with the same WebView and epoch. A new
        // epoch or a swapped WebView makes it "unknown".
        if (injTab == null || current == null || injTab != current
                || injEpoch != current.permissionEpoch || injWv != current.wv) return "unknown";
        if (injSkip != null) return "skip:" + injSkip;
        if (injAck) return "ack";
        // "ack-stale" means an earlier injection for this tab, view and epoch was acknowledged,
        // but the latest one has not answered yet.
        return injRetokened ? "ack-stale" : "no-ack";
    }

    String diagLastEvent(MainActivity activity) {
        MainActivity.Tab current = activity == null ? null : activity.tab();
        // A null or empty outcome also reads as unknown.
        if (lastTab == null || current == null || lastTab != current
                || lastEpoch != current.permissionEpoch || lastOutcome == null || lastOutcome.isEmpty())
            return "unknown";
        return lastOutcome;
    }

    /** Gesture window of two seconds; since=-1 (no touch yet) never qualifies. */
    static boolean gestureOk(long since, long now) {
        // since=-1 fails the first test, and a stamp later than now fails the second. The window
        // is half-open: with since=5000, now=6999 qualifies and 7000 does not.
        return since >= 0 && now >= since && now - since < 2000L;
    }

    /** Also requires the touch to have landed on the prompting WebView. */
    static boolean gestureOk(long since, long now, WebView touchWv, WebView promptWv) {
        // This compares identity. A touch on another WebView, or no recorded touch view, never
        // qualifies.
        return touchWv != null && touchWv == promptWv && gestureOk(since, now);
    }

    /** Bridge entry, called by the host's onJsPrompt. Returns false for prompts that are not ours. */
    boolean onJsPrompt(MainActivity a, WebView wv, String origin, String message,
                       String defaultText, JsPromptResult result) {
        // This is a one-slot out parameter filled by decide.
        String[] outcome = new String[1];
        MainActivity.Tab current = a.tab();
        MainActivity.Tab tab = null;
        // Liveness is judged on the current tab. A prompt is acted on only when that tab is still
        // listed and its WebView is the one that prompted.
        boolean tabLive = a.tab() != null && a.tabs.contains(a.tab());
        boolean wvLive = a.tab() != null && a.tab().wv == wv;
        // top is "" when there is no current tab, and originAllowed rejects it.
        Act act = decide(message, defaultText, tabLive, wvLive, origin,
                a.tab() == null ? "" : a.tab().url,
                current == null ? -1 : current.permissionEpoch, a.inlineFsTokenEpoch,
                a.inlineFsToken, a.customView != null, a.inlineFsActive, outcome);
        // Returning false leaves result unconfirmed for the caller to handle.
        if (act == Act.NOT_OURS) return false;
        // The diagnostic owner is the tab that holds the prompting WebView.
        for (MainActivity.Tab owner : a.tabs) {
            if (owner.wv == wv) { tab = owner; break; }
        }
        lastTab = tab;
        lastEpoch = tab == null ? -1 : tab.permissionEpoch;
        lastOutcome = outcome[0];
        // An ack counts only for the injection on record: same owning tab, same epoch and same
        // WebView. An "injected" prompt from any other view or an older epoch changes nothing
        // here.
        if ("inject-ack".equals(outcome[0]) && tab != null && tab == injTab
                && tab.permissionEpoch == injEpoch && wv == injWv) {
            injAck = true; injRetokened = false;
        }
        // Enter is granted only after a touch on this same WebView within the last two seconds, in
        // addition to the page-side gesture checks.
        if (act == Act.ENTER) {
            // Enter only after a recent touch on this WebView.
            boolean earned = gestureOk(a.inlineFsLastTouch, SystemClock.uptimeMillis(),
                    a.inlineFsLastTouchWv, wv);
            // This replaces decide's "ok-enter" so diagnostics show that the enter was refused for
            // lack of a gesture.
            if (!earned) lastOutcome = "enter:no:gesture";
            // The shim expands only when prompt() returns exactly "ok"; on "no" its wrapper falls
            // through to the page's original requestFullscreen call.
            result.confirm(earned ? "ok" : "no");
            if (earned) a.enterInlineFs(a.tab());
        } else if (act == Act.EXIT) {
            // The shim ignores the answer to "exit"; it has already restored the page layout
            // before asking.
            result.confirm("ok");
            a.exitInlineFs();
        } else {
            // Every prompt claimed by returning true is confirmed so the page's prompt() call
            // returns. "No" is what the shim treats as a refusal.
            result.confirm("no");
        }
        return true;
    }

    /**
     * This calls restore(true), which puts the page layout back without sending the "exit" prompt.
     * It does nothing when the shim is not installed or inline mode is not active.
     */
    static final String RESTORE_JS = "try{window.__rbxInlineFsRestore&&window.__rbxInlineFsRestore()}catch(e){}";

    /** Page-side shim; __RBXFS_TOKEN__ and __RBX_GEOMETRY__ are substituted at injection time. */
    static final String JS =
"(function(){if(window.__rbxInlineFs){try{window.__rbxInlineFs('__RBXFS_TOKEN__')}catch(e){}return;}"
+ "window.__rbxInlineFs=function(t){TOK=t;try{ask('injected')}catch(e){}};"
+ "var TOK='__RBXFS_TOKEN__',st=null,lastG=0,mode='fit',writing=false,obs=null,reasserts=0,lastB=null,stlT=0;"
// Trusted input arms the enter gate for two seconds.
+ "['touchstart','pointerdown','mousedown','keydown','click'].forEach(function(e){"
+ "addEventListener(e,function(ev){if(ev&&ev.isTrusted)lastG=Date.now()},true)});"
+ "function uaOk(){try{if(typeof navigator==='undefined'||!navigator.userActivation)return true;"
+ "return !!navigator.userActivation.isActive}catch(e){return true}}"
+ "function ask(s){try{return prompt('rabex-inlinefs:',s+':'+TOK)}catch(e){return null}}"
+ "function hasVideo(el){try{return !!(el&&(el.tagName==='VIDEO'||(el.matches&&el.matches('video'))||"
+ "(el.querySelector&&el.querySelector('video'))))}catch(e){return false}}"
+ "function startSheetLayers(){if(!st||!st.sheetMode||!document.head)return;"
+ "var s=document.createElement('style');s.textContent='body[bottom-sheet-open] > ytm-app > "
+ "bottom-sheet-container[role=dialog]:not([hidden]){z-index:2147483647!important}';"
+ "document.head.appendChild(s);st.sheetStyle=s;}"
+ "function stopSheetLayers(){if(st&&st.sheetStyle){try{st.sheetStyle.remove()}catch(e){}}}"
+ "function expand(el){if(st)return;var touched=[];"
// Neutralize ancestors that would become the containing block of the fixed player; their inline
// style is restored on exit.
+ "try{var n=el.parentElement,hops=0;while(n&&n!==document.documentElement&&hops<24){"
+ "var cs=getComputedStyle(n);if(cs.transform!=='none'||cs.filter!=='none'||cs.perspective!=='none'||"
+ "(cs.willChange&&cs.willChange!=='none')||(cs.contain&&cs.contain!=='none')){"
+ "touched.push([n,n.style.cssText]);"
+ "n.style.setProperty('transform','none','important');n.style.setProperty('filter','none','important');"
+ "n.style.setProperty('perspective','none','important');n.style.setProperty('will-change','auto','important');"
+ "n.style.setProperty('contain','none','important');}n=n.parentElement;hops++;}}catch(e){}"
// On m.youtube.com's watch page the bottom sheet must stay above the player and veil.
+ "var sheetMode=location.hostname==='m.youtube.com'&&location.pathname==='/watch'&&"
+ "!!document.querySelector('body > ytm-app > bottom-sheet-container[role=dialog]');"
+ "var veil=document.createElement('div');veil.setAttribute('data-rbx-fs','1');"
+ "veil.style.cssText='position:fixed;left:0;top:0;right:0;bottom:0;background:#000;z-index:'"
+ "+(sheetMode?'2147483644':'2147483646');"
+ "(document.body||document.documentElement).appendChild(veil);"
+ "var keep=el.style.cssText;"
+ "el.style.setProperty('position','fixed','important');el.style.setProperty('left','0','important');"
+ "el.style.setProperty('top','0','important');el.style.setProperty('width','100vw','important');"
+ "el.style.setProperty('height','100vh','important');el.style.setProperty('z-index',sheetMode?'2147483645':'2147483647','important');"
+ "el.style.setProperty('background','#000','important');"
+ "st={el:el,keep:keep,veil:veil,touched:touched,sheetMode:sheetMode};"
+ "st.v=(el.tagName==='VIDEO')?el:(el.querySelector?el.querySelector('video'):null);"
+ "st.vkeep=st.v?st.v.style.cssText:null;"
+ "st.vc=st.v?st.v.parentElement:null;st.vckeep=st.vc?st.vc.style.cssText:null;"
// Source aspect from the video's intrinsic size, else its box; 16:9 when outside (0.2, 8).
+ "st.aspect=0;"
+ "try{if(st.v){"
+ "if(st.v.videoWidth>0&&st.v.videoHeight>0){st.aspect=st.v.videoWidth/st.v.videoHeight}else{"
+ "var b0=st.v.getBoundingClientRect();if(b0.width>1&&b0.height>1){st.aspect=b0.width/b0.height}"
+ "}}}catch(e){}"
+ "if(!(st.aspect>0.2&&st.aspect<8))st.aspect=16/9;"
+ "applyMode(mode);"
+ "watchV();hb=setInterval(selfCheck,1000);startSheetLayers();"
// Re-settle when the video's aspect actually changes.
+ "st.onVideoSize=function(){if(!st||!st.v)return;var w=st.v.videoWidth,h=st.v.videoHeight,a=w/h;"
+ "if(!(w>0&&h>0&&a>0.2&&a<8)||Math.abs(a-st.aspect)<0.000001)return;st.aspect=a;onSettle();};"
+ "if(st.v){st.v.addEventListener('loadedmetadata',st.onVideoSize);st.v.addEventListener('resize',st.onVideoSize);}"
+ "st.onSettle=onSettle;"
// Re-settle on viewport changes and twice shortly after entry.
+ "addEventListener('resize',onSettle,true);addEventListener('orientationchange',onSettle,true);"
+ "st.t1=setTimeout(onSettle,250);st.t2=setTimeout(onSettle,900);}"
// Undo everything expand and applyMode changed; announce the exit unless silent.
+ "function restore(silent){if(!st)return;"
+ "try{if(hb){clearInterval(hb);hb=0}if(gT){clearTimeout(gT);gT=0}}catch(e){}"
+ "stopSheetLayers();restoreFillPlane();restoreFitChain();"
+ "try{if(st.v&&st.onVideoSize){st.v.removeEventListener('loadedmetadata',st.onVideoSize);"
+ "st.v.removeEventListener('resize',st.onVideoSize)}}catch(e){}"
+ "try{st.el.style.cssText=st.keep}catch(e){}"
+ "try{if(st.veil.parentNode)st.veil.parentNode.removeChild(st.veil)}catch(e){}"
+ "for(var i=0;i<st.touched.length;i++){try{st.touched[i][0].style.cssText=st.touched[i][1]}catch(e){}}"
+ "if(obs){try{obs.disconnect()}catch(e){}obs=null;}unwatchLineage();"
+ "try{if(st.onSettle){removeEventListener('resize',st.onSettle,true);"
+ "removeEventListener('orientationchange',st.onSettle,true)}}catch(e){}"
+ "try{if(st.t1)clearTimeout(st.t1);if(st.t2)clearTimeout(st.t2)}catch(e){}"
+ "try{if(stlT){clearTimeout(stlT);stlT=0}}catch(e){}"
+ "lastB=null;reasserts=0;mode='fit';"
+ "if(st.v&&st.vkeep!=null){try{st.v.style.cssText=st.vkeep}catch(e){}}"
+ "if(st.vc&&st.vckeep!=null){try{st.vc.style.cssText=st.vckeep}catch(e){}}"
+ "st=null;if(!silent)ask('exit');}"
+ "window.__rbxInlineFsRestore=function(){restore(true)};"
// Binds the current video to a fresh random token for later play/pause control.
+ "var ib=null,ibTok='';"
+ "window.__rbxInlineFsBind=function(req){try{if(!st||!st.v||!st.v.isConnected)return 2;var v=st.v;"
+ "if(req&&(v.paused||v.ended||v.readyState<2))return 0;"
+ "var tk='';try{var u=new Uint8Array(8);crypto.getRandomValues(u);"
+ "for(var i=0;i<8;i++)tk+=('0'+u[i].toString(16)).slice(-2)}catch(e){tk=''}"
+ "if(tk.length!==16)return 2;ib=v;ibTok=tk;"
+ "var a=(v.videoWidth>0&&v.videoHeight>0)?(v.videoWidth/v.videoHeight):0;"
+ "return '1:'+a+':'+tk+':'+((v.paused||v.ended)?0:1)}catch(e){return 2}};"
+ "window.__rbxInlineFsOp=function(t,op){try{var tk=ibTok;if(!tk||t!==tk)return 'X';"
+ "if(!ib||!st||st.v!==ib||!ib.isConnected)return tk+':3';"
+ "if(op==='toggle'){if(ib.paused||ib.ended){var p=ib.play();if(p&&p.catch)p.catch(function(){})}else ib.pause();"
+ "return tk+':4'}"
+ "if(op==='state')return tk+':'+((ib.paused||ib.ended)?0:1);return tk+':3'}catch(e){return 'X'}};"
+ "__RBX_GEOMETRY__"
// Debounced re-apply: host bounds first, else the current mode.
+ "function onSettle(){if(stlT)return;stlT=setTimeout(function(){stlT=0;settleNow()},150)}"
+ "function settleNow(){if(!st)return;try{if(!lastB||!applyBounds(lastB[0],lastB[1]))applyMode(mode)}catch(e){}}"
// Fit chain: clipping ancestors between the video and the player are stretched to the player's
// height in fit/zoom; only values we still own are restored.
+ "function restoreFitChain(){\n"
+ " if(!st||!st.fitChain)return;\n"
+ " for(var i=st.fitChain.length-1;i>=0;i--){var q=st.fitChain[i];try{\n"
+ "  for(var j=0;j<q.props.length;j++){var p=q.props[j];\n"
+ "   if(q.el.style.getPropertyValue(p.key)!==p.owned||q.el.style.getPropertyPriority(p.key)!==p.ownedPriority)continue;\n"
+ "   if(p.value)q.el.style.setProperty(p.key,p.value,p.priority);else q.el.style.removeProperty(p.key);\n"
+ "  }\n"
+ " }catch(e){}}\n"
+ " st.fitChain=null;\n"
+ "}\n"
+ "function prepareFitChain(m,cw,ch){\n"
+ " if(!st||!st.v)return false;\n"
+ " var v=st.v,par=v.parentElement,el=st.el;\n"
+ " // Re-read the current parent. Never apply stale entry-time parent geometry.\n"
+ " if(par!==st.vc){restoreFitChain();return false;}\n"
+ " if(m!=='fit'&&m!=='zoom'){restoreFitChain();return true;}\n"
+ " if(!el||!el.isConnected||!v.isConnected||el===v||el===document.body||el===document.documentElement||!el.contains(v)){restoreFitChain();return false;}\n"
+ " var r=el.getBoundingClientRect(),chain=[],n=par,hops=0;\n"
+ " if(Math.abs(r.left)>1||Math.abs(r.top)>1||Math.abs(r.width-(window.innerWidth||0))>2||r.height<(window.innerHeight||0)-1){restoreFitChain();return false;}\n"
+ " while(n&&n!==el&&hops++<16){chain.push(n);n=n.parentElement;}\n"
+ " if(n!==el){restoreFitChain();return false;}\n"
+ " // Drop only our still-owned values before a fresh assessment. Site edits survive.\n"
+ " restoreFitChain();\n"
+ " var candidates=[];\n"
+ " for(var i=0;i<chain.length;i++){n=chain[i];var c=getComputedStyle(n),b=n.getBoundingClientRect();\n"
+ "  var clips=/^(hidden|clip|scroll|auto)$/.test(c.overflowY);\n"
+ "  if(!clips||b.width<cw-1||Math.abs(b.left-r.left)>1||Math.abs(b.top-r.top)>1||b.height>=ch-1||b.height<=1)continue;\n"
+ "  if(parseFloat(c.paddingTop)||parseFloat(c.borderTopWidth)||parseFloat(c.borderBottomWidth))continue;\n"
+ "  candidates.push(n);\n"
+ " }\n"
+ " st.fitChain=[];\n"
+ " // Outer first so descendants can naturally inherit the corrected containing block.\n"
+ " for(var i=candidates.length-1;i>=0;i--){n=candidates[i];var b=n.getBoundingClientRect();if(b.height>=ch-1)continue;\n"
+ "  var q={el:n,props:[]},values=[['height',ch+'px'],['max-height','none'],['padding-bottom','0px']];\n"
+ "  for(var j=0;j<values.length;j++){var key=values[j][0],p={key:key,value:n.style.getPropertyValue(key),priority:n.style.getPropertyPriority(key)};\n"
+ "   n.style.setProperty(key,values[j][1],'important');p.owned=n.style.getPropertyValue(key);p.ownedPriority=n.style.getPropertyPriority(key);q.props.push(p);\n"
+ "  }\n"
+ "  st.fitChain.push(q);\n"
+ " }\n"
+ " return true;\n"
+ "}\n"
// Fill plane: overflow clipping lifted from the video's ancestors, restored only where still ours.
+ "function restoreFillPlane(){if(!st||!st.fillPlane)return;for(var i=st.fillPlane.length-1;i>=0;i--){"
+ "var q=st.fillPlane[i];try{if(q.e.style.getPropertyValue(q.k)===q.owned&&q.e.style.getPropertyPriority(q.k)==='important'){if(q.v)q.e.style.setProperty(q.k,q.v,q.p);else q.e.style.removeProperty(q.k);}}catch(e){}}st.fillPlane=null;}\n"
+ "function fillPlaneSafe(){var n=st.v.parentElement,hops=0;while(n&&hops++<24){var c=getComputedStyle(n),z=c.zoom;"
+ "if(c.transform!=='none'||c.perspective!=='none'||c.filter!=='none'||(z&&z!=='1'&&z!=='normal')||(c.rotate&&c.rotate!=='none')||(c.scale&&c.scale!=='none')||(c.translate&&c.translate!=='none')||"
+ "c.writingMode!=='horizontal-tb'||c.clipPath!=='none'||c.maskImage!=='none'||(c.contain&&c.contain!=='none'))return false;n=n.parentElement;}"
+ "return n===null;}\n"
// True when each ancestor between video and player has a single child, no text and no pseudo-content.
+ "function lineageSolo(){var n=st.v.parentElement;while(n&&n!==st.el){"
+ "if(n.childElementCount!==1)return false;var cn=n.childNodes;for(var i=0;i<cn.length;i++){var x=cn[i];"
+ "if(x.nodeType===3&&x.nodeValue&&x.nodeValue.trim()!==\"\")return false;}"
+ "var cb,ca;try{cb=getComputedStyle(n,\"::before\").content;ca=getComputedStyle(n,\"::after\").content;}catch(e){return false;}"
+ "if(cb!==\"none\"||ca!==\"none\")return false;n=n.parentElement;}return true;}\n"
+ "function prepareFillPlane(){st.fillPlane=[];var n=st.v.parentElement;"
+ "while(n&&n!==st.el){var c=getComputedStyle(n);for(var j=0;j<2;j++){var k=j?'overflow-y':'overflow-x';"
+ "if(/^(hidden|clip|scroll|auto)$/.test(c.getPropertyValue(k))){var q={e:n,k:k,v:n.style.getPropertyValue(k),"
+ "p:n.style.getPropertyPriority(k)};"
+ "n.style.setProperty(k,'visible','important');q.owned=n.style.getPropertyValue(k);st.fillPlane.push(q);}}"
+ "n=n.parentElement;}return true;}\n"
// Re-apply fill once the ancestor chain stops being solo.
+ "var lobs=null;function unwatchLineage(){if(lobs){try{lobs.disconnect()}catch(e){}lobs=null;}}"
+ "function watchLineage(){if(lobs||typeof MutationObserver==='undefined'||!st||!st.v||!st.el)return;"
+ "try{var n=st.v.parentElement,ns=[];while(n&&n!==st.el){ns.push(n);n=n.parentElement;}"
+ "if(!ns.length)return;lobs=new MutationObserver(function(){if(writing||!st)return;"
+ "try{if(st.fillPlane&&st.fillPlane.length&&!lineageSolo())applyMode('fill');}catch(e){}});"
+ "for(var i=0;i<ns.length;i++)lobs.observe(ns[i],{childList:true,attributes:true,attributeFilter:['class','style']});"
+ "}catch(e){}}"
// Size and position the video inside the player for fit, fill or zoom.
+ "function applyMode(m){if(!st||!st.v)return false;"
+ "if(st.v.parentElement!==st.vc||!st.el||!st.el.isConnected||!st.v.isConnected||st.el===st.v||st.el===document.body||"
+ "st.el===document.documentElement||!st.el.contains(st.v)){restoreFitChain();return false;}"
+ "var iw=window.innerWidth||0,ih=window.innerHeight||0;"
// Grow the player back to the viewport if it has shrunk below 90% of it.
+ "if(iw>1&&ih>1){try{var cr=st.el.getBoundingClientRect();"
+ "if(cr.width<iw*0.9||cr.height<ih*0.9){st.el.style.setProperty('width','100vw','important');"
+ "st.el.style.setProperty('height','100vh','important');}}catch(e){}}"
+ "var r;try{r=st.el.getBoundingClientRect()}catch(e){return false}"
+ "var cw=r.width,ch=r.height;if(!(cw>1&&ch>1))return false;"
// Fill may lift ancestor clipping only when the chain is untransformed and solo.
+ "restoreFillPlane();"
+ "var fillClean=(m==='fill')&&fillPlaneSafe()&&lineageSolo();if(fillClean)prepareFillPlane();"
+ "if(!prepareFitChain(m,cw,ch)){restoreFillPlane();return false;}"
// Fit letterboxes; fill and zoom cover the player.
+ "var a=(st.aspect>0)?st.aspect:(16/9),ca=cw/ch,w,h;"
+ "if(m==='fit'){if(ca>a){h=ch;w=ch*a}else{w=cw;h=cw/a}}"
+ "else{if(ca<a){h=ch;w=ch*a}else{w=cw;h=cw/a}}"
+ "var l=Math.round((cw-w)/2),t=Math.round((ch-h)/2);w=Math.round(w);h=Math.round(h);"
+ "writing=true;try{var v=st.v;if(st.vc){st.vc.style.setProperty('height',ch+'px','important');"
+ "st.vc.style.setProperty('overflow',fillClean?'visible':'hidden','important');}"
+ "v.style.setProperty('position','absolute','important');"
+ "v.style.setProperty('left',l+'px','important');v.style.setProperty('top',t+'px','important');"
+ "v.style.setProperty('margin','0','important');v.style.setProperty('width',w+'px','important');"
+ "v.style.setProperty('height',h+'px','important');v.style.setProperty('object-fit','fill','important');"
+ "if(m==='zoom'){v.style.setProperty('transform','scale(1.125)','important');"
+ "v.style.setProperty('transform-origin','center center','important');"
+ "}else v.style.setProperty('transform','none','important');"
// Fill: nudge the video until its box is centered; if that fails, put the clip back.
+ "if(fillClean){var cl=l,ct=t,ok=false;"
+ "for(var it=0;it<3;it++){var b=v.getBoundingClientRect(),dx=(r.left+(cw-b.width)/2)-b.left,"
+ "dy=(r.top+(ch-b.height)/2)-b.top;if(Math.abs(dx)<1&&Math.abs(dy)<1){ok=true;break}"
+ "cl+=Math.round(dx);ct+=Math.round(dy);v.style.setProperty('left',cl+'px','important');"
+ "v.style.setProperty('top',ct+'px','important');}"
+ "if(!ok){restoreFillPlane();if(st.vc)st.vc.style.setProperty('overflow','hidden','important');"
+ "v.style.setProperty('left',l+'px','important');v.style.setProperty('top',t+'px','important');}}"
+ "if(fillClean)watchLineage();"
// Signature of the written geometry, compared by the drift guard.
+ "st.sig=m+'|'+v.style.getPropertyValue('width')+'x'+v.style.getPropertyValue('height')+'@'"
+ "+v.style.getPropertyValue('left')+','+v.style.getPropertyValue('top')+'|'"
+ "+v.style.getPropertyValue('transform')+'|'+v.style.getPropertyPriority('transform');"
// Clear the writing flag on every exit.
+ "}catch(e){writing=false;return false;}writing=false;mode=m;return true;}"
// Host bounds in physical px, converted to CSS px; applied only when larger than the viewport and
// at most 1.5 times it.
+ "function applyBounds(pw,ph){try{if(!st)return false;var d=window.devicePixelRatio||1;"
+ "var w=Math.round(pw/d),h=Math.round(ph/d);var iw=window.innerWidth||0,ih=window.innerHeight||0;"
+ "if(!(w>1&&h>1&&iw>0&&ih>0))return false;if(w>Math.round(iw*1.5)||h>Math.round(ih*1.5))return false;"
+ "if(w<=iw&&h<=ih)return false;"
+ "st.el.style.setProperty('width',w+'px','important');st.el.style.setProperty('height',h+'px','important');"
+ "return applyMode(mode);}catch(e){return false}}"
+ "window.__rbxInlineFsBounds=function(pw,ph){try{var a=+pw,b=+ph;if(a>1&&b>1)lastB=[a,b]}catch(e){}"
+ "return applyBounds(pw,ph);};"
+ "var gT=0,gWin=0,gN=0,hb=0;"
// True when the video's inline geometry no longer matches the last write.
+ "function drifted(){if(!st||!st.v||!st.v.isConnected||!st.sig)return false;var vs=st.v.style;"
+ "var cur=vs.getPropertyValue('width')+'x'+vs.getPropertyValue('height')+'@'"
+ "+vs.getPropertyValue('left')+','+vs.getPropertyValue('top')+'|'"
+ "+vs.getPropertyValue('transform')+'|'+vs.getPropertyPriority('transform');"
+ "return cur!==st.sig.substring(st.sig.indexOf('|')+1);}"
// Re-apply after drift; slows to once a second after more than four kicks in a second.
+ "function guardKick(){if(gT||!st)return;var now=Date.now();"
+ "if(now-gWin>1000){gWin=now;gN=0;}gN++;"
+ "gT=setTimeout(function(){gT=0;if(drifted()){reasserts++;applyMode(mode);}},gN>4?1000:60);}"
+ "function selfCheck(){if(!st)return;if(!obs)watchV();if(drifted())guardKick();}"
// Watch the video's style attribute for foreign writes.
+ "function watchV(){if(obs||!st||!st.v||typeof MutationObserver==='undefined')return;"
+ "try{obs=new MutationObserver(function(){if(writing||!st)return;var v=st.v;"
+ "if(!v||!v.isConnected)return;"
+ "var exp=st.sig?st.sig.substring(st.sig.indexOf('|')+1):null;"
+ "var cur=v.style.getPropertyValue('width')+'x'+v.style.getPropertyValue('height')+'@'"
+ "+v.style.getPropertyValue('left')+','+v.style.getPropertyValue('top')+'|'"
+ "+v.style.getPropertyValue('transform')+'|'+v.style.getPropertyPriority('transform');"
+ "if(exp&&cur!==exp)guardKick();});"
+ "obs.observe(st.v,{attributes:true,attributeFilter:['style']});}catch(e){}}"
+ "window.__rbxInlineFsMode=function(m){try{if(!st||!st.v||!st.v.isConnected)return false;"
+ "if(m!=='fit'&&m!=='fill'&&m!=='zoom')return false;return applyMode(m);}catch(e){return false}};"
// Controls state for the host: opacity of the rightmost top-zone button, then its center y, height,
// right inset and width in physical px and the fade duration in ms; '' when unknown.
+ "window.__rbxInlineFsCtl=function(){try{if(!st||!st.el||!st.el.isConnected)return '';"
+ "var d=window.devicePixelRatio||1,iw=window.innerWidth||0,ih=window.innerHeight||0;"
+ "var bs=st.el.querySelectorAll('button,[role=button]'),ref=null,rb=null;"
+ "for(var i=0;i<bs.length;i++){var b=bs[i];if(!b.getClientRects().length)continue;"
+ "var r=b.getBoundingClientRect();if(r.width<8||r.height<8||r.top>ih*0.3||"
+ "r.bottom<0||r.left<iw*0.5||r.right>iw+1)continue;"
+ "if(!rb||r.right>rb.right){ref=b;rb=r;}}"
+ "var op=-1,fd=0;"
+ "if(ref){op=1;st.ctlSeen=1;"
+ "var n=ref;while(n&&n!==document.documentElement){var c=getComputedStyle(n);"
// Effective opacity is the product over all ancestors.
+ "if(c.display==='none'||c.visibility==='hidden'){op=0;break;}"
+ "var o=parseFloat(c.opacity);if(o<1)op*=o;"
// Duration of the first ancestor transition that covers opacity.
+ "if(!fd){var tp=c.transitionProperty||'';"
+ "if(tp.indexOf('opacity')>=0||tp.indexOf('all')>=0){"
+ "var td=parseFloat(c.transitionDuration)||0;if(td>0)fd=Math.round(td*1000);}}"
+ "n=n.parentElement;}"
// No button found: fall back to YouTube's overlay or autohide classes.
+ "}else{var ov=st.el.querySelector('#player-control-overlay');"
+ "if(ov)op=ov.classList.contains('fadein')?1:0;"
+ "else{var pl=(st.el.classList&&st.el.classList.contains('html5-video-player'))?st.el"
+ ":st.el.querySelector('.html5-video-player');"
+ "if(pl)op=pl.classList.contains('ytp-autohide')?0:1;"
// Controls were seen before but none is visible now: hidden.
+ "else if(st.ctlSeen)op=0;}}"
+ "if(op<0)return '';var s=String(Math.round(op*100)/100);"
+ "if(rb)s+='|'+Math.round((rb.top+rb.height/2)*d)+'|'+Math.round(rb.height*d)"
+ "+'|'+Math.round((iw-rb.right)*d)+'|'+Math.round(rb.width*d)+'|'+fd;"
+ "return s;}catch(e){return ''}};"
// Read-only diagnostic snapshot as space-separated key=value pairs.
+ "window.__rbxInlineFsDiag=function(){try{if(!st)return 'state=none';"
+ "var v=st.v,iw=window.innerWidth||0,ih=window.innerHeight||0,o={mode:mode,reasserts:reasserts,guard:obs?'on':'off'};"
+ "if(v){o.conn=v.isConnected?1:0;o.parentSame=(v.parentElement===st.vc)?1:0;o.ready=v.readyState;o.paused=v.paused?1:0;"
+ "o.t=Math.round(v.currentTime*10)/10;o.res=v.videoWidth+'x'+v.videoHeight;"
+ "try{var q=v.getVideoPlaybackQuality();o.frames=q.totalVideoFrames;o.dropped=q.droppedVideoFrames;}catch(e){}"
+ "var b=v.getBoundingClientRect();o.rect=Math.round(b.left)+','+Math.round(b.top)+','+Math.round(b.width)+'x'+Math.round(b.height);"
+ "var vs=v.style,cur=vs.getPropertyValue('width')+'x'+vs.getPropertyValue('height')+'@'"
+ "+vs.getPropertyValue('left')+','+vs.getPropertyValue('top')+'|'"
+ "+vs.getPropertyValue('transform')+'|'+vs.getPropertyPriority('transform');"
+ "var exp=st.sig?st.sig.substring(st.sig.indexOf('|')+1):'';o.styleOurs=(cur===exp)?1:0;"
+ "var cs=getComputedStyle(v);o.vis=cs.visibility;o.disp=cs.display;o.opac=cs.opacity;"
+ "o.fit=cs.objectFit;o.tf=(cs.transform==='none')?'none':'set';}"
// What sits at the viewport center: veil, player or something else.
+ "var hit=document.elementFromPoint(iw/2,ih/2);"
+ "o.hit=!hit?'null':(hit===st.veil?'veil':(st.el.contains(hit)?'player':'other'));"
+ "o.vp=iw+'x'+ih;o.dpr=window.devicePixelRatio||1;o.veil=(st.veil&&st.veil.isConnected)?1:0;"
+ "var er=st.el.getBoundingClientRect();o.el=Math.round(er.left)+','+Math.round(er.top)+','+Math.round(er.width)+'x'+Math.round(er.height);"
+ "var a=[];for(var k in o)a.push(k+'='+o[k]);return a.join(' ');}catch(e){return 'state=err'}};"
// Intercept requestFullscreen: leaving toggles inline mode off; entering needs a video, a trusted
// gesture within two seconds, live user activation and the host's consent.
+ "function wrap(name){var orig=Element.prototype[name];if(typeof orig!=='function')return;"
+ "Element.prototype[name]=function(){try{"
+ "if(st&&st.el===this){restore(false);return Promise.resolve();}"
+ "if(!st&&hasVideo(this)&&Date.now()-lastG<2000"
+ "&&uaOk()){"
+ "if(ask('enter')==='ok'){expand(this);return Promise.resolve();}}"
+ "}catch(e){}return orig.apply(this,arguments);};"
+ "}wrap('requestFullscreen');wrap('webkitRequestFullscreen');"
// Tell the host the shim is installed.
+ "try{ask('injected')}catch(e){}"
+ "})()";

    /**
     * The shim sends exactly PREFIX, 15 characters, so 64 only caps what is examined.
     */
    private static final int MAX_MSG = 64;
    private static final int MAX_DEF = 48;

    /**
     * Injects the shim into an eligible YouTube tab with a fresh token, and records why other
     * tabs were skipped.
     */
    static void maybeInject(MainActivity a, MainActivity.Tab t, WebView wv, long epoch, String url) {
        // Injection happens only into a tab that is still listed and still owns this WebView.
        if (a == null || t == null || wv == null || !a.tabs.contains(t) || t.wv != wv) return;
        FsInline fs = a.inlineFs();
        // The first matching reason wins, in this order. JavaScript-off and non-YouTube are tested
        // only when none of these applies.
        String skip = t.incognito ? "incognito"
                : t.localDocument ? "local-doc"
                : a.privateWorldActive ? "private-world"
                : a.lockShowing ? "lock-showing" : null;
        // A failure to read the setting is treated as JavaScript off.
        try { if (skip == null && !wv.getSettings().getJavaScriptEnabled()) skip = "js-off"; } catch (Throwable ignore) { skip = "js-off"; }
        // Eligibility is judged on the url passed in, not on the WebView's current URL.
        if (skip == null && !originAllowed(url)) skip = "not-youtube";
        // A skipped tab is recorded for diagnostics, and the current token is left as it is.
        if (skip != null) { fs.injNote(t, wv, epoch, skip); return; }
        // Already injected and acknowledged for this tab, view and epoch.
        if (fs.injTab == t && fs.injEpoch == epoch && fs.injAck && fs.injWv == wv) return;
        // Noting first clears injAck, so only an "injected" prompt that passes the token check for
        // this injection can set it again.
        fs.injNote(t, wv, epoch, null);
        // Each injection gets a fresh token. From now on, prompts carrying any earlier token fail
        // the token check; the token's epoch and tab are set alongside it.
        String token = a.inlineFsToken = newToken();
        a.inlineFsTokenEpoch = epoch;
        a.inlineFsTokenTab = t;
        // Both placeholders are substituted before evaluation, and the geometry slot is left
        // empty. When the shim is already installed in the page, its first statement hands the
        // installed copy the new token and returns early.
        wv.evaluateJavascript(JS.replace("__RBXFS_TOKEN__", token).replace("__RBX_GEOMETRY__", ""), null);
    }
}
