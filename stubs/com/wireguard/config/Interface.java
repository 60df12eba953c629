// Stands in for com.wireguard.config.Interface of wireguard-android: the [Interface] section of a
// WireGuard config (addresses, DNS, key pair, port, MTU, apps sent through the tunnel).
package com.wireguard.config;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class Interface {
    private final Set<InetNetwork> addresses;
    private final Set<InetAddress> dnsServers;
    private final Set<String> dnsSearchDomains;
    /**
     * Stored but never returned: this stub has no getIncludedApplications(), which
     * wireguard-android's Interface offers.
     */
    private final Set<String> includedApplications;
    private final KeyPair keyPair;
    private final Optional<Integer> listenPort;
    private final Optional<Integer> mtu;

    private Interface(Builder b) {
        addresses = Collections.unmodifiableSet(new LinkedHashSet<>(b.addresses));
        dnsServers = Collections.unmodifiableSet(new LinkedHashSet<>(b.dnsServers));
        dnsSearchDomains = Collections.unmodifiableSet(new LinkedHashSet<>(b.dnsSearchDomains));
        includedApplications = Collections.unmodifiableSet(new LinkedHashSet<>(b.includedApplications));
        keyPair = b.keyPair;
        listenPort = b.listenPort;
        mtu = b.mtu;
    }

    public Set<InetNetwork> getAddresses() {
        return addresses;
    }

    public Set<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public Set<String> getDnsSearchDomains() {
        return dnsSearchDomains;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Optional<Integer> getListenPort() {
        return listenPort;
    }

    public Optional<Integer> getMtu() {
        return mtu;
    }

    public static final class Builder {
        private final Set<InetNetwork> addresses = new LinkedHashSet<>();
        private final Set<InetAddress> dnsServers = new LinkedHashSet<>();
        private final Set<String> dnsSearchDomains = new LinkedHashSet<>();
        private final Set<String> includedApplications = new LinkedHashSet<>();
        private KeyPair keyPair;
        private Optional<Integer> listenPort = Optional.empty();
        private Optional<Integer> mtu = Optional.empty();

        public Builder addAddresses(Collection<InetNetwork> a) {
            addresses.addAll(a);
            return this;
        }

        public Builder addDnsServers(Collection<? extends InetAddress> d) {
            dnsServers.addAll(d);
            return this;
        }

        public Builder addDnsSearchDomains(Collection<String> d) {
            dnsSearchDomains.addAll(d);
            return this;
        }

        public Builder includeApplication(String packageName) {
            includedApplications.add(packageName);
            return this;
        }

        public Builder setKeyPair(KeyPair k) {
            keyPair = k;
            return this;
        }

        public Builder setListenPort(int port) throws BadConfigException {
            if (port < 0 || port > 65535) throw new BadConfigException("ListenPort " + port + " is out of range");
            listenPort = port == 0 ? Optional.empty() : Optional.of(port);
            return this;
        }

        public Builder setMtu(int m) throws BadConfigException {
            if (m < 0) throw new BadConfigException("MTU " + m + " is out of range");
            mtu = m == 0 ? Optional.empty() : Optional.of(m);
            return this;
        }

        /** One "Key = value" line of the [Interface] section. */
        void parse(String key, String value) throws BadConfigException {
            try {
                switch (key.toLowerCase(Locale.ROOT)) {
                    case "address":
                        for (String a : Config.list(value)) addresses.add(InetNetwork.parse(a));
                        break;
                    case "dns":
                        for (String d : Config.list(value)) {
                            // Numeric entries are servers, names are search domains.
                            if (d.matches("[0-9.]+") || d.contains(":")) dnsServers.add(InetEndpoint.literal(d, InetAddress.class));
                            else dnsSearchDomains.add(d);
                        }
                        break;
                    case "listenport":
                        setListenPort(Integer.parseInt(value));
                        break;
                    case "mtu":
                        setMtu(Integer.parseInt(value));
                        break;
                    case "privatekey":
                        keyPair = new KeyPair(Key.fromBase64(value));
                        break;
                    case "includedapplications":
                        includedApplications.addAll(Config.list(value));
                        break;
                    // ExcludedApplications ends here and is refused as unknown, though
                    // wireguard-android's Interface accepts it.
                    default:
                        throw new BadConfigException("[Interface] has an unknown setting " + key);
                }
            } catch (ParseException | KeyFormatException | NumberFormatException e) {
                throw new BadConfigException("[Interface] " + key + " is not valid", e);
            }
        }

        public Interface build() throws BadConfigException {
            if (keyPair == null) throw new BadConfigException("[Interface] has no PrivateKey");
            return new Interface(this);
        }
    }
}
