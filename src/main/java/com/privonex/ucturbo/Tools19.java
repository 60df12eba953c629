package com.privonex.ucturbo;

import java.util.Locale;

/** Security helpers of the browser: which downloaded files can run code when opened. */
final class Tools19 {
    /** Name endings of apps, scripts, shortcuts and macro-enabled Office files, checked in this order. */
    static final String[] RISKY = {".apk", ".apks", ".apkm", ".xapk", ".exe", ".msi", ".bat", ".cmd", ".com",
            ".scr", ".pif", ".cpl", ".msc", ".dll", ".jar", ".js", ".jse", ".vbs", ".vbe", ".wsf", ".wsh", ".hta",
            ".ps1", ".psm1", ".sh", ".reg", ".lnk", ".docm", ".dotm", ".xlsm", ".xltm", ".xlam", ".pptm", ".potm",
            ".ppsm", ".sldm"};

    final MainActivity a;

    Tools19(MainActivity a) { this.a = a; }

    /** The name ends in one of RISKY, ignoring case and trailing dots or spaces (which Windows drops). */
    boolean risky(String name) {
        if (name == null) return false;
        String n = name.trim().toLowerCase(Locale.ROOT).replaceAll("[. ]+$", "");
        for (String ending : RISKY) if (n.endsWith(ending)) return true;
        return false;
    }
}
