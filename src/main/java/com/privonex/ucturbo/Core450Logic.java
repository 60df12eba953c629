/*
 * Static helpers that decide whether typed text is an address, format URLs for display, clean file
 * names, gate app launches and compare lists of JSON entries keyed by "url". displayUrl splits off
 * the authority, passes the host to unicodeHost, which checks each decoded label with safeLabel,
 * and passes the rest to decodePath, which groups %XX runs for decodeRun and shownChar. No method
 * keeps state between calls; the only shared data are the constant tables below.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.net.IDN;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Core450Logic {
    /**
     * Lowercase suffixes accepted as the last host label by looksUrl. A bare host whose suffix is
     * not listed still passes when it carries a port or a path.
     */
    static final Set<String> TLD = new HashSet<>(Arrays.asList(
            ("com net org edu gov mil int info biz name pro aero coop museum mobi asia tel travel jobs cat post " +
             "xyz online site store tech shop blog news live club top cloud page link space website fun art design " +
             "app dev icu vip win work world today email digital agency media studio network solutions life love " +
             "games game wiki one global zone group city center company services support systems academy finance " +
             "money bank insurance health care press social chat video movie music photo photos pics fashion food " +
             "cafe restaurant hotel tours bike auto car cars house homes land estate church gold guru ninja rocks " +
             "tips tools watch bar dating red blue pink green black run fit yoga school college university courses " +
             "training education market markets trade exchange capital ventures fund investments business enterprises " +
             "ltd llc inc host hosting domains download software review reviews best guide wtf lol mom baby kids " +
             "family faith plus here how new google youtube amazon apple microsoft android play windows office " +
             "gmbh moe dog ink tube pub ooo boo foo zip mov phd prof law legal tax consulting marketing management " +
             "engineering energy solar eco earth bio farm garden pet vet dental clinic hospital doctor fitness sport " +
             "sports football cricket soccer golf tennis poker bet casino lotto bharat " +
             "ac ad ae af ag ai al am ao aq ar as at au aw ax az ba bb bd be bf bg bh bi bj bm bn bo br bs bt bw " +
             "by bz ca cc cd cf cg ch ci ck cl cm cn co cr cu cv cw cx cy cz de dj dk dm do dz ec ee eg er es et " +
             "eu fi fj fk fm fo fr ga gb gd ge gf gg gh gi gl gm gn gp gq gr gs gt gu gw gy hk hm hn hr ht hu id " +
             "ie il im in io iq ir is it je jm jo jp ke kg kh ki km kn kp kr kw ky kz la lb lc li lk lr ls lt lu " +
             "lv ly ma mc md me mg mh mk ml mm mn mo mp mq mr ms mt mu mv mw mx my mz na nc ne nf ng ni nl no np " +
             "nr nu nz om pa pe pf pg ph pk pl pm pn pr ps pt pw py qa re ro rs ru rw sa sb sc sd se sg sh si sk " +
             "sl sm sn so sr ss st sv sx sy sz tc td tf tg th tj tk tl tm tn to tr tt tv tw tz ua ug uk us uy uz " +
             "va vc ve vg vi vn vu wf ws ye yt za zm zw " +
             "local lan home internal intranet corp test example invalid localdomain onion arpa"
    ).split(" ")));
    /**
     * Group 1 is the host, with no '/', '?', '#', ':', '@' or whitespace, so "user@host" never
     * matches. Group 3 is a port of one to five digits. Group 4 is whatever follows from the first
     * '/', '?' or '#'.
     */
    private static final Pattern HOST = Pattern.compile("^([^/?#:@\\s]+)(:(\\d{1,5}))?([/?#].*)?$");
    static final String[] PAY_SCHEMES = {"upi", "phonepe", "paytmmp", "paytm", "tez", "gpay", "bhim", "credpay", "whatsapp", "tel", "mailto"};
    static final String[] PAY_PACKAGES = {
        "com.phonepe.app", "net.one97.paytm", "com.google.android.apps.nbu.paisa.user",
        "in.org.npci.upiapp", "com.dreamplug.androidapp", "in.amazon.mShop.android.shopping", "com.whatsapp"
    };

    private Core450Logic() {}

    static boolean looksUrl(String raw) {
        if (raw == null) return false;
        String s = raw.trim();
        if (s.isEmpty()) return false;
        // Text with whitespace inside it is treated as a search phrase, not an address.
        for (int i = 0; i < s.length(); i++) if (Character.isWhitespace(s.charAt(i))) return false;
        // An explicit http, https, file or ftp scheme is accepted without checking the host.
        if (s.matches("(?i)^(https?|file|ftp)://.*")) return true;
        Matcher m = HOST.matcher(s);
        if (!m.matches()) return false;
        String host = m.group(1).toLowerCase(Locale.ROOT);
        boolean hasPort = m.group(2) != null;
        boolean hasPathOrQuery = m.group(4) != null;
        if (hasPort) {
            try {
                int p = Integer.parseInt(m.group(3));
                // Five digits can reach 99999, so "host:70000" is rejected here.
                if (p < 1 || p > 65535) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (host.equals("localhost")) return true;
        // A host made only of digits and dots must be a full IPv4 address, so "1.2.3" fails
        // instead of reaching the label rule.
        if (host.matches("[0-9.]+")) return ipv4(host);
        // Needs at least two dot-separated labels of ASCII letters, digits and hyphens; the host
        // is already lowercased.
        if (!host.matches("[a-z0-9-]+(\\.[a-z0-9-]+)+")) return false;
        String tld = host.substring(host.lastIndexOf('.') + 1);
        // For example "shop.zz" fails, "shop.zz/a" and "shop.zz:8080" pass, and any "xn--" suffix
        // passes.
        return TLD.contains(tld) || tld.startsWith("xn--") || hasPort || hasPathOrQuery;
    }

    static boolean ipv4(String h) {
        // A limit of -1 keeps trailing empty pieces, so "1.2.3.4." splits into five parts and
        // fails.
        String[] a = h.split("\\.", -1);
        if (a.length != 4) return false;
        for (String p : a) {
            // Leading zeros are allowed; "010" is read as decimal 10.
            if (p.isEmpty() || p.length() > 3) return false;
            try {
                if (Integer.parseInt(p) > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    static String displayUrl(String url) {
        if (url == null) return "";
        try {
            int scheme = url.indexOf("://");
            // Text without "://" is returned unchanged.
            if (scheme < 0) return url;
            int host = scheme + 3;
            int e = host;
            while (e < url.length() && "/?#".indexOf(url.charAt(e)) < 0) e++;
            String auth = url.substring(host, e);
            String rest = url.substring(e);
            // The last '@' ends the user part, which is copied verbatim, '@' included.
            int at = auth.lastIndexOf('@');
            String user = at >= 0 ? auth.substring(0, at + 1) : "";
            String hostPort = at >= 0 ? auth.substring(at + 1) : auth;
            int port = hostPort.lastIndexOf(':');
            String h = hostPort, suffix = "";
            // The port is split off only when a colon follows the first character and no ']' is
            // present, so a bracketed IPv6 host is kept whole.
            if (port > 0 && hostPort.indexOf(']') < 0) {
                h = hostPort.substring(0, port);
                suffix = hostPort.substring(port);
            }
            return url.substring(0, host) + user + unicodeHost(h) + suffix + decodePath(rest);
        } catch (Throwable ignored) {
            return url;
        }
    }

    static String unicodeHost(String host) {
        // Hosts without "xn--" anywhere are returned as the same instance.
        if (host == null || !host.toLowerCase(Locale.ROOT).contains("xn--")) return host;
        // A limit of -1 keeps empty labels, so every dot is reproduced in the output.
        String[] labels = host.split("\\.", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) out.append('.');
            String label = labels[i];
            if (label.toLowerCase(Locale.ROOT).startsWith("xn--")) {
                try {
                    String u = IDN.toUnicode(label, IDN.ALLOW_UNASSIGNED);
                    // A label that fails safeLabel stays in its ASCII "xn--" form.
                    if (safeLabel(u)) label = u;
                } catch (Throwable ignored) {
                }
            }
            out.append(label);
        }
        return out.toString();
    }

    /**
     * Gives true only when the label has no ASCII letters and all of its non-ASCII characters,
     * apart from inherited combining marks, share one script other than Common, Inherited, Latin,
     * Cyrillic, Greek, Armenian or Cherokee. ASCII digits and hyphens may appear anywhere.
     */
    static boolean safeLabel(String s) {
        if (s == null || s.isEmpty() || s.toLowerCase(Locale.ROOT).startsWith("xn--")) return false;
        Character.UnicodeScript script = null;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp < 0x80) {
                if (Character.isLetter(cp)) return false;
                continue;
            }
            int type = Character.getType(cp);
            if (type == Character.CONTROL || type == Character.FORMAT || type == Character.PRIVATE_USE
                    || type == Character.UNASSIGNED || type == Character.SPACE_SEPARATOR) return false;
            Character.UnicodeScript sc = Character.UnicodeScript.of(cp);
            // Combining marks of the Inherited script are skipped without fixing the label's
            // script.
            if (sc == Character.UnicodeScript.INHERITED && (type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK)) continue;
            if (sc == Character.UnicodeScript.COMMON || sc == Character.UnicodeScript.INHERITED
                    || sc == Character.UnicodeScript.LATIN || sc == Character.UnicodeScript.CYRILLIC
                    || sc == Character.UnicodeScript.GREEK || sc == Character.UnicodeScript.ARMENIAN
                    || sc == Character.UnicodeScript.CHEROKEE) return false;
            if (script == null) script = sc;
            else if (script != sc) return false;
        }
        // A label with no counted non-ASCII character leaves script null and fails.
        return script != null;
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return 10 + c - 'a';
        if (c >= 'A' && c <= 'F') return 10 + c - 'A';
        // -1 marks a character that is not a hex digit; callers test for it before using the
        // value.
        return -1;
    }

    static String decodePath(String rest) {
        // Text without '%' is returned as the same instance.
        if (rest == null || rest.indexOf('%') < 0) return rest;
        StringBuilder out = new StringBuilder();
        int i = 0, n = rest.length();
        while (i < n) {
            char c = rest.charAt(i);
            // A '%' not followed by two hex digits is copied literally.
            if (c != '%' || i + 2 >= n || hex(rest.charAt(i + 1)) < 0 || hex(rest.charAt(i + 2)) < 0) {
                out.append(c);
                i++;
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int j = i;
            // Consecutive %XX triples are gathered into one byte run, so a UTF-8 sequence spread
            // over several escapes decodes as one character.
            while (j + 2 < n && rest.charAt(j) == '%' && hex(rest.charAt(j + 1)) >= 0 && hex(rest.charAt(j + 2)) >= 0) {
                bytes.write(hex(rest.charAt(j + 1)) * 16 + hex(rest.charAt(j + 2)));
                j += 3;
            }
            // The raw escape text goes along so that bytes left undecoded can be copied back
            // exactly.
            out.append(decodeRun(bytes.toByteArray(), rest.substring(i, j)));
            i = j;
        }
        return out.toString();
    }

    /**
     * Byte i of the run came from characters i*3 to i*3+2 of raw, which lets rejected bytes be
     * restored by offset.
     */
    private static String decodeRun(byte[] bytes, String raw) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; ) {
            int b = bytes[i] & 255;
            // Maps the lead byte to a UTF-8 length; 0x80–0xC1 and 0xF5 and above give 0, which is
            // invalid, and 0xC0/0xC1 are excluded to rule out overlong two-byte forms.
            int len = b < 0x80 ? 1 : b >= 0xc2 && b <= 0xdf ? 2 : b >= 0xe0 && b <= 0xef ? 3 :
                    b >= 0xf0 && b <= 0xf4 ? 4 : 0;
            int cp = -1;
            // A sequence cut short by the end of the run keeps cp at -1.
            if (len >= 2 && i + len <= bytes.length) {
                cp = len == 2 ? b & 0x1f : len == 3 ? b & 0x0f : b & 0x07;
                for (int j = 1; j < len; j++) {
                    int cb = bytes[i + j] & 255;
                    if (cb < 0x80 || cb > 0xbf) {
                        cp = -1;
                        break;
                    }
                    cp = (cp << 6) | (cb & 0x3f);
                }
                // Rejects overlong three-byte forms and encoded surrogates; the next line rejects
                // overlong four-byte forms and values above U+10FFFF.
                if (cp >= 0 && len == 3 && (cp < 0x800 || (cp >= 0xd800 && cp <= 0xdfff))) cp = -1;
                if (cp >= 0 && len == 4 && (cp < 0x10000 || cp > 0x10ffff)) cp = -1;
            }
            // ASCII is never decoded, so "%2F" and "%20" stay escaped. For "%C3%A9", cp = (0x03 <<
            // 6) | 0x29 = 0xE9, which is appended as é.
            if (cp >= 0x80 && shownChar(cp)) {
                out.appendCodePoint(cp);
                i += len;
            } else {
                // An invalid sequence restores one escape and moves on; a valid but hidden
                // character restores all its escapes, e.g. a three-byte run at i=0 copies
                // raw[0..9).
                if (cp < 0) len = 1;
                int from = i * 3;
                i += len;
                out.append(raw, from, i * 3);
            }
        }
        return out.toString();
    }

    private static boolean shownChar(int cp) {
        int t = Character.getType(cp);
        // Hides the replacement character and any control, format, private-use, separator,
        // unassigned or surrogate code point.
        if (cp == 0xfffd || t == Character.CONTROL || t == Character.FORMAT || t == Character.PRIVATE_USE
                || t == Character.LINE_SEPARATOR || t == Character.PARAGRAPH_SEPARATOR
                || t == Character.UNASSIGNED || t == Character.SURROGATE
                || t == Character.SPACE_SEPARATOR) return false;
        return true;
    }

    static String pdfName(String title) {
        if (title == null) return "";
        // Removes characters that are illegal in file names, together with control and format
        // characters, and collapses whitespace runs to single spaces.
        String s = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}\\p{Cf}]", "")
                .replaceAll("\\s+", " ").trim();
        while (s.startsWith(".")) s = s.substring(1).trim();
        return s.length() > 120 ? s.substring(0, 120).trim() : s;
    }

    static boolean mayOpenApp(boolean gestureLaunch, boolean touch, long gestureAt, long start, String url) {
        // A gestureAt of 0 means no gesture. A touch gesture allows any URL while start -
        // gestureAt is at most 5000.
        if (gestureLaunch && touch && gestureAt > 0L && start - gestureAt <= 5000L) return true;
        // Other gestures allow only payment links, up to 60000 after the gesture. For example,
        // gestureAt 1000 and start 40000 pass only when paymentApp(url) holds.
        return gestureLaunch && gestureAt > 0L && start - gestureAt <= 60000L && start >= gestureAt && paymentApp(url);
    }

    static boolean paymentApp(String url) {
        if (url == null) return false;
        String value = url.trim().toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        // A missing colon or one at index 0 means there is no scheme.
        if (colon <= 0) return false;
        String scheme = value.substring(0, colon);
        for (String candidate : PAY_SCHEMES) if (candidate.equals(scheme)) return true;
        if (!scheme.equals("intent")) return false;
        // Intent URIs count when they target the upi scheme, begin with a "pay" host or
        // "intent:upi", or name one of PAY_PACKAGES between ";package=" and ';'.
        if (value.contains(";scheme=upi;") || value.startsWith("intent://pay") || value.startsWith("intent:upi")) return true;
        for (String pkg : PAY_PACKAGES) if (value.contains(";package=" + pkg + ";")) return true;
        return false;
    }

    static String dialUrl(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
            int c = s.indexOf(':');
            String scheme = s.substring(0, c).toLowerCase(Locale.ROOT);
            if (scheme.equals("app") || s.startsWith("//", c + 1)) return scheme + s.substring(c);
        }
        return "https://" + s;
    }

    static String jsString(String encoded) {
        if (encoded == null) return "";
        try {
            // Parses one JSON value; only a JSON string is returned, so "\"abc\"" gives abc while
            // null, numbers, objects and parse errors give "".
            Object value = new JSONTokener(encoded).nextValue();
            return value instanceof String ? (String) value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean sameAddress(String a, String b) {
        if (a == null || b == null) return false;
        String x = a.trim(), y = b.trim();
        // Exactly one trailing slash is dropped from each side, so "a.com/" equals "a.com" but
        // "a.com//" does not.
        if (x.endsWith("/")) x = x.substring(0, x.length() - 1);
        if (y.endsWith("/")) y = y.substring(0, y.length() - 1);
        return x.equals(y);
    }

    /**
     * Collects the url of each object in before, then returns the urls of objects in now that
     * before lacks. Entries that are not objects are skipped, and a missing url reads as "".
     */
    static Set<String> removedUrls(JSONArray now, JSONArray before) {
        Set<String> nowUrls = new HashSet<>(), removed = new HashSet<>();
        if (before != null) for (int i = 0; i < before.length(); i++) {
            JSONObject object = before.optJSONObject(i);
            if (object != null) nowUrls.add(object.optString("url"));
        }
        if (now != null) for (int i = 0; i < now.length(); i++) {
            JSONObject object = now.optJSONObject(i);
            if (object != null && !nowUrls.contains(object.optString("url"))) removed.add(object.optString("url"));
        }
        return removed;
    }

    static JSONArray closedAfterClear(JSONArray before, Set<String> afterUrls, boolean incognito) {
        JSONArray out = new JSONArray();
        // Incognito or a null before yields an empty array; otherwise afterUrls must be non-null.
        if (incognito || before == null) return out;
        for (int i = 0; i < before.length(); i++) {
            JSONObject object = before.optJSONObject(i);
            if (object != null && !afterUrls.contains(object.optString("url"))) out.put(object);
        }
        return out;
    }

    static JSONArray without(JSONArray old, int removed) {
        JSONArray out = new JSONArray();
        if (old == null) return out;
        // An index out of range copies every entry.
        for (int i = 0; i < old.length(); i++) if (i != removed) out.put(old.opt(i));
        return out;
    }

    static boolean dropHeld(String name, String stopped, String preservedKey) {
        // Only "normal-session-held-*.json" names can be dropped.
        if (name == null || !name.startsWith("normal-session-held-") || !name.endsWith(".json")) return false;
        // The stopped file and, when preservedKey is non-empty,
        // "normal-session-held-<preservedKey>.json" are kept.
        return !name.equals(stopped) && !(preservedKey != null && !preservedKey.isEmpty()
                && name.equals("normal-session-held-" + preservedKey + ".json"));
    }
}
