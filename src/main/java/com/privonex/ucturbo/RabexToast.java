/*
 * Shows a short message as a pill view added to an activity's content frame, and falls back to a
 * platform Toast when no live activity or usable root view is found. attach and detach keep a weak
 * reference to the foreground activity, which activity() uses when the given context does not
 * unwrap to one. show builds the pill on the UI thread, first removes any earlier pill tagged TAG,
 * then places the new one above the bottom bars or keyboard using bottomMargin. It schedules a
 * hide runnable and keeps it weakly in pendingHide, so the next show can cancel that timer before
 * removing the old pill.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/** Small status pill shown above the bottom bars, with an optional action button. */
final class RabexToast {
    /**
     * Marks the pill view so a later show can find it with findViewWithTag and remove it.
     */
    static final Object TAG = "rabexToast";
    /**
     * Held weakly so a finished activity can still be collected; null until attach is called.
     */
    static WeakReference<Activity> current;
    /**
     * Latest scheduled hide runnable, held weakly and empty at start; show reads it to cancel the
     * old timer before removing the old pill.
     */
    static WeakReference<Runnable> pendingHide = new WeakReference<>(null);

    static void attach(Activity a) { current = new WeakReference<>(a); }

    static void detach(Activity a) {
        Activity c = current == null ? null : current.get();
        // Clears only when the same activity is passed, so a late detach from an old activity does
        // not drop a newer attach.
        if (c == a) current = null;
    }

    /** Prefer the activity behind the given context; fall back to the weakly
     *  held foreground activity. */
    static Activity activity(Context ctx) {
        Context c = ctx;
        // Unwraps at most 8 ContextWrapper layers and stops when the base is not a wrapper or
        // returns itself, so a self-wrapping context cannot loop forever.
        for (int i = 0; i < 8 && c != null; i++) {
            if (c instanceof Activity) return (Activity) c;
            if (!(c instanceof ContextWrapper)) break;
            Context next = ((ContextWrapper) c).getBaseContext();
            if (next == c) break;
            c = next;
        }
        // May still return null; show then uses a platform Toast.
        return current == null ? null : current.get();
    }

    static void show(Context ctx, CharSequence message, int duration) {
        show(ctx, message, duration, null, null);
    }

    /**
     * Values of 1000 or more are taken as milliseconds. Smaller values are read as Toast
     * constants: any action gives 4000, LENGTH_LONG gives 3500, and anything else gives 2000. For
     * example, 2500 stays 2500, and LENGTH_LONG without an action gives 3500.
     */
    static long holdMs(int duration, boolean hasAction) {
        if (duration >= 1000) return duration;
        return hasAction ? 4000L : (duration == Toast.LENGTH_LONG ? 3500L : 2000L);
    }

    static void show(Context ctx, CharSequence message, int duration,
                      String actionLabel, Runnable action) {
        // Computed once so every fallback path and the pill show the same text.
        CharSequence plainText = Jargon445.plain(message);
        Activity a = activity(ctx);
        Runnable r = () -> {
            // A finishing or destroyed activity cannot host views, so a platform Toast is used.
            if (a == null || a.isFinishing() || a.isDestroyed()) {
                Toast.makeText(ctx, UiText.t(plainText), duration).show();
                return;
            }
            try {
                ViewGroup root = targetRoot(a);
                if (root == null) {
                    Toast.makeText(ctx, UiText.t(plainText), duration).show();
                    return;
                }
                // Never leave two toasts alive when a fast sequence arrives.
                ViewGroup[] roots = new ViewGroup[] {
                        root, (ViewGroup) a.findViewById(android.R.id.content)};
                // Searches both the target root and the activity content, because targetRoot may
                // return another window's content and an old pill may sit in either. Its hide
                // timer is cancelled before removal.
                for (ViewGroup candidate : roots) {
                    if (candidate == null) continue;
                    View old = candidate.findViewWithTag(TAG);
                    if (old != null) {
                        Runnable oldHide = pendingHide.get();
                        if (oldHide != null) old.removeCallbacks(oldHide);
                        candidate.removeView(old);
                    }
                }
                boolean dark = PopupGlass.dark(ctx);
                int accent = PopupGlass.accent(a);
                LinearLayout row = new LinearLayout(ctx);
                row.setTag(TAG);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(ctx, 38));
                row.setBackground(new SettingsFinish(dark, dp(ctx, 16), 0).glassColor(accent).solid());
                row.setElevation(dp(ctx, 5));
                row.setPadding(dp(ctx, 14), dp(ctx, 5), dp(ctx, action != null ? 4 : 14), dp(ctx, 5));
                TextView text = new TextView(ctx);
                text.setText(UiText.t(plainText));
                text.setTextSize(13.5f);
                text.setTextColor(dark ? 0xFFEAF0F6 : 0xFF1B2430);
                text.setMaxLines(3);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setTag("rabexKeepInk");
                // For example, a width of 1000 px gives 880; the text then reserves 110dp beside
                // the divider and button, or 28dp for the side paddings when there is no action.
                int available = (int) (SplitWindow443.w(ctx) * .88f);
                row.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // A one-element array lets the click handler, built before the hide runnable
                // exists, call it later from a lambda.
                final Runnable[] hideRef = new Runnable[1];
                if (action != null && actionLabel != null) {
                    View div = new View(ctx);
                    div.setBackgroundColor(dark ? 0x33FFFFFF : 0x1F000000);
                    LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                            dp(ctx, 1), dp(ctx, 18));
                    dp.leftMargin = dp(ctx, 10); row.addView(div, dp);
                    TextView btn = new TextView(ctx);
                    btn.setText(UiText.t(actionLabel));
                    btn.setTextSize(13.5f);
                    btn.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    btn.setTextColor(accent);
                    btn.setTag("rabexKeepInk");
                    btn.setGravity(Gravity.CENTER);
                    btn.setPadding(dp(ctx, 10), 0, dp(ctx, 10), 0);
                    btn.setMinWidth(dp(ctx, 48));
                    btn.setMinHeight(dp(ctx, 40));
                    btn.setContentDescription(actionLabel);
                    btn.setOnClickListener(x -> {
                        // Hides first and then runs the action; any exception from the action is
                        // swallowed, so the pill still goes away.
                        if (hideRef[0] != null) hideRef[0].run();
                        try { action.run(); } catch (Throwable ignored) {}
                    });
                    row.addView(btn, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    text.setMaxWidth(available - dp(ctx, 110));
                } else {
                    text.setMaxWidth(available - dp(ctx, 28));
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                lp.bottomMargin = bottomMargin(a, root);
                lp.leftMargin = lp.rightMargin = dp(ctx, 12);
                root.addView(row, lp);
                row.setContentDescription(action != null && actionLabel != null
                        ? plainText + ", " + actionLabel : plainText);
                row.announceForAccessibility(plainText);
                RabexMotion.toastIn(row);
                // Makes hiding idempotent, because both the timer and a button click may call it.
                final boolean[] hidden = {false};
                hideRef[0] = () -> {
                    if (hidden[0]) return;
                    hidden[0] = true;
                    // Removes the pending timer when the hide came from the button.
                    row.removeCallbacks(hideRef[0]);
                    RabexMotion.toastOut(row, () -> {
                        // Removes the row only if it is still attached to this root; a newer show
                        // may already have taken it out.
                        if (row.getParent() == root) root.removeView(row);
                    });
                };
                Runnable hide = hideRef[0];
                // Publishes this hide runnable so the next show can cancel it.
                pendingHide = new WeakReference<>(hide);
                // Hold time comes from holdMs and uses action != null, so an action without a
                // label still gets 4000 ms for short durations.
                row.postDelayed(hide, holdMs(duration, action != null));
            } catch (Throwable ignored) {
                Toast.makeText(ctx, UiText.t(plainText), duration).show();
            }
        };
        // With no activity at all, the platform Toast is posted on the main looper.
        if (a != null) a.runOnUiThread(r);
        else new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(ctx, UiText.t(plainText), duration).show());
    }

    /**
     * For MainActivity, prefers the content view of the window from NightFade.newestWindow when
     * that view is shown. Any error, or any other activity, falls back to the activity's own
     * content view.
     */
    static ViewGroup targetRoot(Activity a) {
        try { if (a instanceof MainActivity) { Window latest = NightFade.newestWindow((MainActivity) a);
            if (latest != null) { View split = latest.getDecorView().findViewById(android.R.id.content);
                if (split instanceof ViewGroup && split.isShown()) return (ViewGroup) split; } } }
        catch (Throwable ignored) {}
        return (ViewGroup) a.findViewById(android.R.id.content);
    }

    /**
     * Keyboard height is how far the root's bottom lies below the visible display frame. For
     * MainActivity's main content, the pill is lifted to the top of the highest shown bar whose
     * bottom edge lies within 260dp of the root bottom, or above the keyboard if that is higher.
     * Other roots use keyboard plus 58dp, and errors use 58dp. The result adds 14dp and is at
     * least 24dp; for example, rootBottom 2000 with a bar top at 1850 gives 150 px plus 14dp.
     */
    static int bottomMargin(Activity a, ViewGroup root) {
        int nav;
        try {
            int[] loc = new int[2]; root.getLocationOnScreen(loc);
            int rootBottom = loc[1] + root.getHeight();
            Rect vis = new Rect(); root.getWindowVisibleDisplayFrame(vis);
            int keyboard = (vis.bottom > 0 && rootBottom > vis.bottom)
                    ? rootBottom - vis.bottom : 0;
            if (a instanceof MainActivity && root == a.findViewById(android.R.id.content)) {
                MainActivity main = (MainActivity) a; int top = rootBottom;
                // topBar counts only when bottomAddress() reports the address bar at the bottom.
                View[] bars = new View[] { main.rabexNav,
                        main.bottomAddress() ? main.topBar : null };
                for (View b : bars) {
                    if (b == null || !b.isShown() || b.getHeight() == 0) continue;
                    int[] l = new int[2]; b.getLocationOnScreen(l);
                    if (l[1] < top && l[1] + b.getHeight() > rootBottom - dp(root.getContext(), 260)) top = l[1];
                }
                nav = Math.max(keyboard, rootBottom - top);
            } else nav = keyboard + dp(root.getContext(), 58);
        } catch (Throwable ignored) { nav = dp(root.getContext(), 58); }
        return Math.max(dp(root.getContext(), 24), nav + dp(root.getContext(), 14));
    }

    /**
     * Rounds to pixels and never returns less than 1; for example, 14dp at density 2.75 gives
     * 38.5, which rounds to 39.
     */
    static int dp(Context ctx, float v) {
        return Math.max(1, Math.round(v * ctx.getResources().getDisplayMetrics().density));
    }
}
