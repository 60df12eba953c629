package com.privonex.ucturbo;

/** Lower-case hex text of hashes, as the Private Space manifest stores them. */
final class PinHash {
    private PinHash() {}

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    /** Throws on an odd length or a character that is not a lower-case hex digit. */
    static byte[] unhex(String h) {
        if (h.length() % 2 != 0) throw new IllegalArgumentException("Odd hex length");
        byte[] o = new byte[h.length() / 2];
        for (int i = 0; i < o.length; i++) {
            int hi = digit(h.charAt(2 * i)), lo = digit(h.charAt(2 * i + 1));
            o[i] = (byte) ((hi << 4) | lo);
        }
        return o;
    }

    private static int digit(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        throw new IllegalArgumentException("Not a hex digit");
    }
}
