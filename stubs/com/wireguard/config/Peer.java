// Stands in for com.wireguard.config.Peer of wireguard-android: one [Peer] section of a WireGuard
// config (public key, allowed IPs, endpoint, preshared key, keepalive).
package com.wireguard.config;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * This stub offers no getters, so a Peer's key, allowed IPs, endpoint and keepalive can't be read
 * back, unlike wireguard-android's Peer.
 */
public final class Peer {
    private final Key publicKey;
    private final Set<InetNetwork> allowedIps;
    private final Optional<InetEndpoint> endpoint;
    private final Optional<Key> preSharedKey;
    private final int persistentKeepalive;

    private Peer(Builder b) {
        publicKey = b.publicKey;
        allowedIps = new LinkedHashSet<>(b.allowedIps);
        endpoint = b.endpoint;
        preSharedKey = b.preSharedKey;
        persistentKeepalive = b.persistentKeepalive;
    }

    /**
     * Package-private here, so outside code gets a Peer only through Config.parse;
     * wireguard-android's Peer.Builder is public.
     */
    static final class Builder {
        private Key publicKey;
        private final Set<InetNetwork> allowedIps = new LinkedHashSet<>();
        private Optional<InetEndpoint> endpoint = Optional.empty();
        private Optional<Key> preSharedKey = Optional.empty();
        private int persistentKeepalive;

        /** One "Key = value" line of a [Peer] section. */
        void parse(String key, String value) throws BadConfigException {
            try {
                switch (key.toLowerCase(Locale.ROOT)) {
                    case "publickey":
                        publicKey = Key.fromBase64(value);
                        break;
                    case "presharedkey":
                        preSharedKey = Optional.of(Key.fromBase64(value));
                        break;
                    case "allowedips":
                        for (String a : Config.list(value)) allowedIps.add(InetNetwork.parse(a));
                        break;
                    case "endpoint":
                        endpoint = Optional.of(InetEndpoint.parse(value));
                        break;
                    case "persistentkeepalive":
                        int k = value.equalsIgnoreCase("off") ? 0 : Integer.parseInt(value);
                        if (k < 0 || k > 65535) throw new BadConfigException("PersistentKeepalive " + k + " is out of range");
                        persistentKeepalive = k;
                        break;
                    default:
                        throw new BadConfigException("[Peer] has an unknown setting " + key);
                }
            } catch (ParseException | KeyFormatException | NumberFormatException e) {
                throw new BadConfigException("[Peer] " + key + " is not valid", e);
            }
        }

        Peer build() throws BadConfigException {
            if (publicKey == null) throw new BadConfigException("[Peer] has no PublicKey");
            return new Peer(this);
        }
    }
}
