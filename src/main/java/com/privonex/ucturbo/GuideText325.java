/*
 * Supplies the English and Hindi wording for an offline settings guide. It holds a table of short
 * interface labels and a switch of topic records. ui translates a single label only when Hindi is
 * requested: it checks the HI table first and only then hands the text to UiText.text with the
 * "hi" tag. With Hindi off, ui returns its input untouched. entry builds a fresh four-string
 * record for a topic key, picking each string from the same hindi flag, and sends any unlisted key
 * to the "settings" topic. The HI table is filled in the class's static initializer, so it is
 * complete before ui first reads it.
 */
package com.privonex.ucturbo;

import java.util.HashMap;
import java.util.Map;

/**
 * Final and with only static members, so it is used through its class name. ui is the only reader
 * of HI; entry works purely from string literals and never consults the table.
 */
final class GuideText325 {

    // Hindi labels keyed by their English text
    static final Map<String, String> HI = new HashMap<>();
    static {
        // Keys are matched exactly and case-sensitively by the HashMap. So "settings" hits this
        // entry, but "Settings" misses it and falls through to UiText.text in ui.
        HI.put("settings", "सेटिंग्स");
        HI.put("general", "सामान्य");
        HI.put("theme", "थीम");
        HI.put("appearance", "दिखावट");
        HI.put("history", "हिस्ट्री");
        HI.put("bookmarks", "बुकमार्क");
        HI.put("wallpaper", "वॉलपेपर");
        // "download" and "downloads" are separate keys with the same Hindi value, so singular and
        // plural input render alike. A repeated put with an existing key would replace the earlier
        // value instead of adding one.
        HI.put("download", "डाउनलोड");
        HI.put("downloads", "डाउनलोड");
        HI.put("toolbar", "टूलबार");
        HI.put("night", "रात");
        // A multi-word key must match the whole string, inner single space included. "text size "
        // with a trailing space, or with two spaces, misses the table.
        HI.put("text size", "टेक्स्ट साइज़");
        HI.put("font size", "फ़ॉन्ट साइज़");
        HI.put("privacy", "प्राइवेसी");
        HI.put("cookies", "कुकीज़");
        HI.put("storage", "स्टोरेज");
        HI.put("ad block", "विज्ञापन ब्लॉक");
        HI.put("speed", "स्पीड");
        HI.put("language", "भाषा");
        HI.put("tabs", "टैब");
        HI.put("homepage", "होमपेज");
        HI.put("feedback", "फ़ीडबैक");
        HI.put("reader", "रीडर");
        HI.put("javascript", "जावास्क्रिप्ट");
        HI.put("images", "इमेज");
        HI.put("web apps", "वेब ऐप");
        HI.put("permissions", "अनुमतियाँ");
        HI.put("data saver", "डेटा सेवर");
        HI.put("passwords", "पासवर्ड");
        // Whole interface sentences are stored as keys, so the caller must pass the full sentence
        // with its punctuation. The middle-dot separators in the next key are part of that key.
        HI.put("Search settings or ask for written steps", "सेटिंग खोजें या लिखित चरण पूछें");
        HI.put("Offline written guide. Try: how to change the theme · how to change wallpaper · what is Rabex Browser", "ऑफलाइन लिखित गाइड। जैसे: थीम कैसे बदलें · वॉलपेपर कैसे बदलें · Rabex Browser क्या है");
        HI.put("Guide topics", "गाइड के विषय");
        HI.put("Recently used settings", "हाल में खोली सेटिंग्स");
        HI.put("Recent searches", "हाल की खोजें");
        HI.put("Clear all", "सब साफ करें");
        HI.put("No recent searches", "कोई हाल की खोज नहीं");
        HI.put("No recent settings", "कोई हाल की सेटिंग नहीं");
        HI.put("Topics", "विषय");
        HI.put("Matching settings", "मेल खाती सेटिंग्स");
        // The trailing full stop belongs to the key. "No setting matches that name" without it
        // would miss here and go to the UiText fallback.
        HI.put("No setting matches that name.", "इस नाम की कोई सेटिंग नहीं मिली।");
        HI.put("Would you like a guide for this setting?", "क्या आप इस सेटिंग का गाइड देखना चाहेंगे?");
        HI.put("See a short explanation and written steps.", "छोटी जानकारी और लिखित चरण देखें।");
        HI.put("Yes, show guide", "हाँ, गाइड दिखाएँ");
        HI.put("No, thanks", "नहीं, धन्यवाद");
        HI.put("What is it?", "यह क्या है?");
        HI.put("How to use it", "इस्तेमाल कैसे करें");
        HI.put("Back to matching settings", "मेल खाती सेटिंग्स पर वापस जाएँ");
        HI.put("Search settings or step-by-step guide", "सेटिंग या चरण-दर-चरण गाइड खोजें");
        HI.put("Search settings by voice", "आवाज़ से सेटिंग खोजें");
        HI.put("Voice search settings", "आवाज़ से सेटिंग खोज");
        // Long prompts such as this consent question are translated as one unit, so the Hindi
        // sentence order need not follow the English.
        HI.put("Your Android speech provider may send speech for processing. Continue?", "एंड्रॉयड की आवाज़ सेवा आपकी आवाज़ प्रोसेस करने भेज सकती है। जारी रखें?");
        HI.put("Cancel", "रद्द करें");
        HI.put("Continue", "जारी रखें");
        HI.put("Speech service unavailable", "आवाज़ सेवा उपलब्ध नहीं");
        // Capitalized category headings sit beside the lowercase keywords above. "Appearance" and
        // "appearance" are two distinct keys that happen to share a value.
        HI.put("Appearance", "दिखावट");
        // The ampersand is literal in these heading keys, so "Network and Connectivity" spelled
        // out would not match.
        HI.put("Network & Connectivity", "नेटवर्क और कनेक्टिविटी");
        HI.put("Privacy & Security", "प्राइवेसी और सुरक्षा");
        HI.put("Browser & Tabs", "ब्राउज़र और टैब");
        HI.put("Downloads & Files", "डाउनलोड और फ़ाइलें");
        HI.put("Sound & Accessibility", "ध्वनि और सुलभता");
        HI.put("Advanced & System", "उन्नत और सिस्टम");
        // "Wallpaper" repeats the lowercase "wallpaper" value under its own key, so both casings
        // resolve without the input being lowercased first.
        HI.put("Wallpaper", "वॉलपेपर");
    }

    /**
     * Returns the text to show for value. Examples: ui("theme", true) gives the HI entry for
     * "theme"; ui("theme", false) gives "theme"; ui("Theme", true) misses HI because of case and
     * takes the UiText path.
     */
    static String ui(String value, boolean hindi) {
        // Testing containsKey before get keeps the branches apart, so a label found in HI never
        // reaches UiText.text. A null value is not a key in this map, so with hindi true it goes
        // to the fallback.
        if (hindi && HI.containsKey(value)) {
            value = HI.get(value);
        } else if (hindi) {
            // Fallback for Hindi text that HI lacks. The result here is whatever UiText.text
            // returns for the "hi" tag and the untouched English value.
            value = UiText.text("hi", value);
        }
        // The parameter is reassigned on each Hindi path, so this single return covers the English
        // case and both Hindi cases.
        return value;
    }

    /**
     * Returns a new array of four strings in a fixed order: title, short explanation, numbered
     * steps, and a closing note on limits. Index 2 holds the steps joined by \n. Because each call
     * allocates a fresh array, a caller that edits the result does not change later calls.
     */
    static String[] entry(String key, boolean hindi) {
        // A switch on a String compares with equals, so topic keys are exact and case-sensitive. A
        // null key throws NullPointerException before any case is tried.
        switch (key) {
            // Every ternary in a record tests the same hindi flag, so one call never mixes
            // languages. The welcome steps quote "Yes, show guide" and "Guide topics" in the same
            // words HI uses for those labels, so the steps name the buttons as ui renders them.
            case "welcome": return new String[]{hindi ? "सेटिंग्स गाइड" : "Settings guide",
                    hindi ? "सेटिंग खोजें या उसे इस्तेमाल करने का तरीका पूछें। यह गाइड स्थानीय लिखित सहायता देता है।" : "Search for a setting or ask how to use it. This guide uses local written help.",
                    hindi ? "1. सेटिंग का नाम या तरीका पूछें।\n2. खोज पूरी करें।\n3. हाँ, गाइड दिखाएँ चुनें या गाइड के विषय देखें।" : "1. Enter a setting name or a how-to question.\n2. Finish the search.\n3. Choose Yes, show guide, or browse Guide topics.",
                    hindi ? "यह गाइड सेटिंग नहीं बदलता। कोई नेटवर्क सेवा या चैट मेमोरी नहीं है।" : "No setting is changed by this guide. No network service or chat memory."};
            // Three steps: index 2 splits on \n into lines numbered 1 to 3, and the Hindi literal
            // carries the same three.
            case "appearance": return new String[]{hindi ? "थीम और दिखावट" : "Theme and appearance",
                    hindi ? "लाइट, डार्क, सिस्टम या मौजूदा रंग चुनें।" : "Choose Light, Dark, System or an existing colour palette.",
                    hindi ? "1. सेटिंग्स > Rabex Browser को सजाएँ खोलें।\n2. थीम और दिखावट चुनें।\n3. अपनी थीम या रंग चुनें।" : "1. Open Settings > Personalize Rabex Browser.\n2. Tap Theme & appearance.\n3. Choose your theme or colour palette.",
                    hindi ? "थीम बदलने पर स्क्रीन वहीं बदल जाती है; खुले पेज दोबारा लोड नहीं होते।" : "Changing the theme updates the screen in place; open pages are not reloaded."};
            // Four steps in each language, so the numbered lines of index 2 correspond one to one
            // between English and Hindi.
            case "wallpaper": return new String[]{hindi ? "वॉलपेपर" : "Wallpaper",
                    hindi ? "अपने एल्बम, आधिकारिक वॉलपेपर या अपनी पसंद के रंग से वॉलपेपर चुनें।" : "Choose a wallpaper from your album, an official wallpaper, or a custom colour.",
                    hindi ? "1. सेटिंग्स > Rabex Browser को सजाएँ खोलें।\n2. वॉलपेपर पर टैप करें।\n3. आधिकारिक वॉलपेपर, एल्बम या अपना रंग चुनें।\n4. प्रीव्यू देखकर अपनी पसंद पर टैप करें।" : "1. Open Settings > Personalize Rabex Browser.\n2. Tap Wallpaper.\n3. Choose Official wallpaper, Album, or Custom colour.\n4. Check the preview, then tap your choice.",
                    hindi ? "यह लिखित गाइड है। वॉलपेपर अपने आप नहीं बदलता और कोई फोटो अपने आप नहीं खुलता।" : "This is a written guide. It does not change your wallpaper or open any photo automatically."};
            // Key "overview" describes the browser as a whole. Its closing note separates what the
            // source contains from what has been seen on a device.
            case "overview": return new String[]{hindi ? "Rabex Browser के बारे में" : "About Rabex Browser",
                    hindi ? "Rabex Browser एंड्रॉयड वेबव्यू ब्राउज़र है जिसमें ब्राउज़िंग, डाउनलोड, मीडिया और दस्तावेज़ टूल हैं।" : "Rabex Browser is an Android WebView browser with browsing, download, media and document tools.",
                    hindi ? "1. नाम से सेटिंग खोजें।\n2. लिखित सहायता के लिए इस्तेमाल का तरीका पूछें।\n3. दूसरे टूल के लिए गाइड के विषय देखें।" : "1. Search for a setting by name.\n2. Ask a how-to question for written help.\n3. Browse Guide topics for other tools.",
                    hindi ? "सोर्स में सुविधा होने से डिवाइस पर काम करना सिद्ध नहीं होता। डिवाइस की जाँच अलग है।" : "Source availability is not proof of device behavior. Device testing is separate."};
            // Key "features" has three steps that lead into Guide topics. Its note states that a
            // listed feature is not proof of device behaviour.
            case "features": return new String[]{hindi ? "सुविधाओं की सूची" : "Feature explorer",
                    hindi ? "मौजूदा सुविधाओं की जानकारी और उनकी सीमाएँ देखें।" : "Browse the existing source catalogue and its stated limits.",
                    hindi ? "1. गाइड के विषय खोलें।\n2. सुविधा चुनें।\n3. जानकारी, चरण और सीमाएँ पढ़ें।" : "1. Open Guide topics.\n2. Choose a feature.\n3. Read its explanation, steps and limits.",
                    hindi ? "सूची में होना आपके डिवाइस पर काम करने का प्रमाण नहीं है। सभी सुविधाओं की जाँच बाकी है।" : "A listed feature is not proof that it works on your device. Complete feature verification is pending."};
            // Five steps, ending with the four allowed result marks. The English string spells
            // them in capitals, and the Hindi string gives Hindi words for the same four marks.
            case "review": return new String[]{hindi ? "निर्माता और समीक्षक गाइड" : "Creator / Reviewer Guide",
                    hindi ? "अपेक्षित परिणाम और खुद देखे परिणाम अलग रखें।" : "Keep expected results separate from what you personally observe.",
                    hindi ? "1. इंस्टॉल संस्करण लिखें।\n2. परीक्षण के लिए गैरज़रूरी पेज या फ़ाइल चुनें।\n3. सीमाएँ पढ़कर सुविधा आजमाएँ।\n4. अपेक्षित और देखे परिणाम लिखें।\n5. पास, असफल, जाँचा नहीं या लागू नहीं लिखें।" : "1. Note the installed version.\n2. Choose a disposable page or file.\n3. Read the limits and try the feature.\n4. Record expected and observed results.\n5. Mark PASS, FAIL, NOT TESTED or NOT APPLICABLE.",
                    hindi ? "रिपोर्ट अपने आप साझा या चेकलिस्ट सेव नहीं होती। बिना जाँच पास न लिखें।" : "No automatic report sharing or checklist storage. Do not mark untested behavior PASS."};
            // Key "compare" has four steps that fix inputs and versions before results are
            // recorded. The note says no benchmark claim is verified.
            case "compare": return new String[]{hindi ? "तुलना और प्रमाण" : "Comparison and evidence",
                    hindi ? "ब्राउज़र तुलना के लिए समान काम, डिवाइस सेटिंग और सटीक संस्करण चाहिए।" : "A browser comparison needs the same task, device settings and exact versions.",
                    hindi ? "1. दोनों संस्करण लिखें।\n2. समान इनपुट और काम रखें।\n3. अपेक्षित और देखे परिणाम लिखें।\n4. तारीख सहित प्रमाण रखें।" : "1. Note both versions.\n2. Use the same input and task.\n3. Record expected and observed results.\n4. Keep dated evidence.",
                    hindi ? "क्रोम बेंचमार्क या विशेष सुविधा का दावा सत्यापित नहीं है। जानकारी पुरानी हो सकती है।" : "No Chrome benchmark or exclusive-feature claim has been verified. Bundled information can age."};
            // The key is singular "password", while HI uses "passwords". So ui("passwords", true)
            // finds a label, but entry("passwords", true) falls to default and returns the
            // settings record.
            case "password": return new String[]{hindi ? "Rabex पासवर्ड" : "Rabex Passwords",
                    hindi ? "स्थानीय लॉगिन सेव और भरना शुरुआती प्रीव्यू है। फोन अनलॉक चाहिए; क्लाउड सिंक नहीं है।" : "Local login save and fill is an early preview. Phone unlock is required; there is no cloud sync.",
                    hindi ? "1. सेटिंग्स > पासवर्ड और पहचान खोलें।\n2. पासवर्ड चुनें।\n3. फोन खुद अनलॉक करें।\n4. परीक्षण लॉगिन से सेव और भरना आजमाएँ।" : "1. Open Settings > Passwords & Identity.\n2. Choose Passwords.\n3. Complete the phone unlock yourself.\n4. Try save and fill with a disposable login.",
                    hindi ? "डिवाइस व्यवहार अप्रमाणित है। CSV सादा टेक्स्ट है। अनइंस्टॉल, डेटा हटाने या डिवाइस कुंजी खोने से पासवर्ड खो सकते हैं। गाइड वॉल्ट नहीं पढ़ता या खोलता।" : "Device behavior is unverified. CSV export is plaintext. Uninstall, data clearing or device-key loss can lose passwords. This guide never reads or opens the vault."};
            // "download" is also a key in HI; the two lookups are independent, and changing one
            // table does not change the other.
            case "download": return new String[]{hindi ? "डाउनलोड" : "Downloads",
                    hindi ? "डाउनलोड कार्य और पूरी फ़ाइलें अलग हैं। वीडियो डाउनलोडर अभी लंबित हो सकता है।" : "Download tasks and completed files are separate. The Video Downloader entry may still be pending.",
                    hindi ? "1. सेटिंग्स > डाउनलोड और फ़ाइलें खोलें।\n2. डाउनलोड मैनेजर चुनें।\n3. सूची और स्थिति देखें।\n4. नए डाउनलोड से पहले यूआरएल, नेटवर्क, स्थान और अनुमतियाँ जाँचें।" : "1. Open Settings > Downloads & Files.\n2. Choose Download Manager.\n3. Check the existing list and status.\n4. Before a new download, check the URL, network, destination and permissions.",
                    hindi ? "गाइड डाउनलोड शुरू, दोबारा प्रयास, रद्द या हटाता नहीं। सेवा और डिवाइस की सफलता अप्रमाणित है।" : "The guide starts no download and never retries, cancels or deletes a task. Provider and device success are unverified."};
            // Key "video" has three steps; its explanation warns that the tool entry may be
            // pending and that not every site is supported.
            case "video": return new String[]{hindi ? "वीडियो डाउनलोडर" : "Video Downloader",
                    hindi ? "मेरे टूल्स का विकल्प लंबित हो सकता है। हर वेबसाइट या वीडियो समर्थित नहीं है।" : "The existing My Tools entry may be marked Pending. Not every website or video is supported.",
                    hindi ? "1. मेरे टूल्स खोलें।\n2. वीडियो डाउनलोडर चुनें।\n3. उपलब्ध कार्य से पहले वास्तविक स्थिति पढ़ें।" : "1. Open My Tools.\n2. Choose Video Downloader.\n3. Read the actual status before using an available action.",
                    hindi ? "इंजन और वेबसाइट व्यवहार अप्रमाणित है। स्रोत के अधिकार और अनुमतियाँ मानें। गाइड गुणवत्ता, आकार या सफलता नहीं गढ़ता।" : "Engine and website behavior are unverified. Respect source rights and permissions. The guide invents no quality, size or success result."};
            // The longest record: five steps in each language, with step 4 noting that closing the
            // last private tab requests cleanup rather than guaranteeing erasure.
            case "incognito": return new String[]{hindi ? "निजी ब्राउज़िंग / इन्कॉग्निटो" : "Private browsing / Incognito",
                    hindi ? "अस्थायी निजी टैब सामान्य हिस्ट्री या सामान्य सेव टैब में नहीं जुड़ते। अलग वेबव्यू प्रोफ़ाइल जोड़ने की कोशिश होती है; असफल होने पर निजी नेटवर्क लोड रुकते हैं। यह गुमनाम या VPN ब्राउज़िंग नहीं है।" : "Temporary private tabs are not saved to normal history or restored as normal saved tabs. Separate WebView profiles are attempted; private network loads are blocked if profile attachment fails. This is not anonymous or VPN browsing.",
                    hindi ? "1. ऊपर गुप्त आइकन चुनें।\n2. निजी ब्राउज़िंग का लेबल देखें।\n3. स्थिति चिप या प्राइवेसी प्राथमिकताएँ > निजी सत्र स्थिति खोलें।\n4. अस्थायी टैब खुद बंद करें। आखिरी टैब बंद होने पर सफाई का अनुरोध होता है, तुरंत डिस्क मिटने की गारंटी नहीं।\n5. सेव निजी मोड और PIN वाले निजी फ़ाइल स्थान अलग हैं।" : "1. Tap the Incognito icon in the browser top row.\n2. Check the Private browsing label.\n3. Tap its status chip or open Privacy preferences > Private session status.\n4. Close temporary tabs yourself. Closing the last one requests profile cleanup, not guaranteed immediate disk erasure.\n5. Saved Private Mode and PIN-protected Private Space files are different.",
                    hindi ? "वेबसाइट, प्रदाता और एक्सपोर्ट रिकॉर्ड रख सकते हैं। सेव निजी मोड की कुकी/कैश वॉल्ट से एन्क्रिप्ट नहीं हैं। प्रोफ़ाइल, फिंगरप्रिंट और जीवनचक्र की डिवाइस जाँच बाकी है। रोके गए इंजन बदलाव रुके हैं।" : "Websites, providers and exports may retain records. Saved Private Mode cookies/cache are not vault-encrypted. Profile, fingerprint and lifecycle behavior need device tests. Held engine upgrades remain held."};
            // The key is singular "permission". entry("permissions", …) matches no case and yields
            // the settings record instead.
            case "permission": return new String[]{hindi ? "वेबसाइट अनुमतियाँ" : "Website permissions",
                    hindi ? "अनुमतियाँ सटीक वेबसाइट मूल और एंड्रॉयड की अनुमति पर निर्भर हैं।" : "Permissions depend on the exact website origin and Android grants.",
                    hindi ? "1. वेबसाइट खुद खोलें।\n2. साइट सेटिंग्स खोलें।\n3. सटीक साइट और अनुमति जाँचें।\n4. अपनी इच्छा से ही बदलें।" : "1. Open the website yourself.\n2. Open the existing Site settings entry.\n3. Check the exact site and permission.\n4. Change it only if you choose.",
                    hindi ? "गाइड अनुमति नहीं देता। एंड्रॉयड पहुँच रोक सकता है। डिवाइस की पूरी जाँच बाकी है।" : "The guide grants no permission. Android may still block access. End-to-end device behavior is unverified."};
            // Key "history" has four steps; the last asks the user to confirm any real clearing
            // themselves.
            case "history": return new String[]{hindi ? "हिस्ट्री और डेटा हटाना" : "History and clear data",
                    hindi ? "डेटा हटाने से लॉगआउट या स्थानीय रिकॉर्ड का नुकसान हो सकता है।" : "Clearing data can sign you out or remove local records.",
                    hindi ? "1. प्राइवेसी और सुरक्षा खोलें।\n2. प्राइवेसी प्राथमिकताओं में ब्राउज़िंग डेटा हटाएँ खोजें।\n3. सटीक श्रेणियाँ पढ़ें।\n4. वास्तविक कार्य खुद पक्का करें; ज़रूरी डेटा पर डेमो न करें।" : "1. Open Privacy & Security.\n2. Find Clear browsing data inside Privacy preferences.\n3. Read the exact categories.\n4. Confirm a real action yourself; do not demonstrate on important data.",
                    hindi ? "गाइड कुछ नहीं हटाता। सहायता कार्य पूरा होने या वापस पाने की गारंटी नहीं देती।" : "The guide clears nothing. Completion and undo are not guaranteed by help."};
            // This case is the target of default below, so it must remain. Without it, default
            // would call entry("settings") on itself again and again until a StackOverflowError.
            case "settings": return new String[]{hindi ? "सेटिंग खोजें" : "Find a setting",
                    hindi ? "सेटिंग के नाम और इस्तेमाल के सवाल के लिए एक ही खोज बार है।" : "Use the same search bar for setting names and how-to questions.",
                    hindi ? "1. वॉलपेपर या डाउनलोड जैसा नाम लिखें।\n2. खोज पूरी करें।\n3. मेल खाती सेटिंग या उसका गाइड चुनें।\n4. मेल न मिले तो सवाल बदलें।" : "1. Enter a name such as wallpaper or downloads.\n2. Finish your search.\n3. Choose a matching setting or request its guide.\n4. If nothing matches, edit your original query.",
                    hindi ? "गाइड का मिलान स्थानीय और सीमित है। सभी अंदरूनी रास्तों की जाँच बाकी है।" : "Guide matching is local and limited. Complete deep-route coverage is unverified."};
            // Key "pdf" explains that merging or extracting may rasterize pages, and its four
            // steps all use disposable inputs.
            case "pdf": return new String[]{hindi ? "PDF स्टूडियो" : "PDF studio",
                    hindi ? "मौजूदा टूल PDF पढ़ते, चित्र बदलते, पेज जोड़ते या निकालते और वर्तमान पेज PDF बनाते हैं। जोड़ने या निकालने पर पेज चित्र बन सकते हैं।" : "Existing tools read PDFs, convert images, merge or extract pages, and save the current page as PDF. Merging or extraction may rasterize pages.",
                    hindi ? "1. PDF स्टूडियो खोजें।\n2. टूल खुद खोलें।\n3. परीक्षण PDF या चित्र चुनें।\n4. परिणाम खुद देखें।" : "1. Search for PDF studio.\n2. Open the tool yourself.\n3. Select a disposable PDF or image.\n4. Inspect the output yourself.",
                    hindi ? "फ़ाइल चयन और डिवाइस जाँच बाकी है। व्यूअर कॉपी की आकार सीमा है। गाइड फ़ाइल अपने आप नहीं बनाता।" : "Picker and device behavior need testing. Viewer copying has size limits. The guide creates no file automatically."};
            // Key "office" lists the four previewed formats: ZIP, DOCX, XLSX and PPTX. The note
            // disclaims full layout fidelity.
            case "office": return new String[]{hindi ? "ऑफ़िस / ZIP प्रीव्यू" : "Office / ZIP previews",
                    hindi ? "ZIP, DOCX, XLSX और PPTX के सीमित केवल-पढ़ने वाले प्रीव्यू हैं।" : "Bounded read-only previews exist for ZIP, DOCX, XLSX and PPTX content.",
                    hindi ? "1. डाउनलोड या फ़ाइलें खोलें।\n2. समर्थित परीक्षण फ़ाइल खुद चुनें।\n3. प्रीव्यू या बताई त्रुटि पढ़ें।" : "1. Open Downloads or Files.\n2. Choose a supported test file yourself.\n3. Read the preview or the stated error.",
                    hindi ? "पूरे ऑफ़िस लेआउट, ZIP निकालने/बदलने और पूर्ण ऑफ़िस रेंडरिंग का दावा नहीं है। फोन जाँच बाकी है।" : "Full Office layout fidelity, ZIP extraction/editing and complete Office rendering are not claimed. Phone tests are pending."};
            // Key "ocr" has three steps; its note says the guide opens no private image.
            case "ocr": return new String[]{hindi ? "चित्र का टेक्स्ट / ओसीआर" : "Image text / OCR",
                    hindi ? "डिवाइस ओसीआर चित्र से टेक्स्ट पढ़ता है। सटीकता चित्र, भाषा और इंजन पर निर्भर है।" : "On-device OCR reads text from images. Accuracy varies with image quality, language and engine.",
                    hindi ? "1. ओसीआर या टेक्स्ट निकालें खोजें।\n2. परीक्षण चित्र खुद चुनें।\n3. परिणाम मूल से मिलाएँ।" : "1. Search for OCR or Extract text.\n2. Select a disposable image yourself.\n3. Compare the result with the original.",
                    hindi ? "इंजन की उपलब्धता और सटीकता फोन पर जाँची नहीं गई। गाइड निजी चित्र नहीं खोलता।" : "Native engine availability and accuracy are not phone-verified. The guide opens no private image."};
            // Key "media" has four steps that end by checking playback, seeking and audio sync.
            case "media": return new String[]{hindi ? "मीडिया प्लेयर" : "Media Player",
                    hindi ? "मौजूदा मीडिया टूल स्थानीय और ऑनलाइन प्लेबैक देते हैं, जो फ़ाइल, कोडेक और डिवाइस पर निर्भर है।" : "Existing media tools support local and remote playback, subject to file, codec and device limits.",
                    hindi ? "1. मीडिया और स्मार्ट टूल खोलें।\n2. वीडियो प्लेयर या ऑडियो/संगीत चुनें।\n3. परीक्षण फ़ाइल खुद चुनें।\n4. प्लेबैक, आगे-पीछे और आवाज़ का तालमेल देखें।" : "1. Open Media & Smart Tools.\n2. Choose Video Player or Audio / Music.\n3. Select a disposable playable file yourself.\n4. Observe playback, seek and audio sync.",
                    hindi ? "कोडेक, सहजता और पिक्चर-इन-पिक्चर की डिवाइस जाँच बाकी है। हर फ़ाइल की गारंटी नहीं।" : "Codec support, smoothness and picture-in-picture need device testing. No guarantee for every file."};
            // The closing note gives the same figures in both languages: download up to 100 MB or
            // 9 seconds, and upload up to 10 MB or 5 seconds. Changing a bound means editing both
            // literals.
            case "speed": return new String[]{hindi ? "नेटवर्क स्पीड टेस्ट" : "Network Speed Test",
                    hindi ? "असली स्पीड टेस्ट नेटवर्क डेटा खर्च करता है। लिखित गाइड ऑफलाइन है।" : "A real speed test uses network data. The written guide itself is offline.",
                    hindi ? "1. मेरे टूल्स > नेटवर्क स्पीड टेस्ट खोलें।\n2. डेटा और स्रोत की सीमाएँ पढ़ें।\n3. अपनी इच्छा से ही टेस्ट शुरू करें।" : "1. Open My Tools > Network Speed Test.\n2. Read the data and source limits.\n3. Start the real test only if you choose.",
                    hindi ? "सोर्स सीमा: डाउनलोड 100 MB / 9 सेकंड तक; वैकल्पिक अपलोड 10 MB / 5 सेकंड तक। क्रोम तुलना या गति की गारंटी नहीं। डिवाइस जाँच बाकी है।" : "Source bounds: download up to 100 MB / 9 seconds; optional upload up to 10 MB / 5 seconds. Not a Chrome comparison or guaranteed speed. Device testing is pending."};
            // Key "storage" warns that matching names and sizes do not prove identical bytes;
            // deletion is left to the user in step 3.
            case "storage": return new String[]{hindi ? "स्टोरेज और सफाई" : "Storage and cleanup",
                    hindi ? "स्टोरेज निरीक्षक आकार और सफाई उम्मीदवार दिखाता है। समान नाम और आकार समान बाइट का प्रमाण नहीं।" : "The storage inspector shows sizes and cleanup candidates. Matching names and sizes do not prove identical bytes.",
                    hindi ? "1. स्टोरेज और सफाई खोजें।\n2. आकार, उम्मीदवार और सटीक चयन देखें।\n3. हटाने की पुष्टि खुद करें।" : "1. Search for Storage and cleanup.\n2. Inspect sizes, candidates and exact selections.\n3. Confirm any deletion yourself.",
                    hindi ? "गाइड कभी नहीं हटाता। खाली जगह और हटने की सफलता की जाँच चाहिए, सिर्फ़ स्क्रीन का दावा नहीं।" : "The guide never deletes. Freed bytes and deletion success need verification, not optimistic UI alone."};
            // Key "notify" has only two steps. It separates live-page alerts from the page
            // monitor.
            case "notify": return new String[]{hindi ? "वेबसाइट सूचनाएँ" : "Website notifications",
                    hindi ? "खुले पेज की सूचनाएँ और पेज मॉनिटर अलग हैं। यह बैकग्राउंड वेब पुश नहीं है।" : "Live-page notifications and Page monitor are different. This is not background web push.",
                    hindi ? "1. वेबसाइट सूचनाओं की जानकारी पढ़ें।\n2. सार्वजनिक पेज की निगरानी के लिए अलग पेज मॉनिटर चुनें।" : "1. Read the explanation in Website notifications.\n2. Use Page monitor separately for public-page monitoring.",
                    hindi ? "एंड्रॉयड अनुमति, डोज़ या नेटवर्क से सूचना रुक या देर से आ सकती है। निजी लॉगिन साइट निगरानी का दावा नहीं।" : "Android permission, Doze or network conditions may block or delay alerts. Monitoring private authenticated sites is not claimed."};
            // Key "backup" has three steps in each language and stresses that owner backup,
            // password CSV and the notes Vault are distinct tools.
            case "backup": return new String[]{hindi ? "बैकअप और रिकवरी" : "Backup and recovery",
                    hindi ? "मालिक बैकअप, पासवर्ड CSV और नोट वॉल्ट अलग टूल हैं।" : "Owner backup, password CSV and the notes Vault are different tools.",
                    hindi ? "1. मौजूदा मालिक बैकअप रास्ता खोलें।\n2. सटीक श्रेणियाँ, फ़ाइल और पासफ्रेज़ चेतावनी पढ़ें।\n3. अलग अनुमति वाले परीक्षण डेटा पर ही अभ्यास करें।" : "1. Open the existing owner backup route.\n2. Read the exact categories, file and passphrase warning.\n3. Practice only on separately authorized dummy data.",
                    hindi ? "गाइड एक्सपोर्ट या रीस्टोर नहीं करता। क्लाउड खाता/सिंक बैकअप नहीं है। बैकअप वापसी फोन पर जाँची नहीं गई। ड्राइव बैकअप रुका है।" : "The guide exports or restores nothing. No cloud account/sync backup is available. Backup roundtrip is not phone-tested."};
            // Key "ai" describes features this source lacks; step 3 warns against treating Coming
            // Soon entries as working.
            case "ai": return new String[]{hindi ? "सेवाएँ और प्लगइन" : "Services and plugins",
                    hindi ? "इस सोर्स में एआई सेवा, लाइव खाता सिंक और प्लगइन उपलब्ध सुविधाएँ नहीं हैं।" : "An AI service, live account sync and plugins are not available features in this source.",
                    hindi ? "1. मौजूदा गाइड विषय देखें।\n2. हर सीमा पढ़ें।\n3. जल्द आने वाला विकल्प काम करता हुआ न मानें।" : "1. Browse the existing guide topics.\n2. Read each stated limit.\n3. Do not treat Coming Soon as working.",
                    hindi ? "लैब्स बंद हैं। रेफरल, खाता और काउंटर सर्वर का काम अनुमति और जाँच तक रुका है।" : "Labs gates are disabled. Referral, account and counter server work remains pending approval and verification."};
            // Key "demos" limits help to written steps and tells the user never to use real
            // credentials or destructive actions to move a demo forward.
            case "demos": return new String[]{hindi ? "गाइड सहायता" : "Guided help",
                    hindi ? "लिखित चरण उपलब्ध हैं। लाइव हाइलाइट, पूरा होने की पहचान और सिमुलेशन लागू नहीं हैं।" : "Written step-by-step help is available. Live control highlights, completion detection and simulations are not implemented.",
                    hindi ? "1. लिखित चरण पढ़ें।\n2. मौजूदा नियंत्रण खुद चलाएँ।\n3. परिणाम खुद देखें।" : "1. Read the written steps.\n2. Operate existing controls yourself.\n3. Observe the result personally.",
                    hindi ? "झूठी सफलता या अपने आप कार्य नहीं। डेमो बढ़ाने के लिए असली पासवर्ड, हटाना, रीस्टोर या अनुमति न दें।" : "No fake success or automatic action. Never use real passwords, deletion, restore or permission grants just to advance a demo."};
            // Key "language" describes English and Hindi as the two guide languages. The record
            // itself follows only the hindi argument passed in by the caller.
            case "language": return new String[]{hindi ? "गाइड की भाषा" : "Guide language",
                    hindi ? "गाइड चुनी ऐप भाषा में है: अंग्रेज़ी या हिंदी। मिलान सीमित स्थानीय शब्दकोश से होता है।" : "The guide follows the selected app language: English or Hindi. Matching uses a bounded local dictionary.",
                    hindi ? "1. सेटिंग्स में ऐप भाषा चुनें।\n2. छोटा नाम या इस्तेमाल का सवाल लिखें।\n3. अस्पष्ट सवाल पर विषय चुनें।\n4. अनजान सवाल बदलें।" : "1. Choose the app language in Settings.\n2. Enter a short setting name or how-to question.\n3. Choose a topic if the query is ambiguous.\n4. Edit an unknown query.",
                    hindi ? "हर वर्तनी या सवाल समझ में आने का दावा नहीं। सहायता के लिए बाहरी सेवा नहीं; एंड्रॉयड आवाज़ अलग है और नेटवर्क इस्तेमाल कर सकती है।" : "Not every spelling or question is understood. No external service is used for help; Android speech is separate and may use a network."};
            // Any unlisted key yields the settings record through one recursive call that keeps
            // the same hindi flag. This covers an empty key and keys in different case; for
            // example, entry("Wallpaper", false) returns "Find a setting", not the wallpaper
            // record.
            default: return entry("settings", hindi);
        }
    }
}
