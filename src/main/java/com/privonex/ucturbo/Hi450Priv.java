/*
 * Supplies a fixed table of English-to-Hindi string pairs and merges it into a map the caller
 * passes in. Entries already in the map are never overwritten, so whichever table fills a key
 * first wins. The class holds no state of its own. Calling fill again on the same map changes
 * nothing after the first call.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Hindi translations for private-mode, permission and privacy texts. */
final class Hi450Priv {

    /**
     * The private constructor stops instances from being made, since every member is static.
     */
    private Hi450Priv() { }

    /**
     * Inserts Hindi translations for 26 keys into {@code map},
     * each only when the key is not already present.
     */
    static void fill(Map<String, String> map) {
// Keys are exact English source strings, including punctuation and case, so a lookup misses if the
// text differs by one character; for example "Allow" and "allow" would be separate keys. A null
// map throws NullPointerException on this first call, before anything is inserted.
map.putIfAbsent("This page stopped working. Close split view and open it again.",
        "यह पेज बंद हो गया. स्प्लिट व्यू बंद करके फिर से खोलें.");
map.putIfAbsent("The YouTube player stopped. Open it again.",
        "यूट्यूब प्लेयर रुक गया. इसे फिर से खोलें.");
map.putIfAbsent("Could not share this text", "यह टेक्स्ट शेयर नहीं हो सका");
map.putIfAbsent("and", "और");
map.putIfAbsent("Camera", "कैमरा");
map.putIfAbsent("Microphone", "माइक्रोफ़ोन");
map.putIfAbsent("Location", "लोकेशन");
// The leading space is part of the key, so a lookup must include it; the value keeps a matching
// leading space.
map.putIfAbsent(" wants to play protected video", " सुरक्षित वीडियो चलाना चाहती है");
map.putIfAbsent("This site uses protected media (DRM) to play videos. Allow it to identify this device for playback?",
        "यह साइट वीडियो चलाने के लिए सुरक्षित मीडिया इस्तेमाल करती है. प्लेबैक के लिए इसे इस डिवाइस की पहचान करने दें?");
map.putIfAbsent("Notifications are off for Rabex Browser",
        "Rabex Browser के नोटिफ़िकेशन बंद हैं");
map.putIfAbsent("Android is blocking Rabex Browser notifications, so sites you allow can't show any. Turn them on in Android settings.",
        "एंड्रॉयड, Rabex Browser के नोटिफ़िकेशन रोक रहा है, इसलिए जिन साइटों को आप अनुमति देते हैं वे कोई नोटिफ़िकेशन नहीं दिखा पाएँगी. इन्हें एंड्रॉयड सेटिंग्स में चालू करें.");
map.putIfAbsent("Open settings", "सेटिंग्स खोलें");
map.putIfAbsent("Not now", "अभी नहीं");
map.putIfAbsent("Android removed the Private Mode key",
        "एंड्रॉयड ने प्राइवेट मोड की चाबी हटा दी");
map.putIfAbsent("A fingerprint was added or removed on this phone, so Android deleted the key that opened your saved Private tabs. They cannot be opened any more. Reset Private Mode to start fresh with a new key? Normal tabs and Private Space files are not touched.",
        "इस फ़ोन में फ़िंगरप्रिंट जोड़ा या हटाया गया, इसलिए एंड्रॉयड ने वह चाबी मिटा दी जिससे आपके सेव प्राइवेट टैब खुलते थे. वे अब नहीं खुल सकते. नई चाबी के साथ नए सिरे से शुरू करने के लिए प्राइवेट मोड रीसेट करें? सामान्य टैब और प्राइवेट स्पेस की फ़ाइलें नहीं छुई जाएँगी.");
// Some keys here are single words, such as "Cancel" or "On", which any other caller filling the
// same map may already have set; putIfAbsent leaves those earlier values in place.
map.putIfAbsent("Reset Private Mode", "प्राइवेट मोड रीसेट करें");
map.putIfAbsent("Cancel", "रद्द करें");
map.putIfAbsent("Private Mode reset. Unlock it again to start fresh.",
        "प्राइवेट मोड रीसेट हो गया. नए सिरे से शुरू करने के लिए इसे फिर से अनलॉक करें.");
map.putIfAbsent("Use your fingerprint", "अपना फ़िंगरप्रिंट इस्तेमाल करें");
map.putIfAbsent("Private Space", "प्राइवेट स्पेस");
map.putIfAbsent("Ask", "पूछें");
map.putIfAbsent("Block", "ब्लॉक करें");
map.putIfAbsent("Allow", "अनुमति दें");
map.putIfAbsent("On", "चालू");
map.putIfAbsent("Off", "बंद");
// The escaped double quotes are part of the key, and the Hindi value wraps its translated phrase
// in quotes the same way.
map.putIfAbsent("\"Clear data on exit\" is on, so Rabex Browser will close and clear your browsing history, recently closed tabs, cookies, site data, cache, saved form entries and saved site sign-ins. Bookmarks, downloads, open tabs and Private Space are kept.",
        "\"बंद करते समय डेटा साफ़ करें\" चालू है, इसलिए Rabex Browser बंद होकर आपकी ब्राउज़िंग हिस्ट्री, हाल में बंद किए टैब, कुकीज़, साइट डेटा, कैश, सेव फ़ॉर्म एंट्री और सेव साइट साइन-इन मिटा देगा. बुकमार्क, डाउनलोड, खुले टैब और प्राइवेट स्पेस बने रहेंगे.");
    }

    /** No runtime text composition here; always returns null. */
    static String compose(Map<String, String> map, String source) {
        // Neither parameter is read, so the result does not depend on the map's contents or on the
        // source text.
        return null;
    }
}
