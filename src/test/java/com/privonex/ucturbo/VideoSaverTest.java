/*
 * Runs the video saver's user journeys against MainActivity under Robolectric. start routes every
 * site and media host to one MockWebServer whose dispatcher serves the files map, honours HEAD and
 * byte ranges, and records each request in asked. A test loads a page, answers the script the app
 * evaluated with JSON built by item and opt, then finds and taps views by label across the
 * front-most popup and dialogs. Downloads are awaited by polling the engine's items with until,
 * which idles the main looper between checks, and saved bytes are read back through the content
 * resolver and MediaFiles.read. stop clears the routing properties and winds the engine down so
 * the next test builds a new one.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The video saver's jobs from the app's start. A local server stands in for the sites and their
 * media hosts (rabex.media.local, rabex.youtube.host, rabex.x.syndication); the test answers the
 * page scripts a WebView would run, and MediaFiles is the phone's demuxer and muxer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaFiles.Extractor.class, MediaFiles.Muxer.class})
public class VideoSaverTest {
    // Intro text of the Video Downloader screen; finding it shows the screen is open.
    static final String VD = "One link. One clear flow.\nCheck first. Choose the file.";
    // Path to body served by the dispatcher; a key may carry a query string, so one path can serve
    // different bodies. The server thread reads it while the test writes.
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    // One "METHOD host+path" entry per request in arrival order, appended on the server's thread
    // and read by the test.
    final List<String> asked = new CopyOnWriteArrayList<>();
    MockWebServer server;
    MainActivity a;

    @Before public void start() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // full keeps the query; path drops everything from the first "?", so "/watch?v=1"
                // can be served from the key "/watch".
                String full = r.getPath(), path = full.replaceAll("\\?.*", "");
                asked.add(r.getMethod() + " " + r.getHeader("Host") + full);
                // An exact key with its query wins over the bare path, which is how itag=137 and
                // itag=140 get different bodies.
                byte[] b = files.containsKey(full) ? files.get(full) : files.get(path);
                // Missing files answer 404, except paths under /locked, which answer 403 for the
                // refused analysis case.
                if (b == null) return new MockResponse().setResponseCode(path.startsWith("/locked") ? 403 : 404);
                // Content-Type comes from the path alone: playlists, JPEGs, the two JSON
                // endpoints, and video/mp4 for everything else.
                String type = path.endsWith(".m3u8") || path.startsWith("/master") ? "application/vnd.apple.mpegurl"
                        : path.endsWith(".jpg") ? "image/jpeg" : path.startsWith("/tweet") || path.startsWith("/youtubei") ? "application/json" : "video/mp4";
                MockResponse m = new MockResponse().setHeader("Content-Type", type);
                String range = r.getHeader("Range");
                // HEAD answers only the length, which size checks show as tile sizes such as 2048
                // bytes → "2.00 KB".
                if (r.getMethod().equals("HEAD")) return m.setHeader("Content-Length", b.length);
                if (range == null) return m.setBody(new Buffer().write(b));
                // The header reads "bytes=from-to"; substring(6) drops "bytes=", and an open end
                // such as "bytes=100-" splits into one part, taken to the last byte.
                String[] p = range.substring(6).split("-");
                // The end is clamped to the last byte: "bytes=0-99999" on 2048 bytes serves 0 to
                // 2047.
                int from = Integer.parseInt(p[0]), to = p.length > 1 ? Math.min(Integer.parseInt(p[1]), b.length - 1) : b.length - 1;
                // 206 with Content-Range "bytes 0-2047/2048" and exactly to - from + 1 bytes of
                // body.
                return m.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + b.length)
                        .setBody(new Buffer().write(b, from, to - from + 1));
            }
        });
        server.start();
        String local = "127.0.0.1:" + server.getPort();
        // media.local takes host:port, while the YouTube and syndication hosts take a full http
        // base URL; all three reach the same server.
        System.setProperty("rabex.media.local", local);
        System.setProperty("rabex.youtube.host", "http://" + local);
        System.setProperty("rabex.x.syndication", "http://" + local);
        // Cleared before the app starts so it builds a new engine instead of reusing one from an
        // earlier test.
        DlEngine.instance = null;
        a = StartTest.start();
        // Reports the active network as Wi-Fi with internet, so the app sees an internet-capable
        // Wi-Fi link.
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Installed before any test queues a video, so video rows can be written into Downloads.
        videoRowsInDownloads();
    }

    @After public void stop() throws Exception {
        for (String p : new String[] {"rabex.media.local", "rabex.youtube.host", "rabex.x.syndication"}) System.clearProperty(p);
        DlEngine e = DlEngine.instance;
        // Paused before its background looper quits; quitSafely still lets messages already due
        // run.
        if (e != null) { e.pauseAll(); e.bg.getLooper().quitSafely(); }
        // Cleared so no later test sees this test's engine.
        DlEngine.instance = null;
        server.shutdown();
    }

    /**
     * Robolectric's MediaStore refuses video rows outside DCIM, Movies and Pictures even in the
     * Downloads collection, which Android allows; the host inserts them as plain files first.
     */
    static void videoRowsInDownloads() {
        // Every call but insert goes straight to the original provider, so queries, updates, opens
        // and deletes all see the same rows.
        ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        ContentProvider host = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return media.query(u, p, s, a, o); }
            @Override public String getType(Uri u) { return media.getType(u); }
            @Override public int delete(Uri u, String s, String[] a) { return media.delete(u, s, a); }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return media.update(u, v, s, a); }
            @Override public ParcelFileDescriptor openFile(Uri u, String m) throws java.io.FileNotFoundException { return media.openFile(u, m); }
            @Override public Uri insert(Uri u, ContentValues v) {
                String mime = v.getAsString(MediaStore.MediaColumns.MIME_TYPE);
                // Non-video rows, and rows without a MIME type, are inserted unchanged.
                if (mime == null || !mime.startsWith("video/")) return media.insert(u, v);
                // The row is first inserted under a generic binary type the provider accepts, then
                // updated to the caller's MIME type and display name, so it ends with the values
                // the app asked for.
                ContentValues plain = new ContentValues(v), fix = new ContentValues();
                plain.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
                Uri row = media.insert(u, plain);
                fix.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                fix.put(MediaStore.MediaColumns.DISPLAY_NAME, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
                media.update(row, fix, null, null);
                return row;
            }
        };
        ProviderInfo info = new ProviderInfo();
        // Registered under the "media" authority, so later resolver calls on MediaStore URIs reach
        // this wrapper.
        info.authority = "media";
        host.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal("media", host);
    }

    // --- acting as the user and as the page ---

    static void idle() { ShadowLooper.idleMainLooper(); }

    // Polls every 20 ms for up to 30 s, idling the main looper before each new check so posted UI
    // work can run; the final idle flushes what the last step posted. On timeout the
    // AssertionError names what was awaited.
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out: " + what);
            idle();
        }
        idle();
    }

    /** Loads the page in the current tab as the WebView reports it: started, then finished. */
    WebView load(String url) {
        // go posts work, so the looper is idled before the tab's WebView is read.
        a.go(url);
        idle();
        WebView wv = a.tab().wv;
        // Reported through the WebViewClient the app set; the finish is what makes it evaluate its
        // collection script, as the first test checks.
        finished(wv, url);
        return wv;
    }

    static void finished(WebView wv, String url) {
        // Started before finished, the order a real page load reports.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        idle();
    }

    /** The page's answer to the last script the app ran in it (Robolectric runs no page script). */
    static void answer(WebView wv, String json) throws InterruptedException {
        // The JSON is quoted into a string literal, the form evaluateJavascript hands back for a
        // string result. The short sleep lets background work started by the callback post its
        // results before the looper is idled.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
        Thread.sleep(50);
        idle();
    }

    static String item(String title, String... options) {
        // No escaping is done: titles must not contain quotes.
        return "{\"title\":\"" + title + "\",\"options\":[" + String.join(",", options) + "]}";
    }

    static String opt(String url, String mime, String kind, int height, String label) {
        // loaded is true only for a positive height, so height 0 marks a source of unknown
        // quality; opt("u", "video/mp4", "video", 720, "HD") yields loaded true and height 720.
        return "{\"url\":\"" + url + "\",\"mime\":\"" + mime + "\",\"kind\":\"" + kind + "\",\"label\":\"" + label
                + "\",\"loaded\":" + (height > 0) + ",\"height\":" + height + "}";
    }

    static List<View> windows() {
        // Front-most first: the latest popup if it still shows, then shown dialogs from newest to
        // oldest.
        List<View> out = new ArrayList<>();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p != null && p.isShowing()) out.add(p.getContentView());
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).isShowing()) out.add(ds.get(i).getWindow().getDecorView());
        return out;
    }

    static View find(View v, java.util.function.Predicate<View> match) {
        // A hidden view hides its whole subtree, so nothing under it can match.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Depth-first in child order; the first match wins.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), match);
            if (hit != null) return hit;
        }
        return null;
    }

    static boolean says(View v, String label) {
        CharSequence d = v.getContentDescription();
        // && binds tighter than ||: a content description or a TextView's text equal to label is
        // enough.
        return d != null && label.contentEquals(d) || v instanceof TextView && label.contentEquals(((TextView) v).getText());
    }

    static View shown(String label) {
        for (View w : windows()) { View v = find(w, x -> says(x, label)); if (v != null) return v; }
        return null;
    }

    /** The text of the first shown view whose text starts with prefix. */
    static String starting(String prefix) {
        for (View w : windows()) {
            View v = find(w, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith(prefix));
            if (v != null) return ((TextView) v).getText().toString();
        }
        return null;
    }

    /** Taps the labelled row, tile, button or list item in the front-most window. */
    static void tap(String label) {
        // Windows are tried front to back, and the first that shows the label takes the tap. List
        // rows match by their adapter item's string; other views prefer a clickable match. A view
        // inside an AdapterView is clicked as an item at its position so the list's listener
        // fires; otherwise the tap goes to the nearest clickable ancestor.
        for (View w : windows()) {
            ListView list = (ListView) find(w, x -> x instanceof ListView);
            // A list row is clicked with a null view, and i as both position and id.
            if (list != null) for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) { list.performItemClick(null, i, i); idle(); return; }
            View v = find(w, x -> says(x, label) && x.isClickable());
            // Falls back to an unclickable labelled view, whose clickable ancestor takes the tap
            // below.
            if (v == null) v = find(w, x -> says(x, label));
            if (v == null) continue;
            for (View c = v; c.getParent() instanceof View; c = (View) c.getParent())
                if (c.getParent() instanceof AdapterView) {
                    AdapterView<?> l = (AdapterView<?>) c.getParent();
                    int at = l.getPositionForView(c);
                    l.performItemClick(c, at, at);
                    idle();
                    return;
                }
            while (!v.isClickable()) v = (View) v.getParent();
            v.performClick();
            idle();
            return;
        }
        // No window showed the label at all.
        throw new AssertionError("Not shown: " + label);
    }

    static String toast() {
        // The toast view carries RabexToast.TAG and holds its text as its first child; shown
        // windows are searched before the decor view of RabexToast.current's activity.
        for (View w : windows()) { View t = w.findViewWithTag(RabexToast.TAG); if (t != null) return ((TextView) ((ViewGroup) t).getChildAt(0)).getText().toString(); }
        Activity act = RabexToast.current.get();
        View t = act.getWindow().getDecorView().findViewWithTag(RabexToast.TAG);
        return t == null ? null : ((TextView) ((ViewGroup) t).getChildAt(0)).getText().toString();
    }

    /** Opens the Video Downloader from the menu's My Tools and pastes link. */
    void videoDownloader() {
        // Only opens the screen through Menu, My Tools and Video Downloader; paste enters the
        // link.
        StartTest.find(a.rabexNav, "Menu").performClick();
        idle();
        tap("My Tools");
        tap("Video Downloader");
    }

    static void paste(String link) {
        EditText field = null;
        // The first EditText in the front-most window that has one.
        for (View w : windows()) if (field == null) field = (EditText) find(w, x -> x instanceof EditText);
        field.setText(link);
        // Tapping Download submits the link, so what shows next comes from this one tap.
        tap("Download");
    }

    DlCore.Item download(String url) {
        // Null until the engine has a row for url.
        for (DlCore.Item it : a.dl().e.items) if (it.url.equals(url)) return it;
        return null;
    }

    DlCore.Item saved(String url) throws InterruptedException {
        // Waits for COMPLETED, so a failed or paused download ends in the 30 s timeout.
        until("download of " + url, () -> download(url) != null && download(url).status == DlCore.COMPLETED);
        return download(url);
    }

    byte[] bytes(DlCore.Item it) throws Exception {
        // Reads the finished file through the URI the engine stored in finalUri.
        try (InputStream in = a.getContentResolver().openInputStream(Uri.parse(it.finalUri))) { return in.readAllBytes(); }
    }

    /** The payloads of a saved media file, in order. */
    List<String> samples(DlCore.Item it) throws Exception {
        List<String> out = new ArrayList<>();
        // MediaFiles.read yields one Object[] per sample with the payload bytes at index 1,
        // decoded here as UTF-8.
        for (Object[] s : MediaFiles.read(bytes(it))) out.add(new String((byte[]) s[1], StandardCharsets.UTF_8));
        return out;
    }

    static byte[] media(String mime, int first, String... payloads) {
        // LinkedHashMap keeps the format keys in insertion order.
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("mime", mime);
        // Video samples get a 720 height; audio gets 44.1 kHz stereo.
        if (mime.startsWith("video")) f.put("height", 720); else { f.put("sample-rate", 44100); f.put("channel-count", 2); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Sample i is stamped first + i seconds in microseconds: media("video/avc", 4, "HIGH1")
        // gives one sample at 4 000 000 µs, where the second 4-second HLS segment starts.
        for (int i = 0; i < payloads.length; i++) out.writeBytes(MediaFiles.sample(f, (first + i) * 1_000_000L, payloads[i].getBytes()));
        return out.toByteArray();
    }

    // --- the jobs ---

    @Test public void mediaButtonAppearsOnMediaPagesListsSourcesAndStartsOneKnownFile() throws Exception {
        // Only song.mp3 is served; the Clip sources exist only in the script answers.
        files.put("/song.mp3", "ID3 song".getBytes());
        WebView wv = load("https://media.example/plain");
        // Finishing the load makes the app evaluate MediaQualityUi.COLLECT.
        assertEquals(MediaQualityUi.COLLECT, shadowOf(wv).getLastEvaluatedJavascript());
        answer(wv, "[]");
        // An empty list leaves the button absent or not visible.
        assertTrue("no media, no button", a.fabButton == null || a.fabButton.getVisibility() != View.VISIBLE);

        // Two items: Clip with a 720p mp4 and an unknown-quality webm, and Song with one mp3.
        String two = "[" + item("Clip", opt("https://cdn.media.example/a.mp4", "video/mp4", "video", 720, ""),
                opt("https://cdn.media.example/a.webm", "", "video", 0, "")) + ","
                + item("Song", opt("https://cdn.media.example/song.mp3", "audio/mpeg", "audio", 0, "")) + "]";
        wv = load("https://media.example/watch");
        answer(wv, two);
        assertEquals(View.VISIBLE, a.fabButton.getVisibility());
        // Tapping the button evaluates the script again, so the page is answered a second time.
        a.fabButton.performClick();
        answer(wv, two);
        assertNotNull(shown("Media on this page"));
        assertNotNull(shown("Clip (2 sources)"));
        // Song has only audio, so its sheet opens on the audio tab.
        tap("Song (1 source)");
        assertNotNull("the audio tab opens for audio", shown("MP3\nSize unknown"));

        // One source of a known format starts at once: its New download sheet, then the file.
        String one = "[" + item("Song", opt("https://cdn.media.example/song.mp3", "audio/mpeg", "audio", 0, "")) + "]";
        a.fabButton.performClick();
        answer(wv, one);
        // With one source of a known type the list is skipped and the toast counts the one file.
        assertEquals("1 downloadable file found", toast());
        assertNotNull(shown("New download"));
        tap("Download");
        assertEquals("ID3 song", new String(bytes(saved("https://cdn.media.example/song.mp3"))));

        // With "Show download button on pages with media" off, the button stays away.
        a.sp.edit().putBoolean("mediaFab", false).commit();
        wv = load("https://media.example/watch2");
        answer(wv, two);
        // GONE rather than absent: the button exists from earlier loads.
        assertEquals(View.GONE, a.fabButton.getVisibility());
    }

    void openSheet(WebView wv, String json, String row) throws Exception {
        // The button runs the collection script again; the answer fills the list and row picks its
        // item.
        a.fabButton.performClick();
        answer(wv, json);
        tap(row);
    }

    @Test public void downloadSheetTabsTilesNetworkQuickChoiceDuplicateAndSitePermission() throws Exception {
        // Only sd.mp4 is served: hd.mp4 is queued later but never completes.
        files.put("/sd.mp4", media("video/avc", 0, "SD0", "SD1"));
        String json = "[" + item("Clip", opt("https://cdn.media.example/hd.mp4", "video/mp4", "video", 720, "HD"),
                opt("https://cdn.media.example/sd.mp4", "video/mp4", "video", 360, "SD"),
                opt("https://cdn.media.example/a.m4a", "audio/mp4", "audio", 0, "Audio")) + "]";
        WebView wv = load("https://media.example/watch");
        answer(wv, json);
        openSheet(wv, json, "Clip (3 sources)");
        assertNotNull(shown("720p\nSize unknown"));
        // 1080p has no source yet still gets a tile.
        assertNotNull(shown("1080p\nComing Soon"));
        tap("MP3 / Audio");
        assertNotNull(shown("M4A\nSize unknown"));
        // An MP3 tile is offered with no mp3 source on the page.
        assertNotNull(shown("MP3\nConverted on this phone - 320 kbps"));
        tap("Video");
        tap("360p\nSize unknown");
        tap("Network");
        tap("Wi-Fi only");
        tap("Download");
        DlCore.Item sd = saved("https://cdn.media.example/sd.mp4");
        // The Wi-Fi only choice is stored on the item as network mode 1.
        assertEquals(1, sd.networkMode);
        // Video goes to the Video Downloads folder under the source's file name.
        assertEquals("Download/Rabex Browser/Video Downloads/sd.mp4", a.dl().e.savedLocation(sd));
        // The samples come back in the order served, unchanged.
        assertEquals(List.of("SD0", "SD1"), samples(sd));

        // The site remembers the choice: Quick download takes it again, and the copy is caught.
        openSheet(wv, json, "Clip (3 sources)");
        // The site's remembered choice shows as the SD label.
        assertNotNull(shown("SD"));
        tap("Quick download");
        // Quick download of the same source is caught as a copy before anything is queued.
        assertNotNull(shown("Already in Downloads"));
        tap("Cancel");
        // Cancel leaves the first download as the only row.
        assertEquals(1, a.dl().e.items.size());

        // A site whose downloads are blocked queues nothing; one set to Ask asks first.
        a.siteSet("media.example", "dlPerm", 2);
        openSheet(wv, json, "Clip (3 sources)");
        tap("Download");
        assertEquals("Downloads are blocked for this site", toast());
        a.siteSet("media.example", "dlPerm", 0);
        // The sheet stays open after the refusal, so the test picks 720p in it.
        tap("720p\nSize unknown");
        tap("Download");
        assertNotNull(shown("Download from media.example?"));
        tap("Always allow");
        assertEquals(1, a.siteInt("media.example", "dlPerm", 0));
        // Waits only for the HD row to be queued; hd.mp4 is not served, so it cannot complete.
        until("HD queued", () -> download("https://cdn.media.example/hd.mp4") != null);
    }

    @Test public void analyzeSourceShowsServerTypeAndSizeOrStreamQualities() throws Exception {
        // 2048 zero bytes; only its type and length matter.
        files.put("/watch", new byte[2048]);
        // A master playlist with 360p and 720p variants and no AUDIO attribute.
        files.put("/master", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1280x720\nhigh.m3u8\n").getBytes());
        // Three sources analysed in turn: a plain file, a master playlist marked by its MIME type,
        // and a source that answers 403.
        String json = "[" + item("Clip", opt("https://cdn.media.example/watch?v=1", "", "video", 720, ""),
                opt("https://cdn.media.example/master?id=2", "application/x-mpegurl", "video", 1080, ""),
                opt("https://cdn.media.example/locked?id=3", "", "video", 480, "")) + "]";
        WebView wv = load("https://media.example/page");
        answer(wv, json);
        openSheet(wv, json, "Clip (3 sources)");
        // Analyze asks which network to use before any request.
        tap("Analyze source");
        tap("Any (Wi-Fi or mobile data)");
        until("metadata", () -> shown("Source metadata") != null);
        // Type from Content-Type and size from the HEAD length: 2048 bytes read as 2.00 KB.
        assertNotNull(shown("Server format: video/mp4\nReported file size: 2.00 KB\nDetails show after download starts."));
        tap("OK");
        assertNotNull("the tile shows the size now", shown("720p\n2.00 KB"));
        // The first request was a HEAD with its query kept and cdn.media.example in Host, though
        // it reached the local server.
        assertEquals("HEAD cdn.media.example/watch?v=1", asked.get(0));

        tap("1080p\nSize unknown");
        tap("Analyze source");
        tap("Any (Wi-Fi or mobile data)");
        until("qualities", () -> shown("Discovered stream qualities") != null);
        // Height comes from RESOLUTION and bit rate from BANDWIDTH; no AUDIO attribute gives "not
        // declared".
        assertNotNull(shown("360p | HLS segmented | 800000 bit/s | Audio: not declared"));
        assertNotNull(shown("720p | HLS segmented | 2800000 bit/s | Audio: not declared"));
        ShadowDialog.getLatestDialog().dismiss();

        tap("480p\nSize unknown");
        tap("Analyze source");
        tap("Any (Wi-Fi or mobile data)");
        until("refusal", () -> shown("Analysis unavailable") != null);
        // The 403 on /locked gives the login or restriction message.
        assertNotNull(shown("Login or source restrictions prevent public analysis"));
    }

    @Test public void finiteHlsStreamDownloadsChosenVariantWithItsAudioAsOneFile() throws Exception {
        // The three %s are the segment prefix twice and an optional end tag: format(playlist,
        // "high", "high", "#EXT-X-ENDLIST\n") lists high0.m4s and high1.m4s and ends.
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n%s0.m4s\n#EXTINF:4,\n%s1.m4s\n%s";
        // Both variants name audio group aud, whose playlist is audio.m3u8.
        files.put("/live/master.m3u8", ("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",URI=\"audio.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"aud\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1280x720,AUDIO=\"aud\"\nhigh.m3u8\n").getBytes());
        for (String v : new String[] {"high", "low", "audio"}) files.put("/live/" + v + ".m3u8", String.format(playlist, v, v, "#EXT-X-ENDLIST\n").getBytes());
        // now.m3u8 has no end tag, so it reads as a live playlist.
        files.put("/live/now.m3u8", String.format(playlist, "high", "high", "").getBytes());
        for (int i = 0; i < 2; i++) {
            // Segments stamped at 0 and 4 s, matching the 4-second target duration.
            files.put("/live/high" + i + ".m4s", media("video/avc", 4 * i, "HIGH" + i));
            files.put("/live/low" + i + ".m4s", media("video/avc", 4 * i, "LOW" + i));
            files.put("/live/audio" + i + ".m4s", media("audio/mp4a-latm", 4 * i, "AUD" + i));
        }
        // A live playlist never ends, so it is refused.
        WebView wv = load("https://media.example/live");
        String live = "[" + item("Now", opt("https://cdn.media.example/live/now.m3u8", "application/x-mpegurl", "video", 0, "")) + "]";
        answer(wv, live);
        // With one item the list is skipped and the network prompt follows at once.
        a.fabButton.performClick();
        answer(wv, live);
        tap("Any (Wi-Fi or mobile data)");
        until("refusal", () -> shown("Stream download unavailable") != null);
        // The live playlist is refused once read; nothing is queued.
        assertNotNull(shown("This video can't be downloaded (stream type not supported)."));
        tap("OK");

        String vod = "[" + item("Show", opt("https://cdn.media.example/live/master.m3u8", "application/x-mpegurl", "video", 0, "")) + "]";
        a.fabButton.performClick();
        answer(wv, vod);
        tap("Any (Wi-Fi or mobile data)");
        until("qualities", () -> shown("Choose quality") != null);
        // Only the 720p variant is picked; its audio group comes with it.
        tap("720p | HLS segmented | 2800000 bit/s | Audio: separate audio group aud");
        tap("Any (Wi-Fi or mobile data)");
        until("plan", () -> shown("New download") != null);
        tap("Download");
        // The row is keyed by the chosen variant's playlist URL, not the master's.
        DlCore.Item show = saved("https://cdn.media.example/live/high.m3u8");
        assertEquals("video/mp4", show.mime);
        // Video samples, then audio samples, in one mp4.
        assertEquals(List.of("HIGH0", "HIGH1", "AUD0", "AUD1"), samples(show));
        // The 360p variant's segments were never fetched.
        assertFalse(asked.toString().contains("low0"));

        // DASH: the 720p representation and the audio, picked from the page's media list, become one file.
        String rep = "<Representation id=\"%s\" bandwidth=\"1\" height=\"%s\"><SegmentTemplate media=\"$RepresentationID$$Number$.m4s\" startNumber=\"0\" duration=\"4\"/></Representation>";
        // The sd segments are not served; only hd and en are fetched.
        files.put("/dash/m.mpd", ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\"><Period>"
                + "<AdaptationSet contentType=\"video\">" + String.format(rep, "sd", 480) + String.format(rep, "hd", 720) + "</AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\">" + String.format(rep, "en", 0) + "</AdaptationSet></Period></MPD>").getBytes());
        for (int i = 0; i < 2; i++) {
            files.put("/dash/hd" + i + ".m4s", media("video/avc", 4 * i, "HD" + i));
            files.put("/dash/en" + i + ".m4s", media("audio/mp4a-latm", 4 * i, "EN" + i));
        }
        String dash = "[" + item("Film", opt("https://cdn.media.example/dash/m.mpd", "application/dash+xml", "video", 0, "")) + "]";
        a.fabButton.performClick();
        answer(wv, dash);
        tap("Any (Wi-Fi or mobile data)");
        until("DASH qualities", () -> shown("Choose quality") != null);
        // The picker lists video representations first, then audio ones.
        tap("720p |  | Representation hd");
        tap("Audio en | ");
        until("New download", () -> shown("New download") != null);
        tap("Download");
        tap("Keep both"); // the same name as the HLS file
        // Keyed by the manifest URL.
        DlCore.Item film = saved("https://cdn.media.example/dash/m.mpd");
        assertEquals(List.of("HD0", "HD1", "EN0", "EN1"), samples(film));
    }

    @Test public void videoDownloaderRoutesLinksRefusesTeraBoxAndTelegramAndResolvesPagesInAHiddenTab() throws Exception {
        // 3072 bytes, which the size check shows as 3.00 KB; b.mp4 is not served.
        files.put("/a.mp4", new byte[3072]);
        videoDownloader();
        assertNotNull(shown(VD));
        EditText field = (EditText) find(windows().get(0), x -> x instanceof EditText);
        paste("not a link");
        // An unparseable link is marked on the field itself.
        assertEquals("Enter a complete HTTP or HTTPS link", String.valueOf(field.getError()));
        paste("https://www.terabox.com/s/1abc");
        assertNotNull(shown("TeraBox links aren't supported in Rabex Browser yet. Nothing queued."));
        paste("https://t.me/channel/42");
        assertNotNull(shown(Vd450.TELEGRAM_NO));
        paste("https://rr1---sn-a.googlevideo.com/videoplayback?itag=18");
        // A temporary googlevideo.com media URL is refused in favour of the page link.
        assertNotNull(shown("Paste the original YouTube page link, not a temporary source URL."));
        // None of the refused links opened a tab.
        assertEquals(1, a.tabs.size());

        String page = "https://media.example/watch/7";
        paste(page);
        // A page link opens a second, hidden tab, which becomes the current tab and the paste
        // screen's fetch tab.
        assertEquals("the page loads in its own tab", 2, a.tabs.size());
        assertEquals(a.vdPaste().fetchTab, a.tab());
        WebView wv = a.tab().wv;
        finished(wv, page);
        // Advances the main looper 600 ms so delayed work due by then runs before the page is
        // answered.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        answer(wv, "[" + item("Clip A", opt("https://cdn.media.example/a.mp4", "video/mp4", "video", 720, "")) + ","
                + item("Clip B", opt("https://cdn.media.example/b.mp4", "video/mp4", "video", 360, "")) + "]");
        until("source cards", () -> shown("Media from this link") != null);
        tap("Clip A");
        assertNotNull(shown("Download options"));
        tap("Download options");
        // The size check ran for Clip A's source: a HEAD length of 3072 is 3.00 KB.
        assertNotNull("sizes were checked", shown("720p\n3.00 KB"));
        ShadowDialog.getLatestDialog().dismiss();
        tap("Back");
        // Back closes the page along with its hidden tab, leaving the original one.
        assertEquals("the hidden tab goes with the page", 1, a.tabs.size());
    }

    @Test public void youtubeLinkIsReadFromItsMetadataSizedAndSavedAsOnePairedFile() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // Served for any query on the player path, since the lookup falls back to the bare path.
        files.put("/youtubei/v1/player", VideoSaverCoreTest.PLAYER.getBytes());
        // The itag query keeps the 1080p mp4 video and the mp4 audio apart.
        files.put("/videoplayback?itag=137", media("video/avc", 0, "V0", "V1", "V2"));
        files.put("/videoplayback?itag=140", media("audio/mp4a-latm", 0, "A0", "A1", "A2"));
        videoDownloader();
        paste("https://www.youtube.com/feed/trending");
        // A YouTube link that is not a watch page is refused without queuing.
        assertNotNull(shown("Unsupported public YouTube source. Nothing queued."));
        paste("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        // 483 B is the video and audio bodies' sizes added together, as the note below says.
        until("chooser", () -> shown("1080p\n483 B") != null);
        assertNotNull(shown("Video + audio source size. Final saved size may differ after merging."));
        tap("1080p\n483 B");
        tap("Download");
        DlCore.Item clip = saved("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        // The file takes its name from the player response's title.
        assertEquals("Download/Rabex Browser/Video Downloads/Test clip.mp4", a.dl().e.savedLocation(clip));
        assertEquals(List.of("V0", "V1", "V2", "A0", "A1", "A2"), samples(clip));
        // The player request went by POST with the local server's own address as Host, unlike
        // media requests, which keep the original host.
        assertTrue(asked.contains("POST 127.0.0.1:" + server.getPort() + "/youtubei/v1/player?prettyPrint=false"));
    }

    @Test public void xPostVideoIsReadFromSyndicationSizedAndSaved() throws Exception {
        // Syndication response: one HLS and two mp4 variants, with a bitrate only on the mp4s.
        files.put("/tweet-result", ("{\"text\":\"Launch day\",\"mediaDetails\":[{\"type\":\"video\",\"media_url_https\":\"https://pbs.twimg.com/p.jpg\","
                + "\"video_info\":{\"variants\":[{\"content_type\":\"application/x-mpegURL\",\"url\":\"https://video.twimg.com/v/pl.m3u8\"},"
                + "{\"content_type\":\"video/mp4\",\"bitrate\":832000,\"url\":\"https://video.twimg.com/v/vid/640x360/low.mp4\"},"
                + "{\"content_type\":\"video/mp4\",\"bitrate\":2176000,\"url\":\"https://video.twimg.com/v/vid/1280x720/high.mp4\"}]}}]}").getBytes());
        files.put("/v/vid/1280x720/high.mp4", media("video/avc", 0, "X0", "X1"));
        files.put("/v/vid/640x360/low.mp4", media("video/avc", 0, "x0"));
        videoDownloader();
        paste("https://x.com/rabex");
        // A profile link without a post is refused.
        assertNotNull(shown("Paste a direct link to a specific X/Twitter post. Nothing queued."));
        paste("https://x.com/rabex/status/1790000000000000001");
        until("sizes", () -> shown("Formats and size checks ready. Nothing downloaded.") != null);
        // The lower mp4 variant is size-checked with HEAD although it is not the one saved.
        assertTrue(asked.contains("HEAD video.twimg.com/v/vid/640x360/low.mp4"));
        assertNotNull(shown("Launch day"));
        // The text of the first row starting with "Original source\n" is its label.
        tap(starting("Original source\n"));
        tap("Download");
        // The saved URL is the 2176000 bit/s variant.
        DlCore.Item x = saved("https://video.twimg.com/v/vid/1280x720/high.mp4");
        assertEquals("highest bitrate first", List.of("X0", "X1"), samples(x));
    }

    @Test public void instagramPhotosAreConfirmedOnceThenEachDownloaded() throws Exception {
        // Only the full-size photos are served; the _s copies are not.
        files.put("/v/p1.jpg", "JPEG one".getBytes());
        files.put("/v/p2.jpg", "JPEG two".getBytes());
        videoDownloader();
        String post = "https://www.instagram.com/p/CxAbC123dEf/";
        paste(post);
        WebView wv = a.tab().wv;
        finished(wv, post);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // %1$d is the photo number and %2$s its extension; each photo offers a 320 and a 1080
        // square copy.
        String photo = "{\"title\":\"Photo %1$d\",\"options\":[{\"url\":\"https://scontent.cdninstagram.com/v/p%1$d_s.%2$s\",\"kind\":\"image\",\"w\":320,\"h\":320},"
                + "{\"url\":\"https://scontent.cdninstagram.com/v/p%1$d.%2$s\",\"kind\":\"image\",\"w\":1080,\"h\":1080}]}";
        // The third photo is a GIF, which counts as skipped.
        answer(wv, "{\"state\":\"ready\",\"items\":[" + String.format(photo, 1, "jpg") + "," + String.format(photo, 2, "jpg")
                + "," + String.format(photo, 3, "gif") + "]}");
        // One confirmation covers both photos.
        assertNotNull(shown("2 photos: these settings apply to all. Each photo gets its own file name."));
        assertTrue(starting("2 photos ready").endsWith("1 skipped: no supported image source."));
        tap("Download");
        assertEquals("JPEG one", new String(bytes(saved("https://scontent.cdninstagram.com/v/p1.jpg"))));
        assertEquals("JPEG two", new String(bytes(saved("https://scontent.cdninstagram.com/v/p2.jpg"))));
        // Only the 1080 copy of each photo is queued.
        assertNull("the small copies stay", download("https://scontent.cdninstagram.com/v/p1_s.jpg"));
    }

    @Test public void downloadedVideoIsConvertedToAPublishedMp3() throws Exception {
        // The phone's AAC decoder hands the samples on as PCM.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        Map<String, Object> video = Map.of("mime", "video/avc", "height", 720);
        Map<String, Object> audio = new LinkedHashMap<>(Map.of("mime", "audio/mp4a-latm", "sample-rate", 44100, "channel-count", 2));
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        clip.writeBytes(MediaFiles.sample(video, 0, "FRAME".getBytes()));
        // 11 blocks of 4096 stereo 16-bit little-endian frames: 45056 frames, about 1.02 s at 44.1
        // kHz, each block stamped block × 4096 / 44100 s in microseconds.
        for (int block = 0; block < 11; block++) {
            ByteBuffer pcm = ByteBuffer.allocate(4096 * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 4096; i++) { short x = (short) (9000 * Math.sin((block * 4096 + i) * 2 * Math.PI * 440 / 44100)); pcm.putShort(x).putShort(x); }
            clip.writeBytes(MediaFiles.sample(audio, block * 4096L * 1_000_000 / 44100, pcm.array()));
        }
        files.put("/a.mp4", clip.toByteArray());
        // b.mp4 has no known height and is never served.
        String json = "[" + item("Clip", opt("https://cdn.media.example/a.mp4", "video/mp4", "video", 720, ""),
                opt("https://cdn.media.example/b.mp4", "video/mp4", "video", 0, "")) + "]";
        WebView wv = load("https://media.example/page");
        answer(wv, json);
        openSheet(wv, json, "Clip (2 sources)");
        tap("MP3 / Audio");
        // The MP3 tile converts the video's audio on the phone at 320 kbps.
        tap("MP3\nConverted on this phone - 320 kbps");
        assertNotNull(starting("MP3 | 320 kbps."));
        tap("Download");
        DlCore.Item mp3 = saved("https://cdn.media.example/a.mp4");
        // The saved item takes audio/mpeg though it was fetched from an mp4.
        assertEquals("audio/mpeg", mp3.mime);
        // Audio goes to Audio Downloads with the extension changed to mp3.
        assertEquals("Download/Rabex Browser/Audio Downloads/a.mp3", a.dl().e.savedLocation(mp3));
        int[] frames = VideoSaverCoreTest.frames(bytes(mp3), 2);
        // 45056 / 1152 = 39.1, so 39 whole frames, one padded and one delay frame make 41, the
        // same pattern as the encoder test.
        assertEquals("about one second at 44.1 kHz", 41, frames[0]);
        // With four blocks per stereo frame, fewer than two silent blocks per frame means most of
        // the tone is coded.
        assertTrue("the tone is coded", frames[3] < frames[0] * 2);
        a.showDownloads();
        idle();
        // The converted file appears by name in Downloads.
        assertNotNull(shown("a.mp3"));
    }

    @Test public void inlinePreviewMergesAFoundPairAndItsWorkingFilesAreKeptAndExported() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        files.put("/youtubei/v1/player", VideoSaverCoreTest.PLAYER.getBytes());
        files.put("/videoplayback?itag=137", media("video/avc", 0, "V0", "V1", "V2"));
        files.put("/videoplayback?itag=140", media("audio/mp4a-latm", 0, "A0", "A1", "A2"));
        videoDownloader();
        paste("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        // The two spaces before the arrow are part of the label.
        until("chooser", () -> shown("More settings  ›") != null);
        tap("More settings  ›");
        // Opens the review sheet and cancels it, so nothing is queued before the preview.
        tap("Download settings");
        until("review", () -> shown("New download") != null);
        tap("Cancel");
        tap("Tap to preview");
        tap("Any (Wi-Fi or mobile data)");
        VideoView view = (VideoView) a.vdPaste().inlineView.preview;
        // The path is set only once the pair is merged.
        until("merged preview", () -> shadowOf(view).getVideoPath() != null);
        File merged = new File(shadowOf(view).getVideoPath());
        long mergedBytes = merged.length();
        // The preview file carries a "preview-" prefix.
        assertTrue(merged.getName().startsWith("preview-"));
        List<String> payloads = new ArrayList<>();
        for (Object[] s : MediaFiles.read(java.nio.file.Files.readAllBytes(merged.toPath()))) payloads.add(new String((byte[]) s[1]));
        // The preview merges the pair in the same order as a saved download.
        assertEquals(List.of("V0", "V1", "V2", "A0", "A1", "A2"), payloads);
        // Signalling prepared ends the preparing state.
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertNull("playing", shown("Preparing audio + video preview"));
        tap("Back");

        // Downloads > Recovery and export > Preview working files: kept, then exported.
        a.showDownloads();
        idle();
        tap("Feature menu");
        tap("Recovery and export");
        tap("Preview working files");
        // The inventory row for this preview; tapping it opens its actions.
        until("inventory", () -> starting("Preview 3ec02eea") != null);
        tap(starting("Preview 3ec02eea"));
        // Keep & free slot keeps the working files.
        tap("Keep & free slot");
        until("kept", () -> shown("Preview recovery") != null);
        tap("OK");
        // Round 0 cancels the document picker, round 1 completes the export.
        for (int round = 0; round < 2; round++) {
            tap("Feature menu");
            tap("Recovery and export");
            tap("Stream recovery");
            // The kept list's row is found by the "-1-" in its text.
            until("kept list", () -> starting("-1-") != null);
            tap(starting("-1-"));
            tap("Export recovery copy");
            // Export asks for a new document through ACTION_CREATE_DOCUMENT.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
            File zip = new File(a.getCacheDir(), "preview.zip");
            if (round == 0) {
                // A cancelled pick leaves the kept files as they were; the round then skips the
                // zip check.
                shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
                assertEquals("Export cancelled; kept files unchanged", toast());
                continue;
            }
            // A file URI in the cache directory receives the zip.
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
            until("export", () -> shown("Recovery export") != null);
            try (ZipFile z = new ZipFile(zip)) {
                assertNotNull(z.getEntry("work/stream/video.mp4"));
                assertNotNull(z.getEntry("work/stream/audio.m4a"));
                // The zip holds both working sources and the merged output, whose size matches the
                // previewed file byte for byte.
                assertEquals(mergedBytes, z.getEntry("work/output").getSize());
            }
        }
    }

    @Test public void sharedLinkOpensTheVideoDownloaderAndSavedFilesReachOtherApps() throws Exception {
        // A shared text with a link amid other words.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look: https://www.youtube.com/watch?v=dQw4w9WgXcQ nice");
        Activity relay = Robolectric.buildActivity(VdShareActivity.class, send).setup().get();
        // The relay finishes at once and forwards an intent marked vdShare.
        assertTrue(relay.isFinishing());
        Intent forwarded = shadowOf(relay).getNextStartedActivity();
        assertTrue(forwarded.getBooleanExtra("vdShare", false));
        // Delivered directly to the running activity.
        a.onNewIntent(forwarded);
        idle();
        assertNotNull(shown(VD));
        // The link is pulled from the surrounding text into the field.
        assertNotNull(shown("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        a.onNewIntent(new Intent(send).putExtra(Intent.EXTRA_TEXT, "no link here").putExtra("vdShare", true));
        idle();
        // Text without a complete link is refused with a toast.
        assertEquals("Shared text has no complete HTTP or HTTPS link", toast());

        // A finished download kept as a plain file (saved before Android 10) is offered through
        // the app's provider.
        File dir = Store451.publicDir("clip.mp4", "video/mp4");
        // mkdirs returns false when the directory already exists, so either result is accepted.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        File f = new File(dir, "clip.mp4");
        java.nio.file.Files.write(f.toPath(), "MOVIE".getBytes());
        DlCore.Item it = new DlCore.Item();
        it.url = "https://media.example/clip.mp4";
        it.name = "clip.mp4";
        it.mime = "video/mp4";
        // Scheduled far ahead, so the engine leaves the row alone while the test marks it done.
        it.startAt = Long.MAX_VALUE;
        // Added first; status, size and finalUri are set on the same item afterwards.
        a.dl().e.add(it, false);
        it.status = DlCore.COMPLETED;
        it.total = 5;
        it.finalUri = Uri.fromFile(f).toString();
        a.showDownloads();
        idle();
        tap("More download actions");
        tap("Share");
        // The share chooser wraps the send intent in EXTRA_INTENT.
        Intent shared = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared through VdSavedAudioProvider's URI for this item's id rather than the file URI.
        assertEquals(VdSavedAudioProvider.fileUri(it.id), u);
        // The receiving app gets a read grant with the intent.
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = a.getContentResolver().openInputStream(u)) { assertEquals("MOVIE", new String(in.readAllBytes())); }
        try (Cursor c = a.getContentResolver().query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("clip.mp4", c.getString(0));
            // Column 0 holds the name, column 1 the size taken from total.
            assertEquals(5, c.getLong(1));
        }
        assertEquals("video/mp4", a.getContentResolver().getType(u));
        // PlayerGate447 accepts the provider's own path for this app's package.
        assertTrue("the app's own player takes it", PlayerGate447.verdict("content", u.getAuthority(), u.getPath(), u.getPath(), "", a.getPackageName()));
        // A bare "/id" path on the same authority is not accepted.
        assertFalse(PlayerGate447.verdict("content", u.getAuthority(), "/" + it.id, "/" + it.id, "", a.getPackageName()));
        // The provider refuses writes: opening for output throws FileNotFoundException.
        try { a.getContentResolver().openOutputStream(u); throw new AssertionError("writable"); }
        catch (java.io.FileNotFoundException expected) {}
        // An id with no download row gives a null cursor.
        assertNull("an unknown row is no file", a.getContentResolver().query(VdSavedAudioProvider.fileUri(42), null, null, null, null));
    }
}
