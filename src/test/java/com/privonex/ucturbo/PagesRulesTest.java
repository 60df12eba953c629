package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the pages jobs: shortcuts, rate cap, link checks, error retries, stores, speed probe. */
@RunWith(RobolectricTestRunner.class)
public class PagesRulesTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test public void shortcutsNeedAKeyAndWordsAndSuggestionsFollowTheEngine() {
        assertArrayEquals(new String[]{"w", "big  cats"}, Bang449.split("  !w  big  cats "));
        assertArrayEquals(new String[]{"w", "cats"}, Bang449.split("w: cats"));
        for (String no : new String[]{"!!w cats", "w:cats", "!w   ", "a/b: x", ":: x", "! x", "plain words"})
            assertNull(no, Bang449.split(no));
        assertEquals("https://api.bing.com/osjson.aspx?query=", Auto439a.suggestBase("Mine", "https://www.BING.com/search?q=%s"));
        assertEquals("https://duckduckgo.com/ac/?type=list&q=", Auto439a.suggestBase("ddg", ""));
        assertEquals("https://ac.ecosia.org/autocomplete?type=list&q=", Auto439a.suggestBase("x", "https://www.ecosia.org/search?q=%s"));
        assertEquals(Auto439a.GOOGLE_SUGGEST, Auto439a.suggestBase("x", "https://notbing.com/s?q=%s"));
        assertEquals(Auto439a.GOOGLE_SUGGEST, Auto439a.suggestBase("Brave Search", "https://search.brave.com/search?q=%s"));
    }

    @Test public void pageDialogRateCapQuietsThenForgetsAndWordsAreTheBrowsers() {
        Auto439a.Flood f = new Auto439a.Flood();
        assertTrue(f.allow(1000) && f.allow(2000) && f.allow(3000));
        assertFalse(f.allow(4000));           // a fourth within 5 s starts 10 s of quiet
        assertFalse(f.allow(13_999));
        assertTrue(f.allow(14_000));          // after the quiet the old dialogs no longer count
        assertTrue(f.allow(14_100) && f.allow(14_200));
        assertTrue(new Auto439a.Flood().allow(0));
        Auto439a.Flood spread = new Auto439a.Flood();
        for (long t = 0; t < 60_000; t += 2600) assertTrue(spread.allow(t));
        assertEquals("Changes you made may not be saved.", Auto439a.leaveMessage(" Is it OK to leave/reload this page? "));
        assertEquals("Unsaved draft", Auto439a.leaveMessage("Unsaved draft"));
        assertEquals("This site needs a username and password. They are not saved.", Auto439a.authMessage(null, "  "));
        assertEquals("This page says", Auto439a.dialogTitle("", Auto439a.CONFIRM));
        assertEquals("the certificate is not valid", Auto439a.sslReason(99));
    }

    @Test public void certificateAndRedirectGuardsKeepToTheTabsSite() {
        assertTrue(Ssl451.pageHost("shop.test", "SHOP.test", "", "", true));
        assertFalse("a hidden popup answers only for its own host", Ssl451.pageHost("cdn.test", "shop.test", "cdn.test", "", true));
        assertTrue(Ssl451.pageHost("cdn.test", "shop.test", "cdn.test", "", false));
        assertFalse(Ssl451.pageHost("", "", "", "", false));
        assertFalse(Ssl451.shouldGoBack("a.test", "b.test"));

        RedirectChain c = new RedirectChain();
        assertFalse(c.started("https://www.a.test/", 1000));
        assertFalse(c.started("https://a.test/next", 1500)); // www. is the same site
        assertFalse(c.started("https://b.test/", 2000));
        assertFalse(c.started("https://c.test/", 5100));     // more than 3 s later: a new chain
        assertFalse(c.started("https://d.test/", 6000));
        assertFalse(c.started("https://e.test/", 7000));
        assertFalse(c.started("about:blank", 7100));
        assertTrue(c.started("https://f.test/", 7200));
    }

    @Test public void linkCleanerDropsOnlyTrackersAndChecksFlagTricks() {
        MainActivity a = StartTest.start();
        Tools9 t = a.t9();
        assertEquals("https://x.test/a?id=2&id=3#frag", t.clean("https://x.test/a?UTM_Source=1&id=2&id=3#frag"));
        assertEquals("https://x.test/a?q=a%20b", t.clean("https://x.test/a?q=a%20b&fbclid=zz"));
        assertEquals("https://x.test/a?q=1", t.clean("https://x.test/a?q=1"));
        assertEquals(Arrays.asList("The link has a username part before the site (a common trick)"),
                t.suspicious("https://bank.test@evil.test/"));
        assertEquals(Arrays.asList("Unusually many subdomains", "Uncommon ending often seen in throwaway sites"),
                t.suspicious("https://login.bank.test.a.b.xyz/"));
        assertTrue(t.suspicious("http://localhost:8080/").isEmpty());
        assertEquals("PDF", a.linkKind("https://x.test/a.PDF?x=1"));
        assertEquals("Webpage", a.linkKind("https://x.test/dir.v2/file"));
        assertEquals("Email", a.linkKind("mailto:a@b.test"));
    }

    @Test public void errorPageMatchesItsAddressRetriesTwiceAndOfflineWins() {
        assertTrue(OfflinePage436.sameAddress("https://a.test/x/#top", "HTTPS://A.TEST/x"));
        assertFalse(OfflinePage436.sameAddress("https://a.test/x", "https://a.test/y"));
        assertFalse(OfflinePage436.sameAddress(null, "https://a.test/"));
        assertEquals(Arrays.asList(2000L, 5000L, -1L), Arrays.asList(Net450.backoff(1), Net450.backoff(2), Net450.backoff(3)));
        assertEquals("You're offline", OfflinePage436.reason(WebViewClient.ERROR_TIMEOUT, true, "a.test")[0]);
        assertEquals("Rabex Browser couldn't find This site. Check the spelling of the address, or the site may be down.",
                OfflinePage436.reason(WebViewClient.ERROR_HOST_LOOKUP, false, "")[1]);
        assertTrue(OfflinePage436.html(false, "T", "E", "https://a.test/'><script>", false, false, "#123456")
                .contains("href='https://a.test/&#39;&gt;&lt;script&gt;'"));
    }

    @Test public void selectedTextIsCleanedAndOnlyWebLinksOpenAsPages() {
        assertEquals("a b c", ProcessText435.clean(" a\u200E\u0007\n\n b \u2067 \t c "));
        String capped = ProcessText435.clean("x".repeat(ProcessText435.MAX - 1) + " yz");
        assertEquals(ProcessText435.MAX - 1, capped.length());
        assertTrue(ProcessText435.isLink("https://example.com/a?b#c"));
        assertFalse(ProcessText435.isLink("example.com"));
        assertFalse(ProcessText435.isLink("http://localhost/x"));
        assertFalse(ProcessText435.isLink("https://a.test/ b"));
    }

    @Test public void desktopChoiceOfASiteCoversItsHostsUnlessAHostSaysOtherwise() throws Exception {
        JSONObject sites = new JSONObject("{\"bbc.co.uk\":{\"desktop\":true},\"m.bbc.co.uk\":{\"desktop\":false},"
                + "\"news.bbc.co.uk\":{\"js\":true},\"www.bbc.co.uk\":{\"desktop\":true}}");
        assertTrue(Desk450.get(sites, "news.bbc.co.uk", false));
        assertFalse(Desk450.get(sites, "m.bbc.co.uk", true));
        assertFalse(Desk450.get(sites, "other.co.uk", false));
        assertEquals(Arrays.asList("bbc.co.uk", "m.bbc.co.uk", "www.bbc.co.uk"), sorted(Desk450.also(sites, "news.bbc.co.uk", "desktop")));
        assertTrue(Desk450.also(sites, "news.bbc.co.uk", "js").isEmpty());
        assertEquals("w=\"a\\\"b.test\";", new DesktopSiteController("w=%HOST%;").script("a\"b.test"));
        assertEquals("\"Re\\\"ad\"|\"\"|\"E\\\\x\"", Reader448.fill("%READER%|%THEME%|%EXIT%", "Re\"ad", null, "E\\x"));
    }

    static ArrayList<String> sorted(java.util.List<String> l) {
        ArrayList<String> s = new ArrayList<>(l);
        java.util.Collections.sort(s);
        return s;
    }

    static PageStore435.Entry entry(String id, String url, String file) {
        PageStore435.Entry e = new PageStore435.Entry();
        e.id = id; e.url = url; e.file = file; e.title = "T\t1\n%"; e.savedAt = 7;
        return e;
    }

    @Test public void pageStoreKeepsOneEntryPerAddressPrunesAndRoundTrips() throws Exception {
        File f = new File(dir.getRoot(), "s/index.tsv");
        PageStore435 s = new PageStore435(f, 2, true).load();
        s.add(entry("a", "https://a.test/x", "a.mht"));
        s.add(entry("b", "https://a.test/x/#top", "b.mht")); // same address: replaces a
        assertEquals(Arrays.asList("a.mht"), s.orphans);
        s.add(entry("c", "https://c.test/", "c.mht"));
        s.add(entry("d", "https://d.test/", "d.mht"));       // over the cap: the oldest goes
        assertEquals(Arrays.asList("b.mht"), s.orphans);
        assertTrue(s.save());
        PageStore435 back = new PageStore435(f, 2, true).load();
        assertEquals(2, back.list().size());
        assertEquals("d", back.list().get(0).id);
        assertEquals("T\t1\n%", back.list().get(0).title);
        Files.write(f.toPath(), "OTHER\nx\t\thttps://a.test/\t\tf\t1\t2\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(new PageStore435(f, 5, true).load().list().isEmpty());
        for (String bad : new String[]{"../x.mht", "a/b", ".hidden", "", null}) assertFalse(PageStore435.safeName(bad));
        assertFalse(OfflineOpen437.opensCopy(entry("x", "https://x.test/", "missing.mht"), dir.getRoot()));
        assertFalse(OfflineOpen437.handOff(true, true, true, "https://x.test/")); // a redirect never leaves the copy
        assertFalse(OfflineOpen437.handOff(true, true, false, "javascript:alert(1)"));
    }

    @Test public void speedProbeRefusesCachedCompressedEmptyOrCutAnswers() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        System.setProperty("rabex.speed.base", "http://127.0.0.1:" + server.getPort());
        try {
            SpeedProbe p = new SpeedProbe(new SpeedProbe.Transport() {
                @Override public HttpURLConnection open(java.net.URL url) throws IOException { return (HttpURLConnection) url.openConnection(); }
                @Override public void check() {}
            });
            MockResponse[] bad = {new MockResponse().setBody("x").setHeader("Age", "30"),
                    new MockResponse().setBody("x").setHeader("CF-Cache-Status", "HIT"),
                    new MockResponse().setBody("x").setHeader("Content-Encoding", "gzip"),
                    new MockResponse().setBody(""), new MockResponse().setResponseCode(503)};
            for (MockResponse r : bad) {
                server.enqueue(r);
                HttpURLConnection c = p.open(10);
                assertThrows(IOException.class, () -> p.validate(c));
                c.disconnect();
            }
            for (int i = 0; i < 3; i++) server.enqueue(new MockResponse());
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[SpeedProbe.BYTES]))
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            assertThrows(IOException.class, () -> p.run(new SpeedProbe.Progress() {
                @Override public void sample(float mbps, long bytes) {}
            }));
        } finally {
            System.clearProperty("rabex.speed.base");
            server.shutdown();
        }
        assertEquals(100.0, SpeedProbe.rate(25_000_000, 2_000_000_000L), 1e-9);
        assertThrows(IOException.class, () -> SpeedProbe.rate(0, 5));
        assertEquals(MediaDownloadUtils.UP_MIN, MediaDownloadUtils.upChunk(0, 0));
        assertEquals(1 << 20, MediaDownloadUtils.upChunk(1 << 20, 1_000_000_000L));
        assertEquals(MediaDownloadUtils.UP_MAX, MediaDownloadUtils.upChunk(9_000_000, 1_000_000_000L));
        assertEquals(MediaDownloadUtils.UP_MIN, MediaDownloadUtils.upChunk(9_000_000, 4_100_000_000L));
        assertFalse(MediaDownloadUtils.upLate(new IOException("Upload time limit"), true, 0));
        assertTrue(MediaDownloadUtils.upLate(new IOException("Upload time limit"), false, 1));
        assertFalse(MediaDownloadUtils.upLate(new IOException("reset"), false, 1));
    }
}
