/*
 * Builds a WebViewClient for the prewarmed spare WebView. When that WebView's renderer process
 * dies, the client clears the activity's spare references, destroys the WebView and logs the
 * event.
 */
package com.privonex.ucturbo;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class RendererGone439 {
    private RendererGone439() {}

    static WebViewClient spare(final MainActivity activity) {
        return new WebViewClient() {
            public boolean onRenderProcessGone(WebView web, RenderProcessGoneDetail detail) {
                try {
                    // Because of this identity check, a client attached to a WebView that is no
                    // longer the spare only logs the event and leaves the current spare alone.
                    if (activity.prewarmedWeb == web) {
                        // Drop the prewarmed spare whose renderer died.
                        activity.prewarmedWeb = null;
                        activity.prewarmContext = null;
                        WebViewLife445.destroy(null, web);
                    }
                } catch (Throwable ignored) {
                }
                // This line sits outside the try, so the event is logged even when the cleanup
                // throws.
                RingLog439.note(activity, "web.renderer-gone.spare", null);
                return true; // handled — the app keeps running
            }
        };
    }
}
