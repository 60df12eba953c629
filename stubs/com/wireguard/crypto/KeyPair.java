// Stands in for com.wireguard.crypto.KeyPair of wireguard-android: a private key and the public key
// computed from it.
package com.wireguard.crypto;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A new random key pair. */
    public KeyPair() {
        this(Key.generatePrivateKey());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = Key.generatePublicKey(privateKey);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
