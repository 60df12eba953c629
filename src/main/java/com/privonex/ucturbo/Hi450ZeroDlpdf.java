/*
 * Adds Hindi translations for deleting a kept download copy and for the protected-PDF notice into
 * a map the caller supplies, keyed by the exact English text. Entries go in through putIfAbsent,
 * so keys already in the map keep their earlier values and repeat calls add nothing.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Hindi texts for deleting a kept download copy and for protected PDFs.
 */
final class Hi450ZeroDlpdf {
    private Hi450ZeroDlpdf() {}

    static void fill(Map<String, String> sink) {
        // Kept copy: delete action, its dialog and its outcomes
        sink.putIfAbsent("Delete this kept copy (free storage)",
                "रखी गई यह कॉपी मिटाएँ (स्टोरेज खाली करें)");
        sink.putIfAbsent("Delete this kept copy?", "रखी गई यह कॉपी मिटाएँ?");
        // This key keeps its trailing space, and the next key starts with a period. Each fragment
        // therefore matches only when looked up with exactly these strings. The Hindi for this
        // fragment ends in a colon and a space instead.
        sink.putIfAbsent("Frees ", "खाली होगा: ");
        sink.putIfAbsent(". The downloaded pieces are deleted for good. Files you already saved stay.",
                "। डाउनलोड हुए हिस्से हमेशा के लिए मिट जाएँगे। जो फ़ाइलें आप सेव कर चुके हैं, वे रहेंगी।");
        sink.putIfAbsent("Recovery export in progress; try again after it finishes",
                "रिकवरी एक्सपोर्ट चल रहा है; खत्म होने के बाद फिर कोशिश करें");
        sink.putIfAbsent("Only a fully kept copy can be deleted", "सिर्फ़ पूरी तरह रखी गई कॉपी ही मिटाई जा सकती है");
        sink.putIfAbsent("A download in the list still uses these files. Remove it from the list first.",
                "सूची का एक डाउनलोड अभी इन फ़ाइलों को इस्तेमाल कर रहा है। पहले उसे सूची से हटाएँ।");
        sink.putIfAbsent("Some files could not be deleted", "कुछ फ़ाइलें मिटाई नहीं जा सकीं");
        sink.putIfAbsent("Kept copy deleted. Storage freed.", "रखी गई कॉपी मिट गई। स्टोरेज खाली हो गया।");
        sink.putIfAbsent("Segment will be fetched again; saved segments kept",
                "यह सेगमेंट फिर से डाउनलोड होगा; सेव हुए सेगमेंट रखे गए हैं");

        sink.putIfAbsent("Protected or signed PDF: page changes can't be saved. Use Visual edit for a copy.",
                "सुरक्षित या डिजिटल साइन की हुई PDF: पेज के बदलाव सेव नहीं हो सकते। कॉपी के लिए विज़ुअल एडिट इस्तेमाल करें।");
    }
}
