package com.privonex.ucturbo;

/** The address the user last asked a tab to open, and when (elapsedRealtime); empty when none. */
final class NavIntent {
    String url;
    long at;

    void clear() {
        url = null;
        at = 0L;
    }
}
