/*
 * Keeps the ad-shield master switch and its pop-up and tracker sub-switches in step. A static
 * SharedPreferences listener drives this: changed computes the next state, write stores all five
 * flags in one edit, and refreshRows updates any visible switches. busy stops the code's own
 * writes and setChecked calls from re-entering changed. The class also shows scanned QR plain text
 * in a bottom sheet and clears the sleep timer when a new source starts at or after its deadline.
 * It matches the download-notification toggle to OS permission and maps the palette index to page
 * colours. resumed reinstalls the listener state on each activity resume.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/** Atomic shield preference reconciliation, one-tap QR text, and sleep-timer source guard. */
final class Dec451 {
    private Dec451() {}
    static final String K_AD = "adblock", K_POP = "blockPopups", K_TRK = "trackers";
    static final String K_SAVED_POP = "dec451SavedPopups", K_SAVED_TRK = "dec451SavedTrackers", K_NOTIF = "dlNotif";
    static final String T_ADS = "Block ads", T_POP = "Block pop-ups", T_TRK = "Block trackers";
    static final String MSG_NOTIF = "Allow notifications for Rabex Browser, then come back";
    static final String MSG_SHIELD_ON = "Ad Shield turned on";
    static final String QR_TITLE = "QR code text", QR_NOTE = "This code holds plain text. Nothing was searched or opened.";
    static final int PAGE_TEXT = 0xffeaf0f6;
    /**
     * Set while setChecked is called from code, so the toggle listener ignores that change.
     */
    static boolean notifQuiet;

    /**
     * Delegates to Dec452r4.shieldNext, which is the rule changed applies.
     */
    static boolean[] shieldNext(String changed, boolean[] cur) { return Dec452r4.shieldNext(changed, cur); }

    /** Next {ad, pop, trk, savedPop, savedTrk} after {@code key} changed; the pop/trk choices are
     *  saved while the master switch is off and restored when it comes back on. */
    static boolean[] shieldNext451(String key, boolean[] cur) {
        boolean master = cur[0], pop = cur[1], trk = cur[2], savedPop = cur[3], savedTrk = cur[4];
        if (K_AD.equals(key)) {
            // Turning the master off saves the sub choices only if at least one was on, so a save
            // with both off keeps the older choices. In the else branch, turning the master back
            // on with both subs off restores the saved pair. Example: pop=true, trk=false gives
            // savedPop=true and savedTrk=false, and then both are turned off.
            if (!master) { savedPop = pop || trk ? pop : savedPop; savedTrk = pop || trk ? trk : savedTrk; pop = false; trk = false; }
            else if (!pop && !trk) { pop = savedPop; trk = savedTrk; }
        } else if (K_POP.equals(key) || K_TRK.equals(key)) {
            boolean on = K_POP.equals(key) ? pop : trk;
            // Turning a sub on while the master is off turns the master on and brings the other
            // sub back from its saved value. Whenever the master ends up on, the current subs
            // become the saved pair.
            if (!master && on) { master = true; if (K_POP.equals(key)) trk = savedTrk; else pop = savedPop; }
            if (master) { savedPop = pop; savedTrk = trk; }
        }
        return new boolean[]{master, pop, trk, savedPop, savedTrk};
    }
    /**
     * Any missing key reads as true, so a fresh install starts with everything on.
     */
    static boolean[] read(SharedPreferences p) { return new boolean[]{p.getBoolean(K_AD, true), p.getBoolean(K_POP, true), p.getBoolean(K_TRK, true), p.getBoolean(K_SAVED_POP, true), p.getBoolean(K_SAVED_TRK, true)}; }
    static boolean consistent(boolean ad, boolean pop, boolean trk) { return Dec452r4.consistent(ad, pop, trk); }

    static void install(MainActivity a) {
        try {
            owner = new WeakReference<>(a);
            // The listener is registered only once per process, while owner is updated on every
            // call. It is held in a static field because SharedPreferences keeps listeners only
            // weakly.
            if (listener == null) {
                listener = (sp, key) -> {
                    try { changed(sp, key); } catch (Throwable ignored) {}
                };
                a.sp.registerOnSharedPreferenceChangeListener(listener);
            }
            // The stored flags are normalised through Dec452r4.installState and written back only
            // if something differs.
            boolean[] before = read(a.sp), next = Dec452r4.installState(before);
            write(a.sp, next, K_AD);
        } catch (Throwable ignored) {}
    }
    static WeakReference<MainActivity> owner = new WeakReference<>(null);
    static SharedPreferences.OnSharedPreferenceChangeListener listener;
    static boolean busy;

    static void changed(SharedPreferences sp, String key) {
        // Ignores keys other than the three switch keys, null keys, and callbacks that arrive
        // while this class is writing or setting switches.
        if (busy || key == null || !(K_AD.equals(key) || K_POP.equals(key) || K_TRK.equals(key))) return;
        boolean[] before = read(sp), next = shieldNext(key, before);
        // True only when this change moved the master from off to on. It drives both the toast and
        // the settings reapply.
        boolean enabledAd = !before[0] && next[0];
        write(sp, next, key);
        MainActivity a = owner.get();
        if (a == null || a.isFinishing()) return;
        refreshRows(a, next);
        if (enabledAd) try { RabexToast.show(a, "Ad Shield turned on", 0); } catch (Throwable ignored) {}
        // Settings are reapplied to all tabs only when the shield was just enabled or is now off.
        if (enabledAd || !next[0]) try { a.applySettingsAll(); } catch (Throwable ignored) {}
        try { a.refreshChips(); } catch (Throwable ignored) {}
    }
    static void write(SharedPreferences sp, boolean[] n, String k) {
        // Nothing is written if all five flags already match, so an unchanged state sends no
        // further change events.
        boolean[] old = read(sp); if (old[0] == n[0] && old[1] == n[1] && old[2] == n[2] && old[3] == n[3] && old[4] == n[4]) return;
        busy = true; try { sp.edit().putBoolean(K_AD, n[0]).putBoolean(K_POP, n[1]).putBoolean(K_TRK, n[2])
                .putBoolean(K_SAVED_POP, n[3]).putBoolean(K_SAVED_TRK, n[4]).apply(); } finally { busy = false; }
    }
    static void refreshRows(MainActivity a, boolean[] s) {
        ArrayList<Map.Entry<View, String>> rows;
        // The entries are copied first so that looping over them does not touch the live map. Any
        // failure skips the refresh altogether.
        try { rows = new ArrayList<>(a.settingRowLabels.entrySet()); } catch (Throwable ignored) { return; }
        for (Map.Entry<View, String> e : rows) {
            String t = e.getValue(); View root = e.getKey(); boolean on;
            if (t == null || root == null) continue;
            if (T_ADS.equals(t)) on = s[0]; else if (T_POP.equals(t)) on = s[1]; else if (T_TRK.equals(t)) on = s[2]; else continue;
            // busy is set around setChecked so that a switch listener writing preferences is
            // ignored by changed.
            Switch sw = switchIn(root); if (sw != null && sw.isChecked() != on) { busy = true; try { sw.setChecked(on); } catch (Throwable ignored) {} busy = false; }
        }
    }
    /**
     * Looks only at the view itself and its direct children, returning the first Switch it finds
     * or null.
     */
    static Switch switchIn(View v) { if (v instanceof Switch) return (Switch) v; if (v instanceof ViewGroup) { ViewGroup g=(ViewGroup)v; for (int i=0;i<g.getChildCount();i++) if (g.getChildAt(i) instanceof Switch) return (Switch)g.getChildAt(i);} return null; }

    static void resumed(MainActivity a) { install(a); Folder451.ensure(a); try { notifRefresh(a); } catch (Throwable ignored) {} }

    static boolean qrShowsText(String raw, boolean url) { return raw != null && !raw.trim().isEmpty() && !url; }
    /**
     * Display is capped at 6000 characters plus an ellipsis. Search and Copy still use the full
     * raw text.
     */
    static String qrShown(String raw) { String v = raw == null ? "" : raw; return v.length() > 6000 ? v.substring(0, 6000) + "…" : v; }
    static boolean qrText(MainActivity a, String raw) {
        // If the URL check fails, the text is treated as a non-URL.
        boolean url = false; try { url = Core450Logic.looksUrl(raw == null ? "" : raw.trim()); } catch (Throwable ignored) {}
        // Returns false for blank or URL-like content so the caller can handle it. It returns true
        // once the sheet is shown.
        if (!qrShowsText(raw, url)) return false;
        LinearLayout body = new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(a.sheetHead("qr", 0xff0878ff, QR_TITLE, null));
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setBackground(a.round(a.cChip(), 14));
        box.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(12));
        TextView text = new TextView(a); text.setText(qrShown(raw)); text.setTextSize(15); text.setTextColor(a.cText()); text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); text.setTextIsSelectable(true); box.addView(text);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.topMargin=a.dp(8); body.addView(box, bp);
        TextView note = a.tv(QR_NOTE, 12, a.cSub()); note.setPadding(a.dp(4),a.dp(10),a.dp(4),0); body.addView(note);
        LinearLayout row = new LinearLayout(a); row.setPadding(0,a.dp(12),0,0);
        TextView search = a.sbtn("Search this text"), copy = a.pbtn("Copy");
        search.setMaxLines(1); search.setEllipsize(TextUtils.TruncateAt.END); copy.setMaxLines(1); copy.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); sp.rightMargin=a.dp(6); row.addView(search,sp); row.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1.4f)); body.addView(row);
        ScrollView scroll = new ScrollView(a); scroll.setVerticalScrollBarEnabled(false); scroll.addView(body); Dialog d = a.bsheet(scroll);
        search.setOnClickListener(v -> { d.dismiss(); a.go(raw); }); copy.setOnClickListener(v -> SmartQrUi435.copy(a, "QR", raw, false)); d.show(); return true;
    }

    /**
     * A deadline of 0 or less means no timer is set. With deadline 1000, a source stamped 1000 or
     * later is stale and clears the timer.
     */
    static boolean sleepStale(long deadline, long source) { return deadline > 0 && source >= deadline; }
    static void sleepNewSource(long source) { try { if (sleepStale(PlayerSleepTimer.deadline, source)) PlayerSleepTimer.clear(); } catch (Throwable ignored) {} }

    static boolean notifShown(boolean pref, boolean osAllows) { return pref && osAllows; }
    static boolean notifOpensSettings(boolean requested, boolean osAllows) { return requested && !osAllows; }

    static boolean osAllowed(Context c) {
        try {
            // From API 33 the runtime POST_NOTIFICATIONS permission must be granted. A missing
            // NotificationManager, or any exception, counts as allowed.
            if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm == null || (nm.areNotificationsEnabled() && Med452r3.chansOn(nm));
        } catch (Throwable ignored) { return true; }
    }
    static android.view.View notifRow(MainActivity a) {
        View row = a.mtog("Download notifications", "Progress with pause/cancel buttons and a finished message",
            notifShown(a.sp.getBoolean(K_NOTIF, true), osAllowed(a)), (b, on) -> {
                // Ignores the change that notifRefresh or the OS-blocked branch makes to the
                // switch from code.
                if (notifQuiet) return;
                if (notifOpensSettings(on, osAllowed(a))) { // OS blocks notifications: keep the preference, uncheck, and open settings.
                    a.sp.edit().putBoolean(K_NOTIF, true).apply(); notifQuiet = true;
                    try { b.setChecked(false); } finally { notifQuiet = false; }
                    openNotifSettings(a); return;
                }
                a.sp.edit().putBoolean(K_NOTIF, on).apply();
            });
        // A weak reference to the row's switch lets notifRefresh update it later without keeping
        // the view alive.
        notifSwitch = new WeakReference<>(switchIn(row)); Dec452r4.notifRow(a, row); return row;
    }
    static WeakReference<Switch> notifSwitch = new WeakReference<>(null);
    static void notifRefresh(MainActivity a) {
        Dec452r4.notifRefresh(a);
        // Only a switch still attached to a window is updated. It then shows the stored preference
        // combined with the current OS permission.
        Switch sw = notifSwitch.get(); if (sw == null || !sw.isAttachedToWindow()) return;
        boolean shown = notifShown(a.sp.getBoolean(K_NOTIF, true), osAllowed(a));
        if (sw.isChecked() != shown) { notifQuiet = true; try { sw.setChecked(shown); } finally { notifQuiet = false; } }
    }
    static void openNotifSettings(MainActivity a) {
        try { RabexToast.show(a, MSG_NOTIF, 1); } catch (Throwable ignored) {}
        try {
            // From API 26 this opens the app's notification settings page. Older versions, or a
            // failed launch, fall back to the app details screen.
            Intent i; if (Build.VERSION.SDK_INT >= 26) { i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS); i.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()); }
            else i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", a.getPackageName(), null));
            a.startActivity(i);
        } catch (Throwable ignored) { try { a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", a.getPackageName(), null))); } catch (Throwable e) {} }
    }

    /** Selected page palette; 0 is the default. */
    static int style(MainActivity a) { try { return a.sp.getInt("rabexColor", 0); } catch (Throwable ignored) { return 0; } }
    /**
     * Palettes 1, 3 and 4 have their own colours. Every other value, including 0 and 2, uses the
     * default.
     */
    static int pageBg(int s) { return s == 1 ? 0xff030608 : s == 3 ? 0xff171129 : s == 4 ? 0xff0a2018 : 0xff0e1620; }
    static int pageCard(int s) { return s == 1 ? 0xff111820 : s == 3 ? 0xff261d3b : s == 4 ? 0xff17372c : 0xff1e2a36; }
    static int nightBg(MainActivity a) { return pageBg(style(a)); }
    static int nightCard(MainActivity a) { return pageCard(style(a)); }
    /**
     * The text colour is the same for every palette.
     */
    static int nightText(MainActivity a) { return PAGE_TEXT; }
}
