/*
 * Holds the fixed texts and the one endpoint check for the VPN page's free-server option. Each
 * text method takes a boolean that picks between two wordings and returns a literal, with no state
 * kept between calls. hostPort passes an endpoint string to the config parser's endpoint rule and
 * returns only its yes or no. Every member is static and the class can't be instantiated.
 */
package com.privonex.ucturbo;

/** Rules and texts of the free WARP server: which endpoints can be dialled, what a failure says. */
final class WarpPlan446 {
    /**
     * Private so the class is used only through its static members.
     */
    private WarpPlan446() {
    }

    /** A "host:port" or "[ipv6]:port" with a port from 1 to 65535, as a config's Endpoint takes it. */
    static boolean hostPort(String endpoint) {
        // Null is refused here, so the parser never sees it. The fresh Summary only receives
        // whatever the parser fills in and is then dropped; only the boolean result is used.
        return endpoint != null && Vpn439Conf.endpoint(new Vpn439Conf.Summary(), endpoint);
    }

    /**
     * The message shown when fetching the free server fails; true picks the first wording, as in
     * the other text methods here.
     */
    static String failed(boolean hi) {
        return hi ? "\u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u0928\u0939\u0940\u0902 \u092e\u093f\u0932 \u092a\u093e\u092f\u093e\u0964 \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u091c\u093e\u0901\u091a\u0947\u0902 \u0914\u0930 \u092b\u093f\u0930 \u0915\u094b\u0936\u093f\u0936 \u0915\u0930\u0947\u0902\u0964"
                  : "Couldn't get a free server. Check your internet and try again.";
    }

    /** Texts of the VPN page's free-server card and set-up steps; {@code hi} picks the Hindi. */
    static String head(boolean hi) {
        return hi ? "सबसे आसान: फ़्री सर्वर" : "Easiest: the free server";
    }

    static String stepTitle(boolean hi) {
        return hi ? "Cloudflare का फ़्री सर्वर लें" : "Get Cloudflare's free server";
    }

    static String stepSub(boolean hi) {
        return hi ? "Cloudflare WARP, बिना खाते के। एक टैप में मिलता है और VPN चालू हो जाता है।"
                  : "Cloudflare WARP, no account needed. One tap gets it and turns the VPN on.";
    }

    static String chip(boolean hi) {
        return hi ? "फ़्री सर्वर लें" : "Get free server";
    }

    static String ownHead(boolean hi) {
        return hi ? "या अपना सर्वर (WireGuard)" : "Or your own server (WireGuard)";
    }

    static String rowTitle(boolean hi) {
        return hi ? "फ़्री सर्वर — 1 टैप" : "Free server \u2014 1 tap";
    }

    static String rowSub(boolean hi) {
        return hi ? "Cloudflare WARP · बिना खाते के" : "Cloudflare WARP \u00b7 no account needed";
    }

    static String rowSubReady(boolean hi) {
        return hi ? "तैयार · इस्तेमाल करने के लिए टैप करें" : "Ready \u00b7 tap to use it";
    }

    static String newTitle(boolean hi) {
        return hi ? "नया फ़्री सर्वर लें" : "Get a new free server";
    }

    static String newSub(boolean hi) {
        return hi ? "पुराने फ़्री सर्वर की जगह लेता है; VPN बंद ही रहता है"
                  : "Replaces the old free server; the VPN stays off";
    }

    /** The page's footnote. */
    static String foot(boolean hi) {
        return hi ? "सर्वर फ़ाइलें इसी फ़ोन पर एन्क्रिप्ट होकर रहती हैं। फ़्री सर्वर Cloudflare WARP से आता है, बिना खाते के।"
                  : "Server files stay on this phone, encrypted. The free server comes from Cloudflare WARP, without an account.";
    }
}
