/*
 * Contributes a fixed set of core UI strings to the shared map, and provides a compose that always
 * returns null, giving Hi450 the fill and compose pair it calls on each source without adding any
 * composed text.
 */
package com.privonex.ucturbo;

/**
 * Hindi for the core UI strings. An absent key simply leaves that one string English.
 */
final class Hi450Core {
    private Hi450Core() {}

    /**
     * Each entry uses putIfAbsent, so a key an earlier source already placed keeps its value and
     * the one here is ignored.
     */
    static void fill(java.util.Map<String,String> h) {
        // The count 1 has its own key; other counts use "%s tabs closed", where %s stands for the
        // number.
        h.putIfAbsent("1 tab closed", "1 \u091F\u0948\u092C \u092C\u0902\u0926 \u0939\u0941\u0906");
        h.putIfAbsent("%s tabs closed", "%s \u091F\u0948\u092C \u092C\u0902\u0926 \u0939\u0941\u090F");
        h.putIfAbsent("Normal Mode", "\u0928\u0949\u0930\u094D\u092E\u0932 \u092E\u094B\u0921");
        // The key contains an em dash (U+2014), so a lookup only hits with that exact character,
        // not a hyphen.
        h.putIfAbsent("Link waiting \u2014 return to Normal Mode to open it",
                "\u0932\u093F\u0902\u0915 \u0907\u0902\u0924\u091C\u093C\u093E\u0930 \u092E\u0947\u0902 \u0939\u0948 \u2014 \u0907\u0938\u0947 \u0916\u094B\u0932\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F \u0928\u0949\u0930\u094D\u092E\u0932 \u092E\u094B\u0921 \u092A\u0930 \u0932\u094C\u091F\u0947\u0902");
        h.putIfAbsent("Already bookmarked",
                "\u092A\u0939\u0932\u0947 \u0938\u0947 \u092C\u0941\u0915\u092E\u093E\u0930\u094D\u0915 \u0939\u0948");
        h.putIfAbsent("Edit image", "\u0907\u092E\u0947\u091C \u090F\u0921\u093F\u091F \u0915\u0930\u0947\u0902");
        h.putIfAbsent("Send this image to Google Lens?",
                "\u092F\u0939 \u0907\u092E\u0947\u091C \u0917\u0942\u0917\u0932 \u0932\u0947\u0902\u0938 \u0915\u094B \u092D\u0947\u091C\u0947\u0902?");
        h.putIfAbsent("This picture is sent to Google. Private Space keeps its own copy.",
                "\u092F\u0939 \u0907\u092E\u0947\u091C \u0917\u0942\u0917\u0932 \u0915\u094B \u092D\u0947\u091C\u0940 \u091C\u093E\u090F\u0917\u0940\u0964 \u092A\u094D\u0930\u093E\u0907\u0935\u0947\u091F \u0938\u094D\u092A\u0947\u0938 \u092E\u0947\u0902 \u0907\u0938\u0915\u0940 \u0905\u092A\u0928\u0940 \u0915\u0949\u092A\u0940 \u0930\u0939\u0924\u0940 \u0939\u0948\u0964");
        h.putIfAbsent("Google Lens app is not installed",
                "\u0917\u0942\u0917\u0932 \u0932\u0947\u0902\u0938 \u0910\u092A \u0907\u0902\u0938\u094D\u091F\u0949\u0932 \u0928\u0939\u0940\u0902 \u0939\u0948");
    }

    /** This set has no composed messages. */
    static String compose(java.util.Map<String,String> h, String en) {
        // Returning null makes Hi450.compose move on to the next composer in its list.
        return null;
    }
}
