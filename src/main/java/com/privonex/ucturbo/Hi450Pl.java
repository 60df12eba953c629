/*
 * Loads fixed player phrases into a caller-supplied map without overriding entries, and builds
 * translations for player messages that carry a time, count or tag. compose tries five patterns in
 * a fixed order, and each must match the whole message. The first match builds the result from
 * fixed text plus the captured numbers or tag, and null means no pattern matched. The map is read
 * only for the "Sleep" and "Queue" words, with built-in fallbacks; fill adds neither key, so the
 * fallbacks apply unless the map already has them.
 */
package com.privonex.ucturbo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hindi player strings; compose handles messages carrying a time, count or tag. */
final class Hi450Pl {

    /**
     * Accepts m:ss or h:mm:ss with one or two leading digits. "Sleep 5:00" and "Sleep 1:30:00"
     * match, "Sleep 123:00" does not, and neither does the fixed phrase "Sleep: end".
     */
    private static final Pattern SLEEP = Pattern.compile("Sleep (\\d{1,2}:\\d{2}(?::\\d{2})?)");
    /**
     * The separator must be the exact middle-dot character with single spaces around it. Both
     * counts take any number of digits.
     */
    private static final Pattern UPNEXT = Pattern.compile("Up Next \\((\\d+)\\) \u00b7 Queue (\\d+)");
    /**
     * Only these three plural units match, so "1 song" is not handled here.
     */
    private static final Pattern COUNT = Pattern.compile("(\\d+) (songs|videos|folders)");
    /**
     * Requires three ASCII periods, not a single ellipsis character.
     */
    private static final Pattern LOADING = Pattern.compile("Loading (songs|videos)\\.\\.\\.");
    /**
     * The tag is 1 to 80 non-whitespace characters. Because the full message must match, a tag
     * with a space, or one longer than 80 characters, returns null.
     */
    private static final Pattern AUDIOGROUP = Pattern.compile("separate audio group (\\S{1,80})");

    /**
     * Private constructor; nothing here is instantiated.
     */
    private Hi450Pl() { }

    /**
     * putIfAbsent keeps any translation already present. Keys such as "Go to" and "+ Add bookmark
     * at" have values ending in a colon, so text appended after them follows the colon.
     */
    static void fill(Map<String, String> m) {
        m.putIfAbsent("Horizontal drag \u00b7 Seek",
                "\u0906\u0921\u093c\u093e \u0916\u0940\u0902\u091a\u0947\u0902 \u00b7 \u0906\u0917\u0947-\u092a\u0940\u091b\u0947 \u0915\u0930\u0947\u0902");
        m.putIfAbsent("Buffered to", "\u092c\u092b\u093c\u0930 \u0939\u0941\u0906");
        m.putIfAbsent("Online stream", "\u0911\u0928\u0932\u093e\u0907\u0928 \u0938\u094d\u091f\u094d\u0930\u0940\u092e");
        m.putIfAbsent("On this device", "\u0907\u0938 \u0921\u093f\u0935\u093e\u0907\u0938 \u092a\u0930");
        m.putIfAbsent("Sleep: end", "\u0938\u094d\u0932\u0940\u092a: \u0906\u0916\u093c\u093f\u0930 \u092e\u0947\u0902");
        m.putIfAbsent("Audio access needed. Allow in Library.",
                "\u0911\u0921\u093f\u092f\u094b \u0915\u0940 \u0905\u0928\u0941\u092e\u0924\u093f \u091a\u093e\u0939\u093f\u090f\u0964 \u0932\u093e\u0907\u092c\u094d\u0930\u0947\u0930\u0940 \u092e\u0947\u0902 \u0905\u0928\u0941\u092e\u0924\u093f \u0926\u0947\u0902\u0964");
        m.putIfAbsent("Video access needed. Allow in Library.",
                "\u0935\u0940\u0921\u093f\u092f\u094b \u0915\u0940 \u0905\u0928\u0941\u092e\u0924\u093f \u091a\u093e\u0939\u093f\u090f\u0964 \u0932\u093e\u0907\u092c\u094d\u0930\u0947\u0930\u0940 \u092e\u0947\u0902 \u0905\u0928\u0941\u092e\u0924\u093f \u0926\u0947\u0902\u0964");
        m.putIfAbsent("No recent audio", "\u0939\u093e\u0932 \u0915\u093e \u0915\u094b\u0908 \u0911\u0921\u093f\u092f\u094b \u0928\u0939\u0940\u0902");
        m.putIfAbsent("No recent videos", "\u0939\u093e\u0932 \u0915\u093e \u0915\u094b\u0908 \u0935\u0940\u0921\u093f\u092f\u094b \u0928\u0939\u0940\u0902");
        m.putIfAbsent("Preset / EQ on",
                "\u092a\u094d\u0930\u0940\u0938\u0947\u091f / \u0907\u0915\u094d\u0935\u0932\u093e\u0907\u091c\u093c\u0930 \u091a\u093e\u0932\u0942");
        m.putIfAbsent("Preset / EQ off",
                "\u092a\u094d\u0930\u0940\u0938\u0947\u091f / \u0907\u0915\u094d\u0935\u0932\u093e\u0907\u091c\u093c\u0930 \u092c\u0902\u0926");
        m.putIfAbsent("Preset selected. EQ remains on.",
                "\u092a\u094d\u0930\u0940\u0938\u0947\u091f \u091a\u0941\u0928\u093e \u0917\u092f\u093e\u0964 \u0907\u0915\u094d\u0935\u0932\u093e\u0907\u091c\u093c\u0930 \u091a\u093e\u0932\u0942 \u0939\u0948\u0964");
        m.putIfAbsent("Preset selected. EQ remains off.",
                "\u092a\u094d\u0930\u0940\u0938\u0947\u091f \u091a\u0941\u0928\u093e \u0917\u092f\u093e\u0964 \u0907\u0915\u094d\u0935\u0932\u093e\u0907\u091c\u093c\u0930 \u092c\u0902\u0926 \u0939\u0948\u0964");
        m.putIfAbsent("Equalizer on", "\u0907\u0915\u094d\u0935\u0932\u093e\u0907\u091c\u093c\u0930 \u091a\u093e\u0932\u0942");
        m.putIfAbsent("Equalizer off", "\u0907\u0915\u094d\u0935\u0932\u093e\u0907\u091c\u093c\u0930 \u092c\u0902\u0926");
        m.putIfAbsent("+ Add bookmark at",
                "+ \u092f\u0939\u093e\u0901 \u092c\u0941\u0915\u092e\u093e\u0930\u094d\u0915 \u091c\u094b\u0921\u093c\u0947\u0902:");
        m.putIfAbsent("Go to", "\u092f\u0939\u093e\u0901 \u091c\u093e\u090f\u0901:");
        m.putIfAbsent("source", "\u0938\u094d\u0930\u094b\u0924");
        // Singular and plural keys hold identical values.
        m.putIfAbsent("sources", "\u0938\u094d\u0930\u094b\u0924");
        m.putIfAbsent("unknown", "\u0905\u091c\u094d\u091e\u093e\u0924");
        m.putIfAbsent("audio-only", "\u0938\u093f\u0930\u094d\u092b\u093c \u0911\u0921\u093f\u092f\u094b");
        m.putIfAbsent("video track; audio separate or unknown",
                "\u0935\u0940\u0921\u093f\u092f\u094b \u091f\u094d\u0930\u0948\u0915; \u0911\u0921\u093f\u092f\u094b \u0905\u0932\u0917 \u092f\u093e \u0905\u091c\u094d\u091e\u093e\u0924");
        m.putIfAbsent("Up to all folders from",
                "\u0938\u092d\u0940 \u092b\u093c\u094b\u0932\u094d\u0921\u0930\u094b\u0902 \u092a\u0930 \u0935\u093e\u092a\u0938 \u091c\u093e\u090f\u0901, \u092f\u0939\u093e\u0901 \u0938\u0947:");
        m.putIfAbsent("Show more", "\u0914\u0930 \u0926\u093f\u0916\u093e\u090f\u0901");
        m.putIfAbsent("Mono", "\u092e\u094b\u0928\u094b");
        m.putIfAbsent("channels", "\u091a\u0948\u0928\u0932");
    }

    static String compose(Map<String, String> d, String english) {
        // Only a null message is checked here. The map is read only when SLEEP or UPNEXT matches.
        if (english == null) return null;
        Matcher sm = SLEEP.matcher(english);
        // "Sleep 12:34" becomes the map's "Sleep" value, or the fallback word, plus " 12:34"; the
        // time is copied unchanged.
        if (sm.matches()) return d.getOrDefault("Sleep", "\u0938\u094d\u0932\u0940\u092a") + " " + sm.group(1);
        Matcher um = UPNEXT.matcher(english);
        if (um.matches()) {
            // "Up Next (3) · Queue 12" keeps both numbers and the separator, replaces the first
            // label with fixed text, and looks up "Queue" with a fallback.
            return "\u0905\u0917\u0932\u093e (" + um.group(1) + ") \u00b7 "
                    + d.getOrDefault("Queue", "\u0915\u0924\u093e\u0930") + " " + um.group(2);
        }
        Matcher cm = COUNT.matcher(english);
        if (cm.matches()) {
            String unit = cm.group(2);
            // The pattern allows only three units, so anything other than songs or videos is
            // folders. "12 videos" yields "12 " followed by the videos word.
            String hi = "songs".equals(unit) ? "\u0917\u093e\u0928\u0947"
                    : "videos".equals(unit) ? "\u0935\u0940\u0921\u093f\u092f\u094b" : "\u092b\u093c\u094b\u0932\u094d\u0921\u0930";
            return cm.group(1) + " " + hi;
        }
        Matcher lm = LOADING.matcher(english);
        if (lm.matches()) {
            // Only songs or videos can match, so anything other than songs uses the videos word.
            String unit = "songs".equals(lm.group(1)) ? "\u0917\u093e\u0928\u0947" : "\u0935\u0940\u0921\u093f\u092f\u094b";
            return unit + " \u0932\u094b\u0921 \u0939\u094b \u0930\u0939\u0947 \u0939\u0948\u0902...";
        }
        Matcher am = AUDIOGROUP.matcher(english);
        // The captured tag is appended untranslated after the fixed phrase.
        if (am.matches()) return "\u0905\u0932\u0917 \u0911\u0921\u093f\u092f\u094b \u0938\u092e\u0942\u0939 " + am.group(1);
        // Null lets the caller fall back when no pattern matched.
        return null;
    }
}
