// Stands in for com.wireguard.android.backend.Tunnel of wireguard-android: a named tunnel that is
// told each state the backend sets it to.
package com.wireguard.android.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        UP
    }
}
