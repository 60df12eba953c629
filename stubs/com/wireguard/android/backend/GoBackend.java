// Stands in for com.wireguard.android.backend.GoBackend of wireguard-android. The real backend runs
// wireguard-go inside Android's VpnService, a device this host doesn't have; this plain stand-in
// asks for the same VPN consent, records the state each tunnel is set to (telling the tunnel, and
// starting or stopping the VPN service as the real one does) and reports no traffic.
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
    private static AlwaysOnCallback alwaysOnCallback;
    private final Context context;
    private final Map<String, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Called when Android starts the VPN service by itself (Always-on). */
    public static void setAlwaysOnCallback(AlwaysOnCallback cb) {
        alwaysOnCallback = cb;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State s = states.get(tunnel.getName());
        return s == null ? Tunnel.State.DOWN : s;
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State old = getState(tunnel);
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (android.net.VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            context.startService(new Intent(context, VpnService.class));
        } else if (old == Tunnel.State.UP) {
            context.stopService(new Intent(context, VpnService.class));
        }
        states.put(tunnel.getName(), state);
        if (state != old) tunnel.onStateChange(state);
        return state;
    }

    /** No packets move here, so every counter is zero and no peer has a handshake. */
    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    /** The VPN service the backend runs in; Android starts it for Always-on, which calls back. */
    public static final class VpnService extends android.net.VpnService {
        @Override public int onStartCommand(Intent intent, int flags, int startId) {
            // Android's own start (Always-on) carries no intent from the backend.
            if ((intent == null || intent.getComponent() == null) && alwaysOnCallback != null) alwaysOnCallback.alwaysOnTriggered();
            return START_NOT_STICKY;
        }
    }
}
