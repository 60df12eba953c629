/*
 * Extends WebView and forwards scroll, over-scroll and touch events to EdgeHaptics442 and Fs451,
 * swallowing any error they throw so the WebView's own handling still runs. On each touch-down it
 * records the time and this view on the owning MainActivity, found either directly or through a
 * MutableContextWrapper.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class RabexWebView extends WebView {
    /**
     * One instance per WebView, so its state is not shared between views.
     */
    final EdgeHaptics442 edge442 = new EdgeHaptics442();

    public RabexWebView(Context ctx) { super(ctx); }
    public RabexWebView(Context ctx, AttributeSet attrs) { super(ctx, attrs); }
    public RabexWebView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override public void destroy() {
        // Retired before super.destroy; an error there does not stop the destroy.
        try { WebViewLife445.retire(this); } catch (Throwable ignored) {}
        super.destroy();
    }

    @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Passes the new and old top positions together with the vertical scroll offset, range and
        // extent.
        try { edge442.scrolled(this, top, oldTop, computeVerticalScrollOffset(),
                computeVerticalScrollRange(), computeVerticalScrollExtent()); } catch (Throwable ignored) {}
    }

    /** Passes vertical over-scroll clamping on to Fs451. */
    @Override protected void onOverScrolled(int x, int y, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(x, y, clampedX, clampedY);
        try { Fs451.over(this, y, clampedY); } catch (Throwable ignored) {}
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // These run before super, so they also see events that the WebView later consumes.
        try { edge442.touch(event); } catch (Throwable ignored) {}
        try { Fs451.touch(this, event); } catch (Throwable ignored) {}
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Context ctx = getContext();
            // Looks through only one MutableContextWrapper layer to find the activity.
            MainActivity activity = ctx instanceof MainActivity ? (MainActivity) ctx : null;
            if (activity == null && ctx instanceof MutableContextWrapper) {
                Context b = ((MutableContextWrapper) ctx).getBaseContext();
                if (b instanceof MainActivity) activity = (MainActivity) b;
            }
            if (activity != null) { activity.inlineFsLastTouch = SystemClock.uptimeMillis(); activity.inlineFsLastTouchWv = this; }
        }
        return super.dispatchTouchEvent(event);
    }
}
