// Stands in for com.wireguard.crypto.KeyFormatException of wireguard-android: a key that is not 32
// bytes of Base64.
package com.wireguard.crypto;

public final class KeyFormatException extends Exception {
    public KeyFormatException(String message) {
        super(message);
    }
}
