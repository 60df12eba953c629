/*
 * Checks a pasted WireGuard config and rewrites it, builds a library Config from the rewritten
 * text, and formats values for display. parse walks the text line by line and checks each value
 * with validKey, validCidr, validIp4/validIp6, validHost and endpoint. It copies only allowed keys
 * into Summary.clean and stops at the first problem, which it records in Summary.error. build
 * takes that clean text, parses it again with the WireGuard library and can limit the tunnel to
 * one package. redact, cleanName, bytes, ago and stale support display and status checks.
 */
package com.privonex.ucturbo;

import com.wireguard.config.Config;
import com.wireguard.config.Interface;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class Vpn439Conf {

    /**
     * Only static members exist, so a private constructor keeps the class from being created.
     */
    private Vpn439Conf() {
    }

    /**
     * parse rejects raw input longer than this before splitting it, so a huge paste never reaches
     * the line loop.
     */
    static final int MAX_CHARS = 65536;

    // Key được giữ lại trong [Interface] và [Peer].
    static final String[] IFACE_KEYS = {
            "address", "dns", "listenport", "mtu", "privatekey"};
    /**
     * in() compares exactly and parse lowercases keys first, so every entry here must stay
     * lowercase.
     */
    static final String[] PEER_KEYS = {
            "allowedips", "endpoint", "persistentkeepalive", "presharedkey", "publickey"};

    // --- Nhận diện kiểu file. -----------------------------------------------

    static boolean looksLikeConfig(String text) {
        if (text == null) return false;
        // Lowercasing lets any casing of the headers match; this is only a substring test, so text
        // that mentions all three tokens anywhere passes.
        String t = text.toLowerCase(Locale.ROOT);
        return t.contains("[interface]") && t.contains("privatekey") && t.contains("[peer]");
    }

    // --- Kiểm khóa & đường truyền. -------------------------------------------

    /** Khóa WireGuard: 32 byte mã Base64 → đúng 44 ký tự, tận cùng '='. */
    static boolean validKey(String key) {
        if (key == null || key.length() != 44 || key.charAt(43) != '=') return false;
        // Only the first 43 characters are checked, against the standard Base64 alphabet, so
        // URL-safe '-' and '_' are rejected.
        for (int i = 0; i < 43; i++) {
            char c = key.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '+' || c == '/';
            if (!ok) return false;
        }
        // 32 byte → ký tự Base64 kế cuối luôn thuộc {A,E,I,M,Q,U,Y,c,g,k,o,s,w,0,4,8}.
        return "AEIMQUYcgkosw048".indexOf(key.charAt(42)) >= 0;
    }

    static boolean validCidr(String raw) {
        String v = raw.trim();
        int slash = v.indexOf('/');
        String addr = slash < 0 ? v : v.substring(0, slash);
        int max = addr.contains(":") ? 128 : 32;
        if (slash >= 0) {
            int prefix;
            try {
                prefix = Integer.parseInt(v.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                return false;
            }
            if (prefix < 0 || prefix > max) return false;
        }
        return addr.contains(":") ? validIp6(addr) : validIp4(addr);
    }

    static boolean validIp4(String addr) {
        // The -1 limit keeps trailing empty segments, so "1.2.3." gives four segments with an
        // empty last one and is rejected.
        String[] seg = addr.split("\\.", -1);
        if (seg.length != 4) return false;
        for (String s : seg) {
            // The three-digit limit keeps parseInt in range; leading zeros such as "010" are
            // accepted.
            if (s.isEmpty() || s.length() > 3) return false;
            for (char c : s.toCharArray()) if (c < '0' || c > '9') return false;
            if (Integer.parseInt(s) > 255) return false;
        }
        return true;
    }

    static boolean validIp6(String addr) {
        // A shape check only: hex digits, dots for an embedded IPv4 tail, and 2 to 7 colons with
        // no ":::"; "::1" passes with two colons.
        if (addr.isEmpty() || addr.length() > 45) return false;
        int colons = 0;
        for (char c : addr.toCharArray()) {
            if (c == ':') colons++;
            else if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                    || (c >= 'A' && c <= 'F') || c == '.')) return false;
        }
        return colons >= 2 && colons <= 7 && addr.indexOf(":::") < 0;
    }

    static boolean validHost(String host) {
        if (host.isEmpty() || host.length() > 253) return false;
        // A dotted IPv4 is tried first; otherwise each label must be 1 to 63 letters, digits or
        // hyphens and must not start or end with a hyphen, so a trailing dot gives an empty label
        // and fails.
        if (validIp4(host)) return true;
        for (String label : host.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63
                    || label.startsWith("-") || label.endsWith("-")) return false;
            for (char c : label.toCharArray()) {
                if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '-')) return false;
            }
        }
        return true;
    }

    static boolean in(String key, String[] set) {
        // The match is case-sensitive, so callers pass keys that are already lowercased.
        for (String s : set) if (s.equals(key)) return true;
        return false;
    }

    // --- Duyệt file. --------------------------------------------------------

    static final class Summary {
        /**
         * Set to true only at the very end of parse, after every check passes; otherwise error
         * holds the message.
         */
        boolean ok;
        String error = "";
        /** Chỉ giữ các key trong whitelist. */
        String clean = "";
        /**
         * Holds the first valid Endpoint across all peers; later endpoints are checked but not
         * stored.
         */
        String endpointHost = "";
        int endpointPort;
        int peers;
        List<String> addresses = new ArrayList<>();
        List<String> dns = new ArrayList<>();
        boolean hasDns;
        boolean fullTunnel4;
        boolean fullTunnel6;
        /**
         * Counts the lines whose key is in DROPPED_KEYS; those lines never reach clean.
         */
        int dropped;
        List<String> notes = new ArrayList<>();
        String suggestedName = "";
    }

    static Summary parse(String raw) {
        Summary s = new Summary();
        if (raw == null || raw.trim().isEmpty()) {
            s.error = "The config is empty.";
            return s;
        }
        if (raw.length() > MAX_CHARS) {
            s.error = "This file is too big to be a WireGuard config.";
            return s;
        }
        // A byte-order mark is removed only at position 0, before splitting, so the first header
        // still matches "[Interface]".
        String text = raw.charAt(0) == '\uFEFF' ? raw.substring(1) : raw;
        // CRLF is replaced before lone CR, so a Windows line ending becomes one newline rather
        // than two and the line numbers in error messages stay right.
        text = text.replace("\r\n", "\n").replace('\r', '\n');

        StringBuilder out = new StringBuilder();
        String section = "";
        int interfaces = 0;
        boolean hasPrivateKey = false;
        boolean peerHasKey = false;
        boolean peerHasIp = false;
        // Collects every PublicKey across all peers; a repeated key fails at the line where it
        // repeats.
        LinkedHashSet<String> seenPeers = new LinkedHashSet<>();
        String[] lines = text.split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            // Bỏ chú thích sau '#'.
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            // n is zero-based, so the message prefix adds one to match the line numbers an editor
            // shows.
            String at = "Line " + (n + 1) + ": ";

            if (line.startsWith("[")) {
                // A new header first closes the open peer, so a peer that lacks PublicKey or
                // AllowedIPs is reported at the line of the next header.
                if (section.equals("peer") && !closePeer(s, at, peerHasKey, peerHasIp)) return s;
                if (line.equalsIgnoreCase("[Interface]")) {
                    // The counter increases before the comparison, so the second header makes it 2
                    // and fails.
                    if (++interfaces > 1) {
                        s.error = at + "there are two [Interface] sections.";
                        return s;
                    }
                    section = "interface";
                    // Headers are written in fixed casing, whatever casing the input used.
                    out.append("[Interface]\n");
                } else if (line.equalsIgnoreCase("[Peer]")) {
                    if (interfaces == 0) {
                        s.error = at + "[Peer] comes before [Interface].";
                        return s;
                    }
                    section = "peer";
                    s.peers++;
                    peerHasKey = false;
                    peerHasIp = false;
                    out.append("\n[Peer]\n");
                } else {
                    // The echoed header keeps only letters, brackets and spaces, so the message
                    // cannot carry other characters from the file.
                    s.error = at + "unknown section " + line.replaceAll("[^A-Za-z\\[\\] ]", "") + ".";
                    return s;
                }
                continue;
            }

            int eq = line.indexOf('=');
            // A line with no '=' or one starting with '=' is rejected, and so is any key line that
            // comes before the first header.
            if (eq <= 0 || section.isEmpty()) {
                s.error = at + "this is not a WireGuard config line.";
                return s;
            }
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            // The original spelling of the key is kept for output and messages, while key is the
            // lowercased form used for matching.
            String shown = line.substring(0, eq).trim();

            // Dropped keys are checked before the section whitelist, so they are counted and
            // skipped in either section.
            if (in(key, DROPPED_KEYS)) {
                s.dropped++;
                continue;
            }
            if (section.equals("interface")) {
                if (!in(key, IFACE_KEYS)) {
                    s.error = at + "\"" + safeName(shown) + "\" is not a WireGuard setting this app can use.";
                    return s;
                }
                if (key.equals("privatekey")) {
                    if (!validKey(value)) {
                        s.error = at + "PrivateKey is not a valid WireGuard key.";
                        return s;
                    }
                    hasPrivateKey = true;
                } else if (key.equals("address")) {
                    boolean any = false;
                    // Empty pieces are skipped, so "Address = ," sets no address and fails; stored
                    // entries are trimmed, but the output line keeps the value as written.
                    for (String a : value.split(",")) {
                        if (a.trim().isEmpty()) continue;
                        if (!validCidr(a)) {
                            s.error = at + "Address is not a valid IP address.";
                            return s;
                        }
                        s.addresses.add(a.trim());
                        any = true;
                    }
                    if (!any) {
                        s.error = at + "Address is not a valid IP address.";
                        return s;
                    }
                } else if (key.equals("dns")) {
                    for (String d : value.split(",")) {
                        String v = d.trim();
                        if (v.isEmpty()) continue;
                        if (!validIp4(v) && !validIp6(v) && !validHost(v)) {
                            s.error = at + "DNS is not valid.";
                            return s;
                        }
                        s.dns.add(v);
                    }
                    // Recomputed from the growing list, so several DNS lines add up.
                    s.hasDns = !s.dns.isEmpty();
                } else if (key.equals("listenport") || key.equals("mtu")) {
                    int p = num(value);
                    // num returns -1 for text that is not a number, which is below both lower
                    // limits; MTU must be 576 to 65535, so MTU = 500 fails, and ListenPort must be
                    // 0 to 65535.
                    if (p < (key.equals("mtu") ? 576 : 0) || p > 65535) {
                        s.error = at + safeName(shown) + " is not a valid number.";
                        return s;
                    }
                }
                // Output uses the form "Key = value" with the original key spelling and the
                // trimmed value.
                out.append(shown).append(" = ").append(value).append('\n');
            } else {
                if (!in(key, PEER_KEYS)) {
                    s.error = at + "\"" + safeName(shown) + "\" is not a WireGuard setting this app can use.";
                    return s;
                }
                if (key.equals("publickey")) {
                    if (!validKey(value)) {
                        s.error = at + "PublicKey is not a valid WireGuard key.";
                        return s;
                    }
                    // add returns false when the key is already in the set, which marks a
                    // duplicate peer.
                    if (!seenPeers.add(value)) {
                        s.error = at + "the same peer is listed twice.";
                        return s;
                    }
                    peerHasKey = true;
                } else if (key.equals("presharedkey")) {
                    if (!validKey(value)) {
                        s.error = at + "PresharedKey is not a valid WireGuard key.";
                        return s;
                    }
                } else if (key.equals("allowedips")) {
                    for (String a : value.split(",")) {
                        String v = a.trim();
                        if (v.isEmpty()) continue;
                        if (!validCidr(v)) {
                            s.error = at + "AllowedIPs is not valid.";
                            return s;
                        }
                        if (v.equals("0.0.0.0/0")) s.fullTunnel4 = true;
                        if (v.equals("::/0")) s.fullTunnel6 = true;
                    }
                    // Set even when every entry was empty, so "AllowedIPs = ," still counts as
                    // present.
                    peerHasIp = true;
                } else if (key.equals("endpoint")) {
                    if (!endpoint(s, value)) {
                        s.error = at + "Endpoint must look like server.example.com:51820.";
                        return s;
                    }
                } else if (key.equals("persistentkeepalive") && !value.toLowerCase(Locale.ROOT).equals("off")) {
                    int p = num(value);
                    if (p < 0 || p > 65535) {
                        s.error = at + "PersistentKeepalive is not a valid number.";
                        return s;
                    }
                }
                out.append(shown).append(" = ").append(value).append('\n');
            }
        }
        // The last peer is closed at the end of the text with an empty prefix, because no line is
        // there to name.
        if (section.equals("peer") && !closePeer(s, "", peerHasKey, peerHasIp)) return s;
        if (interfaces == 0) {
            s.error = "This is not a WireGuard config: [Interface] is missing.";
            return s;
        }
        if (!hasPrivateKey) {
            s.error = "PrivateKey is missing in [Interface].";
            return s;
        }
        if (s.addresses.isEmpty()) {
            s.error = "Address is missing in [Interface].";
            return s;
        }
        if (s.peers == 0) {
            s.error = "There is no [Peer] (server) in this config.";
            return s;
        }
        // endpoint stores only the first host, so this check only needs at least one peer to have
        // had an Endpoint.
        if (s.endpointHost.isEmpty()) {
            s.error = "The server address (Endpoint) is missing.";
            return s;
        }

        // Notes are advice only; the result can still be ok.
        if (!s.hasDns) {
            s.notes.add("No DNS line: website names are looked up by your normal network's DNS.");
        }
        if (!s.fullTunnel4) {
            s.notes.add("This setup doesn't protect all apps.");
        }
        if (s.dropped > 0) {
            // One dropped line gives "1 setting was", and three give "3 settings were".
            s.notes.add(s.dropped + (s.dropped == 1 ? " setting was" : " settings were")
                    + " left out (PostUp/Table/app lists): Rabex Browser does not use them.");
        }
        s.clean = out.toString();
        s.suggestedName = nameFromHost(s.endpointHost);
        s.ok = true;
        return s;
    }

    /**
     * Writes the error and returns false; PublicKey is checked first, so a peer missing both
     * reports the key.
     */
    static boolean closePeer(Summary s, String at, boolean key, boolean ip) {
        if (!key) {
            s.error = at + "a [Peer] has no PublicKey.";
            return false;
        }
        if (!ip) {
            s.error = at + "a [Peer] has no AllowedIPs.";
            return false;
        }
        return true;
    }

    /** Key được đếm rồi bỏ ra khỏi cấu hình sạch. */
    static final String[] DROPPED_KEYS = {
            "postup", "postdown", "preup", "predown", "table", "saveconfig", "fwmark",
            "includedapplications", "excludedapplications"};

    /**
     * The -1 returned on failure lies outside every range that callers accept.
     */
    static int num(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * "[fd00::1]:51820" splits at "]:"; "vpn.example.com:51820" must hold exactly one colon and
     * gives that host and port 51820. The port must be 1 to 65535, and only the first valid
     * endpoint is saved into s.
     */
    static boolean endpoint(Summary s, String v) {
        String host;
        String port;
        if (v.startsWith("[")) {
            int end = v.indexOf("]:");
            // A bracketed host with no "]:" after it, such as "[fd00::1]", has no port and fails.
            if (end < 0) return false;
            host = v.substring(1, end);
            port = v.substring(end + 2);
            if (!validIp6(host)) return false;
        } else {
            // Không có ngoặc thì chỉ được đúng một ':' phân cách cổng (IPv6 trần bị từ chối).
            int colon = v.lastIndexOf(':');
            if (colon <= 0 || v.indexOf(':') != colon) return false;
            host = v.substring(0, colon);
            port = v.substring(colon + 1);
            if (!validHost(host)) return false;
        }
        int p = num(port);
        if (p < 1 || p > 65535) return false;
        if (s.endpointHost.isEmpty()) {
            s.endpointHost = host;
            s.endpointPort = p;
        }
        return true;
    }

    /** An toàn khi nhét vào thông báo lỗi (có thể vốn là nội dung rác). */
    static String safeName(String shown) {
        // Keeps letters, digits, underscore and hyphen, then caps the result at 24 characters.
        String v = shown.replaceAll("[^A-Za-z0-9_-]", "");
        return v.length() > 24 ? v.substring(0, 24) : v;
    }

    static String nameFromHost(String host) {
        if (host == null || host.isEmpty()) return "My server";
        // An IP address, whether IPv4 or anything holding ':', gives "Server " plus the address;
        // otherwise the first label is used, so "de-frankfurt.vpn.net" gives "de-frankfurt",
        // capped at 18 characters.
        if (validIp4(host) || host.contains(":")) return "Server " + host;
        String first = host.split("\\.")[0];
        if (first.length() > 18) first = first.substring(0, 18);
        // A leading dot makes the first label empty, which falls back to "My server".
        return first.isEmpty() ? "My server" : first;
    }

    /** Tên người dùng gõ: bỏ ký tự điều khiển, cắt bớt. */
    static String cleanName(String raw) {
        if (raw == null) return "";
        // Control characters become spaces and runs of whitespace collapse to one space; after the
        // cut to 32 characters, a second trim removes any space left at the end.
        String v = raw.replaceAll("[\\p{Cntrl}]", " ").trim().replaceAll("\\s+", " ");
        return v.length() > 32 ? v.substring(0, 32).trim() : v;
    }

    /** Ẩn giá trị PrivateKey và PresharedKey. */
    static String redact(String config) {
        if (config == null) return "";
        StringBuilder red = new StringBuilder();
        // Carriage returns are removed first; the key and '=' keep their original text, so
        // "PrivateKey = abc" becomes "PrivateKey = (hidden)".
        for (String raw : config.replace("\r", "").split("\n", -1)) {
            int eq = raw.indexOf('=');
            String low = eq > 0 ? raw.substring(0, eq).trim().toLowerCase(Locale.ROOT) : "";
            if (low.equals("privatekey") || low.equals("presharedkey")) {
                red.append(raw, 0, eq + 1).append(" (hidden)");
            } else {
                red.append(raw);
            }
            red.append('\n');
        }
        // The final trim removes the newline added after the last line.
        return red.toString().trim();
    }

    /**
     * Tạo Config bằng bộ phân tích của wg-android; nếu includeApp thì chỉ ownPackage
     * đi qua đường hầm.
     */
    static Config build(String clean, boolean includeApp, String ownPackage) throws Exception {
        // The text is expected to be Summary.clean from parse; if the library parser fails, its
        // exception goes to the caller.
        Config cfg = Config.parse(new BufferedReader(new StringReader(clean)));
        Interface src = cfg.getInterface();
        // Addresses, DNS servers, search domains, key pair and the optional port and MTU are
        // copied into a new builder, so that an included application can be added before the
        // interface is built.
        Interface.Builder ib = new Interface.Builder()
                .addAddresses(src.getAddresses())
                .addDnsServers(src.getDnsServers())
                .addDnsSearchDomains(src.getDnsSearchDomains())
                .setKeyPair(src.getKeyPair());
        if (src.getListenPort().isPresent()) ib.setListenPort(src.getListenPort().get());
        if (src.getMtu().isPresent()) ib.setMtu(src.getMtu().get());
        if (includeApp) ib.includeApplication(ownPackage);
        return new Config.Builder()
                .setInterface(ib.build())
                .addPeers(cfg.getPeers())
                .build();
    }

    // --- Hiển thị. ----------------------------------------------------------

    static String bytes(long value) {
        // Each step divides by 1024; 1536 gives "2 KB" because %.0f rounds 1.5 up, 5 MiB gives
        // "5.0 MB", and 20 MiB gives "20 MB".
        if (value < 1024) return value + " B";
        double kb = value / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, mb < 10 ? "%.1f MB" : "%.0f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }

    static String ago(long then, long now) {
        if (then <= 0) return "never";
        // Times are in milliseconds, and a clock that runs backwards is clamped to 0; a gap of
        // 125000 ms gives 125 s, which shows as "2 min ago".
        long s = Math.max(0, (now - then) / 1000);
        if (s < 60) return UiText.f("%s s ago", String.valueOf(s));
        if (s < 3600) return UiText.f("%s min ago", String.valueOf(s / 60));
        // Hours have no upper limit, so two days shows as "48 h ago".
        return UiText.f("%s h ago", String.valueOf(s / 3600));
    }

    /**
     * Có handshake: cũ hơn 180 s mà Vpn450Net.txGrew báo có lưu lượng gửi đi.
     * Chưa có handshake: quá 12 s kể từ ticks.
     */
    static boolean stale(long handshake, long ticks, long now) {
        if (handshake > 0) {
            return now - handshake > 180000L && Vpn450Net.txGrew(handshake);
        }
        // With no handshake, ticks at 1000 and now at 16000 gives 15000 ms, more than 12000, so
        // the tunnel counts as stale.
        return ticks > 0 && now - ticks > 12000L;
    }
}
