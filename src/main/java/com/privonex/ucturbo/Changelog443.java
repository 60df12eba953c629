/*
 * Holds a fixed table of release notes, listed newest first, and turns it into plain text. Each
 * entry has a version name plus an English line array and a parallel Hindi line array. The static
 * RELEASES array is built once, when the class is initialized. Its first three entries come from
 * Changelog453 and Changelog451; the rest are constructed inline. The Release constructor rejects
 * any entry whose two arrays differ in length, so a mismatch fails class initialization. text()
 * walks RELEASES in array order to build the What's New block for one language, and seed() joins
 * names with English lines only. The small helpers return headings, a hint, a label for a version
 * code and a visibility decision for a line array. hi() reads the UI language through UiText, and
 * main prints text() for a language picked by its first argument.
 */
package com.privonex.ucturbo;

/** Version-wise public changelog. Newest release first. */
final class Changelog443 {

    /** Version label for a version code, e.g. "1.0.443". */
    static String versionLabel(int code) {
        // Codes of 900000 and above are shifted down by 900006, and smaller codes by 1. The result
        // is appended to the fixed "1.0." prefix. Example: 444 gives 444 − 1 = 443, so "1.0.443".
        // For 900449 the result is 900449 − 900006 = 443, which gives the same "1.0.443". text()
        // does not call this method; it prints each release's stored name as is.
        return "1.0." + (code >= 900000 ? code - 900006 : code - 1);
    }

    /** True for a missing or empty list, or for one marked "Advanced" unless advanced entries are shown. */
    static boolean hidden(String[] en, boolean showAdvanced) {
        // A null or zero-length array counts as hidden before the flag is looked at. Even with
        // showAdvanced set, an empty list is never shown.
        if (en == null || en.length == 0) return true;
        // When advanced entries are allowed, any non-empty array is visible and its contents are
        // not scanned at all.
        if (showAdvanced) return false;
        // The literal is the receiver of equals, so null elements compare false instead of
        // throwing. The match is exact and case-sensitive, so "advanced" or " Advanced" does not
        // hide the list. One matching element anywhere is enough: {"x", "Advanced"} returns true,
        // while {"x", "y"} falls through to false.
        for (String s : en) if ("Advanced".equals(s)) return true;
        // Reached only for a non-empty array with no exact "Advanced" element while advanced
        // entries are hidden.
        return false;
    }

    /**
     * Array order is display order, because text() and seed() iterate from front to back. A new
     * release therefore belongs at index 0 to stay newest first. Each inline Release takes a name,
     * an English array and a Hindi array of the same element count; otherwise the constructor
     * throws. Since this is a static initializer, that failure surfaces the first time the class
     * is used. Where a .replace call follows a literal inside a concatenation, Java binds the call
     * tighter than +. The substitution therefore touches only that one literal, not the whole
     * line.
     */
    static final Release[] RELEASES = new Release[]{
            Changelog453.R453,
            Changelog453.R452,
            Changelog451.R451,
            new Release("1.0.450", new String[]{
"Home: the page you were on stays under Home, Back brings it back. "
                    + "\u201cContinue browsing\u201d and \u201cRecent tabs\u201d cards are on (not in Private).",
"Private Space: Restore to Gallery for photos and videos, dated today so they show on top; also from the viewer, with a one-tap self-test.",
"Photos: Share, Save, Edit, Info, Wallpaper, Copy and more wherever a photo opens, also in Incognito and Private Space (saved privately).",
"Privacy: closing all Incognito tabs ends the session; private downloads and PDFs stay encrypted; App lock and permissions are safer.",
"Downloads continue after a network drop or pause; download buttons on web apps work; better file names.",
"VPN: the Free server keeps checking the connection after it starts and tries Cloudflare\u2019s address if the name can\u2019t be found.",
"Player, PDF tools and video downloader: many fixes; every new video starts at 1x speed. Much more Hindi, also for TalkBack.",
"\u201cClear data on exit\u201d keeps your open tabs. Update messages in plain Hindi, and one name everywhere: Rabex Browser."},
                    new String[]{
"\u0939\u094b\u092e: \u0916\u0941\u0932\u093e \u092a\u0947\u091c \u0939\u094b\u092e \u0915\u0947 \u092a\u0940\u091b\u0947 \u0930\u0939\u0924\u093e \u0939\u0948, \u0935\u093e\u092a\u0938 \u091c\u093e\u0928\u0947 \u092a\u0930 \u0935\u0939\u0940 \u092a\u0947\u091c \u092e\u093f\u0932\u0924\u093e \u0939\u0948\u0964 "
                        + "\u201c\u092c\u094d\u0930\u093e\u0909\u091c\u093c\u093f\u0902\u0917 \u091c\u093e\u0930\u0940 \u0930\u0916\u0947\u0902\u201d \u0914\u0930 \u201c\u0939\u093e\u0932 \u0915\u0947 \u091f\u0948\u092c\u201d \u0915\u093e\u0930\u094d\u0921 \u091a\u093e\u0932\u0942 (\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u092e\u0947\u0902 \u0928\u0939\u0940\u0902)\u0964",
"\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938: \u092b\u093c\u094b\u091f\u094b \u0914\u0930 \u0935\u0940\u0921\u093f\u092f\u094b \u0917\u0948\u0932\u0930\u0940 \u092e\u0947\u0902 \u0935\u093e\u092a\u0938 \u0932\u093e\u090f\u0901, \u0906\u091c \u0915\u0940 \u0924\u093e\u0930\u0940\u0916 \u0915\u0947 \u0938\u093e\u0925 \u0924\u093e\u0915\u093f \u0938\u092c\u0938\u0947 \u090a\u092a\u0930 \u0926\u093f\u0916\u0947\u0902; \u0935\u094d\u092f\u0942\u0905\u0930 \u0938\u0947 \u092d\u0940, \u0914\u0930 \u090f\u0915 \u091f\u0948\u092a \u0935\u093e\u0932\u0940 \u0930\u0940\u0938\u094d\u091f\u094b\u0930 \u091c\u093e\u0901\u091a\u0964",
"\u092b\u093c\u094b\u091f\u094b: \u0939\u0930 \u091c\u0917\u0939 \u0936\u0947\u092f\u0930, \u0938\u0947\u0935, \u090f\u0921\u093f\u091f, \u091c\u093e\u0928\u0915\u093e\u0930\u0940, \u0935\u0949\u0932\u092a\u0947\u092a\u0930, "
                        + "\u0915\u0949\u092a\u0940 \u091c\u0948\u0938\u0947 \u0935\u093f\u0915\u0932\u094d\u092a, \u0917\u0941\u092a\u094d\u0924 \u091f\u0948\u092c \u0914\u0930 \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u092e\u0947\u0902 \u092d\u0940 "
                        + "(\u0938\u0947\u0935 \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0939\u0940 \u0930\u0939\u0924\u093e \u0939\u0948)\u0964",
"\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u0938\u0940: \u0938\u093e\u0930\u0947 \u0917\u0941\u092a\u094d\u0924 \u091f\u0948\u092c \u092c\u0902\u0926 \u0915\u0930\u0928\u0947 \u092a\u0930 \u0938\u0947\u0936\u0928 \u0916\u0924\u094d\u092e; "
                        + "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0914\u0930 PDF \u090f\u0928\u094d\u0915\u094d\u0930\u093f\u092a\u094d\u091f\u0947\u0921 \u0930\u0939\u0924\u0947 \u0939\u0948\u0902; "
                        + "\u0910\u092a \u0932\u0949\u0915 \u0914\u0930 \u0905\u0928\u0941\u092e\u0924\u093f\u092f\u093e\u0901 \u091c\u093c\u094d\u092f\u093e\u0926\u093e \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924\u0964",
"\u0928\u0947\u091f\u0935\u0930\u094d\u0915 \u091f\u0942\u091f\u0928\u0947 \u092f\u093e \u0930\u094b\u0915\u0928\u0947 \u0915\u0947 \u092c\u093e\u0926 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u0906\u0917\u0947 \u0938\u0947 \u091a\u0932\u0924\u0947 \u0939\u0948\u0902; "
                        + "\u0935\u0947\u092c \u0910\u092a \u0915\u0947 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u092c\u091f\u0928 \u0915\u093e\u092e \u0915\u0930\u0924\u0947 \u0939\u0948\u0902; "
                        + "\u092b\u093c\u093e\u0907\u0932\u094b\u0902 \u0915\u0947 \u0928\u093e\u092e \u092c\u0947\u0939\u0924\u0930\u0964",
"VPN: \u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u091a\u093e\u0932\u0942 \u0939\u094b\u0928\u0947 \u0915\u0947 \u092c\u093e\u0926 \u092d\u0940 "
                        + "\u0915\u0928\u0947\u0915\u094d\u0936\u0928 \u091c\u093e\u0901\u091a\u0924\u093e \u0930\u0939\u0924\u093e \u0939\u0948, \u0914\u0930 \u0928\u093e\u092e \u0928 \u092e\u093f\u0932\u0947 "
                        + "\u0924\u094b Cloudflare \u0915\u093e \u092a\u0924\u093e \u0906\u091c\u093c\u092e\u093e\u0924\u093e \u0939\u0948\u0964",
"\u092a\u094d\u0932\u0947\u092f\u0930, PDF \u091f\u0942\u0932 \u0914\u0930 \u0935\u0940\u0921\u093f\u092f\u094b "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921\u0930: \u0915\u0908 \u0938\u0941\u0927\u093e\u0930; \u0939\u0930 \u0928\u092f\u093e \u0935\u0940\u0921\u093f\u092f\u094b "
                        + "1x \u0938\u094d\u092a\u0940\u0921 \u0938\u0947 \u0936\u0941\u0930\u0942 \u0939\u094b\u0924\u093e \u0939\u0948\u0964 "
                        + "\u0914\u0930 \u091c\u093c\u094d\u092f\u093e\u0926\u093e \u0939\u093f\u0902\u0926\u0940, TalkBack \u092e\u0947\u0902 \u092d\u0940\u0964",
"\u201c\u092c\u0902\u0926 \u0915\u0930\u0924\u0947 \u0938\u092e\u092f \u0921\u0947\u091f\u093e \u0938\u093e\u092b\u093c \u0915\u0930\u0947\u0902\u201d "
                        + "\u0905\u092c \u0916\u0941\u0932\u0947 \u091f\u0948\u092c \u0928\u0939\u0940\u0902 \u092e\u093f\u091f\u093e\u0924\u093e\u0964 "
                        + "\u0905\u092a\u0921\u0947\u091f \u0915\u0947 \u0938\u0902\u0926\u0947\u0936 \u0938\u0930\u0932 \u0939\u093f\u0902\u0926\u0940 \u092e\u0947\u0902, "
                        + "\u0914\u0930 \u0939\u0930 \u091c\u0917\u0939 \u090f\u0915 \u0939\u0940 \u0928\u093e\u092e: Rabex Browser\u0964"}),
            new Release("1.0.449", new String[]{
"Speed Dial: adding a shortcut in Private Space no longer erases your normal Speed Dial.",
"Search shortcuts now need ! or : (like \u201c!e shram card\u201d), so normal searches are never changed.",
"Downloaded videos and songs open in Rabex Browser\u2019s player even after a restart. Closing the small player window stops the sound.",
"Uploads: the camera option shows on Android 11 and newer. Private Space locks when you press Home.",
"Reader mode finds more articles (also Hindi news), and Exit brings the page back without reloading. More Hindi."},
                    new String[]{
"\u0938\u094d\u092a\u0940\u0921 \u0921\u093e\u092f\u0932: \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u092e\u0947\u0902 \u0936\u0949\u0930\u094d\u091f\u0915\u091f \u091c\u094b\u0921\u093c\u0928\u0947 \u0938\u0947 "
                        + "\u0905\u092c \u0906\u092a\u0915\u093e \u0938\u093e\u092e\u093e\u0928\u094d\u092f \u0938\u094d\u092a\u0940\u0921 \u0921\u093e\u092f\u0932 \u0928\u0939\u0940\u0902 \u092e\u093f\u091f\u0924\u093e\u0964",
"\u0938\u0930\u094d\u091a \u0936\u0949\u0930\u094d\u091f\u0915\u091f \u0905\u092c \u0938\u093f\u0930\u094d\u092b\u093c ! \u092f\u093e : \u0915\u0947 \u0938\u093e\u0925 \u091a\u0932\u0924\u0947 \u0939\u0948\u0902 "
                        + "(\u091c\u0948\u0938\u0947 \u201c!e shram card\u201d), \u0907\u0938\u0932\u093f\u090f \u0906\u092e \u0916\u094b\u091c \u0915\u092d\u0940 \u0928\u0939\u0940\u0902 \u092c\u0926\u0932\u0924\u0940\u0964",
"\u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0915\u093f\u090f \u0935\u0940\u0921\u093f\u092f\u094b \u0914\u0930 \u0917\u093e\u0928\u0947 Rabex Browser \u0926\u094b\u092c\u093e\u0930\u093e \u0916\u0941\u0932\u0928\u0947 \u092a\u0930 \u092d\u0940 "
                        + "\u0909\u0938\u0915\u0947 \u092a\u094d\u0932\u0947\u092f\u0930 \u092e\u0947\u0902 \u091a\u0932\u0924\u0947 \u0939\u0948\u0902\u0964 "
                        + "\u091b\u094b\u091f\u0940 \u092a\u094d\u0932\u0947\u092f\u0930 \u0935\u093f\u0902\u0921\u094b \u092c\u0902\u0926 \u0915\u0930\u0928\u0947 \u092a\u0930 \u0906\u0935\u093e\u091c\u093c \u0930\u0941\u0915 \u091c\u093e\u0924\u0940 \u0939\u0948\u0964",
"\u0905\u092a\u0932\u094b\u0921: Android 11 \u0914\u0930 \u0928\u090f \u092b\u093c\u094b\u0928 \u092a\u0930 \u0915\u0948\u092e\u0930\u093e \u0935\u093f\u0915\u0932\u094d\u092a \u0926\u093f\u0916\u0924\u093e \u0939\u0948\u0964 "
                        + "Home \u0926\u092c\u093e\u0928\u0947 \u092a\u0930 \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u0932\u0949\u0915 \u0939\u094b \u091c\u093e\u0924\u093e \u0939\u0948\u0964",
"\u0930\u0940\u0921\u0930 \u092e\u094b\u0921 \u0905\u092c \u091c\u093c\u094d\u092f\u093e\u0926\u093e \u0932\u0947\u0916 \u092a\u0939\u091a\u093e\u0928\u0924\u093e \u0939\u0948 "
                        + "(\u0939\u093f\u0902\u0926\u0940 \u0916\u092c\u0930\u0947\u0902 \u092d\u0940), \u0914\u0930 Exit \u092a\u0947\u091c \u0915\u094b \u0926\u094b\u092c\u093e\u0930\u093e "
                        + "\u0932\u094b\u0921 \u0915\u093f\u090f \u092c\u093f\u0928\u093e \u0935\u093e\u092a\u0938 \u0932\u093e\u0924\u093e \u0939\u0948\u0964 "
                        + "\u0914\u0930 \u091c\u093c\u094d\u092f\u093e\u0926\u093e \u0939\u093f\u0902\u0926\u0940\u0964"}),
            new Release("1.0.448", new String[]{
"Tabs no longer reload every time you leave Rabex Browser for a moment.",
"No false \u201cRabex Browser stopped unexpectedly\u201d message after Android or a cleaner closes the app.",
"VPN: the Free server always tries Cloudflare\u2019s own address first, and waits for internet instead of blaming the network.",
"Uploads: camera option, and Private Space stays open while you pick a file. Waiting downloads continue in the background."},
                    new String[]{
"Rabex Browser \u0938\u0947 \u0925\u094b\u0921\u093c\u0940 \u0926\u0947\u0930 \u092c\u093e\u0939\u0930 \u091c\u093e\u0928\u0947 \u092a\u0930 \u0905\u092c "
                        + "\u091f\u0948\u092c \u0926\u094b\u092c\u093e\u0930\u093e \u0932\u094b\u0921 \u0928\u0939\u0940\u0902 \u0939\u094b\u0924\u0947\u0964",
"\u090f\u0902\u0921\u094d\u0930\u0949\u092f\u0921 \u092f\u093e \u0915\u094d\u0932\u0940\u0928\u0930 \u0910\u092a \u092c\u0902\u0926 \u0915\u0930\u0947 \u0924\u094b "
                        + "\u0905\u092c \u0917\u0932\u0924 \u201cRabex Browser \u0905\u091a\u093e\u0928\u0915 \u092c\u0902\u0926 \u0939\u0941\u0906\u201d "
                        + "\u0938\u0902\u0926\u0947\u0936 \u0928\u0939\u0940\u0902 \u0906\u0924\u093e\u0964",
"VPN: \u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u092a\u0939\u0932\u0947 \u0939\u092e\u0947\u0936\u093e "
                        + "Cloudflare \u0915\u093e \u0905\u092a\u0928\u093e \u092a\u0924\u093e "
                        + "\u0906\u091c\u093c\u092e\u093e\u0924\u093e \u0939\u0948, \u0914\u0930 \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0928 \u0939\u094b \u0924\u094b "
                        + "\u0928\u0947\u091f\u0935\u0930\u094d\u0915 \u0915\u094b \u0926\u094b\u0937 \u0926\u0947\u0928\u0947 \u0915\u0947 \u092c\u091c\u093e\u092f "
                        + "\u0907\u0902\u091f\u091c\u093c\u093e\u0930 \u0915\u0930\u0924\u093e \u0939\u0948\u0964".replace("\u0907\u0902\u091f\u091c\u093c\u093e\u0930", "\u0907\u0902\u0924\u091c\u093c\u093e\u0930"),
"\u0905\u092a\u0932\u094b\u0921: \u0915\u0948\u092e\u0930\u093e \u0935\u093f\u0915\u0932\u094d\u092a, "
                        + "\u0914\u0930 \u092b\u093c\u093e\u0907\u0932 \u091a\u0941\u0928\u0924\u0947 \u0938\u092e\u092f \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 "
                        + "\u0916\u0941\u0932\u093e \u0930\u0939\u0924\u093e \u0939\u0948\u0964 "
                        + "\u0907\u0902\u0924\u091c\u093c\u093e\u0930 \u0935\u093e\u0932\u0947 "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u092c\u0948\u0915\u0917\u094d\u0930\u093e\u0909\u0902\u0921 "
                        + "\u092e\u0947\u0902 \u091a\u0932\u0924\u0947 \u0930\u0939\u0924\u0947 \u0939\u0948\u0902\u0964"}),
            new Release("1.0.447", new String[]{
"VPN: if the Free server doesn\u2019t answer, Rabex Browser tries other ports. If none works, VPN turns off so your internet keeps working.",
"Downloads: Wi-Fi only and mobile-data rules now work while the VPN is on.",
"More Hindi: messages, help texts and TalkBack labels. Safer video opening from other apps."},
                    new String[]{
"VPN: \u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u091c\u0935\u093e\u092c "
                        + "\u0928 \u0926\u0947 \u0924\u094b Rabex Browser \u0926\u0942\u0938\u0930\u0947 "
                        + "\u092a\u094b\u0930\u094d\u091f \u0906\u091c\u093c\u092e\u093e\u0924\u093e \u0939\u0948\u0964 "
                        + "\u0915\u094b\u0908 \u0928 \u091a\u0932\u0947 \u0924\u094b VPN \u092c\u0902\u0926, "
                        + "\u0924\u093e\u0915\u093f \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u091a\u0932\u0924\u093e \u0930\u0939\u0947\u0964",
"\u0921\u093e\u0909\u0928\u0932\u094b\u0921: VPN \u091a\u093e\u0932\u0942 "
                        + "\u0939\u094b\u0928\u0947 \u092a\u0930 \u092d\u0940 \u0938\u093f\u0930\u094d\u092b\u093c Wi-Fi \u0914\u0930 "
                        + "\u092e\u094b\u092c\u093e\u0907\u0932 \u0921\u0947\u091f\u093e \u0935\u093e\u0932\u0947 "
                        + "\u0928\u093f\u092f\u092e \u0905\u092c \u0915\u093e\u092e \u0915\u0930\u0924\u0947 \u0939\u0948\u0902\u0964",
"\u0914\u0930 \u0939\u093f\u0902\u0926\u0940: \u0938\u0902\u0926\u0947\u0936, "
                        + "\u092e\u0926\u0926 \u0935\u093e\u0932\u0947 \u091f\u0947\u0915\u094d\u0938\u094d\u091f "
                        + "\u0914\u0930 TalkBack \u0928\u093e\u092e\u0964 "
                        + "\u0926\u0942\u0938\u0930\u0947 \u0910\u092a \u0938\u0947 "
                        + "\u0935\u0940\u0921\u093f\u092f\u094b \u0916\u094b\u0932\u0928\u093e \u0905\u092c "
                        + "\u091c\u093c\u094d\u092f\u093e\u0926\u093e \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924\u0964"}),
            new Release("1.0.446", new String[]{
"VPN: new \u201cFree server \u2014 1 tap\u201d. Rabex Browser gets a free Cloudflare WARP server for you: no account, no money, no other app.",
"Downloads: direct PDF links that some sites blocked now download.",
"Small fixes: Privacy Policy shows this version, a hint when the player has no videos yet, clearer Settings search."},
                    new String[]{
"VPN: \u0928\u092f\u093e \u201c\u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u2014 1 \u091f\u0948\u092a\u201d\u0964 "
                        + "Rabex Browser \u0916\u0941\u0926 \u0906\u092a\u0915\u0947 \u0932\u093f\u090f Cloudflare WARP \u0915\u093e "
                        + "\u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u0932\u0947 \u0932\u0947\u0924\u093e "
                        + "\u0939\u0948: \u0928 \u0905\u0915\u093e\u0909\u0902\u091f, \u0928 \u092a\u0948\u0938\u0947, \u0928 \u0915\u094b\u0908 \u0926\u0942\u0938\u0930\u093e \u0910\u092a\u0964",
"\u0921\u093e\u0909\u0928\u0932\u094b\u0921: \u0915\u0941\u091b \u0938\u093e\u0907\u091f\u094b\u0902 \u092a\u0930 "
                        + "\u0930\u0941\u0915\u0928\u0947 \u0935\u093e\u0932\u0947 \u0938\u0940\u0927\u0947 PDF "
                        + "\u0932\u093f\u0902\u0915 \u0905\u092c \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u094b\u0924\u0947 \u0939\u0948\u0902\u0964",
"\u091b\u094b\u091f\u0947 \u0938\u0941\u0927\u093e\u0930: \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u0938\u0940 "
                        + "\u092a\u0949\u0932\u093f\u0938\u0940 \u092e\u0947\u0902 \u092f\u0939\u0940 \u0935\u0930\u094d\u091c\u093c\u0928, "
                        + "\u092a\u094d\u0932\u0947\u092f\u0930 \u0916\u093e\u0932\u0940 \u0939\u094b \u0924\u094b \u0907\u0936\u093e\u0930\u093e, "
                        + "\u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938 \u0916\u094b\u091c \u0914\u0930 \u0938\u093e\u092b\u093c\u0964"}),
            new Release("1.0.445", new String[]{
"Rabex Browser is now public \u2014 for everyone"}, new String[]{
"Rabex Browser \u0905\u092c \u092a\u092c\u094d\u0932\u093f\u0915 \u2014 \u0938\u092c\u0915\u0947 \u0932\u093f\u090f"}),
            new Release("1.0.444", new String[]{
"Automatic updates: a new version downloads by itself on Wi-Fi, then asks \u201cInstall now / Later\u201d. Nothing installs without your tap.",
"Every update is checked first: it must be a genuine Rabex Browser file, and it always stays on your edition (with VPN or without VPN).",
"New Privacy Policy in English and Hindi: what stays on your phone, what goes online, and why each permission is needed.",
"Report a problem: About > Report a problem opens an email that you see before sending. "
                        + "Shake-to-report can be turned on in Settings.",
"Update messages now simply say \u201cupdate\u201d, and About shows which edition you have (VPN or Lite)."},
                    new String[]{
"\u0905\u092a\u0928\u0947-\u0906\u092a \u0905\u092a\u0921\u0947\u091f: \u0928\u092f\u093e \u0935\u0930\u094d\u091c\u093c\u0928 "
                        + "Wi-Fi \u092a\u0930 \u0905\u092a\u0928\u0947-\u0906\u092a \u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u0939\u094b\u0915\u0930 \u092a\u0942\u091b\u0924\u093e \u0939\u0948 \u201c\u0905\u092d\u0940 "
                        + "\u0907\u0902\u0938\u094d\u091f\u0949\u0932 \u0915\u0930\u0947\u0902 / \u092c\u093e\u0926 \u092e\u0947\u0902\u201d\u0964 "
                        + "\u0906\u092a\u0915\u0947 \u091f\u0948\u092a \u0915\u0947 \u092c\u093f\u0928\u093e "
                        + "\u0915\u0941\u091b \u0907\u0902\u0938\u094d\u091f\u0949\u0932 \u0928\u0939\u0940\u0902 \u0939\u094b\u0924\u093e\u0964",
"\u0939\u0930 \u0905\u092a\u0921\u0947\u091f \u092a\u0939\u0932\u0947 \u091c\u093e\u0901\u091a\u093e \u091c\u093e\u0924\u093e "
                        + "\u0939\u0948: \u092b\u093c\u093e\u0907\u0932 \u0905\u0938\u0932\u0940 Rabex Browser \u0915\u0940 "
                        + "\u0939\u094b\u0928\u0940 \u091a\u093e\u0939\u093f\u090f, \u0914\u0930 \u0906\u092a\u0915\u093e "
                        + "\u0935\u093e\u0932\u093e \u0910\u092a \u0939\u0940 \u0930\u0939\u0924\u093e \u0939\u0948 "
                        + "(VPN \u0935\u093e\u0932\u093e \u092f\u093e \u092c\u093f\u0928\u093e VPN)\u0964",
"\u0928\u0908 \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u0938\u0940 \u092a\u0949\u0932\u093f\u0938\u0940, "
                        + "\u0905\u0902\u0917\u094d\u0930\u0947\u091c\u093c\u0940 \u0914\u0930 \u0939\u093f\u0902\u0926\u0940 \u092e\u0947\u0902: "
                        + "\u0915\u094d\u092f\u093e \u0906\u092a\u0915\u0947 \u092b\u093c\u094b\u0928 \u092e\u0947\u0902 \u0930\u0939\u0924\u093e \u0939\u0948, "
                        + "\u0915\u094d\u092f\u093e \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u092a\u0930 \u091c\u093e\u0924\u093e \u0939\u0948, "
                        + "\u0914\u0930 \u0939\u0930 \u0905\u0928\u0941\u092e\u0924\u093f \u0915\u094d\u092f\u094b\u0902 \u091a\u093e\u0939\u093f\u090f\u0964",
"\u0938\u092e\u0938\u094d\u092f\u093e \u092c\u0924\u093e\u090f\u0901: \u092c\u093e\u0930\u0947 \u092e\u0947\u0902 > "
                        + "\u0938\u092e\u0938\u094d\u092f\u093e \u092c\u0924\u093e\u090f\u0901 \u0938\u0947 \u0908\u092e\u0947\u0932 "
                        + "\u0916\u0941\u0932\u0924\u093e \u0939\u0948, \u092d\u0947\u091c\u0928\u0947 \u0938\u0947 "
                        + "\u092a\u0939\u0932\u0947 \u0906\u092a \u0926\u0947\u0916\u0924\u0947 \u0939\u0948\u0902\u0964 "
                        + "\u092b\u093c\u094b\u0928 \u0939\u093f\u0932\u093e\u0915\u0930 \u092c\u0924\u093e\u0928\u093e "
                        + "\u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938 \u092e\u0947\u0902 \u091a\u093e\u0932\u0942 "
                        + "\u0915\u0930 \u0938\u0915\u0924\u0947 \u0939\u0948\u0902\u0964",
"\u0905\u092a\u0921\u0947\u091f \u0915\u0947 \u0938\u0902\u0926\u0947\u0936 "
                        + "\u0905\u092c \u0938\u0940\u0927\u0947 \u201c\u0905\u092a\u0921\u0947\u091f\u201d "
                        + "\u0915\u0939\u0924\u0947 \u0939\u0948\u0902, \u0914\u0930 "
                        + "\u201c\u092c\u093e\u0930\u0947 \u092e\u0947\u0902\u201d \u092e\u0947\u0902 "
                        + "\u0926\u093f\u0916\u0924\u093e \u0939\u0948 \u0906\u092a\u0915\u0947 \u092a\u093e\u0938 "
                        + "\u0915\u094c\u0928 \u0938\u093e \u0910\u092a \u0939\u0948 (VPN \u0935\u093e\u0932\u093e "
                        + "\u092f\u093e \u092c\u093f\u0928\u093e VPN)\u0964"}),
            new Release("1.0.443", new String[]{
"Settings search: find any setting in English, Hindi or Hinglish, even with a spelling mistake.",
"Tap a search result to jump straight to that row (it lights up). Switches can be turned on or off right in the results.",
"Sharing an image no longer leaves an extra Gallery copy; Restore no longer makes a second copy.",
"Photo permission blocked? You now see a clear message and a button that opens the app's settings.",
"What's New now shows the real list of changes.",
"Split screen: Speed Dial and the tab screen fit the window; a short note when Private Mode closes.",
"VPN setup: \u201cAdd & turn on\u201d starts a new server in one tap; WARP is its own whole-phone option.",
"Tabs come back more reliably after a crash or when the phone closes Rabex Browser.",
"Hindi times now read like \"\u0930\u093e\u0924 9:30\" and \"\u0938\u0941\u092c\u0939 7:15\".",
"Storage cleanup can also remove old Rabex Browser share copies and old download-list copies (it lists them and asks first)."},
                    new String[]{
"\u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938 \u0938\u0930\u094d\u091a: "
                        + "\u0915\u094b\u0908 \u092d\u0940 \u0938\u0947\u091f\u093f\u0902\u0917 "
                        + "\u0905\u0902\u0917\u094d\u0930\u0947\u091C\u093C\u0940, "
                        + "\u0939\u093f\u0902\u0926\u0940 \u092f\u093e "
                        + "\u0939\u093F\u0902\u0917\u094D\u0932\u093F\u0936 \u092E\u0947\u0902 "
                        + "\u0922\u0942\u0901\u0922\u0947\u0902 \u2014 \u0938\u094D\u092A\u0947\u0932\u093F\u0902\u0917 "
                        + "\u0917\u093C\u0932\u0924 \u0939\u094B \u0924\u092C \u092D\u0940 "
                        + "\u092E\u093F\u0932\u0947\u0917\u0940\u0964",
"\u0928\u0924\u0940\u091c\u0947 \u092a\u0930 \u091f\u0948\u092a \u0915\u0930\u0947\u0902, \u0938\u0940\u0927\u0947 "
                        + "\u0909\u0938\u0940 \u0932\u093e\u0907\u0928 \u092a\u0930 "
                        + "\u092a\u0939\u0941\u0901\u091a\u0947\u0902\u0917\u0947 (\u0935\u0939 \u0939\u0932\u094d\u0915\u0940 "
                        + "\u091a\u092e\u0915\u0947\u0917\u0940)\u0964 \u0938\u094d\u0935\u093F\u091A "
                        + "\u0935\u0939\u0940\u0902 \u0928\u0924\u0940\u091C\u094B\u0902 \u092E\u0947\u0902 "
                        + "\u091A\u093E\u0932\u0942/\u092C\u0902\u0926 \u0939\u094B \u091C\u093E\u0924\u0947 \u0939\u0948\u0902\u0964",
"\u0924\u0938\u094d\u0935\u0940\u0930 \u0936\u0947\u092f\u0930 \u0915\u0930\u0928\u0947 \u092a\u0930 "
                        + "\u0917\u0948\u0932\u0930\u0940 \u092e\u0947\u0902 \u092b\u093c\u093e\u0932\u0924\u0942 "
                        + "\u0915\u0949\u092a\u0940 \u0928\u0939\u0940\u0902 \u092c\u0928\u0924\u0940; "
                        + "\u0930\u093F\u0938\u094D\u091F\u094B\u0930 \u0926\u0942\u0938\u0930\u0940 "
                        + "\u0915\u0949\u092A\u0940 \u0928\u0939\u0940\u0902 \u092C\u0928\u093E\u0924\u093E\u0964",
"\u092b\u093c\u094b\u091f\u094b \u0915\u0940 \u0905\u0928\u0941\u092e\u0924\u093f "
                        + "\u092b\u0902\u0926 \u0939\u0948? \u0905\u092c \u0938\u093E\u092B\u093C \u0938\u0902\u0926\u0947\u0936 ".replace("\u092b\u0902\u0926", "\u092c\u0902\u0926")
                        + "\u0914\u0930 \u0910\u092A \u0938\u0947\u091F\u093F\u0902\u0917\u094D\u0938 "
                        + "\u0916\u094B\u0932\u0928\u0947 \u0915\u093E \u092C\u091F\u0928 "
                        + "\u0926\u093F\u0916\u0924\u093E \u0939\u0948\u0964",
"\u201c\u0928\u092f\u093e \u0915\u094d\u092f\u093e \u0939\u0948\u201d "
                        + "\u092e\u0947\u0902 \u0905\u092c \u0905\u0938\u0932\u0940 "
                        + "\u092c\u0926\u0932\u093e\u0935\u094b\u0902 \u0915\u0940 \u0938\u0942\u091A\u0940 "
                        + "\u0926\u093F\u0916\u0924\u0940 \u0939\u0948\u0964",
"\u0938\u094D\u092A\u094D\u0932\u093F\u091F \u0938\u094D\u0915\u094D\u0930\u0940\u0928: "
                        + "\u0938\u094D\u092A\u0940\u0921 \u0921\u093E\u092F\u0932 "
                        + "\u0914\u0930 \u091F\u0948\u092C \u0938\u094D\u0915\u094D\u0930\u0940\u0928 "
                        + "\u0916\u093F\u0921\u093C\u0915\u0940 \u092E\u0947\u0902 \u0920\u0940\u0915 "
                        + "\u092C\u0948\u0920\u0924\u0947 \u0939\u0948\u0902; "
                        + "\u092A\u094D\u0930\u093E\u0907\u0935\u0947\u091F \u092E\u094B\u0921 "
                        + "\u092C\u0902\u0926 \u0939\u094B \u0924\u094B "
                        + "\u091B\u094B\u091F\u093E \u0938\u093E \u0938\u0902\u0926\u0947\u0936\u0964",
"VPN \u0938\u0947\u091f\u0905\u092a: \u201c\u091c\u094B\u0921\u093C\u0947\u0902 "
                        + "\u0914\u0930 \u091A\u093E\u0932\u0942 \u0915\u0930\u0947\u0902\u201d "
                        + "\u0938\u0947 \u0928\u092f\u093e \u0938\u0930\u094d\u0935\u0930 \u090f\u0915 "
                        + "\u091f\u0948\u092a \u092e\u0947\u0902 \u091a\u093e\u0932\u0942; "
                        + "WARP \u0905\u092c \u0905\u0932\u0917 \u092a\u0942\u0930\u0947-\u092b\u093c\u094b\u0928 "
                        + "\u0935\u093e\u0932\u093e \u0935\u093f\u0915\u0932\u094d\u092a\u0964",
"\u0910\u092a \u0915\u094d\u0930\u0948\u0936 \u0939\u094b \u092f\u093E "
                        + "\u092B\u093C\u094B\u0928 Rabex Browser \u092C\u0902\u0926 \u0915\u0930 \u0926\u0947, "
                        + "\u091F\u0948\u092C \u0905\u092C \u091C\u093C\u094D\u092F\u093E\u0926\u093E "
                        + "\u092D\u0930\u094B\u0938\u0947 \u0938\u0947 \u0935\u093E\u092A\u0938 \u0906\u0924\u0947 "
                        + "\u0939\u0948\u0902\u0964",
"\u0939\u093F\u0902\u0926\u0940 \u092E\u0947\u0902 \u0938\u092E\u092F "
                        + "\u0905\u092C \"\u0930\u093E\u0924 9:30\", "
                        + "\"\u0938\u0941\u092C\u0939 7:15\" "
                        + "\u091C\u0948\u0938\u093E \u0926\u093F\u0916\u0924\u093E "
                        + "\u0939\u0948\u0964",
"\u0938\u094D\u091F\u094B\u0930\u0947\u091C \u0938\u092B\u093C\u093E\u0908 "
                        + "\u092A\u0941\u0930\u093E\u0928\u0940 Rabex Browser "
                        + "\u0936\u0947\u092F\u0930 \u0915\u0949\u092A\u0940 "
                        + "\u0914\u0930 \u092A\u0941\u0930\u093E\u0928\u0940 "
                        + "\u0921\u093E\u0909\u0928\u0932\u094B\u0921-\u0938\u0942\u091A\u0940 "
                        + "\u0915\u0949\u092A\u0940 \u092D\u0940 \u0939\u091F\u093E \u0938\u0915\u0924\u0940 "
                        + "\u0939\u0948 (\u092A\u0939\u0932\u0947 \u0938\u0942\u091A\u0940 \u0926\u093F\u0916\u093E\u0915\u0930 "
                        + "\u092A\u0942\u091B\u0924\u0940 \u0939\u0948)\u0964"}),
            new Release("1.0.442", new String[]{
"Crisp haptics: the phone's own click feel, felt even when the phone's Touch feedback is off.",
"One light tick when a page reaches its bottom or its top.",
"The Haptics switch in Rabex Browser Settings turns all of it off.",
"Adds the Vibrate permission (no popup)."},
                    new String[]{
"\u0938\u093e\u092B\u093C \u0915\u0902\u092A\u0928 (\u0939\u0948\u092A\u094D\u091F\u093F\u0915\u094D\u0938): "
                        + "\u092B\u093C\u094B\u0928 \u091C\u0948\u0938\u093E \u0915\u094D\u0932\u093F\u0915 "
                        + "\u090F\u0939\u0938\u093E\u0938, \u092B\u093C\u094B\u0928 \u0915\u093E \u091F\u091A "
                        + "\u092B\u093C\u0940\u0921\u092C\u0948\u0915 \u092C\u0902\u0926 \u0939\u094B \u0924\u092C "
                        + "\u092D\u0940\u0964",
"\u092A\u0947\u091C \u0928\u0940\u091A\u0947 \u092F\u093E \u090A\u092A\u0930 \u0915\u0947 \u0906\u0916\u093C\u093F\u0930 "
                        + "\u0924\u0915 \u092A\u0939\u0941\u0901\u091A\u0947 \u0924\u094B \u0939\u0932\u094D\u0915\u093E "
                        + "\u0938\u093E \u0915\u0902\u092A\u0928\u0964",
"Rabex Browser \u0938\u0947\u091F\u093F\u0902\u0917\u094D\u0938 "
                        + "\u0915\u093E \u0939\u0948\u092A\u094D\u091F\u093F\u0915\u094D\u0938 "
                        + "\u0938\u094D\u0935\u093F\u091A \u092F\u0939 "
                        + "\u0938\u092C \u092C\u0902\u0926 \u0915\u0930 "
                        + "\u0926\u0947\u0924\u093E \u0939\u0948\u0964",
"\u0915\u0902\u092A\u0928 \u0915\u0940 \u0905\u0928\u0941\u092E\u0924\u093F "
                        + "\u091C\u0941\u0921\u093C\u0940 "
                        + "(\u0915\u094B\u0908 \u092A\u0949\u092A\u0905\u092A "
                        + "\u0928\u0939\u0940\u0902)\u0964"}),};

    /** Full "What's New" text: newest first, with the version label in Hindi for Hindi users. */
    static String text(boolean hi) {
        // One builder gathers every release, so the complete text comes back as a single string.
        StringBuilder sb = new StringBuilder();
        // Releases are emitted in RELEASES order, so the block of the first array element appears
        // at the top of the output.
        for (Release r : RELEASES) {
            // Each block opens with a heading made of the language prefix and the release name
            // exactly as stored, for example "Version 1.0.442" in English.
            sb.append(hi ? "\u0935\u0930\u094d\u091c\u093c\u0928 " : "Version ")
                    .append(r.name).append('\n');
            // lines(hi) picks the array for the requested language, and each element becomes its
            // own prefixed row. A release with four lines yields four rows under its heading,
            // ending in "\n" each.
            for (String line : r.lines(hi)) sb.append("\u2022 ").append(line).append('\n');
            // A blank line separates consecutive blocks; the trim below removes the one after the
            // final block.
            sb.append('\n');
        }
        // trim() strips the trailing blank line and newline (and any leading whitespace), then
        // exactly one newline is appended, so the text always ends in a single line break.
        // Example: if the last release is "1.0.442" with four lines, the built text ends with its
        // fourth line followed by "\n\n", and the returned text ends with that line followed by
        // "\n". With an empty RELEASES array the result is just "\n".
        return sb.toString().trim() + "\n";
    }

    /** Heading for the earlier changes. */
    static String earlierTitle(boolean hi) {
        // Only the caller's flag chooses between the two literals; nothing here reads the UI
        // language itself.
        return hi ? "\u092a\u0939\u0932\u0947 \u0915\u0947 \u092c\u0926\u0932\u093e\u0935" : "Earlier changes";
    }

    /** Explanatory hint for the earlier changes. */
    static String earlierHint(boolean hi) {
        // Same pattern as earlierTitle: the flag alone picks one of two strings. The first string
        // is a concatenation of two literals, which Java folds into a single constant at compile
        // time.
        return hi
                ? "\u0915\u093f\u0938\u0940 \u092c\u0926\u0932\u093e\u0935 \u092a\u0930 \u091f\u0948\u092a \u0915\u0930\u0947\u0902, \u0939\u092e \u0926\u093f\u0916\u093e\u090f\u0901\u0917\u0947 \u0935\u0939 \u0915\u0939\u093e\u0901 \u0939\u0948\u0964 \u0915\u094b\u0908 \u0938\u0947\u091f\u093f\u0902\u0917 "
                + "\u092f\u093e \u092b\u093c\u093e\u0907\u0932 \u0905\u092a\u0928\u0947-\u0906\u092a \u0928\u0939\u0940\u0902 \u092c\u0926\u0932\u0947\u0917\u0940\u0964"
                : "Tap a change to see where to find it. No settings or files change automatically.";
    }

    /** True when the UI language is Hindi; false if it can't be read. */
    static boolean hi() {
        // Only an exact "hi" result counts, and with the literal as receiver a null code returns
        // false. Catching Throwable rather than Exception also turns errors raised while reaching
        // UiText, such as a class initialization failure, into the English fallback instead of
        // propagating them.
        try { return "hi".equals(UiText.code()); } catch (Throwable t) { return false; }
    }

    /**
     * Command-line entry point that prints the whole changelog. It takes the language from its
     * arguments and does not consult hi().
     */
    public static void main(String[] args) {
        // Only a first argument of exactly "hi" selects Hindi; no arguments or any other value
        // prints English. print is used rather than println because text() already ends with one
        // newline, so no blank line is added.
        System.out.print(text(args.length > 0 && "hi".equals(args[0])));
    }

    /**
     * One release entry. The three references are final, but the arrays they point to stay
     * writable, and lines() hands them out directly.
     */
    static final class Release {
        /**
         * Version name used verbatim, as the heading in text() and before the '|' in seed(), for
         * example "1.0.450". Nothing in this class parses it.
         */
        final String name;

        /**
         * English lines, each rendered as one row in text(). These are also the only lines seed()
         * reads.
         */
        final String[] en;

        /**
         * Lines in the other language, aligned with en by index. The constructor enforces equal
         * counts but cannot check that the contents correspond.
         */
        final String[] hi;

        /**
         * Fields are assigned before validation. A null en or hi array therefore throws a
         * NullPointerException at the length check, and no object is returned in either failure
         * case.
         */
        Release(String name, String[] en, String[] hi) {
            this.name = name;
            this.en = en;
            this.hi = hi;
            // Equal counts keep the two languages in step line for line. A release with three
            // English lines and two Hindi lines throws here, and inside the RELEASES initializer
            // that aborts loading of the whole class.
            if (en.length != hi.length)
                throw new IllegalArgumentException("EN/HI line count differs for " + name);
        }

        /**
         * Returns the stored array itself rather than a copy. A caller that writes into the result
         * changes the shared table for every later text() or seed() call.
         */
        String[] lines(boolean h) { return h ? hi : en; }
    }

    /** Seed text built from each release's name followed by its English lines. */
    static String seed() {
        // Joins names and English lines only, so editing a Hindi line leaves the result unchanged.
        StringBuilder sb = new StringBuilder();
        // Same front-to-back walk as text(), so the first release in the array is written first.
        for (Release r : RELEASES) {
            // The name and '|' come first with no newline, so the first English line continues on
            // the same line, for example "1.0.442|Crisp haptics: ...\n".
            sb.append(r.name).append('|');
            // Every English line ends with a newline, including the last. The next release's name
            // therefore starts a fresh line, and no blank line separates releases.
            for (String line : r.en) sb.append(line).append('\n');
        }
        // The result depends on RELEASES order and on every English character, so reordering or
        // rewording any entry changes it. Unlike text(), it is not trimmed and ends with the last
        // English line's newline.
        return sb.toString();
    }
}
