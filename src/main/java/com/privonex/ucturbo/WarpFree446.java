package com.privonex.ucturbo;

import android.os.Build;

import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The free server: Rabex Browser registers a new key with Cloudflare WARP (no account), turns the
 * answer into a WireGuard config, checks and stores it like any other server, and marks it as the
 * free one ("warp446_id").
 */
final class WarpFree446 {
    /** WARP's sign-up address; the system property "rabex.warp.api" points runs at another one. */
    static final String API = "https://api.cloudflareclient.com/v0a1922/reg";
    static final String NAME = "Free server";
    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** True while a sign-up is running, so a second tap waits for it. */
    static volatile boolean busy;

    private WarpFree446() {
    }

    static String api() {
        return System.getProperty("rabex.warp.api", API);
    }

    static boolean free(String id) {
        return id != null && !id.isEmpty() && id.equals(Vpn439.prefs().getString("warp446_id", ""));
    }

    /** The free server keeps its name in the language shown, unless the user renamed it. */
    static String shown(String id, String name) {
        return free(id) && NAME.equals(name) ? UiText.t(NAME) : name;
    }

    /** The stored free server, or null when there is none. */
    static Vpn439.Profile existing() {
        for (Vpn439.Profile p : Vpn439.profiles()) if (free(p.id)) return p;
        return null;
    }

    /**
     * Signs a fresh key pair up with WARP and returns the checked config. Vpn450Net.lastRc holds
     * the HTTP status (0 when no answer came).
     */
    static Vpn439Conf.Summary fetch() throws Exception {
        Vpn450Net.lastRc = 0;
        KeyPair keys = new KeyPair();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject ask = new JSONObject()
                .put("key", keys.getPublicKey().toBase64())
                .put("install_id", "")
                .put("fcm_token", "")
                .put("tos", iso.format(new Date()))
                .put("model", Build.MODEL)
                .put("type", "Android")
                .put("locale", "en_US");
        OkHttpClient c = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS).build();
        Request q = new Request.Builder().url(api())
                .header("CF-Client-Version", "a-6.3-1922")
                .post(RequestBody.create(ask.toString(), JSON)).build();
        String body;
        try (Response r = c.newCall(q).execute()) {
            Vpn450Net.lastRc = r.code();
            if (!r.isSuccessful() || r.body() == null) throw new IOException("HTTP " + r.code());
            body = r.body().string();
        }
        JSONObject cfg = new JSONObject(body).getJSONObject("config");
        JSONObject peer = cfg.getJSONArray("peers").getJSONObject(0);
        JSONObject addr = cfg.getJSONObject("interface").getJSONObject("addresses");
        String v6 = addr.optString("v6", "");
        // The name endpoint comes first; the watchdog falls back to the fixed IP ports.
        String host = peer.getJSONObject("endpoint").optString("host", "");
        if (!WarpPlan446.hostPort(host)) host = WarpWatch447.ASSIGNED_ENDPOINT;
        String text = "[Interface]\n"
                + "PrivateKey = " + keys.getPrivateKey().toBase64() + "\n"
                + "Address = " + addr.getString("v4") + "/32" + (v6.isEmpty() ? "" : ", " + v6 + "/128") + "\n"
                + "DNS = 1.1.1.1, 1.0.0.1, 2606:4700:4700::1111, 2606:4700:4700::1001\n"
                + "MTU = 1280\n\n"
                + "[Peer]\n"
                + "PublicKey = " + peer.getString("public_key") + "\n"
                + "AllowedIPs = 0.0.0.0/0, ::/0\n"
                + "Endpoint = " + host + "\n";
        return Vpn439Conf.parse(text);
    }

    /**
     * Gets a new free server off the UI thread and stores it; replace drops the old free server
     * (turning the VPN off when that one is in use). done runs on the UI thread with the new id, or
     * with null after a failure that was already told.
     */
    static void obtain(final MainActivity a, final boolean replace, final Consumer<String> done) {
        RabexToast.show(a, "Getting a free server\u2026", 0);
        if (busy) return;
        busy = true;
        new Thread(() -> {
            Vpn439Conf.Summary s = null;
            try {
                s = fetch();
            } catch (Throwable ignored) {
            }
            final Vpn439Conf.Summary got = s;
            Vpn439.worker.execute(() -> {
                String err = got == null ? Misc452r3.warpFail(WarpWatch447.hi(), Vpn439.state)
                        : Vpn439.add(NAME, got);
                String id = null;
                if (err == null) {
                    Vpn439.Profile old = existing();
                    // add() selected the new server.
                    id = Vpn439.prefs().getString("sel", "");
                    Vpn439.prefs().edit().putString("warp446_id", id).apply();
                    if (replace && old != null) {
                        Vpn439.Profile sel = Vpn439.selected();
                        if (Misc452r3.inUse(Vpn439.state, sel == null ? null : sel.id, Misc452r3.upId, old.id)) {
                            Vpn439.disconnect();
                        }
                        Vpn439.remove(old.id);
                    }
                }
                busy = false;
                final String newId = id;
                final String why = err;
                a.ui.post(() -> {
                    if (why != null) RabexToast.show(a, why, 1);
                    done.accept(newId);
                });
            });
        }, "rabex-warp-signup").start();
    }

    /** "Free server \u2014 1 tap": the stored one is used, or a new one is got first. */
    static void tap(MainActivity a) {
        Vpn439.init(a);
        Vpn439.Profile p = existing();
        if (p != null) {
            use(a, p);
            return;
        }
        obtain(a, false, id -> {
            if (id == null) return;
            // The screen may have gone while signing up; the next one picks it up.
            if (a.isFinishing() || a.isDestroyed()) Vpn450Net.addedLater(id, NAME);
            else added(a, id, NAME);
        });
    }

    /** "Get a new free server": a fresh sign-up replaces the old one; the VPN stays off. */
    static void renew(MainActivity a) {
        Vpn439.init(a);
        obtain(a, true, id -> {
            if (id == null) return;
            RabexToast.show(a, Vpn450Net.renewed(WarpWatch447.hi()), 0);
            if (!a.isFinishing() && !a.isDestroyed()) Vpn439Ui.fill(a);
        });
    }

    /** A free server was just stored: turn it on, or switch to it once a busy VPN settles. */
    static void added(MainActivity a, String id, String name) {
        Vpn439.Profile p = null;
        for (Vpn439.Profile q : Vpn439.profiles()) if (q.id.equals(id)) p = q;
        if (p == null) return;
        RabexToast.show(a, UiText.f("Server added: %s", name), 0);
        if (Vpn439.state == Vpn439.CONNECTING || Vpn439.state == Vpn439.STOPPING) {
            Vpn450Net.busyAdd(a, Vpn439.state);
            Vpn439Ui.fill(a);
            return;
        }
        use(a, p);
    }

    /** Selects the free server and turns it on: at once when the VPN is on, else through consent. */
    static void use(MainActivity a, Vpn439.Profile p) {
        if (p == null) return;
        Vpn439.select(p.id);
        if (Vpn439.state == Vpn439.ON) {
            if (!p.id.equals(Misc452r3.upId)) Vpn439.connect(p);
        } else if (Vpn439.state == Vpn439.OFF) {
            Vpn439Ui.turnOn(a);
        } else {
            Misc452r3.tapWhileBusy(a);
        }
        Vpn439Ui.fill(a);
    }
}
