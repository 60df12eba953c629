/*
 * Pure helpers: usable needs current true and every other flag false; index keeps an in-range
 * previous, else 0, or -1 for no items.
 */
package com.privonex.ucturbo;

final class VdIntakeAnchor {
    static boolean usable(boolean current, boolean generation, boolean incognito, boolean locked, boolean lowRam, boolean resizeTransition) {
        return current && !generation && !incognito && !locked && !lowRam && !resizeTransition;
    }
    static int index(int previous, int count) { return count==0?-1:(previous>=0&&previous<count?previous:0); }
}
