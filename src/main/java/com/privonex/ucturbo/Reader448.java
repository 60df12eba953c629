/*
 * Fills the %READER%, %THEME% and %EXIT% placeholders in a script with labels quoted as JSON
 * strings; words() supplies the translated default labels.
 */
package com.privonex.ucturbo;

import org.json.JSONObject;

final class Reader448 {
    private Reader448() {}

    static String words(String script) {
        return fill(script, UiText.t("Reader mode"), UiText.t("Theme"), UiText.t("Exit"));
    }

    static String fill(String script, String readerLabel, String themeLabel, String exitLabel) {
        if (script == null) return "";
        // JSONObject.quote adds the surrounding quotes and escapes, so each label goes in as a
        // complete string literal; a null label becomes an empty one.
        return script.replace("%READER%", JSONObject.quote(readerLabel == null ? "" : readerLabel))
                .replace("%THEME%", JSONObject.quote(themeLabel == null ? "" : themeLabel))
                .replace("%EXIT%", JSONObject.quote(exitLabel == null ? "" : exitLabel));
    }
}
