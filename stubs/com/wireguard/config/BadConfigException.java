// Stands in for com.wireguard.config.BadConfigException of wireguard-android: a WireGuard config
// (wg-quick text or builder values) that the engine can't use, with the reason.
package com.wireguard.config;

public final class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }

    public BadConfigException(String message, Throwable cause) {
        super(message + (cause.getMessage() == null ? "" : " (" + cause.getMessage() + ")"), cause);
    }
}
