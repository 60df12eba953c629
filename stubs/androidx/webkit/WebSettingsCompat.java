// Stands in for androidx.webkit.WebSettingsCompat (AndroidX WebKit): darkening is handed on to the
// platform WebSettings; the calls the platform lacks throw as AndroidX does without the feature.
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {
    private WebSettingsCompat() {}

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        if (!WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) throw WebViewFeature.unsupported();
        settings.setAlgorithmicDarkeningAllowed(allow);
    }

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        if (!WebViewFeature.isFeatureSupported("FORCE_DARK")) throw WebViewFeature.unsupported();
        settings.setForceDark(forceDarkMode);
    }

    public static void setForceDarkStrategy(WebSettings settings, int strategy) {
        throw WebViewFeature.unsupported();
    }

    public static UserAgentMetadata getUserAgentMetadata(WebSettings settings) {
        throw WebViewFeature.unsupported();
    }

    public static void setUserAgentMetadata(WebSettings settings, UserAgentMetadata metadata) {
        throw WebViewFeature.unsupported();
    }
}
