package com.privonex.ucturbo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the remaining user-facing English lines translatable.
 *
 *   SHAPES  the recognised English shapes: the regex that matches a line, and
 *           the dictionary key it is looked up under.
 *   ROWS    a Hindi translation for each of those keys, added to a map by fill()
 *           where the key is not yet present.
 *
 * Matching is by shape, not by English sentence: a line that matches no shape
 * gets no translation here (compose() returns null).
 */
final class Fix453r12 {

    /**
     * Unused in this class; it is kept next to CAMERA_BUSY as a shared constant.
     */
    static final int HEADER_WAIT = 4000;
    static final String CAMERA_BUSY =
        "Camera is busy — close other camera apps and try again";

    private Fix453r12() {}

    /** One shape: the regex an incoming line must match, and its dictionary key. */
    static final String[][] SHAPES = {
        // match                                                                  key (the English template)
        {"(.+) is restricted by its owner\\. Enter its permissions \\(owner\\) password to change it\\.(\\nThe PDF's owner does not allow this change\\. The permissions \\(owner\\) password is needed\\.)?",
         "%1$s is restricted by its owner. Enter its permissions (owner) password to change it."},
        {"(.+) is digitally signed\\. A changed copy will not keep a valid signature\\.",
         "%1$s is digitally signed. A changed copy will not keep a valid signature."},
        {"(.+) uses certificate security, which is not supported",
         "%1$s uses certificate security, which is not supported"},
        {"(.+) is not a valid PDF or is damaged", "%1$s is not a valid PDF or is damaged"},
        {"(.+) is empty or not a PDF",            "%1$s is empty or not a PDF"},
        {"(.+) is larger than (\\d+) MB",         "%1$s is larger than %2$s MB"},
        {"(.+) has more than (\\d+)(?: pages|\\s*\\S.*)", "%1$s has more than %2$s pages"},
        {"(.+) has no pages",                     "%1$s has no pages"},
        {"(.+) has no password",                  "%1$s has no password"},
        {"(.+) needs a password",                 "%1$s needs a password"},
        {"Wrong password for (.+)",               "Wrong password for %1$s"},
        {"Not enough memory to open (.+)",        "Not enough memory to open %1$s"},
        {"This PDF has (\\d+) pages",             "This PDF has %1$s pages"},
        {"Cannot read \"(.*)\"",                  "Cannot read \"%1$s\""},
        {"Cannot read (.+)",                      "Cannot read %1$s"},
        {"Reading page (\\d+) of (\\d+)",         "Reading page %1$s of %2$s"},
        {"Saving part (\\d+) of (\\d+)",          "Saving part %1$s of %2$s"},
        {"Saving image (\\d+) of (\\d+)",         "Saving image %1$s of %2$s"},
        {"Packing (\\d+) images into a ZIP",      "Packing %1$s images into a ZIP"},
        {"Placing signature on page (\\d+)",      "Placing signature on page %1$s"},
        {"Reading (?!tone: )(.+)",                "Reading %1$s"}
    };

    /** Compiled once (DOTALL, so a captured value may span lines). */
    private static final Pattern[] shapePatterns = new Pattern[SHAPES.length];
    static {
        for (int i = 0; i < SHAPES.length; i++) {
            // DOTALL lets (.+) run across newlines, so a file name or a supplement line that
            // contains a line break still matches the whole message.
            shapePatterns[i] = Pattern.compile(SHAPES[i][0], Pattern.DOTALL);
        }
    }

    /** Shape key -> the Hindi text that shape becomes. */
    static final String[][] ROWS = {
        {"%1$s is restricted by its owner. Enter its permissions (owner) password to change it.", "%1$s पर इसके मालिक ने रोक लगाई है। इसे बदलने के लिए इसका परमिशन (मालिक) पासवर्ड डालें।"},
        {"%1$s is digitally signed. A changed copy will not keep a valid signature.",             "%1$s डिजिटल रूप से साइन की गई है। बदली हुई कॉपी में साइन मान्य नहीं रहेगा।"},
        {"%1$s uses certificate security, which is not supported",                                "%1$s सर्टिफ़िकेट सुरक्षा इस्तेमाल करती है, जो अभी सपोर्ट नहीं है"},
        {"%1$s is not a valid PDF or is damaged",                                                 "%1$s सही PDF नहीं है या खराब है"},
        {"%1$s is empty or not a PDF",                                                            "%1$s खाली है या PDF नहीं है"},
        {"%1$s is larger than %2$s MB",                                                           "%1$s %2$s MB से बड़ी है"},
        {"%1$s has more than %2$s pages",                                                         "%1$s में %2$s से ज़्यादा पेज हैं"},
        {"%1$s has no pages",                                                                     "%1$s में कोई पेज नहीं है"},
        {"%1$s has no password",                                                                  "%1$s पर कोई पासवर्ड नहीं है"},
        {"%1$s needs a password",                                                                 "%1$s के लिए पासवर्ड चाहिए"},
        {"Wrong password for %1$s",                                                               "%1$s का पासवर्ड गलत है"},
        {"Not enough memory to open %1$s",                                                        "%1$s खोलने के लिए मेमोरी कम है"},
        {"This PDF has %1$s pages",                                                               "इस PDF में %1$s पेज हैं"},
        {"Cannot read \"%1$s\"",                                                                  "\"%1$s\" समझ नहीं आया"},
        {"Cannot read %1$s",                                                                      "%1$s पढ़ी नहीं जा सकी"},
        {"Reading page %1$s of %2$s",                                                             "पेज %1$s / %2$s पढ़ रहे हैं"},
        {"Saving part %1$s of %2$s",                                                              "भाग %1$s / %2$s सेव हो रहा है"},
        {"Saving image %1$s of %2$s",                                                             "इमेज %1$s / %2$s सेव हो रही है"},
        {"Packing %1$s images into a ZIP",                                                        "%1$s इमेज ZIP में पैक हो रही हैं"},
        {"Placing signature on page %1$s",                                                        "पेज %1$s पर साइन लगाया जा रहा है"},
        {"Reading %1$s",                                                                          "पढ़ रहे हैं: %1$s"},
        {"Cannot decode picture",                                                                 "तस्वीर खोली नहीं जा सकी"},
        {"\nThe PDF's owner does not allow this change. The permissions (owner) password is needed.", "\nइस PDF के मालिक ने यह बदलाव करने की अनुमति नहीं दी है। परमिशन (मालिक) पासवर्ड चाहिए।"},
        {CAMERA_BUSY,                                                                             "कैमरा अभी व्यस्त है — दूसरे कैमरा ऐप बंद करके फिर कोशिश करें"},
        {" pages. Text stays selectable; your original is unchanged.",                            " पेज। टेक्स्ट चुना जा सकता है; आपकी मूल फ़ाइल नहीं बदली।"},
        {". More than 20 pages are packed into one ZIP file.",                                    "। 20 से ज़्यादा पेज हों तो सब एक ZIP फ़ाइल में पैक होते हैं।"},
        {"Can't make M4A: this file's audio is %s, not AAC",                                      "M4A नहीं बन सकी: इस फ़ाइल का ऑडियो %s है, AAC नहीं"},
        {"\nArtist: ",                                                                            "\nकलाकार: "},
        {"\nAlbum: ",                                                                             "\nएल्बम: "},
        {"\nDuration: ",                                                                          "\nअवधि: "},
        {"\nSource: ",                                                                            "\nस्रोत: "},
    };

    /**
     * putIfAbsent means an entry already in the map always wins, so fill() only supplies rows that
     * are missing. ROWS also holds plain keys that have no shape; they are added the same way.
     */
    static void fill(Map<String, String> t) {
        for (String[] row : ROWS) {
            t.putIfAbsent(row[0], row[1]);
        }
    }

    /**
     * The translation of an English line, built here because the translation
     * changes with the captured values and so cannot be a single dictionary string.
     * Returns null when the line matches no shape, or when the map has no row
     * for the shape it matches.
     */
    static String compose(Map<String, String> t, String msg) {
        // Lines shorter than 6 or longer than 600 characters are never composed, and return null
        // as if they matched nothing.
        if (t == null || msg == null || msg.length() < 6 || msg.length() > 600) return null;
        // Handled before the shape loop, and the last shape excludes this prefix. Both the head
        // and the remaining text need map entries, or the result is null. For example, "Reading
        // tone: calm" becomes t("Reading tone: ") + t("calm").
        if (msg.startsWith("Reading tone: ")) {             // head and tone are translated separately
            String head = t.get("Reading tone: ");
            String hi = t.get(msg.substring("Reading tone: ".length()));
            return head != null && hi != null ? head + hi : null;
        }
        // The first shape that matches the whole line wins, so order matters. "Reading page 3 of
        // 10" would also fit "Reading (.+)", and a quoted "Cannot read" line would also fit the
        // unquoted shape, so the specific shapes must stay earlier.
        for (int i = 0; i < shapePatterns.length; i++) {
            java.util.regex.Matcher m = shapePatterns[i].matcher(msg);
            if (!m.matches()) continue;
            // A matched shape with no map row returns null straight away; later shapes are not
            // tried.
            String template = t.get(SHAPES[i][1]);
            if (template == null) return null;                  // known, no translation for it
            // A second value is used only when the key has a %2$s slot. Shape 0's group 2 is its
            // supplement line, not a number. For example, "a.pdf is larger than 25 MB" gives a2 =
            // "25".
            String a2 = m.groupCount() >= 2 && SHAPES[i][1].contains("%2$s") ? m.group(2) : "";
            // the owner-restricted line may carry a supplement line: translate it, or keep it in English
            String a1 = i == 0 && m.group(2) != null ? t.get(m.group(2)) : "";
            // %2$s is replaced before %1$s, so a file name containing "%2$s" is inserted as it is.
            // Plain replace is used instead of String.format, so a % in a captured value is not
            // read as a format. For example, "a.pdf is larger than 25 MB" becomes "a.pdf 25 MB से
            // बड़ी है".
            String out = template.replace("%2$s", a2 == null ? "" : a2)
                                 .replace("%1$s", m.group(1));
            // The supplement key keeps its leading newline, so the captured text is looked up as
            // it is. If it has no translation, the English supplement is appended instead.
            return out + (a1 == null ? m.group(2) : a1);
        }
        return null;
    }

    /** Logs the camera failure and returns the line shown to the user. */
    static String camera(String what) {
        // A logging failure is swallowed, so the user line is always returned.
        try { RingLog439.note("pdf-scan camera " + what, null); } catch (Throwable ignore) {}
        return CAMERA_BUSY;
    }
}
