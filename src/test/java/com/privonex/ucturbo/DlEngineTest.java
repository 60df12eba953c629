/*
 * Checks the download engine end to end against a local test server: transfers split or not by
 * range support, pause and resume, retry after a drop, redirects and SHA-256 checks. It also
 * checks the pure rules beside the engine: queue order and free slots, which network a download
 * waits for, data: link decoding and naming, and HLS and DASH stream plans. setUp fakes a Wi-Fi
 * network and makes a fresh engine for each test, and tearDown pauses everything, ends the
 * engine's background looper and stops the server. Transfer tests queue an item, poll its status
 * with DlHost.await, then read the saved file back.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules downloads rest on: transfers as the engine runs them, queue order, waits, data: links, stream plans. */
@RunWith(RobolectricTestRunner.class)
public class DlEngineTest {
    /**
     * 1,500,000 bytes is large enough for several ranged connections and for the pause test to
     * stop after 200,000 bytes with data still left.
     */
    final byte[] body = DlHost.bytes(1_500_000, 7);
    DlHost.Server server;
    Application app;
    DlEngine e;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        server = new DlHost.Server(body);
        // Clearing the shared instance makes get() build a new engine, so no queue or thread from
        // an earlier test carries over.
        DlEngine.instance = null;
        e = DlEngine.get(app);
    }

    @After public void tearDown() throws Exception {
        e.pauseAll();
        // Ends the engine's background thread; without this each test would leave a looper
        // running.
        e.bg.getLooper().quitSafely();
        server.web.shutdown();
    }

    /** What the New download sheet hands the engine. */
    DlCore.Item queue(String path, String sha256) {
        // Fills in the fields the New download sheet sets, then hands the item to the engine with
        // add(item, true).
        DlCore.Item item = new DlCore.Item();
        item.url = server.url(path);
        item.name = "data.bin";
        item.mime = "application/octet-stream";
        item.expectedSha256 = sha256;
        e.add(item, true);
        return item;
    }

    byte[] saved(DlCore.Item item) throws Exception {
        // Reads the finished file through finalUri, the content URI the engine reports, so the
        // test sees what a user would open.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(item.finalUri))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DlEngine.copy(in, out);
            return out.toByteArray();
        }
    }

    @Test public void serverWithoutRangesGetsOneConnection() throws Exception {
        // With range requests off, the download must fall back to a single transfer; the server's
        // list of ranges is printed on failure.
        server.rangesOn = false;
        DlCore.Item item = queue("/file.bin", "");
        DlHost.await("completion", () -> item.status == DlCore.COMPLETED);
        assertArrayEquals(body, saved(item));
        assertFalse(item.ranges);
        assertEquals("one transfer after the probe: " + server.ranges, 1, server.transfers());
    }

    /**
     * A 3-byte file split evenly across 4 connections leaves some with no bytes, and the download
     * must still complete with the exact content.
     */
    @Test public void fileSmallerThanItsConnectionsStillCompletes() throws Exception {
        server.files.put("/tiny.bin", new byte[]{1, 2, 3});
        DlCore.Item item = new DlCore.Item();
        item.url = server.url("/tiny.bin");
        item.name = "tiny.bin";
        // Media transfers split evenly by the item's connections (4) rather than in pieces; the
        // local server answers for the media host.
        item.publicMediaTransport = true;
        // The property sends media-host requests to the local server; the finally block clears it
        // so later tests are not redirected.
        System.setProperty("rabex.media.local", server.web.getHostName() + ":" + server.web.getPort());
        try {
            e.add(item, true);
            // Waiting for either end state lets a failure show item.error in the message instead
            // of a timeout.
            DlHost.await("end", () -> item.status == DlCore.COMPLETED || item.status == DlCore.FAILED);
        } finally { System.clearProperty("rabex.media.local"); }
        assertEquals(item.error, DlCore.COMPLETED, item.status);
        assertArrayEquals(new byte[]{1, 2, 3}, saved(item));
    }

    @Test public void pauseThenResumeContinuesFromSavedBytes() throws Exception {
        // A slow server makes sure the pause lands mid-transfer, so the kept byte count is
        // strictly between 0 and the file size.
        server.slow = true;
        DlCore.Item item = queue("/file.bin", "");
        DlHost.await("progress", () -> item.done.get() > 200_000);
        e.pause(item.id);
        DlHost.await("pause", () -> item.status == DlCore.PAUSED && !item.running);
        long kept = item.done.get();
        assertTrue(kept > 0 && kept < body.length);
        // Only ranges requested after the resume are checked, so ranges from before the pause
        // can't satisfy the check.
        int before = server.ranges.size();
        server.slow = false;
        e.resume(item.id);
        DlHost.await("completion", () -> item.status == DlCore.COMPLETED);
        assertArrayEquals(body, saved(item));
        boolean fromSaved = false;
        // A resume from saved bytes asks for a range that does not start at 0, for example
        // bytes=500000-; requests that only start over from 0 would fail here.
        for (String r : server.ranges.subList(before, server.ranges.size())) fromSaved |= r.startsWith("bytes=") && !r.startsWith("bytes=0-");
        assertTrue("resumed ranges: " + server.ranges.subList(before, server.ranges.size()), fromSaved);
    }

    @Test public void droppedConnectionIsRetriedFromItsPosition() throws Exception {
        server.dropOnce = true;
        DlCore.Item item = queue("/file.bin", "");
        DlHost.await("completion", () -> item.status == DlCore.COMPLETED);
        // The server resets dropOnce after cutting a connection, so false here proves the drop
        // happened and was retried.
        assertFalse(server.dropOnce);
        assertTrue(item.retries >= 1);
        assertArrayEquals(body, saved(item));
    }

    @Test public void redirectIsFollowed() throws Exception {
        DlCore.Item item = queue("/moved", "");
        DlHost.await("completion", () -> item.status == DlCore.COMPLETED);
        // After following the redirect, the item's url holds the final address.
        assertTrue(item.url.endsWith("/file.bin"));
        assertArrayEquals(body, saved(item));
    }

    @Test public void wrongHashAndMissingFileFail() throws Exception {
        String sha = DownloadsTest.hex(MessageDigest.getInstance("SHA-256").digest(body));
        // Every occurrence of the first hex digit is replaced with a different digit, so the
        // expected hash is wrong but still well formed.
        DlCore.Item wrong = queue("/file.bin", sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'));
        DlCore.Item missing = queue("/gone.bin", "");
        DlHost.await("checks", () -> wrong.status == DlCore.FAILED && missing.status == DlCore.FAILED);
        assertTrue(wrong.error, wrong.error.contains("SHA-256 mismatch"));
        // Failed downloads leave an empty finalUri, so nothing partial is offered as a result.
        assertEquals("", wrong.finalUri);
        assertEquals("", missing.finalUri);
        DlCore.Item right = queue("/file.bin", sha);
        DlHost.await("check", () -> right.status == DlCore.COMPLETED);
        assertEquals("SHA-256 matches the expected value", right.verify);
    }

    /**
     * Builds an item that sets only the fields the queue order reads.
     */
    static DlCore.Item row(long id, int priority, boolean force, long created) {
        DlCore.Item item = new DlCore.Item();
        item.id = id;
        item.priority = priority;
        item.force = force;
        item.created = created;
        return item;
    }

    @Test public void queueStartsForcedThenHigherPriorityThenOlderWithinFreeSlots() {
        List<DlCore.Item> q = new ArrayList<>(Arrays.asList(row(1, 1, false, 100), row(2, 3, false, 300),
                row(3, 0, true, 400), row(4, 3, false, 200), row(5, 3, false, 200)));
        // Order: forced row 3 first, then priority 3 with the older created time (4 and 5 at 200
        // before 2 at 300), then priority 1. List.sort is stable, so the tie between 4 and 5 keeps
        // the input order.
        q.sort(Queue452.ORDER);
        long[] order = q.stream().mapToLong(i -> i.id).toArray();
        assertArrayEquals(new long[]{3, 4, 5, 2, 1}, order);
        // Blocked rows take no slot: two running of three leaves one start, for the first unblocked row.
        assertEquals(1, Queue452.startable(q, 2, 3, i -> i.id == 3));
        // All 3 slots busy: nothing may start.
        assertEquals(0, Queue452.startable(q, 3, 3, i -> false));
    }

    @Test public void waitsFollowTheNetworkEachDownloadNeeds() {
        // The row's own choice wins; without one, its Wi-Fi box or (outside the video saver) the global rules mean Wi-Fi.
        assertEquals(2, DownloadNetworkPolicy.effective(2, false, true, true, true));
        assertEquals(1, DownloadNetworkPolicy.effective(0, true, true, false, false));
        assertEquals(1, DownloadNetworkPolicy.effective(0, false, false, false, true));
        assertEquals(0, DownloadNetworkPolicy.effective(0, true, false, true, true));
        // Per-item network codes decide the wait: all 1 waits for Wi-Fi, only 2 and 3 waits for
        // mobile, and a mix of 1 and 2 takes any network. With no items, the two flags choose
        // between ANY and NONE.
        assertEquals(DlWait448.WIFI, DlWait448.kind(new int[]{1, 1}, false, true));
        assertEquals(DlWait448.MOBILE, DlWait448.kind(new int[]{2, 3}, false, true));
        assertEquals(DlWait448.ANY, DlWait448.kind(new int[]{1, 2}, false, true));
        assertEquals(DlWait448.ANY, DlWait448.kind(new int[0], true, true));
        assertEquals(DlWait448.NONE, DlWait448.kind(new int[0], true, false));
    }

    @Test public void dataLinksDecodeAsTheirHeaderSays() throws Exception {
        String plain = "data:text/plain;charset=utf-8,1+1%3D2%20%E2%9C%93";
        assertArrayEquals(new String[]{"text/plain", "0"}, Dl450Blob.meta(plain));
        // Percent-decoding leaves + as it is and turns %3D into =, %20 into a space, and the three
        // UTF-8 bytes %E2%9C%93 into one check mark.
        assertEquals("1+1=2 \u2713", new String(Dl450Blob.decode(plain, Dl450Blob.meta(plain)), "UTF-8"));
        String png = "data:image/png;base64,aGk=";
        // The second meta field is 1 for a base64 body and 0 for a percent-encoded one; aGk=
        // decodes to hi.
        assertArrayEquals(new String[]{"image/png", "1"}, Dl450Blob.meta(png));
        assertEquals("hi", new String(Dl450Blob.decode(png, Dl450Blob.meta(png)), "UTF-8"));
        // A data link without the comma that ends the header has no meta and gives null.
        assertNull(Dl450Blob.meta("data:no comma"));
        assertEquals("download.svg", Dl450Blob.name(null, "image/svg+xml"));
        // With no disposition the name falls back to download plus the MIME type's extension; a
        // filename without an extension gets .bin for octet-stream.
        assertEquals("report.bin", Dl450Blob.name("attachment; filename=\"report\"", "application/octet-stream"));
    }

    /**
     * Passes only when the plan throws an IOException. fail() throws an AssertionError, which is
     * not an Exception, so an accepted plan is not caught here.
     */
    static void refused(String why, ThrowingRunnable plan) {
        try {
            plan.run();
            fail(why + " was accepted");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected instanceof IOException);
        }
    }

    /**
     * Lets the lambdas passed to refused throw checked exceptions.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void streamPlansRefuseLiveAndEncryptedAndCountSegments() throws Exception {
        String base = "http://media.example/v/";
        // Init map plus two byte ranges of one file gives 3 segments. The second range, given as
        // 50 with no offset, starts where the first ended: 0 plus 100.
        StreamPlan hls = StreamPlan.hlsMedia(base + "a.m3u8", "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n"
                + "#EXT-X-BYTERANGE:100@0\nall.m4s\n#EXT-X-BYTERANGE:50\nall.m4s\n#EXT-X-ENDLIST\n");
        // Rebuilding the plan from its JSON must keep the segment list, so a saved plan can be
        // read back.
        StreamPlan back = StreamPlan.parse(hls.json());
        assertEquals(3, back.tracks.get(0).segments.size());
        assertEquals(100, back.tracks.get(0).segments.get(2).start);
        assertEquals(base + "init.mp4", back.tracks.get(0).segments.get(0).url);
        // No ENDLIST marks a live playlist; an AES-128 key marks encryption; STREAM-INF marks a
        // master playlist. Each one must throw an IOException.
        refused("live HLS", () -> StreamPlan.hlsMedia(base + "a.m3u8", "#EXTM3U\n#EXTINF:4,\ns.ts\n"));
        refused("encrypted HLS", () -> StreamPlan.hlsMedia(base + "a.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:4,\ns.ts\n#EXT-X-ENDLIST\n"));
        refused("a master playlist", () -> StreamPlan.hlsMedia(base + "m.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n"));
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\"><Period>"
                + "<AdaptationSet contentType=\"video\"><Representation id=\"v1\" bandwidth=\"900\" height=\"720\">"
                + "<SegmentTemplate initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number%03d$.m4s\" duration=\"4\"/>"
                + "</Representation></AdaptationSet><AdaptationSet contentType=\"audio\"><Representation id=\"a1\" bandwidth=\"64\">"
                + "<SegmentTemplate media=\"a/$Time$.m4s\" timescale=\"10\"><SegmentTimeline><S t=\"0\" d=\"50\" r=\"1\"/></SegmentTimeline></SegmentTemplate>"
                + "</Representation></AdaptationSet></Period></MPD>";
        // Video: duration 4 over PT10S gives 3 numbered segments (10 / 4 rounded up) after the
        // init file, with $Number%03d$ padding 1 to 001. Audio: a timeline of t=0, d=50, r=1 gives
        // segments at times 0 and 50, so the second is a/50.m4s.
        List<StreamPlan.Track> tracks = StreamPlan.dashTracks(base + "m.mpd", mpd);
        assertEquals(Arrays.asList(base + "v1/init.mp4", base + "v1/001.m4s", base + "v1/002.m4s", base + "v1/003.m4s"),
                Arrays.asList(tracks.get(0).segments.stream().map(s -> s.url).toArray()));
        assertEquals("audio", tracks.get(1).kind);
        assertEquals(base + "a/50.m4s", tracks.get(1).segments.get(1).url);
        // A dynamic (live) manifest is refused, and a ContentProtection element is refused when
        // checked through MediaManifest.dash.
        refused("live DASH", () -> StreamPlan.dashTracks(base + "m.mpd", mpd.replace("static", "dynamic")));
        refused("protected DASH", () -> MediaManifest.dash(base + "m.mpd", mpd.replace("<Representation id=\"v1\"", "<ContentProtection/><Representation id=\"v1\"")));
    }
}
