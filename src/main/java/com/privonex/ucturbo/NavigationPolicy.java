/*
 * Marks a main-frame HTTPS navigation to another site as an ad when the current page's host
 * matches the snapshot's ad entries, and passes every other case.
 */
package com.privonex.ucturbo;

final class NavigationPolicy {
    static RequestClassifier.Decision decide(RequestClassifier.Snapshot snap, String tone,
                                             String outgoing, boolean present,
                                             boolean rulesOn, boolean on,
                                             boolean paused, boolean https,
                                             boolean isMainFrame) {
        // Passes when any switch is off, when paused, for non-HTTPS or subframe requests, or when
        // there is no snapshot.
        if (!rulesOn || !on || paused || !https || !isMainFrame
                || snap == null) return RequestClassifier.PASS;
        String target = RequestClassifier.host(outgoing);
        String source = RequestClassifier.host(tone);
        if (target.isEmpty() || source.isEmpty()
                || RequestClassifier.within(target, source)
                || RequestClassifier.within(source, target)) {
            return RequestClassifier.PASS;
        }
        // The match is made on the source host, and the matched entry is carried in the decision.
        String by = RequestClassifier.matching(source, snap.ads);
        return by.isEmpty() ? RequestClassifier.PASS
                : new RequestClassifier.Decision(RequestClassifier.Kind.AD, by);
    }
}
