package com.privonex.ucturbo;

/** A tab held after rapid cross-site navigation, until the user continues or goes back. */
final class NavRecovery {
    /** Set while the tab's last load chain is held as suspicious. */
    boolean suspicious;

    void trap() { suspicious = true; }

    void clear() { suspicious = false; }
}
