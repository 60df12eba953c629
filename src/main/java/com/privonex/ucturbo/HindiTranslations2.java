/*
 * Supplies Hindi text for English interface strings and holds two precompiled patterns shared by
 * every call. `fill` adds fixed English-to-Hindi pairs to a caller-supplied map with
 * `putIfAbsent`, so any entry already present for a key is left as it is. `compose` handles two
 * sentences whose file count varies, which fixed keys cannot cover. It matches the whole key
 * against a pattern and puts the captured digits in front of a fixed Hindi sentence.
 */
package com.privonex.ucturbo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Hindi translations keyed by the English source text.
final class HindiTranslations2 {
    /**
     * The private constructor blocks instances, since every member is static.
     */
    private HindiTranslations2() {}

    /**
     * The pattern captures 1 to 7 digits as group 1. "files?" accepts both "file" and "files", so
     * "Checked 1 private file. None of them are in your phone's Gallery, so nothing was deleted."
     * also matches.
     */
    private static final Pattern CHECKED = Pattern.compile(
            "Checked ([0-9]{1,7}) private files?\\. None of them are in your phone's Gallery,"
                    + " so nothing was deleted\\."
    );
    /**
     * The ellipsis here is the single character "…", so a key written with three periods will not
     * match.
     */
    private static final Pattern CHECKING = Pattern.compile(
            "Checking ([0-9]{1,7}) private files? against your Gallery… Nothing is deleted"
                    + " unless Android asks you first\\."
    );

    /**
     * Uses `putIfAbsent` throughout, so calling this again, or on a map that already has some
     * keys, never overwrites existing values.
     */
    static void fill(Map<String, String> t) {
        t.putIfAbsent("TeraBox links aren't supported in Rabex Browser yet. Nothing queued.",
                "TeraBox लिंक अभी Rabex Browser में सपोर्ट नहीं हैं। कुछ भी कतार में नहीं डाला गया।");

        t.putIfAbsent("Telegram links aren't supported in Rabex Browser yet.",
                "टेलीग्राम लिंक अभी Rabex Browser में सपोर्ट नहीं हैं।");

        // The "a" and "an" variants map to the same Hindi because Hindi has no article. The %s
        // placeholder is kept so the looked-up string can still be formatted with the same
        // argument.
        t.putIfAbsent("Paste a %s link above, then tap Download.",
                "ऊपर %s लिंक पेस्ट करें, फिर डाउनलोड पर टैप करें।");
        t.putIfAbsent("Paste an %s link above, then tap Download.",
                "ऊपर %s लिंक पेस्ट करें, फिर डाउनलोड पर टैप करें।");

        t.putIfAbsent("web", "वेब");

        t.putIfAbsent("After the link is checked, the review screen lets you pick the network"
                + " (Wi-Fi only, mobile data or any) and shows where the file is saved.",
                "लिंक जाँचने के बाद अगली स्क्रीन पर आप नेटवर्क चुन सकते हैं"
                        + " (सिर्फ़ Wi-Fi, मोबाइल डेटा या कोई भी) और वहीं दिखता है कि फ़ाइल कहाँ सेव होगी।");

        t.putIfAbsent("This private file was locked with a key that is missing on this phone,"
                + " so it can't be opened. The file is kept unchanged.",
                "यह प्राइवेट फ़ाइल जिस चाबी से लॉक थी, वह इस फ़ोन पर नहीं मिली, इसलिए यह खुल नहीं सकती।"
                        + " फ़ाइल जैसी थी वैसी ही रखी गई है।");

        // The keys with and without "(%s)" are separate entries. A key must equal the English text
        // character for character, so each variant needs its own pair.
        t.putIfAbsent("Preview downloads the selected video and audio (%s) into app storage,"
                + " then merges them. No public file is saved. Unused working files are cleared after a day.",
                "प्रीव्यू चुने गए वीडियो और ऑडियो (%s) को ऐप स्टोरेज में डाउनलोड करके जोड़ता है।"
                        + " कोई पब्लिक फ़ाइल सेव नहीं होती। बिना काम की फ़ाइलें एक दिन बाद हटा दी जाती हैं।");
        t.putIfAbsent("Preview downloads the selected video and audio into app storage,"
                + " then merges them. No public file is saved. Unused working files are cleared after a day.",
                "प्रीव्यू चुने गए वीडियो और ऑडियो को ऐप स्टोरेज में डाउनलोड करके जोड़ता है।"
                        + " कोई पब्लिक फ़ाइल सेव नहीं होती। बिना काम की फ़ाइलें एक दिन बाद हटा दी जाती हैं।");

        // The positional specifiers %1$s and %2$s are kept in the same order, so the same two
        // arguments format correctly in either language.
        t.putIfAbsent("%1$s / %2$s downloaded", "%1$s / %2$s डाउनलोड हुआ");
        t.putIfAbsent("%s downloaded", "%s डाउनलोड हुआ");

        // The Hindi keeps the %d specifier, so the argument must still be an integer. Passing a
        // string would make formatting throw.
        t.putIfAbsent("Checking page media. Up to %d seconds left. Nothing downloaded.",
                "पेज का मीडिया जाँच रहे हैं। ज़्यादा से ज़्यादा %d सेकंड बाकी। अभी कुछ डाउनलोड नहीं हुआ।");
        t.putIfAbsent("Waiting for source page. Up to %d seconds left. Nothing downloaded.",
                "सोर्स पेज का इंतज़ार है। ज़्यादा से ज़्यादा %d सेकंड बाकी। अभी कुछ डाउनलोड नहीं हुआ।");
        t.putIfAbsent("No video found on this Instagram page within 30 seconds."
                + " The post may be private or need sign-in. Nothing downloaded.",
                "30 सेकंड में इस इंस्टाग्राम पेज पर कोई वीडियो नहीं मिला। पोस्ट प्राइवेट हो सकती है या साइन-इन माँग सकती है।"
                        + " कुछ भी डाउनलोड नहीं हुआ।");
        t.putIfAbsent("No supported media found on this page within 30 seconds."
                + " Nothing downloaded.",
                "30 सेकंड में इस पेज पर कोई सपोर्टेड मीडिया नहीं मिला। कुछ भी डाउनलोड नहीं हुआ।");

        t.putIfAbsent("Downloading video and audio",
                "वीडियो और ऑडियो डाउनलोड हो रहे हैं");
        t.putIfAbsent("Merging video and audio",
                "वीडियो और ऑडियो जोड़े जा रहे हैं");

        t.putIfAbsent("Couldn't reach YouTube. Check your connection and try again."
                + " Nothing queued.",
                "यूट्यूब तक नहीं पहुँच पाए। कनेक्शन देखें और फिर कोशिश करें। कुछ भी कतार में नहीं डाला गया।");
        t.putIfAbsent("This YouTube video can't be downloaded here. Nothing queued.",
                "यह यूट्यूब वीडियो यहाँ डाउनलोड नहीं हो सकता। कुछ भी कतार में नहीं डाला गया।");
        t.putIfAbsent("track", "ट्रैक");
        t.putIfAbsent("Couldn't read this video's details. Try again later. Nothing downloaded.",
                "इस वीडियो की जानकारी नहीं पढ़ पाए। बाद में फिर कोशिश करें। कुछ भी डाउनलोड नहीं हुआ।");
        t.putIfAbsent("Another check is still stopping. Try again in a moment.",
                "पिछली जाँच अभी रुक रही है। थोड़ी देर में फिर कोशिश करें।");

        // These limits are literal text inside both the key and the value. If the English number
        // changes, the old key no longer matches and the Hindi number must be changed to agree.
        t.putIfAbsent("Vault limit: 500 entries", "वॉल्ट सीमा: 500 आइटम");
        t.putIfAbsent("Vault capacity: 512 MB", "वॉल्ट क्षमता: 512 MB");
        t.putIfAbsent("Recovery key must contain 64 hexadecimal characters",
                "रिकवरी कुंजी में 64 हेक्साडेसिमल अक्षर होने चाहिए");
        t.putIfAbsent("Maximum 128 MB per item", "हर आइटम ज़्यादा से ज़्यादा 128 MB");
        t.putIfAbsent("Text preview limit: 100k characters", "टेक्स्ट प्रीव्यू सीमा: 100k अक्षर");
        t.putIfAbsent("Protected PDF or over 100 pages. Storage kept; preview unavailable.",
                "सुरक्षित PDF या 100 से ज़्यादा पेज। फ़ाइल सुरक्षित है; प्रीव्यू उपलब्ध नहीं।");
        t.putIfAbsent("Vault is locked", "वॉल्ट लॉक है");

        t.putIfAbsent("The 100 biggest files. Nothing is deleted.",
                "सबसे बड़ी 100 फ़ाइलें। कुछ भी डिलीट नहीं होता।");
        t.putIfAbsent("Sorted by the date each file last changed",
                "हर फ़ाइल में आखिरी बदलाव की तारीख के हिसाब से");
        t.putIfAbsent("Find duplicate videos in the Media Player",
                "मीडिया प्लेयर में एक जैसे वीडियो ढूँढें");
        t.putIfAbsent("Downloads in progress and saved work",
                "चल रहे डाउनलोड और सेव किया काम");
        t.putIfAbsent("Data each website keeps. Clearing it signs you out.",
                "हर वेबसाइट का रखा डेटा। इसे साफ़ करने पर आप साइन-आउट हो जाएँगे।");
        t.putIfAbsent("Opens after your PIN. Not counted here.",
                "आपके PIN के बाद खुलता है। यहाँ गिना नहीं जाता।");
        t.putIfAbsent("Delete files you pick. Nothing is deleted automatically.",
                "आपकी चुनी फ़ाइलें डिलीट करें। अपने-आप कुछ भी डिलीट नहीं होता।");
        t.putIfAbsent("Still scanning. Try again in a moment.",
                "अभी स्कैन हो रहा है। थोड़ी देर में फिर कोशिश करें।");
        t.putIfAbsent("Files other apps can see on this phone. Some files count in two groups"
                + " (a downloaded video is also a video). Private Space and Vault are not counted.",
                "इस फ़ोन पर वे फ़ाइलें जो दूसरे ऐप देख सकते हैं। कुछ फ़ाइलें दो समूहों में गिनी जाती हैं"
                        + " (डाउनलोड किया वीडियो, वीडियो में भी)। प्राइवेट स्पेस और वॉल्ट नहीं गिने जाते।");
        // %1$d takes an integer count and %2$s a preformatted size. For example, 3 and "2 MB" give
        // "3 फ़ाइलें, 2 MB".
        t.putIfAbsent("%1$d files, %2$s", "%1$d फ़ाइलें, %2$s");
        // Both sides keep the leading space, so the fragment can be appended directly after
        // another string without joining words together.
        t.putIfAbsent(" (%d with unknown size)", " (%d का साइज़ पता नहीं)");
        t.putIfAbsent("Rabex Browser temporary files",
                "Rabex Browser की अस्थायी फ़ाइलें");
        t.putIfAbsent("Nothing is deleted here. Open a section below to see or remove its files.",
                "यहाँ कुछ भी डिलीट नहीं होता। फ़ाइलें देखने या हटाने के लिए नीचे कोई हिस्सा खोलें।");
        // The count 10000 is fixed text, not a placeholder, so it is not formatted from a value.
        t.putIfAbsent("only the first 10000 files counted", "सिर्फ़ पहली 10000 फ़ाइलें गिनी गईं");
        t.putIfAbsent("not available on this phone", "इस फ़ोन पर उपलब्ध नहीं");
        t.putIfAbsent("needs permission to count", "गिनने के लिए अनुमति चाहिए");
        t.putIfAbsent("PDFs", "PDF फ़ाइलें");

        // "of" becomes "/" in the Hindi, while the three positional arguments keep their meaning
        // and order.
        t.putIfAbsent("%1$s · video %2$d of %3$d", "%1$s · वीडियो %2$d / %3$d");
    }

    // Translates the two sentences that carry a file count; returns null for any other text.
    static String compose(Map<String, String> t, String key) {
        // Cheap checks reject most keys before any regex runs. Both target sentences start with
        // 'C' and fall well within 20 to 300 characters, even with a 7-digit count. A null key
        // returns null instead of throwing.
        if (key == null || key.length() < 20 || key.length() > 300 || key.charAt(0) != 'C') {
            return null;
        }
        // `matches()` requires the entire key to fit the pattern, so a sentence with extra text
        // before or after it returns null.
        Matcher checked = CHECKED.matcher(key);
        if (checked.matches()) {
            // Only the captured digits are reused, exactly as written, so "007" stays "007". The
            // Hindi always uses the plural noun, so a count of 1 gives "1 प्राइवेट फ़ाइलें
            // जाँचीं…".
            return checked.group(1) + " प्राइवेट फ़ाइलें जाँचीं। इनमें से कोई भी आपके फ़ोन की गैलरी में नहीं है, इसलिए कुछ भी डिलीट नहीं हुआ।";
        }
        Matcher checking = CHECKING.matcher(key);
        if (checking.matches()) {
            // This works the same way as the first branch: the count is copied as digits and the
            // rest of the sentence is fixed Hindi text.
            return checking.group(1) + " प्राइवेट फ़ाइलों को आपकी गैलरी से मिला रहे हैं… एंड्रॉयड के पूछे बिना कुछ भी डिलीट नहीं होगा।";
        }
        // A key that starts with 'C' and is within the length range but matches neither pattern
        // still returns null.
        return null;
    }
}
