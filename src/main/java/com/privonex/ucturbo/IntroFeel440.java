/*
 * Drives the intro pager's page effects. onPos turns each page's signed offset from center into
 * transforms and fades on its art and card views. landed and started give a haptic and a
 * synthesized tone when the page changes or the intro begins. tone builds 16-bit mono PCM, and
 * play sends it through a static AudioTrack on one shared worker thread, so queued tones play one
 * after another. Just before each tone, the worker checks the ringer mode, the sound-effects
 * setting and the system volume again.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.provider.Settings;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Intro pager feel: depth transform for page art, landing tones and haptics.
final class IntroFeel440 {
    static final boolean DEPTH_440 = true, SOUND_440 = true, HAPTICS_440 = true;
    static final float ART_SHIFT = 0.30f;
    static final float ART_SCALE = 0.12f;
    static final float ART_FADE = 0.70f;
    static final float ART_TURN = 9f;
    static final float CARD_FADE = 0.30f;
    static final float BASE_HZ = 523.25f;
    /**
     * These are semitone offsets above BASE_HZ, one per page index; noteHz turns them into
     * frequencies with 2^(step/12).
     */
    static final int[] STEPS = {0, 2, 4, 7, 9, 12, 14, 16, 19, 21, 24};
    static final int RATE = 44100, NOTE_MS = 170, CHORD_MS = 460;
    static final float NOTE_VOL = 0.16f, CHORD_VOL = 0.15f;
    /**
     * One daemon worker runs the tones in order, and it does not keep the process alive.
     */
    static final ExecutorService ONE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "intro-tone");
        t.setDaemon(true);
        return t;
    });

    static float clamp1(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
    /**
     * Moves the art by 30% of the page width per unit of offset, so pos 0.5 on a 1000px page gives
     * 150px.
     */
    static float artShift(float pos, int width) {
        return pos * width * ART_SHIFT;
    }
    static float artScale(float pos) {
        return 1f - clamp1(Math.abs(pos)) * ART_SCALE;
    }
    static float artAlpha(float pos) {
        return 1f - clamp1(Math.abs(pos)) * ART_FADE;
    }
    static float artTurn(float pos) {
        // The offset is limited to ±1 here, so the turn stays within ±9 degrees and has the
        // opposite sign to pos.
        return Math.max(-1f, Math.min(1f, pos)) * -ART_TURN;
    }
    static float cardAlpha(float pos) {
        return 1f - clamp1(Math.abs(pos)) * CARD_FADE;
    }

    /**
     * At pos 0.5, the art gets scale 0.94, alpha 0.65 and rotationY -4.5, and the card gets alpha
     * 0.85.
     */
    static void depth(View art, View card, float pos, int width, boolean videoDepth) {
        if (art != null) {
            // The camera distance is raised only when it is below 6000dp, so a larger value
            // already set is kept.
            if (art.getCameraDistance() < art.getResources().getDisplayMetrics().density * 6000f) {
                art.setCameraDistance(art.getResources().getDisplayMetrics().density * 9000f);
            }
            art.setTranslationX(artShift(pos, width));
            float s = artScale(pos);
            art.setScaleX(s);
            art.setScaleY(s);
            art.setAlpha(artAlpha(pos));
            art.setRotationY(artTurn(pos));
            // Only repaint when requested and the page is near the center.
            if (videoDepth && Math.abs(pos) < 1.2f) art.invalidate();
        }
        if (card != null) card.setAlpha(cardAlpha(pos));
    }

    /**
     * Only page 0 gets the repaint flag in depth. Page 8 also repaints halo440 on every position
     * change.
     */
    static void onPos(IntroV2 h, int idx, float pos, int w) {
        float a = Math.abs(pos);
        if (!h.still) depth(h.arts[idx], h.cards[idx], pos, w, idx == 0);
        if (h.cards[idx] instanceof IntroFinale440.FinaleView) {
            IntroFinale440.FinaleView finale = (IntroFinale440.FinaleView) h.cards[idx];
            // The thresholds differ so the finale switches on only when nearly centered (under
            // 0.02) and stays on until the offset reaches 0.5. This stops it flickering near one
            // threshold.
            finale.setActive(finale.active ? a < 0.5f : a < 0.02f);
        }
        if (idx == 8 && h.halo440 != null) h.halo440.invalidate();
    }

    static void landed(View anchor, int prev, int idx) {
        // A page change to the same page, such as a settle after a partial swipe, makes no tick
        // and no tone.
        if (anchor == null || prev == idx) return;
        try { RabexHaptics.tick(anchor); } catch (Throwable ignored) {}
        play(anchor.getContext(), new float[]{noteHz(idx)}, NOTE_MS, NOTE_VOL);
    }

    static void started(View anchor) {
        if (anchor == null) return;
        try { RabexHaptics.confirm(anchor); } catch (Throwable ignored) {}
        // Major chord on the base note plus its octave.
        play(anchor.getContext(), new float[]{BASE_HZ, 659.2427f, 783.9855f,
            BASE_HZ * 2f}, CHORD_MS, CHORD_VOL);
    }

    static float noteHz(int idx) {
        // Out-of-range indexes are clamped. Index 3 gives step 7, about 783.99 Hz, and index 20
        // uses the last step, 24, which is 4×BASE_HZ, about 2093 Hz.
        int i = Math.max(0, Math.min(STEPS.length - 1, idx));
        return BASE_HZ * (float) Math.pow(2d, STEPS[i] / 12d);
    }

    static boolean soundAllowed(int ringer, int fx, int volume) {
        return ringer == AudioManager.RINGER_MODE_NORMAL && fx != 0 && volume > 0;
    }

    static boolean soundAllowed(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            // If the sound-effects setting is missing, it counts as enabled (1).
            int fx = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SOUND_EFFECTS_ENABLED, 1);
            return soundAllowed(am.getRingerMode(), fx,
                    am.getStreamVolume(AudioManager.STREAM_SYSTEM));
        } catch (Throwable ignored) { return false; }
    }

    static short[] tone(float[] freqs, int ms, float volume) {
        // A 170ms note gives 44100×170/1000 = 7497 samples.
        int n = RATE * ms / 1000;
        short[] out = new short[n];
        double[] wave = new double[n];
        // The tiny starting peak prevents division by zero when freqs is empty, so the output is
        // then silent.
        double peak = 1e-9;
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            // Each note rises over 6ms, then decays at rate 16, or at the slower rate 7.5 for
            // tones longer than 300ms such as the 460ms chord.
            double env = Math.min(1d, t / 0.006d) * Math.exp(-t * (ms > 300 ? 7.5d : 16d));
            double v = 0d;
            for (float hz : freqs) v += Math.sin(2d * Math.PI * hz * t)
                    + 0.18d * Math.sin(4d * Math.PI * hz * t);
            wave[i] = v * env;
            peak = Math.max(peak, Math.abs(wave[i]));
        }
        for (int i = 0; i < n; i++) {
            double fade = i > n - 64 ? (n - i) / 64d : 1d;
            // The loudest sample is scaled to volume×32767, and the last 64 samples fade out
            // linearly to avoid a click.
            out[i] = (short) Math.round(wave[i] / peak * volume * Short.MAX_VALUE * fade);
        }
        return out;
    }

    static void play(Context context, float[] freqs, int ms, float volume) {
        if (context == null) return;
        // The application context is used when one exists, so the queued task does not hold on to
        // the caller's context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            ONE.execute(() -> {
                AudioTrack t = null;
                try {
                    // The check runs on the worker at play time, so settings changed while the
                    // tone waited in the queue still apply.
                    if (!soundAllowed(app)) return;
                    short[] pcm = tone(freqs, ms, volume);
                    t = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setBufferSizeInBytes(pcm.length * 2).build();
                    t.write(pcm, 0, pcm.length);
                    t.play();
                    // The task sleeps past the tone's end before stopping the track. This also
                    // makes the next queued tone wait.
                    Thread.sleep(ms + 80);
                } catch (Throwable ignored) {
                } finally {
                    if (t != null) try {
                        t.stop();
                    } catch (Throwable ignored) {
                    }
                    if (t != null) try {
                        t.release();
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
