/*
 * Adds extra controls to an existing PlayerActivity and provides the dialogs and panels those
 * controls open. install creates one instance and stores it as activity.ui6. It then runs each
 * chrome step (quick-row restyle, subtitles button, PiP button, night layer) in its own try, so a
 * failing step only records an error and the later steps still run. applyCustomItems runs last
 * because it reads the button fields those steps fill. Static maps keyed weakly by ExoPlayer
 * collect the video decoder name from analytics events and forward changes to the foreground
 * activity. Both panels share one Item model, one cell builder and one dialog shell.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.ArrayList;
import java.util.List;

/** Player chrome additions: round quick-row buttons, subtitles and PiP buttons,
 *  night mode, customizable items, decoder info, A-B repeat, bookmarks and the
 *  quick / extended panels. */
final class PlayerUi6 {
    /**
     * The hosting activity. Every view, preference, handler post and player access in this class
     * goes through it.
     */
    final PlayerActivity activity;
    PlayerUi6(PlayerActivity a) { activity = a; }
    SharedPreferences sp() { return activity.sp; }
    int dp(float v) { return activity.dp(v); }

    /**
     * ui6 is assigned before any step runs, so bindEngine and DecoderWatch.refresh can reach this
     * instance even when a later step throws.
     */
    static void install(PlayerActivity a) {
        PlayerUi6 ui = new PlayerUi6(a);
        a.ui6 = ui;
        try {
            ui.restyleQuickRow();
        } catch (RuntimeException e) {
            a.recordError("player-ui6-quick", e);
        }
        try {
            ui.addTopButtons();
        } catch (RuntimeException e) {
            a.recordError("player-ui6-top", e);
        }
        try {
            ui.addPipButton();
        } catch (RuntimeException e) {
            a.recordError("player-ui6-pip", e);
        }
        try {
            ui.addNightLayer();
        } catch (RuntimeException e) {
            a.recordError("player-ui6-night", e);
        }
        // This call is not wrapped in a try. It reads eqBtn through ccButton, which stay null when
        // their step returned early or threw, and it skips null entries.
        ui.applyCustomItems();
    }

    /**
     * Colours are ARGB ints whose top byte is alpha. For example, 0xA6 is 166/255, which is about
     * 65% opaque.
     */
    static final int PANEL_BG = 0xA60C1016;
    static final int PANEL_LINE = 0x2EFFFFFF;   // crisp dark-glass edge
    static final int BTN_BG = 0x59000000;   // ~35% black circle
    static final int BTN_LINE = 0x40FFFFFF; // 25% white card border
    static final int CELL_BG = 0x2EFFFFFF;
    /**
     * Fill for toggled-on cells. cell() uses the same RGB at alpha 0x99 for the accent ring.
     */
    static final int CELL_ON = 0x6626B5E0;

    /**
     * These stay null when their install step returned early, for example pipButton on private
     * media or on devices without PiP.
     */
    IconView pipButton, ccButton, moreButton;
    TextView hwChip;
    /**
     * The five quick-row buttons are captured by their position in the pill, not by type.
     */
    View eqBtn, speedBtn, shotBtn, outBtn, rotBtn, nightLayer;

    // --- Item keys / names for the customize dialog ---
    static final String[] ITEM_KEYS = {"pl6_eq", "pl6_speed", "pl6_shot", "pl6_out", "pl6_rot", "pl6_cc", "pl6_hw"};
    /**
     * customizeDlg sizes its checkbox array from ITEM_NAMES, so only the first ITEM_NAMES.length
     * entries of ITEM_KEYS are read or written there. Index i pairs a name with ITEM_KEYS[i] and
     * with slot i of the button array in applyCustomItems.
     */
    static final String[] ITEM_NAMES = {"Equalizer button", "Speed button", "Frame capture button",
            "Sound output button", "Rotate button", "Subtitles button (top)"};

    /**
     * Builds an oval background. A stroke colour of 0 means no border, and strokeDp is converted
     * to pixels through the activity.
     */
    static GradientDrawable circle(int fill, int stroke, int strokeDp, PlayerActivity a) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(fill);
        if (stroke != 0) g.setStroke(a.dp(strokeDp), stroke);
        return g;
    }
    /**
     * Builds a rounded rectangle with its radius in dp. Math.max keeps the border at least 1 px
     * wide even if dp(1) comes out as 0.
     */
    static GradientDrawable round(int fill, int stroke, float rDp, PlayerActivity a) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(a.dp(rDp));
        if (stroke != 0) g.setStroke(Math.max(1, a.dp(1)), stroke);
        return g;
    }

    // --- Quick row: ROUND buttons with 1px card border --------
    void restyleQuickRow() {
        // With no pill, nothing is restyled and the five button fields stay null, so
        // applyCustomItems has nothing to hide.
        if (activity.pill == null) return;
        activity.pill.setBackground(null);
        activity.pill.setPadding(0, 0, 0, 0);
        int n = activity.pill.getChildCount();
        // The children are snapshotted before moreButton is appended to the same pill, so the loop
        // styles only the original buttons; moreButton is styled separately afterwards.
        View[] b = new View[n];
        for (int i = 0; i < n; i++) b[i] = activity.pill.getChildAt(i);
        // The pill's child order alone decides which view counts as equalizer, speed, capture,
        // output or rotate. That order must match ITEM_KEYS and the array in applyCustomItems.
        if (n > 0) eqBtn = b[0];
        if (n > 1) speedBtn = b[1];
        if (n > 2) shotBtn = b[2];
        if (n > 3) outBtn = b[3];
        if (n > 4) rotBtn = b[4];
        for (View c : b) roundButton(c);
        // Add the more-controls (›) arrow at the end of the row.
        moreButton = new ExtraIcon(activity, "chev");
        moreButton.setContentDescription(UiText.t("More controls"));
        int pad = dp(11);
        moreButton.setPadding(pad, pad, pad, pad);
        // The chevron opens the extended row panel. That panel returns at once if there is no
        // player or the screen is locked.
        moreButton.setOnClickListener(v -> extendedPanel());
        RabexMotion.press(moreButton);
        activity.pill.addView(moreButton);
        roundButton(moreButton);
    }

    /**
     * Each button becomes a 44 dp circle with an 8 dp gap to its right. An IconView gets 11 dp
     * padding on every side, leaving 44 - 2*11 = 22 dp for its glyph.
     */
    void roundButton(View c) {
        c.setBackground(circle(BTN_BG, BTN_LINE, 1, activity));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(44), dp(44));
        p.rightMargin = dp(8);
        c.setLayoutParams(p);
        if (c instanceof IconView) {   // bigger icons inside the round buttons
            int pad = dp(11);
            c.setPadding(pad, pad, pad, pad);
        }
        // Only text views that are not IconViews get centred 12 sp text. In the quick row, that is
        // the equalizer glyph.
        if (c instanceof TextView && !(c instanceof IconView)) {   // equalizer txt glyph
            TextView t = (TextView) c;
            t.setGravity(Gravity.CENTER);
            t.setTextSize(12);
            t.setShadowLayer(0, 0, 0, 0);   // flat mono glyph, no tacky shadow
        }
    }

    // --- Top bar: CC subtitles + HW decoding chip --------------------
    void addTopButtons() {
        // The subtitles button is inserted directly after audioButton in that button's
        // LinearLayout. Without such a parent, ccButton stays null.
        if (activity.audioButton == null
                || !(activity.audioButton.getParent() instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) activity.audioButton.getParent();
        int at = row.indexOfChild(activity.audioButton) + 1;
        // In audio mode the tap only shows a message. Otherwise it opens PlayerTrackSheet on tab
        // index 1.
        ccButton = activity.ic("cc", 48, () -> {
            if (activity.audioMode) {
                activity.flash("Subtitles are for video");
                return;
            }
            PlayerTrackSheet.show(activity, 1); // subtitles tab
        });
        ccButton.setContentDescription(UiText.t("Subtitles"));
        row.addView(ccButton, at);
        // HW / SW decoding chip.
        hwChip = activity.overlayTv("HW", 12);
        hwChip.setGravity(Gravity.CENTER);
        hwChip.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        hwChip.setBackground(round(0x33000000, 0xB3FFFFFF, 6, activity));
        hwChip.setPadding(dp(6), 0, dp(6), 0);
        hwChip.setShadowLayer(0, 0, 0, 0);   // flat, not tacky
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, dp(26));
        cp.leftMargin = dp(6);
        cp.rightMargin = dp(6);
        cp.gravity = Gravity.CENTER_VERTICAL;
        // The chip only SHOWS which decoder is playing; tapping it opens an
        // info popup.
        hwChip.setOnClickListener(v -> {
            showDecoderInfo();
            activity.kick();
        });
        hwChip.setVisibility(View.GONE);
        // The chip is not added to the top bar.
        updateHw();
    }

    // PiP: only offered when the phone has PiP (API 26+ and the system
    // feature), and never for private media.
    void addPipButton() {
        if (activity.aspectButton == null
                || !(activity.aspectButton.getParent() instanceof LinearLayout)) return;
        // PiP needs API 26 or higher and the system PiP feature. Both are checked before any view
        // is created.
        boolean pip = Build.VERSION.SDK_INT >= 26
                && activity.getPackageManager().hasSystemFeature(
                        android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);
        // Private sources never get the button, so pipButton stays null for them.
        if (!pip || activity.privateSource) return;
        LinearLayout row = (LinearLayout) activity.aspectButton.getParent();
        // Placed directly after aspectButton in the same row. A tap calls activity.pip.
        pipButton = activity.ic("pip", 48, activity::pip);
        pipButton.setContentDescription(UiText.t("Picture in picture"));
        row.addView(pipButton, row.indexOfChild(activity.aspectButton) + 1);
    }

    // --- Night mode: dim layer over the video --------------------
    void addNightLayer() {
        // Both vbox and sv must exist, or nightLayer stays null and applyNight returns without
        // doing anything.
        if (activity.vbox == null || activity.sv == null) return;
        nightLayer = new View(activity);
        nightLayer.setBackgroundColor(0xFF000000);   // alpha set via applyNight
        // The layer is neither clickable nor focusable and is hidden from accessibility, so
        // touches pass through to the views beneath it.
        nightLayer.setClickable(false);
        nightLayer.setFocusable(false);
        nightLayer.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Later children draw over earlier ones, so inserting at sv's index + 1 puts the dim layer
        // above sv and under the children that follow it.
        int at = activity.vbox.indexOfChild(activity.sv) + 1;
        activity.vbox.addView(nightLayer, at,
                new FrameLayout.LayoutParams(-1, -1));
        applyNight();
    }
    /**
     * The night preference is stored under "pl6Night" and defaults to off.
     */
    boolean night() { return sp().getBoolean("pl6Night", false); }
    void applyNight() {
        if (nightLayer == null) return;
        // Audio mode forces the layer off even when the preference is on.
        boolean on = night() && !activity.audioMode; // never on audio art
        // When on, a 45% alpha black layer covers the video. When off, the layer is set to GONE so
        // it is not drawn at all.
        nightLayer.setAlpha(on ? 0.45f : 0f);
        nightLayer.setVisibility(on ? View.VISIBLE : View.GONE);
    }
    void toggleNight() {
        // SharedPreferences.apply updates the in-memory value at once, so the applyNight call that
        // follows already sees the new setting.
        boolean on = !night();
        sp().edit().putBoolean("pl6Night", on).apply();
        applyNight();
        activity.flash(on ? "Night mode on" : "Night mode off");
    }

    // --- Customize items (show/hide real buttons) ---------------------
    boolean item(int i) { return sp().getBoolean(ITEM_KEYS[i], true); }
    void applyCustomItems() {
        // Slot order follows ITEM_KEYS: 0 equalizer through 5 subtitles. For example, pl6_shot =
        // false hides shotBtn. Null slots are skipped.
        View[] b = {eqBtn, speedBtn, shotBtn, outBtn, rotBtn, ccButton};
        for (int i = 0; i < b.length; i++)
            if (b[i] != null) b[i].setVisibility(item(i) ? View.VISIBLE : View.GONE);
        // hwChip visibility is left to updateHw, not to the item prefs.
        updateHw();
    }
    void customizeDlg() {
        // The checkbox array is seeded from the current preferences. Checkbox changes only edit
        // this array, so Cancel leaves the preferences untouched.
        final boolean[] s = new boolean[ITEM_NAMES.length];
        for (int i = 0; i < s.length; i++) s[i] = item(i);
        activity.ab()
                .setTitle(UiText.t("Customize player buttons"))
                .setMultiChoiceItems(UiText.t(ITEM_NAMES), s, (d, i, c) -> s[i] = c)
                .setPositiveButton(UiText.t("Save"), (d, w) -> {
                    SharedPreferences.Editor ed = sp().edit();
                    // Save writes every listed key, then applyCustomItems shows or hides the
                    // buttons at once.
                    for (int i = 0; i < s.length; i++) ed.putBoolean(ITEM_KEYS[i], s[i]);
                    ed.apply();
                    applyCustomItems();
                    activity.flash("Saved");
                })
                .setNegativeButton(UiText.t("Cancel"), null)
                .show();
    }

    // ================= DECODER watcher (ExoPlayer events) ===========
    // Weak-keyed so a finished engine never leaks; decoder state is updated
    // from the engine's decoder events.
    static final java.util.Map<ExoPlayer, String> decoders =
            new java.util.WeakHashMap<>();
    /**
     * Players that already have a DecoderWatch. Because of this set, calling bindEngine again for
     * the same player never adds a second listener.
     */
    static final java.util.Set<ExoPlayer> bound =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /**
     * A plain map keyed by codec name. It grows only with each distinct decoder name seen, and
     * stores both guessed and system-reported answers.
     */
    static final java.util.Map<String, Boolean> hwCache = new java.util.HashMap<>();

    /**
     * Holds its player weakly and ignores events once that player has been collected.
     */
    static final class DecoderWatch implements AnalyticsListener {
        final java.lang.ref.WeakReference<ExoPlayer> ref;
        DecoderWatch(ExoPlayer p) { ref = new java.lang.ref.WeakReference<>(p); }
        /**
         * A null name is stored as "", which showDecoderInfo treats the same as no decoder.
         */
        @Override public void onVideoDecoderInitialized(EventTime t, String name, long initMs, long durMs) {
            ExoPlayer p = ref.get(); if (p == null) return;
            decoders.put(p, name == null ? "" : name); refresh(p);
        }
        /**
         * Once video is disabled, the name is dropped, so the info popup reports that the decoder
         * has not started.
         */
        @Override public void onVideoDisabled(EventTime t, DecoderCounters c) {
            ExoPlayer p = ref.get(); if (p == null) return;
            decoders.remove(p); refresh(p);
        }
        /**
         * Updates the UI only when the foreground activity is playing this exact player and has a
         * ui6. Events from other players change only the map.
         */
        static void refresh(ExoPlayer p) {
            PlayerActivity a = PlayerActivity.front;
            if (a != null && a.player == p && a.ui6 != null) a.ui6.updateHw();
        }
    }

    /**
     * With no player, this does nothing. Otherwise it attaches the listener at most once per
     * player, then always refreshes the decoder chip and night layer on the current ui6.
     */
    static void bindEngine(PlayerActivity a) {
        ExoPlayer p = a.player;
        if (p == null) return;
        if (!bound.contains(p)) {
            p.addAnalyticsListener(new DecoderWatch(p));
            bound.add(p);
        }
        // The decoder name may already exist before UI options are rebound.
        if (a.ui6 != null) {
            a.ui6.updateHw();
            a.ui6.applyNight();
        }
    }

    // True when the codec name is a REAL hardware decoder: substring guess
    // (OMX.Google.* / c2.android.* / ffmpeg / .sw. are software), replaced by
    // the official MediaCodecList signal on 29+. Result cached per name.
    static boolean hardware(String name) {
        // A null or empty name returns false and is never cached.
        if (name == null || name.isEmpty()) return false;
        Boolean c = hwCache.get(name);
        if (c != null) return c;
        // Lowercasing with Locale.US keeps the prefix checks independent of the device language.
        // For example, "OMX.Google.h264.decoder" becomes "omx.google.h264.decoder", which matches
        // the software prefix.
        String n = name.toLowerCase(java.util.Locale.US);
        boolean hw = !(n.startsWith("omx.google.") || n.startsWith("c2.android.")
                || n.contains("ffmpeg") || n.contains(".sw."));
        // On API 29 and later, an exact name match in MediaCodecList overrides the substring
        // guess. If no codec matches or the query throws, the guess stands.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                for (android.media.MediaCodecInfo ci
                        : new android.media.MediaCodecList(
                                android.media.MediaCodecList.ALL_CODECS).getCodecInfos())
                    if (ci.getName().equals(name)) { hw = ci.isHardwareAccelerated(); break; }
            } catch (RuntimeException ignored) {}
        }
        // Each name is resolved once per process. Later calls return the cached value without
        // querying the codec list.
        hwCache.put(name, hw);
        return hw;
    }

    // Intentionally empty: the decoder chip is not shown in the player chrome.
    void updateHw() {}

    // Decoding info popup, opened from the HW chip tap.
    void showDecoderInfo() {
        // The name comes from the decoders map, filled by DecoderWatch. It is null when there is
        // no player or the player never reported a video decoder.
        String d = activity.player == null ? null : decoders.get(activity.player);
        if (d == null || d.isEmpty()) {
            activity.flash("Video decoder not started yet");
            return;
        }
        // The one boolean picks both the dialog title and the explanation text.
        boolean hw = hardware(d);
        activity.ab()
                .setTitle(UiText.t(hw ? "Hardware decoding" : "Software decoding"))
                .setMessage(UiText.t("Video decoder in use: ") + d + "\n\n"
                        + UiText.t(hw ? "The phone's hardware decoder is playing this video."
                                : "A software decoder is playing this video (the hardware one"
                                        + " was not available or failed, and the player fell back).")
                        + UiText.t("\n\nRabex Browser picks the decoder automatically."))
                .setPositiveButton(UiText.t("Close"), null).show();
    }

    // --- Mute / A-B repeat ----------------------------------------------------
    float volumeBeforeMute = 1f;
    /**
     * Volume at or below 0.001 counts as muted, and with no player the answer is false.
     */
    boolean muted() { return activity.player != null && activity.player.getVolume() <= 0.001f; }
    void toggleMute() {
        ExoPlayer p = activity.player;
        if (p == null) return;
        if (muted()) {
            // Unmuting restores the saved level. If that level was itself effectively zero, it
            // uses full volume 1 instead, so unmute always makes the sound audible.
            p.setVolume(volumeBeforeMute > 0.001f ? volumeBeforeMute : 1f);
            activity.flash("Sound on");
        } else {
            // Saves the current level so unmute can return to it, for example 0.6 → mute → 0.6.
            volumeBeforeMute = p.getVolume();  // never 0 by accident
            p.setVolume(0f);
            activity.flash("Muted");
        }
    }

    // A-B repeat: tap once to set A at the current position, tap again to set
    // B; playback is pinned to [A, B] until it's cleared. A repeat is only
    // valid on the media item it was started on, so the tick re-checks that
    // and clears otherwise (no jump into the wrong item).
    long abA = -1, abB = -1;
    /**
     * The media item index that A was set on. abA, abB and abIndex all hold -1 when no repeat is
     * active.
     */
    int abIndex = -1;
    /**
     * Three states: nothing set, only A set, or both set. The extended panel's toggle shows this
     * label.
     */
    String abLabel() { return abA < 0 ? "A-B repeat" : abB < 0 ? "Set B" : "A-B on"; }
    void abStep() {
        ExoPlayer p = activity.player;
        if (p == null) return;
        // Live or unknown-length media is rejected before any A-B state changes.
        if (!p.isCurrentMediaItemSeekable()) {
            activity.flash("A-B repeat needs seekable media"); // live/unknown
            return;
        }
        long now = p.getCurrentPosition();
        // Each tap advances one step: the first sets A and starts the tick, the second validates
        // and sets B, and the third clears everything.
        if (abA < 0) { // set A
            abA = now;
            abB = -1;
            abIndex = p.getCurrentMediaItemIndex();
            // Removing before posting ensures that setting A again never leaves two tick loops
            // running.
            activity.h.removeCallbacks(abTick);
            activity.h.post(abTick);
            activity.flash(UiText.t("A set at ") + PlayerMarks.time(now) + UiText.t(". Tap again for B"));
        } else if (abB < 0) { // set B
            // The range check gets A, the tapped position and the duration. When it fails, B stays
            // unset, so the next tap tries B again.
            if (!PlayerMarks.validRange(abA, now, p.getDuration())) {
                activity.flash(UiText.t("B must be at least 1 s after A (") + PlayerMarks.time(abA) + ")");
                return;
            }
            abB = now;
            // Playback jumps back to A as soon as B is set, so the loop starts right away.
            p.seekTo(abA);
            activity.flash(UiText.t("Repeating ") + PlayerMarks.time(abA) + " - " + PlayerMarks.time(abB));
        } else { // a third tap clears
            clearAb(true);
        }
    }
    /**
     * Resets all three fields and stops the tick. The tell flag controls only whether a message is
     * shown.
     */
    void clearAb(boolean tell) {
        abA = -1;
        abB = -1;
        abIndex = -1;
        activity.h.removeCallbacks(abTick);
        if (tell) activity.flash("A-B repeat off");
    }
    /**
     * Runs from the moment A is set until clearAb, every 200 ms. While only A is set, it just
     * checks that the media item has not changed.
     */
    final Runnable abTick = new Runnable() {
        @Override public void run() {
            ExoPlayer p = activity.player;
            if (abA < 0) return;                     // cleared meanwhile
            // If the item index changed or the player is gone, the repeat is dropped without
            // seeking. A message is shown only if a player still exists.
            if (p == null || p.getCurrentMediaItemIndex() != abIndex) {
                clearAb(p != null);                  // moved on: drop, no jump
                return;
            }
            if (abB > abA) {
                // PlayerMarks.abJump decides the target. A negative result means no seek on this
                // tick.
                long to = PlayerMarks.abJump(p.getCurrentPosition(), abA, abB);
                if (to >= 0) p.seekTo(to);
            }
            activity.h.postDelayed(this, 200);
        }
    };

    // ================= Bookmarks (marks reused) =========================
    // A bookmark is a single position, stored under the media's marks key.
    void bookmarksDlg() {
        // Private sources never read or write bookmarks.
        if (activity.privateSource) { activity.flash("Bookmarks are off for private media"); return; }
        ExoPlayer p = activity.player;
        if (p == null || activity.curKey == null || activity.curKey.isEmpty()) {
            activity.flash("Nothing playing");
            return;
        }
        // Marks for the current media live under PlayerMarks.key(curKey). A missing entry parses
        // from "".
        String markKey = PlayerMarks.key(activity.curKey);
        long[] marks = PlayerMarks.parse(sp().getString(markKey, ""));
        // The position is captured once when the dialog opens. "Add" saves that value even if
        // playback has moved on since.
        long now = p.getCurrentPosition();
        java.util.List<String> items = new java.util.ArrayList<>();
        // Row 0 is the add action, and rows 1..n map to marks[w - 1].
        items.add(UiText.t("+ Add bookmark at") + " " + PlayerMarks.time(now));
        for (long m : marks) items.add(UiText.t("Go to") + " " + PlayerMarks.time(m));
        activity.ab()
                .setTitle(UiText.t("Bookmarks"))
                .setItems(UiText.t(items.toArray(new String[0])), (d, w) -> {
                    if (w == 0) {
                        long[] grown = PlayerMarks.add(marks, now);
                        // PlayerMarks.add returns the same array when the position already
                        // exists. That is treated as a duplicate, and nothing is saved; a full
                        // list (30 marks) drops its earliest mark instead.
                        if (grown == marks) {
                            activity.flash("Already bookmarked here");
                            return;
                        }
                        Pl450Ui.saveMarks(sp(), markKey,
                                PlayerMarks.format(grown));
                        activity.flash(UiText.t("Bookmark saved ") + PlayerMarks.time(now));
                        return;
                    }
                    // Both the sub-dialog's seek and its delete use the marks array captured when
                    // the outer dialog opened.
                    long mark = marks[w - 1];
                    activity.ab()
                            .setTitle(UiText.t("Bookmark ") + PlayerMarks.time(mark))
                            .setItems(UiText.t(new String[]{"Go to " + PlayerMarks.time(mark),
                                    "Delete bookmark"}), (d2, w2) -> {
                                if (w2 == 0) {
                                    // Seeking is re-checked against the player at tap time,
                                    // because the media may have changed while the dialogs were
                                    // open.
                                    if (activity.player != null
                                            && activity.player.isCurrentMediaItemSeekable()) {
                                        activity.player.seekTo(mark);
                                        activity.flash(UiText.t("At ") + PlayerMarks.time(mark));
                                    } else activity.flash("This media can't seek");
                                } else {
                                    // Removes index w - 1 from the captured array and saves the
                                    // formatted result over the stored string.
                                    Pl450Ui.saveMarks(sp(),
                                            markKey, PlayerMarks.format(PlayerMarks.remove(marks, w - 1)));
                                    activity.flash("Bookmark deleted");
                                }
                            })
                            .setNegativeButton(UiText.t("Close"), null).show();
                })
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    // ================= Aspect ratio ====================================
    static final String[] ASPECTS = {"Fit", "Stretch", "Zoom", "16:9", "4:3"};
    /**
     * The preselected row is clamped to 0..4, so an out-of-range aspect still highlights a valid
     * choice. For example, 7 becomes 4 and -1 becomes 0.
     */
    void aspectDlg() {
        activity.ab()
                .setTitle(UiText.t("Aspect ratio"))
                .setSingleChoiceItems(UiText.t(ASPECTS),
                        Math.max(0, Math.min(4, activity.aspect)), (d, which) -> {
                    // With no player, or while the screen is locked, the choice is discarded and
                    // the dialog just closes.
                    if (activity.player == null || activity.locked) { d.dismiss(); return; }
                    activity.aspect = which;
                    // The button icon becomes "aspect" plus the chosen index, for example
                    // "aspect3" for 16:9.
                    activity.iconState(activity.aspectButton, "aspect" + which,
                            "aspect", -1);
                    activity.fit();
                    activity.flash(ASPECTS[which]);
                    d.dismiss();
                })
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    // ================= How to / tutorial ===============================
    void tutorialDlg() {
        // Each gesture line appears only when its preference is on. Missing preferences default to
        // true, so a fresh install lists every gesture.
        SharedPreferences p = sp();
        StringBuilder b = new StringBuilder();
        b.append("Tap the video: show or hide the controls.\n");
        if (p.getBoolean("gDouble", true))
            b.append("Double-tap left / right side: back / forward ").append(activity.step()).append(" s. Double-tap the middle: play / pause.\n");
        if (p.getBoolean("gSeek", true))
            b.append("Swipe left or right: seek.\n");
        if (p.getBoolean("gBri", true))
            b.append("Swipe up / down on the left half: brightness.\n");
        if (p.getBoolean("gVol", true))
            b.append("Swipe up / down on the right half: volume.\n");
        if (p.getBoolean("gLong", true))
            b.append("Press and hold: play faster while held.\n");
        b.append("Pinch: zoom the video. Double-tap while zoomed: reset zoom.\n\n");
        b.append("Buttons: lock blocks all touches until you tap the unlock button. ")
                .append("The round buttons are equalizer, speed, frame capture, sound output, ")
                .append("rotate, and > for more controls. The top ⋮ opens quick settings.\n\n");
        b.append("Gestures can be switched on or off in Player settings > Gestures.");
        activity.ab()
                .setTitle(UiText.t("How to use the player"))
                .setMessage(b.toString())
                .setPositiveButton(UiText.t("Close"), null).show();
    }

    // ================= Panels: horizontal row + grid ==========
    // --- shared item model ----------------------------------------
    interface Item { String label(); String glyph(); boolean on(); boolean keepOpen();
        /**
         * keepOpen true means a tap runs the action and repaints every cell while the panel stays
         * open. False means the panel closes first.
         */
        void run(); }
    /**
     * A plain action: never shown as on, and it closes the panel before running.
     */
    static Item item(final String l, final String g, final Runnable r) {
        return new Item() { public String label() { return l; } public String glyph() { return g; }
            public boolean on() { return false; } public boolean keepOpen() { return false; }
            public void run() { r.run(); } };
    }
    /**
     * Label and state are suppliers read on every repaint, so text such as "Loop one" or "Loop
     * all" follows the player live.
     */
    static Item toggle(final java.util.function.Supplier<String> l, final String g,
                       final java.util.function.BooleanSupplier on, final Runnable r) {
        return new Item() { public String label() { return l.get(); } public String glyph() { return g; }
            public boolean on() { return on.getAsBoolean(); } public boolean keepOpen() { return true; }
            public void run() { r.run(); } };
    }

    // --- the shared card shell ---------------------------------------
    Dialog panel(View content, boolean rightFlush) {
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(content);
        Window w = d.getWindow();
        ScreenshotPolicy.publicWindow(w);
        // A private-source dialog is tracked in privateDialogs and gets a secured window. The
        // dismiss listener removes it from that list again.
        if (activity.privateSource) {
            activity.privateDialogs.add(d);
            if (w != null) MainActivity.secureWindow(w);
        }
        if (w != null) {
            // A transparent window background lets the rounded surface show its corners, and
            // clearing the dim flag keeps the video fully visible behind the panel.
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // A RIGHT-CORNER tool card suits a landscape phone but not
            // portrait. Keep the edge-flush treatment for true landscape, and
            // use the usual bottom utility sheet elsewhere.
            int sw = activity.root.getWidth() > 0 ? activity.root.getWidth()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            // Before root has been laid out its size is 0, so the display metrics are used
            // instead.
            int sh = activity.root.getHeight() > 0 ? activity.root.getHeight()
                    : activity.getResources().getDisplayMetrics().heightPixels;
            boolean landscape = sw > sh;
            if (rightFlush && landscape) {
                w.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                // The card is min(440 dp, 55% of the width) wide. For example, a 2000 px wide
                // screen at density 2.75 gives min(1210, 1100) = 1100 px.
                w.setLayout(Math.min(dp(440), (int) (sw * 0.55f)),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                w.setGravity(Gravity.BOTTOM);
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                if (!rightFlush) {
                    // Keep it an action STRIP near the pill, not a
                    // full-height bottom sheet — small clearance above.
                    WindowManager.LayoutParams lp = w.getAttributes();
                    // With BOTTOM gravity, y lifts the window off the bottom edge: 96 dp in
                    // landscape and 120 dp in portrait.
                    lp.y = dp(landscape ? 96 : 120);
                    w.setAttributes(lp);
                }
            }
            try {
                // Copies the player window's system UI flags, so the dialog window uses the same
                // bar visibility as the player.
                w.getDecorView().setSystemUiVisibility(activity.getWindow()
                        .getDecorView().getSystemUiVisibility());
            } catch (RuntimeException ignored) {}
            // Runs only when the dialog has a window, after gravity and size are set.
            CardMotion.window(w);
        }
        d.setOnShowListener(x -> {
            // While a panel is open, openMenus counts it and the pending activity.hide callback is
            // cancelled, so the controls stay up.
            activity.openMenus++;
            activity.h.removeCallbacks(activity.hide);
        });
        d.setOnDismissListener(x -> {
            activity.privateDialogs.remove(d);
            // The count is clamped at 0 on dismiss, then kick runs with the panel gone.
            activity.openMenus = Math.max(0, activity.openMenus - 1);
            activity.kick();
        });
        return d;
    }

    // --- one compact grid cell ------------------------------------
    View cell(final Item it, final Dialog[] holder, final List<Runnable> refresh) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(dp(2), dp(6), dp(2), dp(6));
        // Glyph INSIDE a circle — the panel reads like the player chrome.
        // Glyphs drawn by ExtraIcon use it; the rest use PlayerIconView.
        IconView ic = ("mute".equals(it.glyph())
                || "help".equals(it.glyph())
                || "ab".equals(it.glyph())
                || "chev".equals(it.glyph()))
                ? new ExtraIcon(activity, it.glyph())
                : new PlayerIconView(activity, it.glyph(), 0xFFFFFFFF)
                        .stroke(2.4f);
        // A 50 dp circle with 13 dp padding leaves 50 - 26 = 24 dp for the glyph, the same 24-unit
        // grid ExtraIcon draws on.
        int ip = dp(13);
        ic.setPadding(ip, ip, ip, ip);
        c.addView(ic, new LinearLayout.LayoutParams(dp(50), dp(50)));
        TextView tv = new TextView(activity);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(11);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(2);
        tv.setPadding(0, dp(4), 0, 0);
        c.addView(tv, new LinearLayout.LayoutParams(dp(78), -2));
        // Re-reads the label and on() every time it runs, so toggles update their text, fill, ring
        // and spoken description together.
        Runnable paint = () -> {
            tv.setText(UiText.t(it.label()));
            // Toggle-ON = tinted circle + accent ring; off = plain circle.
            ic.setBackground(circle(it.on() ? CELL_ON : CELL_BG,
                    it.on() ? 0x9926B5E0 : 0, 1, activity));
            // Toggles announce their state; this refresh runs whenever it changes.
            ic.setContentDescription(UiText.t(it.label())
                    + (it.on() ? UiText.t(", on") : ""));
        };
        paint.run();
        // Every cell in the sheet adds its painter to the same list, so one toggle repaints them
        // all. For example, muting updates the "Mute" label.
        refresh.add(paint);
        c.setOnClickListener(v -> {
            // A toggle runs its action and repaints every cell, while the dialog stays open.
            if (it.keepOpen()) { // toggle → stays open, repaints live
                it.run();
                for (Runnable r : refresh) r.run();
                return;
            }
            // holder[0] is filled only after all cells are built, but before any click can arrive,
            // so it is set here.
            if (holder[0] != null) holder[0].dismiss();
            // Let the dismiss frame render before opening the next sheet/dialog.
            activity.h.post(it::run);
        });
        RabexMotion.press(c);
        return c;
    }

    void quickPanel() {
        // No panel opens without a player or while the screen is locked.
        if (activity.player == null || activity.locked) return;
        List<Item> list = new ArrayList<>();
        list.add(item(UiText.t("Aspect ratio"), "aspect", this::aspectDlg));
        list.add(item(UiText.t("Playback speed"), "speed",
                () -> PlayerTrackSheet.show(activity, 2))); // speed tab
        list.add(item(UiText.t("Display settings"), "gear", activity::playerSettings));
        list.add(item(UiText.t("Playlist / queue"), "playlist", activity::queueDlg));
        list.add(item(UiText.t("Information"), "info", activity::infoDlg));
        // No share action for private media.
        if (!activity.privateSource) list.add(item(UiText.t("Share"), "share",
                () -> {
                    ExoPlayer playerRef = activity.player;
                    MediaItem itemRef =
                            playerRef == null ? null : playerRef.getCurrentMediaItem();
                    if (itemRef != null) {
                        activity.shareSelected(playerRef, itemRef);
                    }
                }));
        if (!activity.privateSource) list.add(item(UiText.t("Bookmark"), "bookmark", this::bookmarksDlg));
        list.add(item(UiText.t("Tutorial"), "help", this::tutorialDlg));
        list.add(item(UiText.t("More"), "dots", activity::moreDlg));
        // Four columns, shown as a right-side card in landscape and a bottom strip in portrait.
        showGrid("Quick settings", list, true, 4); // right-flush on landscape
    }
    /**
     * Every entry is built each time the panel opens, so the conditional entries follow the
     * current audio and private state.
     */
    void extendedPanel() { // toggles stay open, everything else opens its tool
        if (activity.player == null || activity.locked) return;
        List<Item> list = new ArrayList<>();
        if (!activity.audioMode) // night dims the VIDEO — nothing to dim in audio mode
            list.add(toggle(() -> UiText.t("Night mode"), "moon", this::night, this::toggleNight));
        list.add(item(UiText.t("Customize items"), "edit", this::customizeDlg));
        list.add(toggle(() -> UiText.t("Shuffle"), "shuffle",
                () -> activity.player != null && activity.player.getShuffleModeEnabled(),
                activity::toggleShuffle));
        list.add(toggle(() -> UiText.t(activity.player == null ? "Loop" : activity.player.getRepeatMode()
                        == Player.REPEAT_MODE_ONE ? "Loop one" : activity.player.getRepeatMode()
                        == Player.REPEAT_MODE_ALL ? "Loop all" : "Loop off"), "loop",
                () -> activity.player != null && activity.player.getRepeatMode()
                        != Player.REPEAT_MODE_OFF, activity::cycleRepeat));
        list.add(toggle(() -> UiText.t(muted() ? "Muted" : "Mute"), "mute",
                this::muted, this::toggleMute));
        // This label is fixed when the panel opens. It is a plain item, not a toggle, so it does
        // not repaint.
        list.add(item(UiText.t(PlayerSleepTimer.deadline <= 0L && !PlayerSleepTimer.endOfMedia
                ? "Sleep timer" : "Sleep timer (on)"), "clock", activity::sleepDlg));
        list.add(toggle(this::abLabel, "ab",
                () -> abA >= 0, this::abStep));
        list.add(item(UiText.t("Equalizer"), "sliders", activity::equalizerDlg));
        // The player is known to be non-null here because of the check at the top. The speed shown
        // is the value at open time.
        list.add(item(UiText.t("Speed ") + PlayerActivity.trim(
                activity.player.getPlaybackParameters().speed) + "x", "speed",
                () -> PlayerTrackSheet.show(activity, 2)));
        // No screenshot action for private media.
        if (!activity.privateSource && !activity.audioMode && Build.VERSION.SDK_INT >= 29)
            list.add(item(UiText.t("Screenshot"), "screenshot", activity::captureFrame));
        if (!activity.privateSource)
            list.add(toggle(() -> UiText.t("Background play"), "headset",
                    () -> activity.sp.getBoolean("plBg", true),
                    activity::toggleBackground));
        list.add(item(UiText.t("Rotation"), "rotate", activity::rotate));
        showRow(list);
    }

    // --- the grid sheet -------------------------------------------
    void showGrid(String title, List<Item> items, boolean rightFlush, int cols) {
        // A one-slot array, so the click handlers of cells built now can reach the Dialog created
        // after them.
        final Dialog[] holder = {null};
        List<Runnable> refresh = new ArrayList<>();
        LinearLayout root = surface();
        root.addView(header(title));
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts every cols items. With 9 items and 4 columns, the rows hold 4, 4
            // and 1 cells.
            if (i % cols == 0) {
                row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                root.addView(row);
            }
            row.addView(cell(items.get(i), holder, refresh),
                    new LinearLayout.LayoutParams(0, -2, 1f));
        }
        // Pad the last row so its cells keep the grid's column width.
        if (row != null) {
            // With rem = 1, spacers are added for i = 1, 2 and 3, so the single cell keeps a
            // quarter width. With rem = 0, the loop does not run.
            int rem = items.size() % cols;
            for (int i = rem; i > 0 && i < cols; i++)
                row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        }
        ScrollView sv = new ScrollView(activity);
        sv.addView(root);
        FrameLayout wrap = new FrameLayout(activity);
        int pad = dp(10);
        wrap.setPadding(pad, pad, pad, pad);
        wrap.addView(sv);
        // The dialog is created only after every cell exists, then stored for the click handlers
        // to dismiss.
        holder[0] = panel(wrap, rightFlush);
        holder[0].show();
    }

    // --- single-row horizontal sheet (the extended panel) ---------
    void showRow(List<Item> items) {
        // The same holder and refresh pattern as showGrid, but with no header. Cells wrap their
        // content in one horizontally scrolling line.
        final Dialog[] holder = {null};
        List<Runnable> refresh = new ArrayList<>();
        LinearLayout root = surface();
        root.setPadding(dp(8), dp(8), dp(8), dp(8));
        LinearLayout row = new LinearLayout(activity);
        for (Item i : items)
            row.addView(cell(i, holder, refresh), new LinearLayout.LayoutParams(-2, -2));
        HorizontalScrollView sv = new HorizontalScrollView(activity);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(row);
        root.addView(sv);
        FrameLayout wrap = new FrameLayout(activity);
        int pad = dp(10);
        // No vertical padding, so the strip sits directly at the y offset panel gives non-flush
        // sheets.
        wrap.setPadding(pad, 0, pad, 0);
        wrap.addView(root);
        holder[0] = panel(wrap, false);
        holder[0].show();
    }

    // --- shared chrome for both sheets ----------------------------
    LinearLayout surface() {
        // The rounded dark surface that both sheets draw on, with 12 dp padding on every side.
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(
                round(PANEL_BG, PANEL_LINE, 22, activity));
        l.setPadding(dp(12), dp(12), dp(12), dp(12));
        return l;
    }
    TextView header(String title) {
        TextView t = new TextView(activity);
        t.setText(UiText.t(title));
        t.setTextColor(0xFFE8F0F7);
        t.setTextSize(13);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setPadding(dp(6), 0, 0, dp(8));
        return t;
    }

    // ================= Extra stroke glyphs ====================
    // Draws "mute" as a speaker outline + X, "help" as a question mark in a
    // ring, "ab" as an A-B marker and "chev" as a chevron, in the same stroke
    // style (round caps/joins, one stroke width) as IconView. Any other name
    // falls back to IconView.
    static final class ExtraIcon extends IconView {
        /**
         * White glyphs with a 2.4 stroke, matching the PlayerIconView cells in the panels.
         */
        ExtraIcon(Context c, String n) { super(c, n, 0xFFFFFFFF); stroke(2.4f); }
        @Override protected void onDraw(Canvas cv) {
            // Only the four names below are drawn here. Every other name goes to IconView.onDraw.
            String n = name;
            if (!"mute".equals(n) && !"help".equals(n) && !"ab".equals(n)
                    && !"chev".equals(n)) {
                super.onDraw(cv);
                return;
            }
            // Uses the smaller content dimension, so glyphs stay square. For example, a 150 px
            // view with 39 px padding gives 72 px, and scale 72 / 24 = 3.
            float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                    getHeight() - getPaddingTop() - getPaddingBottom());
            float scale = size / 24f;
            cv.save();
            // Centres the 24-unit square inside the content box when that box is not square.
            float l = getPaddingLeft() + (getWidth() - getPaddingLeft()
                    - getPaddingRight() - 24f * scale) / 2f;
            float t = getPaddingTop() + (getHeight() - getPaddingTop()
                    - getPaddingBottom() - 24f * scale) / 2f;
            cv.translate(l, t);
            cv.scale(scale, scale);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            // The stroke width is in the 24-unit space, so the canvas scale enlarges it along with
            // the shapes.
            p.setStrokeWidth(strokeW);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            switch (n) {
                case "mute":
                    // Speaker outline + diagonal X
                    line(cv, p, 4.5, 9.5, 8, 9.5, 12.5, 5.5, 12.5, 18.5, 8, 14.5, 4.5, 14.5, 4.5, 9.5);
                    cv.drawLine(15.5f, 9.5f, 20.5f, 14.5f, p);
                    cv.drawLine(20.5f, 9.5f, 15.5f, 14.5f, p);
                    break;
                case "ab":
                    // "A-B" repeat marker: filled "A-B" text inside a rounded
                    // rectangle outline
                    Paint txt = new Paint(p);
                    txt.setStyle(Paint.Style.FILL);
                    txt.setTextAlign(Paint.Align.CENTER);
                    txt.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    txt.setTextSize(9.5f);
                    Paint.FontMetrics fm = txt.getFontMetrics();
                    // The baseline is set to 12 - (ascent + descent) / 2. Because ascent is
                    // negative, this centres the text vertically on y = 12.
                    cv.drawText("A-B", 12f, 12f - (fm.ascent + fm.descent) / 2f, txt);
                    cv.drawRoundRect(new RectF(2.5f, 6f, 21.5f, 18f), 3f, 3f, p);
                    break;
                case "chev":
                    line(cv, p, 9.5, 6, 15.5, 12, 9.5, 18);
                    break;
                // Only "help" can reach this branch, because the earlier check returns for any
                // other name outside the four.
                default: // help: open ring + question mark + dot
                    cv.drawCircle(12, 12, 9, p);
                    Path s = new Path();
                    s.moveTo(9.4f, 9.6f);
                    s.cubicTo(9.6f, 6.4f, 14.6f, 6.4f, 14.6f, 9.4f);
                    s.cubicTo(14.6f, 11.4f, 12f, 11.6f, 12f, 13.8f);
                    cv.drawPath(s, p);
                    cv.drawPoint(12, 17, p); // drawPoint honors ROUND cap → dot
                    break;
            }
            cv.restore();
        }
    }
}
