/*
 * Fills a caller-supplied map whose keys are English message texts for PDF features and whose
 * values are their Hindi wording, so a lookup by the English text returns the Hindi one. Each
 * entry is added with putIfAbsent, so a key already in the map keeps its earlier value and is
 * never overwritten here. After its own entries, fill hands the same map to Fix453r12.fill.
 * compose passes that map, with one string, through to Fix453r12.compose. The two classes
 * therefore share one map, and the entries written here are already in place when Fix453r12.fill
 * runs.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Hi450Pdf: Hindi strings for the PDF features. */
final class Hi450Pdf {
    /**
     * Private constructor: the class holds only static methods and cannot be instantiated from
     * outside.
     */
    private Hi450Pdf() {}

    /**
     * Mutates hi in place and returns nothing. hi must be a non-null, modifiable map: putIfAbsent
     * on a null reference throws NullPointerException, and an unmodifiable map such as one from
     * Map.of throws UnsupportedOperationException.
     */
    static void fill(java.util.Map<String, String> hi) {
        // putIfAbsent writes only when the key is absent or mapped to null, so calling fill twice
        // leaves the first values in place. The key must match the caller's English text exactly,
        // including case, punctuation and spacing, or the lookup misses.
        hi.putIfAbsent("This PDF is password-protected", "यह PDF पासवर्ड से सुरक्षित है");
        hi.putIfAbsent("This PDF is password-protected and can't be opened in Private Space",
                "यह PDF पासवर्ड से सुरक्षित है और प्राइवेट स्पेस में नहीं खुल सकती");
        hi.putIfAbsent("This PDF can't be opened in Private Space", "यह PDF प्राइवेट स्पेस में नहीं खुल सकती");
        hi.putIfAbsent("This PDF can't be opened here", "यह PDF यहाँ नहीं खुल सकती");
        hi.putIfAbsent("This page can't be shown", "यह पेज नहीं दिखाया जा सकता");
        // Placeholders follow java.util.Formatter syntax, and each value keeps the same specifiers
        // as its key, so the same arguments fit both. Formatting this value with 3 and 12 gives
        // "पेज 3 / 12".
        hi.putIfAbsent("Page %1$d of %2$d", "पेज %1$d / %2$d");
        hi.putIfAbsent("Page %d", "पेज %d");
        hi.putIfAbsent("Page %d text", "पेज %d का टेक्स्ट");
        hi.putIfAbsent("Next →", "अगला →");
        hi.putIfAbsent("Cancel came too late: the file was already saved.", "रद्द करने में देर हो गई: फ़ाइल पहले ही सेव हो चुकी थी।");
        // The singular and plural forms are separate keys with their own Hindi values (हुई versus
        // हुईं). Choosing the key by count happens outside this map.
        hi.putIfAbsent("1 image saved", "1 इमेज सेव हुई");
        hi.putIfAbsent("%d images saved", "%d इमेज सेव हुईं");
        hi.putIfAbsent("1 page", "1 पेज");
        hi.putIfAbsent("%d pages", "%d पेज");
        hi.putIfAbsent("Locked", "लॉक है");
        hi.putIfAbsent("Could not keep the password on the compressed copy. Nothing was saved.",
                "कंप्रेस की गई कॉपी पर पासवर्ड नहीं रखा जा सका। कुछ भी सेव नहीं हुआ।");
        hi.putIfAbsent("The password was removed in this copy. Use Lock to protect it again.",
                "इस कॉपी से पासवर्ड हटा दिया गया। फिर से सुरक्षित करने के लिए लॉक इस्तेमाल करें।");
        hi.putIfAbsent("The compressed copy keeps your password.", "कंप्रेस की गई कॉपी में आपका पासवर्ड बना रहता है।");
        hi.putIfAbsent("Skipped %s: damaged or password-protected",
                "%s छोड़ी गई: खराब है या पासवर्ड से सुरक्षित है");
        hi.putIfAbsent("This PDF is password-protected. Unlock it first in PDF tools.",
                "यह PDF पासवर्ड से सुरक्षित है। पहले PDF टूल्स में इसे अनलॉक करें।");
        // Limits such as 10 pages here, and 100 edits, 4-96 points and 64MB below, are literal
        // text, not placeholders. Changing a limit means editing both the key and the value, or
        // the lookup no longer matches.
        hi.putIfAbsent("Visual edit works on PDFs of up to 10 pages",
                "विज़ुअल एडिट 10 पेज तक की PDF पर चलता है");
        hi.putIfAbsent("Could not open visual editor: this PDF is damaged or not supported",
                "विज़ुअल एडिटर नहीं खुल सका: यह PDF खराब है या सपोर्ट नहीं होती");
        hi.putIfAbsent("Visual copy limited to 10 pages", "विज़ुअल कॉपी 10 पेज तक सीमित");
        // Positional indexes %1$d, %2$d and %3$d tie each number to its argument. A translation
        // can reorder them without the caller changing its argument order.
        hi.putIfAbsent("Page %1$d / %2$d · %3$d replacements · max 10 pages / 100 edits",
                "पेज %1$d / %2$d · %3$d बदलाव · अधिकतम 10 पेज / 100 एडिट");
        hi.putIfAbsent("Size must be 4-96 points", "साइज़ 4-96 पॉइंट होना चाहिए");
        hi.putIfAbsent("Maximum 100 replacements", "अधिकतम 100 बदलाव");
        hi.putIfAbsent("Copy exceeds 64MB", "कॉपी 64MB से ज़्यादा है");
        hi.putIfAbsent("Max 10 pages. Drag a box over text. Preview, then save a NEW lower-resolution image-based PDF. Original unchanged. No automatic find, same-font guarantee or reflow. Searchable text, forms, links and signatures are lost in the copy.",
                "अधिकतम 10 पेज। टेक्स्ट पर बॉक्स खींचें। प्रीव्यू देखें, फिर एक नई कम-रिज़ॉल्यूशन वाली इमेज-आधारित PDF सेव करें। मूल फ़ाइल नहीं बदलती। अपने-आप ढूँढना, वही फ़ॉन्ट या रीफ़्लो की गारंटी नहीं। कॉपी में सर्च लायक टेक्स्ट, फ़ॉर्म, लिंक और सिग्नेचर नहीं रहेंगे।");
        // Both the key and the value end in a space, so text joined after them stays separated.
        // Dropping the space from the key breaks the lookup, and dropping it from the value runs
        // the words together.
        hi.putIfAbsent("Lower-resolution image copy: quality decreases as page count grows (8MP total, max 10 pages). About ",
                "कम रिज़ॉल्यूशन वाली इमेज कॉपी: पेज बढ़ने पर क्वालिटी घटती है (कुल 8 मेगापिक्सल, अधिकतम 10 पेज)। लगभग ");
        hi.putIfAbsent("Saved new PDF copy. Original untouched.", "नई PDF कॉपी सेव हुई। मूल फ़ाइल नहीं बदली।");
        hi.putIfAbsent("Saved new PNG copy. Original untouched.", "नई PNG कॉपी सेव हुई। मूल फ़ाइल नहीं बदली।");
        hi.putIfAbsent("A new %1$d × %2$d copy is used. EXIF/GPS is stripped.", "एक नई %1$d × %2$d कॉपी इस्तेमाल होती है। एग्ज़िफ़/जीपीएस हटा दिया जाता है।");
        hi.putIfAbsent("This is a sampled preview, not original resolution.", "यह सैंपल प्रीव्यू है, असली रेज़ोल्यूशन नहीं।");
        hi.putIfAbsent("This PDF is protected or signed, so marks can't be saved. Visual edit makes an image copy.",
                "यह PDF सुरक्षित है या डिजिटल साइन की हुई है, इसलिए इस पर मार्क सेव नहीं हो सकते। विज़ुअल एडिट इसकी इमेज कॉपी बनाता है।");
        hi.putIfAbsent("Saving works for up to %d pages at once. Select a group in Pages before saving.",
                "एक बार में %d पेज तक सेव होते हैं। सेव करने से पहले पेज में एक ग्रुप चुनें।");
        hi.putIfAbsent("Export up to %d pages at once. Select a smaller group in Pages.",
                "एक बार में %d पेज तक एक्सपोर्ट करें। पेज में छोटा ग्रुप चुनें।");
        hi.putIfAbsent("This PDF has more than 2000 pages, which is too many to open here",
                "इस PDF में 2000 से ज़्यादा पेज हैं, जो यहाँ खोलने के लिए बहुत ज़्यादा हैं");
        // Only the surrounding words are translated; the app name inside the string stays as it is
        // in the value.
        hi.putIfAbsent("Your scan was restored after Android closed Rabex Browser in the background",
                "एंड्रॉयड ने Rabex Browser को बैकग्राउंड में बंद किया था, आपका स्कैन वापस लाया गया");
        hi.putIfAbsent("No readable text was found, so nothing is searchable.", "पढ़ने लायक टेक्स्ट नहीं मिला, इसलिए कुछ भी खोजने लायक नहीं है।");
        hi.putIfAbsent("searchable text added (%d words)", "खोजने लायक टेक्स्ट जोड़ा गया (%d शब्द)");
        hi.putIfAbsent("%d words could not be added (no matching font on this phone)", "%d शब्द नहीं जोड़े जा सके (इस फ़ोन में मिलता फ़ॉन्ट नहीं)");
        hi.putIfAbsent("The Rabex stamp could not be added.", "Rabex स्टैम्प नहीं जोड़ा जा सका।");
        hi.putIfAbsent("reading text", "टेक्स्ट पढ़ा जा रहा है");
        hi.putIfAbsent("Summarising", "सारांश बन रहा है");
        // %s takes an already formatted string rather than a number, so any rounding of the dpi
        // happens before this text is formatted.
        hi.putIfAbsent("This PDF is already blurry: its pages are photos of about %s dpi. Compressing will not make them sharper. If you need sharp text, choose the ORIGINAL PDF (from before it was compressed).",
                "यह PDF पहले से ही धुंधली है: इसके पेज लगभग %s dpi की फ़ोटो हैं। कंप्रेस करने से ये साफ़ नहीं होंगे। साफ़ टेक्स्ट चाहिए तो ओरिजिनल PDF (जो कंप्रेस से पहले थी) चुनें।");
        hi.putIfAbsent("Preview: %s", "प्रीव्यू: %s");
        hi.putIfAbsent("Smallest readable size ~%s.", "सबसे छोटा पढ़ने लायक साइज़ ~%s.");
        hi.putIfAbsent("At %s the pages would no longer be readable.", "%s में पेज पढ़ने लायक नहीं रहेंगे.");
        hi.putIfAbsent("Text, fonts and drawings alone take %s.", "टेक्स्ट, फ़ॉन्ट और ड्रॉइंग अकेले %s के हैं.");
        hi.putIfAbsent("Below is the first page of the readable %s file.", "नीचे %s वाली पढ़ने लायक फ़ाइल का पहला पेज है.");
        hi.putIfAbsent("Still above %s", "अब भी %s से ज़्यादा");
        hi.putIfAbsent("%1$s: pictures are now below readable quality (%2$s). Check the preview carefully before saving.",
                "%1$s: तस्वीरें अब पढ़ने लायक क्वालिटी से नीचे हैं (%2$s)। सेव करने से पहले प्रीव्यू ध्यान से देखें।");
        hi.putIfAbsent("Text, fonts and drawings alone take %s; it can't get smaller than that.",
                "टेक्स्ट, फ़ॉन्ट और ड्रॉइंग अकेले %s के हैं, इससे छोटा नहीं हो सकता।");
        hi.putIfAbsent("Make it anyway", "फिर भी बनाओ");
        hi.putIfAbsent("1 edit saved into the PDF.", "1 एडिट PDF में सेव हुआ।");
        hi.putIfAbsent("%d edits saved into the PDF.", "%d एडिट PDF में सेव हुए।");
        hi.putIfAbsent("Selected pages saved as a new PDF.", "चुने गए पेज नई PDF के रूप में सेव हुए।");
        hi.putIfAbsent("Rabex stamp added on the last page.", "आखिरी पेज पर Rabex स्टैम्प जोड़ा गया।");
        hi.putIfAbsent("The stamp could not be added.", "स्टैम्प नहीं जोड़ा जा सका।");
        hi.putIfAbsent("Opening PDF", "PDF खुल रही है");
        hi.putIfAbsent("Opens only with your password.", "सिर्फ़ आपके पासवर्ड से खुलेगी।");
        hi.putIfAbsent("Printing allowed.", "प्रिंट करने की अनुमति है।");
        hi.putIfAbsent("Printing blocked.", "प्रिंट करना बंद है।");
        // The trailing colon and space belong to the key, so text appended after the looked-up
        // label stays separated from it.
        hi.putIfAbsent("Permissions password (keep it to change the limits later): ", "अनुमति पासवर्ड (बाद में सीमाएँ बदलने के लिए संभालकर रखें): ");
        hi.putIfAbsent("Pictures are below readable quality.", "तस्वीरें पढ़ने लायक क्वालिटी से नीचे हैं।");
        hi.putIfAbsent("This PDF was already well compressed.", "यह PDF पहले से ही अच्छी तरह कंप्रेस थी।");
        hi.putIfAbsent("The digital signature is not valid in this copy.", "इस कॉपी में डिजिटल सिग्नेचर मान्य नहीं है।");
        hi.putIfAbsent("Saved without the Rabex stamp so it stays under your target.", "Rabex स्टैम्प के बिना सेव किया ताकि साइज़ आपके लक्ष्य से कम रहे।");
        hi.putIfAbsent("and %d more", "और %d");
        hi.putIfAbsent("%d files created", "%d फ़ाइलें बनीं");
        hi.putIfAbsent("All saved in %s.", "सब %s में सेव हुईं।");
        hi.putIfAbsent("Signature placed on page %d. The rest of the page stays as it was (text selectable).",
                "पेज %d पर सिग्नेचर लगाया गया। बाकी पेज पहले जैसा है (टेक्स्ट चुना जा सकता है)।");
        // The first argument is a string and the second an integer byte count (%2$d), so passing a
        // non-integer second argument to Formatter throws IllegalFormatConversionException.
        hi.putIfAbsent("Target %1$s: reached (%2$d bytes).", "लक्ष्य %1$s: पूरा हुआ (%2$d बाइट)।");
        hi.putIfAbsent("Bigger than your %s target (smallest readable).", "आपके %s लक्ष्य से बड़ी (सबसे छोटी पढ़ने लायक)।");
        hi.putIfAbsent("%d days ago", "%d दिन पहले");
        hi.putIfAbsent("Lined page added. Write on it with Draw.", "लाइन वाला पेज जोड़ा गया। ड्रॉ से उस पर लिखें।");
        hi.putIfAbsent("Grid page added. Write on it with Draw.", "ग्रिड वाला पेज जोड़ा गया। ड्रॉ से उस पर लिखें।");
        hi.putIfAbsent("Blank page added. Write on it with Draw.", "खाली पेज जोड़ा गया। ड्रॉ से उस पर लिखें।");
        // Called last, with the same map, so every entry above is already present when
        // Fix453r12.fill runs. Anything it adds or changes lands in that same map.
        Fix453r12.fill(hi);
    }

    /**
     * Returns whatever Fix453r12.compose builds from hi and stillOver, unchanged. If the result
     * depends on entries added by fill, fill must run on the same map before this call.
     */
    static String compose(java.util.Map<String, String> hi, String stillOver) {
        return Fix453r12.compose(hi, stillOver);
    }
}
