/*
 * Supplies Hindi text for network-error pages, connection diagnostics, filter-list status and VPN
 * messages by adding entries to a caller-owned map keyed by the exact English source string. fill
 * writes only through putIfAbsent, so it never replaces a value already in the map. Whichever
 * source fills a key first keeps it, and a second fill on the same map changes nothing. Some keys
 * are sentence fragments or format patterns with placeholders, which callers join or format after
 * lookup.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Final, with a private constructor, so it cannot be instantiated and serves only as a holder of
 * static methods.
 */
final class Hi450Net {
    private Hi450Net() {}

    /**
     * The map must be non-null and must accept new entries; a null map fails with
     * NullPointerException at the first putIfAbsent. Nothing is returned, so the result exists
     * only in the map. For example, if the map already holds "OK" mapped to other text, that text
     * stays, and only keys still missing receive the Hindi value.
     */
    static void fill(Map<String, String> map) {
        // Lookups must use the key exactly as written here, including case, punctuation and any
        // leading or trailing spaces; a key that differs by one character finds no entry.
        map.putIfAbsent("This site", "यह साइट");
        map.putIfAbsent("You're offline", "आप ऑफ़लाइन हैं");
        map.putIfAbsent("Your phone isn't connected to the internet. Rabex Browser will reload this page by itself when you're back online.", "आपका फ़ोन इंटरनेट से जुड़ा नहीं है। इंटरनेट वापस आते ही Rabex Browser यह पेज अपने-आप फिर से खोल देगा।");
        map.putIfAbsent("The VPN server isn't answering", "VPN सर्वर जवाब नहीं दे रहा");
        // The %s placeholder sits in a different place in the Hindi sentence, but each translation
        // keeps the same number and kind of format specifiers as its key, so the same arguments
        // fill it, here a single site name.
        map.putIfAbsent("Rabex VPN is on, but its server isn't replying, so %s can't load. Turn off the VPN or choose another server.", "Rabex VPN चालू है, पर उसका सर्वर जवाब नहीं दे रहा, इसलिए %s नहीं खुल रहा। VPN बंद करें या दूसरा सर्वर चुनें।");
        map.putIfAbsent("Turn off VPN", "VPN बंद करें");
        map.putIfAbsent("Site not found", "साइट नहीं मिली");
        map.putIfAbsent("Rabex Browser couldn't find %s. Check the spelling of the address, or the site may be down.", "Rabex Browser को %s नहीं मिली। पते की स्पेलिंग जाँचें, या हो सकता है साइट बंद हो।");
        map.putIfAbsent("The site took too long", "साइट ने बहुत देर लगाई");
        map.putIfAbsent("%s didn't answer in time. Your connection may be slow or the site is busy.", "%s ने समय पर जवाब नहीं दिया। आपका कनेक्शन धीमा हो सकता है या साइट व्यस्त है।");
        map.putIfAbsent("Couldn't connect", "कनेक्ट नहीं हो सका");
        map.putIfAbsent("%s refused or dropped the connection. Try again in a moment.", "%s ने कनेक्शन मना कर दिया या तोड़ दिया। थोड़ी देर में फिर कोशिश करें।");
        map.putIfAbsent("Connection interrupted", "कनेक्शन बीच में टूट गया");
        map.putIfAbsent("The connection to %s was cut while the page was loading.", "पेज लोड होते समय %s से कनेक्शन टूट गया।");
        map.putIfAbsent("Secure connection failed", "सुरक्षित कनेक्शन नहीं बन सका");
        map.putIfAbsent("Rabex Browser couldn't set up a secure connection to %s. The page was not opened over an insecure connection.", "Rabex Browser, %s से सुरक्षित कनेक्शन नहीं बना सका। पेज असुरक्षित कनेक्शन पर नहीं खोला गया।");
        map.putIfAbsent("Too many redirects", "बहुत ज़्यादा रीडायरेक्ट");
        map.putIfAbsent("%s keeps sending the page somewhere else. Clearing this site's cookies can help.", "%s पेज को बार-बार कहीं और भेज रही है। इस साइट की कुकीज़ हटाने से मदद मिल सकती है।");
        map.putIfAbsent("This address can't be opened", "यह पता नहीं खुल सकता");
        map.putIfAbsent("The address isn't a web page Rabex Browser can open.", "यह पता ऐसा वेब पेज नहीं है जिसे Rabex Browser खोल सके।");
        map.putIfAbsent("Too many requests", "बहुत ज़्यादा अनुरोध");
        map.putIfAbsent("%s is asking Rabex Browser to slow down. Wait a little and try again.", "%s, Rabex Browser से धीरे चलने को कह रही है। थोड़ा रुककर फिर कोशिश करें।");
        map.putIfAbsent("Sign-in needed", "साइन-इन ज़रूरी है");
        map.putIfAbsent("%s needs a sign-in Rabex Browser can't complete here.", "%s को ऐसा साइन-इन चाहिए जो Rabex Browser यहाँ पूरा नहीं कर सकता।");
        map.putIfAbsent("Page not found", "पेज नहीं मिला");
        map.putIfAbsent("This page doesn't exist on %s.", "यह पेज %s पर मौजूद नहीं है।");
        map.putIfAbsent("Blocked as unsafe", "असुरक्षित होने के कारण रोका गया");
        map.putIfAbsent("This page was blocked because it's known to be unsafe.", "यह पेज रोका गया क्योंकि यह असुरक्षित माना जाता है।");
        map.putIfAbsent("Page failed to load", "पेज लोड नहीं हुआ");
        // Two specifiers appear in order, a string then an integer, and the translation keeps that
        // order. Passed to String.format with a host and 404, it yields the host first and the
        // number in parentheses. Supplying too few arguments throws
        // MissingFormatArgumentException, and a non-integer for %d throws
        // IllegalFormatConversionException.
        map.putIfAbsent("%s couldn't be opened (error %d).", "%s नहीं खुल सकी (एरर %d)।");
        // Keys that begin with a space, like this one, or end in a colon and space are pieces
        // joined to other text. Their translations keep the same outer spacing so the joined
        // result reads correctly.
        map.putIfAbsent(" + another VPN app", " + कोई दूसरा VPN ऐप");
        map.putIfAbsent("Mobile", "मोबाइल");
        map.putIfAbsent("Ethernet", "ईथरनेट");
        map.putIfAbsent("Other", "अन्य");
        map.putIfAbsent("Internet: ", "इंटरनेट: ");
        map.putIfAbsent("Checked by Android: ", "एंड्रॉयड ने जाँचा: ");
        map.putIfAbsent("Sign-in page (captive): ", "साइन-इन पेज (कैप्टिव): ");
        map.putIfAbsent("Metered: ", "मीटर्ड: ");
        // "yes" and "no" are short, generic keys, so any lookup of these words gets the Hindi
        // answer, whichever label it follows.
        map.putIfAbsent("yes", "हाँ");
        map.putIfAbsent("no", "नहीं");
        map.putIfAbsent("No active network", "कोई सक्रिय नेटवर्क नहीं");
        map.putIfAbsent("Network status unavailable", "नेटवर्क की स्थिति उपलब्ध नहीं");
        map.putIfAbsent("Normal-session page callbacks: ", "सामान्य मोड में पेज कॉलबैक: ");
        map.putIfAbsent("Last page load: ", "पिछला पेज लोड: ");
        map.putIfAbsent("Main-frame failures: ", "मुख्य पेज की विफलताएँ: ");
        map.putIfAbsent("Latest failure: ", "आख़िरी विफलता: ");
        map.putIfAbsent("Observed status transitions: ", "देखे गए स्थिति बदलाव: ");
        map.putIfAbsent("Page load timing:", "पेज लोड का समय:");
        map.putIfAbsent("Connection incl. TLS: ", "कनेक्शन (सुरक्षा जाँच सहित): ");
        map.putIfAbsent("Load event: ", "लोड इवेंट: ");
        map.putIfAbsent("Zero/unavailable/reused timings are not treated as measured latency. Page scripts can modify these values; not used for adaptation.", "शून्य/अनुपलब्ध/दोबारा इस्तेमाल हुए समय को मापी गई देरी नहीं माना जाता। पेज की स्क्रिप्ट ये मान बदल सकती हैं; इनसे व्यवहार नहीं बदला जाता।");
        map.putIfAbsent("Last explicit speed test: ", "पिछला स्पीड टेस्ट: ");
        map.putIfAbsent("None this session", "इस सत्र में कोई नहीं");
        map.putIfAbsent("Unavailable", "उपलब्ध नहीं");
        map.putIfAbsent("HTTP response is not ICMP ping. Download Details shows current per-file rates and policy caps.", "वेब जवाब का समय पिंग नहीं है। डाउनलोड विवरण में हर फ़ाइल की मौजूदा स्पीड और सीमाएँ दिखती हैं।");
        map.putIfAbsent("Adaptive mode: ", "अडैप्टिव मोड: ");
        map.putIfAbsent("Conserve (repeated slow page callbacks)", "बचत (बार-बार धीमे पेज कॉलबैक)");
        map.putIfAbsent("Monitoring", "निगरानी");
        map.putIfAbsent("OFF / normal override", "बंद / सामान्य");
        // The numbers and durations in this key are plain text, not format specifiers, so nothing
        // is substituted into them at run time.
        map.putIfAbsent("Callback duration includes server, rendering and page content, not just network. Two loads >=8s activate on the next navigation; three <=3s recover; stale after 5 min; status changes reset. No speed or radio quality is inferred.", "कॉलबैक के समय में सर्वर, रेंडरिंग और पेज की सामग्री भी शामिल है, सिर्फ़ नेटवर्क नहीं। 8 सेकंड से ज़्यादा के दो लोड अगले पेज पर लागू होते हैं; 3 सेकंड से कम के तीन लोड से वापस सामान्य; 5 मिनट बाद पुराना; स्थिति बदलने पर रीसेट। स्पीड या सिग्नल का अनुमान नहीं लगाया जाता।");
        map.putIfAbsent("Observed events (max 20, process-only, foreground normal mode; background/private gaps are not monitored):", "देखी गई घटनाएँ (अधिकतम 20, सिर्फ़ इस बार ऐप खुलने तक, सामान्य मोड में सामने रहते हुए; बैकग्राउंड/प्राइवेट समय नहीं देखा जाता):");
        // Three %s slots, filled in order with the amount used this month, the mobile-data amount
        // and the limit; the Hindi keeps the same order, so the arguments line up.
        map.putIfAbsent("This month: %s used (mobile data %s of %s MB limit)", "इस महीने: %s इस्तेमाल (मोबाइल डेटा %s, सीमा %s MB)");
        // Starts with a period because it continues the sentence produced from the previous entry;
        // the translation opens with the Devanagari danda in its place.
        map.putIfAbsent(". Limit reached: updates wait for Wi-Fi until next month.", "। सीमा पूरी: अगले महीने तक अपडेट Wi-Fi का इंतज़ार करेंगे।");
        map.putIfAbsent("Level: Strong (recommended). Blocks third-party ads and trackers; the site's own files are left alone.", "लेवल: मज़बूत (सुझाया गया)। तीसरे पक्ष के विज्ञापन और ट्रैकर रोकता है; साइट की अपनी फ़ाइलें नहीं छूता।");
        map.putIfAbsent("On - ", "चालू - ");
        map.putIfAbsent("%s rules", "%s नियम");
        map.putIfAbsent("Loading lists", "लिस्ट लोड हो रही हैं");
        map.putIfAbsent("Unavailable - existing protection unchanged", "उपलब्ध नहीं - मौजूदा सुरक्षा पहले जैसी");
        map.putIfAbsent("No filter lists switched on", "कोई फ़िल्टर लिस्ट चालू नहीं");
        // The leading space and middle dot separate this suffix from the status text before it; %s
        // takes a millisecond count.
        map.putIfAbsent(" · loaded in %s ms from cache", " · कैश से %s ms में लोड");
        map.putIfAbsent(" · built in %s ms", " · %s ms में बनी");
        map.putIfAbsent("updated ", "अपडेट: ");
        map.putIfAbsent("Version ", "वर्ज़न ");
        map.putIfAbsent("%s list(s) updated", "%s लिस्ट अपडेट हुईं");
        map.putIfAbsent("Could not update, current lists kept", "अपडेट नहीं हो सका, मौजूदा लिस्ट रखी गईं");
        map.putIfAbsent("Last check: not yet. Bundled lists are used until then.", "आख़िरी जाँच: अभी नहीं। तब तक साथ आई लिस्ट इस्तेमाल होंगी।");
        map.putIfAbsent("Last check: ", "आख़िरी जाँच: ");
        map.putIfAbsent("Waiting for Wi-Fi", "Wi-Fi का इंतज़ार");
        map.putIfAbsent("Partly", "कुछ हुआ");
        map.putIfAbsent("Failed", "नहीं हुआ");
        map.putIfAbsent("OK", "ठीक");
        map.putIfAbsent(" (manual)", " (हाथ से)");
        map.putIfAbsent(": updated.", ": अपडेट हुई।");
        map.putIfAbsent(": up to date.", ": अप-टू-डेट।");
        // Ends with an open parenthesis, so the caller appends the reason and the closing
        // parenthesis; the translation keeps the open bracket so the same joining works.
        map.putIfAbsent(": kept current copy (", ": मौजूदा कॉपी रखी (");
        map.putIfAbsent("No internet", "इंटरनेट नहीं");
        map.putIfAbsent("Server didn't answer", "सर्वर ने जवाब नहीं दिया");
        map.putIfAbsent("Connection failed", "कनेक्शन नहीं हुआ");
        map.putIfAbsent("Shield", "शील्ड");
        map.putIfAbsent("The VPN engine couldn't load on this phone. Close Rabex Browser fully and try again.", "इस फ़ोन पर VPN इंजन लोड नहीं हुआ। Rabex Browser को पूरी तरह बंद करके फिर कोशिश करें।");
        // The backslash-escaped quotes are literal quotation marks in the message, and the button
        // label quoted inside the Hindi sentence is itself translated.
        map.putIfAbsent("The Free server couldn't start. Try again, or tap \"Get a new free server\".", "फ़्री सर्वर शुरू नहीं हुआ। फिर कोशिश करें, या \"नया फ़्री सर्वर लें\" पर टैप करें।");
        map.putIfAbsent("The VPN couldn't start. Try again.", "VPN शुरू नहीं हुआ। फिर कोशिश करें।");
        map.putIfAbsent("Another VPN app is in the way", "कोई दूसरा VPN ऐप रुकावट बन रहा है");
        map.putIfAbsent("Android refused at once. Another VPN app is probably set to \"Always-on\". Turn that off in Android's VPN settings, then try again.", "एंड्रॉयड ने तुरंत मना कर दिया। शायद कोई दूसरा VPN ऐप \"हमेशा चालू\" पर है। उसे एंड्रॉयड की VPN सेटिंग में बंद करें, फिर कोशिश करें।");
        map.putIfAbsent("Open VPN settings", "VPN सेटिंग खोलें");
        map.putIfAbsent("Couldn't open Android's VPN settings", "एंड्रॉयड की VPN सेटिंग नहीं खुली");
        map.putIfAbsent("Another VPN app is probably set to Always-on. Turn it off in Android's VPN settings.", "शायद कोई दूसरा VPN ऐप हमेशा चालू पर है। उसे एंड्रॉयड की VPN सेटिंग में बंद करें।");
        map.putIfAbsent("Saved. Switching to it as soon as the VPN is connected.", "सेव हो गया। VPN जुड़ते ही इस पर बदल देंगे।");
        map.putIfAbsent("Saved. Turn on the VPN to use it.", "सेव हो गया। इसे इस्तेमाल करने के लिए VPN चालू करें।");
        map.putIfAbsent("Couldn't read that file", "वह फ़ाइल पढ़ी नहीं जा सकी");
        map.putIfAbsent("The VPN needs your OK in Android's box to start", "VPN शुरू करने के लिए एंड्रॉयड के बॉक्स में आपकी मंज़ूरी चाहिए");
        // The ellipsis is a single Unicode character in both key and value, so a lookup spelled
        // with three periods would not match this entry.
        map.putIfAbsent("Reconnecting…", "फिर से जुड़ रहा है…");
        map.putIfAbsent("VPN mode will change as soon as it is connected.", "VPN जुड़ते ही मोड बदल जाएगा।");
    }

    static String compose(Map<String, String> map, String key) { return null; }
}
