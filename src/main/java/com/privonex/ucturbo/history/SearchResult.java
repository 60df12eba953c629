package com.privonex.ucturbo.history;

/** What a history call did, and what the search field must show afterwards. */
public final class SearchResult {
    public final Status status;
    /** The search field must be emptied. */
    public final boolean wipeInput;
    /** The text the search field takes, or null to leave it. */
    public final String canonicalText;

    SearchResult(Status status, boolean wipeInput, String canonicalText) {
        this.status = status;
        this.wipeInput = wipeInput;
        this.canonicalText = canonicalText;
    }
}
