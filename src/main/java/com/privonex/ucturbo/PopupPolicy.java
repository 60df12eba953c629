/*
 * Decides with a single boolean whether a popup from page to target should be blocked. Unrelated
 * hosts are blocked unless the target falls under a listed domain or its path looks like a sign-in
 * step. Unlike PopupGuard, it ignores gestures, filters and ad lists.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;

/** Blocks popups to unrelated hosts, except trusted and sign-in destinations. */
final class PopupPolicy {
    private static final String[] KEEP = {"google.com","googleapis.com","gstatic.com","apple.com","icloud.com","facebook.com","instagram.com","microsoft.com","microsoftonline.com","live.com","office.com","twitter.com","x.com","github.com","paypal.com","stripe.com","razorpay.com","paytm.com","phonepe.com","npci.org.in","telegram.org","t.me","discord.com","linkedin.com","amazon.com","amazon.in","okta.com","auth0.com","whatsapp.com","wa.me","youtube.com"};
    static boolean block(String page, String target, String referrer) {
        String host = RequestClassifier.host(page), url = RequestClassifier.host(target);
        // A missing host on either side, or hosts related in either direction, is never blocked.
        if (host.isEmpty() || url.isEmpty() || RequestClassifier.within(host, url) || RequestClassifier.within(url, host)) return false;
        String cause = referrer == null ? "" : RequestClassifier.host(referrer);
        // A target related to the referrer host is treated like a same-site popup.
        if (!cause.isEmpty() && (RequestClassifier.within(url, cause) || RequestClassifier.within(cause, url))) return false;
        for (String domain : KEEP) if (RequestClassifier.within(url, domain)) return false;
        String path = ""; try { path = new URI(target).getPath(); } catch (Exception ignored) {}
        // Only paths containing one of the sign-in words pass. A null path blocks, and a parse
        // failure leaves "", which also blocks.
        return path == null || !path.toLowerCase(Locale.ROOT).matches(".*(oauth|authorize|signin|login).*");
    }
}
