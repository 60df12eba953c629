/*
 * Adds one long help paragraph about the sections under Speed Dial to the shared map without
 * overriding an existing entry; compose always returns null, so this group contributes no composed
 * messages.
 */
package com.privonex.ucturbo;

import java.util.Map;

/** Hindi help text for the sections under Speed Dial. */
final class Hi450Me {

    /**
     * Private constructor; the class only offers static methods.
     */
    private Hi450Me() { }

    /**
     * The key is one string built from concatenated literals, so its spaces between sentences must
     * match the displayed English exactly for the lookup to succeed. putIfAbsent leaves any value
     * already stored under that key.
     */
    static void fill(Map<String, String> m) {
        m.putIfAbsent("Choose what shows under Speed Dial. "
                        + "Continue browsing and Recent tabs are hidden in "
                        + "Private Space, in Incognito tabs and while App "
                        + "lock is on. Hiding a section does not delete "
                        + "history. Incognito activity is never shown.",
                "\u091a\u0941\u0928\u0947\u0902 \u0915\u093f \u0938\u094d\u092a\u0940\u0921 \u0921\u093e\u092f\u0932 \u0915\u0947 \u0928\u0940\u091a\u0947 \u0915\u094d\u092f\u093e \u0926\u093f\u0916\u0947\u0964 "
                        + "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938, \u0917\u0941\u092a\u094d\u0924 \u091f\u0948\u092c \u0914\u0930 \u0910\u092a \u0932\u0949\u0915 \u091a\u093e\u0932\u0942 \u0939\u094b\u0928\u0947 "
                        + "\u092a\u0930 \"\u092c\u094d\u0930\u093e\u0909\u091c\u093c\u093f\u0902\u0917 \u091c\u093e\u0930\u0940 \u0930\u0916\u0947\u0902\" \u0914\u0930 \"\u0939\u093e\u0932 \u0915\u0947 \u091f\u0948\u092c\" "
                        + "\u091b\u093f\u092a\u0947 \u0930\u0939\u0924\u0947 \u0939\u0948\u0902\u0964 \u0915\u094b\u0908 \u0938\u0947\u0915\u094d\u0936\u0928 \u091b\u093f\u092a\u093e\u0928\u0947 \u0938\u0947 \u0939\u093f\u0938\u094d\u091f\u094d\u0930\u0940 "
                        + "\u0928\u0939\u0940\u0902 \u092e\u093f\u091f\u0924\u0940\u0964 \u0917\u0941\u092a\u094d\u0924 \u0917\u0924\u093f\u0935\u093f\u0927\u093f \u0915\u092d\u0940 \u0928\u0939\u0940\u0902 \u0926\u093f\u0916\u093e\u0908 \u091c\u093e\u0924\u0940\u0964");
    }

    /**
     * Always returns null and ignores both arguments, so every message passed here falls through
     * to whatever the caller does for an untranslated message.
     */
    static String compose(Map<String, String> d, String english) {
        return null;
    }
}
