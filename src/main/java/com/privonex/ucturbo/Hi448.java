/*
 * Adds five common UI label translations without overwriting existing keys, then passes the same
 * map to Hi449.fill and Hi450.fill in that order.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Hindi text for common UI labels.
 */
final class Hi448 {
    private Hi448() {}

    static void fill(Map<String,String> h) {
        h.putIfAbsent("Reader mode", "रीडर मोड");
        h.putIfAbsent("Theme", "थीम");
        h.putIfAbsent("Exit", "बाहर निकलें");
        h.putIfAbsent("Retry", "फिर कोशिश");
        h.putIfAbsent("Choose file", "फ़ाइल चुनें");
        Hi449.fill(h);
        Hi450.fill(h);
    }
}
