// Stands in for com.wireguard.config.InetNetwork of wireguard-android: an IP address with its prefix
// length, read from "10.0.0.2/32" or "fd00::2/128" (no prefix means a single address).
package com.wireguard.config;

import java.net.InetAddress;
import java.util.Objects;

/**
 * This stub has no getAddress() or getMask(), which wireguard-android's InetNetwork offers.
 */
public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    public static InetNetwork parse(String network) throws ParseException {
        int slash = network.lastIndexOf('/');
        String a = slash < 0 ? network : network.substring(0, slash);
        InetAddress address = InetEndpoint.literal(a, InetNetwork.class);
        int max = address.getAddress().length * 8;
        int mask = max;
        if (slash >= 0) {
            try {
                mask = Integer.parseInt(network.substring(slash + 1));
            } catch (NumberFormatException e) {
                throw new ParseException(InetNetwork.class, network, "prefix length is not a number");
            }
            if (mask < 0 || mask > max) throw new ParseException(InetNetwork.class, network, "prefix length out of range");
        }
        return new InetNetwork(address, mask);
    }

    @Override public boolean equals(Object o) {
        return o instanceof InetNetwork && ((InetNetwork) o).address.equals(address) && ((InetNetwork) o).mask == mask;
    }

    @Override public int hashCode() {
        return Objects.hash(address, mask);
    }
}
