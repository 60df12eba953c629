/*
 * Adds a fixed table of English interface messages, each paired with its Hindi translation, to a
 * caller-supplied map and then passes that same map to several other helpers in a set order. The
 * map is keyed by the exact English text, so a lookup hits only when the string matches character
 * for character, including leading spaces and trailing colons. Entries are added with putIfAbsent,
 * so anything already in the map when fill is called keeps its value. The class holds no state of
 * its own beyond the constant table.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Only static members are used, and the private constructor below means no instances are ever
 * created.
 */
final class Hi453 {
    /**
     * Each row has exactly two elements: index 0 is the English key and index 1 is the Hindi
     * value. Some keys are fragments, such as "Recovery incomplete; bytes kept: " or "
     * Delete-files choice also discards ". Their spacing is part of the key and must not be
     * trimmed when editing, or exact-match lookups will stop finding them.
     */
    static final String[][] PAIRS = {
        {"Server ignored Range. New single transfer; prior bytes and ledger kept in app storage.", "सर्वर ने रेंज नहीं मानी। अब एक कनेक्शन से नया डाउनलोड; पहले के बाइट और रिकॉर्ड ऐप स्टोरेज में सुरक्षित।"},
        {"Do not open or install. Compare the publisher SHA-256 and retry a fresh trusted source; bytes kept.", "न खोलें, न इंस्टॉल करें। प्रकाशक का SHA-256 मिलाएँ और किसी भरोसेमंद नए स्रोत से फिर कोशिश करें; बाइट सुरक्षित हैं।"},
        {"Wait for the server cooldown; adding connections can make throttling worse.", "सर्वर के ठंडा होने का इंतज़ार करें; ज़्यादा कनेक्शन से रुकावट बढ़ सकती है।"},
        {"Recovery incomplete; bytes kept: ", "रिकवरी अधूरी; बाइट सुरक्षित: "},
        {"Recovery incomplete; bytes/outputs kept: ", "रिकवरी अधूरी; बाइट/आउटपुट सुरक्षित: "},
        {"Restart stopped; old bytes kept: ", "रीस्टार्ट रुका; पुराने बाइट सुरक्षित: "},
        {"Export failed or incomplete; do not rely on destination. Original bytes kept: ", "एक्सपोर्ट विफल या अधूरा; मंज़िल वाली कॉपी पर भरोसा न करें। मूल बाइट सुरक्षित: "},
        {"Conversion export incomplete; do not rely on destination. Original bytes kept: ", "कन्वर्ज़न एक्सपोर्ट अधूरा; मंज़िल वाली कॉपी पर भरोसा न करें। मूल बाइट सुरक्षित: "},
        {"MP3 output may exist. Inspect recorded output before restart/remove; source kept.", "MP3 फ़ाइल बन चुकी हो सकती है। रीस्टार्ट/हटाने से पहले सेव आउटपुट देखें; स्रोत सुरक्षित।"},
        {"Recorded published output size verified. Playback/AV-sync not verified; working bytes kept.", "सेव आउटपुट का आकार जाँचा गया। प्लेबैक/ऑडियो-वीडियो मेल नहीं जाँचा; काम के बाइट सुरक्षित।"},
        {"Retention and requested queue action reconciled; bytes kept.", "सुरक्षित फ़ाइलें और कतार का काम मिला दिया गया; बाइट सुरक्षित।"},
        {"Restart retention complete but queue reset not persisted; retry explicit restart", "रीस्टार्ट के लिए फ़ाइलें सुरक्षित, पर कतार रीसेट सेव नहीं हुआ; रीस्टार्ट फिर से चुनें"},
        {"Bytes retained but reset not persisted; full blocked row restored. Retry recovery; outputs untouched", "बाइट सुरक्षित, पर रीसेट सेव नहीं हुआ; पूरी रुकी पंक्ति वापस। रिकवरी फिर करें; आउटपुट अछूते"},
        {"Working bytes retained. All previous outputs untouched. Row paused; explicit Resume starts fresh and may duplicate previous output.", "काम के बाइट सुरक्षित। पुराने सभी आउटपुट अछूते। पंक्ति रुकी है; फिर से शुरू करने पर नई शुरुआत होगी और पिछला आउटपुट दोहराया जा सकता है।"},
        {"Complete retained set copied. Original bytes kept; ZIP destination playback/restore not tested.", "पूरा सुरक्षित सेट कॉपी हुआ। मूल बाइट सुरक्षित; ZIP में प्लेबैक/रिस्टोर नहीं जाँचा।"},
        {"Known conversion source and files copied. Originals kept. Stream segment folders and published output are not included; destination playback/import not tested.", "ज्ञात कन्वर्ज़न स्रोत और फ़ाइलें कॉपी हुईं। मूल सुरक्षित। स्ट्रीम के हिस्सों के फ़ोल्डर और सेव आउटपुट शामिल नहीं; मंज़िल पर प्लेबैक/इंपोर्ट नहीं जाँचा।"},
        {"Separate private WebView profile: cookies, site storage, IndexedDB, service workers and cache do not use the normal profile. Closing all private tabs ends this session. Cookie/storage cleanup is requested at session end. Profile and disk cleanup can finish asynchronously or require the next cold start; no instant secure disk erase is promised.", "अलग प्राइवेट WebView प्रोफ़ाइल: कुकीज़, साइट स्टोरेज, IndexedDB, सर्विस वर्कर और कैश सामान्य प्रोफ़ाइल का इस्तेमाल नहीं करते। सभी प्राइवेट टैब बंद करने पर यह सेशन खत्म हो जाता है। सेशन खत्म होने पर कुकी/स्टोरेज साफ़ करने का अनुरोध किया जाता है। प्रोफ़ाइल और डिस्क की सफ़ाई बाद में या अगली बार ऐप खोलने पर पूरी हो सकती है; तुरंत सुरक्षित तरीके से मिटाने का वादा नहीं है।"},
        {"Saved bytes are kept. Recheck the current link, or supply a fresh authorized link to the SAME file. Resume needs range support, matching strong identity/size and valid saved progress. Keep paused only closes this dialog; it does not resume.", "सेव हुए बाइट बचे रहेंगे। मौजूदा लिंक फिर से जाँचें, या उसी फ़ाइल का नया सही लिंक दें। आगे बढ़ाने के लिए सर्वर पर रेंज सपोर्ट, वही पहचान/साइज़ और सही सेव प्रोग्रेस ज़रूरी है। \"रुका रहने दें\" सिर्फ़ यह डायलॉग बंद करता है; डाउनलोड आगे नहीं बढ़ाता।"},
        {"Resume needs source verification", "आगे बढ़ाने से पहले सोर्स की जाँच ज़रूरी है"},
        {" Delete-files choice also discards ", " फ़ाइलें मिटाने वाला विकल्प यह भी हटा देगा: "},
        {"Includes app services/private traffic; excludes unobserved gaps. Not a carrier bill.", "इसमें ऐप की सेवाएँ और प्राइवेट ट्रैफ़िक शामिल है; जो समय नापा नहीं गया वो नहीं। यह मोबाइल कंपनी का बिल नहीं है।"},
        {"Not exact per-site traffic. Cross-origin, cached, opaque, unreported and buffered-out entries can be missing; does not include all main-document/download/socket traffic. Page scripts can alter values. Nothing saved.", "यह हर साइट का सटीक डेटा नहीं है। दूसरी साइट से आया, कैश में रखा या रिपोर्ट न हुआ डेटा छूट सकता है; पूरा पेज/डाउनलोड/सॉकेट डेटा शामिल नहीं। पेज की स्क्रिप्ट आँकड़े बदल सकती है। कुछ सेव नहीं होता।"},
        {"10 snapshot limit reached", "10 स्नैपशॉट की सीमा पूरी हुई"},
        {"500 field limit reached", "500 फ़ील्ड की सीमा पूरी हुई"},
        {"Save only text you are allowed to retain. Current rendered body text, max 20000 characters, not a full offline page or an independently verified source. No network fetch, scripts/images/cookies not saved.", "सिर्फ़ वही टेक्स्ट सेव करें जिसे रखने की आपको अनुमति है। मौजूदा दिख रहा मुख्य टेक्स्ट, अधिकतम 20000 अक्षर, यह पूरा ऑफ़लाइन पेज या अलग से जाँचा गया स्रोत नहीं है। कोई नेटवर्क फ़ेच नहीं, स्क्रिप्ट/इमेज/कुकी सेव नहीं होतीं।"},
        {"Use 24-hour HH:mm, for example 22:00 or 07:00", "24 घंटे वाला HH:mm लिखें, जैसे 22:00 या 07:00"}
    };

    /**
     * Blocks instantiation.
     */
    private Hi453() {}

    /**
     * The map must be non-null and mutable. Because every pair goes through putIfAbsent, the first
     * value stored for a key wins. For example, if the map already maps "Resume needs source
     * verification" to some other text, that text stays and the Hindi row here is ignored. The
     * same first-wins rule applies if a key ever appears twice in PAIRS, where the earlier row
     * wins.
     */
    static void fill(Map<String, String> map) {
        // This table is applied before any of the calls below, so those calls see these entries
        // already present. Whether they replace them depends on how each one writes to the map.
        for (String[] pair : PAIRS) map.putIfAbsent(pair[0], pair[1]);
        // The calls run in a fixed order, each on the same map object. Reordering them can change
        // which value survives for a key that more than one of them supplies.
        Crash453.hi(map);
        Fix453r5.hi(map);
        Fix453r7.hi(map);
        Fix453r8.hi(map);
        Fix453r10.hi(map);
        Fix453r15.fill(map);
    }
}
