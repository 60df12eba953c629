/*
 * Supplies Hindi text for file-inventory and duplicate-hash messages in a shared map keyed by
 * English text, and builds Hindi count labels for songs, videos, folders and playlists by pattern
 * match rather than by lookup. fill adds only keys not already present, so values placed earlier
 * are kept.
 */
package com.privonex.ucturbo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Hi450ZeroUi {
    /**
     * The whole input must match, so "3 songs" or "12 video clips" fail; group 1 holds the digits
     * and group 2 the kind word.
     */
    private static final Pattern COUNT=Pattern.compile("(\\d+) (song|video|folder|playlist|playlists)");

    private Hi450ZeroUi(){}

    static void fill(Map<String,String> d){
        d.putIfAbsent("1 visible file","1 दिखने वाली फ़ाइल");
        d.putIfAbsent("%s visible files","%s दिखने वाली फ़ाइलें");
        d.putIfAbsent("10000-entry limit reached; partial inventory","10000 एंट्री की सीमा पूरी हुई; सूची अधूरी है");
        d.putIfAbsent("Private Space/Vault, inaccessible and non-media files are not included.","प्राइवेट स्पेस/वॉल्ट, बिना अनुमति वाली और गैर-मीडिया फ़ाइलें इसमें शामिल नहीं हैं।");
        d.putIfAbsent("Confirmed identical bytes (SHA-256), %s each:","एक जैसे बाइट्स कन्फ़र्म (SHA-256), हर फ़ाइल %s:");
        d.putIfAbsent("More identical files: ","और एक जैसी फ़ाइलें: ");
        d.putIfAbsent("\nBytes read for hashes: ","\nहैश के लिए पढ़े गए बाइट्स: ");
        d.putIfAbsent("\nUnreadable/changed: ","\nपढ़ी नहीं जा सकीं/बदल गईं: ");
        d.putIfAbsent("\n2 GB budget reached. Results are partial.","\n2 GB की सीमा पूरी हुई। नतीजे अधूरे हैं।");
    }

    static String compose(Map<String,String> table, String english){
        Matcher m=COUNT.matcher(english);
        // Returns null when the text is not exactly a number, one space, and one of the five kind
        // words.
        if(!m.matches()) return null;
        String kind=m.group(2);
        // "playlist" and "playlists" both fall to the last branch and share one word; for example,
        // "7 playlists" keeps the digits "7" and adds that word.
        String unit="song".equals(kind)?"गाना":"video".equals(kind)?"वीडियो":"folder".equals(kind)?"फ़ोल्डर":"प्लेलिस्ट";
        return m.group(1)+" "+unit;
    }
}
