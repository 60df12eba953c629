/*
 * Adds Hindi entries for the VPN server config messages to the shared English-to-Hindi map with
 * putIfAbsent, so a key another source already placed keeps its value, then hands the same map on
 * to Hi447.fill.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Hindi text for the VPN server config strings.
 */
final class Hi446 {
    private Hi446() {}

    static void fill(Map<String,String> h) {
        h.putIfAbsent(
                "This removes the server config from Rabex Browser. Your VPN provider account is not touched; you can add the server again.",
                "इससे सर्वर कॉन्फ़िग Rabex Browser से हट जाएगा। आपके VPN प्रोवाइडर के अकाउंट पर कोई असर नहीं होगा; आप सर्वर फिर से जोड़ सकते हैं।");
        h.putIfAbsent("Copy all the text from your WireGuard file. It stays on this phone.",
                "अपनी WireGuard फ़ाइल का पूरा टेक्स्ट कॉपी करके यहाँ चिपकाएँ। यह इसी फ़ोन में रहता है।");
        h.putIfAbsent("Add it to Rabex Browser",
                "इसे Rabex Browser में जोड़ें");
        // Runs after this file's own entries, so on a shared key these win.
        Hi447.fill(h);
    }
}
