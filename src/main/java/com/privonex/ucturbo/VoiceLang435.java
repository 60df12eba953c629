/*
 * Maps a stored voice-search language preference to one of three recognizer locale tags, builds
 * the settings row that lets the user choose among them, and adds the chosen tag to a
 * speech-recognizer intent. CODES and NAMES are parallel arrays, so index i in one labels index i
 * in the other. The preference holds the code string, not the index, and every reader normalises
 * it through tag before use.
 */
package com.privonex.ucturbo;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

// Voice-search language choice: the settings row and the recognizer intent extras.
final class VoiceLang435 {

    /**
     * SharedPreferences key holding the chosen code string.
     */
    static final String PREF = "voiceLang";

    /**
     * Entry 0 is the empty code, which apply treats as "add no language extras".
     */
    static final String[] CODES = {"", "hi-IN", "en-IN"};

    static final String[] NAMES = {"Phone default", "\u0939\u093f\u0928\u094d\u0926\u0940 (Hindi)", "English (India)"};

    private VoiceLang435() {
    }

    /**
     * Normalises any stored value to a known code: null or anything not listed, e.g. "fr-FR",
     * falls back to "".
     */
    static String tag(String value) {
        if (value == null) {
            return "";
        }
        for (String c : CODES) {
            if (c.equals(value)) {
                return c;
            }
        }
        return "";
    }

    /**
     * Position of the normalised value, so an unknown or missing preference selects row 0.
     */
    static int index(String value) {
        String c = tag(value);
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(c)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares the raw value rather than tag(value); only an exact "hi-IN" gets the escaped
     * Hindi-script prompt, and every other value gets the English one.
     */
    static String prompt(String value) {
        return "hi-IN".equals(value)
                ? "\u092c\u094b\u0932\u093f\u090f \u2014 Rabex Browser \u092e\u0947\u0902 \u0916\u094b\u091c\u0947\u0902"
                : "Search Rabex Browser";
    }

    /**
     * Puts the same tag in both the language and the language-preference extras. For the default
     * entry or an unknown value, the intent comes back untouched, so the recognizer keeps the
     * phone's own language.
     */
    static Intent apply(Intent intent, String value) {
        String c = tag(value);
        if (intent == null || c.isEmpty()) {
            return intent;
        }
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, c);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, c);
        return intent;
    }

    static View row(MainActivity m) {
        // The click lambda is created before mrow returns the row, so a one-element array lets it
        // reach that view once box[0] is set.
        final View[] box = new View[1];
        box[0] = m.mrow("Voice search language", NAMES[index(m.sp.getString(PREF, ""))], () -> {
            try {
                m.ab().setTitle(UiText.t("Voice search language"))
                        .setSingleChoiceItems(UiText.t(NAMES), index(m.sp.getString(PREF, "")),
                                (d, which) -> {
                                    // Stores the code at the picked index. apply() writes
                                    // asynchronously, so a read straight after may still see the
                                    // old value.
                                    m.sp.edit().putString(PREF, CODES[which]).apply();
                                    try {
                                        // Updates the row's tagged value label in place so the new
                                        // name shows without rebuilding the settings screen.
                                        View value = box[0] == null ? null : box[0].findViewWithTag("rabexSettingsInk");
                                        if (value instanceof TextView) {
                                            ((TextView) value).setText(UiText.t(NAMES[which]));
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                    try {
                                        d.dismiss();
                                    } catch (Throwable ignored) {
                                    }
                                })
                        .setNegativeButton(UiText.t("Cancel"), null)
                        .show();
            } catch (Throwable ignored) {
            }
        });
        return box[0];
    }
}
