package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The offline written guides of the settings search: which guide a question is about, and
 * whether the text is a how-to question rather than a setting name. Guide texts are in
 * {@link GuideText325}, keyed by {@link Entry#id}.
 */
final class KnowledgeHelp {
    private KnowledgeHelp() {}

    /** One guide and the words (English, Hindi, transliterated Hindi) that point to it. */
    static final class Entry {
        final String id;
        final String[] words;

        Entry(String id, String... words) {
            this.id = id;
            this.words = words;
        }
    }

    /** Every guide, in the order the topic list shows them. */
    static final List<Entry> ALL = Collections.unmodifiableList(Arrays.asList(
            new Entry("welcome", "settings guide", "guide", "गाइड"),
            new Entry("appearance", "theme", "appearance", "dark mode", "light mode", "colour", "color", "accent", "font", "thim", "rang", "थीम", "दिखावट", "रंग", "डार्क"),
            new Entry("wallpaper", "wallpaper", "background", "walpaper", "वॉलपेपर", "बैकग्राउंड"),
            new Entry("overview", "rabex", "rabex browser", "about", "this browser", "browser kya", "के बारे में"),
            new Entry("features", "features", "feature", "what can", "can do", "suvidha", "सुविधा", "सुविधाएँ"),
            new Entry("review", "review", "reviewer", "creator", "test report", "समीक्षा"),
            new Entry("compare", "compare", "comparison", "chrome", "benchmark", "tulna", "तुलना"),
            new Entry("password", "password", "passwords", "login", "logins", "autofill", "पासवर्ड"),
            new Entry("download", "download", "downloads", "download manager", "डाउनलोड"),
            new Entry("video", "video downloader", "save video", "download video", "video", "वीडियो"),
            new Entry("incognito", "incognito", "private browsing", "private tab", "private mode", "gupt", "इन्कॉग्निटो", "गुप्त", "निजी"),
            new Entry("permission", "permission", "permissions", "camera", "microphone", "location", "anumati", "अनुमति", "अनुमतियाँ"),
            new Entry("history", "history", "clear data", "clear browsing data", "cookies", "itihas", "हिस्ट्री", "इतिहास"),
            new Entry("settings", "find a setting", "search settings", "setting", "settings", "सेटिंग", "सेटिंग्स"),
            new Entry("pdf", "pdf", "pdf studio", "merge pdf", "पीडीएफ"),
            new Entry("office", "office", "zip", "docx", "xlsx", "pptx", "word file", "excel", "ऑफ़िस"),
            new Entry("ocr", "ocr", "image text", "text from image", "extract text", "ओसीआर"),
            new Entry("media", "media player", "player", "music", "audio", "play video", "प्लेयर", "संगीत"),
            new Entry("speed", "speed test", "speed", "internet speed", "network speed", "स्पीड"),
            new Entry("storage", "storage", "cleanup", "clean up", "space", "स्टोरेज", "सफाई"),
            new Entry("notify", "notification", "notifications", "website notifications", "सूचना", "नोटिफ़िकेशन"),
            new Entry("backup", "backup", "restore", "recovery", "export", "import", "बैकअप"),
            new Entry("ai", "ai", "plugin", "plugins", "services", "sync", "प्लगइन"),
            new Entry("demos", "demo", "demos", "guided help", "tutorial", "डेमो"),
            new Entry("language", "language", "hindi", "english", "bhasha", "भाषा", "हिंदी")));

    /** Words and phrases that ask for help rather than name a setting. */
    static final String[] ASK = {"how", "how to", "how do", "what is", "what s", "whats", "why",
            "guide", "help", "steps", "explain", "kaise", "kya hai", "kya", "madad", "tarika",
            "कैसे", "क्या", "मदद", "गाइड", "तरीका"};

    /** The text as the search compares it: lower case, no accents or punctuation, single spaces. */
    static String norm(String text) {
        return SearchIndex443.norm(text);
    }

    /** True when normalised text asks how or what, or asks for a guide. */
    static boolean helpIntent(String normalized) {
        if (normalized == null || normalized.isEmpty()) return false;
        for (String ask : ASK) if (has(normalized, norm(ask))) return true;
        return false;
    }

    /** The guides a question names, in {@link #ALL} order; none for a text without a known topic. */
    static List<Entry> resolve(String query) {
        String q = norm(query);
        ArrayList<Entry> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        for (Entry e : ALL) {
            for (String w : e.words) {
                if (has(q, norm(w))) { out.add(e); break; }
            }
        }
        return out;
    }

    /** Whole-word (or whole-phrase) containment, so "ai" does not match "wallpaper". */
    static boolean has(String text, String phrase) {
        if (phrase.isEmpty()) return false;
        return (" " + text + " ").contains(" " + phrase + " ");
    }
}
