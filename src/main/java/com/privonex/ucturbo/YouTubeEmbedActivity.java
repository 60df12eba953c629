/*
 * Shows one YouTube video in a WebView after a fresh server check, with buttons to open the video
 * externally or to close. onCreate validates the intent's videoId and the consent flags, builds
 * the layout and the locked-down WebView, then hands loadVideo to a single background thread.
 * loadVideo calls YouTubeCatalog.verify and posts back to the main thread to either show the title
 * and load the iframe player page or show an error. stop is the shared, idempotent teardown: it
 * drops pending UI posts, interrupts the worker and halts playback, and onPause, onStop, onDestroy
 * and back press all call it.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Visible official YouTube embed player. It exposes no audio-only, hidden,
// background or download controls.
public final class YouTubeEmbedActivity extends Activity {
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs verify; stop calls shutdownNow on it, and the interrupt is noticed
     * inside YouTubeCatalog.transport.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    String id = "";
    /**
     * Set once by stop; posted callbacks check it so they do not touch views after teardown.
     */
    boolean stopped;
    @Nullable TextView state;
    /**
     * Cleared when this view's render process dies and in onDestroy, so readers must handle null.
     */
    @Nullable WebView web;

    @Override protected void onCreate(@Nullable Bundle s) {
        super.onCreate(s);
        ScreenshotPolicy.publicWindow(getWindow());
        id = getIntent().getStringExtra("videoId");
        // The activity continues only with a valid 11-character ID, the stored consent flag and
        // POLICY_APPROVED all true; otherwise it finishes before building views or starting
        // network work.
        boolean confirmed = id != null && id.matches("[A-Za-z0-9_-]{11}")
                && getSharedPreferences("uct", MODE_PRIVATE).getBoolean("ytTestConsentV2", false)
                && YouTubeHomeSection.POLICY_APPROVED;
        if (!confirmed) { finish(); return; }
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(20, 16, 20, 16);
        page.setBackgroundColor(Color.rgb(16, 24, 32));
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in these layout parameters.
        scroll.addView(page, new ScrollView.LayoutParams(-1, -1));
        setContentView(scroll);

        state = new TextView(this);
        state.setTextColor(Color.WHITE);
        state.setText("Verifying YouTube availability…");
        page.addView(state, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button open = new Button(this);
        open.setText("Open YouTube");
        // This activity finishes before the external viewer starts; the RuntimeException catch
        // covers ActivityNotFoundException when no app can handle the URL.
        open.setOnClickListener(v -> {
            String url = "https://www.youtube.com/watch?v=" + id;
            finish();
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (RuntimeException ignored) { }
        });
        // Zero width with weight 1 on both buttons splits the row evenly.
        actions.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        actions.addView(close, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); // Official YouTube iframe API is required for reliable embed load/error events.
        // Storage, file and content access are off, and pages cannot open windows on their own.
        ws.setDomStorageEnabled(false);
        ws.setDatabaseEnabled(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        // Playback needs no user gesture here, but the page itself sets autoplay to 0.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        // CookieManager is process-wide, so this clears cookies for every WebView in the app, then
        // refuses new first-party cookies and third-party cookies for this view.
        cm.removeAllCookies(null);
        cm.setAcceptCookie(false);
        cm.setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                String msg = m.message();
                // The page logs player errors as RABEX_YT_ERROR_ plus the code; that prefix is 15
                // characters, so "RABEX_YT_ERROR_150" shows "150".
                if (msg.startsWith("RABEX_YT_ERROR_")) state.setText(UiText.t("YouTube embed error ") + msg.substring(15) + ". Use Open YouTube.");
                return true; // Consume console messages so they are not logged.
            }
            // Fullscreen requests are dismissed at once through the callback, so no custom view is
            // ever shown.
            @Override public void onShowCustomView(View view, CustomViewCallback cb) { cb.onCustomViewHidden(); }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures are reported; subresource errors are ignored.
                if (r.isForMainFrame()) state.setText(UiText.t("YouTube player unavailable. Use Open YouTube."));
            }
            @Override public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
                // Clears the field when the lost view is this one, so stop and onDestroy skip the
                // dead view; the returned value tells WebView whether the loss was handled.
                if (v == web) web = null; return Priv450.ytGone(YouTubeEmbedActivity.this, v);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads such as the player iframe are not intercepted.
                if (!request.isForMainFrame()) return false;
                Uri u = request.getUrl();
                // Main-frame navigation is allowed only to https on host com.rabex.browser;
                // anything else is blocked and the user is pointed to the Open YouTube button.
                if ("https".equals(u.getScheme()) && "com.rabex.browser".equals(u.getHost())) return false;
                state.setText(UiText.t("Use Open YouTube for external pages.")); return true;
            }
        });
        // The player gets the full screen height, placed below the header inside the scroll view.
        page.addView(web, new LinearLayout.LayoutParams(-1, getResources().getDisplayMetrics().heightPixels));
        worker.execute(this::loadVideo);
    }

    /**
     * Runs on worker; the result is always handed to the main thread through ui.
     */
    private void loadVideo() {
        try {
            YouTubeCatalog.Video video = YouTubeCatalog.verify(id);
            ui.post(() -> {
                // The activity may have been stopped or finished while verify was running.
                if (stopped || isFinishing() || isDestroyed()) return;
                state.setText(video.title + "\n" + video.channel + UiText.t(" · YouTube"));
                // The same origin serves as the page's base URL and as the player's origin
                // parameter, so the two match.
                String origin = "https://" + getPackageName();
                // verify has already limited id to letters, digits, underscore and hyphen, none of
                // which can end the quoted literal; the page stops the video when it is hidden or
                // unloaded.
                String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                        + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
                        + "<style>html,body{margin:0;width:100%;height:100%;background:#101820}#player{width:100%;height:100%;min-width:200px;min-height:200px}</style></head><body><div id='player'></div>"
                        + "<script src='https://www.youtube.com/iframe_api'></script><script>"
                        + "var p;function onYouTubeIframeAPIReady(){p=new YT.Player('player',{videoId:'" + id + "',playerVars:{autoplay:0,controls:1,playsinline:1,origin:'" + origin + "'},"
                        + "events:{onError:function(e){console.log('RABEX_YT_ERROR_'+e.data);}}});}"
                        + "function stop(){if(p&&p.stopVideo)p.stopVideo();}document.addEventListener('visibilitychange',function(){if(document.hidden)stop();});"
                        + "window.addEventListener('pagehide',stop);</script></body></html>";
                web.loadDataWithBaseURL(origin + "/", html, "text/html", "UTF-8", null);
            });
        } catch (Exception e) {
            // Any failure lands here, including an interrupt from stop, which is why stopped is
            // checked before updating the text.
            ui.post(() -> { if (!stopped) state.setText(UiText.t("Video unavailable or current status could not be verified. Use Open YouTube.")); });
        }
    }

    void stop() {
        if (stopped) return;
        stopped = true;
        // Drops any pending loadVideo result so it cannot load the player after teardown.
        ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        WebView w = web;
        if (w != null) {
            // p is the page's global player variable, so playback is halted before the view is
            // paused and blanked.
            w.evaluateJavascript("if(window.p&&p.stopVideo)p.stopVideo();", null);
            w.onPause();
            w.stopLoading();
            // Loading a blank page unloads the player document.
            w.loadUrl("about:blank");
        }
    }

    /**
     * Leaving the foreground ends this screen; the isFinishing check avoids finishing twice.
     */
    @Override protected void onPause() { stop(); super.onPause(); if (!isFinishing()) finish(); }
    @Override protected void onStop() { stop(); super.onStop(); }
    @Override protected void onDestroy() {
        stop();
        // The view is destroyed only after stop has blanked it.
        if (web != null) { web.removeAllViews(); web.destroy(); web = null; }
        super.onDestroy();
    }
    @Override public void onBackPressed() { stop(); super.onBackPressed(); }
}
