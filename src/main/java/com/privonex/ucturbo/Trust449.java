/*
 * Keeps one random per-install token in private preferences and uses it to stamp and check
 * intents. token creates the value lazily and caches it in memory, mark adds it as an extra, and
 * ok compares an incoming extra against it.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

final class Trust449 {
    static final String KEY = "rabex449.trust";

    static final String PREFS = "rabex449_trust";
    static final String PREF = "k";
    private static volatile String cached;

    private Trust449() {}

    static String token(Context context) {
        String current = cached;
        if (current != null) return current;
        // Double-checked locking on the volatile field lets only one thread generate and store the
        // token.
        synchronized (Trust449.class) {
            if (cached != null) return cached;
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String value = sp.getString(PREF, null);
            // A missing value, or one shorter than 32 characters, is replaced by 32 random bytes
            // written as 64 hex characters and saved with commit so it is on disk before it is
            // used.
            if (value == null || value.length() < 32) {
                byte[] raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                StringBuilder sb = new StringBuilder();
                for (byte b : raw) sb.append(String.format("%02x", b & 0xff));
                value = sb.toString();
                sp.edit().putString(PREF, value).commit();
            }
            cached = value;
            return value;
        }
    }

    static Intent mark(Context context, Intent intent) {
        try {
            return intent.putExtra(KEY, token(context));
        } catch (Throwable skip) {
            return intent;
        }
    }

    static boolean ok(Context context, Intent intent) {
        try {
            return intent != null
                   && context != null
                   && matches(token(context), intent.getStringExtra(KEY));
        } catch (Throwable stop) {
            return false;
        }
    }

    static boolean matches(String expected, String actual) {
        if (expected == null || actual == null
            || expected.length() < 32
            || expected.length() != actual.length()) {
            return false;
        }
        int diff = 0;
        // Every character is XORed into diff with no early exit, so the loop always runs the full
        // length, wherever the first mismatch is.
        for (int i = 0; i < expected.length(); i++) {
            diff |= expected.charAt(i) ^ actual.charAt(i);
        }
        return diff == 0;
    }
}
