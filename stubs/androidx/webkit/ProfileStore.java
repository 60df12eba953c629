// Stands in for androidx.webkit.ProfileStore (AndroidX WebKit). The platform WebView has one
// profile only, so getInstance throws as AndroidX does without MULTI_PROFILE.
package androidx.webkit;

import java.util.List;

public interface ProfileStore {
    static ProfileStore getInstance() {
        throw WebViewFeature.unsupported();
    }

    List<String> getAllProfileNames();

    Profile getProfile(String name);

    boolean deleteProfile(String name);
}
