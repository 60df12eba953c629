/*
 * Adds Hindi translations of short English action labels to a lookup map keyed by the English
 * text. Other tables fill the same map.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Hindi for the short action labels shared by dialogs, sheets and rows. */
final class Hi445j {
    private Hi445j() {}

    /** putIfAbsent, so a label another table already set keeps its value. */
    static void fill(Map<String, String> map) {
        // Each row is an English key followed by its Hindi text. Two keys may share one
        // translation.
        String[][] rows = {
                {"Close", "बंद करें"}, {"Save", "सेव करें"}, {"Delete", "डिलीट करें"},
                {"Clear", "साफ़ करें"}, {"Done", "हो गया"}, {"Copy", "कॉपी करें"},
                {"Copy all", "सब कॉपी करें"}, {"Open", "खोलें"}, {"Rename", "नाम बदलें"},
                {"Remove", "हटाएँ"}, {"Add", "जोड़ें"}, {"Apply", "लागू करें"},
                {"Reset", "रीसेट करें"}, {"Next", "आगे"}, {"Enable", "चालू करें"},
                {"Disable", "बंद करें"}, {"Undo", "वापस लें"}, {"Go", "जाएँ"},
                {"Keep", "रखें"}, {"Discard", "छोड़ें"}, {"Check", "जाँचें"},
                {"Update now", "अभी अपडेट करें"}, {"Unlock", "अनलॉक करें"}, {"Rotate", "घुमाएँ"},
                {"Keep editing", "एडिट जारी रखें"}, {"Keep paused", "रुका रहने दें"},
                {"Attention", "ध्यान दें"}, {"More options", "और विकल्प"}, {"Go to page", "पेज पर जाएँ"},
        };
        // Rows are applied in order. A key that is already present, from an earlier row or another
        // table, keeps its value.
        for (String[] row : rows) map.putIfAbsent(row[0], row[1]);
    }
}
