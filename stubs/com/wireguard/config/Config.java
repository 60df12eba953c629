// Stands in for com.wireguard.config.Config of wireguard-android: a whole WireGuard config, read
// from wg-quick text ([Interface] then [Peer] sections of "Key = value" lines, '#' comments).
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This stub can't write a config back: it has no toWgQuickString() or toWgUserspaceString(), which
 * wireguard-android's Config offers.
 */
public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /** Reads wg-quick text; any line the engine can't use is refused with its reason. */
    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        Builder b = new Builder();
        Interface.Builder ib = null;
        Peer.Builder pb = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if (pb != null) b.peers.add(pb.build());
                pb = null;
                if (line.equalsIgnoreCase("[Interface]")) {
                    if (ib != null) throw new BadConfigException("Two [Interface] sections");
                    ib = new Interface.Builder();
                } else if (line.equalsIgnoreCase("[Peer]")) {
                    pb = new Peer.Builder();
                } else {
                    throw new BadConfigException("Unknown section " + line);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) throw new BadConfigException("Not a config line: " + line);
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (pb != null) pb.parse(key, value);
            else if (ib != null) ib.parse(key, value);
            else throw new BadConfigException("Setting outside a section: " + key);
        }
        if (pb != null) b.peers.add(pb.build());
        if (ib == null) throw new BadConfigException("No [Interface] section");
        return b.setInterface(ib.build()).build();
    }

    /** A comma-separated value, its entries trimmed, empty ones left out. */
    static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        for (String v : value.split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    public static final class Builder {
        private Interface iface;
        private final List<Peer> peers = new ArrayList<>();

        public Builder setInterface(Interface i) {
            iface = i;
            return this;
        }

        public Builder addPeers(Collection<Peer> p) {
            peers.addAll(p);
            return this;
        }

        public Config build() {
            if (iface == null) throw new IllegalArgumentException("Config has no [Interface]");
            return new Config(iface, peers);
        }
    }
}
