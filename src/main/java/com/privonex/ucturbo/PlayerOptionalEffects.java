/*
 * Keeps lazily made bass, virtualizer and PRE effects for one engine and session, whose binding
 * lives in the handoff state. bind and unbind set that binding and release every effect when it
 * changes. Each action runs its probe first, which checks binding and panel through usable, makes
 * the effect on first call and reports support; only then is the clamped strength or gain set and
 * the effect enabled. Failures come back as a Result with a translated detail instead of an
 * exception.
 */
package com.privonex.ucturbo;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The optional in-app effects on the player's audio session: bass, virtualizer and a PRE gain
 * stage. Each is made on first use for the bound engine and session, and all are released when
 * another engine or session is bound. While the installed panel is in charge none is changed.
 */
final class PlayerOptionalEffects {
    /**
     * Engine, session and panel flag for this instance; usable reads current and external, and
     * bind and unbind write through bind.
     */
    final EffectHandoff.State state = new EffectHandoff.State();
    BassBoost bass;
    Virtualizer virtualizer;
    /** A Preamp once PRE was made. */
    EffectHandoff.Effect preamp;

    static final class Result extends EffectHandoff.Result {
        Result(boolean ok, String detail) { super(ok, detail); }
    }

    /**
     * Both helpers translate the detail through UiText; preGain builds its own Result because its
     * text joins a translated word with a number.
     */
    static Result fail(String detail) { return new Result(false, UiText.t(detail)); }
    static Result ok(String detail) { return new Result(true, UiText.t(detail)); }

    /** An effect that already exists, as the handoff sees it. */
    static EffectHandoff.Effect wrap(AudioEffect effect) {
        // Reports and toggles the live effect; a non-SUCCESS status becomes an
        // IllegalStateException, so a refused change surfaces as an exception rather than a status
        // code.
        return new EffectHandoff.Effect() {
            @Override public boolean enabled() { return effect.getEnabled(); }
            @Override public void enable(boolean on) {
                if (effect.setEnabled(on) != AudioEffect.SUCCESS) throw new IllegalStateException();
            }
        };
    }

    /** PRE: the input gain of a dynamics processing stage, -12..+6 dB. */
    static final class Preamp implements EffectHandoff.Effect {
        /**
         * The stage, and the channel count it was built for; probePre compares that count to
         * decide whether to rebuild.
         */
        final DynamicsProcessing dp;
        final int channels;
        float gain;

        Preamp(int session, int channels) {
            this.channels = channels;
            // Frequency-resolution variant with pre-EQ, multiband compressor and post-EQ all off
            // at zero bands and no limiter, so the input gain is the only stage in use.
            DynamicsProcessing.Config config = new DynamicsProcessing.Config.Builder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, channels,
                    false, 0, false, 0, false, 0, false).build();
            dp = new DynamicsProcessing(0, session, config);
        }

        float gain() { return gain; }
        @Override public boolean enabled() { return dp.getEnabled(); }
        @Override public void enable(boolean on) {
            if (dp.setEnabled(on) != AudioEffect.SUCCESS) throw new IllegalStateException();
        }

        /**
         * Clamps to -12..+6 dB, so 9 becomes 6 and -20 becomes -12; gain is stored only after the
         * stage took the value, so a throw leaves the old one.
         */
        void set(float db) {
            float g = Math.max(-12f, Math.min(6f, db));
            dp.setInputGainAllChannelsTo(g);
            gain = g;
        }
    }

    /** Binds to this engine and session; effects of another are released first. */
    void bind(ExoPlayer player, int session) {
        // Same engine and session: the existing effects are kept rather than remade.
        if (state.current(player, session)) return;
        release();
        state.bind(player, session);
    }

    /** Releases every effect (of this engine only, when one is given). */
    void unbind(ExoPlayer player) {
        // A different engine asking to unbind leaves this binding alone; null releases whatever is
        // bound.
        if (player != null && state.player != player) return;
        release();
        state.bind(null, 0);
    }

    void release() {
        // PRE is released through its DynamicsProcessing; each release failure is swallowed so the
        // rest are still released and the fields end null.
        for (AudioEffect e : new AudioEffect[]{bass, virtualizer, preamp == null ? null : ((Preamp) preamp).dp})
            if (e != null) try { e.release(); } catch (RuntimeException ignored) {}
        bass = null;
        virtualizer = null;
        preamp = null;
    }

    /**
     * Lists only effects already made, in bass, virtualizer, PRE order; nothing is created here.
     */
    List<EffectHandoff.Effect> localEffects() {
        ArrayList<EffectHandoff.Effect> out = new ArrayList<>();
        if (bass != null) out.add(wrap(bass));
        if (virtualizer != null) out.add(wrap(virtualizer));
        if (preamp != null) out.add(preamp);
        return out;
    }

    /**
     * Null means free to act; a stale binding is reported before the panel check.
     */
    Result usable(ExoPlayer player, int session) {
        if (!state.current(player, session)) return fail("Audio changed. Reopen the equalizer.");
        if (state.external) return fail("Installed panel is in charge. In-app effects are bypassed.");
        return null;
    }

    Result probeBass(ExoPlayer player, int session) {
        Result blocked = usable(player, session);
        if (blocked != null) return blocked;
        try {
            // Made once per binding and reused; a failed creation nulls the field so the next
            // probe tries again.
            if (bass == null) bass = new BassBoost(0, session);
            return ok(bass.getStrengthSupported() ? "Adjustable strength" : "Fixed strength");
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            bass = null;
            return fail("Bass is not available on this device");
        }
    }

    Result probeVirtualizer(ExoPlayer player, int session) {
        Result blocked = usable(player, session);
        if (blocked != null) return blocked;
        try {
            if (virtualizer == null) virtualizer = new Virtualizer(0, session);
            return ok(virtualizer.getStrengthSupported() ? "Adjustable strength" : "Fixed strength");
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            virtualizer = null;
            return fail("Virtualizer is not available on this device");
        }
    }

    /** Strength 0..1000; strength is set only where the device supports it. */
    Result bass(ExoPlayer player, int session, int strength, boolean enable) {
        Result probe = probeBass(player, session);
        if (!probe.ok) return probe;
        try {
            // Clamped before the short cast, e.g. 1500 becomes 1000 and -5 becomes 0, so the cast
            // cannot wrap.
            if (bass.getStrengthSupported()) bass.setStrength((short) Math.max(0, Math.min(1000, strength)));
            if (bass.setEnabled(enable) != AudioEffect.SUCCESS) return fail("Bass could not change");
            return ok(enable ? "Bass on" : "Bass off");
        } catch (RuntimeException e) {
            return fail("Bass could not change");
        }
    }

    Result virtualizer(ExoPlayer player, int session, int strength, boolean enable) {
        Result probe = probeVirtualizer(player, session);
        if (!probe.ok) return probe;
        try {
            if (virtualizer.getStrengthSupported()) virtualizer.setStrength((short) Math.max(0, Math.min(1000, strength)));
            if (virtualizer.setEnabled(enable) != AudioEffect.SUCCESS) return fail("Virtualizer could not change");
            return ok(enable ? "Virtualizer on" : "Virtualizer off");
        } catch (RuntimeException e) {
            return fail("Virtualizer could not change");
        }
    }

    /** PRE needs Android 9 and a known channel count. */
    Result probePre(ExoPlayer player, int session, int channels) {
        Result blocked = usable(player, session);
        if (blocked != null) return blocked;
        // Checks run in order: binding and panel, API 28 for DynamicsProcessing, reuse of a stage
        // with the same channel count, then a known channel count.
        if (Build.VERSION.SDK_INT < 28) return fail("PRE needs Android 9 or newer");
        if (preamp != null && ((Preamp) preamp).channels == channels) return ok("Input gain");
        // With channels 0 an existing stage built for another count is kept, not released.
        if (channels <= 0) return fail("PRE waits for the audio format");
        try {
            // A different count needs a new stage: a stereo stage meeting 6 channels is released
            // and rebuilt; if building fails, the old one is already gone and preamp ends null.
            if (preamp != null) ((Preamp) preamp).dp.release();
            preamp = new Preamp(session, channels);
            return ok("Input gain");
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            preamp = null;
            return fail("PRE is not available on this device");
        }
    }

    Result preGain(ExoPlayer player, int session, int channels, float gain, boolean enable) {
        Result probe = probePre(player, session, channels);
        if (!probe.ok) return probe;
        try {
            Preamp p = (Preamp) preamp;
            p.set(gain);
            p.enable(enable);
            // Shows the clamped gain, e.g. 3 gives "PRE on +3.0 dB" and 10 gives "+6.0 dB";
            // Locale.US keeps the decimal point.
            return new Result(true, UiText.t(enable ? "PRE on " : "PRE off ")
                    + String.format(Locale.US, "%+.1f dB", p.gain));
        } catch (RuntimeException e) {
            return fail("PRE could not change");
        }
    }
}
