package com.privonex.ucturbo;

import java.security.SecureRandom;

/** Local password rules: a random password made on the phone, and a strength word by length and variety. */
final class PasswordTools {
    private PasswordTools() {}

    static final String LOWER = "abcdefghijkmnopqrstuvwxyz", UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ",
            DIGITS = "23456789", SYMBOLS = "!#$%&*+-=?@^_";

    /** 20 characters with at least one lower-case letter, capital, digit and symbol. */
    static String generate() {
        SecureRandom r = new SecureRandom();
        String all = LOWER + UPPER + DIGITS + SYMBOLS;
        char[] out = new char[20];
        String[] sets = {LOWER, UPPER, DIGITS, SYMBOLS};
        for (int i = 0; i < out.length; i++) {
            String set = i < sets.length ? sets[i] : all;
            out[i] = set.charAt(r.nextInt(set.length()));
        }
        for (int i = out.length - 1; i > 0; i--) {
            int j = r.nextInt(i + 1);
            char t = out[i]; out[i] = out[j]; out[j] = t;
        }
        return new String(out);
    }

    /** Weak, fair, strong or very strong: length plus one point per kind of character used. */
    static String strength(String p) {
        if (p == null || p.isEmpty()) return UiText.t("Strength: none");
        boolean lower = false, upper = false, digit = false, other = false;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isDigit(c)) digit = true;
            else other = true;
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        int n = p.length();
        if (n < 8 || kinds == 1 && n < 12) return UiText.t("Strength: weak");
        if (n < 12 || kinds < 3) return UiText.t("Strength: fair");
        if (n < 16 || kinds < 4) return UiText.t("Strength: strong");
        return UiText.t("Strength: very strong");
    }
}
