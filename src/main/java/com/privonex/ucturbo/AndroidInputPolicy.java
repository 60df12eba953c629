package com.privonex.ucturbo;

import java.util.Locale;

/** Which content sources the in-app viewers read directly. */
final class AndroidInputPolicy {
    private AndroidInputPolicy() {}

    /**
     * A content address of another app's provider: the scheme is content and the authority is set
     * and is not one of this app's own providers (ownPackage or ownPackage + "." + name), whose
     * shared and private files are never read back as outside input.
     */
    static boolean content(String scheme, String authority, String ownPackage) {
        if (scheme == null || !"content".equals(scheme.toLowerCase(Locale.ROOT))) return false;
        if (authority == null || authority.trim().isEmpty()) return false;
        String a = authority.trim().toLowerCase(Locale.ROOT);
        if (ownPackage == null || ownPackage.isEmpty()) return true;
        String own = ownPackage.toLowerCase(Locale.ROOT);
        return !a.equals(own) && !a.startsWith(own + ".");
    }
}
