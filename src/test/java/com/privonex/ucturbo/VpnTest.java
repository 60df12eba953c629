/*
 * Drives the VPN feature end to end under Robolectric: helpers open the VPN page, fill its dialogs
 * and read back every text and content description. settle and until pump the VPN's worker
 * executor and the main looper so that asynchronous steps finish before assertions. freshPhone
 * resets the VPN's static state, the key store provider and the tunnel counters before each test,
 * because statics outlive one test's application. A local MockWebServer answers the free-server
 * (WARP) sign-up through the "rabex.warp.api" system property. TunnelDevice shadows GoBackend so a
 * test sets the handshake time and byte counts that the watchdog and stats line read.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.IntroTest.pill;
import static com.privonex.ucturbo.IntroTest.tap;
import static com.privonex.ucturbo.IntroTest.top;
import static com.privonex.ucturbo.Vpn439Conf.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN as the user reaches it (Settings > Privacy tools > Ad Block > VPN): servers, on/off, the free server, its watchdog. */
@RunWith(RobolectricTestRunner.class)
// The app's clock follows the looper's (its classes instrumented), and the tunnel reports what TunnelDevice holds.
@Config(instrumentedPackages = {"com.privonex.ucturbo", "com.wireguard.android.backend"}, shadows = VpnTest.TunnelDevice.class)
public class VpnTest {
    // Keys in WireGuard's base64 form; PRIV is checked never to appear in the stored file's bytes,
    // and PUB is the peer key that TunnelDevice reports statistics under.
    static final String PRIV = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=";
    static final String PUB = "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=";
    // Uses CRLF line endings, a comment after [Peer] and a PostUp line, so import must cope with
    // all three; PostUp is what gets counted as "1 setting was left out". Line numbers in parse
    // errors count these lines: [Interface] 1, PrivateKey 2, Address 3, DNS 4, PostUp 5, blank 6,
    // [Peer] 7, PublicKey 8, AllowedIPs 9, Endpoint 10.
    static final String CONF = "[Interface]\r\nPrivateKey = " + PRIV + "\r\nAddress = 10.8.0.2/32\r\nDNS = 1.1.1.1\r\n"
            + "PostUp = iptables -A FORWARD\r\n\r\n[Peer] # home\r\nPublicKey = " + PUB + "\r\n"
            + "AllowedIPs = 0.0.0.0/0, ::/0\r\nEndpoint = vpn.example.net:51820\r\n";
    // A sign-up reply carrying the peer key, a v4 endpoint with port 0, a host endpoint and v4/v6
    // addresses; the tests expect the stored config to take the host form as Endpoint and to write
    // the addresses as /32 and /128.
    static final String WARP = "{\"id\":\"d1\",\"config\":{\"peers\":[{\"public_key\":\"" + PUB + "\",\"endpoint\":"
            + "{\"v4\":\"162.159.192.1:0\",\"host\":\"engage.cloudflareclient.com:2408\"}}],\"interface\":{\"addresses\":"
            + "{\"v4\":\"172.16.0.2\",\"v6\":\"2606:4700:110:8a36::2\"}}}}";
    // Shut down in stop() after every test.
    final MockWebServer warp = new MockWebServer();

    /** The key store another test sandbox installed: its classes are not this sandbox's, so it is set aside meanwhile. */
    Provider otherKeyStore;

    // Runs before each test; the order matters, since the VPN statics are cleared before
    // Vpn439.init so init starts from OFF with no app, backend or receiver.
    @Before public void freshPhone() throws Exception {
        // Removed before HostKeyStore.install so that "AndroidKeyStore" no longer names the other
        // sandbox's provider; stop() puts it back.
        otherKeyStore = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore");
        HostKeyStore.install();
        // Zero handshake and zero traffic: the stats line reads "Handshake never" and the watchdog
        // sees no reply, which the plan-walking tests rely on.
        TunnelDevice.handshake = TunnelDevice.rx = TunnelDevice.tx = 0;
        android.os.SystemClock.setCurrentTimeMillis(1_760_000_000_000L); // a phone's clock, not the boot's
        // The VPN keeps its state in statics, which outlive one test's application: start each from a fresh phone.
        Vpn439.app = null;
        Vpn439.backend = null;
        Vpn439.state = Vpn439.OFF;
        Vpn439.lastError = "";
        Vpn439.userStop = false;
        // offReceiver is private, so it is cleared by reflection like the public statics above.
        Field off = Vpn439.class.getDeclaredField("offReceiver");
        off.setAccessible(true);
        off.set(null, null);
        Misc452r3.upId = "";
        WarpWatch447.home = null;
        WarpWatch447.watched = null;
        // Called after home and watched are cleared so nothing watched by an earlier test carries
        // over.
        WarpWatch447.stop();
        Vpn450Net.stopWatch();
        Vpn450Net.lastKick = 0;
        Vpn450Net.reconnectPending = false;
        Vpn439.init(RuntimeEnvironment.getApplication());
        // A validated Wi-Fi network by default; the remembered endpoint is kept per network, and
        // switching to cellular later shows an empty memory.
        online(NetworkCapabilities.TRANSPORT_WIFI);
        // Set for every test, so any sign-up request reaches the local server, which answers what
        // each test enqueued.
        System.setProperty("rabex.warp.api", warp.url("/v0a1922/reg").toString());
    }

    @After public void stop() throws Exception {
        warp.shutdown();
        // Removes this sandbox's provider before restoring the one set aside in freshPhone,
        // mirroring its order.
        Security.removeProvider("AndroidKeyStore");
        if (otherKeyStore != null) Security.addProvider(otherKeyStore);
    }

    /** Menu > Settings > Privacy tools > Ad Block, then its VPN tab. */
    static MainActivity openVpn() {
        // Each tap opens the next screen on top, so the labels must be tapped in menu order.
        MainActivity a = SettingsTest.openSettings();
        tap(top(), "Privacy tools");
        tap(top(), "Ad Block");
        tap(top(), "VPN");
        return a;
    }

    /** Every text and description under root, one a line. */
    static String texts(View root) {
        // Depth first: a view's own text, then its description, then its children, each followed
        // by a newline. A row whose title and host are consecutive text views therefore reads
        // "Home\nvpn.example.net\n", which tests match as one string.
        StringBuilder b = new StringBuilder();
        if (root instanceof TextView) b.append(((TextView) root).getText()).append('\n');
        if (root.getContentDescription() != null) b.append(root.getContentDescription()).append('\n');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) b.append(texts(((ViewGroup) root).getChildAt(i)));
        return b.toString();
    }

    static void shows(View root, String... parts) {
        String all = texts(root);
        // The failure message carries the whole text dump, showing what was on screen instead.
        for (String p : parts) assertTrue(p + " in " + all, all.contains(p));
    }

    // Returns the first EditText in depth-first order, or null when there is none, in which case
    // fill fails on the null.
    static EditText field(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = field(((ViewGroup) root).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Pastes text into the open dialog's field and taps button. */
    static void fill(String text, String button) {
        field(top()).setText(text);
        tap(top(), button);
    }

    /** Lets the VPN's worker finish its jobs, then runs the main thread for ms of clock time. */
    static void settle(long ms) throws Exception {
        // The short sleep lets work started on other threads reach the worker's queue before the
        // empty job is waited on.
        Thread.sleep(5);
        // Waiting on an empty job lets jobs queued before it have their turn.
        Vpn439.worker.submit(() -> { }).get();
        // Advances the looper's clock by ms, which the app's instrumented clock follows, so timed
        // checks come due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // Main-thread tasks just run may have queued more worker jobs; these are waited on too.
        Vpn439.worker.submit(() -> { }).get();
    }

    static void until(BooleanSupplier done) throws Exception {
        // Up to 400 rounds, each sleeping at least 5 ms, before giving up. settle(0) runs due
        // tasks without moving the clock, so waiting here never fires the watchdog's timed steps.
        for (int i = 0; i < 400; i++) {
            settle(0);
            if (done.getAsBoolean()) {
                settle(0); // what the last job handed to the main thread
                return;
            }
        }
        throw new AssertionError("still waiting");
    }

    static void online(int transport) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network has internet, is validated and is not a VPN; it replaces the capabilities of
        // whichever network is active, so a later call switches the transport in place.
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(transport);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static Notification notice() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under NOTIF_ID, which the tests take to mean the VPN is off.
        return shadowOf(nm).getNotification(Vpn439.NOTIF_ID);
    }

    static String conf(String endpoint) {
        // Swaps only the endpoint, e.g. conf("[2001:db8::1]:51820") gives an IPv6 server with the
        // same keys.
        return CONF.replace("vpn.example.net:51820", endpoint);
    }

    static void add(String name, String endpoint) {
        // Adds without the UI; a null result is asserted, so a refused config fails the test here.
        assertNull(Vpn439.add(name, parse(conf(endpoint))));
    }

    /** Long-presses the server row described so and picks item (0 Rename, 1 Remove). */
    static void options(String row, int item) {
        // The row is found by its content description; the long press opens an item list on the
        // latest dialog.
        StartTest.find(VpnPage440.body, row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        IntroTest.idle();
    }

    /** The VPN page's "Get free server", answered by the local WARP service: the VPN comes on with it. */
    Vpn439.Profile freeServerOn() throws Exception {
        // Enqueued before the tap so the sign-up's first request gets this reply.
        warp.enqueue(new MockResponse().setBody(WARP));
        // A null prepare result means Android needs no consent dialog, so turning on goes straight
        // ahead.
        ShadowVpnService.setPrepareResult(null); // the user allowed the VPN before
        openVpn();
        tap(VpnPage440.body, "Get free server");
        until(() -> Vpn439.state == Vpn439.ON);
        // The profile saved from the sign-up reply.
        return WarpFree446.existing();
    }

    @Test public void serverIsAddedByPasteFileAndScanCheckedAndStoredEncrypted() throws Exception {
        MainActivity a = openVpn();
        // A config without its private key is refused with the reason.
        tap(VpnPage440.body, "Paste");
        // Without PrivateKey the config is refused at once, before any naming step.
        fill(CONF.replace("PrivateKey = " + PRIV + "\r\n", ""), "Next");
        shows(top(), "This is not a VPN server file", "PrivateKey is missing in [Interface].");
        tap(top(), "OK");

        tap(VpnPage440.body, "Paste");
        fill(CONF, "Next");
        shows(top(), "Server: vpn.example.net:51820", "1 setting was left out (PostUp/Table/app lists)");
        fill("Home", "Add only");
        until(() -> Vpn439.profiles().size() == 1);
        Vpn439.Profile home = Vpn439.selected();
        assertEquals("Home", home.name);
        // Read as ISO_8859_1, which maps every byte to a character, so the raw bytes can be
        // searched for the key even if they are not text.
        assertFalse(new String(Files.readAllBytes(Vpn439.file(home.id).toPath()), StandardCharsets.ISO_8859_1).contains(PRIV));
        // Vpn439.read returns the decrypted config: PostUp is gone and the private key is back.
        String kept = Vpn439.read(home.id);
        assertFalse(kept.contains("PostUp"));
        assertTrue(kept.contains("PrivateKey = " + PRIV));

        // A .conf file picked in Android's file picker (result 7439).
        Uri picked = Uri.parse("content://files/office.conf");
        shadowOf(a.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(conf("office.example.org:443").getBytes(StandardCharsets.UTF_8)));
        tap(VpnPage440.body, "Add a server");
        // Item 1 of the "Add a server" list is the file picker; item 0 is scan and item 2 is
        // paste.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The file is read off the main thread, so the summary dialog is waited for.
        until(() -> texts(top()).contains("Server: office.example.org:443"));
        fill("Office", "Add only");
        until(() -> Vpn439.profiles().size() == 2);

        // A scanned QR code: the scanner's text reaches the VPN through Smart QR.
        tap(VpnPage440.body, "Add a server");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // No name is typed, so the suggested one is used: the endpoint's host without its port.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("text", conf("203.0.113.9:51820")));
        shows(top(), "Server: 203.0.113.9:51820");
        tap(top(), "Add only");
        until(() -> Vpn439.profiles().size() == 3);
        assertEquals("Server 203.0.113.9", Vpn439.selected().name);
        String page = texts(VpnPage440.body);
        assertTrue(page.contains("Home\nvpn.example.net\n") && page.contains("Office\noffice.example.org\n"));
    }

    @Test public void serverListSelectsRenamesRemovesAndStopsAtItsLimit() throws Exception {
        add("Home", "vpn.example.net:51820");
        add("Office", "office.example.org:443");
        add("Lab", "lab.example.org:443");
        openVpn();
        tap(VpnPage440.body, "Home. Long press for options");
        assertEquals("Home", Vpn439.selected().name);
        assertNotNull(StartTest.find(VpnPage440.body, "Home, selected. Long press for options"));

        options("Office. Long press for options", 0);
        // Rename trims and collapses whitespace: "  Work\tlaptop " becomes "Work laptop".
        fill("  Work\tlaptop ", "Save");
        assertNotNull(StartTest.find(VpnPage440.body, "Work laptop. Long press for options"));

        // Removing the selected server moves the selection to the first one left, "Work laptop".
        options("Home, selected. Long press for options", 1);
        shows(top(), "Remove Home?");
        tap(top(), "Remove");
        assertEquals(List.of("Work laptop", "Lab"), names());
        assertEquals("Work laptop", Vpn439.selected().name);

        // Up to 20 servers; the 21st is refused with the reason.
        for (int i = 3; i <= 20; i++) add("S" + i, "s" + i + ".example.org:443");
        tap(VpnPage440.body, "Add a server");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        IntroTest.idle();
        fill(CONF, "Next");
        tap(top(), "Add only");
        until(() -> texts(top()).contains("Couldn't add the server"));
        shows(top(), "You can keep up to 20 servers. Remove one first.");
        assertEquals(20, Vpn439.profiles().size());
    }

    static List<String> names() {
        List<String> out = new ArrayList<>();
        // In the order profiles() returns them.
        for (Vpn439.Profile p : Vpn439.profiles()) out.add(p.name);
        return out;
    }

    @Test public void vpnTurnsOnWithConsentForBrowserOrPhoneShowsStatsAndTurnsOffFromItsNotification() throws Exception {
        add("Home", "vpn.example.net:51820");
        MainActivity a = openVpn();
        // Android asks for consent (result 7440); a refusal at once means another VPN holds Always-on.
        tap(VpnPage440.body, "Rabex VPN, OFF");
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        shows(top(), "Another VPN app is in the way");
        tap(top(), "OK");
        assertEquals(Vpn439.OFF, Vpn439.state);

        tap(VpnPage440.body, "Rabex VPN, OFF");
        consent = shadowOf(a).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null); // the user chose OK: Android remembers it
        // Turning on completes on the worker, so the state is waited for.
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        until(() -> Vpn439.state == Vpn439.ON);
        assertEquals(Tunnel.State.UP, Vpn439.backend.getState(Vpn439.tunnel));
        Notification n = notice();
        assertEquals("Rabex VPN is on", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Only Rabex Browser \u00b7 Home", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Turn off", n.actions[0].title.toString());
        // Thirteen seconds of clock lets the stats line refresh; with TunnelDevice at zero it
        // shows no traffic and no handshake.
        settle(13_000);
        shows(VpnPage440.body, "VPN is ON\nTap the shield to turn the VPN off\n",
                "\u2193 0 B   \u2191 0 B   \u00b7  Handshake never  \u00b7  No reply from the server yet\n");

        // Switching mode reconnects, so the wait covers both the ON state and the notification's
        // new text.
        tap(VpnPage440.body, "Whole phone");
        until(() -> Vpn439.state == Vpn439.ON && notice() != null
                && "Whole phone \u00b7 Home".equals(notice().extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(Vpn439.MODE_PHONE, Vpn439.mode());

        // The notification's "Turn off" action turns the VPN off and removes the notification.
        notice().actions[0].actionIntent.send();
        until(() -> Vpn439.state == Vpn439.OFF);
        assertNull(notice());
        assertEquals(Tunnel.State.DOWN, Vpn439.backend.getState(Vpn439.tunnel));
        shows(VpnPage440.body, "VPN is OFF\nTap the shield to turn the VPN on\n");
    }

    @Test public void freeServerIsGotFromWarpUsedAndRenewed() throws Exception {
        Vpn439.Profile free = freeServerOn();
        RecordedRequest asked = warp.takeRequest();
        assertEquals("POST", asked.getMethod());
        // The sign-up body carries a key of 44 characters, the base64 length of a 32-byte
        // WireGuard key.
        assertEquals(44, new JSONObject(asked.getBody().readUtf8()).getString("key").length());
        assertEquals(free.id, Vpn439.selected().id);
        assertTrue(Vpn439.read(free.id).contains("Address = 172.16.0.2/32, 2606:4700:110:8a36::2/128\n"));
        // The endpoint stored is the reply's host form, not its v4 address with port 0.
        assertEquals("engage.cloudflareclient.com:2408", WarpWatch447.endpointOf(Vpn439.read(free.id)));
        shows(VpnPage440.body, "Rabex VPN\nOnly Rabex Browser  \u00b7  Free server\n");

        // A new free server replaces the old one, and the VPN that used it goes off.
        warp.enqueue(new MockResponse().setBody(WARP.replace("172.16.0.2", "172.16.0.3")));
        tap(VpnPage440.body, "Get a new free server");
        // The replacement keeps one free server: the old file is deleted and the VPN that used it
        // is turned off.
        until(() -> Vpn439.state == Vpn439.OFF && Vpn439.profiles().size() == 1 && !free.id.equals(WarpFree446.existing().id));
        // Two requests in all: the first sign-up and the renewal.
        assertEquals(2, warp.getRequestCount());
        assertTrue(Vpn439.read(WarpFree446.existing().id).contains("172.16.0.3"));
        assertFalse(Vpn439.file(free.id).exists());
        assertEquals("New free server ready. The VPN stays off.", pill(Act449.get()));
    }

    @Test public void watchdogWalksThePlanThenTurnsTheVpnOffAndSaysWhy() throws Exception {
        Vpn439.Profile free = freeServerOn();
        // Six endpoints: the stored host endpoint, then the v4 address on other ports, then a
        // second address.
        assertEquals(List.of("engage.cloudflareclient.com:2408", "162.159.192.1:500", "162.159.192.1:4500",
                "162.159.192.1:1701", "162.159.195.1:2408", "162.159.195.1:500"), List.of(WarpWatch447.plan));
        // No handshake ever comes: each endpoint of the plan is tried in turn, then the VPN goes off.
        for (int i = 0; i < 60 && !WarpWatch447.NOT_ANSWERING.equals(Vpn439.lastError); i++) settle(1000);
        // Every endpoint of the plan was tried, so step equals its length, 6.
        assertEquals(WarpWatch447.plan.length, WarpWatch447.step);
        // One more second turns the VPN off and raises the dialog saying why.
        settle(1000);
        assertEquals(Vpn439.OFF, Vpn439.state);
        shows(top(), "Free server not answering on this network", "This network (Wi-Fi or mobile data) is blocking every Cloudflare WARP port.");
        tap(top(), "OK");
        shows(VpnPage440.body, "VPN is OFF\nTap the shield to turn the VPN on\n" + WarpWatch447.NOT_ANSWERING);
        // The stored server keeps its own endpoint.
        assertEquals("engage.cloudflareclient.com:2408", WarpWatch447.endpointOf(Vpn439.read(free.id)));
    }

    /** The phone's tunnel: a handshake and traffic counters the test sets, as the device would report them. */
    @Implements(GoBackend.class)
    public static class TunnelDevice {
        /**
         * handshake is a clock time in milliseconds, 0 for none; rx and tx are byte counts. All
         * are static, so freshPhone resets them.
         */
        static long handshake, rx, tx;

        /**
         * The PeerStats constructor and the stats map are reached by reflection; one peer, keyed
         * by PUB, gets rx, tx and handshake in the order the constructor takes them, whichever
         * tunnel is asked.
         */
        @Implementation public Statistics getStatistics(Tunnel t) throws Exception {
            Statistics s = new Statistics();
            Constructor<Statistics.PeerStats> c = Statistics.PeerStats.class.getDeclaredConstructor(long.class, long.class, long.class);
            c.setAccessible(true);
            Field f = Statistics.class.getDeclaredField("stats");
            f.setAccessible(true);
            @SuppressWarnings("unchecked") Map<Key, Statistics.PeerStats> m = (Map<Key, Statistics.PeerStats>) f.get(s);
            m.put(Key.fromBase64(PUB), c.newInstance(rx, tx, handshake));
            return s;
        }
    }

    @Test public void freeServerRemembersTheEndpointThatWorkedPerNetworkAndReconnectsOnANetworkChange() throws Exception {
        Vpn439.Profile free = freeServerOn();
        // Twelve seconds with no handshake moves the watchdog to the plan's second endpoint.
        settle(12_000); // no handshake on the first endpoint: the next one is dialled
        until(() -> Vpn439.state == Vpn439.ON && WarpWatch447.step == 1);
        // A handshake at the current clock time counts as a reply on that endpoint.
        TunnelDevice.handshake = ShadowSystem.currentTimeMillis();
        settle(7_000);
        assertEquals("Free server connected on another port", pill(Act449.get()));
        // The working endpoint is remembered for the current network, Wi-Fi here.
        assertEquals("162.159.192.1:500", Vpn450Net.remembered());

        // The network changes; traffic goes out with nothing back and no new handshake: reconnect on the remembered endpoint.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback registered with ConnectivityManager; it is checked to be registered before
        // being called by hand.
        ConnectivityManager.NetworkCallback cb = Vpn450Net.netCb;
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(cb));
        cb.onAvailable(cm.getActiveNetwork()); // the network in use, reported on registering
        // The second onAvailable is the network change.
        cb.onAvailable(cm.getActiveNetwork());
        settle(0);
        // Bytes go out with rx still 0 and no handshake since the change, which marks the tunnel
        // dead after the change.
        TunnelDevice.tx += 4096;
        // gen rises on each reconnect round, so waiting for it to pass round proves a reconnect
        // happened.
        int round = WarpWatch447.gen;
        settle(30_000);
        until(() -> Vpn439.state == Vpn439.ON && WarpWatch447.gen > round);
        // The reconnect's plan starts at the remembered endpoint.
        assertEquals("162.159.192.1:500", WarpWatch447.plan[0]);
        assertEquals("engage.cloudflareclient.com:2408", WarpWatch447.endpointOf(Vpn439.read(free.id)));
        // On mobile data nothing is remembered yet: the stored endpoint is dialled.
        online(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertNull(Vpn450Net.remembered());
        // Vpn450Net.pre gives the config to dial: with nothing remembered for cellular it keeps
        // the stored endpoint.
        assertEquals("engage.cloudflareclient.com:2408", WarpWatch447.endpointOf(Vpn450Net.pre(free, Vpn439.read(free.id))));
    }

    @Test public void alwaysOnNoticeShowsOnTheVpnPageAndLicencesOpenFromAbout() {
        MainActivity a = openVpn();
        shows(VpnPage440.body, Vpn450Zero.ALWAYS_ON_EN);
        tap(a.rabexNav, "Menu");
        tap(top(), "Settings");
        tap(top(), "About Rabex Browser");
        tap(top(), "Open-source licenses");
        // Each licence title is shown as its own text line.
        shows(top(), "WIREGUARD-ANDROID-NOTICE\n", "WIREGUARD-GO-MIT\n", "GO-BSD-3-CLAUSE\n", "JSOUP-MIT\n", "CHECKER-QUAL-MIT\n");
        tap(top(), "WIREGUARD-GO-MIT");
        shows(top(), "Permission is hereby granted, free of charge");
    }

    @Test public void configChecksNameTheLineOfEachFault() {
        assertEquals("Line 1: [Peer] comes before [Interface].", parse("[Peer]\n" + CONF).error);
        assertEquals("Line 2: PrivateKey is not a valid WireGuard key.", parse("[Interface]\nPrivateKey = abc\n").error);
        assertEquals("Line 8: \"Table2\" is not a WireGuard setting this app can use.",
                parse(CONF.replace("[Peer] # home", "[Peer]\nTable2 = off")).error);
        assertEquals("Line 12: the same peer is listed twice.", parse(CONF + "[Peer]\nPublicKey = " + PUB + "\n").error);
        String noIps = CONF.replace("AllowedIPs = 0.0.0.0/0, ::/0\r\n", "");
        // When the only peer lacks AllowedIPs, the fault is found at the end of the file and no
        // line is named.
        assertEquals("a [Peer] has no AllowedIPs.", parse(noIps).error);
        assertEquals("Line 10: a [Peer] has no AllowedIPs.", parse(noIps + "[Peer]\n").error);
        assertEquals("Line 4: MTU is not a valid number.", parse(CONF.replace("DNS = 1.1.1.1", "MTU = 500")).error);
        // An IPv6 endpoint only in brackets, a port from 1 to 65535.
        Vpn439Conf.Summary v6 = parse(conf("[2001:db8::1]:51820"));
        assertEquals("Server 2001:db8::1", v6.suggestedName);
        assertEquals(51820, v6.endpointPort);
        // An unbracketed IPv6 address, port 0 and a missing port are each refused at the Endpoint
        // line, 10.
        for (String bad : new String[]{"2001:db8::1:51820", "vpn.example.net:0", "vpn.example.net"})
            assertEquals(bad, "Line 10: Endpoint must look like server.example.com:51820.", parse(conf(bad)).error);
        // A byte order mark and keepalive "off" pass; no DNS line and a split tunnel are noted.
        Vpn439Conf.Summary split = parse("\uFEFF" + CONF.replace("DNS = 1.1.1.1\r\n", "").replace("0.0.0.0/0, ::/0", "10.0.0.0/8")
                + "PersistentKeepalive = off\n");
        assertTrue(split.error, split.ok);
        assertEquals(List.of("No DNS line: website names are looked up by your normal network's DNS.",
                "This setup doesn't protect all apps.",
                "1 setting was left out (PostUp/Table/app lists): Rabex Browser does not use them."), split.notes);
    }

    @Test public void savedServerThatCanNoLongerBeOpenedIsRefusedAtTurnOn() throws Exception {
        add("Home", "vpn.example.net:51820");
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // With the key gone the saved file cannot be decrypted, so turning on must fail.
        keys.deleteEntry(Vpn439.ALIAS); // the phone lost the key (restored onto another phone)
        ShadowVpnService.setPrepareResult(null);
        openVpn();
        tap(VpnPage440.body, "Rabex VPN, OFF");
        // Turning on returns to OFF with the reason on the page and no notification.
        until(() -> Vpn439.state == Vpn439.OFF);
        shows(VpnPage440.body, "VPN is OFF", "The saved config can't be opened on this phone any more. Remove it and import it again.");
        assertNull(notice());
        // A server whose file is gone is no longer listed.
        assertTrue(Vpn439.file(Vpn439.selected().id).delete());
        assertTrue(Vpn439.profiles().isEmpty());
    }

    @Test public void vpnOffByAndroidIsToldAndRemovingTheServerInUseTurnsItOff() throws Exception {
        add("Office", "office.example.org:443");
        add("Home", "vpn.example.net:51820");
        ShadowVpnService.setPrepareResult(null);
        openVpn();
        tap(VpnPage440.body, "Rabex VPN, OFF");
        until(() -> Vpn439.state == Vpn439.ON);
        // Removing a server not in use leaves the VPN on.
        options("Office. Long press for options", 1);
        tap(top(), "Remove");
        assertEquals(Vpn439.ON, Vpn439.state);
        // Android (or another VPN app) takes the tunnel down: the page says so.
        Vpn439.backend.setState(Vpn439.tunnel, Tunnel.State.DOWN, null);
        settle(0);
        // The app sees the state change, drops its notification and shows the reason.
        assertNull(notice());
        shows(VpnPage440.body, "VPN is OFF", "VPN turned off by Android or another VPN app. Browsing is not going through the VPN now.");

        tap(VpnPage440.body, "Rabex VPN, OFF");
        until(() -> Vpn439.state == Vpn439.ON);
        options("Home, selected. Long press for options", 1);
        tap(top(), "Remove");
        // Removing the server in use turns the VPN off and leaves the backend's tunnel DOWN.
        until(() -> Vpn439.state == Vpn439.OFF);
        assertTrue(Vpn439.profiles().isEmpty());
        assertEquals(Tunnel.State.DOWN, Vpn439.backend.getState(Vpn439.tunnel));
    }

    @Test public void scanAskedByTheVpnIsRefusedWhenNotAConfigAndACancelledOneLeavesLaterScansToSmartQr() {
        MainActivity a = openVpn();
        tap(VpnPage440.body, "Scan QR");
        // A Wi-Fi QR text is not a WireGuard config line, so the VPN's scan refuses it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("text", "WIFI:S:home;T:WPA;P:secret;;"));
        shows(top(), "This is not a VPN server file", "this is not a WireGuard config line.");
        tap(top(), "OK");

        tap(VpnPage440.body, "Scan QR");
        // A canceled VPN scan must not claim later scans: the next scan, started by Smart QR,
        // opens its URL in the tab.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        SmartQrUi435.launchScanner(a);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("text", "https://example.org/menu"));
        IntroTest.idle();
        assertEquals("https://example.org/menu", shadowOf(a.tab().wv).getLastLoadedUrl());
    }

    @Test public void freeServerSignUpFailureSaysWhy() throws Exception {
        // 429 gets the "busy" message; the 500 that follows gets the general one.
        warp.enqueue(new MockResponse().setResponseCode(429));
        warp.enqueue(new MockResponse().setResponseCode(500));
        MainActivity a = openVpn();
        tap(VpnPage440.body, "Get free server");
        // busy is cleared when the sign-up finishes, so both conditions together mean the answer
        // was handled.
        until(() -> warp.getRequestCount() == 1 && !WarpFree446.busy);
        assertEquals("Cloudflare is busy right now. Try again in a few minutes.", pill(a));
        tap(VpnPage440.body, "Get free server");
        until(() -> warp.getRequestCount() == 2 && !WarpFree446.busy);
        assertEquals("Couldn't get a free server. Check your internet and try again.", pill(a));
        // Neither failure saves a server.
        assertTrue(Vpn439.profiles().isEmpty());
    }

    @Test public void watchdogRules() {
        // The profile's own endpoint first, the assigned one next, then the other ports, each once.
        assertEquals(List.of("162.159.192.1:4500", "engage.cloudflareclient.com:2408", "162.159.192.1:500",
                "162.159.192.1:1701", "162.159.195.1:2408", "162.159.195.1:500"), List.of(WarpWatch447.plan("162.159.192.1:4500")));
        // An endpoint without a port is refused, and a config with no Endpoint line cannot take
        // one; both give null.
        assertNull(WarpWatch447.withEndpoint(CONF, "162.159.192.1"));
        assertNull(WarpWatch447.withEndpoint("[Interface]\n", "162.159.192.1:500"));
        // Dead: up over 3 minutes, over 2 KB sent, nothing back.
        assertTrue(Vpn450Net.dead(180_001, 2049, 0));
        assertFalse(Vpn450Net.dead(180_000, 4096, 0));
        assertFalse(Vpn450Net.dead(600_000, 4096, 1));
        // After a network change: no handshake since, over 512 bytes out, nothing back.
        assertTrue(Vpn450Net.deadAfterChange(100, 200, 513, 0));
        assertFalse(Vpn450Net.deadAfterChange(300, 200, 4096, 0));
        // A remembered endpoint is kept 7 days on its network.
        Vpn450Net.remember("162.159.192.1:1701");
        assertEquals("162.159.192.1:1701", Vpn450Net.remembered());
        // A value that is not an endpoint is ignored, keeping the earlier one.
        Vpn450Net.remember("not an endpoint");
        assertEquals("162.159.192.1:1701", Vpn450Net.remembered());
        // The looper's clock moves past KEEP_MS, and the remembered endpoint expires.
        ShadowLooper.idleMainLooper(Vpn450Net.KEEP_MS + 1, TimeUnit.MILLISECONDS);
        assertNull(Vpn450Net.remembered());
    }
}
