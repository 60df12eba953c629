/*
 * Loads English-to-translation pairs for download messages into a caller-supplied map, and builds
 * translations for messages that open with one of five fixed heads. fill uses putIfAbsent, so a
 * key already in the map keeps its value. compose reads the same map. It translates the matched
 * head, then translates the rest of the message as a whole key or keeps it verbatim. fill adds
 * none of the five heads, so compose returns null for a head unless the map already holds that
 * head as a key.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Hindi download strings; compose builds messages made of a known head and a tail. */
final class Hi450Dl {

    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private Hi450Dl() { }

    // A tail is translated only when its prefix matched one of these heads.
    private static final String[] HEADS = {
            "Network error: ",
            "Error: ",
            "Scheduled ",
            "Battery below ",
            "Retrying ("
    };

    /**
     * Every entry goes through putIfAbsent, so running fill again, or after another group has
     * filled the map, never replaces an existing translation. Lookups are exact and
     * case-sensitive, so each key must match the English text character for character, including
     * leading or trailing spaces.
     */
    static void fill(Map<String, String> m) {
        // This key begins with a space, so only a lookup of the fragment with that space finds it.
        m.putIfAbsent(" paused when Rabex Browser closed",
                " Rabex Browser \u092c\u0902\u0926 \u0939\u094b\u0928\u0947 \u092a\u0930 \u0930\u0941\u0915 \u0917\u090f");
        m.putIfAbsent("Removed from the list. The downloaded part is deleted.",
                "\u0938\u0942\u091a\u0940 \u0938\u0947 \u0939\u091f \u091c\u093e\u090f\u0917\u093e\u0964 \u091c\u093f\u0924\u0928\u093e \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u0941\u0906 \u0925\u093e, \u0935\u0939 \u0939\u093f\u0938\u094d\u0938\u093e \u092e\u093f\u091f \u091c\u093e\u090f\u0917\u093e\u0964");
        m.putIfAbsent("Cancelling...", "\u0930\u0926\u094d\u0926 \u0915\u0930 \u0930\u0939\u0947 \u0939\u0948\u0902...");
        // Both spellings are keys with identical values, so either English spelling finds the same
        // translation.
        m.putIfAbsent("Canceling...", "\u0930\u0926\u094d\u0926 \u0915\u0930 \u0930\u0939\u0947 \u0939\u0948\u0902...");
        // The trailing space is part of the key, so "ETA:" without it is a different, absent key.
        m.putIfAbsent("ETA: ", "\u092c\u093e\u0915\u0940 \u0938\u092e\u092f: ");
        m.putIfAbsent("Changing network; stopping transfer safely",
                "\u0928\u0947\u091f\u0935\u0930\u094d\u0915 \u092c\u0926\u0932 \u0930\u0939\u093e \u0939\u0948; \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0924\u0930\u0940\u0915\u0947 \u0938\u0947 \u0930\u094b\u0915 \u0930\u0939\u0947 \u0939\u0948\u0902");
        m.putIfAbsent("Waiting for confirmed 5G (NR / fresh NSA; unknown paused)",
                "\u092a\u0915\u094d\u0915\u0947 5G \u0915\u093e \u0907\u0902\u0924\u091c\u093c\u093e\u0930 (\u090f\u0928\u0906\u0930 / \u0924\u093e\u091c\u093c\u093e \u090f\u0928\u090f\u0938\u090f; \u092a\u0924\u093e \u0928 \u0939\u094b \u0924\u094b \u0930\u0941\u0915\u093e)");
        m.putIfAbsent("Checking fresh 5G serving evidence; no confirmed NR yet",
                "\u0924\u093e\u091c\u093c\u093e 5G \u0915\u0940 \u091c\u093e\u0901\u091a \u0939\u094b \u0930\u0939\u0940 \u0939\u0948; \u0905\u092d\u0940 \u092a\u0915\u094d\u0915\u093e 5G \u0938\u093f\u0917\u094d\u0928\u0932 (\u090f\u0928\u0906\u0930) \u0928\u0939\u0940\u0902 \u092e\u093f\u0932\u093e");
        m.putIfAbsent("Android has not reported fresh serving 5G; status-bar 5G alone cannot confirm it",
                "\u090f\u0902\u0921\u094d\u0930\u0949\u092f\u0921 \u0928\u0947 \u0905\u092d\u0940 \u0924\u093e\u091c\u093c\u093e 5G \u0928\u0939\u0940\u0902 \u092c\u0924\u093e\u092f\u093e; \u0938\u093f\u0930\u094d\u092b\u093c \u0938\u094d\u091f\u0947\u091f\u0938-\u092c\u093e\u0930 \u0915\u093e 5G \u0907\u0938\u0947 \u092a\u0915\u094d\u0915\u093e \u0928\u0939\u0940\u0902 \u0915\u0930\u0924\u093e");
        m.putIfAbsent("Saved to Downloads", "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u092e\u0947\u0902 \u0938\u0947\u0935 \u0939\u0941\u0906");
        m.putIfAbsent("Saved to Private Space",
                "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u092e\u0947\u0902 \u0938\u0947\u0935 \u0939\u0941\u0906");
        m.putIfAbsent("Saving file from the page...",
                "\u092a\u0947\u091c \u0938\u0947 \u092b\u093c\u093e\u0907\u0932 \u0938\u0947\u0935 \u0939\u094b \u0930\u0939\u0940 \u0939\u0948...");
        m.putIfAbsent("This file is too large to save from the page",
                "\u092f\u0939 \u092b\u093c\u093e\u0907\u0932 \u092a\u0947\u091c \u0938\u0947 \u0938\u0947\u0935 \u0915\u0930\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f \u092c\u0939\u0941\u0924 \u092c\u0921\u093c\u0940 \u0939\u0948");
        m.putIfAbsent("This site's download couldn't be saved. Try the site's other download option.",
                "\u0907\u0938 \u0938\u093e\u0907\u091f \u0915\u093e \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0938\u0947\u0935 \u0928\u0939\u0940\u0902 \u0939\u094b \u0938\u0915\u093e\u0964 \u0938\u093e\u0907\u091f \u0915\u093e \u0926\u0942\u0938\u0930\u093e \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0935\u093f\u0915\u0932\u094d\u092a \u0906\u091c\u093c\u092e\u093e\u090f\u0901\u0964");
        // The singular case is a separate literal key with the digit fixed; any other count uses
        // the %s entry below.
        m.putIfAbsent("1 download paused when Rabex Browser closed",
                "Rabex Browser \u092c\u0902\u0926 \u0939\u094b\u0928\u0947 \u092a\u0930 1 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0930\u0941\u0915 \u0917\u092f\u093e");
        // The %s placeholder appears in both key and value, so formatting after the lookup puts
        // the count into the translated sentence.
        m.putIfAbsent("%s downloads paused when Rabex Browser closed",
                "Rabex Browser \u092c\u0902\u0926 \u0939\u094b\u0928\u0947 \u092a\u0930 %s \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0930\u0941\u0915 \u0917\u090f");
        m.putIfAbsent("Tap to open Downloads and resume",
                "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0916\u094b\u0932\u0915\u0930 \u092b\u093f\u0930 \u0936\u0941\u0930\u0942 \u0915\u0930\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f \u091f\u0948\u092a \u0915\u0930\u0947\u0902");
        m.putIfAbsent("Continuing after Rabex Browser was closed",
                "Rabex Browser \u092c\u0902\u0926 \u0939\u094b\u0928\u0947 \u0915\u0947 \u092c\u093e\u0926 \u092b\u093f\u0930 \u0938\u0947 \u091a\u0932 \u0930\u0939\u093e \u0939\u0948");
        m.putIfAbsent("MP3 saved.", "MP3 \u0938\u0947\u0935 \u0939\u0941\u0908\u0964");
        // The all-caps key does not match "File" or "file".
        m.putIfAbsent("FILE", "\u092b\u093c\u093e\u0907\u0932");
        m.putIfAbsent("Original conversion source and work files are retained with an independent catalog; they are not discarded.",
                "\u0915\u0928\u094d\u0935\u0930\u094d\u091c\u093c\u0928 \u0915\u0940 \u092e\u0942\u0932 \u092b\u093c\u093e\u0907\u0932 \u0914\u0930 \u0915\u093e\u092e \u0915\u0940 \u092b\u093c\u093e\u0907\u0932\u0947\u0902 \u0905\u0932\u0917 \u0938\u0942\u091a\u0940 \u0915\u0947 \u0938\u093e\u0925 \u0930\u0916\u0940 \u0930\u0939\u0947\u0902\u0917\u0940; \u092f\u0947 \u0928\u0939\u0940\u0902 \u092e\u093f\u091f\u0947\u0902\u0917\u0940\u0964");
        m.putIfAbsent("Stream working bytes are retained; no stream bytes are discarded.",
                "\u0938\u094d\u091f\u094d\u0930\u0940\u092e \u0915\u093e \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u0941\u0906 \u0939\u093f\u0938\u094d\u0938\u093e \u0930\u0916\u093e \u0930\u0939\u0947\u0917\u093e; \u0915\u0941\u091b \u0928\u0939\u0940\u0902 \u092e\u093f\u091f\u0947\u0917\u093e\u0964");
        m.putIfAbsent("No completed file bytes are discarded; the row is removed only.",
                "\u092a\u0942\u0930\u0940 \u0939\u0941\u0908 \u092b\u093c\u093e\u0907\u0932 \u0928\u0939\u0940\u0902 \u092e\u093f\u091f\u0947\u0917\u0940; \u0938\u093f\u0930\u094d\u092b\u093c \u0938\u0942\u091a\u0940 \u0938\u0947 \u0939\u091f\u0947\u0917\u0940\u0964");
        m.putIfAbsent("Detected media", "\u092e\u093f\u0932\u093e \u092e\u0940\u0921\u093f\u092f\u093e");
    }

    /** Null unless the message starts with a known head that has a translation. */
    static String compose(Map<String, String> d, String english) {
        // A null map or message gives null instead of an exception, so the caller falls back the
        // same way as for any unmatched message.
        if (d == null || english == null) return null;
        String head = null;
        for (String h : HEADS) {
            // The strictly-greater length test rejects a message that is only the head. For
            // example, "Error: " with nothing after it matches no head and returns null.
            if (english.length() > h.length() && english.startsWith(h)) {
                head = h;
                break;
            }
        }
        if (head == null) return null;
        String hi = d.get(head);
        // The head must itself have a translation in the map. If it has none, the whole message is
        // refused rather than returned partly in English.
        if (hi == null) return null;
        String tail = english.substring(head.length());
        // The tail must be the entire text of one to three digits followed by %. "Battery below
        // 15%" passes with tail "15%", but "Battery below 15 %" or "Battery below 1500%" returns
        // null.
        if (head.equals("Battery below ") && !tail.matches("\\d{1,3}%")) return null;
        // The tail must begin with one to four digits and a closing parenthesis; anything may
        // follow on the same line. "Retrying (3) in 5s" gives tail "3) in 5s" and passes. A tail
        // containing a line break fails, because "." does not match line terminators by default.
        if (head.equals("Retrying (") && !tail.matches("\\d{1,4}\\).*")) return null;
        // The whole tail is looked up as one key. For "Network error: timeout", a "timeout" entry
        // replaces the tail, and otherwise "timeout" is appended unchanged after the translated
        // head.
        String hiTail = d.get(tail);
        return hi + (hiTail != null ? hiTail : tail);
    }
}
