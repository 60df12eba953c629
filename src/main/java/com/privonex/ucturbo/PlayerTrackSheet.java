/*
 * Shows a bottom sheet over the player with tabs for audio tracks, subtitles and playback speed.
 * show builds a dimmed overlay and stores it in the activity's trackSheetOverlay, which the other
 * methods rely on: a non-null value blocks a second sheet, selectTab refills the overlay's first
 * child, and dismiss removes it. Each tab adds its entries through row, whose click handlers
 * change the player and mostly close the sheet.
 */
package com.privonex.ucturbo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

// Sheet: bottom sheet with Audio/Subtitle/Speed tabs. Rows gray when unsupported.
final class PlayerTrackSheet {
    static final int TAB_AUDIO = 0, TAB_SUBTITLE = 1, TAB_SPEED = 2;

    private static final int SHEET_BG = 0xFF1A1A1A, TAB_BG = 0xFF0D0D0D,
            ACCENT = 0xFF4FA8FF, SUB = 0xFFAAAAAA;
    private static final String[] TABS = {"Audio", "Subtitle", "Speed"};

    static void show(PlayerActivity a, int open) {
        // Nothing opens without a player, while the activity is locked, or while a sheet is
        // already showing.
        if (a.player == null || a.locked || a.trackSheetOverlay != null) return;
        FrameLayout ov = new FrameLayout(a);
        ov.setBackgroundColor(0x88000000);
        ov.setOnClickListener(v -> dismiss(a));
        a.trackSheetOverlay = ov;
        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(SHEET_BG);
        // Absorbs taps on the sheet so they do not reach the backdrop listener that closes it.
        sheet.setClickable(true);
        Pl450Ui.padNavBar(a, sheet);
        ov.addView(sheet, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        a.root.addView(ov, new FrameLayout.LayoutParams(-1, -1));
        // The overlay must be stored and attached first, because selectTab reads it back from the
        // activity and fills its first child.
        selectTab(a, open);
    }

    static void dismiss(PlayerActivity a) {
        if (a.trackSheetOverlay != null) {
            a.root.removeView(a.trackSheetOverlay);
            a.trackSheetOverlay = null;
        }
    }

    private static void selectTab(PlayerActivity a, int tab) {
        FrameLayout ov = a.trackSheetOverlay;
        if (ov == null) return;
        LinearLayout sheet = (LinearLayout) ov.getChildAt(0);
        // Each tab switch rebuilds the sheet from scratch, so the highlighted tab and the check
        // marks are recomputed from the player every time.
        sheet.removeAllViews();
        LinearLayout tabs = new LinearLayout(a);
        tabs.setBackgroundColor(TAB_BG);
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            boolean sel = i == tab;
            LinearLayout tb = new LinearLayout(a);
            tb.setOrientation(LinearLayout.VERTICAL);
            tb.setBackgroundColor(TAB_BG);
            tb.setMinimumHeight(a.dp(48));
            tb.setGravity(Gravity.CENTER_VERTICAL);
            TextView lab = text(a, TABS[i], 14, sel ? ACCENT : SUB);
            lab.setGravity(Gravity.CENTER);
            lab.setPadding(0, a.dp(12), 0, a.dp(8));
            tb.addView(lab, new LinearLayout.LayoutParams(-1, -2));
            View bar = new View(a);
            // Unselected tabs get a transparent bar, so every tab keeps the same height and only
            // the selected one shows the accent underline.
            bar.setBackgroundColor(sel ? ACCENT : 0x00000000);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    a.dp(48), a.dp(3));
            bp.gravity = Gravity.CENTER_HORIZONTAL;
            tb.addView(bar, bp);
            tb.setOnClickListener(v -> selectTab(a, idx));
            tabs.addView(tb, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        sheet.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Any tab value other than audio or subtitle builds the speed list.
        if (tab == TAB_AUDIO) buildAudio(a, rows);
        else if (tab == TAB_SUBTITLE) buildSubtitles(a, rows);
        else buildSpeed(a, rows);
        // Cap the list at 320dp tall
        ScrollView scroll = new ScrollView(a);
        scroll.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        // The row count times dp(56) estimates the list height: six rows estimate 6 × dp(56),
        // which exceeds the dp(320) cap, so the scroll area is fixed at the cap; five rows stay
        // under it and wrap their content.
        int n = rows.getChildCount(), cap = a.dp(320);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        if (n * a.dp(56) > cap) sp.height = cap;
        sheet.addView(scroll, sp);
    }

    private static TextView text(PlayerActivity a, String s, float sp, int color) {
        TextView t = new TextView(a);
        t.setText(UiText.t(s));
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    private static void row(PlayerActivity a, LinearLayout parent, String label,
                            String sub, boolean selected, boolean supported,
                            Runnable action) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(a.dp(20), a.dp(10), a.dp(20), a.dp(10));
        if (selected) {
            TextView check = text(a, "\u2713", 16, ACCENT);
            check.setPadding(0, 0, a.dp(12), 0);
            r.addView(check);
        }
        LinearLayout labs = new LinearLayout(a);
        labs.setOrientation(LinearLayout.VERTICAL);
        // Unsupported rows are gray, selected supported rows use the accent, and the rest are
        // white.
        labs.addView(text(a, label, 15, !supported ? SUB : selected ? ACCENT : Color.WHITE));
        if (sub != null && !sub.isEmpty()) labs.addView(text(a, sub, 12, SUB));
        r.addView(labs, new LinearLayout.LayoutParams(0, -2, 1f));
        // A row that is unsupported or has no action gets no click listener, so it acts as a plain
        // message.
        if (supported && action != null) {
            r.setOnClickListener(v -> {
                action.run();
                a.kick();
            });
        }
        parent.addView(r, new LinearLayout.LayoutParams(-1, -2));
    }

    private static void buildAudio(PlayerActivity a, LinearLayout rows) {
        buildTracks(a, rows, C.TRACK_TYPE_AUDIO, false, "No selectable audio tracks");
    }

    private static void buildSubtitles(PlayerActivity a, LinearLayout rows) {
        buildTracks(a, rows, C.TRACK_TYPE_TEXT, true, "No embedded subtitles");
        row(a, rows, "Load subtitle file (SRT / VTT / ASS)", null, false, true, () -> {
            try {
                // Opens the document picker for any file type with request code 91; the sheet
                // closes only if the picker started, otherwise a toast reports it.
                a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 91);
                dismiss(a);
            } catch (Exception e) {
                RabexToast.show(a, "No file picker", Toast.LENGTH_SHORT);
            }
        });
        row(a, rows, "Subtitle options (appearance, timing, encoding)",
                a.ext.isEmpty() ? null : "External subtitle loaded", false, true,
                () -> {
                    dismiss(a);
                    a.subDlg();
                });
    }

    private static void buildTracks(PlayerActivity a, LinearLayout rows, int type,
                                    boolean subtle, String emptyMessage) {
        if (a.player == null) return;
        int n = 0;
        // When subtle is true an Off row comes first; it is marked selected only if no track of
        // this type is selected and ext is empty.
        if (subtle) {
            boolean selected = false;
            for (Tracks.Group g : a.player.getCurrentTracks().getGroups()) {
                if (g.getType() != type) continue;
                for (int t = 0; t < g.length; t++) if (g.isTrackSelected(t)) selected = true;
            }
            row(a, rows, "Off", null, !selected && a.ext.isEmpty(),
                    true, () -> {
                        // Off disables the whole track type; for text it also calls
                        // clearExternalSubs.
                        if (a.player != null) a.player.setTrackSelectionParameters(
                                a.player.getTrackSelectionParameters().buildUpon()
                                        .setTrackTypeDisabled(type, true).build());
                        if (type == C.TRACK_TYPE_TEXT) Pl450Ui.clearExternalSubs(a);
                        dismiss(a);
                    });
        }
        for (Tracks.Group g : a.player.getCurrentTracks().getGroups()) {
            if (g.getType() != type) continue;
            for (int t = 0; t < g.length; t++) {
                // Unsupported tracks are skipped, so n counts only the listed tracks and also
                // serves as the index passed to lang.
                if (!g.isTrackSupported(t)) continue;
                final int trackIndex = t;
                boolean selected = g.isTrackSelected(t);
                row(a, rows, a.lang(g.getTrackFormat(t), n), null, selected, true, () -> {
                    if (a.player == null) {
                        dismiss(a);
                        return;
                    }
                    // The group captured when the sheet was built may be gone once the player's
                    // tracks change; checking it against the current groups stops an override from
                    // being built for a group the player no longer lists.
                    if (!a.player.getCurrentTracks().getGroups()
                            .contains(g)) {
                        RabexToast.show(a,
                                "Tracks changed. Open the sheet again.",
                                Toast.LENGTH_SHORT);
                        dismiss(a);
                        return;
                    }
                    // Picking an embedded subtitle clears ext, and the override also re-enables
                    // the type in case Off had disabled it.
                    if (type == C.TRACK_TYPE_TEXT) a.ext.clear();
                    a.player.setTrackSelectionParameters(a.player
                            .getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(type, false)
                            .setOverrideForType(new TrackSelectionOverride(
                                    g.getMediaTrackGroup(), trackIndex))
                            .build());
                    dismiss(a);
                });
                n++;
            }
        }
        // With no listed tracks a disabled row shows emptyMessage; on the subtitle tab it sits
        // under the Off row and above the file rows.
        if (n == 0 && !subtle) row(a, rows, emptyMessage, null, false, false, null);
        else if (n == 0) row(a, rows, emptyMessage, null, false, false, null);
    }

    private static void buildSpeed(PlayerActivity a, LinearLayout rows) {
        if (a.player == null) return;
        float current = a.player.getPlaybackParameters().speed;
        for (int i = 0; i < PlayerActivity.SPEEDS.length; i++) {
            final int idx = i;
            // Speeds are compared with a 0.001 tolerance because float values may not match
            // exactly; the 1x entry gets the Normal sub-label.
            boolean sel = Math.abs(current - PlayerActivity.SPEEDS[i]) < 0.001f;
            String label = PlayerActivity.trim(PlayerActivity.SPEEDS[i]) + "x";
            String sub = Math.abs(PlayerActivity.SPEEDS[i] - 1f) < 0.001f ? "Normal" : null;
            row(a, rows, label, sub, sel, true, () -> {
                if (a.player != null) {
                    a.player.setPlaybackSpeed(PlayerActivity.SPEEDS[idx]);
                    // The chosen speed is also stored under the key plSpeed.
                    a.sp.edit().putFloat("plSpeed", PlayerActivity.SPEEDS[idx]).apply();
                }
                dismiss(a);
            });
        }
    }
}
