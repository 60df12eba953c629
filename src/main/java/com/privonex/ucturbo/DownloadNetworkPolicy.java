package com.privonex.ucturbo;

/** The network a queued download waits for: 0 any, 1 Wi-Fi, 2 mobile data, 3 confirmed 5G. */
final class DownloadNetworkPolicy {
    private DownloadNetworkPolicy() {}

    /**
     * The item's own choice wins. Without one, its Wi-Fi-only box, and for downloads outside the
     * video saver the global Wi-Fi-only and pause-on-mobile settings, mean Wi-Fi.
     */
    static int effective(int networkMode, boolean videoDownloaderPolicy, boolean wifiOnly,
                         boolean globalWifiOnly, boolean pauseMobile) {
        int mode = Math.max(0, Math.min(3, networkMode));
        if (mode != 0) return mode;
        if (wifiOnly) return 1;
        return !videoDownloaderPolicy && (globalWifiOnly || pauseMobile) ? 1 : 0;
    }
}
