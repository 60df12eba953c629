/*
 * Holds a fixed snapshot of a tab, a view, an epoch and two page strings, and matches reports
 * whether a later set of the same values is identical, comparing tab and view by reference and
 * pages by null-tolerant equality.
 */
package com.privonex.ucturbo;

import java.util.Objects;

final class VdResolvedContext {
    final Object tab, view;
    final long epoch;
    final String anchorPage, sourcePage;
    VdResolvedContext(Object tab, Object view, long epoch,
            String anchorPage, String sourcePage) {
        this.tab = tab; this.view = view; this.epoch = epoch;
        this.anchorPage = anchorPage; this.sourcePage = sourcePage;
    }
    boolean matches(Object expectedTab, Object expectedView, long expectedEpoch,
            String expectedAnchor, String expectedSource) {
        return tab == expectedTab && view == expectedView && epoch == expectedEpoch
                && Objects.equals(anchorPage, expectedAnchor)
                && Objects.equals(sourcePage, expectedSource);
    }
}
