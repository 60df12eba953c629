package com.privonex.ucturbo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM sealing of the password vault's and the private world's state under a random 32-byte
 * data key. Layout: version byte 1, 12-byte nonce, ciphertext, 16-byte tag. AAD is what the
 * Keystore wrap of a data key is bound to.
 */
final class LoginCipher {
    private LoginCipher() {}

    static final byte[] AAD = "RABEX-LOGIN-WRAP-V1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DATA = "RABEX-LOGIN-DATA-V1".getBytes(StandardCharsets.UTF_8);

    static byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD(DATA);
        byte[] body = c.doFinal(plain), out = new byte[13 + body.length];
        out[0] = 1;
        System.arraycopy(nonce, 0, out, 1, 12);
        System.arraycopy(body, 0, out, 13, body.length);
        return out;
    }

    /** Fails on another version, a short record or any change to it. */
    static byte[] decrypt(byte[] key, byte[] sealed) throws GeneralSecurityException {
        if (sealed == null || sealed.length < 29 || sealed[0] != 1) throw new GeneralSecurityException("Invalid sealed data");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 1, 12));
        c.updateAAD(DATA);
        return c.doFinal(sealed, 13, sealed.length - 13);
    }
}
