/*
 * Answers WebView security questions: file access is refused while off-the-record mode is active,
 * and data: URLs are blocked only as top-level loads.
 */
package com.privonex.ucturbo;

/**
 * WebView security decisions: file access and top-level data: URLs.
 */
final class WebViewSecurityPolicy {

    static boolean allowFileAccess(boolean otrActive) {
        return !otrActive;
    }

    static boolean allowFileAccess(boolean otrActive, String url) {
        return Zero450Priv.fileAccess(otrActive, url);
    }

    static boolean blockTopLevelData(String url, boolean topLevel) {
        return topLevel && url != null && url.startsWith("data:");
    }

}
