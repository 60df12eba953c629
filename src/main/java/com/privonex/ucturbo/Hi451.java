package com.privonex.ucturbo;

import java.util.Map;

final class Hi451 {
    static final String UPDATES = "Updates\u0001Settings > About > Check for updates\u0001Checks for a new version. With Auto-update on, it downloads in the background. Installing always asks you first; signature, size and SHA-256 are checked before install.";

    private Hi451() {}

    static void fill(Map<String, String> map) {
        Cq451.hi(map);
        Folder451.hi(map);
        Hi452.fill(map);
        Dl452r3.hi(map);
        Misc452r3.hi(map);
        Dec452r4.hi(map);
        Two452r5.hi(map);
        Hi453.fill(map);
        map.putIfAbsent(
                "Choose what shows under Speed Dial. Recent tabs are hidden in Private Space, in Incognito tabs and while App lock is on. Hiding a section does not delete history. Incognito activity is never shown.",
                "\u091a\u0941\u0928\u0947\u0902 \u0915\u093f \u0938\u094d\u092a\u0940\u0921 \u0921\u093e\u092f\u0932 \u0915\u0947 \u0928\u0940\u091a\u0947 \u0915\u094d\u092f\u093e \u0926\u093f\u0916\u0947\u0964 "
                        + "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938, "
                        + "\u0917\u0941\u092a\u094d\u0924 \u091f\u0948\u092c \u0914\u0930 \u0910\u092a "
                        + "\u0932\u0949\u0915 \u091a\u093e\u0932\u0942 \u0939\u094b\u0928\u0947 \u092a\u0930 "
                        + "\"\u0939\u093e\u0932 \u0915\u0947 \u091f\u0948\u092c\" \u091b\u093f\u092a\u0947 "
                        + "\u0930\u0939\u0924\u0947 \u0939\u0948\u0902\u0964 \u0915\u094b\u0908 \u0938\u0947\u0915\u094d\u0936\u0928 "
                        + "\u091b\u093f\u092a\u093e\u0928\u0947 \u0938\u0947 \u0939\u093f\u0938\u094d\u091f\u094d\u0930\u0940 "
                        + "\u0928\u0939\u0940\u0902 \u092e\u093f\u091f\u0924\u0940\u0964 \u0917\u0941\u092a\u094d\u0924 \u0917\u0924\u093f\u0935\u093f\u0927\u093f "
                        + "\u0915\u092d\u0940 \u0928\u0939\u0940\u0902 \u0926\u093f\u0916\u093e\u0908 "
                        + "\u091c\u093e\u0924\u0940\u0964");
        map.putIfAbsent(
                "Choose what shows under Speed Dial. Hiding a section does not delete history. Incognito activity is never shown.",
                "\u091a\u0941\u0928\u0947\u0902 \u0915\u093f \u0938\u094d\u092a\u0940\u0921 "
                        + "\u0921\u093e\u092f\u0932 \u0915\u0947 \u0928\u0940\u091a\u0947 \u0915\u094d\u092f\u093e "
                        + "\u0926\u093f\u0916\u0947\u0964 "
                        + "\u0915\u094b\u0908 \u0938\u0947\u0915\u094d\u0936\u0928 \u091b\u093f\u092a\u093e\u0928\u0947 "
                        + "\u0938\u0947 \u0939\u093f\u0938\u094d\u091f\u094d\u0930\u0940 \u0928\u0939\u0940\u0902 "
                        + "\u092e\u093f\u091f\u0924\u0940\u0964 \u0917\u0941\u092a\u094d\u0924 "
                        + "\u0917\u0924\u093f\u0935\u093f\u0927\u093f \u0915\u092d\u0940 \u0928\u0939\u0940\u0902 "
                        + "\u0926\u093f\u0916\u093e\u0908 \u091c\u093e\u0924\u0940\u0964");

        map.putIfAbsent(
                "Home sections\u0001Settings > Home, tabs and toolbar > Home sections\u0001Downloads in progress, Workspaces, Recent tabs, Active missions, Active goals. Show only real content. Move up or down, master switch.",
                "\u0939\u094b\u092e \u0938\u0947\u0915\u094d\u0936\u0928\u0001"
                        + "\u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938 > "
                        + "\u0939\u094b\u092e, \u091f\u0948\u092c "
                        + "\u0914\u0930 \u091f\u0942\u0932\u092c\u093e\u0930 > "
                        + "\u0939\u094b\u092e "
                        + "\u0938\u0947\u0915\u094d\u0936\u0928\u0001"
                        + "\u091a\u0932 \u0930\u0939\u0947 "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921, "
                        + "\u0935\u0930\u094d\u0915\u0938\u094d\u092a\u0947\u0938, "
                        + "\u0939\u093e\u0932 "
                        + "\u0915\u0947 "
                        + "\u091f\u0948\u092c, "
                        + "\u091a\u093e\u0932\u0942 "
                        + "\u092e\u093f\u0936\u0928, "
                        + "\u091a\u093e\u0932\u0942 "
                        + "\u0932\u0915\u094d\u0937\u094d\u092f\u0964 "
                        + "\u0938\u093f\u0930\u094d\u092b\u093c "
                        + "\u0905\u0938\u0932\u0940 "
                        + "\u0915\u0902\u091f\u0947\u0902\u091f "
                        + "\u0926\u093f\u0916\u093e\u0924\u093e "
                        + "\u0939\u0948\u0964 "
                        + "\u090a\u092a\u0930 "
                        + "\u092f\u093e "
                        + "\u0928\u0940\u091a\u0947 "
                        + "\u0932\u0947 "
                        + "\u091c\u093e\u090f\u0901, "
                        + "\u092e\u093e\u0938\u094d\u091f\u0930 "
                        + "\u0938\u094d\u0935\u093f\u091a\u0964");
        map.putIfAbsent(
                "Home sections\u0001Settings > Home, tabs and toolbar > Home sections\u0001Workspaces, Active missions, Active goals. Show only real content. Move up or down, master switch.",
                "\u0939\u094b\u092e \u0938\u0947\u0915\u094d\u0936\u0928\u0001"
                        + "\u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938 > "
                        + "\u0939\u094b\u092e, \u091f\u0948\u092c "
                        + "\u0914\u0930 \u091f\u0942\u0932\u092c\u093e\u0930 > "
                        + "\u0939\u094b\u092e "
                        + "\u0938\u0947\u0915\u094d\u0936\u0928\u0001"
                        + "\u0935\u0930\u094d\u0915\u0938\u094d\u092a\u0947\u0938, "
                        + "\u091a\u093e\u0932\u0942 "
                        + "\u092e\u093f\u0936\u0928, "
                        + "\u091a\u093e\u0932\u0942 "
                        + "\u0932\u0915\u094d\u0937\u094d\u092f\u0964 "
                        + "\u0938\u093f\u0930\u094d\u092b\u093c "
                        + "\u0905\u0938\u0932\u0940 "
                        + "\u0915\u0902\u091f\u0947\u0902\u091f "
                        + "\u0926\u093f\u0916\u093e\u0924\u093e "
                        + "\u0939\u0948\u0964 "
                        + "\u090a\u092a\u0930 "
                        + "\u092f\u093e "
                        + "\u0928\u0940\u091a\u0947 "
                        + "\u0932\u0947 "
                        + "\u091c\u093e\u090f\u0901, "
                        + "\u092e\u093e\u0938\u094d\u091f\u0930 "
                        + "\u0938\u094d\u0935\u093f\u091a\u0964");

        map.putIfAbsent(
                "Updates\u0001Settings > About > Check for updates\u0001Checks for a new version. With Auto-update on, it downloads in the background. Installing always asks you first; signature, size and SHA-256 are checked before install.",
                "\u0905\u092a\u0921\u0947\u091f\u0001"
                        + "\u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938 > "
                        + "\u091c\u093e\u0928\u0915\u093e\u0930\u0940 > "
                        + "\u0905\u092a\u0921\u0947\u091f "
                        + "\u091c\u093e\u0901\u091a\u0947\u0902"
                        + "\u0001"
                        + "\u0928\u092f\u093e "
                        + "\u0935\u0930\u094d\u091c\u093c\u0928 "
                        + "\u091c\u093e\u0901\u091a\u0924\u093e "
                        + "\u0939\u0948\u0964 "
                        + "\u0911\u091f\u094b-\u0905\u092a\u0921\u0947\u091f "
                        + "\u091a\u093e\u0932\u0942 "
                        + "\u0939\u094b \u0924\u094b "
                        + "\u092c\u0948\u0915\u0917\u094d\u0930\u093e\u0909\u0902\u0921 "
                        + "\u092e\u0947\u0902 "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u0915\u0930\u0924\u093e "
                        + "\u0939\u0948\u0964 "
                        + "\u0907\u0902\u0938\u094d\u091f\u0949\u0932 "
                        + "\u0938\u0947 "
                        + "\u092a\u0939\u0932\u0947 "
                        + "\u0939\u092e\u0947\u0936\u093e "
                        + "\u0906\u092a\u0938\u0947 "
                        + "\u092a\u0942\u091b\u0924\u093e "
                        + "\u0939\u0948; "
                        + "\u0938\u093f\u0917\u094d\u0928\u0947\u091a\u0930, "
                        + "\u0938\u093e\u0907\u091c\u093c "
                        + "\u0914\u0930 "
                        + "SHA-256 "
                        + "\u092a\u0939\u0932\u0947 "
                        + "\u091c\u093e\u0901\u091a\u0947 "
                        + "\u091c\u093e\u0924\u0947 "
                        + "\u0939\u0948\u0902\u0964");

        map.putIfAbsent("Export bookmarks (HTML file)",
                "\u092c\u0941\u0915\u092e\u093e\u0930\u094d\u0915 "
                        + "\u090f\u0915\u094d\u0938\u092a\u094b\u0930\u094d\u091f "
                        + "(HTML \u092b\u093c\u093e\u0907\u0932)");
        map.putIfAbsent(
                "Home screen shortcuts need Android 8 or newer",
                "\u0939\u094b\u092e \u0938\u094d\u0915\u094d\u0930\u0940\u0928 "
                        + "\u0936\u0949\u0930\u094d\u091f\u0915\u091f "
                        + "\u0915\u0947 "
                        + "\u0932\u093f\u090f "
                        + "\u090f\u0902\u0921\u094d\u0930\u0949\u092f\u0921 "
                        + "8 "
                        + "\u092f\u093e "
                        + "\u0928\u092f\u093e "
                        + "\u091a\u093e\u0939\u093f\u090f");
        map.putIfAbsent(
                "This file was deleted or moved outside Rabex Browser. Download it again to "
                        + "open it.",
                "\u092f\u0939 \u092b\u093c\u093e\u0907\u0932 Rabex "
                        + "Browser \u0915\u0947 "
                        + "\u092c\u093e\u0939\u0930 "
                        + "\u0939\u091f\u093e\u0908 "
                        + "\u092f\u093e "
                        + "\u0916\u093f\u0938\u0915\u093e\u0908 "
                        + "\u0917\u0908 "
                        + "\u0939\u0948\u0964 "
                        + "\u0916\u094b\u0932\u0928\u0947 "
                        + "\u0915\u0947 "
                        + "\u0932\u093f\u090f "
                        + "\u0907\u0938\u0947 "
                        + "\u092b\u093f\u0930 "
                        + "\u0938\u0947 "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u0915\u0930\u0947\u0902\u0964");
        map.putIfAbsent(
                "Couldn't read the private file",
                "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f "
                + "\u092b\u093c\u093e\u0907\u0932 "
                + "\u092a\u0922\u093c\u0940 "
                + "\u0928\u0939\u0940\u0902 "
                + "\u091c\u093e \u0938\u0915\u0940");
        map.putIfAbsent("Your files path",
                "\u0906\u092a\u0915\u0940 "
                + "\u092b\u093c\u093e\u0907\u0932\u094b\u0902 "
                + "\u0935\u093e\u0932\u093e "
                + "\u0930\u093e\u0938\u094d\u0924\u093e");
        map.putIfAbsent(
                "make the Gallery file from the hide record (long Hindi name, saved folder)",
                "\u091b\u093f\u092a\u093e\u0928\u0947 "
                        + "\u0915\u0947 "
                        + "\u0930\u093f\u0915\u0949\u0930\u094d\u0921 "
                        + "\u0938\u0947 "
                        + "\u0917\u0948\u0932\u0930\u0940 "
                        + "\u092b\u093c\u093e\u0907\u0932 "
                        + "\u092c\u0928\u093e\u0928\u093e "
                        + "(\u0932\u0902\u092c\u093e "
                        + "\u0939\u093f\u0902\u0926\u0940 "
                        + "\u0928\u093e\u092e, "
                        + "\u0938\u0947\u0935 "
                        + "\u092b\u093c\u094b\u0932\u094d\u0921\u0930)");
        map.putIfAbsent(
                "restore it the way your files are restored",
                "\u0906\u092a\u0915\u0940 "
                        + "\u092b\u093c\u093e\u0907\u0932\u094b\u0902 "
                        + "\u0915\u0940 "
                        + "\u0924\u0930\u0939 "
                        + "\u0935\u093e\u092a\u0938 "
                        + "\u0932\u093e\u0928\u093e");
        map.putIfAbsent(
                "today's date on the restored photo",
                "\u0935\u093e\u092a\u0938 "
                        + "\u0932\u093e\u0908 "
                        + "\u092b\u093c\u094b\u091f\u094b "
                        + "\u092a\u0930 "
                        + "\u0906\u091c "
                        + "\u0915\u0940 "
                        + "\u0924\u093e\u0930\u0940\u0916");
        map.putIfAbsent(
                "private copy removed after the verified restore",
                "\u091c\u093e\u0901\u091a "
                        + "\u0915\u0947 "
                        + "\u092c\u093e\u0926 "
                        + "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f "
                        + "\u0915\u0949\u092a\u0940 "
                        + "\u0939\u091f\u093e\u0908 "
                        + "\u0917\u0908");
        map.putIfAbsent(
                "a damaged file is refused and stays in Private Space",
                "\u0916\u0930\u093e\u092c "
                        + "\u092b\u093c\u093e\u0907\u0932 "
                        + "\u0930\u094b\u0915\u0940 "
                        + "\u0917\u0908 "
                        + "\u0914\u0930 "
                        + "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f "
                        + "\u0938\u094d\u092a\u0947\u0938 "
                        + "\u092e\u0947\u0902 "
                        + "\u092c\u0928\u0940 "
                        + "\u0930\u0939\u0940");
        map.putIfAbsent(
                "PNG lossless or JPEG quality. Fresh flattened raster, no source EXIF/GPS "
                        + "copied. JPEG is lossy; use PNG for solid redaction. Blur/pixelate are "
                        + "NOT secure redaction. One crop undo retained; crop redo not supported. "
                        + "Region selection uses Crop / Region then Apply crop. Source screenshot "
                        + "remains in editor memory until closed.",
                "PNG \u092e\u0947\u0902 \u0915\u094d\u0935\u093e\u0932\u093f\u091f\u0940 \u0928\u0939\u0940\u0902 "
                        + "\u0918\u091f\u0924\u0940, JPEG \u092e\u0947\u0902 \u0915\u094d\u0935\u093e\u0932\u093f\u091f\u0940 \u091a\u0941\u0928\u0947\u0902\u0964 "
                        + "\u0928\u0908 \u092b\u093c\u094d\u0932\u0948\u091f \u0907\u092e\u0947\u091c \u092c\u0928\u0924\u0940 \u0939\u0948, "
                        + "\u092e\u0942\u0932 \u092b\u093c\u094b\u091f\u094b \u0915\u0940 EXIF/GPS "
                        + "\u091c\u093e\u0928\u0915\u093e\u0930\u0940 \u0915\u0949\u092a\u0940 \u0928\u0939\u0940\u0902 \u0939\u094b\u0924\u0940\u0964 JPEG "
                        + "\u092e\u0947\u0902 \u0915\u094d\u0935\u093e\u0932\u093f\u091f\u0940 "
                        + "\u0925\u094b\u0921\u093c\u0940 "
                        + "\u0918\u091f\u0924\u0940 "
                        + "\u0939\u0948; "
                        + "\u0915\u0941\u091b "
                        + "\u092a\u0942\u0930\u0940 "
                        + "\u0924\u0930\u0939 "
                        + "\u091b\u093f\u092a\u093e\u0928\u093e "
                        + "\u0939\u094b "
                        + "\u0924\u094b "
                        + "PNG "
                        + "\u0907\u0938\u094d\u0924\u0947\u092e\u093e\u0932 "
                        + "\u0915\u0930\u0947\u0902\u0964 "
                        + "\u092c\u094d\u0932\u0930/\u092a\u093f\u0915\u094d\u0938\u0932\u0947\u091f "
                        + "\u0938\u0947 "
                        + "\u091c\u093e\u0928\u0915\u093e\u0930\u0940 "
                        + "\u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 "
                        + "\u0924\u0930\u0940\u0915\u0947 "
                        + "\u0938\u0947 "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u091b\u093f\u092a\u0924\u0940\u0964 "
                        + "\u0915\u094d\u0930\u0949\u092a "
                        + "\u090f\u0915 "
                        + "\u092c\u093e\u0930 "
                        + "\u0905\u0928\u0921\u0942 "
                        + "\u0939\u094b "
                        + "\u0938\u0915\u0924\u093e "
                        + "\u0939\u0948; "
                        + "\u0915\u094d\u0930\u0949\u092a "
                        + "\u0930\u0940\u0921\u0942 "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u0939\u094b\u0924\u093e\u0964 "
                        + "\u0939\u093f\u0938\u094d\u0938\u093e "
                        + "\u091a\u0941\u0928\u0928\u0947 "
                        + "\u0915\u0947 "
                        + "\u0932\u093f\u090f "
                        + "\u0915\u094d\u0930\u0949\u092a "
                        + "/ "
                        + "\u0939\u093f\u0938\u094d\u0938\u093e, "
                        + "\u092b\u093f\u0930 "
                        + "\u0915\u094d\u0930\u0949\u092a "
                        + "\u0915\u0930\u0947\u0902\u0964 "
                        + "\u090f\u0921\u093f\u091f\u0930 "
                        + "\u092c\u0902\u0926 "
                        + "\u0939\u094b\u0928\u0947 "
                        + "\u0924\u0915 "
                        + "\u092e\u0942\u0932 "
                        + "\u0938\u094d\u0915\u094d\u0930\u0940\u0928\u0936\u0949\u091f "
                        + "\u0909\u0938\u0915\u0940 "
                        + "\u092e\u0947\u092e\u094b\u0930\u0940 "
                        + "\u092e\u0947\u0902 "
                        + "\u0930\u0939\u0924\u093e "
                        + "\u0939\u0948\u0964");
        map.putIfAbsent(
                "Some optional effects could not reset; audio control may have changed",
                "\u0915\u0941\u091b "
                        + "\u0905\u0924\u093f\u0930\u093f\u0915\u094d\u0924 "
                        + "\u0907\u092b\u093c\u0947\u0915\u094d\u091f "
                        + "\u0930\u0940\u0938\u0947\u091f "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u0939\u094b "
                        + "\u0938\u0915\u0947; "
                        + "\u0911\u0921\u093f\u092f\u094b "
                        + "\u0915\u0902\u091f\u094d\u0930\u094b\u0932 "
                        + "\u092c\u0926\u0932 "
                        + "\u0917\u092f\u093e "
                        + "\u0939\u094b "
                        + "\u0938\u0915\u0924\u093e "
                        + "\u0939\u0948");
        map.putIfAbsent(". Install over the existing app; do not uninstall.",
                "\u0964 \u092e\u094c\u091c\u0942\u0926\u093e "
                        + "\u0910\u092a "
                        + "\u0915\u0947 "
                        + "\u090a\u092a\u0930 "
                        + "\u0907\u0902\u0938\u094d\u091f\u0949\u0932 "
                        + "\u0915\u0930\u0947\u0902; "
                        + "\u0905\u0928\u0907\u0902\u0938\u094d\u091f\u0949\u0932 "
                        + "\u0928 "
                        + "\u0915\u0930\u0947\u0902\u0964");
        map.putIfAbsent(". Tap again for B",
                "\u0964 B \u0915\u0947 \u0932\u093f\u090f "
                        + "\u092b\u093f\u0930 "
                        + "\u091f\u0948\u092a "
                        + "\u0915\u0930\u0947\u0902");
        map.putIfAbsent("Skipped %s: larger than 32 MB",
                "%s "
                        + "\u091b\u094b\u0921\u093c\u0940 "
                        + "\u0917\u0908: "
                        + "32 "
                        + "MB "
                        + "\u0938\u0947 "
                        + "\u092c\u0921\u093c\u0940 "
                        + "\u0939\u0948");
        map.putIfAbsent(
                "This file is already being restored...",
                "\u092f\u0939 \u092b\u093c\u093e\u0907\u0932 "
                        + "\u092a\u0939\u0932\u0947 "
                        + "\u0938\u0947 "
                        + "\u0917\u0948\u0932\u0930\u0940 "
                        + "\u092e\u0947\u0902 "
                        + "\u0935\u093e\u092a\u0938 "
                        + "\u0932\u093e\u0908 "
                        + "\u091c\u093e "
                        + "\u0930\u0939\u0940 "
                        + "\u0939\u0948...");
        map.putIfAbsent(
                "Some files are already being restored...",
                "\u0915\u0941\u091b "
                        + "\u092b\u093c\u093e\u0907\u0932\u0947\u0902 "
                        + "\u092a\u0939\u0932\u0947 "
                        + "\u0938\u0947 "
                        + "\u0917\u0948\u0932\u0930\u0940 "
                        + "\u092e\u0947\u0902 "
                        + "\u0935\u093e\u092a\u0938 "
                        + "\u0932\u093e\u0908 "
                        + "\u091c\u093e "
                        + "\u0930\u0939\u0940 "
                        + "\u0939\u0948\u0902...");
        map.putIfAbsent(
                "Restore stopped because the screen changed. Your file is still safe in Private Space. Tap Restore again.",
                "\u0938\u094d\u0915\u094d\u0930\u0940\u0928 "
                        + "\u092c\u0926\u0932\u0928\u0947 "
                        + "\u0938\u0947 "
                        + "\u0935\u093e\u092a\u0938 "
                        + "\u0932\u093e\u0928\u093e "
                        + "\u0930\u0941\u0915 "
                        + "\u0917\u092f\u093e\u0964 "
                        + "\u0906\u092a\u0915\u0940 "
                        + "\u092b\u093c\u093e\u0907\u0932 "
                        + "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f "
                        + "\u0938\u094d\u092a\u0947\u0938 "
                        + "\u092e\u0947\u0902 "
                        + "\u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 "
                        + "\u0939\u0948\u0964 "
                        + "\u092b\u093f\u0930 "
                        + "\u0938\u0947 "
                        + "\u0935\u093e\u092a\u0938 "
                        + "\u0932\u093e\u090f\u0901 "
                        + "\u0926\u092c\u093e\u090f\u0901\u0964");
        map.putIfAbsent(
                "Your phone storage is full. Free some space, then tap Restore again.",
                "\u092b\u093c\u094b\u0928 "
                        + "\u0915\u0940 "
                        + "\u0938\u094d\u091f\u094b\u0930\u0947\u091c "
                        + "\u092d\u0930 "
                        + "\u0917\u0908 "
                        + "\u0939\u0948\u0964 "
                        + "\u0925\u094b\u0921\u093c\u0940 "
                        + "\u091c\u0917\u0939 "
                        + "\u0916\u093e\u0932\u0940 "
                        + "\u0915\u0930\u0947\u0902, "
                        + "\u092b\u093f\u0930 "
                        + "\u0926\u094b\u092c\u093e\u0930\u093e "
                        + "\u0935\u093e\u092a\u0938 "
                        + "\u0932\u093e\u090f\u0901 "
                        + "\u0926\u092c\u093e\u090f\u0901\u0964");
        map.putIfAbsent("Download video",
                "\u0935\u0940\u0921\u093f\u092f\u094b "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u0915\u0930\u0947\u0902");
        map.putIfAbsent("Download audio",
                "\u0911\u0921\u093f\u092f\u094b "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u0915\u0930\u0947\u0902");
        map.putIfAbsent("Download pdf",
                "PDF "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u0915\u0930\u0947\u0902");
        map.putIfAbsent("Download file",
                "\u092b\u093c\u093e\u0907\u0932 "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u0915\u0930\u0947\u0902");
        map.putIfAbsent("%s download can be resumed",
                "%s "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u092b\u093f\u0930 "
                        + "\u0938\u0947 "
                        + "\u0936\u0941\u0930\u0942 "
                        + "\u0939\u094b "
                        + "\u0938\u0915\u0924\u093e "
                        + "\u0939\u0948");
        map.putIfAbsent("%s downloads can be resumed",
                "%s "
                        + "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 "
                        + "\u092b\u093f\u0930 "
                        + "\u0938\u0947 "
                        + "\u0936\u0941\u0930\u0942 "
                        + "\u0939\u094b "
                        + "\u0938\u0915\u0924\u0947 "
                        + "\u0939\u0948\u0902");
        map.putIfAbsent(
                "Update size or SHA-256 did not match. Installation blocked; saved file kept.",
                "\u0905\u092a\u0921\u0947\u091f "
                        + "\u0915\u093e "
                        + "\u0938\u093e\u0907\u091c\u093c "
                        + "\u092f\u093e "
                        + "SHA-256 "
                        + "\u092e\u0947\u0932 "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u0916\u093e\u092f\u093e\u0964 "
                        + "\u0907\u0902\u0938\u094d\u091f\u0949\u0932 "
                        + "\u0930\u094b\u0915\u093e "
                        + "\u0917\u092f\u093e; "
                        + "\u0938\u0947\u0935 "
                        + "\u092b\u093c\u093e\u0907\u0932 "
                        + "\u0930\u0916\u0940 "
                        + "\u0917\u0908\u0964");
        map.putIfAbsent(
                "Encrypted on this device. No content enters normal search, gallery, history, insights or backups. Vault locks when you leave the app or after 2 minutes without a Vault action.",
                "\u0907\u0938 \u0921\u093f\u0935\u093e\u0907\u0938 "
                        + "\u092a\u0930 "
                        + "\u090f\u0928\u094d\u0915\u094d\u0930\u093f\u092a\u094d\u091f\u0947\u0921\u0964 "
                        + "\u0915\u094b\u0908 "
                        + "\u092d\u0940 "
                        + "\u0915\u0902\u091f\u0947\u0902\u091f "
                        + "\u0938\u093e\u092e\u093e\u0928\u094d\u092f "
                        + "\u0938\u0930\u094d\u091a, "
                        + "\u0917\u0948\u0932\u0930\u0940, "
                        + "\u0939\u093f\u0938\u094d\u091f\u094d\u0930\u0940, "
                        + "\u0907\u0928\u0938\u093e\u0907\u091f\u094d\u0938 "
                        + "\u092f\u093e "
                        + "\u092c\u0948\u0915\u0905\u092a "
                        + "\u092e\u0947\u0902 "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u091c\u093e\u0924\u093e\u0964 "
                        + "\u0910\u092a "
                        + "\u0938\u0947 "
                        + "\u092c\u093e\u0939\u0930 "
                        + "\u091c\u093e\u0928\u0947 "
                        + "\u092a\u0930 "
                        + "\u092f\u093e "
                        + "2 "
                        + "\u092e\u093f\u0928\u091f "
                        + "\u0924\u0915 "
                        + "\u0915\u094b\u0908 "
                        + "\u0935\u0949\u0932\u094d\u091f "
                        + "\u0910\u0915\u094d\u0936\u0928 "
                        + "\u0928 "
                        + "\u0939\u094b\u0928\u0947 "
                        + "\u092a\u0930 "
                        + "\u0935\u0949\u0932\u094d\u091f "
                        + "\u0932\u0949\u0915 "
                        + "\u0939\u094b "
                        + "\u091c\u093e\u0924\u093e "
                        + "\u0939\u0948\u0964");
        map.putIfAbsent(
                "Use 6\u201312 digits. No PIN or contents leave this device.",
                "6\u201312 "
                        + "\u0905\u0902\u0915 "
                        + "\u0921\u093e\u0932\u0947\u0902\u0964 "
                        + "PIN "
                        + "\u092f\u093e "
                        + "\u0938\u093e\u092e\u0917\u094d\u0930\u0940 "
                        + "\u0907\u0938 "
                        + "\u0921\u093f\u0935\u093e\u0907\u0938 "
                        + "\u0938\u0947 "
                        + "\u092c\u093e\u0939\u0930 "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u091c\u093e\u0924\u0940\u0964");
        map.putIfAbsent(
                "Use 6\u201312 digits",
                "6\u201312 "
                        + "\u0905\u0902\u0915 "
                        + "\u0921\u093e\u0932\u0947\u0902");
        map.putIfAbsent(
                "Auto-lock: background/screen off or 2-minute idle",
                "\u0911\u091f\u094b-\u0932\u0949\u0915: "
                        + "\u092c\u0948\u0915\u0917\u094d\u0930\u093e\u0909\u0902\u0921/\u0938\u094d\u0915\u094d\u0930\u0940\u0928 "
                        + "\u092c\u0902\u0926 "
                        + "\u092f\u093e "
                        + "2 "
                        + "\u092e\u093f\u0928\u091f "
                        + "\u0928\u093f\u0937\u094d\u0915\u094d\u0930\u093f\u092f");
        map.putIfAbsent(
                "Enter your 64-character key. Nothing is sent off this device. A lost phone/Keystore cannot be restored.",
                "\u0905\u092a\u0928\u0940 "
                        + "64-\u0905\u0915\u094d\u0937\u0930 "
                        + "\u0915\u0940 "
                        + "\u0915\u0941\u0902\u091c\u0940 "
                        + "\u0921\u093e\u0932\u0947\u0902\u0964 "
                        + "\u0907\u0938 "
                        + "\u0921\u093f\u0935\u093e\u0907\u0938 "
                        + "\u0938\u0947 "
                        + "\u0915\u0941\u091b "
                        + "\u092d\u0940 "
                        + "\u092c\u093e\u0939\u0930 "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u092d\u0947\u091c\u093e "
                        + "\u091c\u093e\u0924\u093e\u0964 "
                        + "\u0916\u094b\u092f\u093e "
                        + "\u092b\u093c\u094b\u0928/\u0915\u0940\u0938\u094d\u091f\u094b\u0930 "
                        + "\u0935\u093e\u092a\u0938 "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u0932\u093e\u092f\u093e "
                        + "\u091c\u093e "
                        + "\u0938\u0915\u0924\u093e\u0964");
        map.putIfAbsent("Generate 20-character password",
                "20 "
                        + "\u0905\u0915\u094d\u0937\u0930 "
                        + "\u0915\u093e "
                        + "\u092a\u093e\u0938\u0935\u0930\u094d\u0921 "
                        + "\u092c\u0928\u093e\u090f\u0901");
        map.putIfAbsent(" cookies",
                " \u0915\u0941\u0915\u0940\u091c\u093c");
        map.putIfAbsent("no cookies",
                "\u0915\u094b\u0908 "
                        + "\u0915\u0941\u0915\u0940 "
                        + "\u0928\u0939\u0940\u0902");
        map.putIfAbsent(" stored",
                " \u0938\u0947\u0935");
        map.putIfAbsent("no shortcut",
                "\u0915\u094b\u0908 "
                        + "\u0936\u0949\u0930\u094d\u091f\u0915\u091f "
                        + "\u0928\u0939\u0940\u0902");
        map.putIfAbsent("not set",
                "\u0938\u0947\u091f "
                        + "\u0928\u0939\u0940\u0902");
        map.putIfAbsent("Vault PIN",
                "\u0935\u0949\u0932\u094d\u091f "
                        + "PIN");
        map.putIfAbsent(". This signs you out of ",
                "\u0964 "
                        + "\u0907\u0938\u0938\u0947 "
                        + "\u0906\u092a "
                        + "\u092f\u0939\u093e\u0901 "
                        + "\u0938\u0947 "
                        + "\u0938\u093e\u0907\u0928 "
                        + "\u0906\u0909\u091f "
                        + "\u0939\u094b\u0902\u0917\u0947: ");
        map.putIfAbsent(". The shortcut stays.",
                "\u0964 "
                        + "\u0936\u0949\u0930\u094d\u091f\u0915\u091f "
                        + "\u092c\u0928\u093e "
                        + "\u0930\u0939\u0947\u0917\u093e\u0964");
        map.putIfAbsent("Ad Shield turned on",
                "\u0935\u093f\u091c\u094d\u091e\u093e\u092a\u0928 "
                        + "\u0936\u0940\u0932\u094d\u0921 "
                        + "\u091a\u093e\u0932\u0942 "
                        + "\u0939\u094b "
                        + "\u0917\u092f\u093e");
        map.putIfAbsent("Allow notifications for Rabex Browser, then come back",
                "Rabex Browser "
                        + "\u0915\u0947 "
                        + "\u0932\u093f\u090f "
                        + "\u0928\u094b\u091f\u093f\u092b\u093c\u093f\u0915\u0947\u0936\u0928 "
                        + "\u0915\u0940 "
                        + "\u0905\u0928\u0941\u092e\u0924\u093f "
                        + "\u0926\u0947\u0902, "
                        + "\u092b\u093f\u0930 "
                        + "\u0935\u093e\u092a\u0938 "
                        + "\u0906\u090f\u0901");
        map.putIfAbsent("QR code text",
                "QR "
                        + "\u0915\u094b\u0921 "
                        + "\u0915\u093e "
                        + "\u091f\u0947\u0915\u094d\u0938\u094d\u091f");
        map.putIfAbsent(
                "This code holds plain text. Nothing was searched or opened.",
                "\u0907\u0938 "
                        + "\u0915\u094b\u0921 "
                        + "\u092e\u0947\u0902 "
                        + "\u0938\u093f\u0930\u094d\u092b\u093c "
                        + "\u091f\u0947\u0915\u094d\u0938\u094d\u091f "
                        + "\u0939\u0948\u0964 "
                        + "\u0915\u0941\u091b "
                        + "\u092d\u0940 "
                        + "\u0916\u094b\u091c\u093e "
                        + "\u092f\u093e "
                        + "\u0916\u094b\u0932\u093e "
                        + "\u0928\u0939\u0940\u0902 "
                        + "\u0917\u092f\u093e\u0964");
        map.putIfAbsent("lite (low memory)",
                "\u0932\u093e\u0907\u091f "
                        + "(\u0915\u092e "
                        + "\u092e\u0947\u092e\u094b\u0930\u0940)");
        map.putIfAbsent(
                "Audio saved to Download/Rabex Browser/Audio Downloads: ",
                "\u0911\u0921\u093f\u092f\u094b "
                        + "Download/Rabex "
                        + "Browser/Audio "
                        + "Downloads \u092e\u0947\u0902 "
                        + "\u0938\u0947\u0935 "
                        + "\u0939\u0941\u0906: ");
        map.putIfAbsent("Saved to Download/Rabex Browser/Other Downloads: ",
                "Download/Rabex "
                        + "Browser/Other "
                        + "Downloads "
                        + "\u092e\u0947\u0902 "
                        + "\u0938\u0947\u0935 "
                        + "\u0939\u0941\u0906: ");
        map.putIfAbsent("Saved to Rabex Browser app folder: ",
                "Rabex "
                        + "Browser "
                        + "\u0910\u092a "
                        + "\u092b\u093c\u094b\u0932\u094d\u0921\u0930 "
                        + "\u092e\u0947\u0902 "
                        + "\u0938\u0947\u0935 "
                        + "\u0939\u0941\u0906: ");
    }
}
