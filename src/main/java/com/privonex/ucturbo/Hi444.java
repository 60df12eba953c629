/*
 * Builds a lookup table from exact English interface text to Hindi text by adding entries to a map
 * the caller supplies. Three other fill methods run first on the same map, and then this class
 * adds its own pairs with putIfAbsent. Because nothing here overwrites, any key already present
 * keeps its value, whether it came from the caller or from those earlier calls. Running fill again
 * on the same map leaves these entries unchanged.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * The class is package-private and final, so only code in this package can reach fill.
 */
final class Hi444 {
    /**
     * The private constructor stops anyone from creating an instance, so the class is used only
     * through its static fill method.
     */
    private Hi444() {}

    /**
     * The caller must pass a map that accepts new entries, because this method changes it in place
     * and returns nothing.
     */
    static void fill(Map<String, String> map) {
        // These three calls must come before the putIfAbsent lines. Whatever they add for a shared
        // key wins, because each later putIfAbsent skips a key that is already present.
        Hi446.fill(map);
        Hi445r2.fill(map);
        Hi445j.fill(map);
        // A lookup matches only when the English text is identical, including punctuation and
        // letter case.
        map.putIfAbsent("You have the latest version. Check again later.", "आपके पास नया वर्ज़न है। बाद में फिर जाँचें।");
        // The key ends with a space, and so does its Hindi value. This lets more text be joined on
        // after it, and a lookup without that trailing space finds nothing.
        map.putIfAbsent("Saved update ", "सेव किया अपडेट ");
        map.putIfAbsent("Rabex Browser checks rabex.in for a new version while open.", "Lumo Web खुला होने पर lumoweb.example पर नया वर्ज़न देखता है।");
        // This single key holds several sentences, so the whole paragraph must match exactly for
        // the translation to be found.
        map.putIfAbsent("You can turn update checks off in Settings > General. On Wi-Fi a new version downloads by itself; on mobile data only if you allow it. Size, SHA-256 and Rabex Browser's signing key are checked before Android asks you to install. Nothing installs by itself.", "अपडेट की जाँच सेटिंग्स > सामान्य में बंद कर सकते हैं। Wi-Fi पर नया वर्ज़न अपने आप डाउनलोड होता है; मोबाइल डेटा पर सिर्फ़ आपकी अनुमति से। एंड्रॉयड के इंस्टॉल पूछने से पहले साइज़, SHA-256 और Lumo Web की साइनिंग की जाँच होती है। अपने आप कुछ इंस्टॉल नहीं होता।");
        map.putIfAbsent("No newer version yet.", "अभी कोई नया वर्ज़न नहीं है।");
        map.putIfAbsent("Verified update ", "जाँचा हुआ अपडेट ");
        map.putIfAbsent("Updates are off in this build", "इस बिल्ड में अपडेट बंद हैं");
        map.putIfAbsent("Could not read the update information", "अपडेट की जानकारी पढ़ी नहीं जा सकी");
        map.putIfAbsent("This is not a Rabex Browser update file", "यह Lumo Web की अपडेट फ़ाइल नहीं है");
        map.putIfAbsent("This update is for the other Rabex Browser edition", "यह अपडेट Lumo Web के दूसरे वर्ज़न (VPN या बिना VPN) के लिए है");
        map.putIfAbsent("Owner update channel is not configured. Updates are blocked.", "ओनर अपडेट चैनल सेट नहीं है। अपडेट ब्लॉक हैं।");
        map.putIfAbsent("No feedback address is set in this version. Nothing is sent.", "इस वर्ज़न में फ़ीडबैक पता सेट नहीं है। कुछ नहीं भेजा गया।");
        map.putIfAbsent("Tell us what went wrong. You see the email before it goes.", "क्या गड़बड़ हुई, लिखें। भेजने से पहले आप ईमेल देखेंगे।");
        map.putIfAbsent("Tell us what went wrong or what you want improved. Say what you were doing and what you expected. The report is sent as an email from your own email app, so you see it before it goes.", "बताइए क्या गड़बड़ हुई या क्या बेहतर चाहिए। आप क्या कर रहे थे और क्या होना चाहिए था, लिखें। रिपोर्ट आपके अपने ईमेल ऐप से जाती है, इसलिए भेजने से पहले आप उसे देखते हैं।");
        map.putIfAbsent("Full settings backup is not available in this version", "इस वर्ज़न में पूरा सेटिंग बैकअप उपलब्ध नहीं है");
        map.putIfAbsent("Source: Labs/Tools20. Labs gates disabled. Referral/account/counter server work stays Coming Soon until approved and verified.", "सोर्स: लैब्स/टूल्स20. लैब्स गेट बंद हैं। रेफ़रल/अकाउंट/काउंटर सर्वर का काम मंज़ूरी और पुष्टि होने तक 'जल्द आ रहा है' रहेगा।");
        map.putIfAbsent("Off by default. Shake the phone 4 times to open the report form; you see the email before it goes.", "पहले से बंद। फ़ोन 4 बार हिलाएँ तो रिपोर्ट फ़ॉर्म खुलेगा; भेजने से पहले आप ईमेल देखेंगे।");
        map.putIfAbsent("File check code (optional)", "फ़ाइल जाँच कोड (वैकल्पिक)");
        map.putIfAbsent("SHA-256 code from the website, or empty to remove the check", "वेबसाइट का SHA-256 कोड, या जाँच हटाने के लिए खाली छोड़ें");
        // The 64 characters named here match the length of a SHA-256 digest written in
        // hexadecimal, which is 32 bytes at two characters each.
        map.putIfAbsent("The file check code must be 64 letters and numbers (SHA-256). No download queued.", "फ़ाइल जाँच कोड 64 अक्षर और अंक (SHA-256) का होना चाहिए। कोई डाउनलोड शुरू नहीं हुआ।");
        map.putIfAbsent("File check code from the website (optional)", "वेबसाइट से फ़ाइल जाँच कोड (वैकल्पिक)");
        map.putIfAbsent("5G badge on downloads (optional)", "डाउनलोड पर 5G बैज (वैकल्पिक)");
        map.putIfAbsent("Paste server text", "सर्वर टेक्स्ट चिपकाएँ");
        map.putIfAbsent("Copy all the text from your WireGuard file. It stays on this phone.", "अपनी WireGuard फ़ाइल का पूरा टेक्स्ट कॉपी करके यहाँ चिपकाएँ। यह इसी फ़ोन में रहता है।");
        map.putIfAbsent("This is not a VPN server file", "यह VPN सर्वर फ़ाइल नहीं है");
        map.putIfAbsent("Text from image (offline)", "फ़ोटो से टेक्स्ट (बिना इंटरनेट)");
        map.putIfAbsent("Choose one way", "एक तरीका चुनें");
        map.putIfAbsent("File check code", "फ़ाइल जाँच कोड");
        // The key starts with a space, so text such as a number can go in front of it. The Hindi
        // value keeps the same leading space for that reason.
        map.putIfAbsent(" photos: these settings apply to all. Each photo gets its own file name.", " फ़ोटो: ये सेटिंग्स सब पर लागू होंगी। हर फ़ोटो का अपना नाम होगा।");
        map.putIfAbsent("Swipe down to close", "बंद करने के लिए नीचे खींचें");
        map.putIfAbsent("Something went wrong. Please try again.", "कुछ गड़बड़ हो गई। फिर कोशिश करें।");
        map.putIfAbsent("MP3 isn't available for this video.", "इस वीडियो का MP3 उपलब्ध नहीं है।");
        map.putIfAbsent("That file check code isn't valid.", "यह फ़ाइल जाँच कोड सही नहीं है।");
        map.putIfAbsent("Removed from the list. Downloaded part is kept.", "सूची से हटाया। डाउनलोड हुआ हिस्सा रखा है।");
        map.putIfAbsent("Resumes only if it's still the same file.", "तभी आगे चलेगा जब फ़ाइल वही हो।");
        map.putIfAbsent("Applies to this download only.", "सिर्फ़ इसी डाउनलोड पर लागू।");
        map.putIfAbsent("Current speed limit", "अभी की स्पीड सीमा");
        map.putIfAbsent("Turn Ad Shield back on for this site", "इस साइट के लिए विज्ञापन शील्ड फिर चालू करें");
        map.putIfAbsent("Find more qualities", "और क्वालिटी खोजें");
        // This is the last entry. A new pair added below it still defers to any earlier value
        // already in the map for the same key.
        map.putIfAbsent("Turn off Basic player to use Audius music.", "ऑडियस संगीत के लिए बेसिक प्लेयर बंद करें।");
    }
}
