/*
 * Robolectric tests for video fullscreen started from a page, either by an inline shim that asks
 * through a JavaScript prompt carrying a per-page token or by the engine's own custom fullscreen
 * view. The first test walks one tab through loading, a touch, an accepted prompt, page replies
 * fed in with answer, the size and picture-in-picture controls, and Back. The second test checks
 * FsInline.decide and gestureOk directly, then shows that the running app refuses a prompt that no
 * touch preceded. Page replies go to the callback of the last evaluated script, so each answer
 * must follow the script it replies to.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.PlayerTest.later;
import static com.privonex.ucturbo.PlayerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A page's video in fullscreen: the Fit (fit, fill, zoom) and picture-in-picture controls. */
@RunWith(RobolectricTestRunner.class)
public class PageFullscreenTest {
    /** The page answers the script the app ran last. */
    static void answer(WebView wv, String value) {
        // Only the callback of the most recent evaluateJavascript call is reached, so a reply must
        // be sent before the app runs another script. The value is JSON-encoded as the engine
        // returns it, which is why callers pass escaped quotes.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        // Runs the work the callback queued on the main looper, so assertions made after answer
        // see its effects.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Covers inline fullscreen from the prompt through to exit, then the engine's custom-view path
     * in the same tab, checking that the bottom navigation hides and comes back.
     */
    @Test public void youTubeInlineAndNativeFullscreenWithFitAndPipControls() {
        MainActivity a = StartTest.start();
        String url = "https://m.youtube.com/watch?v=abc";
        a.urlEdit.setText(url);
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        WebView wv = a.tab().wv;
        ShadowWebView page = shadowOf(wv);
        // The page loads: the inline shim goes in with a fresh token.
        page.getWebViewClient().onPageStarted(wv, url, null);
        page.getWebViewClient().onPageFinished(wv, url);
        // The injected script must quote the activity's current token, because later prompts have
        // to echo it back.
        assertTrue(page.getLastEvaluatedJavascript().contains("'" + a.inlineFsToken + "'"));

        // The user taps the player's fullscreen button: the shim asks through a prompt.
        long t = SystemClock.uptimeMillis();
        // A touch-down on the page records the recent gesture that the prompt check needs; the
        // second test shows the refusal enter:no:gesture when it is missing.
        wv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        String[] said = new String[1];
        // JsPromptResult's constructor is not public SDK, so it is built through ReflectionHelpers
        // with a receiver that copies the string the app confirms with into said[0].
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class, ClassParameter.from(
                JsResult.ResultReceiver.class, (JsResult.ResultReceiver) r -> said[0] = ((JsPromptResult) r).getStringResult()));
        // The prompt's message is FsInline.PREFIX and its default value is "enter:" plus the
        // token; true means the app took the prompt, and it confirms with "ok".
        assertTrue(page.getWebChromeClient().onJsPrompt(wv, url, FsInline.PREFIX, "enter:" + a.inlineFsToken, result));
        assertEquals("ok", said[0]);
        assertTrue(a.inlineFsActive);
        assertEquals(View.GONE, a.rabexNav.getVisibility());
        // Replies to the first script the app ran after entering; once that reply is handled, the
        // activity requests sensor landscape.
        answer(wv, "\"res=1920x1080\"");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Moves time forward 300 ms so the app runs its next timed script, which the following
        // answer replies to.
        later(300);
        answer(wv, "\"1|100|48|600|48|150\"");
        View fit = StartTest.find(a.outer, "Video size: Fit");
        assertTrue(fit.isShown());
        // The page's controls caught mid-fade at half opacity: ours stay shown.
        later(300);
        // The control-state script is being run again, and the next reply changes only its first
        // field from 1 to 0.5.
        assertTrue(page.getLastEvaluatedJavascript().contains("__rbxInlineFsCtl"));
        answer(wv, "\"0.5|100|48|600|48|150\"");
        later(300);
        assertTrue(fit.isShown());
        // Each tap evaluates __rbxInlineFsMode with the next mode, and the stored mode is checked
        // after the page replies true; the order is fit, fill, zoom.
        tap(fit);
        assertTrue(page.getLastEvaluatedJavascript().contains("__rbxInlineFsMode('fill')"));
        answer(wv, "true");
        assertEquals("fill", a.inlineFsSizeMode);
        // After the first tap the control's label reads Fill, so it is looked up again under that
        // label.
        tap(StartTest.find(a.outer, "Video size: Fill"));
        answer(wv, "true");
        assertEquals("zoom", a.inlineFsSizeMode);
        tap(StartTest.find(a.outer, "Picture in picture"));
        assertTrue(a.isInPictureInPictureMode());
        // Back leaves inline fullscreen: the restore script is the last one run, and the size
        // control is removed from the view tree.
        a.onBackPressed();
        assertFalse(a.inlineFsActive);
        assertEquals(FsInline.RESTORE_JS, page.getLastEvaluatedJavascript());
        assertNull(StartTest.find(a.outer, "Video size: Zoom"));

        // Another page's own fullscreen view: PiP is offered; without the page bridge, no sizes.
        View video = new View(a);
        boolean[] hidden = {false};
        page.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(video, a.customView);
        assertNotNull(StartTest.find(a.outer, "Picture in picture"));
        // Here the size control exists but is hidden, where after the inline exit it was absent.
        assertFalse(StartTest.find(a.outer, "Video size: Zoom").isShown());
        // Back must call the hide callback, clear customView and show the navigation bar again.
        a.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(a.customView);
        assertEquals(View.VISIBLE, a.rabexNav.getVisibility());
    }

    /**
     * Every refused case below differs by one argument from the accepted ENTER call, and the
     * reason is read back from why[0].
     */
    @Test public void inlinePromptsNeedTheTokenTheOriginAndATouch() {
        String yt = "https://www.youtube.com/watch?v=1", t = "0123456789abcdef";
        String[] why = new String[1];
        // A message other than PREFIX is NOT_OURS, whatever the value holds.
        assertEquals(FsInline.Act.NOT_OURS, FsInline.decide("hello", "enter:" + t, true, true, yt, yt, 1, 1, t, false, false, why));
        assertEquals(FsInline.Act.ENTER, FsInline.decide(FsInline.PREFIX, "enter:" + t, true, true, yt, yt, 1, 1, t, false, false, why));
        // The seventh argument set to 2 against 1 in the eighth gives IGNORE with reason
        // token-epoch.
        assertEquals(FsInline.Act.IGNORE, FsInline.decide(FsInline.PREFIX, "enter:" + t, true, true, yt, yt, 2, 1, t, false, false, why));
        assertEquals("token-epoch", why[0]);
        // A different host in the sixth argument gives origin-tab.
        FsInline.decide(FsInline.PREFIX, "enter:" + t, true, true, yt, "https://evil.example/", 1, 1, t, false, false, why);
        assertEquals("origin-tab", why[0]);
        // A plain-http address in the fifth argument gives origin-prompt.
        FsInline.decide(FsInline.PREFIX, "enter:" + t, true, true, "http://m.youtube.com/", yt, 1, 1, t, false, false, why);
        assertEquals("origin-prompt", why[0]);
        // The tenth argument set to true gives native-active.
        FsInline.decide(FsInline.PREFIX, "enter:" + t, true, true, yt, yt, 1, 1, t, true, false, why);
        assertEquals("native-active", why[0]);
        // With the eleventh argument true, an enter prompt is IGNORE but an exit prompt is EXIT.
        assertEquals(FsInline.Act.IGNORE, FsInline.decide(FsInline.PREFIX, "enter:" + t, true, true, yt, yt, 1, 1, t, false, true, why));
        assertEquals(FsInline.Act.EXIT, FsInline.decide(FsInline.PREFIX, "exit:" + t, true, true, yt, yt, 1, 1, t, false, true, why));
        // With the second argument 1999 after the first it passes, and at exactly 2000 after it
        // fails; a first argument of -1 fails even with a later second.
        assertTrue(FsInline.gestureOk(5000, 6999));
        assertFalse(FsInline.gestureOk(5000, 7000));
        assertFalse(FsInline.gestureOk(-1, 10));

        // In the app: a valid prompt without a recent touch on the page is refused.
        MainActivity a = StartTest.start();
        a.urlEdit.setText(yt);
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        WebView wv = a.tab().wv;
        shadowOf(wv).getWebViewClient().onPageStarted(wv, yt, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, yt);
        String[] said = new String[1];
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class, ClassParameter.from(
                JsResult.ResultReceiver.class, (JsResult.ResultReceiver) r -> said[0] = ((JsPromptResult) r).getStringResult()));
        // No touch was dispatched on this page, so the prompt is answered "no" and fullscreen
        // stays off.
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, yt, FsInline.PREFIX, "enter:" + a.inlineFsToken, result);
        assertEquals("no", said[0]);
        assertFalse(a.inlineFsActive);
        assertEquals("enter:no:gesture", a.inlineFs().diagLastEvent(a));
    }
}
