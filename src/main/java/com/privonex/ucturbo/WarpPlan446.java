package com.privonex.ucturbo;

/** Rules and texts of the free WARP server: which endpoints can be dialled, what a failure says. */
final class WarpPlan446 {
    private WarpPlan446() {
    }

    /** A "host:port" or "[ipv6]:port" with a port from 1 to 65535, as a config's Endpoint takes it. */
    static boolean hostPort(String endpoint) {
        return endpoint != null && Vpn439Conf.endpoint(new Vpn439Conf.Summary(), endpoint);
    }

    static String failed(boolean hi) {
        return hi ? "\u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u0928\u0939\u0940\u0902 \u092e\u093f\u0932 \u092a\u093e\u092f\u093e\u0964 \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u091c\u093e\u0901\u091a\u0947\u0902 \u0914\u0930 \u092b\u093f\u0930 \u0915\u094b\u0936\u093f\u0936 \u0915\u0930\u0947\u0902\u0964"
                  : "Couldn't get a free server. Check your internet and try again.";
    }
}
