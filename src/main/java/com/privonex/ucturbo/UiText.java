/*
 * Translates UI text to Hindi when the saved language is "hi" and otherwise returns it unchanged.
 * use() sets the language code; t, f and text look up the exact English string in a table that
 * hindi() builds once from several fill tables, SearchCatalog443 rows and own(), then fall back to
 * the composers and finally to the English. The reverse map built at the same time lets en() turn
 * a shown Hindi label back into its English key. Builder sends dialog titles, messages, buttons
 * and items through the same lookup, so plain String arguments come out translated.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The UI language. English text is shown as written; with Hindi chosen ("lang" = "hi" in the
 * "uct" preferences) the exact English key is looked up in the Hindi tables, then the composers
 * try messages with a changing part, and text with no Hindi stays English.
 */
final class UiText {
    private UiText() {}

    /**
     * Holds only "en" or "hi"; it stays "en" until use() runs.
     */
    private static volatile String code = "en";
    /** English key to Hindi, built once on first Hindi lookup. */
    private static volatile Map<String, String> hindi;
    /** Hindi back to its English key, for code that compares shown labels with English. */
    private static volatile Map<String, String> english;

    /** Reads the saved language; any value other than "hi" means English. */
    static void use(Context c) {
        String saved = c.getSharedPreferences("uct", Context.MODE_PRIVATE).getString("lang", "en");
        // Normalising to two values lets every later check compare with "hi" alone.
        code = "hi".equals(saved) ? "hi" : "en";
    }

    static String code() { return code; }

    /**
     * Uses the current language; null and empty strings come back as they were.
     */
    static String t(String en) { return text(code, en); }

    /** Styled text is shown as it is unless its plain text has a translation. */
    static CharSequence t(CharSequence en) {
        // A String or null goes straight to the String lookup, where null returns null.
        if (en == null || en instanceof String) return t((String) en);
        // Translating drops any spans, so the original styled text is returned unless its plain
        // text actually has a different Hindi form.
        String plain = en.toString(), shown = t(plain);
        return shown.equals(plain) ? en : shown;
    }

    /**
     * Returns a new array and leaves the input untouched; null elements stay null.
     */
    static String[] t(String[] en) {
        if (en == null) return null;
        String[] out = new String[en.length];
        for (int i = 0; i < en.length; i++) out[i] = t(en[i]);
        return out;
    }

    /**
     * Each element goes through the CharSequence overload, so a styled item keeps its spans unless
     * its plain text translates.
     */
    static CharSequence[] t(CharSequence[] en) {
        if (en == null) return null;
        CharSequence[] out = new CharSequence[en.length];
        for (int i = 0; i < en.length; i++) out[i] = t(en[i]);
        return out;
    }

    /** Translates the format first, so the Hindi keeps the English arguments in its own order. */
    static String f(String format, Object... args) {
        // The format is translated before arguments go in, so a Hindi entry can place them
        // differently; with Hindi on, f("%d min", 5) gives "5 मिनट".
        String shown = t(format);
        try {
            // Locale.US keeps the digits and decimal marks the same in both languages.
            return String.format(Locale.US, shown, args);
        } catch (RuntimeException badHindi) {
            // If the Hindi format does not fit the arguments, the English format is used; an
            // exception from the English format still reaches the caller.
            return String.format(Locale.US, format, args);
        }
    }

    static String text(String lang, String en) {
        // With the language "en", text("en", "Never") gives "Never" without building the table.
        if (en == null || en.isEmpty() || !"hi".equals(lang)) return en;
        Map<String, String> table = hindi();
        String hi = table.get(en);
        // An exact match wins; text("hi", "Never") returns "कभी नहीं" from own().
        if (hi != null) return hi;
        hi = compose(table, en);
        // When no composer produces Hindi, the English is shown.
        return hi != null ? hi : en;
    }

    /** The English key of a shown label; text that is not a Hindi value comes back unchanged. */
    static String en(String shown) {
        if (shown == null || !"hi".equals(code)) return shown;
        // Called for its side effect: it builds the reverse map before that map is read.
        hindi();
        String key = english.get(shown);
        // Text with no English key, including English text itself, comes back unchanged.
        return key != null ? key : shown;
    }

    /**
     * Builds the table even in English mode; the returned set belongs to an unmodifiable map, so
     * it cannot be changed.
     */
    static Set<String> translatedKeys() { return hindi().keySet(); }

    /**
     * Tries the three composers in turn; the first non-null result wins, and an error in one only
     * moves on to the next.
     */
    private static String compose(Map<String, String> table, String en) {
        try { String r = Hi449.compose(table, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450.compose(table, en); if (r != null) return r; } catch (Throwable ignored) {}
        // Returns null when the last composer fails or finds nothing, so text() falls back to
        // English.
        try { return HindiTranslations2.compose(table, en); } catch (Throwable ignored) { return null; }
    }

    private static Map<String, String> hindi() {
        // Reads the volatile field once into a local, so after the first build the fast path takes
        // no lock.
        Map<String, String> table = hindi;
        if (table != null) return table;
        synchronized (UiText.class) {
            // Checks again under the lock, so two threads racing here build the table only once.
            if (hindi != null) return hindi;
            HashMap<String, String> h = new HashMap<>();
            // HindiStrings writes with put, so it goes first and the later tables only refine it.
            try { HindiStrings.fill(h); } catch (Throwable ignored) {}
            // Each table fills in its own try, so a failure in one leaves the others' entries in
            // place.
            try { Hi444.fill(h); } catch (Throwable ignored) {}
            try { HindiTranslations2.fill(h); } catch (Throwable ignored) {}
            // Then SearchCatalog443's English|Hindi pairs (title, sub-line, section), then ours.
            for (String row : SearchCatalog443.ROWS) {
                // The -1 limit keeps trailing empty fields, so a row's field count matches its
                // separators.
                String[] f = row.split("\\|", -1);
                // The index steps 0, 4, 6, 8 and so on, so "Title|T1|x|y|Sub|S1|Sec|C1" gives the
                // pairs Title→T1, Sub→S1 and Sec→C1 and skips fields 2 and 3; pairs with empty
                // English are dropped, and putIfAbsent lets earlier tables win.
                for (int i = 0; i + 1 < f.length; i += i == 0 ? 4 : 2) if (!f[i].isEmpty()) h.putIfAbsent(f[i], f[i + 1]);
            }
            // own() also uses putIfAbsent, so it only fills keys that nothing else has translated.
            own(h);
            HashMap<String, String> back = new HashMap<>();
            // When two keys share a Hindi value, the one kept depends on HashMap iteration order:
            // "ABOUT" and "About" both map to "जानकारी", so en("जानकारी") may return either.
            for (Map.Entry<String, String> e : h.entrySet()) back.putIfAbsent(e.getValue(), e.getKey());
            // english is assigned before the volatile hindi write, so any thread that sees hindi
            // non-null also sees english.
            english = back;
            // Unmodifiable, so callers of translatedKeys cannot change what lookups return.
            hindi = Collections.unmodifiableMap(h);
            return hindi;
        }
    }

    /** Hindi for labels the app's own screens show that no first-commit table holds. */
    private static void own(Map<String, String> h) {
        // Settings main page headings, keyed by their shown upper-case form.
        h.putIfAbsent("LOOK & FEEL", "रूप-रंग");
        // Lookups are exact and case-sensitive, so the upper-case headings need their own entries
        // apart from mixed-case forms such as "About".
        h.putIfAbsent("BROWSING", "ब्राउज़िंग");
        h.putIfAbsent("PRIVACY", "प्राइवेसी");
        h.putIfAbsent("MEDIA & FILES", "मीडिया और फ़ाइलें");
        h.putIfAbsent("SOUND & ACCESS", "आवाज़ और एक्सेस");
        h.putIfAbsent("SYSTEM", "सिस्टम");
        h.putIfAbsent("ABOUT", "जानकारी");
        // Settings main page, menu, tab switcher, downloads hub, then the category pages.
        h.putIfAbsent("General", "सामान्य");
        h.putIfAbsent("Search engine, language, downloads, storage", "सर्च इंजन, भाषा, डाउनलोड, स्टोरेज");
        h.putIfAbsent("Search settings", "सेटिंग खोजें");
        h.putIfAbsent("Search settings or step-by-step guide", "सेटिंग या स्टेप-बाय-स्टेप गाइड खोजें");
        h.putIfAbsent("New", "नया");
        h.putIfAbsent("New tab", "नया टैब");
        h.putIfAbsent("New incognito tab", "नया गुप्त टैब");
        h.putIfAbsent("New private tab", "नया प्राइवेट टैब");
        h.putIfAbsent("Private Mode", "प्राइवेट मोड");
        h.putIfAbsent("Compare tabs", "टैब की तुलना करें");
        h.putIfAbsent("Product facts of open pages side by side", "खुले पेजों के प्रोडक्ट की जानकारी साथ-साथ");
        h.putIfAbsent("Rabex Player", "Rabex प्लेयर");
        h.putIfAbsent("Sources, quotes and notes on a topic", "किसी विषय पर स्रोत, उद्धरण और नोट्स");
        h.putIfAbsent("Speak a search or command", "खोज या कमांड बोलें");
        h.putIfAbsent("Type what you want done", "लिखें कि क्या करना है");
        // Format keys for f(); the placeholder is kept in the Hindi so the argument still fits.
        h.putIfAbsent("%s tabs", "%s टैब");
        h.putIfAbsent("Manage tabs", "टैब मैनेज करें");
        // The trailing colon and space are part of the key, so the caller's exact string, space
        // included, must match.
        h.putIfAbsent("Active tab: ", "चालू टैब: ");
        h.putIfAbsent("Tab: ", "टैब: ");
        h.putIfAbsent("Home", "होम");
        h.putIfAbsent("Current", "मौजूदा");
        h.putIfAbsent("Close tab", "टैब बंद करें");
        h.putIfAbsent("Pin tab", "टैब पिन करें");
        h.putIfAbsent("Unpin tab", "टैब अनपिन करें");
        h.putIfAbsent("All", "सभी");
        // Includes the leading comma and space, matching text that is appended to another label.
        h.putIfAbsent(", selected", ", चुना गया");
        h.putIfAbsent("Files", "फ़ाइलें");
        h.putIfAbsent("Batch", "बैच");
        h.putIfAbsent("Grab from page", "पेज से लें");
        h.putIfAbsent("Download list is empty", "डाउनलोड लिस्ट खाली है");
        h.putIfAbsent("Open Video Downloader", "वीडियो डाउनलोडर खोलें");
        h.putIfAbsent("Open device Downloads folder", "फ़ोन का Downloads फ़ोल्डर खोलें");
        h.putIfAbsent("Light, dark, accent colour, text size and fonts", "लाइट, डार्क, एक्सेंट रंग, टेक्स्ट साइज़ और फ़ॉन्ट");
        h.putIfAbsent("No fades, slides or moving wallpaper", "फ़ेड, स्लाइड या हिलता वॉलपेपर नहीं");
        h.putIfAbsent("Rabex Browser menus and pages (not websites)", "Rabex Browser के मेनू और पेज (वेबसाइट नहीं)");
        h.putIfAbsent("Rabex Browser, album and colour", "Rabex Browser, एल्बम और रंग");
        h.putIfAbsent("The home wallpaper moves a little as you tilt the phone", "फ़ोन झुकाने पर होम वॉलपेपर थोड़ा हिलता है");
        h.putIfAbsent("Browser preferences", "ब्राउज़र की पसंद");
        h.putIfAbsent("Google, Bing, DuckDuckGo or your own", "Google, Bing, DuckDuckGo या आपका अपना");
        h.putIfAbsent("Open links from other apps here", "दूसरे ऐप के लिंक यहाँ खोलें");
        h.putIfAbsent("Open tabs, groups and recently closed", "खुले टैब, ग्रुप और हाल में बंद टैब");
        h.putIfAbsent("Pages can't open new windows by themselves", "पेज अपने आप नई विंडो नहीं खोल सकते");
        h.putIfAbsent("Pages, night hours, PDF studio", "पेज, नाइट के घंटे, PDF स्टूडियो");
        h.putIfAbsent("Home, tabs and toolbar", "होम, टैब और टूलबार");
        h.putIfAbsent("Address bar at the bottom", "एड्रेस बार नीचे");
        h.putIfAbsent("Cards shown under Speed Dial", "स्पीड डायल के नीचे दिखने वाले कार्ड");
        h.putIfAbsent("Hide, show and reorder the bottom bar buttons", "नीचे की पट्टी के बटन छिपाएँ, दिखाएँ और क्रम बदलें");
        h.putIfAbsent("Hides while you scroll down a page", "पेज नीचे स्क्रॉल करते समय छिप जाती है");
        h.putIfAbsent("Saved sets of tabs", "टैब के सेव किए सेट");
        h.putIfAbsent("Sites added to your home screen", "होम स्क्रीन पर जोड़ी गई साइटें");
        h.putIfAbsent("Data each website keeps", "हर वेबसाइट का रखा डेटा");
        h.putIfAbsent("Incognito typing is not learned", "गुप्त टाइपिंग याद नहीं रखी जाती");
        h.putIfAbsent("Open tabs are kept", "खुले टैब रखे जाते हैं");
        h.putIfAbsent("Private session status", "प्राइवेट सेशन की स्थिति");
        h.putIfAbsent("Quick and Advanced clearing", "झटपट और एडवांस्ड सफ़ाई");
        h.putIfAbsent("Removes utm, fbclid and similar", "utm, fbclid और ऐसे हिस्से हटाता है");
        h.putIfAbsent("Secure connections only", "सिर्फ़ सुरक्षित कनेक्शन");
        h.putIfAbsent("Sites holding cookies", "कुकीज़ रखने वाली साइटें");
        h.putIfAbsent("Stops hidden tracking on sites", "साइटों पर छिपी ट्रैकिंग रोकता है");
        // Both of these carry %d, so f() must get an integer argument or it falls back to the
        // English format.
        h.putIfAbsent("%d min", "%d मिनट");
        h.putIfAbsent("%d h", "%d घंटे");
        h.putIfAbsent("Never", "कभी नहीं");
        h.putIfAbsent("Ads, trackers and pop-ups", "विज्ञापन, ट्रैकर और पॉप-अप");
        h.putIfAbsent("App and site permissions", "ऐप और साइट की अनुमतियाँ");
        h.putIfAbsent("Cookies and storage of this site", "इस साइट की कुकीज़ और स्टोरेज");
        h.putIfAbsent("Encrypted notes and files", "एन्क्रिप्टेड नोट्स और फ़ाइलें");
        h.putIfAbsent("Findings for this page and downloads", "इस पेज और डाउनलोड की जाँच के नतीजे");
        h.putIfAbsent("PIN for the whole app", "पूरे ऐप के लिए PIN");
        h.putIfAbsent("Permissions, fingerprinting, blocked requests", "अनुमतियाँ, फ़िंगरप्रिंटिंग, रोकी गई रिक्वेस्ट");
        h.putIfAbsent("Rabex Vault", "Rabex वॉल्ट");
        h.putIfAbsent("Safe Browsing status, blocked sites, autofill", "सेफ़ ब्राउज़िंग की स्थिति, रोकी गई साइटें, ऑटोफ़िल");
        h.putIfAbsent("Saved logins on this phone", "इस फ़ोन पर सेव लॉगिन");
        h.putIfAbsent("Connection, speed and blocked sites", "कनेक्शन, स्पीड और रोकी गई साइटें");
        h.putIfAbsent("Off saves data", "बंद करने पर डेटा बचता है");
        h.putIfAbsent("Per site or for all sites", "हर साइट के लिए या सभी साइटों के लिए");
        h.putIfAbsent("Find and remove large or duplicate downloads", "बड़े या डुप्लिकेट डाउनलोड ढूँढें और हटाएँ");
        h.putIfAbsent("Offline files", "ऑफ़लाइन फ़ाइलें");
        h.putIfAbsent("Pages and files saved for offline", "ऑफ़लाइन के लिए सेव पेज और फ़ाइलें");
        h.putIfAbsent("Simultaneous downloads, speed, Wi-Fi only", "एक साथ डाउनलोड, स्पीड, सिर्फ़ वाई-फ़ाई");
        h.putIfAbsent("A simpler player for problem files", "दिक्कत वाली फ़ाइलों के लिए आसान प्लेयर");
        h.putIfAbsent("Background play", "बैकग्राउंड में चलाएँ");
        h.putIfAbsent("Music keeps playing when you leave", "बाहर जाने पर भी म्यूज़िक चलता रहता है");
        h.putIfAbsent("Read, make, merge and split PDFs", "PDF पढ़ें, बनाएँ, जोड़ें और बाँटें");
        h.putIfAbsent("Phone default", "फ़ोन की डिफ़ॉल्ट");
        h.putIfAbsent("Small vibrations on taps", "टैप पर हल्का कंपन");
        h.putIfAbsent("Android notification settings", "Android नोटिफ़िकेशन सेटिंग");
        h.putIfAbsent("Download notifications", "डाउनलोड नोटिफ़िकेशन");
        h.putIfAbsent("Live-page notifications only; no server push", "सिर्फ़ खुले पेज के नोटिफ़िकेशन; सर्वर पुश नहीं");
        h.putIfAbsent("Progress with pause/cancel buttons and a finished message", "रोकें/रद्द करें बटन के साथ प्रगति और पूरा होने का मैसेज");
        h.putIfAbsent("Recent events by kind", "हाल की घटनाएँ, तरह के हिसाब से");
        h.putIfAbsent("Advanced", "एडवांस्ड");
        h.putIfAbsent("Assistant and automation", "असिस्टेंट और ऑटोमेशन");
        h.putIfAbsent("Diagnostics", "जाँच");
        h.putIfAbsent("History by day", "दिन के हिसाब से हिस्ट्री");
        h.putIfAbsent("Local-only counts", "सिर्फ़ इसी फ़ोन पर गिनती");
        h.putIfAbsent("Off by default, kept 7 days", "शुरू में बंद, 7 दिन रखा जाता है");
        h.putIfAbsent("Preferences you add yourself", "आपकी खुद जोड़ी गई पसंद");
        h.putIfAbsent("Rabex HEALTH: storage, lists and repair", "Rabex हेल्थ: स्टोरेज, लिस्ट और रिपेयर");
        h.putIfAbsent("Replay the intro", "इंट्रो फिर से देखें");
        h.putIfAbsent("Search your pages, bookmarks and notes", "अपने पेज, बुकमार्क और नोट्स खोजें");
        h.putIfAbsent("See what changed on each watched page", "देखें कि हर निगरानी वाले पेज पर क्या बदला");
        h.putIfAbsent("Theme, search engine and Home cards", "थीम, सर्च इंजन और होम कार्ड");
        h.putIfAbsent("Type a command in plain words", "आसान शब्दों में कमांड लिखें");
        h.putIfAbsent("User scripts", "यूज़र स्क्रिप्ट");
        h.putIfAbsent("Watched pages, their state and checks", "निगरानी वाले पेज, उनकी स्थिति और जाँच");
        h.putIfAbsent("What DO may do for you", "DO आपके लिए क्या कर सकता है");
        h.putIfAbsent("What Rabex Browser is doing now", "Rabex Browser अभी क्या कर रहा है");
        h.putIfAbsent("Your own scripts on matching pages", "मेल खाते पेजों पर आपकी अपनी स्क्रिप्ट");
        h.putIfAbsent("HTML file for other browsers", "दूसरे ब्राउज़र के लिए HTML फ़ाइल");
        h.putIfAbsent("About", "जानकारी");
        h.putIfAbsent("An email you see before sending", "भेजने से पहले दिखने वाला ईमेल");
        h.putIfAbsent("Check for updates", "अपडेट जाँचें");
        h.putIfAbsent("Every feature, where to find it and its limits", "हर फ़ीचर, वह कहाँ मिलेगा और उसकी सीमाएँ");
        h.putIfAbsent("Looks for a new version while the app is open", "ऐप खुला रहने पर नया वर्ज़न देखता है");
        h.putIfAbsent("Open-source licenses", "ओपन-सोर्स लाइसेंस");
        h.putIfAbsent("Report a problem", "समस्या बताएँ");
        h.putIfAbsent("Share Rabex Browser", "Rabex Browser शेयर करें");
        h.putIfAbsent("Version", "वर्ज़न");
    }

    /** AlertDialog.Builder whose titles, messages, buttons and items pass through {@link #t}. */
    static class Builder extends AlertDialog.Builder {
        /**
         * Both constructors only pass through; all translation happens in the setters below.
         */
        Builder(Context c) { super(c); }
        Builder(Context c, int theme) { super(c, theme); }

        /**
         * Only String arguments are translated; styled text passes through untouched, unlike
         * t(CharSequence), which would translate its plain text.
         */
        @Override public AlertDialog.Builder setTitle(CharSequence title) { return super.setTitle(tr(title)); }
        @Override public AlertDialog.Builder setMessage(CharSequence message) { return super.setMessage(tr(message)); }
        @Override public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) { return super.setPositiveButton(tr(text), l); }
        @Override public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) { return super.setNegativeButton(tr(text), l); }
        @Override public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) { return super.setNeutralButton(tr(text), l); }
        /**
         * The list and choice overrides pass a translated copy, so the caller's array is never
         * changed, and click indices still match the original order.
         */
        @Override public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener l) { return super.setItems(tr(items), l); }
        @Override public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checked, DialogInterface.OnClickListener l) { return super.setSingleChoiceItems(tr(items), checked, l); }
        @Override public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener l) { return super.setMultiChoiceItems(tr(items), checked, l); }

        /**
         * A non-String value, including null, is returned unchanged because instanceof fails.
         */
        private static CharSequence tr(CharSequence s) { return s instanceof String ? t((String) s) : s; }

        /**
         * A null array stays null, so the platform builder gets the same argument it would have
         * had.
         */
        private static CharSequence[] tr(CharSequence[] items) {
            if (items == null) return null;
            CharSequence[] out = new CharSequence[items.length];
            for (int i = 0; i < items.length; i++) out[i] = tr(items[i]);
            return out;
        }
    }
}
