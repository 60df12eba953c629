package com.privonex.ucturbo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Judges the network downloads actually run on. When the default network is a
 * VPN, the transport bits come from the best non-VPN network that reaches the
 * internet, not from the VPN itself.
 */
final class Net447 {
    private Net447() {}

    /**
     * Each flag is one bit, so a network's whole state packs into one int that pick, judged and
     * has test with masks.
     */
    static final int VPN       = 1;
    static final int INTERNET  = 2;
    static final int VALIDATED = 4;
    static final int WIFI      = 8;
    static final int CELL      = 16;
    static final int ETH       = 32;
    static final int NOT_METERED = 64;

    /**
     * Index of the best non-VPN network that has INTERNET, or -1 when there is
     * none. Score 1 for a usable network, +2 for Wi-Fi or Ethernet, +4 for a
     * validated one. Strict > keeps the earliest network with the top score.
     */
    static int pick(int[] nets) {
        // bestScore starts below the lowest possible score of 1, so the first qualifying network
        // always wins, and -1 survives only if every entry is skipped.
        int best = -1, bestScore = -1;
        for (int i = 0; i < nets.length; i++) {
            int n = nets[i];
            if ((n & VPN) != 0) continue;
            if ((n & INTERNET) == 0) continue;
            int score = 1;
            if ((n & (WIFI | ETH)) != 0) score += 2;
            // Validation outweighs transport: validated cellular scores 5, unvalidated Wi-Fi
            // scores 3, validated Wi-Fi scores 7.
            if ((n & VALIDATED) != 0) score += 4;
            if (score > bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    /**
     * The bits the download engine should judge: the active network's own bits
     * unless it is a VPN, in which case the picked underlying network's bits,
     * or 0 when no underlying network qualifies.
     */
    static int judged(int active, int[] nets) {
        // A VPN without INTERNET still falls through to the underlying pick.
        if ((active & INTERNET) == 0 && (active & VPN) == 0) return 0;
        if ((active & VPN) == 0) return active;
        int u = pick(nets);
        return u >= 0 ? nets[u] : 0;
    }

    static boolean has(int bits, int flag) {
        // INTERNET is required as well, so bits of a network without internet never report any
        // transport.
        return (bits & INTERNET) != 0 && (bits & flag) != 0;
    }

    static int bits(NetworkCapabilities caps) {
        if (caps == null) return 0;
        int b = 0;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) b |= VPN;
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) b |= INTERNET;
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) b |= VALIDATED;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) b |= WIFI;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) b |= CELL;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) b |= ETH;
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) b |= NOT_METERED;
        return b;
    }

    /** The judged bits of the live default network; 0 on any failure. */
    static int now(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            int active = bits(cm.getNetworkCapabilities(cm.getActiveNetwork()));
            // All networks are only queried behind a VPN; a non-VPN default without INTERNET reads
            // as 0.
            if ((active & VPN) == 0) return (active & INTERNET) != 0 ? active : 0;
            Network[] all = cm.getAllNetworks();
            int[] nets = new int[all.length];
            for (int i = 0; i < all.length; i++) {
                // One unreadable network reads as 0, which pick skips, so the others still count.
                try { nets[i] = bits(cm.getNetworkCapabilities(all[i])); }
                catch (Throwable ignored) { nets[i] = 0; }
            }
            return judged(active, nets);
        } catch (Throwable ignored) { return 0; }
    }

    static boolean transport(Context c, int which) {
        int t = now(c);
        if (which == NetworkCapabilities.TRANSPORT_WIFI) return has(t, WIFI);
        if (which == NetworkCapabilities.TRANSPORT_CELLULAR) return has(t, CELL);
        if (which == NetworkCapabilities.TRANSPORT_ETHERNET) return has(t, ETH);
        // Any other transport constant reads as false.
        return false;
    }

    /**
     * Judged metered. Without a VPN the platform decides. Behind a VPN the
     * picked underlying network decides: metered only when one is found and it
     * lacks NOT_METERED. Failures read as unmetered.
     */
    static boolean metered(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            int active = bits(cm.getNetworkCapabilities(cm.getActiveNetwork()));
            if ((active & VPN) == 0) return cm.isActiveNetworkMetered();
            int j = now(c);
            // j == 0 means no underlying network or a failure, and reads as unmetered.
            return j != 0 && (j & NOT_METERED) == 0;
        } catch (Throwable t) { return false; }
    }
}
