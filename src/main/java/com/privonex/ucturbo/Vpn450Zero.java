package com.privonex.ucturbo;

/**
 * The Always-on notice: this VPN starts only from this app; Android's
 * "Always-on" picker won't bring it up on its own.
 */
final class Vpn450Zero {
    private Vpn450Zero() {}

    /**
     * This is the English form, which alwaysOn() returns when hi is false.
     */
    static final String ALWAYS_ON_EN =
            "Always-on VPN: Rabex VPN starts only from this app. Picking it as "
            + "\u201cAlways-on\u201d in Android's VPN settings won't start it by "
            + "itself \u2014 turn it on here.";

    /**
     * This is the Hindi form, returned when hi is true. Keep it in step with the English one.
     */
    static final String ALWAYS_ON_HI =
            "\u0939\u092e\u0947\u0936\u093e \u091a\u093e\u0932\u0942 VPN: "
            + "\u0907\u0938 \u0910\u092a \u0915\u093e VPN \u0938\u093f\u0930\u094d"
            + "\u092b\u093c \u0910\u092a \u0938\u0947 \u0939\u0940 \u091a\u093e"
            + "\u0932\u0942 \u0939\u094b\u0924\u093e \u0939\u0948\u0964 "
            + "\u090f\u0902\u0921\u094d\u0930\u0949\u092f\u0921 \u0915\u0940 VPN "
            + "\u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938 \u092e\u0947\u0902 "
            + "\u0907\u0938\u0947 \u201c\u0939\u092e\u0947\u0936\u093e \u091a\u093e"
            + "\u0932\u0942\u201d \u091a\u0941\u0928\u0928\u0947 \u092a\u0930 "
            + "\u092d\u0940 \u092f\u0939 \u0905\u092a\u0928\u0947-\u0906\u092a "
            + "\u0936\u0941\u0930\u0942 \u0928\u0939\u0940\u0902 \u0939\u094b"
            + "\u0917\u093e \u2014 \u0907\u0938\u0947 \u092f\u0939\u0940\u0902 "
            + "\u0938\u0947 \u091a\u093e\u0932\u0942 \u0915\u0930\u0947\u0902\u0964";

    /** The Always-on notice in Hindi or English. */
    static String alwaysOn(boolean hi) {
        return hi ? ALWAYS_ON_HI : ALWAYS_ON_EN;
    }

    /**
     * Appends {@link #alwaysOn(boolean)} to an existing footnote, or returns
     * the notice alone when there is no footnote.
     */
    static String foot(String ft, boolean hi) {
        String note = alwaysOn(hi);
        // A null or empty footnote yields the notice alone. Otherwise a blank line separates the
        // two, so "Note" becomes "Note\n\n" followed by the notice.
        return ft != null && !ft.isEmpty() ? ft + "\n\n" + note : note;
    }
}
