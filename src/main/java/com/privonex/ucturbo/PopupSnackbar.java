/*
 * Shows a small pill at the bottom of an activity's content view saying that a popup or redirect
 * was blocked, with an optional Allow button and a long-press menu to always allow the site. show
 * does its work on the UI thread. It either updates a pill already on screen, found by its tag,
 * and restarts that pill's auto-hide timer, or it builds a new pill. Static fields hold the latest
 * callbacks, the current hide runnable, a repeat counter and whether a menu is open, and forget
 * clears the callbacks for one activity.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class PopupSnackbar {

    /**
     * Auto-hide delay. It restarts on every update of a visible pill and after a long-press menu
     * closes without a choice, and it is held while a menu is open.
     */
    static final long HIDE_MS = 2000L;
    /**
     * Window in which the same headline counts as a repeat. It is measured from the previous show,
     * so a steady stream of the same headline keeps counting.
     */
    static final long REPEAT_MS = 6000L;
    /**
     * Tag that marks the pill inside the content view so show can find one already on screen.
     */
    static final Object TAG = "rabexPopupSnackbar";

    /**
     * Activity of the latest show, checked by forget. It is held weakly so this static field alone
     * does not keep the activity reachable.
     */
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    /**
     * hide is the dismiss runnable of the newest pill. curAllow and curAlways are the callbacks of
     * the latest show, and they are read when a button is pressed, so the newest ones run rather
     * than those the pill was built with.
     */
    private static Runnable hide, curAllow, curAlways;
    private static String lastHeadline;
    private static long lastAt;
    /**
     * Repeat count for lastHeadline. Pressing Allow or choosing the menu item sets it to 0, so the
     * next show starts again at 1.
     */
    private static int count;
    /**
     * True while the long-press menu is showing. In that state show updates the text without
     * rescheduling the hide timer.
     */
    private static boolean menuOpen;

    static void show(final Activity a, final String headline, final String title,
                     final Runnable onAllow, final Runnable onAlways) {
        // A null headline is dropped because it is compared with equals and shown as text, and a
        // finishing activity gets no pill.
        if (a == null || a.isFinishing() || headline == null) return;
        a.runOnUiThread(() -> {
            try {
                final ViewGroup parent = a.findViewById(android.R.id.content);
                if (parent == null) return;
                final long now = SystemClock.elapsedRealtime();
                // A repeat needs the same headline less than REPEAT_MS after the previous one. For
                // example, "Popup blocked" at 0, 2000 and 5000 ms gives counts 1, 2 and 3, while a
                // gap of 6000 ms or a different headline resets the count to 1.
                count = (now - lastAt < REPEAT_MS && headline.equals(lastHeadline))
                        ? count + 1 : 1;
                lastAt = now;
                lastHeadline = headline;
                curAllow = onAllow;
                curAlways = onAlways;
                owner = new WeakReference<>(a);

                // With count 3 and headline "Popup blocked" the text reads "3 popups blocked". The
                // accessibility text adds the title after a comma when there is one.
                String text = count > 1 ? count + " " + plural(headline) : headline;
                final String a11y = title == null || title.isEmpty() ? text : text + ", " + title;

                View existing = parent.findViewWithTag(TAG);
                // A pill still on screen and not fading out is updated in place instead of
                // stacking a second one.
                if (existing instanceof Pill && !((Pill) existing).closing) {
                    final Pill p = (Pill) existing;
                    p.msg.setText(text);
                    p.setContentDescription(a11y);
                    p.setAllowVisible(onAllow != null);
                    // Cancel the pending hide and post it again so the updated text stays up for a
                    // full HIDE_MS, unless a menu is open.
                    p.removeCallbacks(hide);
                    if (!menuOpen) p.postDelayed(hide, HIDE_MS);
                    return;
                }
                // A pill already fading out, or any other view carrying the tag, is removed at
                // once so the new pill takes its place.
                if (existing != null) {
                    existing.removeCallbacks(hide);
                    parent.removeView(existing);
                }

                final Pill pill = new Pill(a, isDark(a));
                pill.msg.setText(text);
                pill.setContentDescription(a11y);
                pill.setAllowVisible(onAllow != null);

                // The closing flag makes this safe to call more than once, since the timer, the
                // Allow button and the menu item can all call it. The view is removed only after
                // the exit animation, and only if it still sits in this parent.
                final Runnable dismiss = () -> {
                    if (pill.closing) return;
                    pill.closing = true;
                    RabexMotion.toastOut(pill, () -> {
                        if (pill.getParent() == parent) parent.removeView(pill);
                    });
                };
                // Allow cancels the timer before dismissing so no second dismiss stays queued,
                // then runs the newest allow callback.
                pill.allow.setOnClickListener(v -> {
                    RabexHaptics.tick(v);
                    pill.removeCallbacks(hide);
                    dismiss.run();
                    count = 0;
                    Runnable r = curAllow;
                    if (r != null) r.run();
                });
                // Returning false when there is no always callback leaves the long press
                // unconsumed. Otherwise the hide timer is stopped while a menu is open.
                pill.setOnLongClickListener(v -> {
                    final Runnable alwaysRun = curAlways;
                    if (alwaysRun == null) return false;
                    menuOpen = true;
                    pill.removeCallbacks(hide);
                    java.lang.String[] themeLabels = new java.lang.String[]{"Always allow on this site"};
                    java.lang.Runnable[] themeActs = new java.lang.Runnable[]{() -> {
                        pill.removeCallbacks(hide);
                        dismiss.run();
                        count = 0;
                        alwaysRun.run();
                    }};
                    // HeroMenu is tried first. A null result falls back to a platform PopupMenu
                    // with the same single action.
                    android.widget.PopupWindow themeMenu = HeroMenu.show(a, pill, themeLabels, themeActs);
                    if (themeMenu != null) {
                        // Closing the menu without a choice restarts the full hide timer, unless
                        // the item already dismissed the pill.
                        themeMenu.setOnDismissListener(() -> {
                            menuOpen = false;
                            if (!pill.closing) {
                                pill.removeCallbacks(hide);
                                pill.postDelayed(hide, HIDE_MS);
                            }
                        });
                        return true;
                    }
                    // No custom menu appeared, so the flag is cleared here and set again just
                    // before the fallback menu shows.
                    menuOpen = false;

                    final PopupMenu menu = new PopupMenu(
                            PopupGlass.menuTheme(a, isDark(a)), pill, Gravity.CENTER_HORIZONTAL);
                    menu.getMenu().add(Menu.NONE, 1, Menu.NONE,
                            UiText.t("Always allow on this site"));
                    menu.setOnMenuItemClickListener(it -> {
                        pill.removeCallbacks(hide);
                        dismiss.run();
                        count = 0;
                        alwaysRun.run();
                        return true;
                    });
                    menu.setOnDismissListener(m -> {
                        menuOpen = false;
                        if (!pill.closing) {
                            pill.removeCallbacks(hide);
                            pill.postDelayed(hide, HIDE_MS);
                        }
                    });
                    menuOpen = true;
                    pill.removeCallbacks(hide);
                    menu.show();
                    return true;
                });

                // The pill is 36 dp tall, which matches the 18 dp corner radius so its ends are
                // half circles. It has 12 dp side margins.
                final float d = a.getResources().getDisplayMetrics().density;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int) (36 * d), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                lp.bottomMargin = RabexToast.bottomMargin(a, parent);
                lp.leftMargin = lp.rightMargin = (int) (12 * d);
                parent.addView(pill, lp);

                // This pill's dismiss is published as hide so later shows and the menu listeners
                // can cancel and reschedule this timer. menuOpen is reset because no menu belongs
                // to the new pill yet.
                hide = dismiss;
                menuOpen = false;
                RabexMotion.toastIn(pill);
                // The first timer posts dismiss directly. It is the same object as hide, so
                // removeCallbacks(hide) cancels it.
                pill.postDelayed(dismiss, HIDE_MS);
            } catch (Throwable t) { /* non-vital popup feedback; never crash the browser */ }
        });
    }

    /**
     * Clears the static callbacks only when a is the activity of the latest show, so forgetting
     * some other activity leaves the current pill's state alone.
     */
    static void forget(final Activity a) {
        if (a != null && owner.get() == a) {
            hide = null;
            curAllow = null;
            curAlways = null;
            owner = new WeakReference<>(null);
        }
    }

    /**
     * Uses MainActivity's own dark flag first. If the activity is another type or that call
     * throws, it falls back to the night-mode bits of the current configuration.
     */
    static boolean isDark(Activity a) {
        if (a instanceof MainActivity) {
            try { return ((MainActivity) a).dark(); } catch (Throwable t) { /* ignore */ }
        }
        return (a.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Turns the two known headline prefixes into plural phrases for the counted form. Any other
     * headline is only lower-cased with the root locale, so the result does not depend on the
     * device language.
     */
    private static String plural(String headline) {
        if (headline.startsWith("Popup blocked")) return "popups blocked";
        if (headline.startsWith("Redirect blocked")) return "redirects blocked";
        return headline.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Horizontal row of an icon, the message, a divider and the Allow text. closing is set by
     * dismiss when the exit animation starts, and it stops show from reusing this pill.
     */
    static final class Pill extends android.widget.LinearLayout {

        final TextView msg;
        final TextView allow;
        final View divider;
        boolean closing;

        Pill(Activity a, boolean dark) {
            super(a);
            final float d = a.getResources().getDisplayMetrics().density;
            setTag(TAG);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            final float radius = 18f * d;
            setBackground(new SettingsFinish(dark, radius / Math.max(0.01f, ThemeStudio.cornerK), 0));
            // Clips the pill to a rounded rectangle of radius 18 dp, computed from the view's
            // current size each time the outline is asked for.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(),
                            view.getHeight(), radius);
                }
            });
            setClipToOutline(true);
            setElevation(3f * d);
            setHapticFeedbackEnabled(false);
            setClickable(true);
            setLongClickable(true);
            final int dip6 = (int) (12 * d);
            // Only start padding is set. The Allow text carries its own end padding, and
            // setAllowVisible widens the message margin when Allow is hidden.
            setPadding(dip6, 0, 0, 0);

            final int icon = (int) (16 * d);
            addView(new BlockIcon(a, dark ? 0xFF9FB6CB : 0xFF354F67),
                    new LayoutParams(icon, icon));

            msg = new TextView(a);
            msg.setTextSize(13);
            msg.setTextColor(dark ? 0xFFE6EDF3 : 0xFF1B2430);
            msg.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            msg.setSingleLine(true);
            msg.setEllipsize(TextUtils.TruncateAt.END);
            msg.setIncludeFontPadding(false);
            // The pill's content description already holds the text, so the message itself is kept
            // out of accessibility to avoid reading it twice.
            msg.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams mlp = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.leftMargin = (int) (8 * d);
            mlp.rightMargin = (int) (10 * d);
            addView(msg, mlp);

            divider = new View(a);
            divider.setBackgroundColor(dark ? 0x33FFFFFF : 0x241B2430);
            // The divider is at least 1 px wide and 18 dp tall, which is half the pill height.
            addView(divider, new LayoutParams(
                    Math.max(1, (int) (0.8f * d)), (int) radius));

            allow = new TextView(a);
            allow.setText(UiText.t("Allow"));
            allow.setTextSize(12);
            allow.setTextColor(dark ? 0xFF5CCFE6 : 0xFF007C99);
            allow.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            allow.setSingleLine(true);
            allow.setGravity(Gravity.CENTER);
            allow.setPadding(dip6, 0, (int) (14 * d), 0);
            allow.setContentDescription(UiText.t("Allow this popup"));
            TypedValue tv = new TypedValue();
            // The ripple background is applied only when the theme resolves
            // selectableItemBackground.
            if (a.getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, tv, true)) {
                allow.setBackgroundResource(tv.resourceId);
            }
            addView(allow, new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Hiding uses GONE so the divider and button take no space. The message's end margin then
         * grows from 10 dp to 14 dp to leave a gap before the pill's edge, which has no end
         * padding of its own.
         */
        void setAllowVisible(boolean visible) {
            final int vis = visible ? VISIBLE : GONE;
            divider.setVisibility(vis);
            allow.setVisibility(vis);
            final float d = getResources().getDisplayMetrics().density;
            ((LayoutParams) msg.getLayoutParams()).rightMargin =
                    (int) ((visible ? 10 : 14) * d);
            msg.requestLayout();
        }
    }

    /**
     * Draws a circle with a diagonal slash in the given colour, scaled from a 24-unit grid to the
     * smaller side of the view.
     */
    static final class BlockIcon extends View {

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BlockIcon(Activity a, int color) {
            super(a);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas c) {
            final float w = getWidth(), h = getHeight();
            final float s = Math.min(w, h);
            // Skips drawing before layout, or at sizes too small for a visible stroke.
            if (s < 2) return;
            final float sw = s * 2f / 24f;
            paint.setStrokeWidth(sw);
            // For a 16 dp icon at density 2, s is 32 px, the stroke is about 2.67 px and r is
            // 13.33 - 1.33 = 12 px. The outer edge of the stroke therefore lies 10/24 of the side
            // from the centre.
            final float r = s * 10f / 24f - sw / 2f;
            final float cx = w / 2f, cy = h / 2f;
            c.drawCircle(cx, cy, r, paint);
            // k is r times cos 45°, so the slash runs from the upper-left point on the circle to
            // the lower-right one.
            final float k = r * 0.7071f;
            c.drawLine(cx - k, cy - k, cx + k, cy + k, paint);
        }
    }
}
