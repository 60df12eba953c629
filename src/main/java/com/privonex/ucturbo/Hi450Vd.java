/*
 * Adds Hindi translations of the Video Downloader's strings to a shared map, keyed by English
 * text, with putIfAbsent, so values already set by other tables win. compose handles the one line
 * that carries a variable host. It looks up the "Download from %s" template in the same map and
 * puts the host taken from the English text into it. That lookup depends on fill having run on
 * that map, or on another table having supplied the template; otherwise compose gives null.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Hindi for the Video Downloader strings; compose handles the lines that end in a host. */
final class Hi450Vd {
    private Hi450Vd() {}

    static void fill(Map<String, String> m) {
        m.putIfAbsent("Downloads are blocked for this site", "इस साइट के लिए डाउनलोड बंद हैं");
        m.putIfAbsent("Preview working files", "प्रीव्यू की काम वाली फ़ाइलें");
        m.putIfAbsent("Enter a complete HTTP or HTTPS link", "पूरा HTTP या HTTPS लिंक डालें");
        m.putIfAbsent("Previous quality unavailable here; choose below", "पिछली क्वालिटी यहाँ उपलब्ध नहीं; नीचे से चुनें");
        m.putIfAbsent("Always allow", "हमेशा अनुमति दें");
        m.putIfAbsent("Replay preview", "प्रीव्यू फिर चलाएँ");
        m.putIfAbsent("Preview unavailable. Review source.", "प्रीव्यू उपलब्ध नहीं। सोर्स जाँचें।");
        m.putIfAbsent("Open a webpage with media first", "पहले मीडिया वाला वेबपेज खोलें");
        m.putIfAbsent("1 downloadable file found", "1 डाउनलोड होने वाली फ़ाइल मिली");
        m.putIfAbsent("Page changed. Reopen detected media.", "पेज बदल गया। मिला हुआ मीडिया फिर खोलें।");
        m.putIfAbsent("Selected source changed. Nothing queued.", "चुना गया सोर्स बदल गया। कुछ भी कतार में नहीं जोड़ा गया।");
        m.putIfAbsent("An analysis is already running", "एक जाँच पहले से चल रही है");
        m.putIfAbsent("Photo sources found", "फ़ोटो के सोर्स मिले");
        m.putIfAbsent("Source context changed. Nothing queued.", "सोर्स बदल गया। कुछ भी कतार में नहीं जोड़ा गया।");
        m.putIfAbsent("Back from Video Downloader", "वीडियो डाउनलोडर से वापस");
        m.putIfAbsent("Keep this preview?", "यह प्रीव्यू रखें?");
        m.putIfAbsent("Download from %s", "%s से डाउनलोड करें");
    }

    /** "Download from host" gives the Hindi template with the host kept; other text gives null. */
    static String compose(Map<String, String> d, String english) {
        String head = "Download from ";
        // The bare prefix with nothing after it counts as no host and gives null, as does any text
        // with another start.
        if (english == null || !english.startsWith(head) || english.length() == head.length()) return null;
        String t = d.get("Download from %s");
        // Everything after the prefix is kept as is. For "Download from X", X replaces %s in
        // whichever template the map holds.
        return t == null ? null : t.replace("%s", english.substring(head.length()));
    }
}
