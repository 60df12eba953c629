/*
 * Turns a stored crash cause string into an internal stop code, a title and a body for the notice
 * shown after the app stopped, and supplies Hindi copy keyed by the English text. Each classifier
 * first asks oom, which matches a fixed memory-error message or OOM_CODE, so a memory failure
 * outranks every other bucket. The other helpers are independent pure utilities: a two-part stamp,
 * a bitmap sample size and cover scale, and a float-to-thousandths conversion.
 */
package com.privonex.ucturbo;

import java.util.Map;

/**
 * Stop codes and user-facing copy shown after a previous crash or OOM.
 */
final class Fix453r8 {

    private Fix453r8() {}

    /**
     * OOM_CODE and PRIVATE_CODE also act as markers matched anywhere inside a longer cause string;
     * STOP_CODE is only ever returned.
     */
    static final String STOP_CODE = "RABEX_APP_STOPPED";
    static final String OOM_CODE = "RABEX_APP_OOM";
    static final String PRIVATE_CODE = "RABEX_PRIVATE_PLAYBACK_STOPPED";

    static final String LOG_TAG = "RabexBrowser";
    static final String TITLE = "Rabex Browser closed unexpectedly last time";
    static final String TITLE_OOM = "Rabex Browser ran out of memory last time";
    static final String BODY_STOP =
            "Rabex Browser stopped because of a problem. Your tabs, bookmarks, history and downloads are kept.";
    static final String BODY_OOM =
            "The phone ran out of memory for Rabex Browser, so it closed. Your tabs, bookmarks, history and downloads are kept.";
    static final String BODY_PRIVATE =
            "Rabex Browser stopped during private playback. Your bookmarks, history and downloads are kept.";
    static final String BODY_PART =
            "A part of Rabex Browser hit a problem last time and was closed. Your data is kept.";

    /** English copy paired with its Hindi translation. */
    static final String[][] HI = {
            {TITLE_OOM, "\u092a\u093f\u091b\u0932\u0940 \u092c\u093e\u0930 Rabex Browser \u0915\u0940 \u092e\u0947\u092e\u094b\u0930\u0940 \u0915\u092e \u092a\u0921\u093c \u0917\u0908"},
            {BODY_OOM, "\u092b\u093c\u094b\u0928 \u092e\u0947\u0902 Rabex Browser \u0915\u0947 \u0932\u093f\u090f \u092e\u0947\u092e\u094b\u0930\u0940 \u0915\u092e \u092a\u0921\u093c \u0917\u0908, \u0907\u0938\u0932\u093f\u090f \u092f\u0939 \u092c\u0902\u0926 \u0939\u094b \u0917\u092f\u093e\u0964 \u0906\u092a\u0915\u0947 \u091f\u0948\u092c, \u092c\u0941\u0915\u092e\u093e\u0930\u094d\u0915, \u0939\u093f\u0938\u094d\u091f\u094d\u0930\u0940 \u0914\u0930 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0939\u0948\u0902\u0964"},
            {BODY_STOP, "\u0915\u093f\u0938\u0940 \u0917\u0921\u093c\u092c\u0921\u093c\u0940 \u0915\u0940 \u0935\u091c\u0939 \u0938\u0947 Rabex Browser \u092c\u0902\u0926 \u0939\u094b \u0917\u092f\u093e\u0964 \u0906\u092a\u0915\u0947 \u091f\u0948\u092c, \u092c\u0941\u0915\u092e\u093e\u0930\u094d\u0915, \u0939\u093f\u0938\u094d\u091f\u094d\u0930\u0940 \u0914\u0930 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0939\u0948\u0902\u0964"},
            {BODY_PRIVATE, "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u092a\u094d\u0932\u0947\u092c\u0948\u0915 \u0915\u0947 \u0926\u094c\u0930\u093e\u0928 Rabex Browser \u092c\u0902\u0926 \u0939\u094b \u0917\u092f\u093e\u0964 \u0906\u092a\u0915\u0947 \u092c\u0941\u0915\u092e\u093e\u0930\u094d\u0915, \u0939\u093f\u0938\u094d\u091f\u094d\u0930\u0940 \u0914\u0930 \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0939\u0948\u0902\u0964"},
            {BODY_PART, "\u092a\u093f\u091b\u0932\u0940 \u092c\u093e\u0930 Rabex Browser \u0915\u0947 \u090f\u0915 \u0939\u093f\u0938\u094d\u0938\u0947 \u092e\u0947\u0902 \u0917\u0921\u093c\u092c\u0921\u093c\u0940 \u0939\u0941\u0908 \u0914\u0930 \u0909\u0938\u0947 \u092c\u0902\u0926 \u0915\u0930 \u0926\u093f\u092f\u093e \u0917\u092f\u093e\u0964 \u0906\u092a\u0915\u093e \u0921\u0947\u091f\u093e \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0939\u0948\u0964"}
    };

    static boolean oom(String cause) {
        if (cause == null) return false;
        return cause.contains("OutOfMemoryError: Rabex Browser ran out of memory.")
                || cause.contains(OOM_CODE);
    }

    /** Internal stop bucket only (OOM vs other) - show [title]/[body] to users. */
    static String code(String cause) {
        // A null or empty cause yields an empty code rather than STOP_CODE, unlike body and title,
        // which fall back to the generic stop text.
        if (cause == null || cause.isEmpty()) return "";
        if (oom(cause)) return OOM_CODE;
        return STOP_CODE;
    }

    static String title(String cause) {
        return oom(cause) ? TITLE_OOM : TITLE;
    }

    static String body(String cause) {
        // Order decides the bucket: OOM is tested before the private and part markers, so a cause
        // holding both OOM_CODE and PRIVATE_CODE gets BODY_OOM.
        if (cause == null || cause.isEmpty()) return BODY_STOP;
        if (oom(cause)) return BODY_OOM;
        if (cause.contains(PRIVATE_CODE)) return BODY_PRIVATE;
        if (cause.contains("RABEX_WELCOME_ERROR") || cause.contains("RABEX_INTRO_ERROR")
                || cause.contains("RABEX_APP_ERROR")) return BODY_PART;
        return BODY_STOP;
    }

    /**
     * None of the BODY_ texts contain the upper-case "RABEX_" prefix, so this is false for every
     * result of body and true only for text carrying a raw code.
     */
    static boolean showsCode(String body) {
        return body != null && body.contains("RABEX_");
    }

    /**
     * Two optional "id:time" pairs joined by '|'; an absent side contributes "-".
     */
    static String stamp(boolean hasTabs, long tabsId, long tabsTime,
                       boolean hasBm, long bmId, long bmTime) {
        // Example: tabs with id 7 at time 1000 and no bookmarks gives "7:1000|-"; both absent
        // gives "-|-".
        return (hasTabs ? tabsId + ":" + tabsTime : "-")
                + '|'
                + (hasBm ? bmId + ":" + bmTime : "-");
    }

    /**
     * Largest power-of-two shrink that keeps the decoded bitmap at or above
     * the requested bounds.
     */
    static int sample(int srcW, int srcH, int dstW, int dstH) {
        // Example: 4000x3000 into 1000x700 doubles s to 2 (2000x1500), then 4 (1000x750), then
        // stops because 4000/8 is below 1000, returning 4. A non-positive target leaves 1.
        int s = 1;
        if (dstW > 0 && dstH > 0) {
            while (srcW / (s * 2) >= dstW && srcH / (s * 2) >= dstH) {
                s *= 2;
            }
        }
        return s;
    }

    /**
     * Aspect-preserving scale that covers (dstW, dstH), capped at 1.0.
     * Non-positive sizes give 1.0.
     */
    static float cover(int srcW, int srcH, int dstW, int dstH) {
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) return 1f;
        // The larger ratio makes both sides reach the target: 2000x1000 into 500x400 gives
        // max(0.25, 0.4) = 0.4, or 800x400. A source smaller than the target would need upscaling
        // and gets 1.0.
        float scale = Math.max((float) dstW / (float) srcW,
                (float) dstH / (float) srcH);
        return scale >= 1f ? 1f : scale;
    }

    /** Value times 1000, rounded up, at least 1. */
    static int target(float value) {
        // Example: 0.25 gives 250, 0.0004 rounds up to 1, and zero or negative values are lifted
        // to 1.
        return Math.max(1, (int) Math.ceil(value * 1000f));
    }

    /** Adds the Hindi copy for every key not already present. */
    static void hi(Map<String, String> strings) {
        for (String[] pair : HI) {
            // Existing entries for an English key are kept, and the map must accept writes. TITLE
            // has no pair in HI, so it gets no Hindi here.
            strings.putIfAbsent(pair[0], pair[1]);
        }
    }
}
