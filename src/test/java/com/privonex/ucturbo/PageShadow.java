package com.privonex.ucturbo;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's page engine as far as the pages tests need it, over Robolectric's WebView: a page
 * given as HTML reports its own title, a page saves as a web archive of what it shows, and the
 * scripts run in a page are kept; below, the network and traffic counters the tests drive.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    private String html;
    /** Every script the app ran in the page, in order. */
    final java.util.List<String> scripts = new java.util.ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    @Implementation @Override
    protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
        super.loadDataWithBaseURL(base, data, mime, enc, history);
        html = data;
    }

    @Implementation @Override
    protected void loadUrl(String url, java.util.Map<String, String> headers) {
        super.loadUrl(url, headers);
        html = null;
    }

    @Implementation @Override
    protected String getTitle() {
        int at = html == null ? -1 : html.indexOf("<title>");
        return at < 0 ? super.getTitle() : android.text.Html.fromHtml(html.substring(at + 7,
                html.indexOf("</title>", at)), android.text.Html.FROM_HTML_MODE_LEGACY).toString();
    }

    @Implementation
    protected void saveWebArchive(String file, boolean autoname, ValueCallback<String> done) {
        String page = html != null ? html : "<html><title>" + getTitle() + "</title>" + getUrl() + "</html>";
        String saved = file;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(page.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            saved = null;
        }
        String result = saved;
        new Handler(Looper.getMainLooper()).post(() -> done.onReceiveValue(result));
    }

    /**
     * A network's connections as the JVM opens them: Robolectric's Network hands on to Android's
     * own HTTP stack, whose network-bound name lookup it lacks.
     */
    @Implements(android.net.Network.class)
    public static class Net extends org.robolectric.shadows.ShadowNetwork {
        @Implementation
        protected java.net.URLConnection openConnection(java.net.URL url) throws java.io.IOException {
            return url.openConnection();
        }
    }

    /** The kernel's per-app traffic counters, as the test sets them. */
    @Implements(android.net.TrafficStats.class)
    public static class Traffic {
        static long rx, tx;

        @Implementation protected static long getUidRxBytes(int uid) { return rx; }

        @Implementation protected static long getUidTxBytes(int uid) { return tx; }
    }
}
