/*
 * Builds the intent for the device's audio-effect control panel on one audio session and opens it.
 * available refuses private playback or session 0, then resolves that intent; launch checks the
 * same, broadcasts that the session is open for effects, then starts the panel and reports the
 * outcome as a message.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/** The installed sound-effects panel (a system or third-party equalizer app). */
final class PlayerSystemEffects {
    private PlayerSystemEffects() {}

    static Intent panel(Context c, int session) {
        return new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, session)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, c.getPackageName())
                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
    }

    /** Never for private playback, which must not hand its session to another app. */
    static boolean available(Context c, int session, boolean privateSource) {
        if (privateSource || session == 0) return false;
        try {
            // A null resolveActivity means no installed app handles the panel intent.
            return panel(c, session).resolveActivity(c.getPackageManager()) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Opens the panel; "" when it opened, otherwise why not. */
    static String launch(Activity a, int session, boolean privateSource) {
        if (privateSource) return UiText.t("External panel disabled for private playback.");
        // Passes false because the private case already returned above.
        if (!available(a, session, false)) return UiText.t("Installed panel: Not available.");
        try {
            a.sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                    .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, session)
                    .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, a.getPackageName()));
            a.startActivityForResult(panel(a, session), 92);
            return "";
        } catch (RuntimeException e) {
            return UiText.t("Installed panel could not open.");
        }
    }
}
