/*
 * Adds Hindi translations for restoring private files to the Gallery and for the restore self-test
 * into a map the caller supplies, with each entry keyed by the exact English text. Every entry
 * goes in through putIfAbsent, so a key the map already holds keeps its value, and calling fill
 * again after the first call changes nothing. Whatever fills the map first therefore wins for
 * shared keys. A caller that wants its own wording for one of these keys must add it before
 * calling fill.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Hindi texts for restoring Private Space files to the Gallery and for the restore self-test.
 */
final class Hi450Ps {
    private Hi450Ps() {}

    /**
     * Writes straight into the given map and returns nothing. The map must be non-null and
     * writable, because putIfAbsent is called on it for every entry.
     */
    static void fill(Map<String, String> sink) {
        // Lookups must match keys character for character, so the em dash here is part of the key,
        // as are the wording and punctuation of every other key.
        sink.putIfAbsent("Restore failed — step", "रीस्टोर नहीं हुआ — स्टेप");
        // Restore step names
        sink.putIfAbsent("checking the private file", "private file की जाँच");
        sink.putIfAbsent("making the new Gallery file", "Gallery में नई file बनाना");
        sink.putIfAbsent("writing into the Gallery", "गैलरी में लिखना");
        sink.putIfAbsent("unlocking the private file", "प्राइवेट फ़ाइल को अनलॉक करना");
        // The restore step names use -ing forms, such as "re-reading what was written". The
        // self-test step names further down use base verbs, such as "re-read what was written".
        // The two sets are separate keys even where their Hindi text is the same.
        sink.putIfAbsent("checking the private copy", "private copy की जाँच");
        sink.putIfAbsent("re-reading what was written", "लिखा हुआ दोबारा पढ़ना");
        sink.putIfAbsent("reading the new Gallery copy", "गैलरी की नई कॉपी पढ़ना");
        sink.putIfAbsent("showing it in the Gallery", "गैलरी में दिखाना");
        sink.putIfAbsent("removing the private copy", "प्राइवेट कॉपी हटाना");
        sink.putIfAbsent("the original is still in the Gallery", "ओरिजिनल अभी गैलरी में है");
        sink.putIfAbsent("storage permission", "स्टोरेज की अनुमति");
        sink.putIfAbsent("nothing; restore was not started", "कुछ नहीं; रीस्टोर शुरू नहीं हुआ");
        // The key contains the single-character separator › rather than ASCII text. The Hindi
        // keeps the same separator between its quoted button names.
        sink.putIfAbsent("To restore a skipped file anyway, open it and tap Restore › Restore anyway.",
                "छोड़ी गई फ़ाइल फिर भी वापस चाहिए तो उसे खोलें और \"वापस लाएँ\" › \"फिर भी वापस लाएँ\" दबाएँ।");

        // Buttons
        sink.putIfAbsent("Restore anyway", "फिर भी वापस लाएँ");
        sink.putIfAbsent("Restore to Gallery", "गैलरी में वापस लाएँ");
        sink.putIfAbsent("Open in Gallery", "गैलरी में खोलें");
        sink.putIfAbsent("Copy details", "जानकारी कॉपी करें");
        sink.putIfAbsent("Details copied", "जानकारी कॉपी हो गई");

        sink.putIfAbsent("Already in your Gallery", "पहले से आपकी गैलरी में है");
        sink.putIfAbsent("Remove from Private Space", "प्राइवेट स्पेस से हटाएँ");
        sink.putIfAbsent("Removed from Private Space", "प्राइवेट स्पेस से हटा दिया");

        sink.putIfAbsent("Not removed", "नहीं हटाया");
        sink.putIfAbsent("The file stays in your Gallery.", "फ़ाइल आपकी गैलरी में रहेगी।");
        sink.putIfAbsent("The private copy could not be removed.", "प्राइवेट कॉपी हटाई नहीं जा सकी।");

        sink.putIfAbsent("The original of this file is still in your Gallery, so Restore stopped to avoid a second copy.",
                "इस फ़ाइल का ओरिजिनल अभी आपकी गैलरी में है, इसलिए दूसरी कॉपी न बने — रीस्टोर रुक गया।");
        sink.putIfAbsent("Restore anyway makes a second copy in your Gallery. Your private copy is removed only after the new copy is checked.",
                "फिर भी वापस लाने पर गैलरी में दूसरी कॉपी बनेगी। प्राइवेट कॉपी तभी हटेगी जब नई कॉपी जाँच ली जाए।");
        sink.putIfAbsent("Remove from Private Space keeps the Gallery copy and deletes only the private one.",
                "प्राइवेट स्पेस से हटाने पर गैलरी वाली कॉपी रहेगी, सिर्फ़ प्राइवेट कॉपी हटेगी।");

        sink.putIfAbsent("Allow storage access, then tap Restore again.", "स्टोरेज की अनुमति दें, फिर \"वापस लाएँ\" दोबारा दबाएँ।");
        sink.putIfAbsent("No app could open it. Look in your Gallery app.", "कोई ऐप इसे खोल नहीं पाया। अपने गैलरी ऐप में देखें।");
        sink.putIfAbsent("The file is saved, but the Gallery has not listed it yet. Your private copy was kept.",
                "फ़ाइल सेव हो गई, पर गैलरी ने अभी इसे नहीं दिखाया। आपकी प्राइवेट कॉपी रखी गई है।");

        // Restore self-test
        sink.putIfAbsent("More", "और");
        sink.putIfAbsent("Restore self-test", "रीस्टोर जाँच (सेल्फ़-टेस्ट)");
        // The ten-second figure is fixed inside both the key and the value. Nothing in this method
        // computes it, so changing that wording means editing both strings together.
        sink.putIfAbsent("Testing Restore on this phone… (about 10 seconds)",
                "इस फ़ोन पर रीस्टोर जाँच रहे हैं… (लगभग 10 सेकंड)");
        // The emoji appear only in the Hindi values, so these values differ from their English
        // keys by more than translation.
        sink.putIfAbsent("Restore self-test: PASS", "रीस्टोर जाँच: पास ✅");
        sink.putIfAbsent("Restore self-test: FAIL", "रीस्टोर जाँच: फ़ेल ❌");
        sink.putIfAbsent("Your own private files were not touched.", "आपकी अपनी प्राइवेट फ़ाइलों को छुआ नहीं गया।");
        sink.putIfAbsent("lock with the Private Space key", "प्राइवेट स्पेस की चाबी से लॉक करना");
        sink.putIfAbsent("make the new Gallery file", "गैलरी में नई फ़ाइल बनाना");
        sink.putIfAbsent("unlock and write into the Gallery", "अनलॉक करके गैलरी में लिखना");
        sink.putIfAbsent("re-read what was written", "लिखा हुआ दोबारा पढ़ना");
        sink.putIfAbsent("read the Gallery copy", "गैलरी की कॉपी पढ़ना");
        sink.putIfAbsent("show it in the Gallery", "गैलरी में दिखाना");
        sink.putIfAbsent("Stopped at", "यहाँ रुका");
        sink.putIfAbsent("make the folder", "फ़ोल्डर बनाना");
    }

    static String compose(Map<String, String> table, String key) {
        return null;
    }
}
