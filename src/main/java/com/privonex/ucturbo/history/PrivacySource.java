package com.privonex.ucturbo.history;

/** Reads the privacy state at the moment a history call is made. */
public interface PrivacySource {
    PrivacyState state();
}
