/*
 * Builds and shows an anchored overflow popup menu as a scrolling list. Every overload funnels
 * into the eight-argument open, and all but that one pass -1 for the current index. open first
 * resolves the anchor with menuButton. It then picks colours through accent, mutedInk, danger,
 * lineColor and surface. It treats an item without an action as a disabled head, sizes the window
 * from label widths, row counts and the free screen room, and builds rows in an adapter. Finally
 * it shows the popup and copies FLAG_SECURE from the anchor's window through secureLike. The
 * separate static pair lastTap/lastTapAt gives callers a short-lived weak memory of the last
 * tapped view.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * The overflow popup menu. A flat list on the card surface: hairline dividers
 * between tappable rows, optional disabled group heads that own a stronger
 * rule above them, optional icons, danger-coloured rows, and a selected row
 * drawn in the accent with a trailing tick.
 */
final class HeroMenu {

    /**
     * Corner radius used by the list's clipping outline in open.
     */
    static final int RADIUS_DP = 20;
    /**
     * Icon edge length; it also widens the menu width budget when any row has an icon.
     */
    static final int ICON_DP = 20;
    /**
     * Action row height; open sums it per non-head row to predict the content height.
     */
    static final int ROW_DP = 44;
    static final float TEXT_SP = 14f;
    static final float HEAD_SP = 12f;
    // Divider alphas: 31/46 on the day sheet, 41/54 on the night one
    // (plain line / group line).
    static final int LINE_DAY_GROUP = 0x2E, LINE_NIGHT_GROUP = 0x36;
    static final int LINE_DAY = 0x1F, LINE_NIGHT = 0x29;
    /**
     * Hairline thickness and its inset from both row edges, converted to pixels before Hairline
     * sees them.
     */
    static final float LINE_DP = 0.5f, LINE_INSET_DP = 14f;

    private HeroMenu() {
    }

    /**
     * Rounds dp to pixels at the device density; for example, 0.5dp at density 2.75 gives
     * round(1.375) = 1.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    // Finds the visible "Feature menu" button inside a view tree.
    static View menuButton(View homeRoot) {
        // A view that is not shown ends the search for its whole subtree, so hidden branches are
        // never descended.
        if (homeRoot == null || !homeRoot.isShown()) return null;
        CharSequence desc = homeRoot.getContentDescription();
        // Matches either the literal description or its UiText translation, so the lookup still
        // works after localisation.
        if (desc != null && ("Feature menu".contentEquals(desc)
                || UiText.t("Feature menu").contentEquals(desc))) {
            return homeRoot;
        }
        if (homeRoot instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) homeRoot;
            // Depth-first in child order; the first match wins and stops the walk.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = menuButton(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // The last tapped view, remembered for up to one second.
    private static WeakReference<View> lastTap = new WeakReference<>(null);
    private static long lastTapAt;

    static void tap(View v) {
        lastTap = new WeakReference<>(v);
        lastTapAt = SystemClock.uptimeMillis();
    }

    /**
     * Returns null when the view was collected, the tap is more than 1000ms old on the uptime
     * clock, or the view is detached or hidden.
     */
    static View tapped() {
        View v = lastTap.get();
        if (v == null || SystemClock.uptimeMillis() - lastTapAt > 1000) return null;
        if (!v.isAttachedToWindow() || !v.isShown()) return null;
        return v;
    }

    static PopupWindow show(Context c, View anchor, String[] items, Runnable[] actions) {
        return open(c, anchor, FeatureTheme.heroFamily(c), items, actions, null, null, -1);
    }

    static PopupWindow open(Context c, View anchor, int family,
                            String[] items, Runnable[] actions) {
        return open(c, anchor, family, items, actions, null, null, -1);
    }

    static PopupWindow open(Context c, View anchor, int family,
                            List<String> items, List<Runnable> actions) {
        return open(c, anchor, family,
                items.toArray(new String[0]), actions.toArray(new Runnable[0]),
                null, null, -1);
    }

    static PopupWindow open(Context c, View anchor, int family,
                            List<String> items, List<Runnable> actions,
                            String[] icons, Set<String> dangerous) {
        return open(c, anchor, family, items.toArray(new String[0]),
                actions.toArray(new Runnable[0]), icons, dangerous, -1);
    }

    /**
     * The surface the menu rests on: the glass surface for private sources,
     * the private world and incognito tabs, otherwise the theme's popup card
     * or the family's popup surface.
     */
    static android.graphics.drawable.Drawable surface(Context c, int family) {
        // Checks run in priority order: a private player source first, then the private world or
        // an incognito current tab, and only then the theme or family surfaces.
        if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource) {
            return PopupGlass.surface(c);
        }
        MainActivity main = PopupGlass.settingsActivity(c);
        // The empty-tabs test runs before main.tab() is called, so tab() is reached only when tabs
        // exist.
        if (main != null && (main.privateWorldActive
                || (!main.tabs.isEmpty() && main.tab().incognito))) {
            return PopupGlass.surface(c);
        }
        if (family >= 0 && Theme439.popupApplies(c, family)) {
            return Theme439.popupCard(c, family);
        }
        // A negative family means no feature theme, so it falls back to the glass surface.
        return family < 0 ? PopupGlass.surface(c)
                : FeatureTheme.popupSurface(c, family);
    }

    /** The menu accent, lifted to a readable contrast when dark. */
    static int accent(Context c, int family) {
        int a = family < 0 ? PopupGlass.accent(c)
                : FeatureTheme.readableAccent(c, family);
        // Lifting happens only on dark popups; with a negative family it tints the ground with the
        // current feature family.
        return PopupGlass.dark(c)
                ? liftOnTop(c, a, family < 0 ? FeatureTheme.family(c) : family)
                : a;
    }

    /** The muted ink, lifted to a readable contrast when dark. */
    static int mutedInk(Context c, int family) {
        int m = PopupGlass.muted(c);
        return PopupGlass.dark(c)
                ? liftOnTop(c, m, family < 0 ? FeatureTheme.family(c) : family) : m;
    }

    /** Lightens a colour towards white until it reaches a 4.6 contrast
     *  against the dark, accent-tinted ground (at most 12 steps). */
    static int liftOnTop(Context c, int color, int family) {
        // The ground is a fixed dark colour mixed with the family accent and then with white,
        // approximating the dark popup backdrop.
        int ground = FeatureTheme.mix(FeatureTheme.mix(0xFF121D27,
                FeatureTheme.accent(c, family), 0.12941177f), 0xFFFFFFFF, 0.14117648f);
        // Stops at the first contrast of 4.6 or more, or after 12 mixes, so the result can still
        // fall short of 4.6 if 12 steps are not enough.
        for (int i = 0; i < 12 && FeatureTheme.contrast(color, ground) < 4.6; i++) {
            color = FeatureTheme.mix(color, 0xFFFFFFFF, 0.1f);
        }
        return color;
    }

    // Danger ink: a light red at night, a dark red by day.
    static int danger(Context c) {
        return PopupGlass.dark(c) ? 0xFFFFB4AB : 0xFFB33149;
    }
    /**
     * Which divider, if any, belongs ABOVE an item: 0 none, 1 the constant-
     * width hairline, 2 the group rule in front of a disabled head. A row
     * right below a head gets none. Position 0 never draws.
     */
    static int divider(boolean[] head, int position) {
        // Examples with heads {true,false,false,true,false}: position 0 gives 0, 1 gives 0 (below
        // a head), 2 gives 1, 3 gives 2 and 4 gives 0.
        if (head == null || position <= 0 || position >= head.length) return 0;
        if (head[position]) return 2;
        return head[position - 1] ? 0 : 1;
    }

    static int lineColor(Context c, int family, boolean group) {
        boolean night = PopupGlass.dark(c);
        // Group rules use the stronger alpha of each pair, so a head's rule reads heavier than a
        // row hairline.
        int alpha = night ? (group ? LINE_NIGHT_GROUP : LINE_NIGHT)
                          : (group ? LINE_DAY_GROUP   : LINE_DAY);
        int ink = night ? 0xFFFFFFFF : titleInk(c, family);
        // Keeps the ink's RGB and replaces its alpha byte; a day title ink of 0xFF223344 becomes
        // 0x1F223344 for a plain line.
        return (ink & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The family's day title colour, or the popup text colour when the family
     * has none.
     */
    static int titleInk(Context c, int family) {
        // An out-of-range family or a zero table entry both fall back to the popup text colour.
        int title = family >= 0 && family < FeatureTheme.TITLE_DAY.length
                ? FeatureTheme.TITLE_DAY[family] : 0;
        return title != 0 ? title : PopupGlass.text(c);
    }

    static int lineWidth(Context c) {
        // Never thinner than one pixel.
        return Math.max(1, Math.round(LINE_DP * c.getResources().getDisplayMetrics().density));
    }

    static PopupWindow open(Context c, View anchor, int family,
                            String[] items, Runnable[] actions,
                            String[] icons, Set<String> dangerous, int currentIndex) {
        // Empty or missing input shows nothing and returns null rather than an empty popup.
        if (c == null || anchor == null || items == null || items.length == 0) return null;
        View requested = anchor;
        // A menu button found inside the given view replaces it as anchor; otherwise the requested
        // view is used as is.
        anchor = menuButton(anchor);
        if (anchor == null) anchor = requested;
        // A PopupWindow needs a window token, so an anchor without one is rejected up front.
        if (anchor.getWindowToken() == null || !anchor.isAttachedToWindow()) return null;

        int text = PopupGlass.text(c);
        int muted = mutedInk(c, family);
        int themeAccent = accent(c, family);
        final int danger = danger(c);
        boolean hasIcons = false;
        // If any single icon is non-null, every action row reserves an icon slot so labels line
        // up.
        if (icons != null) for (String icon : icons) if (icon != null) hasIcons = true;
        final boolean withIcons = hasIcons;

        final String[] list = items;
        final boolean[] head = new boolean[items.length];
        // An item is a head when actions is null, too short, or null at that index; a null actions
        // array therefore makes every item a disabled head.
        for (int i = 0; i < items.length; i++)
            head[i] = actions == null || i >= actions.length || actions[i] == null;

        Paint m = new Paint();
        float sp = c.getResources().getDisplayMetrics().scaledDensity;
        float widest = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            m.setTextSize((head[i] ? HEAD_SP : TEXT_SP) * sp);
            // Each label is measured as displayed, after translation and at its own head or row
            // text size, so the widest real label drives the width.
            widest = Math.max(widest, m.measureText(UiText.t(items[i])));
        }
        int screenW = c.getResources().getDisplayMetrics().widthPixels;
        // Side padding plus a gap, plus an icon slot and a tick column only when those are shown.
        int extras = dp(c, 16 + 16 + 8) + (hasIcons ? dp(c, ICON_DP + 12) : 0)
                + (currentIndex >= 0 ? dp(c, 28) : 0);
        // Clamped between 184dp and the smaller of 300dp and the screen minus 24dp; at density 2 a
        // 150px label with no extras needs 230px and is raised to 368px.
        int w = Math.max(dp(c, 184), Math.min(Math.min(dp(c, 300),
                screenW - dp(c, 24)), Math.round(widest) + extras));

        int pad = dp(c, 6);
        int rowH = dp(c, ROW_DP);
        int headH = dp(c, 30);
        final int danger0 = danger;
        final int lineColor = lineColor(c, family, false);
        final int groupLine = lineColor(c, family, true);
        final int lineInset = dp(c, LINE_INSET_DP);
        final int lineH = lineWidth(c);

        ListView list0 = new ListView(c);
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return list.length; }
            @Override public Object getItem(int p) { return list[p]; }
            @Override public long getItemId(int p) { return p; }
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public boolean isEnabled(int p) { return !head[p]; }
            @Override public int getViewTypeCount() { return 1; }
            // Rows are built fresh on every call and the recycled view is ignored; with one view
            // type that stays consistent.
            @Override public View getView(int p, View v, ViewGroup parent) {
                LinearLayout row = new LinearLayout(c);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // The list's outer padding is put on the first and last rows so it scrolls with
                // the content.
                int topPad = p == 0 ? pad : 0;
                int bottomPad = p == list.length - 1 ? pad : 0;
                // Constant-width rules: inset by absolute pixels.
                int divider = divider(head, p);
                if (divider != 0) row.setBackground(new Hairline(
                        divider == 2 ? groupLine : lineColor, lineInset, lineH));
                String label = list[p] == null ? "" : list[p];
                // Danger is looked up by the untranslated label, so callers name dangerous items
                // in the same form they pass them.
                boolean danger = dangerous != null && dangerous.contains(label);
                TextView title = new TextView(c);
                title.setText(UiText.t(label));
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                // Marks the label so its ink is not recoloured elsewhere.
                title.setTag("rabexKeepInk");
                // Head rows return early with no icon slot, no tick and muted smaller text;
                // isEnabled keeps them from being tapped.
                if (head[p]) {
                    row.setPadding(dp(c, 16), dp(c, 6) + topPad, dp(c, 16), bottomPad);
                    row.setMinimumHeight(headH + topPad + bottomPad);
                    title.setTextSize(HEAD_SP);
                    title.setTextColor(muted);
                    title.setAllCaps(false);
                    row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
                    row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    return row;
                }
                row.setPadding(dp(c, 16), topPad, dp(c, 16), bottomPad);
                row.setMinimumHeight(rowH + topPad + bottomPad);
                if (withIcons) {
                    String icon = icons != null && p < icons.length ? icons[p] : null;
                    // A row without an icon still gets an empty spacer of icon size, keeping its
                    // label aligned with iconed rows.
                    View gone = icon == null ? new View(c)
                            : new IconView(c, icon, danger ? danger0 : themeAccent).stroke(1.7f);
                    gone.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(c, ICON_DP), dp(c, ICON_DP));
                    ip.setMarginEnd(dp(c, 12));
                    row.addView(gone, ip);
                }
                title.setTextSize(TEXT_SP);
                // Danger ink takes precedence over the selected accent, which takes precedence
                // over plain text.
                title.setTextColor(danger ? danger0 : p == currentIndex ? themeAccent : text);
                if (p == currentIndex) {
                    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
                row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
                if (p == currentIndex) {
                    TextView tick = new TextView(c);
                    tick.setText(UiText.t("\u2713"));
                    tick.setTextSize(15);
                    tick.setTextColor(themeAccent);
                    tick.setGravity(Gravity.CENTER | Gravity.END);
                    tick.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    // The fixed 28dp tick column matches the 28dp added to the width budget when
                    // currentIndex is set.
                    row.addView(tick, new LinearLayout.LayoutParams(dp(c, 28), -2));
                    // the tick is hidden from accessibility, so the row announces the state
                    row.setContentDescription(UiText.t(label) + UiText.t(", selected"));
                }
                return row;
            }
        };
        list0.setAdapter(adapter);
        // Built-in dividers are turned off because each row draws its own Hairline background.
        list0.setDivider(null);
        list0.setDividerHeight(0);
        list0.setVerticalScrollBarEnabled(false);
        list0.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        list0.setCacheColorHint(Color.TRANSPARENT);
        // Press ink: a faint white at night, the accent washed low by day.
        ColorStateList ink =
                ColorStateList.valueOf(
                        PopupGlass.dark(c) ? 0x24FFFFFF : (themeAccent & 0x00FFFFFF) | 0x1F000000);
        // The white mask only bounds the ripple to each row; the translucent ink sets the visible
        // press colour.
        list0.setSelector(new android.graphics.drawable.RippleDrawable(ink,
                null, new android.graphics.drawable.ColorDrawable(Color.WHITE)));

        final int radius = dp(c, RADIUS_DP);
        // Clips the list to the same rounded corners as the surface so pressed rows don't paint
        // outside them.
        list0.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        list0.setClipToOutline(true);

        // Predicts the full content height as the outer padding plus each row's minimum height; at
        // density 2, one head and four rows give 24 + 60 + 352 = 436px.
        int contentH = pad * 2;
        for (int i = 0; i < items.length; i++)
            contentH += head[i] ? headH : rowH;
        final boolean[] headRef = head;
        Drawable surface = surface(c, family);
        // The surface's own padding adds to the popup's size.
        Rect pad0 = new Rect();
        // Surface padding sits inside the window, so it is added to both the height and the
        // already clamped width.
        if (surface != null && surface.getPadding(pad0)) {
            contentH += pad0.top + pad0.bottom;
            w += pad0.left + pad0.right;
        }
        // Height is capped by the larger free space above or below the anchor,
        // but never below 132dp.
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        int[] onScreen = new int[2];
        anchor.getLocationOnScreen(onScreen);
        // Room below and above the anchor inside the visible frame, each keeping an 8dp margin.
        int belowRoom = frame.bottom - (onScreen[1] + anchor.getHeight())
                - dp(c, 8);
        int aboveRoom = onScreen[1] - frame.top - dp(c, 8);
        int clear = Math.max(dp(c, 132), Math.max(belowRoom, aboveRoom));
        // The list scrolls when the content exceeds the allowed height, since the window is sized
        // to the smaller value.
        int fitH = Math.min(contentH, clear);
        // Focusable, so the popup takes touches and is dismissed by outside taps together with
        // setOutsideTouchable.
        final PopupWindow popup = new PopupWindow(list0, w, fitH, true);
        popup.setBackgroundDrawable(surface);
        popup.setElevation(dp(c, 8));
        popup.setOutsideTouchable(true);
        // The default window animation is off; the card motion transitions apply only when
        // CardMotion allows them.
        popup.setAnimationStyle(0);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        if (CardMotion.on(c)) {
            popup.setEnterTransition(new CardMotion.Drop(popup));
            popup.setExitTransition(new CardMotion.Drop(popup));
        }
        list0.setOnItemClickListener((parent, view, p, id) -> {
            // Heads are rejected again here as well as through isEnabled, guarding against clicks
            // delivered for disabled positions.
            if (p < 0 || p >= list.length || headRef[p]) return;
            popup.dismiss();
            Runnable a = actions != null && p < actions.length ? actions[p] : null;
            if (a == null) return;
            // Run the action after the popup has been dismissed.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A failing action is swallowed so it cannot crash the main thread after the menu
                // has closed.
                try { a.run(); } catch (RuntimeException ignored) { }
            });
        });
        try {
            // Gravity.END aligns the popup to the anchor's end edge.
            popup.showAsDropDown(anchor, 0, 0, Gravity.END);
        } catch (RuntimeException deadWindow) {
            // The anchor's window may be gone by now.
            return null;
        }
        // Must run after showing, since only then does the list sit in a window whose root carries
        // WindowManager.LayoutParams.
        secureLike(anchor, list0);
        return popup;
    }

    // If the anchor's window refuses screenshots (FLAG_SECURE), the menu's
    // window gets the same flag.
    static void secureLike(View anchor, View menu) {
        try {
            android.view.ViewGroup.LayoutParams hostLp = anchor.getRootView().getLayoutParams();
            // Only a root view attached as a window has WindowManager.LayoutParams; anything else
            // returns without change.
            if (!(hostLp instanceof android.view.WindowManager.LayoutParams)) return;
            if ((((android.view.WindowManager.LayoutParams) hostLp).flags
                    & android.view.WindowManager.LayoutParams.FLAG_SECURE) == 0) return;
            android.view.View popup = menu.getRootView();
            android.view.ViewGroup.LayoutParams lp = popup.getLayoutParams();
            if (!(lp instanceof android.view.WindowManager.LayoutParams)) return;
            android.view.WindowManager.LayoutParams params =
                    (android.view.WindowManager.LayoutParams) lp;
            // The flag change takes effect only once updateViewLayout pushes the altered params
            // back to the window manager.
            params.flags |= android.view.WindowManager.LayoutParams.FLAG_SECURE;
            ((android.view.WindowManager) anchor.getContext().getSystemService(
                    Context.WINDOW_SERVICE)).updateViewLayout(popup, params);
        } catch (RuntimeException ignored) {
            // Failing to secure the menu must not crash.
        }
    }

    /** A constant-width rule: inset from both edges by absolute pixels. */
    static final class Hairline extends Drawable {
        final Paint paint = new Paint();
        final int inset, h;
        Hairline(int color, int inset, int h) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            this.inset = inset;
            this.h = h;
        }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Rows narrower than both insets together draw nothing instead of an inverted
            // rectangle.
            if (b.width() <= inset * 2) return;
            canvas.drawRect(b.left + inset, b.top, b.right - inset, b.top + h, paint);
        }
        @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
        /**
         * The line colours carry partial alpha, so the drawable reports itself as translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
