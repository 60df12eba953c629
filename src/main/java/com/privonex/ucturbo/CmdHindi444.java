package com.privonex.ucturbo;

/**
 * Phrase canoniser: maps Hindi (Devanagari) and romanised Hindi phrasings onto the fixed English
 * phrase a command rule already handles.
 *
 * Canonicalisation works by phrase replacement, not by guessing Hindi grammar. A phrase is only
 * replaced where it starts the text or follows a space.
 */
final class CmdHindi444 {

    // Hindi (devanagari) / Roman -> English phrase a canonical rule handles.
    static final String[][] PHRASES = {
        // Watch a page or site.
        {"इस पेज पर नज\u093cर रखो", "watch this page"},
        {"इस पेज पर नजर रखो", "watch this page"},
        {"इस साइट पर नज\u093cर रखो", "watch this site"},
        {"इस साइट पर नजर रखो", "watch this site"},
        {"is page par nazar rakho", "watch this page"},
        {"is page pe nazar rakho", "watch this page"},
        {"page par nazar rakho", "watch this page"},

        // "is x safe".
        {"क्या यह साइट सुरक्षित है", "is this site safe"},
        {"यह साइट सुरक्षित है", "is this site safe"},
        {"क्या यह पेज सुरक्षित है", "is this page safe"},
        {"ye site safe hai", "is this site safe"},

        // Dark mode for the current site.
        {"इस साइट को डार्क करो", "dark mode on this website"},
        {"इस साइट पर डार्क मोड", "dark mode on this website"},
        {"is site ko dark karo", "dark mode on this website"},

        // Restore closed tabs.
        {"बंद किए टैब वापस लाओ", "restore tabs"},
        {"बंद टैब वापस लाओ", "restore tabs"},
        {"band tab wapas lao", "restore tabs"},

        // Video.
        {"आखिरी वीडियो चलाओ", "play my last video"},
        {"आख\u093cिरी वीडियो चलाओ", "play my last video"},
        {"वीडियो चलाओ", "play video"},
        {"video chalao", "play video"},

        // Saved items.
        {"डाउनलोड की गई पीडीएफ दिखाओ", "show downloaded pdfs"},
        {"डाउनलोड की हुई पीडीएफ दिखाओ", "show downloaded pdfs"},
        {"मेरे डाउनलोड", "downloads"},
        {"डाउनलोड दिखाओ", "downloads"},
        {"downloads dikhao", "downloads"},
        {"हिस्ट्री दिखाओ", "history"},
        {"इतिहास दिखाओ", "history"},
        {"history dikhao", "history"},
        {"बुकमार्क दिखाओ", "bookmarks"},
        {"bookmarks dikhao", "bookmarks"},
        {"इसे बुकमार्क करो", "bookmark this"},
        {"बुकमार्क करो", "bookmark this"},
        {"bookmark karo", "bookmark this"},

        // Tabs.
        {"नया टैब खोलो", "new tab"},
        {"नया टैब", "new tab"},
        {"naya tab kholo", "new tab"},
        {"यह टैब बंद करो", "close tab"},
        {"टैब बंद करो", "close tab"},
        {"tab band karo", "close tab"},

        // Translate.
        {"इसका अनुवाद करो", "translate this"},
        {"अनुवाद करो", "translate this"},
        {"translate karo", "translate this"},

        // Recall.
        {"कल क्या पढ\u093c रहा था", "what was i reading yesterday"},
        {"कल क्या पढ\u093c रही थी", "what was i reading yesterday"},

        // Web search and bare nouns.
        {"वेब पर खोजो", "search web"},
        {"web par khojo", "search web"},
        {"क्लिपबोर्ड", "clipboard"},
        {"पीडीएफ", "pdf"},
        {"नोट्स", "notes"},
        {"नोट:", "note:"},
        {"नोट ", "note "},
    };

    /**
     * Every example starts with an entry from PHRASES. Changing or removing a phrase can leave an
     * example that no longer canonises.
     */
    static final String EXAMPLES_HI =
        "उदाहरण: डाउनलोड की गई पीडीएफ दिखाओ, आखिरी वीडियो चलाओ, नया टैब, बुकमार्क करो, अनुवाद करो, "
        + "इस पेज पर नज\u093cर रखो, क्या यह साइट सुरक्षित है, बंद टैब वापस लाओ, नोट दूध लाना, वेब पर खोजो सोलर पैनल।\n"
        + "यह नियमों से शब्द मिलाता है। यह AI नहीं है और अंदाज\u093cा नहीं लगाता।";

    private CmdHindi444() {}

    /** Replaces, in one pass over PHRASES, each phrase found at a word start with its English form.
     *  Returns the trimmed original text when nothing was replaced. */
    static String en(String text) {
        // A null input yields an empty string, not null.
        if (text == null) return "";
        // The danda and '?' become spaces and whitespace runs collapse to one space, so the
        // single-spaced needles still match. Example: "क्या यह साइट सुरक्षित है?" becomes "क्या यह
        // साइट सुरक्षित है", then "is this site safe".
        String cur = text.trim().replace('।', ' ').replace('?', ' ').replaceAll("\\s+", " ").trim();
        // Devanagari has no case, so lower-casing only affects the romanised needles. Matching is
        // case-insensitive, but the replacement is spliced into the original-case text.
        String curLow = cur.toLowerCase(java.util.Locale.ROOT);
        // Longer phrases must come before shorter ones they contain, such as "इसे बुकमार्क करो"
        // before "बुकमार्क करो". Otherwise the shorter one replaces part of the phrase and leaves
        // a stray word.
        for (String[] p : PHRASES) {
            String needle = p[0].toLowerCase(java.util.Locale.ROOT);
            // Only the first occurrence of each phrase is examined. If it does not start a word,
            // the phrase is skipped.
            int at = curLow.indexOf(needle);
            // Only the start of a match is bounded; its end is not. That is why "नोट " and "नोट:"
            // carry their own trailing space or colon.
            if (at < 0 || (at != 0 && curLow.charAt(at - 1) != ' ')) continue;
            cur = (cur.substring(0, at) + p[1] + cur.substring(at + needle.length())).trim();
            // The lower-case copy is rebuilt after every replacement because positions shift when
            // the English form differs in length.
            curLow = cur.toLowerCase(java.util.Locale.ROOT);
        }
        // The result is the normalised text even when no phrase matched. This means collapsed
        // spaces, a removed '?' or a removed danda still show.
        return cur.equals(text.trim()) ? text.trim() : cur;
    }
}
