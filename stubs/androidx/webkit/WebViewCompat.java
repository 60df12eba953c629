// Stands in for androidx.webkit.WebViewCompat (AndroidX WebKit). Web message listeners hand on
// to the platform's addJavascriptInterface. The platform has no document-start scripts, execution
// worlds or profiles, so each of these throws as AndroidX does when the WebView lacks the feature
// (WebViewFeature answers false).
package androidx.webkit;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class WebViewCompat {
    private WebViewCompat() {}

    /** Receives the messages a page posts to an injected object. */
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
            Set<String> allowedOriginRules) {
        throw WebViewFeature.unsupported();
    }

    public static ScriptHandler addJavaScriptOnEvent(WebView webView, String script, int event,
            Set<String> allowedOriginRules, JavaScriptExecutionWorld world) {
        throw WebViewFeature.unsupported();
    }

    public static JavaScriptExecutionWorld getExecutionWorld(WebView webView, String name) {
        throw WebViewFeature.unsupported();
    }

    /**
     * Injects jsObjectName, whose postMessage(String) reaches the listener on the main thread
     * where the page's origin (of the WebView's current URL; the platform bridge can't tell frames
     * apart, so every message counts as the main frame's) matches a rule. Replies go to the
     * object's onmessage through evaluateJavascript.
     */
    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebMessageListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) {
                main.post(() -> webView.evaluateJavascript("(function(){var o=window["
                        + JSONObject.quote(jsObjectName) + "];if(o&&typeof o.onmessage==='function')"
                        + "o.onmessage({data:" + JSONObject.quote(message) + "});})()", null));
            }
        };
        webView.addJavascriptInterface(new Port(message -> main.post(() -> {
            Uri origin = origin(webView.getUrl());
            if (allowed(origin, allowedOriginRules)) {
                listener.onPostMessage(webView, new WebMessageCompat(message), origin, true, reply);
            }
        })), jsObjectName);
    }

    /** The object a page sees: only postMessage is exposed to its script. */
    private static final class Port {
        private final Consumer<String> sink;

        Port(Consumer<String> sink) {
            this.sink = sink;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            sink.accept(message);
        }
    }

    /** scheme://host[:port] with a default port left out, or "null" for an opaque origin. */
    private static Uri origin(String url) {
        Uri u = url == null ? null : Uri.parse(url);
        if (u == null || u.getScheme() == null || u.getHost() == null) return Uri.parse("null");
        String scheme = u.getScheme().toLowerCase(Locale.ROOT);
        int port = u.getPort();
        return Uri.parse(scheme + "://" + u.getHost().toLowerCase(Locale.ROOT)
                + (port == -1 || port == defaultPort(scheme) ? "" : ":" + port));
    }

    private static int defaultPort(String scheme) {
        return "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
    }

    /** AndroidX's rules: "*", or scheme://host[:port] where host may begin "*." for subdomains. */
    private static boolean allowed(Uri origin, Set<String> rules) {
        for (String rule : rules) {
            if ("*".equals(rule)) return true;
            Uri r = Uri.parse(rule);
            if (origin.getHost() == null || r.getScheme() == null || r.getHost() == null
                    || !r.getScheme().equalsIgnoreCase(origin.getScheme())) continue;
            String scheme = origin.getScheme(), host = r.getHost().toLowerCase(Locale.ROOT);
            int port = r.getPort() == -1 ? defaultPort(scheme) : r.getPort();
            int at = origin.getPort() == -1 ? defaultPort(scheme) : origin.getPort();
            if (port == at && (host.startsWith("*.") ? origin.getHost().endsWith(host.substring(1))
                    : origin.getHost().equals(host))) return true;
        }
        return false;
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, JavaScriptExecutionWorld world,
            WebMessageListener listener) {
        throw WebViewFeature.unsupported();
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        webView.removeJavascriptInterface(jsObjectName);
    }

    public static void removeWebMessageListener(WebView webView, JavaScriptExecutionWorld world,
            String jsObjectName) {
        throw WebViewFeature.unsupported();
    }

    public static void setProfile(WebView webView, String profileName) {
        throw WebViewFeature.unsupported();
    }

    public static Profile getProfile(WebView webView) {
        throw WebViewFeature.unsupported();
    }
}
