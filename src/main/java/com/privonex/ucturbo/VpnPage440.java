/*
 * Adds an "Ad Shield" / "VPN" tab strip to the ad settings dialog and draws the VPN page from the
 * static state of `Vpn439`. `attach` stacks the dialog's existing shield scroll view and a new VPN
 * scroll view in one frame. It builds a sliding gold pill over the two tab labels, stores the
 * resulting `Host` in a static field, and registers a `Vpn439` listener that calls `refresh`.
 * `select` swaps the pages, `fill` rebuilds the whole VPN page from scratch, and `tick` updates
 * the traffic line once a second. Detaching the dialog's window clears the shared static views and
 * the listener, so later callbacks stop touching old views.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds no instance state. Everything shared between the dialog, its listeners and the builders
 * lives in the static fields below.
 */
final class VpnPage440 {
    static final boolean AD_PAGE_VPN = true;
    static final boolean PAGE_TRANSITION = true;
    static final boolean SETUP_WHEN_EMPTY = true;

    static final boolean RECONNECT_STEADY = true;

    /**
     * When true, `attach` asks `Vpn439` to clear a stale notice before it builds the page.
     */
    static final boolean STALE_NOTICE_CLEAR = true;
    private VpnPage440() {}

    /**
     * Views and state of one opened settings dialog. Callbacks compare their captured `Host` with
     * the static `host` by identity, so a dialog that has been replaced stops reacting.
     */
    static final class Host {
        Dialog d;
        MainActivity a;
        ScrollView sv;
        ScrollView svVpn;
        // Header of the shield page, hidden while the VPN tab is shown.
        View bar;
        // The shield page's hero, relabelled for the selected tab.
        AdShieldHero hero;
        android.widget.TextView chip;
        /**
         * The chip text captured at attach time, so switching back to tab 0 can restore it after
         * the VPN tab has overwritten it with ON/OFF.
         */
        CharSequence chipShield;
        FrameLayout box;
        TextView tShield;
        TextView tVpn;
        View pill;
        /**
         * 0 is the Ad Shield page and 1 is the VPN page. Only `select` writes it.
         */
        int tab;

        /**
         * Applies the current tab's visibility straight away. A header registered after `select`
         * has already run therefore still starts hidden on the VPN tab.
         */
        void bar(View view) {
            bar = view;
            if (bar != null) bar.setVisibility(tab == 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Host of the dialog currently shown, or null once its window detaches. `refresh`, `tick` and
     * `openVpn` read it to decide whether a page is live.
     */
    static Host host;
    /**
     * Content column of the VPN page. Null means no page is attached, and `fill` then returns at
     * once.
     */
    static LinearLayout body;
    /**
     * The stats line, set only while `fill` draws the connected state. `tick` writes to it only
     * when it is non-null.
     */
    static TextView stats;
    /**
     * Kept across `fill` calls so the same liquid view is reused while the activity stays the
     * same.
     */
    static VpnLiquidView logo;

    /**
     * One-shot request for the tab the next `attach` should open. `openVpn` sets it to 1, and
     * `attach` reads it and resets it to 0.
     */
    static int wantTab;

    /** Builds the tab strip, pager and VPN page; returns their host. */
    static Host attach(MainActivity a, Dialog dialog, LinearLayout root,
                       ScrollView scrollView, FrameLayout hero, TextView chip) {
        // The service state is set up before anything else so that `fill` below reads initialised
        // values.
        Vpn439.init(a);
        if (STALE_NOTICE_CLEAR) Vpn439.clearStale(a);
        final Host host0 = new Host();
        host0.a = a;
        host0.d = dialog;
        host0.sv = scrollView;
        host0.chip = chip;
        host0.chipShield = chip == null ? null : chip.getText();
        // Takes the hero only when its first child is an `AdShieldHero`. Otherwise `hero` stays
        // null and `select` skips relabelling it.
        View heroView = hero == null || hero.getChildCount() == 0
                ? null : hero.getChildAt(0);
        host0.hero = heroView instanceof AdShieldHero
                ? (AdShieldHero) heroView : null;

        body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(14));
        body.setBackground(AdShieldHero.pageSurface(a, a.dark()));
        // Starts GONE so the shield page is the only one visible until `select` picks a tab.
        host0.svVpn = new ScrollView(a);
        host0.svVpn.setOverScrollMode(View.OVER_SCROLL_NEVER);
        host0.svVpn.addView(body);
        host0.svVpn.setVisibility(View.GONE);
        // Both scroll views share one frame and `select` toggles their visibility. The original
        // scroll view is moved into this frame here.
        FrameLayout pages = new FrameLayout(a);
        pages.addView(scrollView);
        pages.addView(host0.svVpn);

        GradientDrawable boxDrawable = new GradientDrawable();
        boxDrawable.setCornerRadius(a.dp(24));
        boxDrawable.setColor(a.dark() ? 0xff151f2e : 0xffffffff);
        boxDrawable.setStroke(a.dp(1), a.dark() ? 0xff2a3a50 : 0xffe0e6f0);
        host0.box = new PillBox445(a);
        host0.box.setBackground(boxDrawable);
        host0.box.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
        GradientDrawable pillDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfff0c86b, 0xffd9a25e});
        pillDrawable.setCornerRadius(a.dp(20));
        host0.pill = new View(a);
        host0.pill.setBackground(pillDrawable);
        // The pill starts with width 0. The layout listener below gives it its real width once the
        // box has been measured.
        host0.box.addView(host0.pill, new FrameLayout.LayoutParams(0, -1));
        LinearLayout tabs = new LinearLayout(a);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        host0.tShield = a.tv("Ad Shield", 13, a.cText());
        host0.tVpn = a.tv("VPN", 13, a.cSub());
        for (TextView tab : new TextView[]{host0.tShield, host0.tVpn}) {
            tab.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(a.dp(34));
            tab.setSingleLine(true);
            tab.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }
        tabs.addView(host0.tShield, new LinearLayout.LayoutParams(0, -2, 1));
        tabs.addView(host0.tVpn, new LinearLayout.LayoutParams(0, -2, 1));
        host0.box.addView(tabs, new FrameLayout.LayoutParams(-1, -2));
        // Sizes the pill to half the box's inner width. Example: a 300px box with 12px padding on
        // each side gives (300 − 24) / 2 = 138px, and tab 1 then shifts the pill by 138px.
        host0.box.addOnLayoutChangeListener((box, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) -> {
            int tabWidth = (right - left - box.getPaddingLeft()
                    - box.getPaddingRight()) / 2;
            // Skips layouts where the box has no room yet. A zero width would collapse the pill.
            if (tabWidth <= 0) return;
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) host0.pill.getLayoutParams();
            // Returns when the width is unchanged, so calling `setLayoutParams` (which triggers
            // layout) cannot loop this listener.
            if (params.width == tabWidth) return;
            params.width = tabWidth;
            // The change is posted because requesting layout from inside a layout pass can be
            // ignored. Any running pill animation is cancelled, and the pill is snapped to the
            // current tab's offset.
            host0.pill.post(() -> {
                host0.pill.setLayoutParams(params);
                host0.pill.animate().cancel();
                host0.pill.setTranslationX(host0.tab * tabWidth);
            });
        });
        host0.tShield.setOnClickListener(v -> select(host0, 0, true));
        host0.tVpn.setOnClickListener(v -> select(host0, 1, true));
        host0.tShield.setContentDescription(UiText.t("Ad Shield"));
        host0.tVpn.setContentDescription(UiText.t("VPN"));
        LinearLayout tabsBar = new LinearLayout(a);
        tabsBar.setPadding(a.dp(14), a.dp(2), a.dp(14), a.dp(8));
        // Same surface as the scroll pages behind it.
        tabsBar.setBackground(AdShieldHero.pageSurface(a, a.dark()));
        tabsBar.addView(host0.box, new LinearLayout.LayoutParams(-1, -2));
        root.addView(tabsBar, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the pages take all the space the tab bar leaves in the root
        // column.
        root.addView(pages, new LinearLayout.LayoutParams(
                -1, 0, 1));

        host = host0;
        Vpn439Ui.page = dialog;
        Vpn439Ui.act = a;
        // Service state changes redraw the page, but only while this host is still the current one
        // and its dialog is showing.
        Vpn439.setListener(() -> {
            if (host != host0 || !dialog.isShowing()) return;
            refresh();
        });
        // Window detach is used as the end of this page's life. The cleanup runs only if no newer
        // `attach` has already replaced `host`.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}
                @Override public void onViewDetachedFromWindow(View v) {
                    if (host != host0) return;
                    host = null;
                    body = null;
                    logo = null;
                    stats = null;
                    Vpn439.setListener(null);
                    if (Vpn439Ui.page == dialog) Vpn439Ui.page = null;
                }
            });
        }
        // The requested tab is consumed before `select` so it cannot leak into a later dialog. Any
        // value other than 1 opens the shield tab.
        int initial = wantTab;
        wantTab = 0;
        select(host0, initial == 1 ? 1 : 0, false);
        fill(a);
        // Starts the once-a-second stats loop. It stops on its own when this host is no longer
        // current or the dialog is hidden.
        tick(host0);
        return host0;
    }

    /**
     * Switches tabs. Haptics and animation apply only when `animate` is true and the tab actually
     * changes. Motion additionally needs `RabexMotion` to be enabled; otherwise views jump to
     * their final state.
     */
    static void select(Host host, int index, boolean animate) {
        MainActivity a = host.a;
        int old = host.tab;
        host.tab = index;
        if (animate && old != index) Haptics445.segment(host.box);
        boolean motion = animate && old != index && RabexMotion.enabled(a);
        host.tShield.setTextColor(index == 0 ? 0xff513a08 : a.cSub());
        host.tVpn.setTextColor(index == 1 ? 0xff513a08 : a.cSub());
        host.tShield.setSelected(index == 0);
        host.tVpn.setSelected(index == 1);
        // Uses the larger of the measured width and the requested width. Before the first layout
        // both are 0, so the pill stays at 0 until the layout listener sets its offset.
        float target = index * Math.max(host.pill.getWidth(),
                ((FrameLayout.LayoutParams) host.pill.getLayoutParams()).width);
        android.view.ViewPropertyAnimator pill = host.pill.animate();
        if (motion) {
            pill.translationX(target).setStartDelay(0)
                    .setDuration(240)
                    .setInterpolator(new DecelerateInterpolator()).start();
        } else {
            pill.cancel();
            host.pill.setTranslationX(target);
        }

        if (host.hero != null) {
            host.hero.label(index == 1 ? "VPN" : "Shield & VPN", motion);
        }
        chip(host);
        if (host.bar != null) {
            host.bar.setVisibility(index == 1 ? View.GONE : View.VISIBLE);
        }
        // `that` is the page being shown and `leaving` is the page being hidden.
        View that = index == 1 ? host.svVpn : host.sv;
        View leaving = index == 1 ? host.sv : host.svVpn;
        // The instant path cancels both animations and resets alpha and offset. This way a
        // half-finished earlier transition cannot leave a page faded or shifted.
        if (!motion) {
            leaving.animate().cancel();
            that.animate().cancel();
            leaving.setVisibility(View.GONE);
            leaving.setAlpha(1);
            leaving.setTranslationX(0);
            that.setVisibility(View.VISIBLE);
            that.setAlpha(1);
            that.setTranslationX(0);
            return;
        }
        // Going to the VPN tab (index 1) gives direction 1. The shield page slides 24dp left as it
        // fades, and the VPN page comes in from 24dp to the right.
        float direction = index == 1 ? 1 : -1;
        float offset = a.dp(24);
        leaving.animate().cancel();
        that.animate().cancel();
        leaving.animate().alpha(0).translationX(-direction * offset)
                .setStartDelay(0)
                .setDuration(140).setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    // If the user switched again within the 140ms fade, the tab no longer matches.
                    // This end action then leaves the page visible, because the newer `select` now
                    // owns it.
                    if (host.tab != index) return;
                    leaving.setVisibility(View.GONE);
                    leaving.setAlpha(1);
                    leaving.setTranslationX(0);
                }).start();
        that.setVisibility(View.VISIBLE);
        that.setAlpha(0); that.setTranslationX(direction * offset);
        // The 100ms start delay overlaps the 140ms fade-out, so the incoming page starts appearing
        // before the outgoing one is gone.
        that.animate().alpha(1).translationX(0)
                .setStartDelay(100)
                .setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
    }

    /** The header pill shows the shield page's text, or on/off on the VPN tab. */
    static void chip(Host host) {
        if (host.chip == null) return;
        if (host.tab == 0) {
            host.chip.setText(host.chipShield);
            host.chip.setTextColor(AdShieldHero.ink(host.a.dark()));
            return;
        }
        // State 2 is the connected state. States 0, 1 and 3 all show OFF in the ink colour.
        boolean on = Vpn439.state == 2;
        host.chip.setText(UiText.t(on ? "ON" : "OFF"));
        host.chip.setTextColor(on
                ? (host.a.dark() ? 0xff7df0b4 : 0xff0e9e58)
                : AdShieldHero.ink(host.a.dark()));
    }

    /**
     * Guarded because the service listener can fire after the dialog is hidden. It redraws the
     * page and the chip together.
     */
    static void refresh() {
        Host host = VpnPage440.host;
        if (host == null || !host.d.isShowing()) return;
        fill(host.a);
        chip(host);
    }

    static void tick(Host host) {
        host.a.ui.postDelayed(new Runnable() {
            @Override public void run() {
                // The loop ends here: returning before the repost stops further runs once the host
                // is replaced or the dialog closes.
                if (host != VpnPage440.host || !host.d.isShowing()) return;
                if (host.tab == 1 && stats != null
                        && Vpn439.state == 2) {
                    // Text is refreshed only on the VPN tab while connected. The runnable still
                    // reposts itself in the other cases, so updates resume when those conditions
                    // return.
                    stats.setText(Vpn439Ui.statsText());
                }
                host.a.ui.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * If a settings page is already showing, it switches to the VPN tab with animation and
     * redraws. Otherwise it records tab 1 for the next `attach` and opens the settings dialog.
     */
    static void openVpn(MainActivity a) {
        Host host = VpnPage440.host;
        if (host != null && host.d.isShowing()) {
            select(host, 1, true);
            fill(a);
            return;
        }
        wantTab = 1;
        a.showAdSettings();
    }

    /**
     * Rebuilds the whole VPN page from the current service state, so each call reflects state,
     * profiles, mode and errors at that moment.
     */
    static void fill(MainActivity a) {
        if (body == null) return;
        body.removeAllViews();
        // The old stats view is dropped before the rebuild. `tick` then never writes into a view
        // that was just removed, and `stats` is set again only in state 2.
        stats = null;
        boolean dark = a.dark();
        int state = Vpn439.state;
        Vpn439.Profile selected = Vpn439.selected();
        java.util.List<Vpn439.Profile> profiles = Vpn439.profiles();
        int green = FeatureTheme.readableAccent(a, 20);
        // Connecting (1) or turning off (3).
        boolean busy = state == 1 || state == 3;
        // A new liquid view is created only for a different activity context, so the same instance
        // keeps its visual state across redraws.
        if (logo == null || logo.getContext() != a) {
            logo = new VpnLiquidView(a);
        }
        // A view can have only one parent, so the reused logo must leave its old holder before it
        // is added to the new one.
        if (logo.getParent() != null) {
            ((ViewGroup) logo.getParent()).removeView(logo);
        }
        logo.palette(dark ? 0xff151f2e : 0xffffffff,
                dark ? 0xff2a3a50 : 0xffe0e6f0,
                a.sp.getBoolean("reduceAnim", false));
        FrameLayout logoHost = new FrameLayout(a);
        logoHost.addView(logo, new FrameLayout.LayoutParams(
                a.dp(216), a.dp(216), Gravity.CENTER));
        body.addView(logoHost, new LinearLayout.LayoutParams(
                -1, a.dp(232)));
        // Applies the state on every rebuild, after the palette.
        logo.setState(state, true);
        logo.setContentDescription(state == 2
                ? UiText.t("VPN is ON") : UiText.t("VPN is OFF"));
        logo.setOnClickListener(v -> {
            RabexHaptics.tick(v);
            toggle(a);
        });

        // Headline text and colour follow the state: connected in green, busy states in the theme
        // accent, and off in red.
        TextView headline = a.tv(state == 2 ? "VPN is ON"
                : state == 1 ? "Connecting…"
                : state == 3 ? "Turning off…" : "VPN is OFF",
                18, state == 2 ? 0xff2ed97f
                : busy ? green : 0xffff5c6c);
        headline.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        headline.setGravity(Gravity.CENTER);
        body.addView(headline);
        // Busy states show no hint. When off with no server, the hint points to the setup steps
        // further down.
        String action = busy ? ""
                : state == 2
                ? "Tap the shield to turn the VPN off"
                : selected == null
                ? "Set it up in 3 short steps below"
                : "Tap the shield to turn the VPN on";
        if (!action.isEmpty()) {
            TextView hint = a.tv(action, 12.5f, a.cSub());
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, a.dp(2), 0, a.dp(6));
            body.addView(hint);
        }

        // A stored error is shown only in the off state (0), so it does not sit under a connected
        // or in-progress headline.
        if (!Vpn439.lastError.isEmpty()
                && state == 0) {
            TextView err = a.tv(Vpn439Ui.hi(Vpn439.lastError),
                    12.5f, dark ? 0xffffb4ab : 0xffc62828);
            err.setGravity(Gravity.CENTER);
            err.setPadding(a.dp(8), a.dp(4), a.dp(8), a.dp(6));
            body.addView(err);
        }

        LinearLayout master = new LinearLayout(a);
        master.setOrientation(LinearLayout.VERTICAL);
        a.cardify(master, a.dp(22));
        LinearLayout header = new LinearLayout(a);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(a.dp(66));
        header.setPadding(a.dp(16), a.dp(8), a.dp(14), a.dp(8));
        // Header row of the master card: a power glyph, the title with the mode and server line,
        // and a display-only switch.
        header.addView(glyph(a, "power", green, 36),
                new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
        LinearLayout labels = new LinearLayout(a);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(a.dp(12), 0, a.dp(8), 0);
        TextView title = a.tv("Rabex VPN", 15.5f, a.cText());
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        labels.addView(title);
        // With no server, the sub line shows only "No server yet". Otherwise it shows the mode and
        // a name: the selected profile's name when off, and `Vpn439.upProfile` in any other state.
        TextView sub = a.tv(selected == null ? UiText.t("No server yet")
                        : UiText.t(Vpn439.mode() == 0
                        ? "Only Rabex Browser" : "Whole phone")
                        + "  ·  " + WarpFree446.shown(selected.id,
                                state == 0 ? selected.name
                                        : Vpn439.upProfile),
                12.5f, a.cSub());
        sub.setSingleLine(true);
        sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
        labels.addView(sub);
        header.addView(labels,
                new LinearLayout.LayoutParams(0, -2, 1));
        // The switch is decoration only: it cannot be clicked or focused and is hidden from
        // accessibility. Taps and the spoken label belong to the whole card.
        RabexSwitch power = new RabexSwitch(a, green);
        // Shows as on while connecting too, so the switch flips as soon as the user asks to
        // connect.
        power.setChecked(state == 2 || state == 1);
        power.setClickable(false);
        power.setFocusable(false);
        power.setScaleX(1.25f); power.setScaleY(1.25f);
        power.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams switchLayout =
                new LinearLayout.LayoutParams(-2, -2);
        switchLayout.rightMargin = a.dp(4);
        header.addView(power, switchLayout);
        master.addView(header, new LinearLayout.LayoutParams(-1, -2));
        if (state == 2) {
            master.addView(divider(a), thin(a, 16));
            stats = a.tv(Vpn439Ui.statsText(), 11.5f, a.cSub());
            stats.setGravity(Gravity.CENTER);
            stats.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(10));
            master.addView(stats);
        }
        // Dims the card while connecting or turning off. `toggle` also refuses taps in those
        // states.
        master.setAlpha(busy ? 0.6f : 1f);
        master.setContentDescription("Rabex VPN, "
                + UiText.t(state == 2 ? "ON" : "OFF"));
        RabexMotion.press(master);
        master.setOnClickListener(v -> {
            RabexHaptics.tick(v);
            toggle(a);
        });
        body.addView(master, lp(a, 6));

        // With no selected server, the setup steps appear inline instead of a server list.
        if (selected == null) {
            body.addView(label(a, "Choose one way"));
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            a.cardify(card, a.dp(22));
            card.addView(steps(a, null));
            body.addView(card, lp(a, 0));
        } else {
            body.addView(label(a, "Servers"));
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            a.cardify(card, a.dp(22));
            // A divider follows each server, including the last one. That last divider separates
            // the list from the "Add a server" row.
            for (Vpn439.Profile item : profiles) {
                card.addView(server(a, item, selected.id.equals(item.id), green));
                card.addView(divider(a), thin(a, 58));
            }
            card.addView(row(a, "plus", "Add a server", "QR, file or paste",
                    () -> Vpn439Ui.addMenu(a)));
            body.addView(card, lp(a, 0));
        }

        body.addView(label(a, "Use VPN for"));
        body.addView(segment(a), lp(a, 0));

        // The free server card is shown only once some server is selected. Its second row, for a
        // new one, appears only when a free profile already exists.
        if (selected != null) {
            body.addView(label(a, "Free server"));
            LinearLayout free = new LinearLayout(a);
            free.setOrientation(LinearLayout.VERTICAL);
            a.cardify(free, a.dp(22));
            boolean hi = VpnSetup443.hi();
            boolean have = WarpFree446.existing() != null;
            free.addView(row(a, "web", WarpPlan446.rowTitle(hi),
                    have ? WarpPlan446.rowSubReady(hi)
                         : WarpPlan446.rowSub(hi),
                    () -> WarpFree446.tap(a)));
            if (have) {
                free.addView(divider(a), thin(a, 64));
                free.addView(row(a, "plus", WarpPlan446.newTitle(hi),
                        WarpPlan446.newSub(hi),
                        () -> WarpFree446.renew(a)));
            }
            body.addView(free, lp(a, 0));
        }

        TextView footer = a.tv(Vpn450Zero.foot(WarpPlan446.foot(VpnSetup443.hi()),
                VpnSetup443.hi()), 11.5f,
                a.cSub());
        footer.setPadding(a.dp(6), a.dp(12), a.dp(6), a.dp(6));
        body.addView(footer);
    }

    /**
     * Single tap handler for the logo and the master card. While connecting (1) or turning off (3)
     * it only shows a toast. Connected disconnects; off with no server opens setup, and off with a
     * server turns the VPN on.
     */
    static void toggle(MainActivity a) {
        int state = Vpn439.state;
        if (state == 1 || state == 3) {
            RabexToast.show(a, state == 1
                    ? "Connecting…" : "Turning off…", 0);
            return;
        }
        if (state == 2) {
            Vpn439.disconnect();
            return;
        }
        if (Vpn439.selected() == null) {
            setup(a);
        } else {
            Vpn439Ui.turnOn(a);
        }
    }

    /**
     * Shows the setup steps in a popup card whose only button closes it.
     */
    static void setup(MainActivity a) {
        // One-element array so the step handlers, built before the dialog exists, can still reach
        // it. It is filled once `show()` returns.
        AlertDialog[] holder = new AlertDialog[1];
        // Any chosen step closes this sheet first.
        View content = steps(a, () -> {
            if (holder[0] != null) holder[0].dismiss();
        });
        holder[0] = PlainPopupCard.viewer(a, a.ab(),
                        UiText.t("Set up VPN"), content)
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    /**
     * Builds the setup list. A null `done` becomes a no-op, so each chip handler can call `exit`
     * before starting its own flow, which closes the sheet first when one is open. Both ways of
     * getting a server are numbered 1 because they are alternatives, and turning on is step 2.
     */
    static View steps(MainActivity a, Runnable done) {
        LinearLayout step = new LinearLayout(a);
        step.setOrientation(LinearLayout.VERTICAL);
        step.setPadding(0, a.dp(4), 0, a.dp(12));
        if (done == null) done = () -> { };
        final Runnable exit = done;
        boolean hi = VpnSetup443.hi();
        step.addView(VpnSetup443.head(a, WarpPlan446.head(hi)));
        step.addView(VpnSetup443.badge(step(a, 1, WarpPlan446.stepTitle(hi),
                WarpPlan446.stepSub(hi), new String[]{WarpPlan446.chip(hi)},
                new Runnable[]{() -> {
                    exit.run();
                    WarpFree446.tap(a);
                }}), "★"));
        step.addView(divider(a), thin(a, 52));
        step.addView(VpnSetup443.head(a, WarpPlan446.ownHead(hi)));
        step.addView(step(a, 1, "Add it to Rabex Browser", null,
                new String[]{"Scan QR", "File", "Paste"}, new Runnable[]{
                () -> {
                    exit.run();
                    Vpn439Ui.addWay(a, 0);
                },
                () -> {
                    exit.run();
                    Vpn439Ui.addWay(a, 1);
                },
                () -> {
                    exit.run();
                    Vpn439Ui.addWay(a, 2);
                }}));
        step.addView(divider(a), thin(a, 52));
        step.addView(step(a, 2, "Turn on", VpnSetup443.step3(),
                null, null));
        return step;
    }

    /**
     * One numbered step row. `actions` and `handlers` are parallel arrays, with `handlers[i]` run
     * for `actions[i]`. Both may be null for a step without chips, but `handlers` must be at least
     * as long as `actions`.
     */
    static View step(MainActivity a, int number, String title, String sub,
                     String[] actions, Runnable[] handlers) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(a.dp(16), a.dp(12), a.dp(14), a.dp(10));
        TextView n = a.tv(Integer.toString(number), 12f, 0xff513a08);
        n.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        n.setGravity(Gravity.CENTER);
        GradientDrawable bubble = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfff0c86b, 0xffd9a25e});
        bubble.setShape(GradientDrawable.OVAL);
        n.setBackground(bubble);
        row.addView(n, new LinearLayout.LayoutParams(a.dp(24), a.dp(24)));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(a.dp(12), 0, 0, 0);
        TextView head = a.tv(title, 14.5f, a.cText());
        head.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
        head.setMinHeight(a.dp(24));
        head.setGravity(Gravity.CENTER_VERTICAL);
        text.addView(head);
        if (sub != null) {
            TextView detail = a.tv(sub, 12.5f, a.cSub());
            detail.setPadding(0, a.dp(2), 0, 0);
            text.addView(detail);
        }
        if (actions != null) {
            // Chips scroll sideways so a long action list does not squeeze the text column.
            HorizontalScrollView actionsScroll = new HorizontalScrollView(a);
            actionsScroll.setHorizontalScrollBarEnabled(false);
            actionsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout actionRow = new LinearLayout(a);
            actionRow.setOrientation(LinearLayout.HORIZONTAL);
            actionRow.setPadding(0, a.dp(8), 0, a.dp(2));
            int green = FeatureTheme.readableAccent(a, 20);
            for (int i = 0; i < actions.length; i++) {
                Runnable action = handlers[i];
                TextView chip = a.tv(actions[i], 12.5f, green);
                chip.setTypeface(android.graphics.Typeface.create(
                        "sans-serif-medium",
                        android.graphics.Typeface.NORMAL));
                chip.setSingleLine(true);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(a.dp(12), 0, a.dp(12), 0);
                chip.setMinHeight(a.dp(32));
                GradientDrawable chipDrawable = new GradientDrawable();
                chipDrawable.setCornerRadius(a.dp(16));
                chipDrawable.setColor(FeatureTheme.withAlpha(green,
                        a.dark() ? 28 : 20));
                chipDrawable.setStroke(a.dp(1),
                        FeatureTheme.withAlpha(green, 153));
                chip.setBackground(chipDrawable);
                RabexMotion.press(chip);
                chip.setOnClickListener(v -> action.run());
                LinearLayout.LayoutParams chipLayout =
                        new LinearLayout.LayoutParams(-2, a.dp(32));
                chipLayout.rightMargin = a.dp(8);
                actionRow.addView(chip, chipLayout);
            }
            actionsScroll.addView(actionRow);
            text.addView(actionsScroll);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * Two-option control for the VPN mode. `values` runs parallel to `labels`: 0 is browser only
     * and 1 is the whole phone, and the option matching `Vpn439.mode()` gets the gold background.
     */
    static View segment(MainActivity a) {
        int mode = Vpn439.mode();
        GradientDrawable track = new GradientDrawable();
        track.setCornerRadius(a.dp(22));
        track.setColor(a.dark() ? 0xff151f2e : 0xffffffff);
        track.setStroke(a.dp(1), a.dark() ? 0xff2a3a50 : 0xffe0e6f0);
        LinearLayout segment = new LinearLayout(a);
        segment.setOrientation(LinearLayout.HORIZONTAL);
        segment.setBackground(track);
        segment.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
        String[] labels = {"Only Rabex Browser", "Whole phone"};
        int[] values = {0, 1};
        for (int i = 0; i < labels.length; i++) {
            final int value = values[i];
            boolean selected = mode == value;
            TextView item = a.tv(labels[i], 12.5f, selected
                    ? 0xff513a08 : a.cSub());
            item.setTypeface(selected ? android.graphics.Typeface.DEFAULT_BOLD
                    : android.graphics.Typeface.create("sans-serif-medium",
                    android.graphics.Typeface.NORMAL));
            item.setGravity(Gravity.CENTER);
            item.setMinHeight(a.dp(34));
            item.setSingleLine(true);
            item.setEllipsize(android.text.TextUtils.TruncateAt.END);
            if (selected) {
                GradientDrawable drawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xfff0c86b, 0xffd9a25e});
                drawable.setCornerRadius(a.dp(18));
                item.setBackground(drawable);
            }
            item.setSelected(selected);
            item.setOnClickListener(v -> setMode(a, value));
            segment.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return segment;
    }

    /**
     * Ignores taps on the current mode. When connected, it reconnects the selected profile so the
     * new mode takes effect. While connecting, it asks `Vpn450Net` to reconnect once up and
     * explains why. In the non-connected cases it redraws the page.
     */
    static void setMode(MainActivity a, int mode) {
        if (mode == Vpn439.mode()) return;
        Vpn439.setMode(mode);
        if (Vpn439.state == 2) {
            RabexToast.show(a, "Reconnecting…", 0);
            Vpn439.connect(Vpn439.selected());
        } else {
            if (Vpn439.state == 1) {
                Vpn450Net.reconnectWhenOn();
                RabexToast.show(a, "VPN mode will change as soon as it is connected.", 0);
            }
            fill(a);
        }
    }

    /**
     * Section heading: a 3×10dp gold mark followed by small coloured text.
     */
    static View label(MainActivity a, String text) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(6), a.dp(14), a.dp(6), a.dp(8));
        View mark = new View(a);
        mark.setBackgroundColor(0xffe8b84b);
        row.addView(mark, new LinearLayout.LayoutParams(a.dp(3), a.dp(10)));
        TextView title = a.tv(text, 11.5f, a.dark() ? 0xffd9b36a : 0xff9c7a2e);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
        title.setPadding(a.dp(6), 0, 0, 0);
        row.addView(title);
        return row;
    }

    /**
     * Round tinted badge with an icon sized at 55% of `size` and centred. Example: 36 gives an
     * icon 19.8dp square.
     */
    static View glyph(MainActivity a, String name, int color, int size) {
        FrameLayout holder = new FrameLayout(a);
        int fill = FeatureTheme.withAlpha(color, a.dark() ? 51 : 31);
        holder.setBackground(a.round(fill, size / 2f));
        holder.addView(new IconView(a, name, color).stroke(1.7f),
                new FrameLayout.LayoutParams(a.dp(size * 0.55f),
                        a.dp(size * 0.55f), Gravity.CENTER));
        return holder;
    }

    /**
     * Tappable row with an icon, a title and a sub line, each cut to one line, plus a forward
     * arrow. `action` runs on tap.
     */
    static View row(MainActivity a, String icon, String title, String sub,
                    Runnable action) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(a.dp(56));
        row.setPadding(a.dp(14), a.dp(6), a.dp(12), a.dp(6));
        row.addView(glyph(a, icon, FeatureTheme.readableAccent(a, 20), 32),
                new LinearLayout.LayoutParams(a.dp(32), a.dp(32)));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(a.dp(12), 0, a.dp(8), 0);
        TextView name = a.tv(title, 14, a.cText());
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(name);
        TextView description = a.tv(sub, 12, a.cSub());
        description.setSingleLine(true);
        description.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(description);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new IconView(a, "fwd", a.cSub()).stroke(1.7f),
                new LinearLayout.LayoutParams(a.dp(18), a.dp(18)));
        RabexMotion.press(row);
        row.setOnClickListener(v -> action.run());
        return row;
    }

    /**
     * One server entry. Tapping an unselected server selects it; when connected, it switches by
     * connecting to that profile, and otherwise it calls `Misc452r3.tapWhileBusy` and redraws.
     * Tapping the already selected row does nothing.
     */
    static View server(MainActivity a, Vpn439.Profile item,
                       boolean selected, int green) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(a.dp(56));
        row.setPadding(a.dp(14), a.dp(6), a.dp(12), a.dp(6));
        row.addView(glyph(a, "key", selected ? green : a.cSub(), 32),
                new LinearLayout.LayoutParams(a.dp(32), a.dp(32)));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(a.dp(12), 0, a.dp(8), 0);
        TextView name = new TextView(a);
        name.setText(item.name);
        name.setTextSize(selected ? 14.5f : 14f);
        name.setTextColor(a.cText());
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (selected) {
            name.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                    android.graphics.Typeface.NORMAL));
        }
        text.addView(name);
        TextView host = new TextView(a);
        host.setText(item.host);
        host.setTextSize(12);
        host.setTextColor(a.cSub());
        host.setSingleLine(true);
        // Ellipsizes in the middle so both the start and the end of a long host stay visible.
        host.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        text.addView(host);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        if (selected) {
            TextView chip = a.tv("Selected", 11.5f, green); chip.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            chip.setSingleLine(true); chip.setPadding(a.dp(10), a.dp(3), a.dp(10), a.dp(3));
            chip.setBackground(a.round(FeatureTheme.withAlpha(green, 34), 10));
            row.addView(chip);
        }
        row.setContentDescription(item.name
                + (selected ? UiText.t(", selected") : "")
                + UiText.t(". Long press for options"));
        RabexMotion.press(row);
        row.setOnClickListener(v -> {
            if (selected) return;
            Vpn439.select(item.id);
            if (Vpn439.state == 2) {
                RabexToast.show(a, "Switching server…", 0);
                Vpn439.connect(item);
            } else {
                Misc452r3.tapWhileBusy(a);
                fill(a);
            }
        });
        // Returning true consumes the long press, so the click handler does not also run.
        row.setOnLongClickListener(v -> {
            Vpn439Ui.options(a, item);
            return true;
        });
        return row;
    }

    static View divider(MainActivity a) {
        View view = new View(a);
        view.setBackgroundColor(a.dark() ? 0xff33404d : 0xffe5e8ec);
        return view;
    }

    /**
     * Hairline layout with a height of 0.7dp rounded, and never below 1px. For example, density
     * 2.0 gives 1.4 → 1px and density 3.0 gives 2.1 → 2px. The left margin lets callers line the
     * rule up after their icons.
     */
    static LinearLayout.LayoutParams thin(MainActivity a, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, Math.max(1, Math.round(0.7f
                * a.getResources().getDisplayMetrics().density)));
        params.leftMargin = a.dp(marginDp);
        params.rightMargin = a.dp(16);
        return params;
    }

    /**
     * Full-width, wrap-height layout whose top margin spaces the cards in the page column.
     */
    static LinearLayout.LayoutParams lp(MainActivity a, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, -2);
        params.topMargin = a.dp(topDp);
        return params;
    }
}
