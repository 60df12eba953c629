package com.privonex.ucturbo;

/** The website text zoom steps offered in settings: labels and the WebView zoom they set. */
final class SettingsRoutePolicy {
    private SettingsRoutePolicy() {}

    /** Percent values; 90 is the default the pages start with. */
    static final int[] TEXT_ZOOM = {70, 80, 90, 100, 110, 125, 150};

    static int[] textZoomValues() { return TEXT_ZOOM.clone(); }

    /** Labels parallel to {@link #textZoomValues()}, e.g. "90%". */
    static String[] textZoomLabels() {
        String[] out = new String[TEXT_ZOOM.length];
        for (int i = 0; i < out.length; i++) out[i] = TEXT_ZOOM[i] + "%";
        return out;
    }
}
