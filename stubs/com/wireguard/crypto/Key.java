// Stands in for com.wireguard.crypto.Key of wireguard-android (not served by Maven): a 32-byte
// WireGuard key read from and written as Base64, with Curve25519 (RFC 7748) key generation.
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Only Base64 input and output are offered; the wireguard-android Key also has fromBytes, fromHex,
 * getBytes and toHex.
 */
public final class Key {
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private final byte[] key;

    private Key(byte[] key) {
        this.key = key.clone();
    }

    /** A key given as Base64 of exactly 32 bytes (44 characters ending in '='). */
    public static Key fromBase64(String str) throws KeyFormatException {
        // Failures here carry only a message, whereas the wireguard-android KeyFormatException
        // also reports the key format and the error type.
        if (str == null || str.length() != 44 || str.charAt(43) != '=') throw new KeyFormatException("Key is not 44 Base64 characters");
        byte[] b;
        try {
            b = Base64.getDecoder().decode(str);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("Key is not Base64");
        }
        if (b.length != 32) throw new KeyFormatException("Key is not 32 bytes");
        return new Key(b);
    }

    /** A random private key, clamped as Curve25519 requires. */
    public static Key generatePrivateKey() {
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        k[0] &= (byte) 248;
        k[31] = (byte) ((k[31] & 127) | 64);
        return new Key(k);
    }

    /** The public key of a private key: X25519(private, 9). */
    public static Key generatePublicKey(Key privateKey) {
        byte[] s = privateKey.key.clone();
        s[0] &= (byte) 248;
        s[31] = (byte) ((s[31] & 127) | 64);
        BigInteger k = new BigInteger(1, reverse(s));
        BigInteger x1 = BigInteger.valueOf(9), x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE;
        boolean swap = false;
        // Montgomery ladder over the bits of the clamped scalar, highest first.
        for (int t = 254; t >= 0; t--) {
            boolean bit = k.testBit(t);
            if (swap ^ bit) {
                BigInteger tx = x2; x2 = x3; x3 = tx;
                BigInteger tz = z2; z2 = z3; z3 = tz;
            }
            swap = bit;
            BigInteger a = x2.add(z2), aa = a.multiply(a).mod(P), b = x2.subtract(z2), bb = b.multiply(b).mod(P);
            BigInteger e = aa.subtract(bb), c = x3.add(z3), d = x3.subtract(z3);
            BigInteger da = d.multiply(a).mod(P), cb = c.multiply(b).mod(P);
            x3 = da.add(cb).pow(2).mod(P);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(P);
            x2 = aa.multiply(bb).mod(P);
            z2 = e.multiply(aa.add(A24.multiply(e))).mod(P);
        }
        if (swap) {
            x2 = x3;
            z2 = z3;
        }
        BigInteger u = x2.multiply(z2.modPow(P.subtract(BigInteger.TWO), P)).mod(P);
        byte[] be = u.toByteArray(), out = new byte[32];
        for (int i = 0; i < 32 && i < be.length; i++) out[i] = be[be.length - 1 - i];
        return new Key(out);
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Key && Arrays.equals(key, ((Key) o).key);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(key);
    }
}
