/*
 * Gives the visual-copy openers their failure messages, a private-browsing check and a save step
 * for the built copy.
 */
package com.privonex.ucturbo;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/** Visual-copy helpers shared by both visual openers. */
final class Pdf450Visual {
    /**
     * openFailText matches this exact exception message to choose the page-limit text.
     */
    static final String TOO_MANY = "Visual copy limited to 10 pages";

    private Pdf450Visual() {
    }

    static String openFailText(Throwable failure) {
        if (failure instanceof SecurityException) return "This PDF is password-protected. Unlock it first in PDF tools.";
        if (failure instanceof IOException && TOO_MANY.equals(failure.getMessage()))
            return "Visual edit works on PDFs of up to 10 pages";
        return "Could not open visual editor: this PDF is damaged or not supported";
    }

    /**
     * Private world, incognito and private tabs count as secure; a throw while reading that state
     * also answers true.
     */
    static boolean secure(MainActivity activity) {
        try {
            if (activity.privateWorldActive) return true;
            MainActivity.Tab tab = activity.tab();
            return tab != null && (tab.incognito || tab.privateWorld);
        } catch (Throwable ignored) {
            return true;
        }
    }

    static Uri save(MainActivity activity, File built) throws Exception {
        // The file name carries the current time in milliseconds.
        return PdfUi.save(activity, built, "Rabex-visual-copy-" + System.currentTimeMillis() + ".pdf", "application/pdf").uri;
    }
}
