/*
 * Checks the video saver's pieces without any screen. frames walks VdMp3Encoder output header by
 * header, and encode feeds that encoder a 440 Hz sine, so the MP3 test runs the two as a pair.
 * candidates serves a player response from a MockWebServer, points rabex.youtube.host at it, and
 * passes the extracted StreamInfo through BrowserNpFormatAdapter.map and
 * BrowserNpCandidateJson.encode; VideoSaverTest serves the same PLAYER text. The size test drives
 * VdSourceSizesV2.check with a counting probe and a chosen clock. The last test checks
 * PublicMediaAddress and the rabex.media.local route of DownloadConnection.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/** The video saver's core without its screens: MP3 encoding, YouTube metadata, size checks. */
@RunWith(RobolectricTestRunner.class)
public class VideoSaverCoreTest {
    /** Walks MP3 frames as a decoder does; returns {frames, rate index, bitrate index, silent granules}. */
    static int[] frames(byte[] mp3, int channels) {
        // Indexed by the header's 4-bit bitrate field, so index 14 is 320 kbps and 11 is 192 kbps;
        // index 15 would run past the table and throw.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        // Indexed by the 2-bit sample-rate field: 0 is 44.1 kHz, 1 is 48 kHz, 2 is 32 kHz; the
        // reserved value 3 throws here.
        int[] rates = {44100, 48000, 32000};
        // rate and bitrate are overwritten by every frame, so the values returned are those of the
        // last frame.
        int at = 0, count = 0, rate = -1, bitrate = -1, silent = 0;
        while (at < mp3.length) {
            // Big-endian 32-bit header of the current frame; a file cut inside its last header
            // indexes past the array and fails with an exception rather than an assertion.
            int h = (mp3[at] & 255) << 24 | (mp3[at + 1] & 255) << 16 | (mp3[at + 2] & 255) << 8 | mp3[at + 3] & 255;
            // 0xFFFB is eleven sync bits, version bits 11 for MPEG-1, layer bits 01 for Layer III
            // and the protection bit set, meaning no CRC follows the header.
            assertEquals("sync, MPEG-1, Layer III, no CRC", 0xFFFB, h >>> 16);
            rate = h >>> 10 & 3;
            bitrate = h >>> 12 & 15;
            // Channel-mode bits: 3 is single channel and 0 plain stereo, so joint or dual stereo
            // output fails here.
            assertEquals(channels == 1 ? 3 : 0, h >>> 6 & 3);
            // A Layer III frame is 144000 × kbps / rate bytes, rounded down, plus the padding bit;
            // at 320 kbps and 44.1 kHz that is 1044, or 1045 with padding.
            int length = 144000 * kbps[bitrate] / rates[rate] + (h >>> 9 & 1);
            // MPEG-1 side info is 17 bytes for one channel and 32 for two; used sums the coded
            // bits of every granule and channel.
            int side = channels == 1 ? 17 : 32, used = 0;
            // Side info: main_data_begin, private bits, scfsi, then 59 bits per granule and channel.
            StringBuilder s = new StringBuilder();
            // Each side-info byte becomes exactly eight characters, left-padded with zeros, so bit
            // offsets below map straight to string indexes.
            for (int i = 0; i < side; i++) s.append(String.format("%8s", Integer.toBinaryString(mp3[at + 4 + i] & 255)).replace(' ', '0'));
            // main_data_begin, the first nine bits, must be zero: main data then starts right
            // after this frame's side info, so each frame can be checked on its own.
            assertEquals("no bit reservoir", 0, Integer.parseInt(s.substring(0, 9), 2));
            // Offset of the first part2_3_length: 9 bits of main_data_begin, then 5 private bits
            // and 4 scfsi bits for mono (18), or 3 private bits and 2 × 4 scfsi bits for stereo
            // (20).
            int q = channels == 1 ? 18 : 20;
            // Two granules per frame, each holding one 59-bit block per channel, in
            // granule-then-channel order.
            for (int g = 0; g < 2 * channels; g++, q += 59) {
                // part2_3_length, 12 bits: the scale-factor and Huffman bits coded for this
                // granule and channel.
                int part23 = Integer.parseInt(s.substring(q, q + 12), 2);
                // big_values, the next 9 bits, counts value pairs among 576 spectral lines, so it
                // cannot exceed 288.
                assertTrue(Integer.parseInt(s.substring(q + 12, q + 21), 2) <= 288);
                used += part23;
                // A block with no coded bits counts as silent; callers compare this count with
                // frames × 2 granules × channels.
                if (part23 == 0) silent++;
            }
            // Without a bit reservoir nothing may spill into later frames, so all coded bits must
            // fit in the bytes after the 4-byte header and the side info.
            assertTrue("main data fits the frame", used <= (length - 4 - side) * 8);
            at += length;
            count++;
        }
        // The loop advances by whole frame lengths, so equality means the last frame ends on the
        // file's last byte with nothing trailing.
        assertEquals("frames tile the file", mp3.length, at);
        return new int[] {count, rate, bitrate, silent};
    }

    /**
     * Encodes a 440 Hz sine of the given amplitude in chunks of up to 1000 sample frames and
     * returns every byte the encoder wrote, including what finish returns.
     */
    static byte[] encode(int rate, int channels, int kbps, int samples, double amplitude) {
        VdMp3Encoder encoder = new VdMp3Encoder(rate, channels, kbps);
        // 7200 + 64 Ki × 5 / 4 = 89120 bytes, reused by every encode and finish call; the count
        // each returns says how much of it to copy out.
        byte[] buffer = new byte[7200 + (64 * 1024 * 5) / 4];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Interleaved across channels and reused: each round rewrites only the first n × channels
        // entries, and i / channels gives the sample frame, so both channels carry the same tone.
        short[] pcm = new short[1000 * channels];
        // done counts sample frames, so the tone's phase runs on across chunks; the last chunk is
        // shorter when samples is not a multiple of 1000.
        for (int done = 0; done < samples; done += 1000) {
            int n = Math.min(1000, samples - done);
            for (int i = 0; i < n * channels; i++)
                pcm[i] = (short) (amplitude * Math.sin((done + i / channels) * 2 * Math.PI * 440 / rate));
            out.write(buffer, 0, encoder.encode(pcm, n, buffer));
        }
        // The frame counts the callers assert include the bytes finish returns here.
        out.write(buffer, 0, encoder.finish(buffer));
        encoder.close();
        return out.toByteArray();
    }

    @Test public void pcmEncodesToMp3FramesADecoderAccepts() {
        // One second of 44.1 kHz stereo: 38 whole frames, the padded rest, and the delay frame.
        int[] stereo = frames(encode(44100, 2, 320, 44100, 12000), 2);
        assertEquals(40, stereo[0]);
        // Rate index 0 in the last frame: 44.1 kHz as asked.
        assertEquals(0, stereo[1]);
        // Bitrate index 14: the requested 320 kbps.
        assertEquals(14, stereo[2]);
        // 40 frames × 2 granules × 2 channels would be 160 silent blocks; fewer means some of the
        // tone was coded.
        assertTrue("sound is coded", stereo[3] < 40 * 4);
        // 22.05 kHz mono is raised to 32 kHz, its bitrate capped at 192 kbps.
        int[] mono = frames(encode(22050, 1, 320, 22050, 12000), 1);
        // Index 2 is 32 kHz and index 11 is 192 kbps.
        assertEquals(2, mono[1]);
        assertEquals(11, mono[2]);
        // 22050 samples raised to 32 kHz are 32000 samples; 32000 / 1152 = 27.8, so 27 whole
        // frames, one padded and one delay frame make 29.
        assertEquals(29, mono[0]);
        // Silence codes no main data at all.
        assertEquals(2 * 2 * 6, frames(encode(48000, 2, 128, 4800, 0), 2)[3]);
        // 300 is not one of the table's bitrates, so the constructor must refuse it.
        try { new VdMp3Encoder(44100, 2, 300); fail(); } catch (IllegalArgumentException expected) {}
    }

    /**
     * A player response with six adaptive formats: 1080p video as mp4 and webm with plain URLs, a
     * 720p entry typed OTF, a 480p entry with signatureCipher and no url, and mp4 and webm audio.
     */
    static final String PLAYER = """
        {"playabilityStatus":{"status":"OK"},
         "videoDetails":{"videoId":"dQw4w9WgXcQ","title":"Test clip","lengthSeconds":"213","isLive":false},
         "streamingData":{"adaptiveFormats":[
          {"itag":137,"url":"https://rr1---sn-a.googlevideo.com/videoplayback?itag=137","mimeType":"video/mp4; codecs=\\"avc1.640028\\"","height":1080},
          {"itag":248,"url":"https://rr1---sn-a.googlevideo.com/videoplayback?itag=248","mimeType":"video/webm; codecs=\\"vp9\\"","height":1080},
          {"itag":136,"url":"https://rr1---sn-a.googlevideo.com/videoplayback?itag=136","mimeType":"video/mp4; codecs=\\"avc1.4d401f\\"","height":720,"type":"FORMAT_STREAM_TYPE_OTF"},
          {"itag":135,"signatureCipher":"s=x","mimeType":"video/mp4; codecs=\\"avc1.4d401e\\"","height":480},
          {"itag":140,"url":"https://rr1---sn-a.googlevideo.com/videoplayback?itag=140","mimeType":"audio/mp4; codecs=\\"mp4a.40.2\\""},
          {"itag":251,"url":"https://rr1---sn-a.googlevideo.com/videoplayback?itag=251","mimeType":"audio/webm; codecs=\\"opus\\""}]}}""";

    /**
     * Enqueues exactly one response per call, so each extraction meets its own body; the server
     * URL loses its trailing slash before it becomes the YouTube host. An IOException from
     * extraction or mapping reaches the caller.
     */
    static String candidates(MockWebServer server, String body) throws IOException {
        server.enqueue(new MockResponse().setBody(body));
        System.setProperty("rabex.youtube.host", server.url("/").toString().replaceAll("/$", ""));
        StreamInfo info = StreamInfo.getInfo("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        return BrowserNpCandidateJson.encode("dQw4w9WgXcQ", info.getName(), info.getDuration(),
                BrowserNpFormatAdapter.map("dQw4w9WgXcQ", info.getId(), info.getStreamType(),
                        info.getDuration(), info.getVideoOnlyStreams(), info.getAudioStreams()));
    }

    @Test public void youtubeMetadataFromLocalServerBecomesPairableCandidates() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            JSONObject root = new JSONObject(candidates(server, PLAYER));
            // The only request so far; its path and JSON body show the extractor asked the local
            // player endpoint for this video id.
            RecordedRequest asked = server.takeRequest();
            assertEquals("/youtubei/v1/player?prettyPrint=false", asked.getPath());
            assertTrue(asked.getBody().readUtf8().contains("\"videoId\":\"dQw4w9WgXcQ\""));
            assertEquals("Test clip", root.getString("title"));
            assertEquals(213, root.getLong("duration"));
            // The DASH-only 720p and the ciphered 480p drop out; each codec keeps its container.
            JSONArray formats = root.getJSONArray("formats");
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < formats.length(); i++) {
                JSONObject f = formats.getJSONObject(i);
                seen.add(f.getString("id") + ":" + f.getString("kind") + ":" + f.getString("ext") + ":"
                        + f.getString("vcodec") + ":" + f.getString("acodec"));
            }
            // Order follows PLAYER; an mp4 audio source is labelled m4a, and the codec of the side
            // a format lacks reads "none".
            assertEquals(List.of("137:video:mp4:avc1.640028:none", "248:video:webm:vp9:none",
                    "140:audio:m4a:none:mp4a.40.2", "251:audio:webm:none:opus"), seen);

            // A live stream, and a format outside googlevideo.com, stop the whole mapping.
            for (String bad : new String[] {PLAYER.replace("\"isLive\":false", "\"isLive\":true"),
                    PLAYER.replace("rr1---sn-a.googlevideo.com/videoplayback?itag=140", "cdn.example.org/a.m4a")}) {
                // Each bad body is enqueued by its own candidates call; only the thrown
                // IOException is checked, not its message.
                try { candidates(server, bad); fail(); } catch (IOException expected) {}
            }
            // Video alone cannot be paired.
            try { candidates(server, PLAYER.replace("audio/", "audio/x-")); fail(); }
            catch (IOException expected) { assertEquals("No supported lossless source pair", expected.getMessage()); }
        }
    }

    @Test public void sourceSizesAreProbedOnceEachAndSummedPerPair() throws Exception {
        Map<String, AtomicInteger> probes = new ConcurrentHashMap<>();
        // Counts calls per URL; a URL ending in "broken" throws, audio URLs report 1000 bytes and
        // all others 5000.
        VdSourceSizesV2.Probe probe = url -> {
            probes.computeIfAbsent(url, k -> new AtomicInteger()).incrementAndGet();
            if (url.endsWith("broken")) throw new IOException("no length");
            return url.endsWith("audio") ? 1000 : 5000;
        };
        // 1080 pairs video with audio (5000 + 1000 = 6000), 720 pairs the throwing URL with the
        // same audio, and audio stands alone with an empty second URL; one audio URL serves all
        // three.
        List<VdSourceSizes.Target> targets = List.of(new VdSourceSizes.Target("1080", "https://v/video", "https://v/audio"),
                new VdSourceSizes.Target("720", "https://v/broken", "https://v/audio"),
                new VdSourceSizes.Target("audio", "https://v/audio", ""));
        VdSourceSizes.Snapshot[] last = new VdSourceSizes.Snapshot[1];
        // The fourth argument is the cancel callback, the sixth the clock and the last the
        // deadline; a clock of 0 against 60000 leaves time for every probe.
        new VdSourceSizesV2().check(targets, () -> true, probe, url -> {}, s -> last[0] = s,
                () -> 0L, 60_000);
        // checked counts targets, including the one whose size failed.
        assertEquals(3, last[0].checked);
        // The 720 target has no byte entry at all: one failing URL makes the whole pair
        // unavailable even though its audio half was measured.
        assertEquals(Map.of("1080", 6000L, "audio", 1000L), last[0].bytes);
        assertEquals(List.of("720"), new ArrayList<>(last[0].unavailable));
        // Three distinct URLs, each probed once, though the audio URL appears in three targets.
        probes.values().forEach(count -> assertEquals(1, count.get()));

        // Past the deadline nothing is probed and every target is unavailable.
        probes.clear();
        // The clock reads 10, already past the deadline of 5.
        new VdSourceSizesV2().check(targets, () -> true, probe, url -> {}, s -> last[0] = s, () -> 10L, 5);
        assertTrue(probes.isEmpty());
        assertEquals(3, last[0].unavailable.size());
        // More than 40 targets are refused before any probe.
        List<VdSourceSizes.Target> many = new ArrayList<>();
        // 41 targets, one more than the limit of 40.
        for (int i = 0; i < 41; i++) many.add(new VdSourceSizes.Target("t" + i, "https://v/" + i, ""));
        try { new VdSourceSizesV2().check(many, () -> true, probe, url -> {}, s -> {}, () -> 0L, 60_000); fail(); }
        catch (IOException expected) { assertFalse(expected.getMessage().isEmpty()); }
        // Probes still hanging at the deadline are cancelled then, not after a wait per worker.
        CountDownLatch cancelled = new CountDownLatch(1);
        List<VdSourceSizes.Target> slow = List.of(new VdSourceSizes.Target("a", "https://v/s1", ""),
                new VdSourceSizes.Target("b", "https://v/s2", ""), new VdSourceSizes.Target("c", "https://v/s3", ""));
        long start = System.currentTimeMillis();
        // Each probe waits up to 5 s on the latch; the cancel callback counts it down, releasing
        // every waiting probe at once. The clock is real time and the deadline 300 ms ahead.
        new VdSourceSizesV2().check(slow, () -> true, url -> { cancelled.await(5, TimeUnit.SECONDS); throw new IOException("stopped"); },
                url -> cancelled.countDown(), s -> last[0] = s, System::currentTimeMillis, start + 300);
        // Three probes waiting their full 5 s would take well over 3 s, so returning sooner shows
        // cancellation came at the deadline.
        assertTrue("returned at the deadline", System.currentTimeMillis() - start < 3000);
        assertEquals(3, last[0].unavailable.size());
    }

    /**
     * Loopback, private, shared-address, benchmarking and documentation IPv4 ranges, IPv6 loopback
     * and unique-local, and IPv4 link-local must all be rejected, while a routable public address
     * is accepted.
     */
    @Test public void publicMediaRequestsReachOnlyPublicAddressesUnlessTheLocalServerStandsIn() throws Exception {
        for (String a : new String[] {"127.0.0.1", "10.1.2.3", "192.168.0.1", "100.64.0.1", "198.18.0.1", "203.0.113.5", "::1", "fd00::1", "169.254.1.1"})
            assertFalse(a, PublicMediaAddress.publicAddress(InetAddress.getByName(a)));
        assertTrue(PublicMediaAddress.publicAddress(InetAddress.getByName("8.8.8.8")));
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("ok"));
            // Without rabex.media.local, a URL naming the local server's address and port is
            // refused with this message.
            try { new DownloadConnection(server.url("/a.mp4").url(), true).getResponseCode(); fail(); }
            catch (IOException expected) { assertEquals("Analysis port is not supported", expected.getMessage()); }
            // With the property set, a request to a public https host is sent to the local server
            // instead.
            System.setProperty("rabex.media.local", "127.0.0.1:" + server.getPort());
            try {
                assertEquals(200, new DownloadConnection(new URL("https://cdn.example.org/a.mp4"), true).getResponseCode());
                // The request still carries the original host name in its Host header.
                assertEquals("cdn.example.org", server.takeRequest().getHeader("Host"));
            } finally { System.clearProperty("rabex.media.local"); }
        }
    }
}
