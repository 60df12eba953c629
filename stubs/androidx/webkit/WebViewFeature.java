// Stands in for androidx.webkit.WebViewFeature (AndroidX WebKit), which no registry serves here.
// A feature answers true only where this replacement does the work, by handing on to the
// platform WebView; the rest need the WebView APK's private support interfaces and answer false.
package androidx.webkit;

import android.os.Build;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String USER_AGENT_METADATA = "USER_AGENT_METADATA";
    public static final String MULTI_PROFILE = "MULTI_PROFILE";

    private WebViewFeature() {}

    /**
     * WEB_MESSAGE_LISTENER (through addJavascriptInterface); ALGORITHMIC_DARKENING from API 33 and
     * FORCE_DARK on API 29 to 32, where the platform honours it.
     */
    public static boolean isFeatureSupported(String feature) {
        int api = Build.VERSION.SDK_INT;
        if (WEB_MESSAGE_LISTENER.equals(feature)) return true;
        if ("ALGORITHMIC_DARKENING".equals(feature)) return api >= 33;
        // From API 33 the platform ignores force dark for apps targeting 33 or later.
        if ("FORCE_DARK".equals(feature)) return api >= 29 && api < 33;
        return false;
    }

    /** What AndroidX throws for a call whose feature the WebView lacks. */
    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("This method is not supported by the current"
                + " version of the framework and the current WebView APK");
    }
}
