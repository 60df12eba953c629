/*
 * Turns page-monitor data into short status text, choosing English strings or escaped alternatives
 * through a boolean flag. detail builds the multi-line summary for one entry, using ago for
 * timestamps and problem for the stored error code, with the flag set when UiText.code() is "hi".
 */
package com.privonex.ucturbo;

final class Pm453 {
    private Pm453() {}

    static String ago(long ts, long now, boolean hi) {
        if (ts <= 0) return hi ? "\u0905\u092d\u0940 \u0928\u0939\u0940\u0902" : "not yet";
        // A timestamp of zero or less means no check yet; a timestamp later than now is clamped to
        // zero minutes and reads as just now.
        long min = Math.max(0, (now - ts) / 60_000L);
        if (min < 1) return hi ? "\u0905\u092d\u0940" : "just now";
        if (min < 60) return hi ? min + " \u092e\u093f\u0928\u091f \u092a\u0939\u0932\u0947" : min + " min ago";
        // Each unit is floored: 150 minutes gives "2 h ago", and 3000 minutes, past the
        // 1440-minute day, gives "2 d ago".
        if (min < 1_440) return hi ? (min / 60) + " \u0918\u0902\u091f\u0947 \u092a\u0939\u0932\u0947"
                : (min / 60) + " h ago";
        return hi ? (min / 1_440) + " \u0926\u093f\u0928 \u092a\u0939\u0932\u0947" : (min / 1_440) + " d ago";
    }

    static String problem(String code, boolean hi) {
        if (code == null || code.isEmpty()) return "";
        if (code.equals("SocketTimeoutException") ||
                code.equals("InterruptedIOException")) {
            return hi ? "\u0938\u092e\u092f \u0916\u0924\u094d\u092e \u0939\u094b \u0917\u092f\u093e" : "Timed out";
        }
        if (code.equals("UnknownHostException")) {
            return hi ? "\u092a\u0924\u093e \u0928\u0939\u0940\u0902 \u092e\u093f\u0932\u093e \u092f\u093e \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0928\u0939\u0940\u0902 \u0939\u0948"
                    : "Address not found or no internet";
        }
        if (code.equals("ConnectException") ||
                code.equals("SocketException") ||
                code.equals("Network error") ||
                code.equals("NoRouteToHostException")) {
            return hi ? "\u0915\u0928\u0947\u0915\u094d\u091f \u0928\u0939\u0940\u0902 \u0939\u094b \u0938\u0915\u093e" : "Could not connect";
        }
        // The SSL prefix test comes before the generic pattern, so "SSLHandshakeException" reports
        // a failed secure connection instead of the generic page message.
        if (code.startsWith("SSL")) {
            return hi ? "\u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0915\u0928\u0947\u0915\u094d\u0936\u0928 \u0928\u0939\u0940\u0902 \u092c\u0928\u093e" : "Secure connection failed";
        }
        // Any other single-word name ending in Exception or Error gets the generic message; text
        // outside that pattern goes through UiText.t unchanged in meaning.
        if (code.matches("[A-Za-z]+(Exception|Error)")) {
            return hi ? "\u092a\u0947\u091c \u091c\u093e\u0901\u091a\u093e \u0928\u0939\u0940\u0902 \u091c\u093e \u0938\u0915\u093e" : "The page could not be checked";
        }
        return UiText.t(code);
    }

    static String detail(PageMonitorStore.Entry entry, long now) {
        boolean hi = "hi".equals(UiText.code());
        // Only the URL and the last-good-check lines are always present; the problem, noisy and
        // last-change lines appear only when their fields call for them.
        StringBuilder out = new StringBuilder(entry.url).append('\n');
        if (!entry.err.isEmpty()) {
            out.append(UiText.t("Last problem: "))
                    .append(problem(entry.err, hi)).append('\n');
        }
        if (entry.noisy()) {
            out.append(hi
                    ? "\u092f\u0939 \u092a\u0947\u091c \u0932\u0917\u092d\u0917 \u0939\u0930 \u091c\u093e\u0901\u091a \u092e\u0947\u0902 \u092c\u0926\u0932\u0924\u093e \u0939\u0948, \u0907\u0938\u0932\u093f\u090f \u0926\u093f\u0928 \u092e\u0947\u0902 \u0938\u093f\u0930\u094d\u092b\u093c \u090f\u0915 \u0905\u0932\u0930\u094d\u091f \u0906\u090f\u0917\u093e\u0964"
                    : "This page changes on almost every check, so "
                    + "alerts are limited to one per day.").append('\n');
        }
        if (entry.changed > 0) {
            out.append(UiText.t("Last change seen: "))
                    .append(ago(entry.changed, now, hi)).append('\n');
        }
        out.append(UiText.t("Last good check: "))
                .append(ago(entry.last, now, hi));
        return out.toString();
    }
}
