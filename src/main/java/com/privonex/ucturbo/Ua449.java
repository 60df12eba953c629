/*
 * Returns the default WebView user agent, cached in preferences and reused while the WebView
 * package and system build are unchanged. webViewVersion builds the cache key, and get compares it
 * with the stored key before querying WebSettings.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class Ua449 {
    private Ua449() {}

    static String get(Context context) {
        String version = webViewVersion(context);
        SharedPreferences sp =
                context.getSharedPreferences("rabex449_ua", Context.MODE_PRIVATE);
        // With no key, as below API 26 or after an error, the agent is queried on every call and
        // never stored.
        if (version != null && version.equals(sp.getString("v", null))) {
            String cached = sp.getString("ua", null);
            if (cached != null && !cached.isEmpty()) return cached;
        }
        String ua = WebSettings.getDefaultUserAgent(context);
        if (version != null && ua != null && !ua.isEmpty()) {
            sp.edit().putString("v", version).putString("ua", ua).apply();
        }
        return ua;
    }

    static String webViewVersion(Context context) {
        try {
            PackageInfo package_ = Build.VERSION.SDK_INT >= 26
                                   ? WebView.getCurrentWebViewPackage()
                                   : null;
            if (package_ == null) return null;
            // getLongVersionCode needs API 28; older releases read the int versionCode.
            long code = Build.VERSION.SDK_INT >= 28
                        ? package_.getLongVersionCode()
                        : package_.versionCode;
            return package_.packageName
                   + ":" + code
                   + ":" + package_.lastUpdateTime
                   + ":" + Build.FINGERPRINT;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
