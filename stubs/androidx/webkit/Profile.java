// Stands in for androidx.webkit.Profile (AndroidX WebKit): one WebView profile's stores.
package androidx.webkit;

import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;

public interface Profile {
    CookieManager getCookieManager();

    WebStorage getWebStorage();

    GeolocationPermissions getGeolocationPermissions();
}
