package com.privonex.ucturbo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptExecutionWorld;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;

final class FsCross {
    // Native-fullscreen size modes, in cycle order: "fit", "fill" and "zoom".
    // Only "zoom" is gated per video on whether the page supports it.
    private static final int MAX_MSG = 64;
    private static final String WORLD_NAME = "rbxFsCrossWorld";
    private static final String LISTENER_NAME = "rbxFsCross";
    private static final String[] SITES = {
            "animesalt.to",
            "megaplay.buzz",
    };

    // The injected script. It announces fullscreen entry/exit (rbx-fs-on /
    // rbx-fs-off), answers the nonce handshake (rbx-ch -> rbx-hello) and,
    // once a nonce is set, applies fit/fill/zoom commands to the fullscreen
    // video, acknowledging each with the mode, nonce and request generation.
    // Only the inline styles it set itself are restored on exit or on "fit".
    static final String JS = "(function(){"
            + "if(window.__rbxFsCross)return;window.__rbxFsCross=1;"
            + "var mode='fit',last='fit',nonce=null,target=null,owned=null,announced=false;"
            + "function vid(){var f=document.fullscreenElement||document.webkitFullscreenElement;"
            + "if(!f)return null;if(f.tagName==='VIDEO')return f;return f.querySelector?f.querySelector('video'):null;}"
            + "function setp(v,k,val){if(!owned[k])owned[k]=[v.style.getPropertyValue(k),v.style.getPropertyPriority(k),null];"
            + "v.style.setProperty(k,val,'important');owned[k][2]=val;}"
            + "function touched(v,k){var o=owned[k];return o&&(v.style.getPropertyValue(k)!==o[2]||v.style.getPropertyPriority(k)!=='important');}"
            + "function restore(v){var div=false;if(!owned)return div;"
            + "for(var k in owned){var o=owned[k];try{"
            + "if(v.style.getPropertyValue(k)===o[2]&&v.style.getPropertyPriority(k)==='important'){"
            + "if(o[0])v.style.setProperty(k,o[0],o[1]);else v.style.removeProperty(k);"
            + "}else div=true;}catch(e){}}owned=null;return div;}"
            + "function hello(){var f=document.fullscreenElement||document.webkitFullscreenElement,v=vid();"
            + "return 'rbx-hello:'+nonce+':'+((f&&v&&f!==v)?'z':'nz');}"
            + "function ack(kind,m,g){try{rbxFsCross.postMessage(kind+':'+m+':'+nonce+':'+g)}catch(e){}}"
            + "function apply(g){var v=vid(),div=false;"
            + "if(target&&target!==v){try{restore(target)}catch(e){}target=null;}"
            + "if(!v){ack('rbx-mode-no',mode,g);return;}"
            + "if(target!==v){target=v;owned={};}"
            + "if(mode==='fit'){div=restore(v);target=null;ack(div?'rbx-mode-partial':'rbx-mode-ok',mode,g);return;}"
            + "if(mode==='zoom'){var f=document.fullscreenElement||document.webkitFullscreenElement;"
            + "if(!(f&&f!==v)){mode=last;ack('rbx-mode-no','zoom',g);return;}}"
            + "var list=[['object-fit','cover'],['width','100%'],['height','100%']];"
            + "if(mode==='zoom')list.push(['transform','scale(1.125)'],['transform-origin','center center']);"
            + "else list.push(['transform','none']);"
            + "for(var i=0;i<list.length;i++){var k=list[i][0];"
            + "if(touched(v,k)){div=true;continue;}"
            + "try{setp(v,k,list[i][1])}catch(e){div=true;}}"
            + "ack(div?'rbx-mode-partial':'rbx-mode-ok',mode,g);}"
            + "function onFs(){var v=vid();"
            + "if(target){try{restore(target)}catch(e){}target=null;}"
            + "if(v){if(!announced){announced=true;"
            + "try{if(window.rbxFsCross&&rbxFsCross.postMessage)rbxFsCross.postMessage('rbx-fs-on')}catch(e){}}"
            + "}else if(announced){announced=false;var n=nonce;nonce=null;owned=null;"
            + "try{if(window.rbxFsCross&&rbxFsCross.postMessage)rbxFsCross.postMessage(n?('rbx-fs-off:'+n):'rbx-fs-off')}catch(e){}}}"
            + "document.addEventListener('fullscreenchange',onFs,true);"
            + "document.addEventListener('webkitfullscreenchange',onFs,true);"
            + "function bind(){try{if(window.rbxFsCross)rbxFsCross.onmessage=function(ev){"
            + "var m=ev&&ev.data;if(typeof m!=='string')return;"
            + "if(m.indexOf('rbx-ch:')===0&&m.length===23){nonce=m.substring(7);"
            + "try{rbxFsCross.postMessage(hello())}catch(e){}return;}"
            + "if(!nonce)return;"
            + "var mm=/^(fit|fill|zoom):([0-9]{1,9})$/.exec(m);if(!mm)return;"
            + "last=mode;mode=mm[1];apply(mm[2]);};"
            + "}catch(e){}}bind();"
            + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',bind);"
            + "})()";

    private FsCross() {
    }

    // True only for https URLs whose host (minus a leading "www.") is one of
    // SITES or a subdomain of one. Parsed with android.net.Uri, never regex.
    static boolean hostAllowed(String url) {
        if (url == null || !url.startsWith("https://")) return false;
        String host;
        try {
            host = Uri.parse(url).getHost();
        } catch (Throwable t) {
            return false;
        }
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) host = host.substring(4);
        for (String site : SITES) {
            if (host.equals(site) || host.endsWith("." + site)) return true;
        }
        return false;
    }

    private static Boolean featOk;

    /**
     * The result is cached after the first call. A Throwable from the feature check counts as
     * unsupported.
     */
    static boolean featuresOk() {
        if (featOk == null) {
            boolean ok = false;
            try {
                ok = WebViewFeature.isFeatureSupported("JS_INJECTION_IN_FRAME_AND_WORLD");
            } catch (Throwable ignored) {
            }
            featOk = ok;
        }
        return featOk;
    }

    /**
     * Origin rules for the listener and the script, kept in step with hostAllowed: each site
     * itself plus any subdomain, https only.
     */
    private static HashSet<String> rules() {
        HashSet<String> r = new HashSet<>();
        for (String site : SITES) {
            r.add("https://" + site);
            r.add("https://*." + site);
        }
        return r;
    }

    /**
     * 8 random bytes become 16 lowercase hex digits, e.g. byte 0xA3 becomes "a3". The & 0xF undoes
     * sign extension of negative bytes. The page checks for exactly 23 chars in "rbx-ch:" plus
     * this value.
     */
    private static String newNonce() {
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(16);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16))
                    .append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    static Bridge attach(MainActivity a, MainActivity.Tab tab, WebView wv) {
        // Incognito tabs never get a bridge. A null return means there is no fullscreen size
        // control for this WebView.
        if (a == null || tab == null || wv == null || tab.incognito) return null;
        if (!featuresOk()) return null;
        try {
            JavaScriptExecutionWorld world = WebViewCompat.getExecutionWorld(wv, WORLD_NAME);
            Bridge bridge = new Bridge(a, tab);
            bridge.world = world;
            bridge.webView = wv;
            try {
                // The listener is registered before the script, so the script's first messages
                // have a receiver. If injection fails, the listener is removed again.
                WebViewCompat.addWebMessageListener(wv, LISTENER_NAME, rules(), world, bridge);
                try {
                    bridge.script = WebViewCompat.addJavaScriptOnEvent(
                            wv, JS, 0, rules(), world);
                    // Registers detach to run when the WebView is retired.
                    WebViewLife445.onRetire(wv, bridge::detach);
                    return bridge;
                } catch (Throwable t) {
                    try {
                        WebViewCompat.removeWebMessageListener(wv, world, LISTENER_NAME);
                    } catch (Throwable ignored) {
                    }
                    // Keep the bridge inert in case the listener survived removal.
                    bridge.failClosed();
                    return null;
                }
            } catch (Throwable t) {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    static final class Bridge implements WebViewCompat.WebMessageListener {
        private final MainActivity a;
        private final MainActivity.Tab tab;
        private WebView webView;
        private JavaScriptExecutionWorld world;
        private ScriptHandler script;
        private final Handler ui = new Handler(Looper.getMainLooper());
        private JavaScriptReplyProxy proxy;
        private String nonce;
        private String pendingMode;
        private int reqGen;
        private boolean zoomUnsupported;
        // Reply proxy from an rbx-fs-on that arrived before native fullscreen
        // was entered; consumed by nativeEnter or dropped after a timeout.
        private JavaScriptReplyProxy pendProxy;
        private int pendGen;
        // Tab permission epoch captured when pendProxy was stashed.
        private long pendEpoch;
        // Session generation, bumped on every session start and clear.
        private int fsGen;
        /**
         * Fires 700 ms after a command. It only acts if the ack never arrived, and it bumps reqGen
         * so a late ack no longer matches.
         */
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (pendingMode != null) {
                    pendingMode = null;
                    reqGen++; // the late ack (if any) is stale
                    RabexToast.show(a, "Size option unavailable for this video", Toast.LENGTH_SHORT);
                }
            }
        };

        Bridge(MainActivity a, MainActivity.Tab tab) {
            this.a = a;
            this.tab = tab;
        }

        // True while this bridge's tab is the current, listed tab bound to the
        // given WebView and showing an allowed host.
        private boolean tabBound(WebView w) {
            // Each condition rejects a message coming from a background, closed or re-pointed tab,
            // or from a tab that has navigated off the allowed sites.
            return a.tab() == tab && a.tabs.contains(tab)
                    && tab.wv == w && tab.url != null && hostAllowed(tab.url);
        }

        // Activates the session: mints the nonce and starts the handshake.
        // pendGen/fsGen fence any other pending path first.
        private void startSession(JavaScriptReplyProxy p) {
            pendProxy = null;
            pendGen++;
            fsGen++;
            nonce = newNonce();
            proxy = p;
            zoomUnsupported = false;
            pendingMode = null;
            reqGen++;
            // Drops the timeout of any earlier request, because that request's ack can no longer
            // match after the reqGen bump.
            ui.removeCallbacks(timeout);
            try {
                proxy.postMessage("rbx-ch:" + nonce);
            } catch (Throwable t) {
                // The session stays inactive if the challenge cannot be sent, so every later
                // command or ack is ignored until the next rbx-fs-on.
                proxy = null;
                nonce = null;
            }
        }

        // Invalidates the session and every generation counter; leaves the
        // pending request, if any, dead (its late ack fails the gen check).
        private void clearSession() {
            proxy = null;
            nonce = null;
            pendingMode = null;
            zoomUnsupported = false;
            pendProxy = null;
            pendGen++;
            fsGen++;
            ui.removeCallbacks(timeout);
            reqGen++; // any in-flight reply is stale from here on
        }

        @Override
        public void onPostMessage(WebView w, WebMessageCompat message, Uri uri, boolean isMainFrame,
                                   JavaScriptReplyProxy rp) {
            if (dead) return;
            // The cheap checks come first. Non-string, null and oversized data is dropped before
            // the URL and tab are examined.
            if (message.getType() != WebMessageCompat.TYPE_STRING) return;
            String data = message.getData();
            if (data == null) return;
            if (data.length() > MAX_MSG) return;
            if (uri == null || !hostAllowed(uri.toString())) return;
            if (!tabBound(w)) return;
            if (data.equals("rbx-fs-on")) {
                if (a.customView == null) {
                    // Native fullscreen not entered yet: stash the proxy for
                    // nativeEnter, dropping it if it stays unused.
                    pendProxy = rp;
                    pendEpoch = tab.permissionEpoch;
                    // The timer only clears the stash it was posted for. Any later stash,
                    // nativeEnter or session change bumps pendGen, which turns the timer into a
                    // no-op.
                    int g = ++pendGen;
                    ui.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pendGen == g) pendProxy = null;
                        }
                    }, 3000);
                } else {
                    // Native fullscreen is already up, so the session starts immediately.
                    startSession(rp);
                }
                return;
            }
            // Bare rbx-fs-off (no session nonce): only drops a stashed proxy.
            if (data.equals("rbx-fs-off")) {
                // The page sends the bare form when no nonce was ever set, so there is no session
                // to end here.
                pendProxy = null;
                pendGen++;
                return;
            }
            // rbx-fs-off:<nonce> ends the session only when the nonce matches.
            if (data.startsWith("rbx-fs-off:")) {
                // 27 is "rbx-fs-off:" (11 chars) plus the 16-char nonce, so only a message
                // carrying exactly this session's nonce at offset 11 ends it.
                if (nonce != null && data.length() == 27
                        && data.regionMatches(11, nonce, 0, 16))
                    clearSession();
                return;
            }
            if (nonce == null || proxy == null) return;
            if (data.startsWith("rbx-hello:")) {
                // The nonce starts after "rbx-hello:" (10 chars). The page answers ":z" when the
                // fullscreen element is a container distinct from the video, which is the only
                // case where its zoom can apply.
                if (data.regionMatches(10, nonce, 0, 16)
                        && (data.endsWith(":z") || data.endsWith(":nz"))) {
                    // Stays true for the session, so nextAfter and cycleTo skip zoom.
                    zoomUnsupported = data.endsWith(":nz");
                    // Re-apply the last chosen size mode to the new session.
                    String mode = a.inlineFsSizeMode;
                    if (mode != null && !mode.equals("fit")) {
                        // A remembered zoom falls back to fill when this video cannot zoom. A
                        // remembered fit needs no command because fit is the page's default.
                        cycleTo(mode.equals("zoom") && zoomUnsupported ? "fill" : mode);
                    }
                    return;
                }
                return;
            }
            // Acks are ignored unless a request is outstanding, and they must match its mode,
            // nonce and generation exactly.
            if (pendingMode == null) return;
            // Matches the page's ack format kind:mode:nonce:gen, e.g.
            // "rbx-mode-ok:fill:<nonce>:5". The longest form stays under MAX_MSG (17+4+1+16+1+9 =
            // 48 chars).
            String marker = ":" + pendingMode + ":" + nonce + ":" + reqGen;
            if (data.equals("rbx-mode-ok" + marker)) {
                String mode = pendingMode;
                pendingMode = null;
                reqGen++;
                ui.removeCallbacks(timeout);
                // Only a full "ok" commits the mode as the activity-wide choice reused for later
                // sessions.
                a.inlineFsSizeMode = mode;
                a.updateInlineFsSizeLabel();
                RabexToast.show(a, UiText.t("Video size: ") + mode, Toast.LENGTH_SHORT);
                return;
            }
            if (data.equals("rbx-mode-partial" + marker)) {
                // The page overrode part of our styles; the mode is not committed.
                pendingMode = null;
                reqGen++;
                ui.removeCallbacks(timeout);
                android.util.Log.w("FsCross", "site style override; mode not committed");
                RabexToast.show(a, "Size option unavailable for this video", Toast.LENGTH_SHORT);
                return;
            }
            if (data.equals("rbx-mode-no" + marker)) {
                // The page answers "no" to zoom when the video is not inside a distinct fullscreen
                // container, so zoom is hidden for the rest of the session.
                if (pendingMode.equals("zoom")) zoomUnsupported = true;
                pendingMode = null;
                reqGen++;
                ui.removeCallbacks(timeout);
                RabexToast.show(a, "Size option unavailable for this video", Toast.LENGTH_SHORT);
            }
        }

        /**
         * Cycles fit, fill, zoom, fit, skipping zoom when unsupported. Null or unknown input
         * yields fit.
         */
        String nextAfter(String mode) {
            if ("fit".equals(mode)) return "fill";
            if ("fill".equals(mode)) return zoomUnsupported ? "fit" : "zoom";
            return "fit";
        }

        // Sends a size-mode command to the page; false if no session is
        // active, a request is pending, or the mode is not available.
        boolean cycleTo(String mode) {
            if (proxy == null || nonce == null || pendingMode != null) return false;
            if (!mode.equals("fit") && !mode.equals("fill") && !mode.equals("zoom")) return false;
            if (mode.equals("zoom") && zoomUnsupported) return false;
            // reqGen is bumped before sending, so the ack must echo this exact value. It is not
            // rolled back if the send fails.
            reqGen++;
            pendingMode = mode;
            try {
                // The page accepts only fit|fill|zoom followed by 1 to 9 digits, so reqGen must
                // stay within nine digits for a command to be applied.
                proxy.postMessage(mode + ":" + reqGen);
            } catch (Throwable t) {
                pendingMode = null;
                return false;
            }
            ui.removeCallbacks(timeout);
            ui.postDelayed(timeout, 700);
            return true;
        }

        // Native fullscreen entered: starts a session with the stashed proxy
        // if it is still valid for this tab.
        void nativeEnter() {
            JavaScriptReplyProxy p = pendProxy;
            pendProxy = null;
            pendGen++;
            if (p == null) return;
            // A permission-epoch change since the stash invalidates the proxy.
            if (pendEpoch != tab.permissionEpoch) return;
            if (!tabBound(tab.wv)) return;
            startSession(p);
        }

        void nativeExit() {
            clearSession();
        }

        void onNav() {
            clearSession();
        }

        // Set once the bridge is detached or failed; messages are then ignored.
        private boolean dead;

        boolean owns(WebView w) {
            return w != null && webView == w;
        }

        /**
         * Marks the bridge dead so onPostMessage ignores everything, even if the listener is still
         * registered.
         */
        private void failClosed() {
            dead = true;
            clearSession();
            script = null;
            webView = null;
            world = null;
        }

        /**
         * Idempotent through dead. The script and listener are only removed while
         * WebViewLife445.live reports the WebView as usable.
         */
        void detach() {
            if (dead) return;
            dead = true;
            clearSession();
            boolean alive = WebViewLife445.live(webView);
            try {
                if (script != null && alive) script.remove();
            } catch (Throwable ignored) {
            }
            script = null;
            if (alive) {
                try {
                    if (world != null) {
                        WebViewCompat.removeWebMessageListener(webView, world, LISTENER_NAME);
                    }
                } catch (Throwable ignored) {
                }
            }
            webView = null;
            world = null;
        }
    }
}
