/*
 * Splits search text of the form "!key query" or "key: query" into a key and its query, returning
 * null when the text does not fit that shape.
 */
package com.privonex.ucturbo;

final class Bang449 {
    private Bang449() {
    }

    static String[] split(String text) {
        if (text == null) return null;
        String q = text.trim();
        int gap = q.indexOf(' ');
        if (gap <= 0) return null;
        String keyToken = q.substring(0, gap);
        String queryToken = q.substring(gap + 1).trim();
        if (queryToken.isEmpty()) return null;
        String key = null;
        if (keyToken.length() > 1 && keyToken.charAt(0) == '!') {
            key = keyToken.substring(1);
        } else if (keyToken.length() > 1 && keyToken.charAt(keyToken.length() - 1) == ':') {
            key = keyToken.substring(0, keyToken.length() - 1);
        }
        // A key containing !, : or /, an empty query, or no space after the first word gives null;
        // for example, "!w cats" yields {w, cats}.
        if (key == null || key.isEmpty() || key.indexOf('!') >= 0
                || key.indexOf(':') >= 0 || key.indexOf('/') >= 0) {
            return null;
        }
        return new String[]{key, queryToken};
    }
}
