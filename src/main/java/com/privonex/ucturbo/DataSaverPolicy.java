package com.privonex.ucturbo;

/** How the data saver inputs combine into the values DataSaver.applySettings puts on a page. */
final class DataSaverPolicy {
    private DataSaverPolicy() {}

    /**
     * Images load only when the site's image setting allows them, its data saver choice does not
     * block them, and the data saver is not holding them back on a metered network.
     */
    static boolean images(boolean siteImages, boolean dataSaver, boolean metered, boolean blocked) {
        return siteImages && !blocked && !(dataSaver && metered);
    }

    /** Media needs a tap when any input asks for it. */
    static boolean gesture(boolean autoplayBlocked, boolean dataSaverMetered, boolean noAutoplay) {
        return autoplayBlocked || dataSaverMetered || noAutoplay;
    }
}
