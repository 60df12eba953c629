package com.privonex.ucturbo;

import android.view.Window;
import android.view.WindowManager;

/** Screenshots are allowed on public windows; private ones are secured after this by secureWindow. */
final class ScreenshotPolicy {
    private ScreenshotPolicy() {}

    static void publicWindow(Window w) {
        if (w != null) w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
