package com.privonex.ucturbo;

/**
 * The domain tests of the filter-list subset FilterEngine supports: "$domain=" and cosmetic
 * scoping, and whether a request is first- or third-party to its page.
 */
final class AbpSubset {
    private AbpSubset() {}

    /** host is domain itself or one of its subdomains; null never matches. */
    static boolean within(String host, String domain) {
        return host != null && domain != null && RequestClassifier.within(host, domain);
    }

    /** Request host and page host belong to one site (PopupGuard.sameSite), so the request is first-party. */
    static boolean sameSite(String host, String page) {
        return host != null && page != null && PopupGuard.sameSite(host, page);
    }
}
