/*
 * Keeps the free WireGuard server working as the phone's network changes, and supplies the
 * user-facing text for its failures. watch() starts a chain of ticks on the main looper every 30 s
 * and registers a callback on the underlying network. changed() records the traffic counters at
 * each network change, and tick() compares later counters against them. When tick() sees traffic
 * going out with nothing coming back, it reconnects, at most once per five minutes. Endpoints that
 * worked are stored per network key, and pre() and recover() rewrite configs toward a stored or
 * fixed endpoint. The code treats stats() as received bytes in s[0], sent bytes in s[1] and the
 * last handshake time in s[2].
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the free server under the network with it: when Wi-Fi and mobile data
 * swap, when the signal drops, and when a server quietly stops carrying traffic
 * while still reading as connected.
 */
final class Vpn450Net {
    // Cloudflare's fixed IP endpoint, used when the host name can't be resolved.
    static final String IP_ENDPOINT = "162.159.192.1:2408";
    // Last HTTP status from Cloudflare; 429 and 403 mean it is busy.
    static volatile int lastRc;
    private Vpn450Net() {}

    private static Handler mainHandler;
    /**
     * Created lazily on first use; tick(), the network callback, changed() and the queued
     * reconnect in up() all run through this one handler.
     */
    static Handler main() { if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper()); return mainHandler; }

    /**
     * State 2 is what recover() sets once the tunnel is up, so this class reads it as connected.
     */
    static boolean ownOn() { return Vpn439.state == 2; }
    /**
     * Returns false when not connected, when stats are missing, or when anything throws; otherwise
     * it passes the handshake time s[2], upSince and the current time to Vpn439Conf.stale.
     */
    static boolean staleNow() {
        try {
            if (Vpn439.state != 2) return false;
            long[] s = Vpn439.stats();
            return s != null && Vpn439Conf.stale(s[2], Vpn439.upSince, System.currentTimeMillis());
        } catch (Throwable e) { return false; } }
    static boolean off() { try { Vpn439.disconnect(); return true; } catch (Throwable e) { return false; } }

    // True once TX has grown by more than 1 KB while the handshake time stayed the same.
    private static long seenHs = -1, txAtHs;
    /**
     * When stats can't be read, it returns true, so an unknown state counts as growth.
     */
    static synchronized boolean txGrew(long hs) {
        long[] s = null; try { s = Vpn439.stats(); } catch (Throwable ignored) {}
        if (s == null) return true;
        return grew(hs, s[1]);
    }
    /**
     * The first call for a new handshake value only stores a baseline. For example, hs=100 with
     * tx=5000 gives false; the same hs with tx=6100 gives 1100 > 1024, so true; tx=6024 gives
     * false.
     */
    static synchronized boolean grew(long hs, long tx) {
        if (hs != seenHs) { seenHs = hs; txAtHs = tx; return false; }
        return tx - txAtHs > 1024;
    }

    /**
     * -1 means no sample yet, and tick() skips its dead check until one exists.
     */
    static long lastTx = -1, lastRx = -1;

    /**
     * Every Wi-Fi network shares the key "wifi". Cellular keys keep only the digits of the
     * operator code, so "ab12-3" becomes "cell123". Anything else, or an error, gives "other".
     */
    static String netKey() {
        try {
            Context c = Vpn439.app; if (c == null) return "other";
            android.net.NetworkCapabilities nc = Net450.under(c); if (nc == null) return "other";
            if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (!nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "other";
            // If the operator lookup fails, op stays empty and the key is just "cell".
            String op = ""; try { op = ((android.telephony.TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator(); } catch (Throwable ignored) {}
            return "cell" + (op == null ? "" : op.replaceAll("[^0-9]", ""));
        } catch (Throwable t) { return "other"; }
    }
    /**
     * Returns the endpoint only if it is non-empty, was saved less than KEEP_MS ago and still
     * passes hostPort.
     */
    static String remembered() {   // a HOST:PORT that worked on THIS network, or null
        try { String k = netKey(), ep = Vpn439.prefs().getString("warp450_ep_" + k, "");
            long at = Vpn439.prefs().getLong("warp450_at_" + k, 0);
            return (ep.isEmpty() || System.currentTimeMillis() - at > KEEP_MS || !WarpPlan446.hostPort(ep)) ? null : ep;
        } catch (Throwable e) { return null; } }
    static void remember(String ep) {   // only something worth dialling later
        // The endpoint and its time are written under the same key that remembered() reads;
        // apply() writes them asynchronously.
        try { if (ep == null || !WarpPlan446.hostPort(ep)) return; String k = netKey();
            Vpn439.prefs().edit().putString("warp450_ep_" + k, ep)
                .putLong("warp450_at_" + k, System.currentTimeMillis()).apply();
        } catch (Throwable ignored) {} }
    /**
     * Leaves cfg unchanged while a retry is running, for non-free profiles, when nothing is
     * remembered, or when the remembered endpoint is already in use. A failed rewrite falls back
     * to the original.
     */
    static String pre(Vpn439.Profile p, String cfg) {   // pre-built config, rewritten to a working endpoint
        try {
            if (cfg == null || WarpWatch447.retrying || !WarpWatch447.free(p)) return cfg;
            String r = remembered();
            if (r == null || r.equals(WarpWatch447.endpointOf(cfg))) return cfg;
            String fixed = WarpWatch447.withEndpoint(cfg, r);
            return fixed != null ? fixed : cfg;
        } catch (Throwable e) { return cfg; } }
    static boolean dnsFailure(Throwable t) {
        try {
            // Only a WireGuard BackendException whose reason is DNS_RESOLUTION_FAILURE counts.
            return t instanceof com.wireguard.android.backend.BackendException
                && ((com.wireguard.android.backend.BackendException) t).getReason()
                    == com.wireguard.android.backend.BackendException.Reason.DNS_RESOLUTION_FAILURE;
        } catch (Throwable k) { return false; } }
    // On a DNS failure of the free server, bring it up once more on the fixed IP endpoint.
    static String recover(Vpn439.Profile p, Throwable t) {
        // Returns null on success and an error message otherwise. The fixed IP is tried once; if
        // that attempt throws, its own exception is the one explained.
        if (dnsFailure(t) && WarpWatch447.free(p) && Vpn439.backend != null) {
            try {
                String cfg = WarpWatch447.withEndpoint(Vpn439.read(p.id), IP_ENDPOINT);
                if (cfg != null) {
                    Vpn439.backend.setState(Vpn439.tunnel, com.wireguard.android.backend.Tunnel.State.UP,
                        Vpn439.build(cfg, Vpn439.mode(), Vpn439.app.getPackageName()));
                    // Resetting upSince makes dead() and staleNow() measure from this start.
                    Vpn439.upSince = System.currentTimeMillis();
                    remember(IP_ENDPOINT);
                    // When userStop is set, the tunnel still comes up, but the state, notice and
                    // watchers are left untouched.
                    if (!Vpn439.userStop) {
                        Vpn439.state = 2;
                        Vpn439.notice(WarpFree446.shown(p.id, p.name));
                        // up(p) also runs any reconnect queued by reconnectWhenOn().
                        WarpWatch447.up(p); up(p);
                    }
                    return null;
                }
            } catch (Throwable t2) {
                return explain(p, t2);
            }
        }
        return explain(p, t);
    }
    static String explain(Vpn439.Profile p, Throwable t) {
        String e = Vpn439.explain(t);
        // For free profiles, Vpn439 text that mentions "Re-import" is replaced with advice to
        // retry or get a new server.
        if (WarpWatch447.free(p) && e.contains("Re-import"))
            return "The Free server couldn't start. Try again, or tap \"Get a new free server\".";
        return e;
    }

    /**
     * Ticks come every 30 s, and reconnects are at least 300000 ms (5 min) apart.
     */
    static final long TICK_MS = 30000L, KICK_GAP_MS = 300000L;
    /**
     * Each watch() and stopWatch() increments this value, so any tick scheduled under an older id
     * returns at once.
     */
    static int wgen;

    /**
     * 7 days, that is 604,800,000 ms.
     */
    static final long KEEP_MS = 7L * 24 * 3600 * 1000;
    /**
     * lastKick starts at 0, so the first kick always clears KICK_GAP_MS.
     */
    static long lastKick, changeAt, txAtChange, rxAtChange;   // counters at that change
    static final long RETRY_WAIT_MS = 7000L;

    // Up for over three minutes, sent more than 2 KB since the last tick, received nothing.
    static boolean dead(long sinceTs, long dtx, long drx) {
        // Up 200 s, 3000 bytes sent and 0 received gives true; one byte received gives false.
        return sinceTs > 180000L && dtx > 2048L && drx <= 0;
    }
    // No handshake since the network change, and traffic went out with nothing coming back.
    static boolean deadAfterChange(long upSinceTs, long changeTs, long dtx, long drx) {
        // Callers pass the handshake time here, so a value before changeTs means no handshake
        // since the change. For example, change 1000, handshake 900, 600 sent and 0 received gives
        // true.
        return changeTs > 0 && upSinceTs < changeTs && dtx > 512L && drx <= 0;
    }

    static void worked(Vpn439.Profile p, String endpoint) {
        if (endpoint != null) remember(endpoint);
        watch(p);
    }
    static void watch(Vpn439.Profile p) {
        final int id = ++wgen;
        // Resets the baseline so the first tick only samples, and drops any change still waiting
        // to be judged.
        lastRx = -1; lastTx = -1; changeAt = 0;
        listen();
        main().postDelayed(() -> tick(id, p), TICK_MS);
    }
    static void tick(final int id, final Vpn439.Profile p) {
        if (id != wgen) return;                              // superseded by a newer watch
        Vpn439.Profile now = Vpn439.selected();
        // Stops when disconnected, when the profile isn't free, or when the selection has moved to
        // another profile.
        if (!ownOn() || !WarpWatch447.free(p) || now == null || !now.id.equals(p.id)) { stopWatch(); return; }
        long[] s = Vpn439.stats(); if (s == null) { stopWatch(); return; }
        long t = System.currentTimeMillis();
        // Uses the handshake time when known, else the time the tunnel came up.
        long since = s[2] > 0 ? s[2] : Vpn439.upSince;
        boolean kick = false;
        if (lastTx >= 0 && dead(t - since, s[1] - lastTx, s[0] - lastRx)) kick = true;
        // A change is judged only after 25 s, giving the tunnel time to handshake on the new
        // network; it is cleared either way.
        if (changeAt > 0 && t - changeAt >= 25000L) {
            if (deadAfterChange(s[2], changeAt, s[1] - txAtChange, s[0] - rxAtChange)) kick = true;
            changeAt = 0;
        }
        // Stored after the checks, so the next deltas cover exactly one tick.
        lastTx = s[1]; lastRx = s[0];
        if (kick && t - lastKick > KICK_GAP_MS) {             // at most one reconnect per gap
            // stopWatch() ends this chain of ticks and drops the callback before reconnecting.
            lastKick = t; stopWatch(); Vpn439.connect(p); return;
        }
        // check a little sooner while a network change is waiting to be judged
        main().postDelayed(() -> tick(id, p), changeAt > 0 ? TICK_MS - 4000L : TICK_MS);
    }
    static void stopWatch() { wgen++; unlisten(); }

    static android.net.ConnectivityManager.NetworkCallback netCb;
    static void listen() {
        try {
            // Only one callback is registered at a time.
            if (netCb != null || Vpn439.app == null) return;
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                Vpn439.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // NOT_VPN makes the callback follow the underlying network rather than this tunnel.
            android.net.NetworkRequest nr = new android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
            netCb = new android.net.ConnectivityManager.NetworkCallback() {
                // Registering reports the network already present through onAvailable, so the
                // first call is only the starting point.
                boolean first = true;
                @Override public void onAvailable(android.net.Network n) {
                    main().post(() -> {
                        if (first) { first = false; return; }  // baseline
                        changed();
                    });
                }
                @Override public void onLost(android.net.Network n) { main().post(Vpn450Net::changed); }
            };
            cm.registerNetworkCallback(nr, netCb);
        } catch (Throwable t) { netCb = null; }
    }
    static void changed() {   // marks a network change and the counters at that moment
        // If stats are unavailable, nothing is recorded. A later change overwrites the mark and
        // counters of an earlier one.
        long[] s = Vpn439.stats(); if (s == null) return;
        changeAt = System.currentTimeMillis(); txAtChange = s[1]; rxAtChange = s[0];
    }
    static void unlisten() {
        // The field is cleared first, so listen() can register again even if unregistering throws.
        android.net.ConnectivityManager.NetworkCallback cb = netCb; netCb = null;
        if (cb == null || Vpn439.app == null) return;
        try { ((android.net.ConnectivityManager) Vpn439.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .unregisterNetworkCallback(cb); } catch (Throwable ignored) {}
    }

    /**
     * Set by busyAdd() in mode 1 and consumed once by up().
     */
    static volatile boolean reconnectPending;

    /**
     * denied() compares against this value to tell an instant refusal from a user's choice.
     */
    static volatile long prepAt;   // elapsedRealtime when Android's VPN box was asked for, 0 if none
    static void reconnectWhenOn() { reconnectPending = true; }
    static void up(Vpn439.Profile p) {
        if (!reconnectPending) return;
        reconnectPending = false;
        // Re-checks the state when the post runs, then connects whichever profile is selected at
        // that moment.
        main().post(() -> { if (ownOn()) Vpn439.connect(Vpn439.selected()); });
    }
    // compiled patterns, cached by their source
    static final java.util.Map<String, java.util.regex.Pattern> PAT = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Compiles each source string once with DOTALL and reuses it from the map.
     */
    static java.util.regex.Pattern pat(String re) {
        java.util.regex.Pattern p = PAT.get(re);
        if (p == null) { p = java.util.regex.Pattern.compile(re, java.util.regex.Pattern.DOTALL); PAT.put(re, p); }
        return p;
    }
    static String failText(boolean hi) {
        int rc = lastRc;
        // Only 429 and 403 get the busy message; other codes fall through to WarpPlan446's text.
        if (rc != 429 && rc != 403) return WarpPlan446.failed(hi);
        return hi ? "Cloudflare \u0905\u092d\u0940 \u0935\u094d\u092f\u0938\u094d\u0924 \u0939\u0948\u0964 \u0915\u0941\u091b \u092e\u093f\u0928\u091f \u092c\u093e\u0926 \u092b\u093f\u0930 \u0915\u094b\u0936\u093f\u0936 \u0915\u0930\u0947\u0902\u0964"
                  : "Cloudflare is busy right now. Try again in a few minutes.";
    }

    static String renewed(boolean hi)   { return hi ? "\u0928\u092f\u093e \u092b\u093c\u094d\u0930\u0940 \u0938\u0930\u094d\u0935\u0930 \u0924\u0948\u092f\u093e\u0930 \u0939\u0948\u0964 VPN \u092c\u0902\u0926 \u0939\u0940 \u0930\u0916\u093e \u0939\u0948\u0964" : "New free server ready. The VPN stays off."; }

    static void addedLater(String id, String name) {
        // Runs later under this key, and only if an activity is available then.
        Act449.later("warp450-added", () -> { MainActivity a = Act449.get(); if (a != null) WarpFree446.added(a, id, name); });
    }
    static void importLater(String text) {
        Act449.later("vpn450-import", () -> {
            MainActivity a = Act449.get();
            if (a == null) return;
            // A null text means the file couldn't be read.
            if (text == null) RabexToast.show(a, "Couldn't read that file", 1);
            else Vpn439Ui.importText(a, text);
        });
    }
    static void busyAdd(MainActivity a, int mode) {
        if (mode == 1) {
            // Mode 1 queues a reconnect for when the VPN comes up; other modes only tell the user.
            reconnectWhenOn();
            RabexToast.show(a, "Saved. Switching to it as soon as the VPN is connected.", 0);
        } else {
            RabexToast.show(a, "Saved. Turn on the VPN to use it.", 0);
        }
    }
    // A refusal right after asking means another VPN app holds Always-on.
    static void denied(MainActivity a) {
        // For example, prepAt 10000 and now 10800 gives 800 < 1500, so immediate. prepAt 0 is
        // never immediate.
        boolean immediate = prepAt > 0 && android.os.SystemClock.elapsedRealtime() - prepAt < 1500L;
        // Cleared so a later refusal isn't measured against this request.
        prepAt = 0;
        if (!immediate) {
            RabexToast.show(a, "The VPN needs your OK in Android's box to start", 1);
            return;
        }
        try {
            PlainPopupCard.present(a, a.ab(), UiText.t("Another VPN app is in the way"),
                    UiText.t("Android refused at once. Another VPN app is probably set to \"Always-on\". Turn that off in Android's VPN settings, then try again."))
                .setPositiveButton(UiText.t("Open VPN settings"), (d, w) -> {
                    try { a.startActivity(new Intent("android.settings.VPN_SETTINGS")); }
                    catch (Throwable ignored) { RabexToast.show(a, "Couldn't open Android's VPN settings", 0); }
                })
                .setNegativeButton(UiText.t("OK"), null).show();
        } catch (Throwable ignored) {
            // If the popup can't be shown, the same advice goes out as a toast.
            RabexToast.show(a, "Another VPN app is probably set to Always-on. Turn it off in Android's VPN settings.", 1);
        }
    }
}
