/*
 * Adds Hindi translations for the unmetered-update and Wi-Fi-only download settings into a map the
 * caller supplies, through putIfAbsent, so existing entries are kept.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Hindi texts for the settings about unmetered-network updates and Wi-Fi-only downloads.
 */
final class Hi450ZeroNet {
    private Hi450ZeroNet() {}

    static void fill(Map<String, String> sink) {
        // The key ends with "up to " and a trailing space, so the text is incomplete on its own
        // and must be looked up with exactly that space.
        sink.putIfAbsent("On: automatic updates run only on an unmetered network (normal Wi-Fi; a hotspot or metered Wi-Fi waits). Off: lists also update on mobile data, up to ",
                "चालू: अपने-आप अपडेट सिर्फ़ बिना डेटा-सीमा वाले नेटवर्क (आम Wi-Fi) पर होंगे; हॉटस्पॉट या डेटा-सीमा वाला Wi-Fi इंतज़ार करेगा। बंद: लिस्ट मोबाइल डेटा पर भी अपडेट होंगी, ज़्यादा से ज़्यादा ");

        // Wi-Fi-only row
        sink.putIfAbsent("New downloads wait for Wi-Fi. With the app closed, a hotspot or metered Wi-Fi won't start them.",
                "नए डाउनलोड Wi-Fi का इंतज़ार करेंगे। ऐप बंद हो तो हॉटस्पॉट या डेटा-सीमा वाला Wi-Fi इन्हें शुरू नहीं करेगा।");
    }
}
