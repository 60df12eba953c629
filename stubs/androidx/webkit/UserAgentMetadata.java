// Stands in for androidx.webkit.UserAgentMetadata (AndroidX WebKit): the client-hint values a
// WebView reports; WebSettingsCompat can neither read nor set them on the platform WebView.
package androidx.webkit;

/**
 * Unlike AndroidX's class, this one has no getters, brand list or full version, so built values
 * can't be read back.
 */
public final class UserAgentMetadata {
    private final String platform, platformVersion, architecture, model;
    private final int bitness;
    private final boolean mobile, wow64;

    private UserAgentMetadata(Builder b) {
        platform = b.platform; platformVersion = b.platformVersion; architecture = b.architecture;
        model = b.model; bitness = b.bitness; mobile = b.mobile; wow64 = b.wow64;
    }

    public static final class Builder {
        private String platform, platformVersion, architecture, model;
        private int bitness;
        private boolean mobile, wow64;

        /** Starts from a copy of the given metadata. */
        public Builder(UserAgentMetadata m) {
            platform = m.platform; platformVersion = m.platformVersion; architecture = m.architecture;
            model = m.model; bitness = m.bitness; mobile = m.mobile; wow64 = m.wow64;
        }

        public Builder setPlatform(String v) { platform = v; return this; }
        public Builder setPlatformVersion(String v) { platformVersion = v; return this; }
        public Builder setArchitecture(String v) { architecture = v; return this; }
        public Builder setBitness(int v) { bitness = v; return this; }
        public Builder setModel(String v) { model = v; return this; }
        public Builder setMobile(boolean v) { mobile = v; return this; }
        public Builder setWow64(boolean v) { wow64 = v; return this; }

        public UserAgentMetadata build() { return new UserAgentMetadata(this); }
    }
}
