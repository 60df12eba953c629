package com.privonex.ucturbo.history;

/** The outcome of one history call. */
public enum Status {
    /** Done as asked. */
    ACCEPTED,
    /** The text is not one of the allowed setting names, so it is not kept. */
    REJECTED_NOT_ALLOWED,
    /** Private or incognito browsing: nothing is read or kept. */
    REJECTED_PRIVATE,
    /** The privacy state could not be read (locked, paused, closing): nothing is read or kept. */
    REJECTED_UNKNOWN,
    /** The chip tapped is no longer at that place with that name. */
    STALE
}
