/*
 * Translates status messages that have no exact map entry by matching their shape. compose first
 * tries two whole-message patterns, then takes the first HEADS entry whose English head starts the
 * message, looks up that head's Hindi in the map, checks the remaining tail against the pattern at
 * the same index in SHAPES, and rebuilds the text in a way chosen per head. fill seeds the map
 * with several of the heads and words compose looks up, so compose yields Hindi only once those
 * keys are present. Neither method stores the caller's map.
 */
package com.privonex.ucturbo;

/**
 * Templates for dynamic status texts.
 *
 * A message that has no exact translation is split into a known English head
 * and a variable tail. The head is translated from the map; the tail must
 * match the head's pattern before it is mapped or passed through.
 */
final class Hi449 {
    private Hi449() {}

    /** English head and the regex its tail must match. */
    private static final String[][] HEADS = {
        {"Audio boost: ",                "(off|on|\\+\\d{1,2} dB)"},
        {"Seek step: ",                  "(\\d{1,3}) s"},
        {"Play audio in background: ",   "(on|off)"},
        {"Playback queue (",             "(\\d{1,5})\\)"},
        {"Up Next (",                    "(\\d{1,5})\\) \u00B7 Queue (\\d{1,5})"},
        {"Sleep ",                       "(\\d{1,2}:\\d{2}(?::\\d{2})?)"},
        {"Retrying (",                   "(\\d{1,3})\\): (.{0,200})"},
        {"Priority: ",                   "(Low|Normal|High|Highest)"},
        {"Speed limit: ",                "(none|\\d{1,6} KB/s)"},
        {"Downloading ",                 "([\\d.,]+ ?[KMGT]?B)(?: of ([\\d.,]+ ?[KMGT]?B))?"},
        {"Saving to ",                   "(.{1,80})"},
        {"Bookmark: ",                   "(.{1,300})"},
        {"History: ",                    "(.{1,300})"},
        {"Suggestion: ",                 "(.{1,300})"},
        {"Wi-Fi only: ",                 "(On|Off)( \\(tap to toggle\\))?"},
    };
    /**
     * Built from column 1 of HEADS at the same index, so HEADS and SHAPES must stay parallel;
     * DOTALL lets '.' in the free-text tails match line breaks too.
     */
    private static final java.util.regex.Pattern[] SHAPES;
    static {
        SHAPES = new java.util.regex.Pattern[HEADS.length];
        for (int i = 0; i < HEADS.length; i++) {
            SHAPES[i] = java.util.regex.Pattern.compile(HEADS[i][1], java.util.regex.Pattern.DOTALL);
        }
    }

    /** Whole-message templates (fully dynamic endings). */
    private static final java.util.regex.Pattern SEARCH =
            java.util.regex.Pattern.compile("Search \"(.{1,300})\"", java.util.regex.Pattern.DOTALL);
    /**
     * Matches "Bookmark · x" or "History · x"; group 1 is looked up as its own key, and group 2 is
     * kept as given.
     */
    private static final java.util.regex.Pattern SUB =
            java.util.regex.Pattern.compile("(Bookmark|History) \u00B7 (.{1,200})", java.util.regex.Pattern.DOTALL);

    /**
     * Composes a Hindi status text for a message the exact registry missed,
     * or null to leave it English.
     */
    static String compose(java.util.Map<String,String> h, String en) {
        // Rejects a null map, null text, and text under 6 or over 400 characters; 6 is the length
        // of the shortest head, "Sleep ".
        if (en == null || en.length() < 6 || en.length() > 400 || h == null) return null;
        // Only messages starting with a letter that one of the templates starts with are considered.
        char lead = en.charAt(0);
        // Fast reject: these letters are the first letters of every head and of both whole-message
        // patterns, so a new head starting with another letter is never reached unless its letter
        // is added here.
        if (lead != 'A' && lead != 'P' && lead != 'S' && lead != 'U'
                && lead != 'R' && lead != 'D' && lead != 'B' && lead != 'H' && lead != 'W') return null;

        // Whole-message templates first: "Search "q"" and prefixed sub-lines.
        java.util.regex.Matcher m = SEARCH.matcher(en);
        // Example: 'Search "cats"' with a 'Search "%s"' entry returns that template with every %s
        // replaced by cats; without the entry the result is null.
        if (m.matches()) {
            String t = h.get("Search \"%s\"");
            return t != null ? t.replace("%s", m.group(1)) : null;
        }
        m = SUB.matcher(en);
        if (m.matches()) {
            // Looks up the bare word "Bookmark" or "History", which is a different key from the
            // "Bookmark: " and "History: " heads.
            String prefix = h.get(m.group(1));
            return prefix != null ? prefix + " \u00B7 " + m.group(2) : null;
        }

        // Heads are tried in array order and the first prefix match decides: a missing head
        // translation or a tail mismatch returns null and later heads are not tried.
        for (int i = 0; i < HEADS.length; i++) {
            String head = HEADS[i][0];
            if (!en.startsWith(head)) continue;
            String hiHead = h.get(head);
            if (hiHead == null) return null; // head has no translation
            String tail = en.substring(head.length());
            java.util.regex.Matcher t = SHAPES[i].matcher(tail);
            // The whole tail must match: "Seek step: 10 s" gives tail "10 s" and group 1 "10",
            // while "Seek step: 10s" returns null.
            if (!t.matches()) return null;

            switch (head) {
                case "Seek step: ":
                    // Drops the English " s" unit and appends a fixed Hindi unit word after the
                    // number.
                    return hiHead + t.group(1) + " \u0938\u0947\u0915\u0902\u0921";
                case "Playback queue (":
                    // The closing parenthesis is part of the tail pattern and is consumed by the
                    // match, so it is added back here.
                    return hiHead + t.group(1) + ")";
                case "Up Next (": {
                    // The second count's label comes from a "Queue" key, with a built-in Hindi
                    // fallback; "Up Next (3) · Queue (12)" becomes head + "3) · " + label + " 12",
                    // without parentheses around 12.
                    String queue = h.get("Queue");
                    return hiHead + t.group(1) + ") \u00B7 "
                            + (queue != null ? queue : "\u0915\u0924\u093E\u0930") + " " + t.group(2);
                }
                case "Retrying (": {
                    // The cause after ": " (0 to 200 characters) is looked up as one whole key and
                    // left in English when absent.
                    String cause = h.get(t.group(2));
                    return hiHead + t.group(1) + "): "
                            + (cause != null ? cause : t.group(2));
                }
                case "Downloading ": {
                    // Only the " of " is word-mapped; sizes pass through as they are.
                    String of = h.get(" of ");
                    // "Downloading 1.2 MB of 5 MB" becomes head + "1.2 MB" + the mapped " of " (or
                    // " / ") + "5 MB"; without the " of" part only the first size follows the
                    // head.
                    return hiHead + t.group(1)
                            + (t.group(2) != null ? (of != null ? of : " / ") + t.group(2) : "");
                }
                // A "Saving to " tail may be 1 to 80 characters and the other three 1 to 300; a
                // longer tail fails the match, and compose returns null.
                case "Saving to ":
                case "Bookmark: ":
                case "History: ":
                case "Suggestion: ":
                    // The tail is replaced only when it has its own translation.
                    String mapped = h.get(t.group(1));
                    return hiHead + (mapped != null ? mapped : t.group(1));
                case "Wi-Fi only: ": {
                    // On/Off go through word and stay English without an entry; the optional "
                    // (tap to toggle)" suffix uses its own key when present and is otherwise
                    // copied from group 2 as is.
                    String state = word(h, t.group(1));
                    String toggle = t.group(2) != null ? h.get(" (tap to toggle)") : null;
                    return hiHead + state + (toggle != null ? toggle : (t.group(2) != null ? t.group(2) : ""));
                }
                default:
                    // Covers Audio boost, Play audio in background, Sleep, Priority and Speed
                    // limit: group 1 is looked up as one word, so "Speed limit: none" uses the
                    // "none" entry while "Speed limit: 500 KB/s" keeps "500 KB/s".
                    return hiHead + word(h, t.group(1));
            }
        }
        // Reached only when no head starts the message.
        return null;
    }

    /**
     * Looks up w as one whole key; used where the tail is a single state or value.
     */
    private static String word(java.util.Map<String,String> h, String w) {
        String m = h.get(w);
        return m != null ? m : w; // no translation -> the English word stays
    }

    /** Hindi text for the composer-owned phrases. */
    static void fill(java.util.Map<String,String> h) {
        // Besides ordinary strings, the keys here include the exact heads and words compose looks
        // up, so their spacing, trailing ": " or "(", and leading " " must match HEADS and the
        // tail pieces character for character.
        h.putIfAbsent("Tap an engine to make it default, edit or remove it. A shortcut lets you type e.g. \"!ddg privacy\" or \"ddg: privacy\" in the address bar to search with that engine once.",
                "\u0915\u093F\u0938\u0940 \u0907\u0902\u091C\u0928 \u0915\u094B \u0921\u093F\u092B\u093C\u0949\u0932\u094D\u091F \u092C\u0928\u093E\u0928\u0947, \u092C\u0926\u0932\u0928\u0947 \u092F\u093E \u0939\u091F\u093E\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F \u0909\u0938 \u092A\u0930 \u091F\u0948\u092A \u0915\u0930\u0947\u0902\u0964 \u0936\u0949\u0930\u094D\u091F\u0915\u091F \u0938\u0947 \u0906\u092A \u090F\u0921\u094D\u0930\u0947\u0938 \u092C\u093E\u0930 \u092E\u0947\u0902 \u091C\u0948\u0938\u0947 \"!ddg privacy\" \u092F\u093E \"ddg: privacy\" \u0932\u093F\u0916\u0915\u0930 \u090F\u0915 \u092C\u093E\u0930 \u0909\u0938 \u0907\u0902\u091C\u0928 \u0938\u0947 \u0916\u094B\u091C \u0938\u0915\u0924\u0947 \u0939\u0948\u0902\u0964");
        h.putIfAbsent("Drag %s to reorder",
                "%s \u0915\u093E \u0915\u094D\u0930\u092E \u092C\u0926\u0932\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F \u0916\u0940\u0902\u091A\u0947\u0902");
        h.putIfAbsent("More options for %s",
                "%s \u0915\u0947 \u0914\u0930 \u0935\u093F\u0915\u0932\u094D\u092A");
        h.putIfAbsent("Grid size, %s per row. Tap to change",
                "\u0917\u094D\u0930\u093F\u0921 \u0915\u093E \u0906\u0915\u093E\u0930, \u0939\u0930 \u0932\u093E\u0907\u0928 \u092E\u0947\u0902 %s\u0964 \u092C\u0926\u0932\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F \u091F\u0948\u092A \u0915\u0930\u0947\u0902");
        h.putIfAbsent("Edit \u201C%s\u201D in the address bar",
                "\u201C%s\u201D \u0915\u094B \u090F\u0921\u094D\u0930\u0947\u0938 \u092C\u093E\u0930 \u092E\u0947\u0902 \u092C\u0926\u0932\u0947\u0902");
        // These values end with ": " because compose appends the tail directly after them.
        h.putIfAbsent("Bookmark: ", "\u092C\u0941\u0915\u092E\u093E\u0930\u094D\u0915: ");
        h.putIfAbsent("History: ", "\u0939\u093F\u0938\u094D\u091F\u094D\u0930\u0940: ");
        h.putIfAbsent("Suggestion: ", "\u0938\u0941\u091D\u093E\u0935: ");
        // compose replaces %s in the value with the query captured by SEARCH.
        h.putIfAbsent("Search \"%s\"", "\"%s\" \u0916\u094B\u091C\u0947\u0902");
        h.putIfAbsent("Say a command, e.g. \"open youtube\", \"search cricket score\", \"new tab\"",
                "\u0915\u094B\u0908 \u0915\u092E\u093E\u0902\u0921 \u092C\u094B\u0932\u0947\u0902, \u091C\u0948\u0938\u0947 \"open youtube\", \"search cricket score\", \"new tab\"");
        // Notification channels:
        h.putIfAbsent("Downloads in progress",
                "\u091A\u0932 \u0930\u0939\u0947 \u0921\u093E\u0909\u0928\u0932\u094B\u0921");
        h.putIfAbsent("Download finished",
                "\u0921\u093E\u0909\u0928\u0932\u094B\u0921 \u092A\u0942\u0930\u093E \u0939\u0941\u0906");
        h.putIfAbsent("Download failed",
                "\u0921\u093E\u0909\u0928\u0932\u094B\u0921 \u0928\u0939\u0940\u0902 \u0939\u0941\u0906");
        h.putIfAbsent("VPN status", "VPN \u0915\u0940 \u0938\u094D\u0925\u093F\u0924\u093F");
        // Loose words and template heads:
        h.putIfAbsent(" video", " \u0935\u0940\u0921\u093F\u092F\u094B");
        h.putIfAbsent(" track", " \u091F\u094D\u0930\u0948\u0915");
        // " track" and " tracks" store the same value.
        h.putIfAbsent(" tracks", " \u091F\u094D\u0930\u0948\u0915");
        // "none" is the value word the Speed limit branch looks up.
        h.putIfAbsent("none", "\u0915\u094B\u0908 \u0928\u0939\u0940\u0902");
        h.putIfAbsent("Enter a web address", "\u0935\u0947\u092C \u092A\u0924\u093E \u0932\u093F\u0916\u0947\u0902");
        h.putIfAbsent("Wi-Fi only: ", "\u0938\u093F\u0930\u094D\u092B\u093C Wi-Fi: ");
        // Head values keep their trailing "(" or space because compose appends the tail right
        // after them.
        h.putIfAbsent("Retrying (", "\u0926\u094B\u092C\u093E\u0930\u093E \u0915\u094B\u0936\u093F\u0936 (");
        h.putIfAbsent("Downloading ", "\u0921\u093E\u0909\u0928\u0932\u094B\u0921 \u0939\u094B \u0930\u0939\u093E \u0939\u0948 ");
        h.putIfAbsent("Saving to ", "\u092F\u0939\u093E\u0901 \u0938\u0947\u0935 \u0939\u094B \u0930\u0939\u093E: ");
    }
}
