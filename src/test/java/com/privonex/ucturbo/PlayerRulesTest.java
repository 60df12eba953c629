/*
 * Checks the player's rules and error paths directly, mostly through static helpers, with
 * Robolectric supplying the Android context. One test drives the player with view intents to a
 * missing file and to a file in the app's own data, then calls the gate's verdict and mark checks
 * on their own. The others cover bookmark, A-B and resume arithmetic, the play history's cap,
 * subtitle parsing in three formats, track parsing from catalog JSON, the HTTP core's header
 * handling across a redirect between two local servers, and the live-download data source reading
 * a partly written file. The live-download test resets the engine singleton first and stops its
 * background looper last, so its engine does not carry into other tests.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.PlayerTest.player;
import static com.privonex.ucturbo.PlayerTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The rules, branches and error paths the player's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    @Test public void viewIntentsAreGatedAndAMissingFileIsExplained() {
        // A file another app hands over that is not there: the player says why and closes on request.
        File gone = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Gone.mp4");
        // The latest dialog after start is the error, and its text names the file without its
        // extension: Gone.mp4 shows as Gone.
        PlayerActivity p = player(view(gone, "video/mp4"));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(PdfPhone.texts(error.getWindow().getDecorView()).contains("This file is no longer on the device.\n\nGone\n"));
        // getBoolean defaults to true here, so this passes only if the player stored the opening
        // flag as false after the failed open.
        assertFalse(p.getSharedPreferences("uct", 0).getBoolean("plOpening", true));
        PlayerTest.button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(p.isFinishing());

        // The app's own private files and providers are not opened for another app.
        File own = PlayerTest.file("own.mp4", 10);
        // renameTo moves the test file into the app's internal files directory, so the intent
        // points into private data.
        File inData = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.mp4");
        own.renameTo(inData);
        PlayerActivity refused = player(view(inData, "video/mp4"));
        assertTrue(refused.isFinishing());
        // The refused player finishes with no engine made, so its player field stays null.
        assertNull(refused.player);
        String pkg = "com.privonex.ucturbo";
        // verdict takes the scheme, authority, path, resolved path, the app's data directory and
        // its package; the app's own files provider is refused even for a plain path.
        assertFalse(PlayerGate447.verdict("content", pkg + ".files", "/x.mp4", "/x.mp4", "/data/d", pkg));
        String saved = VdSavedAudioProvider.uri(0).getAuthority();
        // The saved-audio provider passes only with a numeric id: /f/42 is accepted, /f/x is not,
        // while another app's provider passes.
        assertTrue(PlayerGate447.verdict("content", saved, "/f/42", "/f/42", "/data/d", pkg));
        assertFalse(PlayerGate447.verdict("content", saved, "/f/x", "/f/x", "/data/d", pkg));
        assertTrue(PlayerGate447.verdict("content", "com.other.app", "/v/1", "/v/1", "/data/d", pkg));
        // A file path is judged by its resolved form: /sdcard/../data/d/a.mp4 resolves into the
        // data directory and is refused.
        assertFalse(PlayerGate447.verdict("file", null, "/sdcard/../data/d/a.mp4", "/data/d/a.mp4", "/data/d", pkg));
        // With no resolved path the file is refused as well.
        assertFalse(PlayerGate447.verdict("file", null, "/sdcard/a.mp4", null, "/data/d", pkg));
        // An internal intent passes as it is; a forged mark does not.
        Intent forged = view(gone, "video/mp4").putExtra(PlayerGate447.KEY, "guess");
        // A value under the gate's key that mark did not produce is rejected.
        assertFalse(PlayerGate447.internal(forged));
        assertTrue(PlayerGate447.internal(PlayerGate447.mark(new Intent())));
    }

    @Test public void bookmarksAbRepeatAndResumeRules() {
        // Thirty marks at 0, 10 000, … 290 000 ms fill the list.
        long[] marks = {};
        for (int i = 0; i < 30; i++) marks = PlayerMarks.add(marks, i * 10_000L);
        // Within a second of a mark is the same mark; a 31st drops the earliest.
        assertSame(marks, PlayerMarks.add(marks, 20_500L));
        // A new mark at 400 000 pushes out the earliest, 0: the list stays at 30, now with 10 000
        // first and 400 000 last.
        long[] more = PlayerMarks.add(marks, 400_000L);
        assertEquals(30, more.length);
        assertEquals(10_000L, more[0]);
        assertEquals(400_000L, more[29]);
        // parse skips the non-number and the negative value and returns the rest sorted, 1200
        // before 5000.
        assertArrayEquals(new long[]{1200, 5000}, PlayerMarks.parse(" 5000, x,-3,1200"));
        // Neither range is accepted: 5000..5500 with a duration of 0, nor 5000..9000 whose B lies
        // past an 8000 ms duration.
        assertFalse(PlayerMarks.validRange(5000, 5500, 0));
        assertFalse(PlayerMarks.validRange(5000, 9000, 8000));
        // abJump returns A once the position reaches B (9000 gives 5000) and -1, no jump, just
        // before it at 8999.
        assertEquals(5000, PlayerMarks.abJump(9000, 5000, 9000));
        assertEquals(-1, PlayerMarks.abJump(8999, 5000, 9000));

        // Resume only what is worth it: not the first 5 s, not the finished end, not an unknown length.
        assertFalse(PlayerPositionState.save(4_999, 120_000));
        assertTrue(PlayerPositionState.save(60_000, 120_000));
        // 118 000 of 120 000 counts as complete, so save refuses it; a length of 0 is not saved
        // either.
        assertTrue(PlayerPositionState.complete(118_000, 120_000));
        assertFalse(PlayerPositionState.save(118_000, 120_000));
        assertFalse(PlayerPositionState.save(60_000, 0));
        PlayHist hist = new PlayHist(RuntimeEnvironment.getApplication());
        // 105 entries overflow the history; list keeps 100, newest first.
        for (int i = 0; i < 105; i++) hist.put("k" + i, "n", 6000, 60_000);
        // Putting k3 again moves it to the front under its new name instead of adding a second k3.
        hist.put("k3", "again", 7000, 60_000);
        List<JSONObject> list = hist.list();
        assertEquals(100, list.size());
        assertEquals("again", list.get(0).optString("name"));
        assertEquals(1, Collections.frequency(keys(list), "k3"));
        // An entry with no known length is not stored, so find returns null.
        hist.put("z", "no length", 7000, 0);
        assertNull(hist.find("z"));
    }

    /**
     * Collects each entry's key field so duplicates can be counted; optString gives an empty
     * string where the key is missing.
     */
    static List<String> keys(List<JSONObject> list) {
        List<String> out = new java.util.ArrayList<>();
        for (JSONObject o : list) out.add(o.optString("key"));
        return out;
    }

    @Test public void subtitleFilesOfEachFormatBecomeTimedLines() {
        // SRT with CRLF endings: 01:00:01,5 reads the short fraction as 500 ms, giving 3 600 000 +
        // 1 000 + 500 = 3 601 500; the italic tags are stripped, and the second block, with no
        // time line, is dropped.
        List<PlayerActivity.Cue> srt = PlayerActivity.parseSubs(
                "1\r\n01:00:01,5 --> 01:00:02,250\r\n<i>Hi</i> there\r\n\r\n2\r\nno time here\r\n");
        assertEquals(1, srt.size());
        assertEquals(3_601_500, srt.get(0).start);
        assertEquals(3_602_250, srt.get(0).end);
        assertEquals("Hi there", srt.get(0).text);
        // VTT cues in MM:SS.mmm form come back sorted by start, so First at 1 s precedes Second at
        // 5 s.
        List<PlayerActivity.Cue> vtt = PlayerActivity.parseSubs(
                "WEBVTT\n\n00:05.000 --> 00:06.000\nSecond\n\n00:01.000 --> 00:02.000\nFirst\n");
        assertEquals("First", vtt.get(0).text);
        assertEquals(5000, vtt.get(1).start);
        // ASS times count hundredths, so 0:00:03.50 is 3 500 ms; Text is the last field, so its
        // comma stays, {\b1} is removed and \N becomes a newline, and the Dialogue line with a bad
        // start is skipped.
        List<PlayerActivity.Cue> ass = PlayerActivity.parseSubs("[Events]\nFormat: Layer, Start, End, Style, Name, "
                + "MarginL, MarginR, MarginV, Effect, Text\nDialogue: 0,0:00:01.00,0:00:03.50,Default,,0,0,0,,"
                + "{\\b1}Line one\\Nline, two\nDialogue: 0,bad,0:00:04.00,Default,,0,0,0,,Skipped\n");
        assertEquals(1, ass.size());
        assertEquals(3500, ass.get(0).end);
        assertEquals("Line one\nline, two", ass.get(0).text);
    }

    @Test public void audiusListsOnlyOpenTracksAndStreamsOnlyFromItsOrigin() throws Exception {
        // An open track with its duration in seconds, a relative permalink, http artwork and an
        // empty artist name.
        JSONObject open = new JSONObject("{\"id\":\"A1\",\"title\":\"Song\",\"is_streamable\":true,\"duration\":90,"
                + "\"user\":{\"name\":\"\"},\"permalink\":\"/a/song\",\"artwork\":{\"480x480\":\"http://x/a.jpg\"}}");
        AudiusCatalog.Track t = AudiusCatalog.parse(open);
        // 90 s becomes 90 000 ms, the permalink is joined to the site's https origin, the
        // non-https artwork is dropped to an empty string, and the empty name falls back to the
        // localized Unknown artist.
        assertEquals(90_000, t.durationMs);
        assertEquals("https://audius.co/a/song", t.page);
        assertEquals("", t.art);
        assertEquals(UiText.t("Unknown artist"), t.artist);
        // Any stream conditions, a false is_streamable or an id with path characters each make
        // parse return null.
        assertNull(AudiusCatalog.parse(new JSONObject(open.toString()).put("stream_conditions", new JSONObject())));
        assertNull(AudiusCatalog.parse(new JSONObject(open.toString()).put("is_streamable", false)));
        assertNull(AudiusCatalog.parse(new JSONObject(open.toString()).put("id", "../x")));
        // isStream accepts only https to the exact API host with a track path ending in /stream; a
        // longer host, plain http and a path without /stream fail.
        assertTrue(AudiusCatalog.isStream("https://api.audius.co/v1/tracks/A1/stream?app_name=RabexBrowser"));
        assertFalse(AudiusCatalog.isStream("https://api.audius.co.evil/v1/tracks/A1/stream"));
        assertFalse(AudiusCatalog.isStream("http://api.audius.co/v1/tracks/A1/stream"));
        assertFalse(AudiusCatalog.isStream("https://api.audius.co/v1/tracks/A1"));
    }

    @Test public void webMediaHopsCarryPageHeadersButNoCredentialsAcrossOrigins() throws Exception {
        // Two local servers: the page redirects to the CDN, which serves a partial range.
        MockWebServer page = new MockWebServer(), cdn = new MockWebServer();
        page.start();
        cdn.start();
        try {
            page.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", cdn.url("/v.mp4")));
            cdn.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 100-149/1000")
                    .setBody(new okio.Buffer().write(new byte[50])));
            // The cookie supplier answers sid=1 only for URLs on the page server's port, so the
            // CDN gets no cookie from it; the last argument holds the page's extra headers.
            PlayerHttpCore core = new PlayerHttpCore(url -> url.contains(":" + page.getPort() + "/") ? "sid=1" : null,
                    false, "Page UA", Collections.singletonMap("Referer", "https://site.example/watch?v=1"));
            // Asks for 50 bytes from offset 100 with a caller Authorization header; open returns
            // the 50-byte length of the 206 reply.
            long n = core.open(page.url("/media").toString(), "GET", null, 100, 50,
                    Collections.singletonMap("Authorization", "Bearer t"));
            assertEquals(50, n);
            // All 50 bytes arrive in one read into a larger buffer; the next read returns -1 at
            // the end.
            assertEquals(50, core.read(new byte[80], 0, 80));
            assertEquals(-1, core.read(new byte[8], 0, 8));
            RecordedRequest first = page.takeRequest(), second = cdn.takeRequest();
            assertEquals("sid=1", first.getHeader("Cookie"));
            assertEquals("Bearer t", first.getHeader("Authorization"));
            assertEquals("https://site.example/watch?v=1", first.getHeader("Referer"));
            // After the cross-origin hop the range and the page's user agent stay, Authorization
            // is gone, Cookie is empty and Referer is cut to the site origin.
            assertEquals("bytes=100-149", second.getHeader("Range"));
            assertEquals("Page UA", second.getHeader("User-Agent"));
            assertNull(second.getHeader("Authorization"));
            assertEquals("", second.getHeader("Cookie"));
            assertEquals("https://site.example/", second.getHeader("Referer"));
            core.close();
            // A 404 makes open throw an IOException carrying the status instead of returning a
            // length.
            cdn.enqueue(new MockResponse().setResponseCode(404));
            try {
                core.open(cdn.url("/gone.mp4").toString(), "GET", null, 0, -1, Collections.emptyMap());
                throw new AssertionError("a 404 opened");
            } catch (IOException expected) {
                assertEquals("Media HTTP 404", expected.getMessage());
            }
        } finally {
            // Both servers shut down even when an assertion fails.
            page.shutdown();
            cdn.shutdown();
        }
    }

    @Test public void liveDownloadReadsWrittenBytesWaitsAndFailsWithTheDownload() throws Exception {
        // Clears the engine singleton so get builds a fresh engine for this test.
        DlEngine.instance = null;
        DlEngine e = DlEngine.get(RuntimeEnvironment.getApplication());
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            DlCore.Item item = new DlCore.Item();
            // The item never needs to reach this address: the test writes the temporary file and
            // the progress by hand.
            item.url = "http://127.0.0.1:9/clip.mp3";
            item.name = "clip.mp3";
            e.add(item, false);
            // The temp file holds 1000 bytes, but the segment's pos of 600 marks only the first
            // 600 as written.
            java.nio.file.Files.write(new File(item.tmp).toPath(), new byte[1000]);
            DlCore.Seg seg = new DlCore.Seg(0, 999);
            seg.pos = 600;
            item.segs.add(seg);
            item.total = 1000;
            item.status = DlCore.DOWNLOADING;
            new PrefixRoutingDataSource.Factory(RuntimeEnvironment.getApplication(), () -> null);
            PrefixLiveDataSource live = new PrefixLiveDataSource();
            // open reports the item's total, 1000, as the length.
            assertEquals(1000, live.open(new DataSpec(Uri.parse(DlLivePlay.uri(item)))));
            // The first read stops at the written part: 600 of the 4096 asked for.
            assertEquals(600, live.read(new byte[4096], 0, 4096));
            // An interrupt, as the player sends when it cancels or releases, ends a waiting read.
            Thread cancel = new Thread(() -> { try { live.read(new byte[10], 0, 10); } catch (IOException ignored) {} });
            cancel.start();
            Thread.sleep(300);
            cancel.interrupt();
            cancel.join(5000);
            assertFalse("the read waits on after an interrupt", cancel.isAlive());
            // Past the written part the read waits; the download failing ends it with its reason.
            Future<Integer> waiting = reader.submit(() -> live.read(new byte[10], 0, 10));
            Thread.sleep(300);
            assertFalse(waiting.isDone());
            // The waiting read sees the FAILED status and throws with the item's error in its
            // message.
            item.error = "disk full";
            item.status = DlCore.FAILED;
            try {
                waiting.get(5, TimeUnit.SECONDS);
                throw new AssertionError("read on after the failure");
            } catch (java.util.concurrent.ExecutionException failed) {
                assertEquals("Rabex Browser live playback: Download failed: disk full", failed.getCause().getMessage());
            }
            live.close();
            // A finished download of unknown size reads to its end.
            item.status = DlCore.COMPLETED;
            item.total = -1;
            PrefixLiveDataSource done = new PrefixLiveDataSource();
            assertEquals(C.LENGTH_UNSET, done.open(new DataSpec(Uri.parse(DlLivePlay.uri(item)))));
            assertEquals(1000, done.read(new byte[4096], 0, 4096));
            assertEquals(C.RESULT_END_OF_INPUT, done.read(new byte[4096], 0, 4096));
            done.close();
            try {
                // An address not built by DlLivePlay.uri is refused at open.
                new PrefixLiveDataSource().open(new DataSpec(Uri.parse("rabex-dl://item/x/clip.mp3")));
                throw new AssertionError("a bad address opened");
            } catch (IOException expected) {
                assertTrue(expected.getMessage().endsWith("Not a live download address"));
            }
        } finally {
            // shutdownNow interrupts any read still waiting; the engine is paused and its
            // background looper quit, then the main looper runs what was posted.
            reader.shutdownNow();
            e.pauseAll();
            e.bg.getLooper().quitSafely();
            ShadowLooper.idleMainLooper();
        }
    }
}
