package com.privonex.ucturbo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Address checks for public media requests: every address a host resolves to must be a public
 * internet address, so such a request never reaches the device, the local network or a private
 * range.
 */
final class PublicMediaAddress {
    interface Lookup { List<InetAddress> lookup(String host) throws UnknownHostException; }

    static final long DNS_MS = 5000;
    static final ExecutorService DNS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "public-dns");
        t.setDaemon(true);
        return t;
    });

    private PublicMediaAddress() {}

    /** The host's addresses, refused as a whole when any of them is not public. */
    static List<InetAddress> resolve(String host, Lookup lookup) throws UnknownHostException {
        List<InetAddress> all = lookup.lookup(host);
        if (all == null || all.isEmpty()) throw new UnknownHostException(host);
        for (InetAddress address : all)
            if (!publicAddress(address)) throw new UnknownHostException("Not a public address: " + host);
        return Collections.unmodifiableList(new ArrayList<>(all));
    }

    /** System DNS, given up after DNS_MS. */
    static List<InetAddress> boundedDns(String host) throws UnknownHostException {
        Future<InetAddress[]> answer = DNS.submit(() -> InetAddress.getAllByName(host));
        try {
            return Arrays.asList(answer.get(DNS_MS, TimeUnit.MILLISECONDS));
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof UnknownHostException) throw (UnknownHostException) failed.getCause();
            throw new UnknownHostException(host);
        } catch (Exception timeout) {
            answer.cancel(true);
            throw new UnknownHostException("DNS timed out: " + host);
        }
    }

    /** The checked list, and only for the host it was checked for. */
    static List<InetAddress> pinned(String host, String asked, List<InetAddress> expected) throws UnknownHostException {
        if (host == null || !host.equalsIgnoreCase(asked)) throw new UnknownHostException("Unexpected host: " + asked);
        return expected;
    }

    /**
     * The local server ("127.0.0.1:port", system property rabex.media.local) that runs and tests
     * stand in for every media host DownloadConnection asks; "" on a phone. Its loopback address
     * then counts as public.
     */
    static String localServer() { return System.getProperty("rabex.media.local", ""); }

    static boolean publicAddress(InetAddress address) {
        if (address != null && address.isLoopbackAddress() && !localServer().isEmpty()) return true;
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] b = address.getAddress();
        if (b.length == 4) {
            int first = b[0] & 255, second = b[1] & 255, third = b[2] & 255;
            // This network, reserved and broadcast, carrier-grade NAT, benchmarking, the IETF
            // block and the documentation ranges.
            if (first == 0 || first >= 240) return false;
            if (first == 100 && (second & 0xC0) == 64) return false;
            if (first == 198 && (second & 0xFE) == 18) return false;
            if (first == 192 && second == 0 && (third == 0 || third == 2)) return false;
            if (first == 198 && second == 51 && third == 100) return false;
            return !(first == 203 && second == 0 && third == 113);
        }
        // IPv6 unique-local (fc00::/7) and documentation (2001:db8::/32) ranges.
        if ((b[0] & 0xFE) == 0xFC) return false;
        return !((b[0] & 255) == 0x20 && (b[1] & 255) == 0x01 && (b[2] & 255) == 0x0D && (b[3] & 255) == 0xB8);
    }
}
