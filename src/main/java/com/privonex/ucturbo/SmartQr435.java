/*
 * Classifies a scanned QR payload and pulls its fields into a Result that holds a kind code, a
 * validity flag, ordered fields, contact lists and warning messages. parse lowercases a copy of
 * the trimmed text only to match the scheme prefix, then hands the original text (usually with the
 * prefix cut off) to one per-format method. The format methods share a few helpers: pct for URL
 * percent-decoding, fieldList/fields for semicolon-separated KEY:value payloads, and
 * unfold/qpDecode/unesc for vCard text. Any RuntimeException during parsing is swallowed and
 * yields a plain TEXT result. clean and prettyPhone are standalone display helpers.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only utility; the private constructor below prevents instances.
 */
final class SmartQr435 {
    /**
     * Kind codes stored in Result.kind; TEXT is also the fallback whenever a payload is not
     * recognised or fails to parse.
     */
    static final int TEXT = 0;
    static final int UPI = 1;
    static final int WIFI = 2;
    static final int TEL = 3;
    static final int SMS = 4;
    static final int MAIL = 5;
    static final int CONTACT = 6;
    static final int GEO = 7;
    static final int WHATSAPP = 8;

    /**
     * UPI query keys copied into Result.f, in this order, when present and non-empty; other keys
     * are read for checks or ignored.
     */
    static final String[] UPI_SHOW = {"pn", "pa", "am", "cu", "tn", "mc", "tr"};

    private SmartQr435() {}

    /**
     * A null or blank input returns a TEXT result with empty raw. Prefixes are matched against the
     * lowercased copy v, but the substring passed on is cut from raw, so values keep their case;
     * "TEL:+1 555" and "tel:+1 555" both reach tel as "+1 555".
     */
    static Result parse(String raw0) {
        String raw = raw0 == null ? "" : raw0.trim();
        Result r = new Result(raw);
        if (raw.isEmpty()) return r;
        String v = raw.toLowerCase(Locale.ROOT);
        try {
            if (v.startsWith("upi://pay")) return upi(r, raw);
            if (v.startsWith("wifi:")) return wifi(r, raw);
            if (v.startsWith("tel:")) return tel(r, raw.substring(4));
            if (v.startsWith("smsto:")) return smsto(r, raw.substring(6));
            if (v.startsWith("sms:")) return sms(r, raw.substring(4));
            if (v.startsWith("mailto:")) return mailto(r, raw.substring(7));
            if (v.startsWith("matmsg:")) return matmsg(r, raw.substring(7));
            if (v.startsWith("mecard:")) return mecard(r, raw.substring(7));
            if (v.startsWith("begin:vcard")) return vcard(r, raw);
            if (v.startsWith("geo:")) return geo(r, raw.substring(4));
            // Text with no known scheme still goes through whatsapp, which returns null for
            // anything that is not a WhatsApp link, leaving r as TEXT.
            Result wa = whatsapp(r, raw, v);
            if (wa != null) return wa;
            return r;
        } catch (RuntimeException e) {
            return new Result(raw);
        }
    }

    static Result upi(Result r, String raw) {
        r.kind = UPI;
        int qm = raw.indexOf('?');
        String base = (qm < 0 ? raw : raw.substring(0, qm)).toLowerCase(Locale.ROOT);
        if (!base.equals("upi://pay") && !base.equals("upi://pay/")) {
            r.kind = TEXT;
            return r;
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        List<String> dupes = new ArrayList<>();
        if (qm >= 0) {
            // Keys are trimmed and lowercased, and values are percent-decoded with '+' read as a
            // space. The first occurrence of a key wins, and later copies are only noted in dupes,
            // once per key. For "?pa=a@b&am=10&pa=c@d", pa stays "a@b" and dupes holds ["pa"].
            for (String pair : raw.substring(qm + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = (eq < 0 ? pair : pair.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
                String v = eq < 0 ? "" : pct(pair.substring(eq + 1), true);
                if (k.isEmpty()) {
                    continue;
                }
                if (params.containsKey(k)) {
                    if (!dupes.contains(k)) {
                        dupes.add(k);
                    }
                    continue;
                }
                params.put(k, v.trim());
            }
        }
        String pa = params.containsKey("pa") ? params.get("pa") : "";
        // Uses the first '@' only: "shop@bank" passes, "@bank" and "shop@" fail, as does any value
        // containing a space.
        if (pa.isEmpty() || pa.indexOf('@') <= 0 || pa.indexOf('@') == pa.length() - 1 || pa.contains(" ")) {
            r.valid = false;
            r.warnings.add("This UPI code has no valid UPI ID (pa).");
        }
        String am = params.containsKey("am") ? params.get("am") : "";
        if (!am.isEmpty() && !amountOk(am)) {
            r.warnings.add("The amount in this code looks unusual (" + am + "). Check it in your UPI app.");
        }
        String cu = params.containsKey("cu") ? params.get("cu") : "";
        if (!cu.isEmpty() && !cu.equalsIgnoreCase("INR")) {
            r.warnings.add("Currency is " + cu + ", not INR.");
        }
        if (!dupes.isEmpty()) {
            r.warnings.add("This code repeats " + join(dupes) +
                ". It may show a different value in your UPI app. Pay only if you trust it.");
        }
        // Iterating UPI_SHOW rather than params makes the field order fixed no matter how the keys
        // were ordered in the code.
        for (String key : UPI_SHOW) {
            if (params.containsKey(key) && !params.get(key).isEmpty()) {
                r.f.put(key, params.get(key));
            }
        }
        return r;
    }

    /**
     * Accepts 1–9 integer digits with up to two decimals and requires a value above zero: "250.50"
     * passes, "0.00", "1.234" and "-5" fail. The regex already rules out bad formats, so the catch
     * is only a fallback.
     */
    static boolean amountOk(String s) {
        if (!s.matches("\\d{1,9}(\\.\\d{1,2})?")) return false;
        try {
            return Double.parseDouble(s) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads the WIFI: body as KEY:value; pairs via fields, so upper-case keys S, P, T, H and E are
     * looked up and the first copy of each wins. Security is chosen as EAP if an E field exists or
     * T mentions EAP/ENTERPRISE, then OPEN, WEP, SAE or WPA from T.
     */
    static Result wifi(Result r, String raw) {
        r.kind = WIFI;
        Map<String, String> f = fields(raw.substring(5));
        String ssid = unquote(get(f, "S"));
        String pass = unquote(get(f, "P"));
        String t = get(f, "T").trim().toUpperCase(Locale.ROOT);
        String h = get(f, "H").trim().toLowerCase(Locale.ROOT);
        String sec;
        if (!get(f, "E").isEmpty() || t.contains("EAP") || t.contains("ENTERPRISE")) sec = "EAP";
        else if (t.equals("NOPASS") || t.equals("NONE") || t.equals("OPEN")) sec = "OPEN";
        else if (t.isEmpty()) sec = pass.isEmpty() ? "OPEN" : "WPA";
        else if (t.equals("WEP")) sec = "WEP";
        else if (t.equals("SAE") || t.equals("WPA3")) sec = "SAE";
        else sec = "WPA";
        // An explicit nopass/none/open type that still carries a password is reported as WPA, so
        // the password is never shown under an open network.
        if (sec.equals("OPEN") && !pass.isEmpty()) sec = "WPA";
        r.f.put("ssid", ssid);
        r.f.put("security", sec);
        if (!pass.isEmpty()) r.f.put("password", pass);
        if (h.equals("true") || h.equals("1")) r.f.put("hidden", "true");
        if (ssid.isEmpty()) {
            r.valid = false;
            r.warnings.add("This Wi-Fi code has no network name.");
        }
        // WPA and SAE passphrases are expected to be 8–63 characters; a 64-character hex string is
        // accepted as a raw key, so only other lengths warn.
        if ((sec.equals("WPA") || sec.equals("SAE")) && !pass.isEmpty()
            && (pass.length() < 8 || pass.length() > 63) && !isHex64(pass))
            r.warnings.add("The password length is unusual for this network type.");
        return r;
    }

    /**
     * True only for exactly 64 hex digits in either case.
     */
    static boolean isHex64(String s) {
        return s.length() == 64 && s.matches("[0-9a-fA-F]+");
    }

    /**
     * Percent-decodes without turning '+' into a space so an international "+" prefix survives;
     * anything from the first ';' on (URI parameters) is cut off before validation.
     */
    static Result tel(Result r, String raw) {
        r.kind = TEL;
        String n = pct(raw, false).trim();
        int e = n.indexOf(';');
        if (e >= 0) n = n.substring(0, e);
        r.f.put("number", n);
        if (!phoneOk(n)) {
            r.valid = false;
            r.warnings.add("This phone number looks invalid.");
        }
        return r;
    }

    /**
     * Requires 3–40 characters from digits, + * # ( ) , . space and hyphen, and at least three
     * digits: "+1" fails on length, "+-()" fails on digit count, "+91 12345 67890" passes.
     */
    static boolean phoneOk(String n) {
        if (n == null || !n.matches("[0-9+*#(),. \\-]{3,40}")) return false;
        int digits = 0;
        for (char c : n.toCharArray()) if (c >= '0' && c <= '9') digits++;
        return digits >= 3;
    }

    /**
     * SMSTO:number:body form. The number is everything before the first colon and the body is the
     * rest, taken verbatim with no decoding, so colons inside the body are kept.
     */
    static Result smsto(Result r, String raw) {
        r.kind = SMS;
        int c = raw.indexOf(':');
        String n = (c < 0 ? raw : raw.substring(0, c)).trim();
        String body = c < 0 ? "" : raw.substring(c + 1);
        r.f.put("number", n);
        if (!body.isEmpty()) r.f.put("body", body);
        if (!phoneOk(n)) {
            r.valid = false;
            r.warnings.add("This phone number looks invalid.");
        }
        return r;
    }

    /**
     * sms:number?body=... form. Only the first body parameter (case-insensitive name) is used,
     * decoded with '+' as space; the number is decoded without that so a leading '+' is kept.
     */
    static Result sms(Result r, String raw) {
        r.kind = SMS;
        int q = raw.indexOf('?');
        String n = pct(q < 0 ? raw : raw.substring(0, q), false).trim();
        String body = "";
        if (q >= 0) {
            for (String pair : raw.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase("body")) {
                    body = pct(pair.substring(eq + 1), true);
                    break;
                }
            }
        }
        r.f.put("number", n);
        if (!body.isEmpty()) r.f.put("body", body);
        if (!phoneOk(n)) {
            r.valid = false;
            r.warnings.add("This phone number looks invalid.");
        }
        return r;
    }

    /**
     * The address comes from the path and is percent-decoded with '+' kept, since '+' is valid in
     * mail addresses. From the query, the first subject and body win, and a to= parameter is used
     * only when the path gave no address.
     */
    static Result mailto(Result r, String raw) {
        r.kind = MAIL;
        int q = raw.indexOf('?');
        String to = pct(q < 0 ? raw : raw.substring(0, q), false).trim();
        String sub = "";
        String body = "";
        if (q >= 0) {
            for (String pair : raw.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String k = pair.substring(0, eq).toLowerCase(Locale.ROOT);
                String v = pct(pair.substring(eq + 1), false);
                if (k.equals("subject") && sub.isEmpty()) sub = v;
                else if (k.equals("body") && body.isEmpty()) body = v;
                else if (k.equals("to") && to.isEmpty()) to = v.trim();
            }
        }
        return mail(r, to, sub, body);
    }

    /**
     * MATMSG:TO:...;SUB:...;BODY:...;; form, parsed with the same KEY:value; splitter as Wi-Fi
     * codes.
     */
    static Result matmsg(Result r, String raw) {
        r.kind = MAIL;
        Map<String, String> f = fields(raw);
        String to = get(f, "TO").trim();
        String sub = get(f, "SUB");
        String body = get(f, "BODY");
        return mail(r, to, sub, body);
    }

    static Result mail(Result r, String to, String sub, String body) {
        r.f.put("to", to);
        if (!sub.isEmpty()) r.f.put("subject", sub);
        if (!body.isEmpty()) r.f.put("body", body);
        if (!to.isEmpty()) {
            for (String x : to.split(",")) {
                if (!x.trim().isEmpty()) r.emails.add(x.trim());
            }
        }
        if (r.emails.isEmpty() || !emailOk(r.emails.get(0))) {
            r.valid = false;
            r.warnings.add("This email address looks invalid.");
        }
        return r;
    }

    static boolean emailOk(String e) {
        return e != null && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /**
     * Handles "lat,lng[;params][?q=query]". For "12.97,77.59;u=35?q=Cafe", the ";u=35" part is
     * dropped before splitting, and q is decoded to "Cafe".
     */
    static Result geo(Result r, String raw) {
        r.kind = GEO;
        int q = raw.indexOf('?');
        String body = q < 0 ? raw : raw.substring(0, q);
        String query = "";
        if (q >= 0) {
            for (String pair : raw.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase("q")) {
                    query = pct(pair.substring(eq + 1), true);
                    break;
                }
            }
        }
        int sc = body.indexOf(';');
        String coord = sc >= 0 ? body.substring(0, sc) : body;
        String[] parts = coord.split(",");
        // Any parse failure or out-of-range coordinate is routed through the same catch. A failure
        // marks the code invalid only when there is no query to fall back on.
        try {
            double lat = Double.parseDouble(parts[0].trim());
            // a missing longitude fails to parse and lands in the catch below
            double lng = Double.parseDouble(parts.length > 1 ? parts[1].trim() : "x");
            if (lat < -90 || lat > 90 || lng < -180 || lng > 180 || Double.isNaN(lat) || Double.isNaN(lng)) {
                throw new NumberFormatException();
            }
            // The trimmed input strings are stored rather than the parsed doubles, so the text
            // stays exactly as encoded.
            r.f.put("lat", parts[0].trim());
            r.f.put("lng", parts[1].trim());
            // 0,0 together with a query is treated as a placeholder position, and only the query
            // is kept.
            if (lat == 0 && lng == 0 && !query.isEmpty()) {
                r.f.remove("lat");
                r.f.remove("lng");
            }
        } catch (RuntimeException e) {
            if (query.isEmpty()) {
                r.valid = false;
                r.warnings.add("This location code has no valid coordinates.");
            }
        }
        if (!query.isEmpty()) r.f.put("query", query);
        return r;
    }

    static Result whatsapp(Result r, String raw, String lower) {
        String query;
        boolean appForm = false;
        if (lower.startsWith("whatsapp://send")) {
            appForm = true;
            String rest = raw.substring("whatsapp://send".length());
            int q = rest.indexOf('?');
            query = q < 0 ? "" : rest.substring(q + 1);
        } else {
            String rest = null;
            if (lower.startsWith("https://")) rest = raw.substring(8);
            else if (lower.startsWith("http://")) rest = raw.substring(7);
            else if (lower.startsWith("wa.me/")) rest = raw;
            if (rest == null) return null;
            int sl = rest.indexOf('/');
            int qm = rest.indexOf('?');
            // The host ends at whichever of the first '/' or '?' comes first. For
            // "wa.me/911234567890?text=hi", sl=5 and qm=18, so end=5 and host is "wa.me".
            int end = sl < 0 ? (qm < 0 ? rest.length() : qm) : (qm >= 0 && qm < sl ? qm : sl);
            String host = rest.substring(0, end).toLowerCase(Locale.ROOT);
            // A host containing user-info ('@') or a port (':') is not trusted to be the host it
            // appears to be, so such links stay TEXT.
            if (host.indexOf('@') >= 0 || host.indexOf(':') >= 0) return null;
            if (host.equals("wa.me") || host.equals("www.wa.me")) {
                String pathAll = rest.substring(end);
                if (pathAll.startsWith("/")) pathAll = pathAll.substring(1);
                int pq = pathAll.indexOf('?');
                String path = pq < 0 ? pathAll : pathAll.substring(0, pq);
                query = pq < 0 ? "" : pathAll.substring(pq + 1);
                if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                r.kind = WHATSAPP;
                // On wa.me, message/... paths are short links, 6–15 digit paths (optional leading
                // '+') become the phone, an empty path is a plain chat link, and any other path is
                // rejected to TEXT.
                if (path.toLowerCase(Locale.ROOT).startsWith("message/")) {
                    r.f.put("link", "short");
                } else if (path.matches("\\+?\\d{6,15}")) {
                    r.f.put("phone", path.replace("+", ""));
                } else if (!path.isEmpty()) {
                    r.kind = TEXT;
                    return null;
                }
                String txt = qparam(query, "text");
                if (!txt.isEmpty()) r.f.put("text", txt);
                return r;
            }
            if (!host.equals("api.whatsapp.com") && !host.equals("web.whatsapp.com")) return null;
            String p = rest.substring(end);
            // The path must begin with "/send", case-insensitive; substring(5) drops exactly those
            // five characters before looking for the query.
            if (!p.toLowerCase(Locale.ROOT).startsWith("/send")) return null;
            String after = p.substring(5);
            int q = after.indexOf('?');
            query = q < 0 ? "" : after.substring(q + 1);
        }
        r.kind = WHATSAPP;
        // Spaces, '+', '-' and parentheses are stripped before checking for 6–15 digits, so "+91
        // (123) 456-7890" becomes "911234567890". An absent phone is allowed, but one present with
        // the wrong shape clears valid.
        String phone = qparam(query, "phone").replaceAll("[\\s+\\-()]", "");
        if (!phone.isEmpty()) {
            if (phone.matches("\\d{6,15}")) r.f.put("phone", phone);
            else {
                r.valid = false;
                r.warnings.add("The WhatsApp number in this code looks invalid.");
            }
        }
        String txt = qparam(query, "text");
        if (!txt.isEmpty()) r.f.put("text", txt);
        if (appForm) r.f.put("app", "true");
        return r;
    }

    /**
     * Returns the first parameter whose name matches case-insensitively, decoded with '+' as a
     * space, or "" when the query is empty or the parameter is missing or has no '='.
     */
    static String qparam(String query, String name) {
        if (query == null || query.isEmpty()) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name)) {
                return pct(pair.substring(eq + 1), true);
            }
        }
        return "";
    }

    /**
     * Uses fieldList rather than fields so repeated TEL, EMAIL and URL entries are all collected.
     * For the single-valued keys the first non-empty value wins, and unknown keys are ignored.
     */
    static Result mecard(Result r, String raw) {
        r.kind = CONTACT;
        List<String[]> list = fieldList(raw);
        for (String[] kv : list) {
            String key = kv[0].toUpperCase(Locale.ROOT);
            String val = kv[1].trim();
            if (val.isEmpty()) continue;
            switch (key) {
                case "N":
                    if (!r.f.containsKey("name")) {
                        int c = val.indexOf(',');
                        // "Doe,John" is reordered to "John Doe"; a name without a comma is kept as
                        // written.
                        r.f.put("name", c >= 0 ? (val.substring(c + 1).trim() + " " + val.substring(0, c).trim()).trim() : val);
                    }
                    break;
                case "TEL": case "TEL-AV": r.phones.add(val); break;
                case "EMAIL": r.emails.add(val); break;
                case "URL": r.urls.add(val); break;
                case "ADR":
                    if (!r.f.containsKey("address"))
                        r.f.put("address", val.replace(",", ", ").replaceAll(" +", " ").replaceAll("^[, ]+|[, ]+$", ""));
                    break;
                case "ORG":
                    if (!r.f.containsKey("org")) r.f.put("org", val);
                    break;
                case "NOTE":
                    if (!r.f.containsKey("note")) r.f.put("note", val);
                    break;
                case "NICKNAME":
                    if (!r.f.containsKey("nickname")) r.f.put("nickname", val);
                    break;
            }
        }
        return contactDone(r);
    }

    /**
     * Walks unfolded vCard lines and splits each at the first colon outside double quotes into a
     * head (name plus ;parameters) and a value. The head is checked for quoted-printable encoding
     * and a charset before the value is decoded and matched by property name.
     */
    static Result vcard(Result r, String raw) {
        r.kind = CONTACT;
        String fn = "";
        String nb = "";
        for (String line : unfold(raw)) {
            int c = colonIndex(line);
            if (c <= 0) continue;
            String head = line.substring(0, c);
            String val = line.substring(c + 1);
            String[] parts = head.split(";");
            String name = parts[0];
            // Drops a group prefix so "item1.TEL" is handled as TEL.
            int dot = name.lastIndexOf('.');
            if (dot >= 0) name = name.substring(dot + 1);
            name = name.toUpperCase(Locale.ROOT);
            boolean qp = false;
            String charset = "UTF-8";
            for (int i = 1; i < parts.length; i++) {
                String pu = parts[i].toUpperCase(Locale.ROOT);
                if (pu.equals("QUOTED-PRINTABLE") || pu.equals("ENCODING=QUOTED-PRINTABLE")) qp = true;
                if (pu.startsWith("CHARSET=")) charset = parts[i].substring(8);
            }
            if (qp) val = qpDecode(val, charset);
            switch (name) {
                case "FN":
                    if (fn.isEmpty()) fn = unesc(val).trim();
                    break;
                case "N": {
                    if (nb.isEmpty()) {
                        List<String> b = splitUnesc(val, ';');
                        // N components are family;given;additional, rearranged as "given
                        // additional family" with extra spaces collapsed: "Doe;John;Q;;" gives
                        // "John Q Doe".
                        nb = ((b.size() > 1 ? b.get(1) : "") + " " + (b.size() > 2 ? b.get(2) : "") + " " + (b.size() > 0 ? b.get(0) : "")).trim().replaceAll(" +", " ");
                    }
                    break;
                }
                case "TEL": {
                    String ph = unesc(val).trim();
                    // Strips a "tel:" URI prefix so such numbers look like plain TEL values.
                    if (ph.toLowerCase(Locale.ROOT).startsWith("tel:")) ph = ph.substring(4);
                    if (!ph.isEmpty()) r.phones.add(ph);
                    break;
                }
                case "EMAIL": {
                    String em = unesc(val).trim();
                    if (!em.isEmpty()) r.emails.add(em);
                    break;
                }
                case "URL": {
                    String u = unesc(val).trim();
                    if (!u.isEmpty()) r.urls.add(u);
                    break;
                }
                case "ADR":
                    if (!r.f.containsKey("address")) {
                        List<String> b = splitUnesc(val, ';');
                        String addr = joinNonEmpty(b, ", ");
                        if (!addr.isEmpty()) r.f.put("address", addr);
                    }
                    break;
                case "ORG":
                    if (!r.f.containsKey("org")) {
                        List<String> b = splitUnesc(val, ';');
                        String org = joinNonEmpty(b, ", ");
                        if (!org.isEmpty()) r.f.put("org", org);
                    }
                    break;
                case "TITLE":
                    if (!r.f.containsKey("title")) {
                        String ti = unesc(val).trim();
                        if (!ti.isEmpty()) r.f.put("title", ti);
                    }
                    break;
                case "NOTE":
                    if (!r.f.containsKey("note")) {
                        String no = unesc(val).trim();
                        if (!no.isEmpty()) r.f.put("note", no);
                    }
                    break;
            }
        }
        // FN is preferred over the assembled N name. The map is rebuilt so "name" becomes its
        // first entry, ahead of fields already inserted, since LinkedHashMap keeps insertion
        // order.
        String best = fn.isEmpty() ? nb : fn;
        if (!best.isEmpty()) {
            LinkedHashMap<String, String> f = new LinkedHashMap<>(r.f);
            r.f.clear();
            r.f.put("name", best);
            r.f.putAll(f);
        }
        return contactDone(r);
    }

    /**
     * A contact needs at least a name, a phone or an email to stay valid; URL, org or address
     * alone are not enough.
     */
    static Result contactDone(Result r) {
        if (r.f.get("name") == null && r.phones.isEmpty() && r.emails.isEmpty()) {
            r.valid = false;
            r.warnings.add("This contact code has no name, phone or email.");
        }
        return r;
    }

    /**
     * Splits on any line ending, keeping empty lines (limit -1). A line starting with a space or
     * tab is joined to the previous one minus that first character. After a line that mentions
     * QUOTED-PRINTABLE and ends with '=', the next line is appended with the '=' removed, as a
     * soft line break.
     */
    static List<String> unfold(String raw) {
        String[] lines = raw.split("\r\n|\n|\r", -1);
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            if (!out.isEmpty() && (l.startsWith(" ") || l.startsWith("\t")))
                out.set(out.size() - 1, out.get(out.size() - 1) + l.substring(1));
            else if (!out.isEmpty() && out.get(out.size() - 1).endsWith("=")
                && out.get(out.size() - 1).toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE"))
                out.set(out.size() - 1, out.get(out.size() - 1).substring(0, out.get(out.size() - 1).length() - 1) + l);
            else
                out.add(l);
        }
        return out;
    }

    /**
     * Returns the first colon not inside double quotes, or -1, so a quoted parameter value holding
     * a colon does not split the line early.
     */
    static int colonIndex(String line) {
        boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') q = !q;
            else if (c == ':' && !q) return i;
        }
        return -1;
    }

    /**
     * "=C3=A9" becomes bytes C3 A9 and is then decoded in the given charset. Any other character,
     * including an '=' not followed by two hex digits, is written as its UTF-8 bytes. An unknown
     * or malformed charset name throws inside forName, and the catch falls back to UTF-8.
     */
    static String qpDecode(String s, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        try {
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (RuntimeException e) {
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A backslash followed by n or N becomes a newline, and any other escaped character is kept
     * literally, so "\," gives ",". A trailing lone backslash is kept.
     */
    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                if (d == 'n' || d == 'N') b.append('\n');
                else b.append(d);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Splits only on unescaped separators and trims each piece, applying the same escapes as
     * unesc. The result always has at least one element, and empty pieces are kept: "a;;b" gives
     * ["a", "", "b"].
     */
    static List<String> splitUnesc(String s, char sep) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                if (d == 'n' || d == 'N') cur.append('\n');
                else cur.append(d);
            } else if (c == sep) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString().trim());
        return out;
    }

    /**
     * Parses "K:v;K:v;" where the key ends at the first unescaped colon and an unescaped ';' ends
     * the pair. A backslash makes the next character literal in the key or value. Pairs with an
     * empty key are dropped: "N:Doe\;X;TEL:1;;" gives [N, "Doe;X"] and [TEL, "1"].
     */
    static List<String[]> fieldList(String raw) {
        List<String[]> out = new ArrayList<>();
        StringBuilder k = new StringBuilder();
        StringBuilder v = new StringBuilder();
        boolean ink = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                (ink ? k : v).append(raw.charAt(++i));
            } else if (ink && c == ':') {
                ink = false;
            } else if (c == ';') {
                if (k.length() > 0) out.add(new String[]{k.toString().trim(), v.toString()});
                k.setLength(0);
                v.setLength(0);
                ink = true;
            } else {
                (ink ? k : v).append(c);
            }
        }
        // A trailing pair with no closing ';' is kept only if its colon was seen.
        if (k.length() > 0 && !ink) out.add(new String[]{k.toString().trim(), v.toString()});
        return out;
    }

    /**
     * Uppercases keys and keeps the first value for each, so later duplicates are ignored.
     */
    static Map<String, String> fields(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] kv : fieldList(raw)) {
            String k = kv[0].toUpperCase(Locale.ROOT);
            if (!m.containsKey(k)) m.put(k, kv[1]);
        }
        return m;
    }

    static String get(Map<String, String> m, String k) {
        String v = m.get(k);
        return v == null ? "" : v;
    }

    /**
     * Removes one pair of surrounding double quotes: "\"Home\"" becomes Home, while a lone quote
     * character is left as is.
     */
    static String unquote(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s == null ? "" : s;
    }

    /**
     * Value of one hex digit in either case, or -1, which the decoders use to leave malformed
     * escapes as literal text.
     */
    static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /**
     * Collects bytes and decodes them once as UTF-8, so multi-byte escapes like "%C3%A9" combine
     * into one character. "%zz" stays literal, and '+' becomes a space only when plus is true.
     * Literal surrogate pairs are encoded together so characters outside the basic plane survive
     * the round trip.
     */
    static String pct(String s, boolean plus) {
        if (s == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+' && plus) {
                out.write(' ');
            } else {
                int n = Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)) ? 2 : 1;
                byte[] b = s.substring(i, i + n).getBytes(StandardCharsets.UTF_8);
                i += n - 1;
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String join(List<String> l) {
        StringBuilder b = new StringBuilder();
        for (String s : l) {
            if (b.length() > 0) b.append(", ");
            b.append(s);
        }
        return b.toString();
    }

    static String joinNonEmpty(List<String> l, String sep) {
        StringBuilder b = new StringBuilder();
        for (String s : l) {
            if (s == null || s.trim().isEmpty()) continue;
            if (b.length() > 0) b.append(sep);
            b.append(s.trim());
        }
        return b.toString();
    }

    /**
     * "911234567890" (91 followed by ten digits) becomes "+91 12345 67890", any other all-digit
     * string just gets a '+', and anything else is returned unchanged.
     */
    static String prettyPhone(String n) {
        if (n == null) return "";
        if (n.matches("91\\d{10}")) return "+91 " + n.substring(2, 7) + " " + n.substring(7);
        if (n.matches("\\d+")) return "+" + n;
        return n;
    }

    /**
     * Keeps newlines, turns tabs into spaces and drops other control characters (including '\r').
     * It also removes Unicode bidirectional embedding, override and isolate marks and LRM/RLM, so
     * text cannot be visually reordered when displayed.
     */
    static String clean(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\t') b.append(c == '\n' ? '\n' : ' ');
            else if (Character.isISOControl(c)) continue;
            else if (c >= '\u202A' && c <= '\u202E') continue;
            else if (c >= '\u2066' && c <= '\u2069') continue;
            else if (c == '\u200E' || c == '\u200F') continue;
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * Mutable parse outcome filled in place by the format methods. kind starts as TEXT and valid
     * as true until a check fails, and f keeps insertion order.
     */
    static final class Result {
        final String raw;
        int kind = TEXT;
        boolean valid = true;
        final Map<String, String> f = new LinkedHashMap<>();
        final List<String> phones = new ArrayList<>();
        final List<String> emails = new ArrayList<>();
        final List<String> urls = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        Result(String raw) {
            this.raw = raw;
        }

        /**
         * Returns "" instead of null for a missing field.
         */
        String get(String k) {
            String s = f.get(k);
            return s == null ? "" : s;
        }
    }
}
