/*
 * Holds text for app-open and update prompts, a heap-derived byte cap, and a page script that
 * delays Blob URL revocation. revokeGuard injects REVOKE_JS at document start for every origin,
 * and openApp and own pick user-facing text through UiText. cap bounds a buffer size by free heap.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

final class Fix453r10 {
    static final String ANOTHER_APP = "another app";
    static final String APP_STORE = "the app store";
    static final String OPEN_APP = "This page wants to open %s.";
    static final String OPEN_FAILED = "Couldn't open the update. Try again.";
    static final String VERIFY_FAILED =
            "Update verification failed. Your installed app and data were not changed.";

    static final int MIN_CAP = 1 << 20;
    static final int MAX_TRACKED = 500;
    static final int HEAP_PEAK = 5;
    static final long HEAP_MARGIN = 8L << 20;
    static final long REVOKE_DELAY_MS = 60_000L;

    static final String[] REVOKE_ORIGINS = new String[] { "*" };
    /**
     * Wraps createObjectURL to remember up to MAX_TRACKED Blob URLs that the page creates after
     * injection. It also wraps revokeObjectURL, so those URLs are revoked REVOKE_DELAY_MS later
     * instead of at once, while other URLs are revoked immediately. The __rabexRv453 property
     * stops the wrappers being installed twice in one window.
     */
    static final String REVOKE_JS =
"(function(){try{" +
"var h=String((window.location&&window.location.hostname)||'');" +
"if(/(^|\\.)(youtube\\.com|youtube-nocookie\\.com|youtu\\.be|googlevideo\\.com)$/i.test(h))return;" +
"var U=window.URL;if(!U||typeof U.revokeObjectURL!=='function'||typeof U.createObjectURL!=='function'||U.__rabexRv453)return;" +
"var B=window.Blob,cr=U.createObjectURL,rv=U.revokeObjectURL,mine={},n=0;" +
"U.createObjectURL=function(o){var u=cr.apply(U,arguments);try{if(B&&o instanceof B&&typeof u==='string'&&n<" + MAX_TRACKED + "){if(mine[u]!==1){mine[u]=1;n++;}}}catch(e){}return u;};" +
"U.revokeObjectURL=function(u){try{if(typeof u==='string'&&mine[u]===1){delete mine[u];n--;" +
"setTimeout(function(){try{rv.call(U,u);}catch(e){}}," + REVOKE_DELAY_MS + ");return;}}catch(e){}return rv.apply(U,arguments);};" +
"U.__rabexRv453=1;}catch(e){}})();";

    /**
     * Pairs of English key and translated text, merged by hi().
     */
    static final String[][] HI = {
            {ANOTHER_APP, "\u0926\u0942\u0938\u0930\u093E \u0910\u092A"},
            {OPEN_APP,
                    "\u092F\u0939 \u092A\u0947\u091C %s \u0916\u094B\u0932\u0928\u093E \u091A\u093E\u0939\u0924\u093E \u0939\u0948\u0964"}
    };

    private Fix453r10() { }

    /**
     * Installs a document-start script that delays revoking Blob URLs the page
     * created itself; YouTube and Google video hosts are skipped.
     */
    static boolean revokeGuard(MainActivity main, WebView wv) {
        // Returns false without injecting when an argument is null, docStartOk() is false, or the
        // call throws.
        if (main == null || wv == null) return false;
        try {
            if (!main.docStartOk()) return false;
            WebViewCompat.addDocumentStartJavaScript(wv, REVOKE_JS, new HashSet<>(Arrays.asList(REVOKE_ORIGINS)));
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * A null or empty label becomes ANOTHER_APP. Only the two built-in labels go through UiText.t;
     * a real app name is passed unchanged into OPEN_APP.
     */
    static String openApp(String label) {
        String raw = label == null || label.isEmpty() ? ANOTHER_APP : label;
        String shown = ANOTHER_APP.equals(raw) || APP_STORE.equals(raw)
                ? UiText.t(raw) : raw;
        return UiText.f(OPEN_APP, shown);
    }

    /**
     * Shows an IOException's own message only when it is non-empty, at most 240 characters, and
     * either flagged by Upd451.badBytes or equal to a translated UI key. Every other error,
     * including non-IO exceptions, gets the generic text.
     */
    static String own(Throwable error, String generic) {
        String message = error instanceof IOException ? error.getMessage() : null;
        if (message == null || message.isEmpty() || message.length() > 240) return generic;
        if (Upd451.badBytes(message) || known(message)) return message;
        return generic;
    }

    static boolean known(String message) {
        try { for (String key : UiText.translatedKeys()) if (key.equals(message)) return true; }
        catch (Throwable ignored) { }
        return false;
    }

    static int cap() {
        try {
            Runtime r = Runtime.getRuntime();
            return cap(r.maxMemory(), r.totalMemory() - r.freeMemory());
        } catch (Throwable ignored) { return 41943040; }
    }

    /**
     * Reserves HEAP_MARGIN and divides the remaining free heap by HEAP_PEAK, then clamps the
     * result between MIN_CAP and 41943040. Example: a max of 256 MiB with 100 MiB used gives (256
     * − 100 − 8) / 5 ≈ 29.6 MiB. An unknown or unlimited max returns the upper bound.
     */
    static int cap(long max, long used) {
        if (max <= 0 || max == Long.MAX_VALUE) return 41943040;
        long candidate = (max - Math.max(0L, used) - HEAP_MARGIN) / HEAP_PEAK;
        return (int) Math.min(41943040L, Math.max((long) MIN_CAP, candidate));
    }

    /** Adds the Hindi strings without replacing existing entries. */
    static void hi(Map<String, String> target) {
        for (String[] pair : HI) target.putIfAbsent(pair[0], pair[1]);
    }
}
