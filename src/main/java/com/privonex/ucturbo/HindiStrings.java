/*
 * Supplies Hindi text for messages the app shows by putting pairs into a map the caller passes in,
 * each keyed by the exact English source string with its Hindi rendering as the value. The class
 * keeps no state of its own. A caller creates the map and calls fill, and a lookup by English text
 * then returns the Hindi.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Hindi (hi) translations, keyed by their English source text.
 */
final class HindiStrings {
    /**
     * The empty private constructor prevents instances, so the class is used only through its
     * static fill method.
     */
    private HindiStrings() {
    }

    /**
     * Adds every pair with put, so an entry already in the map under the same English key is
     * replaced by the Hindi one. The map must be non-null and writable, or the first put throws.
     * Keys match only when the text is identical, including punctuation, spaces and newlines, so a
     * lookup with slightly different English finds nothing.
     */
    static void fill(Map<String, String> values) {
        values.put("Downloads only on 5G. Needs Phone permission to see your network.", "सिर्फ़ 5G पर डाउनलोड होगा। नेटवर्क देखने के लिए फ़ोन अनुमति चाहिए।");
        values.put("Limit download speed during these hours.", "इन घंटों में डाउनलोड स्पीड कम रखें।");
        values.put("Couldn't add this download. Try again.", "डाउनलोड नहीं जुड़ा। फिर कोशिश करें।");
        values.put("Couldn't rename the file.", "फ़ाइल का नाम नहीं बदल सका।");
        values.put("The site changed the file. Tap retry.", "साइट ने फ़ाइल बदल दी। फिर से कोशिश करें।");
        values.put("This is a stream, not a file. Open it in Player.", "यह स्ट्रीम है, फ़ाइल नहीं। प्लेयर में खोलें।");
        values.put("Couldn't prepare this download.", "यह डाउनलोड तैयार नहीं हो सका।");
        values.put("Couldn't reach the site. Try again.", "साइट से जुड़ नहीं सका। फिर कोशिश करें।");
        values.put("This video can't be downloaded (stream type not supported).", "यह वीडियो डाउनलोड नहीं हो सकता (स्ट्रीम सपोर्ट नहीं)।");
        values.put("Couldn't join video and audio for this quality. Try another quality.", "इस क्वालिटी में वीडियो-ऑडियो नहीं जुड़ सका। दूसरी क्वालिटी चुनें।");
        values.put("Qualities found on this page.", "इस पेज पर मिली क्वालिटी।");
        // The leading newline appears in both key and value. The key needs it to match, and the
        // Hindi keeps it so the translated text starts with the same line break.
        values.put("\nDetails show after download starts.", "\nडाउनलोड शुरू होने पर जानकारी दिखेगी।");
        values.put("Paste a full link (https://…)", "पूरा लिंक डालें (https://…)");
        // This key differs from the one above only by its leading colon and space, so the two are
        // separate entries and each needs its own translation.
        values.put(": paste a full link (https://…)", ": पूरा लिंक डालें (https://…)");
        // This key and the next two differ only by a trailing period or an added sentence. Each is
        // a distinct map key, so all three are kept.
        values.put("Size not known yet.", "साइज़ अभी पता नहीं।");
        values.put("Size not known yet. Tap this quality to try again.", "साइज़ अभी पता नहीं। फिर कोशिश के लिए यह क्वालिटी टैप करें।");
        values.put("Size not known yet", "साइज़ अभी पता नहीं");
        values.put("Couldn't save the MP3. Try again.", "MP3 सेव नहीं हो सका। फिर कोशिश करें।");
        // The letter X is written in Devanagari here and on the next line, so changing one without
        // the other would spell it two ways.
        values.put("This X video can't be downloaded.", "यह एक्स वीडियो डाउनलोड नहीं हो सकता।");
        values.put("Couldn't reach X. Try again.", "एक्स से जुड़ नहीं सका। फिर कोशिश करें।");
        values.put("No downloadable video found on this page.", "इस पेज पर डाउनलोड करने लायक वीडियो नहीं मिला।");
        values.put("Choose quality", "क्वालिटी चुनें");
        values.put("Some stream types can't be downloaded.", "कुछ तरह की स्ट्रीम डाउनलोड नहीं हो सकतीं।");
        values.put("Audio not available", "ऑडियो उपलब्ध नहीं");
        values.put("Choose which network to use.", "कौन-सा नेटवर्क इस्तेमाल करें, चुनें।");
        values.put("Image copied", "इमेज कॉपी हुई");
        values.put("Couldn't open this image.", "यह इमेज नहीं खुली।");
        values.put("Data this site saved on your phone", "इस साइट का फ़ोन में सेव डेटा");
        // Key and value both end with a space, so text placed after either stays separated. The
        // Hindi makes the phrase a label ending in a colon because the English word order, which
        // ends in "for", doesn't carry over.
        values.put("Cookies and site data for ", "इसकी कुकीज़ और साइट डेटा: ");
        // Both strings start with two newlines. The browser's name stays in Latin script inside
        // the Hindi, as it does on the other lines that use it.
        values.put("\n\nThe shortcut opens this site in Rabex Browser.", "\n\nशॉर्टकट यह साइट Rabex Browser में खोलेगा।");
        // The three browser names are written in Devanagari, while HTML stays in Latin letters.
        values.put("Bookmarks are saved as HTML (opens in Chrome, Firefox and Edge), everything else as a backup file.", "बुकमार्क HTML में सेव होंगे (क्रोम, फ़ायरफ़ॉक्स और एज में खुलते हैं), बाकी सब बैकअप फ़ाइल में।");
        values.put("Save as a file", "फ़ाइल में सेव करें");
        values.put("Saved collections", "सेव कलेक्शन");
        values.put("Your data stays on this phone; backups include the app version", "आपका डेटा इसी फ़ोन में रहता है; बैकअप में ऐप का वर्ज़न भी होता है");
        values.put("Balanced: videos play only when you tap. Default keeps this site's current settings. Compatibility and Legacy keep their own settings. Your security settings don't change. This site may reload.", "संतुलित: वीडियो टैप करने पर ही चलेंगे। डिफ़ॉल्ट इस साइट की मौजूदा सेटिंग्स रखता है। कम्पैटिबिलिटी और पुराना मोड अपनी सेटिंग्स रखते हैं। आपकी सुरक्षा सेटिंग्स नहीं बदलतीं। यह साइट दोबारा लोड हो सकती है।");
        values.put("\n\nOnly technical details, no passwords or sites. Nothing is sent.", "\n\nसिर्फ़ तकनीकी जानकारी, पासवर्ड या साइट नहीं। कुछ भी भेजा नहीं जाता।");
        values.put("Camera, mic and location are remembered per site.", "कैमरा, माइक और लोकेशन हर साइट के लिए याद रहेंगे।");
        values.put("Couldn't do that on this PDF.", "इस PDF पर यह नहीं हो सका।");
        values.put("Couldn't read this page.", "यह पेज नहीं पढ़ा जा सका।");
        values.put("Update check failed. Discard saved update to start a fresh check.", "अपडेट चेक नहीं हुआ। नई जाँच के लिए सेव किया अपडेट हटाएँ।");
        values.put("Update check failed. Try again.", "अपडेट चेक नहीं हुआ। फिर कोशिश करें।");
        // The menu path keeps its > separator, and the two menu names are translated.
        values.put("You can turn update checks off in Settings > General. On Wi-Fi a new version downloads by itself; on mobile data only if you allow it. The update is checked to be genuine before install. Nothing installs by itself.", "अपडेट की जाँच सेटिंग्स > सामान्य में बंद कर सकते हैं। Wi-Fi पर नया वर्ज़न अपने आप डाउनलोड होता है; मोबाइल डेटा पर सिर्फ़ आपकी इजाज़त से। इंस्टॉल से पहले जाँचा जाता है कि अपडेट असली है। अपने आप कुछ इंस्टॉल नहीं होता।");
        // Both strings start with two newlines and end with a label and a space, so whatever
        // follows reads as that label's value.
        values.put("\n\nPage load timing:\nDNS: ", "\n\nपेज लोड का समय:\nDNS: ");
        values.put("\nLast page load: ", "\nपिछला पेज लोड: ");
        values.put("Data used by Rabex Browser", "Rabex Browser का डेटा इस्तेमाल");
        // The number 30 is in both key and value. If it changes in the key alone, the old Hindi
        // can no longer be reached under the new text and its number goes stale.
        values.put("\n\nCounted every 30 seconds while you browse. Not your carrier bill.\nReset day: ", "\n\nब्राउज़ करते समय हर 30 सेकंड में गिना जाता है। यह आपका मोबाइल बिल नहीं है।\nरीसेट का दिन: ");
        // The figures 100 MB, 9 seconds and 10 MB are repeated in the Hindi, so any change must be
        // made in key and value together.
        values.put("Speed test downloads up to 100 MB (9 seconds max). Optional upload sends up to 10 MB. Cloudflare sees your IP address. Mobile data charges may apply.", "स्पीड टेस्ट 100 MB तक डाउनलोड करता है (ज़्यादा से ज़्यादा 9 सेकंड)। चाहें तो अपलोड 10 MB तक भेजता है। Cloudflare आपका आईपी पता देखता है। मोबाइल डेटा का खर्च लग सकता है।");
        // The trailing newline is kept in both strings so that text which follows starts on a new
        // line.
        values.put("Site certificate\n", "साइट सर्टिफ़िकेट\n");
        values.put("\n\nWhat this browser supports:\n", "\n\nयह ब्राउज़र क्या सपोर्ट करता है:\n");
        values.put("Text reading isn't available for this language.", "इस भाषा में टेक्स्ट पढ़ना उपलब्ध नहीं।");
        values.put("VPN couldn't start. Re-import the file from your VPN app.", "VPN शुरू नहीं हुआ। अपने VPN ऐप से फ़ाइल फिर से इम्पोर्ट करें।");
        values.put("This setup doesn't protect all apps.", "यह सेटअप सब ऐप को सुरक्षित नहीं करता।");
        // This entry and the next two share a prefix but are distinct keys. The shortest is its
        // own entry, not a fallback for the longer ones.
        values.put("Private mode needs an Android System WebView update. Close private tabs and update Android System WebView.", "प्राइवेट मोड के लिए एंड्रॉयड सिस्टम वेबव्यू अपडेट करें। प्राइवेट टैब बंद करें और एंड्रॉयड सिस्टम वेबव्यू अपडेट करें।");
        values.put("Private mode needs an Android System WebView update. Normal browsing still works.", "प्राइवेट मोड के लिए एंड्रॉयड सिस्टम वेबव्यू अपडेट करें। सामान्य ब्राउज़िंग चलती रहेगी।");
        values.put("Private mode needs an Android System WebView update.", "प्राइवेट मोड के लिए एंड्रॉयड सिस्टम वेबव्यू अपडेट करें।");
        values.put("Private mode needs Android 11 or newer, a fingerprint set up on this phone, and an up-to-date Android System WebView. Your normal tabs and private files are unchanged.", "प्राइवेट मोड के लिए एंड्रॉयड 11 या नया, इस फ़ोन में सेट फ़िंगरप्रिंट, और अपडेटेड एंड्रॉयड सिस्टम वेबव्यू चाहिए। आपके सामान्य टैब और प्राइवेट फ़ाइलें नहीं बदलतीं।");
        values.put("Old workspaces", "पुराने वर्कस्पेस");
        values.put("Old storage settings", "पुरानी स्टोरेज सेटिंग");
        values.put("Couldn't open the update. Try again.", "अपडेट नहीं खुला। फिर कोशिश करें।");
        // The Hindi keeps the word block and the example host in English, so the sample line reads
        // the same in both languages.
        values.put("One site per line, e.g. block ads.example.com", "हर लाइन में एक साइट, जैसे block ads.example.com");
        // The leading space is part of the key and is kept in the Hindi.
        values.put(" This site isn't secure, so Rabex Browser didn't open it.", " यह साइट सुरक्षित नहीं, इसलिए Rabex Browser ने नहीं खोली।");
        values.put("Download failed. Try again.", "डाउनलोड नहीं हुआ। फिर कोशिश करें।");
        values.put("Couldn't open the player.", "प्लेयर नहीं खुला।");
        values.put("Backup failed.", "बैकअप नहीं हुआ।");
        values.put("Couldn't read this backup file.", "यह बैकअप फ़ाइल नहीं पढ़ी जा सकी।");
        // To add a translation, put another pair here whose English key matches the shown text
        // exactly.
        values.put("Vault erased. Old notes are kept separately.", "वॉल्ट मिटा दिया गया। पुराने नोट्स अलग रखे हैं।");
    }
}
