/*
 * Groups small helpers. They decide whether a server id is the one in use and whether a tap should
 * wait for the VPN, and pick the free-server failure text from the last response code and the VPN
 * state. They also turn bare host input into an https address, build the import summary tail, and
 * copy a theme file on a background thread before applying it. The last helper adds alternative
 * strings to a string pack, keyed by the English texts.
 */
package com.privonex.ucturbo;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Pattern;

final class Misc452r3 {
    static final String SWITCH_SOON =
            "Switching to it as soon as the VPN is connected.";
    static final String WARP_THROUGH_VPN =
            "Couldn't reach the free server through the VPN that is on now. "
                    + "Turn the VPN off and tap again.";

    private Misc452r3() {}

    /**
     * Volatile so that reads on other threads see the latest id.
     */
    static volatile String upId = "";

    /**
     * A zero state means nothing is in use. Otherwise the id matches if it equals either serverId
     * or upId, and a null or empty id never matches.
     */
    static boolean inUse(int state, String serverId, String upId, String id) {
        return state != 0
                && id != null && !id.isEmpty()
                && (id.equals(serverId) || id.equals(upId));
    }

    static boolean switchLater(int state) { return state == 1; }

    /**
     * Acts only in state 1: it asks the VPN layer to reconnect once the VPN is on and shows a
     * toast.
     */
    static void tapWhileBusy(MainActivity a) {
        if (!switchLater(Vpn439.state)) return;
        Vpn450Net.reconnectWhenOn();
        RabexToast.show(a, SWITCH_SOON, 0);
    }

    /**
     * Response codes 429 and 403 take priority over state, so state 2 with rc 429 gives 1.
     * Otherwise state 2 gives 2 and everything else gives 0.
     */
    static int warpKind(int state, int rc) {
        if (rc == 429 || rc == 403) return 1;
        if (state == 2) return 2;
        return 0;
    }

    /**
     * Kind 1 uses the VPN layer's text. Kind 2 uses the escaped string when ui is true and the
     * English message otherwise. Kind 0 uses the generic failure.
     */
    static String warpFail(boolean ui, int state) {
        int k = warpKind(state, Vpn450Net.lastRc);
        if (k == 1) return Vpn450Net.failText(ui);
        if (k == 2) {
            return ui
                    ? "\u091a\u093e\u0932\u0942 VPN \u0938\u0947 \u0939\u094b\u0915\u0930 \u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u0924\u0915 \u0928\u0939\u0940\u0902 \u092a\u0939\u0941\u0901\u091a \u092a\u093e\u090f\u0964 VPN \u092c\u0902\u0926 \u0915\u0930\u0947\u0902 \u0914\u0930 \u092b\u093f\u0930 \u091f\u0948\u092a \u0915\u0930\u0947\u0902\u0964"
                    : WARP_THROUGH_VPN;
        }
        return WarpPlan446.failed(ui);
    }

    /**
     * SCHEME accepts anything that starts with a letter-led scheme and a colon, which also matches
     * host:port input; HOST_PORT tells the two apart.
     */
    static final Pattern SCHEME =
            Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:.*",
                    Pattern.DOTALL);
    static final Pattern HOST_PORT =
            Pattern.compile("^[^/:?#\\s]+:\\d{1,5}([/?#].*)?$",
                    Pattern.DOTALL);

    // Adds https:// to bare host-like bookmark input such as "example.com/path"
    static String bmUrl(String raw) {
        String u = raw == null ? "" : raw.trim();
        // Example: "mailto:x" keeps its scheme and is returned, but "example.com:8080/x" also
        // matches HOST_PORT and goes on to the host check.
        if (u.isEmpty() || (SCHEME.matcher(u).matches() && !HOST_PORT.matcher(u).matches())) {
            return u;
        }
        // Paths, relative input and anything containing whitespace are left alone.
        if (u.startsWith("/") || u.startsWith(".")) return u;
        for (int i = 0; i < u.length(); i++) {
            if (Character.isWhitespace(u.charAt(i))) return u;
        }
        int end = u.length();
        // The host ends at the first '/', '?' or '#', and any port after ':' is then removed.
        for (char c : new char[]{'/', '?', '#'}) {
            int at = u.indexOf(c);
            if (at >= 0 && at < end) end = at;
        }
        String host = u.substring(0, end);
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        if (host.indexOf('.') > 0 && !host.endsWith(".")) return "https://" + u;
        return u;
    }

    static final String SKIP_ONE =
            ". 1 file could not be imported; originals kept.";
    static final String SKIP_MANY =
            ". %1$s files could not be imported; originals kept.";

    /**
     * Example: 0 gives ".", 1 gives the single-file text, and 3 gives the plural text with "3"
     * filled in.
     */
    static String importTail(int skipped) {
        if (skipped <= 0) return ".";
        return skipped == 1 ? UiText.t(SKIP_ONE) : UiText.f(SKIP_MANY, String.valueOf(skipped));
    }

    static final String NOT_THEME =
            "This is not a Rabex Browser theme file";

    static void themeImport(MainActivity a, Uri uri) {
        // Copying runs off the main thread, and the result is handed back through a.ui.
        new Thread(() -> {
            // Copying stops once more than this many bytes have been written
            final long cap = 64L * 1024 + 4096;
            File file = null;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("no stream");
                file = File.createTempFile("rabex-theme-in", ".json",
                        a.getCacheDir());
                byte[] buf = new byte[4096];
                int total = 0;
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        total += n;
                        out.write(buf, 0, n);
                        // The cap is checked after each write, so the copy can run at most one
                        // buffer past cap before stopping.
                        if (total > cap) break;
                    }
                }
            } catch (Throwable ignored) {
                // Any failure, including a null stream, removes the partial file and leads to the
                // not-a-theme toast.
                if (file != null) file.delete();
                file = null;
            }
            final File staged = file;
            a.ui.post(() -> {
                try {
                    // Skipped when the activity is gone, though the finally block still deletes
                    // the staged file.
                    if (a.isDestroyed() || a.isFinishing()) return;
                    if (staged == null) {
                        RabexToast.show(a, NOT_THEME, 0);
                    } else {
                        ThemeStudio.applyImport(a, Uri.fromFile(staged));
                    }
                } finally {
                    // The temp file is deleted after applyImport returns, so it has to be read
                    // within that call.
                    if (staged != null) staged.delete();
                }
            });
        }, "rabex-theme-import").start();
    }

    /**
     * putIfAbsent keeps any entry the pack already holds for each English key.
     */
    static void hi(Map<String, String> pack) {
        pack.putIfAbsent(SWITCH_SOON,
                "VPN \u091c\u0941\u0921\u093c\u0924\u0947 \u0939\u0940 \u0907\u0938 \u092a\u0930 \u092c\u0926\u0932 \u0926\u0947\u0902\u0917\u0947\u0964");
        pack.putIfAbsent(WARP_THROUGH_VPN,
                "\u091a\u093e\u0932\u0942 VPN \u0938\u0947 \u0939\u094b\u0915\u0930 \u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u0924\u0915 \u0928\u0939\u0940\u0902 \u092a\u0939\u0941\u0901\u091a \u092a\u093e\u090f\u0964 "
                        + "VPN \u092c\u0902\u0926 \u0915\u0930\u0947\u0902 \u0914\u0930 \u092b\u093f\u0930 \u091f\u0948\u092a \u0915\u0930\u0947\u0902\u0964");
        pack.putIfAbsent(SKIP_ONE,
                "\u0964 1 \u092b\u093c\u093e\u0907\u0932 \u0907\u092e\u094d\u092a\u094b\u0930\u094d\u091f \u0928\u0939\u0940\u0902 \u0939\u094b \u0938\u0915\u0940; \u092e\u0942\u0932 \u092b\u093c\u093e\u0907\u0932\u0947\u0902 \u0930\u0916\u0940 \u0917\u0908 \u0939\u0948\u0902\u0964");
        pack.putIfAbsent(SKIP_MANY,
                "\u0964 %1$s \u092b\u093c\u093e\u0907\u0932\u0947\u0902 \u0907\u092e\u094d\u092a\u094b\u0930\u094d\u091f \u0928\u0939\u0940\u0902 \u0939\u094b \u0938\u0915\u0940\u0902; \u092e\u0942\u0932 \u092b\u093c\u093e\u0907\u0932\u0947\u0902 \u0930\u0916\u0940 \u0917\u0908 \u0939\u0948\u0902\u0964");
        pack.putIfAbsent("copy", "\u0915\u0949\u092a\u0940");
        pack.putIfAbsent("copies", "\u0915\u0949\u092a\u0940");
    }
}
