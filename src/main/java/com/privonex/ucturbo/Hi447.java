/*
 * Loads a fixed batch of English-to-Hindi UI string pairs into a map the caller supplies, keyed by
 * the exact English literal. Every insertion goes through putIfAbsent, so a key the map already
 * holds keeps its existing value and this batch only fills gaps. Once its own pairs are in, fill
 * hands the same map to Hi448.fill, so one call here loads both batches in order. The class keeps
 * no state of its own; the map passed in is the only thing read or changed.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Hindi translations for selected UI literals; the list continues in {@link Hi448}. */
final class Hi447 {
    /**
     * Private and empty so the class cannot be instantiated; the static fill method is its only
     * entry point.
     */
    private Hi447() {}

    /**
     * Adds each pair in source order, then delegates to Hi448.fill with the same map. h must be
     * non-null and writable: a null map fails with NullPointerException on the first putIfAbsent,
     * and an immutable map from Map.of throws UnsupportedOperationException. No entry here
     * overwrites, so calling fill twice on the same map changes nothing from this class the second
     * time. Any translation a caller puts in before the call wins over the one written here.
     */
    static void fill(Map<String, String> h) {
        // Keys match only as whole, exact strings, punctuation included. This key ends in the
        // single ellipsis character, while the loading keys further down use three full stops, so
        // a lookup written with the other form finds nothing here.
        h.putIfAbsent("Saving page for offline…", "ऑफ़लाइन के लिए पेज सेव हो रहा है…");
        h.putIfAbsent("Image copied", "इमेज कॉपी हुई");
        h.putIfAbsent("Could not copy image", "इमेज कॉपी नहीं हो सकी");
        h.putIfAbsent("MP3 isn't available for this video.", "इस वीडियो के लिए MP3 उपलब्ध नहीं है।");
        h.putIfAbsent("That file check code isn't valid.", "यह फ़ाइल जाँच कोड सही नहीं है।");
        h.putIfAbsent("Pinned tab · unpin to close", "पिन किया टैब · बंद करने के लिए पहले अनपिन करें");
        // This key and the next share their ending but are separate entries, because the map does
        // no prefix or partial matching. A caller must pass the full sentence it shows, and
        // rewording the English wherever it is used leaves this entry unmatched.
        h.putIfAbsent("Player options need more screen space at this text size. Enlarge the window.",
                "इस टेक्स्ट साइज़ पर प्लेयर विकल्पों को ज़्यादा जगह चाहिए। विंडो बड़ी करें।");
        h.putIfAbsent("Player options need more screen space. Enlarge the window.",
                "प्लेयर विकल्पों को ज़्यादा जगह चाहिए। विंडो बड़ी करें।");
        h.putIfAbsent("Some saved tabs could not be opened. A recovery copy was kept; other tabs are unchanged.",
                "कुछ सेव किए टैब नहीं खुल सके। उनकी रिकवरी कॉपी रखी गई है; बाकी टैब जैसे थे वैसे हैं।");
        h.putIfAbsent("Private mode needs an Android System WebView update.",
                "प्राइवेट मोड के लिए एंड्रॉयड सिस्टम वेबव्यू अपडेट करें।");
        h.putIfAbsent("Security settings applied; remembered website permissions could not be cleared.",
                "सुरक्षा सेटिंग्स लागू हुईं; वेबसाइटों की याद रखी अनुमतियाँ हट नहीं सकीं।");
        // Long keys copy the English UI text verbatim, including semicolons and a lower-case
        // start. If the source text is reworded without changing this key at the same time, the
        // Hindi value is no longer found.
        h.putIfAbsent("Security restore persistence unconfirmed; reopen and inspect before retry",
                "सुरक्षा रिस्टोर सेव होने की पुष्टि नहीं हुई; दोबारा कोशिश से पहले खोलकर जाँचें");
        h.putIfAbsent("restored · restart to see all", "रिस्टोर हुए · सब देखने के लिए ऐप फिर खोलें");
        h.putIfAbsent("Duplicate URLs skipped. Existing bookmarks retained. Imported URLs may be untrusted; no page is opened. Only merge is offered; Cancel skips all.",
                "एक जैसे यूआरएल छोड़ दिए गए। पुराने बुकमार्क बने रहे। इम्पोर्ट किए यूआरएल भरोसेमंद न हों, ऐसा हो सकता है; कोई पेज नहीं खुलेगा। सिर्फ़ जोड़ने का विकल्प है; रद्द करें दबाने पर कुछ नहीं जुड़ेगा।");
        h.putIfAbsent("Import persistence unconfirmed; inspect bookmarks before retry",
                "इम्पोर्ट सेव होने की पुष्टि नहीं हुई; दोबारा कोशिश से पहले बुकमार्क जाँचें");
        h.putIfAbsent("Private tabs closed. Profile cleanup requested; normal data kept.",
                "प्राइवेट टैब बंद हुए। उनका डेटा साफ़ करने को कहा गया; सामान्य डेटा बना रहा।");
        // The 32 MB figure appears in both the key and the value as plain text. If the limit
        // changes elsewhere, the English key and this Hindi value both need editing to stay in
        // step.
        h.putIfAbsent("Could not load PDF. Try the Download Manager (32 MB viewer limit; redirects not followed).",
                "PDF लोड नहीं हुआ। डाउनलोड मैनेजर से कोशिश करें (व्यूअर की सीमा 32 MB; रीडायरेक्ट नहीं खोले जाते)।");
        h.putIfAbsent("PDF export failed; incomplete provider entry removed. Original content kept.",
                "PDF एक्सपोर्ट नहीं हुआ; अधूरी फ़ाइल हटा दी गई। असली सामग्री सुरक्षित है।");
        h.putIfAbsent("Clear unfinished · tap Finish Clear", "अधूरा हटाएँ · हटाना पूरा करें दबाएँ");
        // The two leading spaces are part of the key and are repeated at the start of the value. A
        // lookup with trimmed text misses this entry, and dropping the spaces from the value would
        // change how the shown text is indented.
        h.putIfAbsent("  No text found — this looks like a scanned PDF", "  कोई टेक्स्ट नहीं मिला — यह स्कैन की हुई PDF लगती है");
        // The arrow characters are part of both key and value, so the direction marker comes
        // through translation unchanged.
        h.putIfAbsent("← Prev", "← पिछला");
        h.putIfAbsent("Next →", "अगला →");
        // A value may keep some words from the English, like the product name here. Only the key
        // is matched, so the value is free text and can mix scripts.
        h.putIfAbsent("Reads up to 24,000 characters from this page using your phone's speech engine. Pause keeps your place; Resume repeats the unfinished passage. Changing page/tab, leaving the app or locking stops reading. Nothing is saved by Rabex Browser. Your chosen speech engine may use a network voice.",
                "आपके फ़ोन के बोलने वाले इंजन से इस पेज के 24,000 अक्षर तक पढ़कर सुनाता है। रोकने पर जगह याद रहती है; फिर से चलाने पर अधूरा हिस्सा दोबारा पढ़ा जाता है। पेज/टैब बदलने, ऐप छोड़ने या फ़ोन लॉक करने पर पढ़ना रुक जाता है। Rabex Browser कुछ भी सेव नहीं करता। आपका चुना इंजन इंटरनेट वाली आवाज़ इस्तेमाल कर सकता है।");
        h.putIfAbsent("You are in Private Space. Imports keep a verified private copy; for gallery media you can remove the original after Android confirms, and Restore puts it back in the gallery. This file space is separate from incognito browsing tabs.",
                "आप प्राइवेट स्पेस में हैं। इम्पोर्ट करने पर एक जाँची हुई प्राइवेट कॉपी रखी जाती है; गैलरी मीडिया का असली एंड्रॉयड की पुष्टि के बाद हटा सकते हैं, और रिस्टोर उसे गैलरी में वापस रख देता है। यह फ़ाइल जगह गुप्त ब्राउज़िंग टैब से अलग है।");
        h.putIfAbsent("Rabex Browser asks Android to avoid other autofill inside its pages while this is on. Your phone may still offer suggestions. Password screens are protected; ordinary webpages can be screenshotted.",
                "यह चालू रहने पर Rabex Browser, एंड्रॉयड से कहता है कि उसके पेजों में दूसरा ऑटोफ़िल न आए। फ़ोन फिर भी सुझाव दिखा सकता है। पासवर्ड वाली स्क्रीन सुरक्षित हैं; आम वेबपेजों का स्क्रीनशॉट लिया जा सकता है।");
        h.putIfAbsent("Password saving isn't supported on this phone. Update Android System WebView.",
                "इस फ़ोन पर पासवर्ड सेव करना काम नहीं करता। एंड्रॉयड सिस्टम वेबव्यू अपडेट करें।");
        h.putIfAbsent("Password-encrypted local .rabex files: bookmarks, shortcuts and only Vault notes you select. No history, passwords, PINs, keys, settings or scripts. Existing UCB1 import remains separate. Choose an on-device folder for zero-cloud storage; a cloud document provider is your separate choice.",
                "पासवर्ड से एन्क्रिप्ट की गई लोकल .rabex फ़ाइलें: बुकमार्क, शॉर्टकट और सिर्फ़ आपके चुने वॉल्ट नोट। हिस्ट्री, पासवर्ड, PIN, कुंजियाँ, सेटिंग्स या स्क्रिप्ट नहीं। पुराना UCB1 इम्पोर्ट अलग रहता है। बिना क्लाउड के रखने के लिए फ़ोन का कोई फ़ोल्डर चुनें; क्लाउड चुनना आपकी अपनी पसंद है।");
        h.putIfAbsent("Requires Vault PIN; keeps recovery journal if anything disagrees",
                "वॉल्ट PIN चाहिए; कुछ मेल न खाए तो रिकवरी रिकॉर्ड रखा जाता है");
        // The minimum length of 8 appears as text in this key and in the two validation messages
        // below. The map holds no rule, so keeping these numbers consistent has to be done by
        // hand.
        h.putIfAbsent("Backup password (8 or more characters)", "बैकअप पासवर्ड (8 या ज़्यादा अक्षर)");
        h.putIfAbsent("Repeat password", "पासवर्ड दोबारा लिखें");
        h.putIfAbsent("This password protects the exported file independently of the Vault PIN. Rabex Browser cannot recover it. It is used only on this device.",
                "यह पासवर्ड एक्सपोर्ट की गई फ़ाइल को वॉल्ट PIN से अलग सुरक्षित रखता है। Rabex Browser इसे वापस नहीं ला सकता। यह सिर्फ़ इसी फ़ोन पर इस्तेमाल होता है।");
        h.putIfAbsent("Unlock encrypted backup", "एन्क्रिप्टेड बैकअप खोलें");
        h.putIfAbsent("Use at least 8 characters and matching passwords", "कम से कम 8 अक्षर और दोनों पासवर्ड एक जैसे रखें");
        h.putIfAbsent("Use at least 8 characters", "कम से कम 8 अक्षर रखें");
        h.putIfAbsent("Bookmarks and shortcuts are included. Notes require a fresh Vault PIN check and explicit selection. Other Vault files are excluded.",
                "बुकमार्क और शॉर्टकट शामिल हैं। नोट के लिए वॉल्ट PIN दोबारा जाँचा जाएगा और उन्हें खुद चुनना होगा। वॉल्ट की बाकी फ़ाइलें शामिल नहीं हैं।");
        h.putIfAbsent("Older untyped text files are excluded. You can explicitly mark an old text item as a note from its Vault menu, then select it here.",
                "पुरानी बिना-प्रकार वाली टेक्स्ट फ़ाइलें शामिल नहीं हैं। वॉल्ट मेनू से किसी पुराने टेक्स्ट को नोट बनाकर यहाँ चुन सकते हैं।");
        h.putIfAbsent("Could not read Vault note selection", "वॉल्ट नोट का चुनाव पढ़ा नहीं जा सका");
        h.putIfAbsent("No pending restore", "कोई अधूरा रिस्टोर नहीं");
        h.putIfAbsent("The previous restore is already complete", "पिछला रिस्टोर पहले ही पूरा हो चुका है");
        h.putIfAbsent("Continue this previously reviewed encrypted note restore and its saved link merge. Completed notes are detected rather than duplicated. If saved links changed, recovery stops for review.",
                "पहले जाँचे गए एन्क्रिप्टेड नोट रिस्टोर और उसके लिंक जोड़ने को जारी रखें। पूरे हो चुके नोट दोबारा नहीं बनेंगे। अगर सेव लिंक बदल गए हैं, तो रिकवरी जाँच के लिए रुक जाएगी।");
        h.putIfAbsent("Restore completed and read back", "रिस्टोर पूरा हुआ और दोबारा पढ़कर जाँचा गया");
        h.putIfAbsent("Restore stopped; encrypted recovery journal kept", "रिस्टोर रुका; एन्क्रिप्टेड रिकवरी रिकॉर्ड रखा गया");
        h.putIfAbsent("No valid pending restore or session expired", "कोई सही अधूरा रिस्टोर नहीं, या समय खत्म हो गया");
        h.putIfAbsent("Clearing a site removes its cookies, local storage and IndexedDB. Downloads and bookmarks are never touched. The page cache cannot be cleared per site; use Storage and cleanup for that.",
                "साइट साफ़ करने से उसकी कुकीज़, लोकल स्टोरेज और IndexedDB हट जाते हैं। डाउनलोड और बुकमार्क कभी नहीं छुए जाते। पेज कैश हर साइट के लिए अलग नहीं हटता; उसके लिए स्टोरेज और सफ़ाई इस्तेमाल करें।");
        // Figures inside the prose, such as the 7-day period, are carried over as plain digits.
        // Nothing ties them to the code that applies such limits, so a changed period needs both
        // strings edited.
        h.putIfAbsent("Stored only on this phone, for 7 days. Android lets an app read the clipboard only while it is open, so only things copied while Rabex Browser was in front or just before you came back are saved. Clipboard history is not saved from incognito tabs. Known password/code/card-like text is skipped; unmarked secrets may not be detected. Android can show a clipboard-access notice.",
                "सिर्फ़ इसी फ़ोन पर, 7 दिन के लिए रखा जाता है। एंड्रॉयड किसी ऐप को क्लिपबोर्ड तभी पढ़ने देता है जब वो खुला हो, इसलिए सिर्फ़ वही सेव होता है जो रैबेक्स ब्राउज़र सामने रहते या लौटने से ठीक पहले कॉपी किया गया। गुप्त टैब से क्लिपबोर्ड हिस्ट्री सेव नहीं होती। पासवर्ड/कोड/कार्ड जैसा टेक्स्ट छोड़ दिया जाता है; बिना पहचान वाले राज़ पकड़ में न आएँ, ऐसा हो सकता है। एंड्रॉयड क्लिपबोर्ड पढ़ने की सूचना दिखा सकता है।");
        h.putIfAbsent("Drag on image to select a region. Original untouched. Blur is not secure removal; use solid redact. Review the saved copy.",
                "हिस्सा चुनने के लिए इमेज पर उँगली खींचें। असली इमेज नहीं बदलती। धुंधला करना पूरी तरह छुपाना नहीं है; पक्का छुपाने के लिए ठोस पट्टी लगाएँ। सेव कॉपी जाँच लें।");
        h.putIfAbsent("Saved with “Save offline” in the page menu. They open without internet; videos and live parts of a page may not work. Long-press to delete.",
                "पेज मेनू के “ऑफ़लाइन सेव करें” से सेव किए गए। ये बिना इंटरनेट खुलते हैं; वीडियो और लाइव हिस्से शायद न चलें। हटाने के लिए देर तक दबाएँ।");
        h.putIfAbsent("Drag the ≡ handle onto another tab to move before it. Group/sort choices change this view only; explicit moves change tab order.",
                "≡ हैंडल को किसी दूसरे टैब पर खींचें, टैब उसके पहले आ जाएगा। ग्रुप/क्रम के विकल्प सिर्फ़ यह दृश्य बदलते हैं; खींचकर हटाने से टैब का असली क्रम बदलता है।");
        h.putIfAbsent("Existing completed normal downloads only. Completed metadata is not proof a file still exists. Local PDFs/media can work without internet; DRM, remote embeds and dynamic pages may not. Saved web pages and the Read later list are below; there is no automatic refresh/expiry/delete.",
                "सिर्फ़ पूरे हो चुके सामान्य डाउनलोड। रिकॉर्ड होने का मतलब यह नहीं कि फ़ाइल अब भी मौजूद है। लोकल PDF/मीडिया बिना इंटरनेट चल सकते हैं; DRM, बाहर से जुड़ी चीज़ें और बदलते पेज शायद न चलें। सेव वेब पेज और बाद में पढ़ें सूची नीचे है; अपने आप ताज़ा/खत्म/डिलीट कुछ नहीं होता।");
        h.putIfAbsent("Offline preview. 32 MB input limit; bounded text/XML. No macros, formula calculation or external links are run. Password-protected files and older Office formats are not supported.",
                "ऑफ़लाइन प्रीव्यू। 32 MB तक की फ़ाइल; सीमित टेक्स्ट/XML। कोई मैक्रो, फ़ॉर्मूला या बाहरी लिंक नहीं चलाए जाते। पासवर्ड वाली फ़ाइलें और पुराने Office फ़ॉर्मेट नहीं खुलते।");
        h.putIfAbsent("Local scripts run with the website's page access. They can read page content and send it away. Only enable code you trust. Private tabs and app pages never run scripts. Disabling stops future injection; reload the page to stop code already running.",
                "लोकल स्क्रिप्ट वेबसाइट के पेज जितनी पहुँच के साथ चलती हैं। ये पेज की सामग्री पढ़कर कहीं भेज सकती हैं। सिर्फ़ भरोसेमंद कोड चालू करें। प्राइवेट टैब और ऐप के पेजों में स्क्रिप्ट कभी नहीं चलतीं। बंद करने से आगे नहीं चलेगी; जो पहले से चल रही है उसे रोकने के लिए पेज रीलोड करें।");
        h.putIfAbsent("A run has a bounded time budget. Unchecked pages continue later; no overlapping duplicate checks. Phone scheduling, Doze and OEM battery limits still need device acceptance.",
                "हर जाँच का समय सीमित है। बचे पेज बाद में जाँचे जाते हैं; एक साथ दोहरी जाँच नहीं होती। फ़ोन की बैटरी बचत (Doze) और कंपनी की बैटरी सीमाएँ अब भी असर डाल सकती हैं।");
        h.putIfAbsent("Read-only detection first. Only non-object rows can be staged for removal, each exact index/value shown; missing fields are attention, never automatic deletion. No reset of unreadable data. Recovery copy + change must persist together. Cache/download/Vault contents never swept here.",
                "पहले सिर्फ़ पढ़कर जाँच होती है। हटाने के लिए सिर्फ़ गड़बड़ पंक्तियाँ चुनी जा सकती हैं, हर एक का सही नंबर/मान दिखाकर; गायब चीज़ें सिर्फ़ ध्यान के लिए हैं, अपने आप कुछ नहीं हटता। न पढ़ा जा सकने वाला डेटा रीसेट नहीं होता। रिकवरी कॉपी और बदलाव साथ में सेव होते हैं। कैश/डाउनलोड/वॉल्ट यहाँ कभी साफ़ नहीं होते।");
        h.putIfAbsent("Stream items and recovery are excluded: their working/final bytes are kept and no storage savings are promised. Normal files below are deleted only after exact selection and confirmation. Name/size matches are only candidates; inspect content first. No duplicate safety guarantee.",
                "स्ट्रीम वाली चीज़ें और रिकवरी शामिल नहीं: उनका डेटा रखा जाता है और जगह बचने का वादा नहीं। नीचे की सामान्य फ़ाइलें सिर्फ़ ठीक-ठीक चुनने और पुष्टि के बाद हटती हैं। नाम/साइज़ मिलना सिर्फ़ अंदाज़ा है; पहले सामग्री देखें। डुप्लिकेट हटाने की कोई गारंटी नहीं।");
        h.putIfAbsent("Android owns channel on/off, sound, vibration, importance and lockscreen settings. Available controls depend on Android and device policy. Foreground downloads/playback require their service notification; disabling a channel does not stop the work. Websites notify only while their page lives, not server push.",
                "नोटिफ़िकेशन का चालू/बंद, आवाज़, वाइब्रेशन, महत्व और लॉकस्क्रीन सेटिंग्स एंड्रॉयड तय करता है। कौन से विकल्प मिलेंगे यह एंड्रॉयड और फ़ोन पर निर्भर है। चलते डाउनलोड/प्लेबैक के लिए उनका नोटिफ़िकेशन ज़रूरी है; नोटिफ़िकेशन बंद करने से काम नहीं रुकता। वेबसाइटें सिर्फ़ तब नोटिफ़िकेशन देती हैं जब उनका पेज खुला हो।");
        h.putIfAbsent("Not created yet; app settings available", "अभी नहीं बना; ऐप सेटिंग्स उपलब्ध हैं");
        h.putIfAbsent("Per-site allow/block; separate from Android channel permission", "हर साइट के लिए अनुमति/ब्लॉक; एंड्रॉयड की अनुमति से अलग");
        h.putIfAbsent("Missions, backup and storage: no dedicated OS notification emitter here. Generic security/error categories: unavailable; download failure has its own real channel above. No fake switches or delivery claims. Refresh by reopening this page after Android settings.",
                "मिशन, बैकअप और स्टोरेज: इनका अलग नोटिफ़िकेशन नहीं है। सुरक्षा/गलती के आम नोटिफ़िकेशन: उपलब्ध नहीं; डाउनलोड न होने का असली नोटिफ़िकेशन ऊपर है। कोई नकली स्विच नहीं। एंड्रॉयड सेटिंग्स बदलने के बाद यह पेज फिर खोलें।");
        h.putIfAbsent("Local normal data only. Private/incognito/Vault and excluded types are not searched. Reading/offline feature remains removed. SQLite cache covers history/bookmarks only; universal results are read live from source records.",
                "सिर्फ़ फ़ोन का सामान्य डेटा। प्राइवेट/गुप्त/वॉल्ट और बाहर रखे प्रकार नहीं खोजे जाते। सेव कैश सिर्फ़ हिस्ट्री/बुकमार्क के लिए है; बाकी नतीजे सीधे असली रिकॉर्ड से पढ़े जाते हैं।");
        h.putIfAbsent("AI summary · Google Gemini (your key)", "AI सारांश · Google Gemini (आपकी कुंजी)");
        h.putIfAbsent("Get a free key: open aistudio.google.com in the browser, sign in, tap Get API key, then Create API key, and paste it below. Free keys have daily limits; Rabex Browser never turns on billing.",
                "फ़्री कुंजी लें: ब्राउज़र में aistudio.google.com खोलें, साइन इन करें, Get API key फिर Create API key दबाएँ, और नीचे चिपकाएँ। फ़्री कुंजी की रोज़ की सीमा होती है; Rabex Browser कभी बिलिंग चालू नहीं करता।");
        h.putIfAbsent("Extract site formats, advanced engine. Not available in this build.", "साइट के फ़ॉर्मेट निकालना (एडवांस्ड इंजन)। इस बिल्ड में उपलब्ध नहीं।");
        h.putIfAbsent("Save render diagnostics (statistics only)", "रेंडर जाँच सेव करें (सिर्फ़ आँकड़े)");
        // Single-word labels are also plain whole-string keys. Suppose the caller or an earlier
        // batch already mapped "Back" to a different Hindi word. putIfAbsent then leaves that
        // earlier value in place, and this line has no effect.
        h.putIfAbsent("Back", "पीछे");
        h.putIfAbsent("Refresh", "रीफ्रेश");
        h.putIfAbsent("Tabs", "टैब");
        h.putIfAbsent("Incognito", "गुप्त");
        h.putIfAbsent("Menu", "मेनू");
        h.putIfAbsent("Forward", "आगे");
        h.putIfAbsent("Share", "शेयर");
        h.putIfAbsent("Settings", "सेटिंग्स");
        h.putIfAbsent("Rabex Browser home", "रैबेक्स ब्राउज़र होम");
        h.putIfAbsent("DO: tell Rabex Browser what you want", "DO: रैबेक्स ब्राउज़र को बताएँ आप क्या चाहते हैं");
        h.putIfAbsent("Rabex Browser menu", "रैबेक्स ब्राउज़र मेनू");
        h.putIfAbsent("Audius discovery", "Audius खोज");
        // The 1 to 120 range is written into both strings as text. Any change to the accepted
        // minutes has to be reflected by hand in this pair.
        h.putIfAbsent("Sleep timer minutes, 1 to 120", "स्लीप टाइमर मिनट, 1 से 120");
        h.putIfAbsent("Convert to MP3 on this phone, 320 kbps", "इसी फ़ोन पर MP3 बनाएँ, 320 kbps");
        // The trailing space is kept in both strings, so a lookup must include it exactly; the
        // trimmed label "Sort videos:" is a different key and misses.
        h.putIfAbsent("Sort videos: ", "वीडियो क्रम: ");
        h.putIfAbsent("Read aloud, ON. Tap for speech controls", "पढ़कर सुनाएँ, चालू। बोलने के विकल्पों के लिए टैप करें");
        h.putIfAbsent("Read aloud, OFF. Tap for speech controls", "पढ़कर सुनाएँ, बंद। बोलने के विकल्पों के लिए टैप करें");
        // Format templates keep their placeholder tokens in the value: %s here and the %d tokens
        // below. If a caller formats the looked-up value with String.format and the argument
        // "1.5", the Hindi template gets 1.5 in place of %s, just as the English does. Each value
        // must keep the same count and kind of placeholder as its key. Otherwise formatting with
        // the key's arguments fails or drops a value.
        h.putIfAbsent("Playback speed %s times", "प्लेबैक स्पीड %s गुना");
        h.putIfAbsent("Playback speed %s times. Tap for speed options", "प्लेबैक स्पीड %s गुना। स्पीड विकल्पों के लिए टैप करें");
        // The value moves the single %s to the start to suit Hindi word order. That works for one
        // positional token. With two or more %s tokens, reordering would swap the arguments unless
        // indexed forms such as %1$s were used.
        h.putIfAbsent("Select %s", "%s चुनें");
        h.putIfAbsent("Pinned, %s", "पिन किया, %s");
        // Under String.format a %d token accepts only integral arguments; passing a String for it
        // throws IllegalFormatConversionException. The Hindi value therefore keeps %d rather than
        // switching to %s.
        h.putIfAbsent("Colour %d", "रंग %d");
        h.putIfAbsent("Position %d", "जगह %d");
        h.putIfAbsent("Saved signature %d", "सेव हस्ताक्षर %d");
        h.putIfAbsent("Allow audio access", "ऑडियो की अनुमति दें");
        h.putIfAbsent("Allow video access", "वीडियो की अनुमति दें");
        // These keys end in three full stops rather than the ellipsis character used near the top,
        // and the value keeps the same form.
        h.putIfAbsent("Loading audio...", "ऑडियो लोड हो रहा है...");
        h.putIfAbsent("Loading videos...", "वीडियो लोड हो रहे हैं...");
        // The leading space belongs to both key and value. Trimming the key breaks the match, and
        // trimming the value drops the gap before the word.
        h.putIfAbsent(" tracks", " ट्रैक");
        h.putIfAbsent(" videos", " वीडियो");
        // The trailing space after the middle dot is kept in both strings, so a caller looking up
        // this label must include it exactly.
        h.putIfAbsent("PRIVATE · ", "प्राइवेट · ");
        h.putIfAbsent("Could not read media. Check permission and try again.",
                "मीडिया पढ़ा नहीं जा सका। परमिशन जाँचें और फिर कोशिश करें।");
        h.putIfAbsent("Aa — sample text", "Aa आपका Rabex Browser — नमूना");
        h.putIfAbsent("Free server not answering on this network. VPN turned off.",
                "इस नेटवर्क पर फ़्री सर्वर जवाब नहीं दे रहा। VPN बंद कर दिया गया।");
        // Runs only after every pair above is already in the map, so these keys are present by the
        // time Hi448.fill adds its own entries. The order matters if both batches ever write the
        // same key.
        Hi448.fill(h);
    }
}
