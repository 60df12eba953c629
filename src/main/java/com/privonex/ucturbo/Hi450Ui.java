/*
 * Adds Hindi translations of general screen text to a shared map with putIfAbsent. compose turns
 * an English count line into Hindi through the "%s selected" template, which fill adds.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Hindi for general screen text; compose handles "N selected" counts. */
final class Hi450Ui {
    private Hi450Ui() {}

    static void fill(Map<String, String> d) {
        d.putIfAbsent("Open a web page first", "पहले कोई वेब पेज खोलें");
        d.putIfAbsent("File not found or no app can open it", "फ़ाइल नहीं मिली या इसे खोलने वाला कोई ऐप नहीं");
        d.putIfAbsent("Link copied", "लिंक कॉपी हो गया");
        d.putIfAbsent("Share failed", "शेयर नहीं हो सका");
        d.putIfAbsent("Downloads", "डाउनलोड");
        d.putIfAbsent("Bookmarks", "बुकमार्क");
        d.putIfAbsent("Password", "पासवर्ड");
        d.putIfAbsent("Feature menu", "फ़ीचर मेन्यू");
        d.putIfAbsent("Healthy", "ठीक है");
        d.putIfAbsent("not recorded", "दर्ज नहीं");
        d.putIfAbsent("Duration", "अवधि");
        d.putIfAbsent("Photo", "फ़ोटो");
        d.putIfAbsent("%s selected", "%s चुने गए");
    }

    /** "3 selected" keeps its number in the Hindi template; other text gives null. */
    static String compose(Map<String, String> table, String english) {
        // Only one to six digits followed by " selected" match. For example, "3 selected" matches,
        // while "1234567 selected" and "3 items selected" give null.
        if (english == null || !english.matches("[0-9]{1,6} selected")) return null;
        String t = table.get("%s selected");
        // The text before the first space is the digit run, so "3 selected" yields the template
        // with "3" in place of %s. A map without the template gives null.
        return t == null ? null : t.replace("%s", english.substring(0, english.indexOf(' ')));
    }
}
