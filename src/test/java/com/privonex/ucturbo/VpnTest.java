package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN: servers are checked and stored encrypted, the free WARP server and its watchdog. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    static final String PRIV = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=";
    static final String PUB = "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=";
    static final String CONF = "[Interface]\r\nPrivateKey = " + PRIV + "\r\nAddress = 10.8.0.2/32\r\nDNS = 1.1.1.1\r\n"
            + "PostUp = iptables -A FORWARD\r\n\r\n[Peer] # home\r\nPublicKey = " + PUB + "\r\n"
            + "AllowedIPs = 0.0.0.0/0, ::/0\r\nEndpoint = vpn.example.net:51820\r\n";
    MockWebServer warp = new MockWebServer();

    @Before public void fresh() {
        HostKeyStore.install();
        // The VPN's state lives in statics; each test starts from a fresh phone.
        Vpn439.app = null;
        Vpn439.backend = null;
        Vpn439.state = Vpn439.OFF;
        Vpn439.init(RuntimeEnvironment.getApplication());
    }

    @After public void stop() throws Exception {
        warp.shutdown();
    }

    @Test public void pastedConfigIsCheckedKeptKeysOnlyStoredEncryptedAndReadBack() throws Exception {
        Vpn439Conf.Summary s = Vpn439Conf.parse(CONF);
        assertTrue(s.error, s.ok);
        assertEquals(1, s.dropped);
        assertFalse(s.clean.contains("PostUp"));
        assertEquals("vpn", s.suggestedName);
        assertNull(Vpn439.add("Home", s));
        Vpn439.Profile p = Vpn439.selected();
        assertEquals("Home", p.name);
        assertEquals("vpn.example.net", p.host);
        byte[] onDisk = Files.readAllBytes(Vpn439.file(p.id).toPath());
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains(PRIV));
        assertEquals(s.clean, Vpn439.read(p.id));
        // The engine reads the stored text: one peer, browser-only.
        assertEquals(1, Vpn439.build(Vpn439.read(p.id), Vpn439.MODE_RABEX, "x").getPeers().size());
    }

    @Test public void brokenConfigIsRefusedWithItsReason() {
        Vpn439Conf.Summary noKey = Vpn439Conf.parse(CONF.replace("PrivateKey = " + PRIV + "\r\n", ""));
        assertFalse(noKey.ok);
        assertEquals("PrivateKey is missing in [Interface].", noKey.error);
        assertEquals("PrivateKey is missing in [Interface].", Vpn439.add("x", noKey));
        assertEquals("Line 8: \"Table2\" is not a WireGuard setting this app can use.",
                Vpn439Conf.parse(CONF.replace("[Peer] # home", "[Peer]\nTable2 = off")).error);
        assertEquals("Line 2: PrivateKey is not a valid WireGuard key.",
                Vpn439Conf.parse("[Interface]\nPrivateKey = abc\n").error);
        assertTrue(Vpn439.profiles().isEmpty());
    }

    @Test public void freeWarpServerIsFetchedFromTheServiceAndUsed() throws Exception {
        warp.enqueue(new MockResponse().setBody("{\"id\":\"d1\",\"config\":{\"peers\":[{\"public_key\":"
                + "\"bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo=\",\"endpoint\":{\"v4\":\"162.159.192.1:0\","
                + "\"host\":\"engage.cloudflareclient.com:2408\"}}],\"interface\":{\"addresses\":"
                + "{\"v4\":\"172.16.0.2\",\"v6\":\"2606:4700:110:8a36::2\"}}}}"));
        System.setProperty("rabex.warp.api", warp.url("/v0a1922/reg").toString());
        ShadowVpnService.setPrepareResult(null); // the user already allowed the VPN
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WarpFree446.tap(a);
        RecordedRequest asked = warp.takeRequest();
        assertEquals("POST", asked.getMethod());
        assertEquals(44, new JSONObject(asked.getBody().readUtf8()).getString("key").length());
        for (int i = 0; i < 100 && Vpn439.state != Vpn439.ON; i++) settle(100);
        assertEquals(Vpn439.ON, Vpn439.state);
        Vpn439.Profile free = WarpFree446.existing();
        assertEquals(free.id, Vpn439.selected().id);
        assertEquals("engage.cloudflareclient.com:2408", WarpWatch447.endpointOf(Vpn439.read(free.id)));
        assertEquals(com.wireguard.android.backend.Tunnel.State.UP, Vpn439.backend.getState(Vpn439.tunnel));
    }

    @Test public void watchdogTriesThePlanThenTurnsTheVpnOffAndSaysWhy() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        ShadowVpnService.setPrepareResult(null);
        assertNull(Vpn439.add("", Vpn439Conf.parse(CONF.replace("vpn.example.net:51820", "engage.cloudflareclient.com:2408"))));
        Vpn439.Profile p = Vpn439.selected();
        Vpn439.prefs().edit().putString("warp446_id", p.id).apply();
        Vpn439.connect(p);
        // The stand-in engine never sees a handshake, so every endpoint of the plan goes unanswered.
        for (int i = 0; i < 300 && !WarpWatch447.NOT_ANSWERING.equals(Vpn439.lastError); i++) settle(1000);
        assertEquals(WarpWatch447.NOT_ANSWERING, Vpn439.lastError);
        assertEquals(WarpWatch447.plan.length, WarpWatch447.step);
        assertEquals(List.of("engage.cloudflareclient.com:2408", "162.159.192.1:500", "162.159.192.1:4500",
                "162.159.192.1:1701", "162.159.195.1:2408", "162.159.195.1:500"), List.of(WarpWatch447.plan));
        settle(1000);
        assertEquals(Vpn439.OFF, Vpn439.state);
        assertEquals("engage.cloudflareclient.com:2408", WarpWatch447.endpointOf(Vpn439.read(p.id)));
    }

    /** Lets the VPN worker finish its jobs, then runs the main thread for ms of clock time. */
    static void settle(long ms) throws Exception {
        Thread.sleep(5);
        Vpn439.worker.submit(() -> { }).get();
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        Vpn439.worker.submit(() -> { }).get();
    }
}
