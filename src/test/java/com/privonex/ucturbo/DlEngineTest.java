package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** Downloads through the engine as the New download sheet queues them, from a local server. */
@RunWith(RobolectricTestRunner.class)
public class DlEngineTest {
    final byte[] body = new byte[1_500_000];
    final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    volatile boolean rangesOn = true, slow, dropOnce;
    volatile String etag = "\"v1\"";
    MockWebServer server;
    Application app;
    DlEngine e;

    @Before public void setUp() throws Exception {
        new Random(7).nextBytes(body);
        app = RuntimeEnvironment.getApplication();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                if (r.getPath().equals("/moved")) return new MockResponse().setResponseCode(302).setHeader("Location", "/file.bin");
                String range = r.getHeader("Range");
                ranges.add(range == null ? "none" : range);
                MockResponse m = new MockResponse().setHeader("ETag", etag).setHeader("Content-Type", "application/octet-stream");
                int from = 0, to = body.length - 1;
                if (rangesOn && range != null) {
                    String[] p = range.substring(6).split("-");
                    from = Integer.parseInt(p[0]);
                    if (p.length > 1 && !p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
                    m.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                }
                m.setBody(new Buffer().write(body, from, to - from + 1));
                if (slow) m.throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS);
                if (dropOnce && from > 0 && to - from > 100_000) { dropOnce = false; m.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY); }
                return m;
            }
        });
        server.start();
        DlEngine.instance = null;
        e = DlEngine.get(app);
    }

    @After public void tearDown() throws Exception {
        e.pauseAll();
        e.bg.getLooper().quitSafely();
        server.shutdown();
    }

    void network(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        if (e != null) e.netAt = 0;
    }

    /** What the New download sheet hands the engine. */
    DlCore.Item queue(String path, String sha256) {
        DlCore.Item item = new DlCore.Item();
        item.url = server.url(path).toString();
        item.name = "data.bin";
        item.mime = "application/octet-stream";
        item.expectedSha256 = sha256;
        e.add(item, true);
        return item;
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    byte[] saved(DlCore.Item item) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(item.finalUri))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DlEngine.copy(in, out);
            return out.toByteArray();
        }
    }

    int transfers() {
        int n = 0;
        for (String r : new ArrayList<>(ranges)) if (!r.equals("bytes=0-0")) n++;
        return n;
    }

    @Test public void fileArrivesWholeOverSeveralRangedConnections() throws Exception {
        DlCore.Item item = queue("/file.bin", "");
        await("completion", () -> item.status == DlCore.COMPLETED);
        assertArrayEquals(body, saved(item));
        assertTrue("ranged pieces: " + ranges, transfers() >= 2);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DlService.class.getName(), service.getComponent().getClassName());
        // The list survives the process: a fresh engine reads it back.
        DlEngine.instance = null;
        DlCore.Item again = DlEngine.get(app).get(item.id);
        assertEquals(DlCore.COMPLETED, again.status);
        assertEquals(item.finalUri, again.finalUri);
    }

    @Test public void serverWithoutRangesGetsOneConnection() throws Exception {
        rangesOn = false;
        DlCore.Item item = queue("/file.bin", "");
        await("completion", () -> item.status == DlCore.COMPLETED);
        assertArrayEquals(body, saved(item));
        assertFalse(item.ranges);
        assertEquals("one transfer after the probe: " + ranges, 1, transfers());
    }

    @Test public void pauseThenResumeContinuesFromSavedBytes() throws Exception {
        slow = true;
        DlCore.Item item = queue("/file.bin", "");
        await("progress", () -> item.done.get() > 200_000);
        e.pause(item.id);
        await("pause", () -> item.status == DlCore.PAUSED && !item.running);
        long kept = item.done.get();
        assertTrue(kept > 0 && kept < body.length);
        int before = ranges.size();
        slow = false;
        e.resume(item.id);
        await("completion", () -> item.status == DlCore.COMPLETED);
        assertArrayEquals(body, saved(item));
        boolean fromSaved = false;
        for (String r : ranges.subList(before, ranges.size())) fromSaved |= r.startsWith("bytes=") && !r.startsWith("bytes=0-");
        assertTrue("resumed ranges: " + ranges.subList(before, ranges.size()), fromSaved);
    }

    @Test public void droppedConnectionIsRetriedFromItsPosition() throws Exception {
        dropOnce = true;
        DlCore.Item item = queue("/file.bin", "");
        await("completion", () -> item.status == DlCore.COMPLETED);
        assertFalse(dropOnce);
        assertTrue(item.retries >= 1);
        assertArrayEquals(body, saved(item));
    }

    @Test public void redirectIsFollowed() throws Exception {
        DlCore.Item item = queue("/moved", "");
        await("completion", () -> item.status == DlCore.COMPLETED);
        assertTrue(item.url.endsWith("/file.bin"));
        assertArrayEquals(body, saved(item));
    }

    @Test public void changedFileAndWrongHashAreRefused() throws Exception {
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(body));
        DlCore.Item wrong = queue("/file.bin", sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'));
        await("hash check", () -> wrong.status == DlCore.FAILED);
        assertTrue(wrong.error, wrong.error.contains("SHA-256 mismatch"));
        assertEquals("", wrong.finalUri);

        slow = true;
        DlCore.Item item = queue("/file.bin", sha);
        await("progress", () -> item.done.get() > 200_000);
        e.pause(item.id);
        await("pause", () -> item.status == DlCore.PAUSED && !item.running);
        etag = "\"v2\"";
        e.resume(item.id);
        await("refusal", () -> item.status == DlCore.FAILED && !item.running);
        assertTrue(item.restartRequired);
        assertEquals("", item.finalUri);
    }

    @Test public void waitsForWifiThenNotificationPauseReachesTheReceiver() throws Exception {
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        slow = true;
        DlCore.Item item = new DlCore.Item();
        item.url = server.url("/file.bin").toString();
        item.name = "data.bin";
        item.networkMode = 1;
        e.add(item, true);
        await("wait", () -> "Waiting for Wi-Fi".equals(item.blocked) && DlWait448.scheduled == DlWait448.WIFI);
        network(NetworkCapabilities.TRANSPORT_WIFI);
        e.kick();
        await("start", () -> item.running && item.done.get() > 0);
        // The notification's Pause button (test_config names no manifest, so the receiver is registered here).
        app.registerReceiver(new DlReceiver(), new IntentFilter("uct.dl.PAUSE"), Context.RECEIVER_NOT_EXPORTED);
        e.action("uct.dl.PAUSE", item.id).send();
        await("pause from the notification", () -> item.status == DlCore.PAUSED && !item.running);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 255));
        return s.toString();
    }
}
