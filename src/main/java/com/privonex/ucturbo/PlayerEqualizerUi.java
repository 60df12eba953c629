/*
 * Builds and runs a dialog that controls audio effects on the player's current audio session:
 * device equalizer bands and presets, a PRE gain column, bass and virtualizer strength rings, and
 * a switch that hands control to an installed effects panel. show() attaches the effects to the
 * session, then builds views whose callbacks first check a shared "current" test, so a dialog left
 * open after the player or session changes does nothing. Band sliders go through band(), whose
 * Gain callback returns the level actually applied, or null to restore the last one. knob() builds
 * rings whose edit dialogs call a Strength action and then reread the effect. Reset, and leaving
 * the external panel, dismiss the dialog and build a fresh one through show().
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class PlayerEqualizerUi {
    /**
     * Returns without a dialog when there is no player. The player and session id are captured
     * once here, and every later callback compares against these captured values.
     */
    static void show(final PlayerActivity a) {
        if (a.player == null) return;
        final ExoPlayer player = a.player;
        final int session = player.getAudioSessionId();
        final Equalizer eq = PlayerAudioEffects.attach(player, session);
        final PlayerOptionalEffects fx = PlayerActivity.optionalEffects;
        fx.bind(player, session);
        // True only while the activity still holds this player, its session id is unchanged, and
        // the optional-effects state reports itself current for that pair; nearly every handler
        // below returns early when it is false.
        final BooleanSupplier current = () -> a.player == player
                && player.getAudioSessionId() == session
                && fx.state.current(player, session);
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(a.dp(12f), a.dp(8f), a.dp(12f), a.dp(8f));
        Switch external = new Switch(a);
        external.setText(UiText.t("Use installed sound-effects panel, if available"));
        external.setTextSize(14f); external.setTextColor(PopupGlass.text(a));
        external.setMinHeight(a.dp(48f));
        external.setChecked(fx.state.external);
        boolean externalAvailable = PlayerSystemEffects.available(a, session, a.privateSource);
        // The switch stays usable while external mode is on, even if the panel is no longer
        // available, so the user can still switch back.
        external.setEnabled(fx.state.external || externalAvailable);
        root.addView(external);
        // Message priority: external mode first, then private playback, then whether the panel is
        // available.
        TextView status = a.tv(fx.state.external
                ? "In-app effects off. Installed panel state is not read here."
                : a.privateSource ? "External panel disabled for private playback."
                : externalAvailable ? "Session only. Gains can distort sound. Keep headphone volume low."
                : "Installed panel: Not available. In-app effects are independent.", 14f, PopupGlass.muted(a));
        root.addView(status);
        LinearLayout inApp = new LinearLayout(a); inApp.setOrientation(LinearLayout.VERTICAL);
        root.addView(inApp);
        // When the equalizer lacks control or the queries throw, bandCount stays 0 and range stays
        // {0,0}, so no band columns are built and the "Not available" note is added further down.
        boolean available = available(eq);
        short bandCount = 0; short[] range = {0,0};
        if (available) try {
            bandCount = eq.getNumberOfBands();
            range = eq.getBandLevelRange();
        } catch (RuntimeException ignored) { }
        HorizontalScrollView bandsScroll = new HorizontalScrollView(a);
        bandsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout bands = new LinearLayout(a);
        bands.setPadding(0, a.dp(8f), 0, a.dp(8f));
        bandsScroll.addView(bands); inApp.addView(bandsScroll);
        int preChannels = 0;
        // The channel count is 0 when no format is known or the query throws; the final copy below
        // lets the lambdas capture it.
        try { Format p = player.getAudioFormat(); preChannels = p != null ? p.channelCount : 0; } catch (RuntimeException ignored) { }
        final int channels = preChannels;
        PlayerOptionalEffects.Result preProbe = fx.probePre(player, session, preChannels);
        float preLast = 0f;
        // The PRE slider starts at the preamp's stored gain, or 0 dB when there is no preamp or
        // reading it throws.
        try { if (fx.preamp != null) preLast = ((PlayerOptionalEffects.Preamp) fx.preamp).gain(); } catch (RuntimeException ignored) { }
        // A range of -12 to +6 dB gives 180 slider steps of 0.1 dB. The callback returns null, so
        // the slider snaps back, when the dialog is stale or Audio boost is non-zero. Otherwise it
        // passes the preamp's current enabled flag, so dragging never turns PRE on or off, and it
        // returns the gain the preamp reports.
        BandColumn preColumn = band(a, bands, "PRE", preLast, -12f, 6f, preProbe.ok, gain -> {
            if (!current.getAsBoolean()) return null;
            if (a.boostDb != 0) { status.setText(UiText.t("Turn Audio boost off before changing PRE")); return null; }
            PlayerOptionalEffects.Result result = fx.preGain(player, session, channels, gain, preEnabled(fx));
            status.setText(result.detail);
            try { return result.ok ? ((PlayerOptionalEffects.Preamp) fx.preamp).gain() : null; } catch (RuntimeException e) { return null; }
        }, preProbe.detail);
        // The label shows On or Off only when the probe succeeded; otherwise N/A, and the label is
        // disabled.
        preColumn.label.setText(UiText.t("PRE") + "\n" + (preProbe.ok ? UiText.t(preEnabled(fx) ? "On" : "Off") : UiText.t("N/A")));
        preColumn.label.setEnabled(preProbe.ok);
        // Tapping the label is ignored in external mode. Enable and Off both reapply the column's
        // last gain, with an explicit enabled flag.
        preColumn.label.setOnClickListener(v -> {
            if (!current.getAsBoolean() || fx.state.external) return;
            RabexFooter.builder(a, R.style.RabexPlayerDialog).setTitle(UiText.t("PRE gain"))
                    .setMessage(UiText.t("Stored gain does not activate PRE. Enable explicitly at low volume. PRE cannot be combined with Audio boost."))
                    .setPositiveButton(UiText.t("Enable"), (d, w) -> {
                        if (!current.getAsBoolean()) return;
                        if (a.boostDb != 0) { status.setText(UiText.t("Turn Audio boost off before enabling PRE")); return; }
                        // preColumn.last is the value the column last displayed. After a refused
                        // slider change this is the previous accepted gain, not the dragged one.
                        PlayerOptionalEffects.Result r = fx.preGain(player, session, channels, preColumn.last, true);
                        status.setText(r.detail);
                        preColumn.label.setText("PRE\n" + UiText.t(preEnabled(fx) ? "On" : "Off"));
                    })
                    .setNeutralButton(UiText.t("Off"), (d, w) -> {
                        if (!current.getAsBoolean()) return;
                        PlayerOptionalEffects.Result r = fx.preGain(player, session, channels, preColumn.last, false);
                        status.setText(r.detail);
                        preColumn.label.setText("PRE\n" + UiText.t(preEnabled(fx) ? "On" : "Off"));
                    })
                    .setNegativeButton(UiText.t("Cancel"), null).show();
        });
        // Holds one runnable per band that was built. Each reads the level back into its slider,
        // because preset selection and Reset change levels behind the sliders.
        ArrayList<Runnable> refreshBands = new ArrayList<>();
        // The try wraps each iteration, so a band that throws is skipped and later bands are still
        // built.
        for (short i = 0; i < bandCount; i++) try {
            final Equalizer e = eq; final short band = i;
            // Center frequency is reported in milliHertz
            float hz = e.getCenterFreq(band) / 1000f;
            // Example: 1,000,000 mHz gives hz 1000, shown as "1.0k Hz"; 60,000 mHz gives "60 Hz".
            String label = hz >= 1000f ? String.format(Locale.US, "%.1fk Hz", hz / 1000f)
                    : String.format(Locale.US, "%.0f Hz", hz);
            // Equalizer levels are millibels, so they are divided by 100 for dB. For example, a
            // range of -1500..1500 mB becomes -15..15 dB, which is 300 slider steps.
            BandColumn column = band(a, bands, label,
                    e.getBandLevel(band) / 100f, range[0] / 100f, range[1] / 100f, true, gain -> {
                if (!current.getAsBoolean() || fx.state.external || !available(e)) return null;
                // The gain is rounded to millibels (3.46 dB becomes 346). Reading the level back
                // makes the column show what the device actually kept.
                try { e.setBandLevel(band, (short) Math.round(gain * 100f)); return e.getBandLevel(band) / 100f; }
                catch (RuntimeException ex) { status.setText(UiText.t("Band is no longer available")); return null; }
            }, "");
            // Failures while refreshing are ignored, so the slider keeps its last value.
            refreshBands.add(() -> { try { column.set(e.getBandLevel(band) / 100f); } catch (RuntimeException ignored) { } });
        } catch (RuntimeException e) { status.setText(UiText.t("Some equalizer bands are not available")); }
        inApp.addView(a.tv("Gains in dB. Tap PRE label or Preset to enable. Swipe for more bands.", 14f, PopupGlass.muted(a)));
        // Shown when the equalizer is unavailable or reports no bands.
        if (bandCount <= 0) inApp.addView(a.tv("Device bands: Not available for this session", 14f, PopupGlass.muted(a)));

        LinearLayout knobs = new LinearLayout(a);
        knobs.setGravity(Gravity.CENTER); inApp.addView(knobs);
        // Both probes run before the rings are built, so each ring starts enabled only when its
        // probe succeeded.
        PlayerOptionalEffects.Result bassProbe = fx.probeBass(player, session);
        PlayerOptionalEffects.Result virtProbe = fx.probeVirtualizer(player, session);
        // The read supplier returns the raw strength, which knob() divides by 10 to get a percent.
        // The action is refused while Audio boost is non-zero. Reset passes strength 0 with the
        // effect disabled.
        knob(a, knobs, "Bass strength", bassProbe,
                () -> fx.bass == null ? 0 : fx.bass.getRoundedStrength(),
                strength -> a.boostDb != 0
                        ? PlayerOptionalEffects.fail("Turn Audio boost off before Bass")
                        : fx.bass(player, session, strength, true),
                current, status, () -> fx.bass(player, session, 0, false),
                () -> fx.bass != null && fx.bass.getEnabled(),
                () -> fx.bass != null && fx.bass.getStrengthSupported());
        // Same wiring as the bass ring, for the virtualizer effect.
        knob(a, knobs, "Virtualizer strength", virtProbe,
                () -> fx.virtualizer == null ? 0 : fx.virtualizer.getRoundedStrength(),
                strength -> a.boostDb != 0
                        ? PlayerOptionalEffects.fail("Turn Audio boost off before Virtualizer")
                        : fx.virtualizer(player, session, strength, true),
                current, status, () -> fx.virtualizer(player, session, 0, false),
                () -> fx.virtualizer != null && fx.virtualizer.getEnabled(),
                () -> fx.virtualizer != null && fx.virtualizer.getStrengthSupported());
        final Equalizer ui = eq;
        // Its text and click handler drive the dialog's negative button, through the TextWatcher
        // and performClick further down.
        Button equalizerToggle = RabexFooter.action(a, eqEnabled(ui) ? UiText.t("Preset / EQ on") : UiText.t("Preset / EQ off"));
        equalizerToggle.setTextSize(14f); equalizerToggle.setMinHeight(a.dp(48f));
        equalizerToggle.setEnabled(available);
        equalizerToggle.setOnClickListener(v -> {
            if (!current.getAsBoolean() || fx.state.external || !available(ui)) return;
            try {
                short presets = ui.getNumberOfPresets();
                // Two fixed entries come first, then one entry per preset, so list index which
                // maps to preset which-2. For example, 3 presets give 5 items, and which 4 selects
                // preset 2. Math.max keeps the array size valid if the count is negative.
                String[] items = new String[Math.max(0, presets) + 2];
                items[0] = "Enable equalizer"; items[1] = "Turn equalizer off";
                for (short i = 0; i < presets; i++) items[i + 2] = ui.getPresetName(i);
                RabexFooter.builder(a, R.style.RabexPlayerDialog).setTitle(UiText.t("Equalizer / device preset"))
                        .setItems(UiText.t(items), (d, which) -> {
                            if (!current.getAsBoolean() || fx.state.external || !available(ui)) return;
                            try {
                                // which 0 enables the equalizer and which 1 disables it. A
                                // non-zero status from setEnabled is turned into an exception, so
                                // the failure message in the catch is shown.
                                if (which < 2) { if (ui.setEnabled(which == 0) != 0) throw new IllegalStateException(); }
                                else ui.usePreset((short) (which - 2));
                                // usePreset rewrites band levels, so every slider is read back
                                // afterwards.
                                for (Runnable refresh : refreshBands) refresh.run();
                                equalizerToggle.setText(eqEnabled(ui) ? UiText.t("Preset / EQ on") : UiText.t("Preset / EQ off"));
                                // A preset does not change the enabled state, so the message
                                // reports whichever state the equalizer is in now.
                                status.setText(UiText.t(which > 1
                                        ? eqEnabled(ui) ? "Preset selected. EQ remains on." : "Preset selected. EQ remains off."
                                        : eqEnabled(ui) ? "Equalizer on" : "Equalizer off"));
                            } catch (RuntimeException e) {
                                status.setText(UiText.t("Equalizer state or preset is no longer available"));
                            }
                        }).show();
            } catch (RuntimeException e) { status.setText(UiText.t("Device presets are not available")); }
        });
        ScrollView scroll = new ScrollView(a); scroll.addView(root);
        // The scroll area is two thirds of the screen height, at least 120 dp and at most 560 dp.
        // Example: a 2400 px screen at density 3 gives 1600 px, which is below the 1680 px cap, so
        // 1600 is used.
        int availableHeight = a.getResources().getDisplayMetrics().heightPixels;
        int viewHeight = Math.max(a.dp(120f), availableHeight * 2 / 3);
        FrameLayout dialogContent = new FrameLayout(a);
        dialogContent.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(a.dp(560f), viewHeight)));
        AlertDialog dialog = RabexFooter.builder(a, R.style.RabexPlayerDialog)
                .setTitle(UiText.t("Equalizer")).setView(dialogContent)
                .setPositiveButton(UiText.t("Done"), null).setNegativeButton(equalizerToggle.getText(), null)
                .setNeutralButton(UiText.t("Reset"), null).create();
        // Buttons can only be fetched after show(). Listeners set on them afterwards replace the
        // builder's null handlers, so the toggle and Reset buttons keep the dialog open.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(available && !fx.state.external);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> equalizerToggle.performClick());
        // Copies each new toggle text onto the negative button, so its label follows the equalizer
        // state.
        equalizerToggle.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(UiText.t(s)); }
            @Override public void afterTextChanged(Editable s) { }
        });
        // Zeroes every band, disables the equalizer and refreshes the sliders, then turns off each
        // optional effect that exists. The &= still attempts every reset after one fails. Only a
        // full success rebuilds the dialog through show(), which recreates every control from
        // fresh effect state.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            if (!current.getAsBoolean() || fx.state.external) return;
            try {
                if (available(ui)) {
                    for (int i = 0; i < ui.getNumberOfBands(); i++) ui.setBandLevel((short) i, (short) 0);
                    if (ui.setEnabled(false) != 0) throw new IllegalStateException();
                    for (Runnable refresh : refreshBands) refresh.run();
                }
                boolean reset = true;
                if (fx.bass != null) reset &= fx.bass(player, session, 0, false).ok;
                if (fx.virtualizer != null) reset &= fx.virtualizer(player, session, 0, false).ok;
                if (fx.preamp != null) reset &= fx.preGain(player, session, channels, 0f, false).ok;
                if (reset) { dialog.dismiss(); show(a); }
                else status.setText(UiText.t("Some optional effects could not reset; audio control may have changed"));
            } catch (RuntimeException e) { status.setText(UiText.t("Some effects could not reset")); }
        });
        // Guards against re-entry while the switch is reset programmatically
        boolean[] syncing = {false};
        external.setOnCheckedChangeListener((button, checked) -> {
            if (syncing[0] || !current.getAsBoolean()) return;
            ArrayList controllable = new ArrayList<>(fx.localEffects());
            if (ui != null) controllable.add(PlayerOptionalEffects.wrap(ui));
            if (a.boost != null) controllable.add(PlayerOptionalEffects.wrap(a.boost));
            // Entering external mode passes a Panel whose open() turns a non-empty message from
            // launch into an exception.
            EffectHandoff.Result result = checked
                    ? EffectHandoff.enter(fx.state, player, session, controllable, new EffectHandoff.Panel() {
                        @Override public boolean available() {
                            return PlayerSystemEffects.available(a, session, a.privateSource);
                        }

                        @Override public void open() {
                            String blocker = PlayerSystemEffects.launch(a, session, a.privateSource);
                            if (!blocker.isEmpty()) throw new IllegalStateException(blocker);
                        }
                    })
                    : EffectHandoff.leave(fx.state, player, session, controllable);
            status.setText(result.detail);
            // Boost is cleared to 0 only after a successful leave.
            if (result.ok && !checked) a.boostDb = 0;
            // When the handoff state disagrees with the switch, the switch is reset while syncing
            // is set, so this listener ignores that change, and the controls are left as they
            // were.
            if (external.isChecked() != fx.state.external) {
                syncing[0] = true; external.setChecked(fx.state.external); syncing[0] = false; return;
            }
            // After a successful leave, the dialog closes and a notice is shown; its OK button
            // rebuilds the equalizer dialog with the in-app controls usable again.
            if (!fx.state.external && result.ok) {
                dialog.dismiss();
                RabexFooter.builder(a, R.style.RabexPlayerDialog)
                        .setTitle(UiText.t("Installed effects are separate"))
                        .setMessage(UiText.t("Turning this switch off only leaves in-app bypass. Disable effects in the installed panel before enabling in-app effects, to avoid stacking."))
                        .setPositiveButton(UiText.t("OK"), (d, w) -> show(a)).show();
                return;
            }
            // Controls are only disabled here; they are re-enabled only when the dialog is
            // rebuilt.
            if (fx.state.external) setEnabled(inApp, false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!fx.state.external);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(available && !fx.state.external);
        });
        // Applies the same enabled states at startup as after a switch change.
        if (fx.state.external) setEnabled(inApp, false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!fx.state.external);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(available && !fx.state.external);
    }
    /**
     * False when there is no preamp or reading its state throws.
     */
    static boolean preEnabled(PlayerOptionalEffects fx) {
        try { return fx.preamp != null && ((PlayerOptionalEffects.Preamp) fx.preamp).enabled(); } catch (RuntimeException e) { return false; }
    }
    static boolean eqEnabled(Equalizer equalizer) {
        try { return equalizer != null && equalizer.getEnabled(); } catch (RuntimeException ignored) { return false; }
    }
    /**
     * False when the equalizer is null, when this instance lacks control of the effect engine, or
     * when the query throws.
     */
    static boolean available(Equalizer equalizer) {
        try { return equalizer != null && equalizer.hasControl(); }
        catch (RuntimeException e) { return false; }
    }
    /**
     * Recurses through the whole subtree, so nested band columns and rings are enabled or disabled
     * together.
     */
    static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), enabled);
        }
    }
    /**
     * Returns the gain actually applied, in dB, or null to refuse, in which case the column keeps
     * its last value.
     */
    interface Gain { Float change(float gain); }
    static final class BandColumn {
        TextView value;
        TextView label;
        SeekBar slider;
        float low;
        float last;
        /**
         * Progress is (db - low) * 10. For example, with low -12 and db 1.5, progress is 135.
         */
        void set(float db) { last = db; value.setText(String.format(Locale.US, "%+.1f", db)); slider.setProgress(Math.round((db - low) * 10f)); }
    }

    /**
     * Adds one column to parent: a value text, a vertical slider in 0.1 dB steps from low to high,
     * and a label. The returned BandColumn lets callers update the column and read its last value.
     */
    static BandColumn band(PlayerActivity a, LinearLayout parent, String label, float db, float low, float high,
                           boolean enabled, Gain action, String unsupported) {
        LinearLayout column = new LinearLayout(a); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER);
        BandColumn result = new BandColumn();
        result.low = low; result.last = db;
        result.value = a.tv(enabled ? String.format(Locale.US, "%+.1f", db) : "N/A", 14f, PopupGlass.muted(a));
        column.addView(result.value, new LinearLayout.LayoutParams(a.dp(48f), a.dp(32f)));
        VerticalSlider slider = new VerticalSlider(a);
        result.slider = slider;
        // A max of at least 1 keeps the slider valid even when low equals high.
        slider.setMax(Math.max(1, Math.round((high - low) * 10f)));
        slider.setProgress(Math.round((db - low) * 10f));
        slider.setEnabled(enabled);
        slider.setContentDescription(UiText.t(label) + (enabled
                ? UiText.t(" gain in dB") : UiText.t(" Not available. ") + UiText.t(unsupported)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // set() calls setProgress, which fires this listener with fromUser false; that
                // early return stops the loop.
                if (!fromUser) return;
                // This is the inverse of set(): low -12 and progress 135 give 1.5 dB.
                float gain = low + progress / 10f;
                Float actual = action.change(gain);
                result.set(actual == null ? result.last : actual);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        column.addView(slider, new LinearLayout.LayoutParams(a.dp(48f), a.dp(136f)));
        result.label = a.tv(label, 14f, PopupGlass.muted(a)); result.label.setGravity(Gravity.CENTER);
        result.label.setMaxLines(2);
        column.addView(result.label, new LinearLayout.LayoutParams(a.dp(48f), a.dp(48f)));
        parent.addView(column); return result;
    }

    // SeekBar drawn and measured rotated by -90 degrees
    static final class VerticalSlider extends SeekBar {
        /**
         * Kept here because onTouchEvent calls the listener directly.
         */
        OnSeekBarChangeListener listener;

        VerticalSlider(Context c) { super(c); }

        @Override public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) { listener = l; super.setOnSeekBarChangeListener(l); }
        @Override protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measure specs are swapped, and then the result is swapped back, so the bar's
            // length runs along the view's height.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
        /**
         * Rotating by -90 and shifting by the height draws the horizontal bar bottom to top inside
         * the view's bounds.
         */
        @Override protected synchronized void onDraw(Canvas c) { c.rotate(-90); c.translate(-getHeight(), 0); super.onDraw(c); }
        /**
         * The superclass gets swapped sizes, so it lays out its track along the long side.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(h, w, oldh, oldw); }

        /**
         * Touch is handled here because the superclass would read the rotated coordinates wrongly.
         * VerticalBandMath turns the Y position, height and max into a progress value. Each down,
         * move and up reports fromUser true, so band() applies a gain on every move.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Stops the horizontal and vertical scroll parents from taking over a drag; the
                // hold is released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (listener != null) listener.onStartTrackingTouch(this);
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                int progress = VerticalBandMath.progress(event.getY(), getHeight(), getMax());
                setProgress(progress);
                if (listener != null) listener.onProgressChanged(this, progress, true);
                invalidate();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                if (action == MotionEvent.ACTION_UP) performClick();
            }
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }
    }

    interface Strength { PlayerOptionalEffects.Result change(int value); }
    interface ReadStrength { int value(); }

    /**
     * value is a percent from 0 to 100, or -1 for N/A; on chooses between the arc with a percent
     * and the "Off" text.
     */
    static final class Ring extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int value;
        boolean on;

        Ring(PlayerActivity a) {
            super(a);
            setFocusable(true);
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // The radius is 37% of the shorter side, leaving room for the stroke.
            float r = Math.min(w, h) * 0.37f;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(getResources().getDisplayMetrics().density * 6f);
            p.setColor(0x553F83A0); c.drawCircle(w/2, h/2, r, p);
            // The arc starts at the top and sweeps value * 3.6 degrees, so 50 percent covers 180
            // degrees.
            if (value >= 0 && on) { p.setColor(FeatureTheme.accent(getContext(), 2)); c.drawArc(w/2-r,h/2-r,w/2+r,h/2+r,-90,value*3.6f,false,p); }
            p.setStyle(Paint.Style.FILL); p.setTextSize(getResources().getDisplayMetrics().scaledDensity*14f); p.setTextAlign(Paint.Align.CENTER);
            p.setColor(PopupGlass.text(getContext()));
            // Subtracting half of ascent + descent from the centre places the text's baseline so
            // the text is vertically centred.
            c.drawText(value < 0 ? "N/A" : on ? value + "%" : UiText.t("Off"), w/2,
                    h/2 - (p.ascent() + p.descent()) / 2f, p);
        }
    }

    /**
     * Adds a ring and caption to parent. Tapping the ring opens a dialog with a 0-1000 seek bar.
     * Apply calls action and rereads the ring from read and enabled; Off calls reset. Both do
     * nothing when current is false.
     */
    static void knob(PlayerActivity a, LinearLayout parent, String label,
                     PlayerOptionalEffects.Result probe, ReadStrength read, Strength action,
                     BooleanSupplier current, TextView status,
                     Supplier<PlayerOptionalEffects.Result> reset, BooleanSupplier enabled,
                     BooleanSupplier adjustable) {
        LinearLayout column = new LinearLayout(a); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER);
        Ring ring = new Ring(a);
        ring.setContentDescription(UiText.t(label) + ". " + UiText.t(probe.detail));
        ring.setEnabled(probe.ok);
        // Raw strength becomes a percent: 755 gives 76. If reading throws, value becomes -1 and on
        // stays false.
        try { ring.value = probe.ok ? Math.round(read.value() / 10f) : -1; ring.on = probe.ok && enabled.getAsBoolean(); }
        catch (RuntimeException e) { ring.value = -1; }
        column.addView(ring, new LinearLayout.LayoutParams(a.dp(96f), a.dp(96f)));
        TextView caption = a.tv(label + (probe.ok  ? "\n" + probe.detail
                : UiText.t("\nNot available")), 14f, PopupGlass.muted(a));
        caption.setGravity(Gravity.CENTER); column.addView(caption); parent.addView(column,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ring.setOnClickListener(v -> {
            if (!current.getAsBoolean()) return;
            LinearLayout dialog = new LinearLayout(a); dialog.setOrientation(LinearLayout.VERTICAL);
            TextView value = a.tv(UiText.t("Strength ") + ring.value + UiText.t("% (currently ")
                    + UiText.t(ring.on ? "on" : "off") + ")", 14f, PopupGlass.text(a));
            dialog.addView(value); SeekBar seek = new SeekBar(a); seek.setMax(1000);
            boolean hasStrength = false;
            // An effect without strength support gets a disabled seek bar, and Apply only enables
            // it.
            try { hasStrength = adjustable.getAsBoolean(); } catch (RuntimeException ignored) { }
            seek.setEnabled(hasStrength);
            if (!hasStrength) value.setText(UiText.t("Fixed strength. Apply enables; Off disables."));
            // The percent is converted back to the 0-1000 scale (76 becomes 760), and N/A (-1) is
            // clamped to 0.
            seek.setProgress(Math.max(0, ring.value * 10));
            if (Build.VERSION.SDK_INT >= 29) seek.setMinHeight(a.dp(48f));
            else seek.setMinimumHeight(a.dp(48f));
            dialog.addView(seek);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean u) { value.setText(Math.round(p / 10f) + "%"); }
                @Override public void onStartTrackingTouch(SeekBar s) { }
                @Override public void onStopTrackingTouch(SeekBar s) { }
            });
            boolean hasStrengthControl = hasStrength;
            RabexFooter.builder(a, R.style.RabexPlayerDialog).setTitle(UiText.t(label)).setView(dialog)
                    .setPositiveButton(UiText.t("Apply"), (d, w) -> {
                        if (!current.getAsBoolean()) return;
                        // A fixed-strength effect is applied at 1000.
                        PlayerOptionalEffects.Result result = action.change(hasStrengthControl ? seek.getProgress() : 1000);
                        status.setText(result.detail);
                        if (result.ok) { 
                            // Reads the effect back after success, so the ring shows the strength
                            // and enabled state the effect actually kept.
                            try { ring.value = Math.round(read.value() / 10f); ring.on = enabled.getAsBoolean(); }
                            catch (RuntimeException e) { ring.value = -1; }
                            ring.invalidate(); 
                        }
                    })
                    .setNeutralButton(UiText.t("Off"), (d, w) -> {
                        if (!current.getAsBoolean()) return;
                        PlayerOptionalEffects.Result result = reset.get();
                        status.setText(result.detail);
                        // Only the on flag changes, so the ring shows "Off" and keeps its percent
                        // for the next edit dialog.
                        if (result.ok) { ring.on = false; ring.invalidate(); }
                    })
                    .setNegativeButton(UiText.t("Cancel"), null)
                    .show();
        });
    }
}
