// Stands in for androidx.webkit.WebViewCompat (AndroidX WebKit). The platform WebView has no
// document-start scripts, web message listeners, execution worlds or profiles, so each of these
// throws as AndroidX does when the WebView lacks the feature (WebViewFeature answers false).
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;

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

    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebMessageListener listener) {
        throw WebViewFeature.unsupported();
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, JavaScriptExecutionWorld world,
            WebMessageListener listener) {
        throw WebViewFeature.unsupported();
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        throw WebViewFeature.unsupported();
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
