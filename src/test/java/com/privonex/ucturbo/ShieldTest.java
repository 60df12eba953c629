package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The shield as a page's requests meet it: hosts lists, filter lists, resource rules, cosmetics, list updates. */
@RunWith(RobolectricTestRunner.class)
public class ShieldTest {
    static final String PAGE = "https://news.example.in/";
    MainActivity a;

    @Before public void start() throws Exception {
        Mem451.testLow = false; // Robolectric's small memory class would cut the lists to EasyList alone
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.shieldStart();
        a.openUrl(PAGE);
        a.shieldIntercept(a.tab(), req(PAGE, true));
        settle();
    }

    @After public void end() { Mem451.testLow = null; }

    /** Waits for the shield's loads, then runs what they posted. */
    static void settle() throws Exception {
        Net450.SHIELD_IO.submit(() -> {}).get(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    boolean blocked(String url) throws Exception {
        WebResourceResponse r = a.shieldIntercept(a.tab(), req(url, false));
        if (r == null) return false;
        assertEquals(-1, r.getData().read()); // answered empty
        return true;
    }

    @Test public void listedAdAndTrackerHostsAreAnsweredEmptyAndCountedOnlyWithShieldOn() throws Exception {
        assertTrue(blocked("https://securepubads.doubleclick.net/tag/js/gpt.js")); // hosts list, ad
        assertTrue(blocked("https://www.google-analytics.com/collect?v=1"));       // hosts list, tracker
        assertTrue(blocked("https://ads.rediff.com/banner.js"));                    // IndianList
        assertFalse(blocked("https://news.example.in/app.js"));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new long[] {2, 1, 0, 0}, a.shieldStats.values());
        assertEquals(7, a.shieldStats.week(0).length);

        a.sp.edit().putBoolean("adblock", false).apply();
        assertFalse(blocked("https://securepubads.doubleclick.net/tag/js/gpt.js"));
        assertFalse(blocked("https://ads.rediff.com/banner.js"));
    }

    @Test public void maximumAlsoBlocksTheSitesOwnListedFiles() throws Exception {
        String own = "https://news.example.in/banner_ads/top.png";
        assertFalse(blocked(own)); // Strong: first-party files pass
        a.sp.edit().putInt("advLevel", 1).apply();
        a.advancedShield.enable(a, true);
        settle();
        assertTrue(blocked(own));
    }

    @Test public void cosmeticCssHidesAdElementsGenericAndPerSite() throws Exception {
        String toi = a.shieldCss("https://timesofindia.indiatimes.com/india");
        assertTrue(toi.contains(".ad-slot{display:none!important}"));   // IndianList, this site
        assertTrue(toi.contains(".adsbygoogle{display:none!important}")); // res/raw/cosmetic
        assertFalse(a.shieldCss("https://example.org/").contains(".ad-slot"));

        String js = a.genericCss();
        assertTrue(js.contains("#ad-top") && js.contains("mail.example.com")); // advanced/cosmetic-generic.json
        a.sp.edit().putBoolean("adblock", false).apply();
        assertEquals("", a.shieldCss("https://timesofindia.indiatimes.com/india"));
    }

    @Test public void resourceRulesBlockAndAllowByLineAndABadLineRejectsTheText() throws Exception {
        a.setResourceRules("# mine\nblock cdn.example.net /ads/ any any\nallow cdn.example.net /ads/ok/ script any");
        assertTrue(blocked("https://cdn.example.net/ads/a.js"));
        assertFalse(blocked("https://cdn.example.net/ads/ok/b.js"));
        try {
            a.setResourceRules("block cdn.example.net /x/ any any\nblock cdn.example.net ads any any");
            fail();
        } catch (IllegalArgumentException expected) {}
        assertTrue(blocked("https://cdn.example.net/ads/a.js"));
        assertFalse(blocked("https://cdn.example.net/x/a.js"));
        assertEquals("block cdn.example.net /ads/ any any\nallow cdn.example.net /ads/ok/ script any",
                a.sp.getString("resourceRules", ""));
    }

    @Test public void hostsFileUpdateBlocksItsHostsAndABrokenOneFallsBackToTheBundledList() throws Exception {
        File ads = new File(a.getFilesDir(), "adhosts_update.txt");
        Files.write(ads.toPath(), "# hosts\n0.0.0.0 ads.newnetwork.example pop.newnetwork.example\n"
                .getBytes(StandardCharsets.UTF_8));
        a.loadHostLists();
        assertTrue(blocked("https://pop.newnetwork.example/p.js"));
        assertFalse(blocked("https://securepubads.doubleclick.net/x.js")); // the update replaces the bundled ad hosts
        assertEquals(2, a.adSet.size());

        Files.write(ads.toPath(), "not a host\nnor this one\n::\n0.0.0.0\nbad host name\nx\n"
                .getBytes(StandardCharsets.UTF_8));
        a.loadHostLists();
        assertTrue(blocked("https://securepubads.doubleclick.net/x.js"));
        assertFalse(blocked("https://pop.newnetwork.example/p.js"));
    }

    /** IndianList text of n rules, each padded to size. */
    static String indianList(int n, String pad) {
        StringBuilder b = new StringBuilder("[Adblock Plus 2.0]\n! Title: IndianList\n! Version: 202701010000\n");
        for (int i = 0; i < n; i++) b.append("||ad").append(i).append('.').append(pad).append(".in^$third-party\n");
        return b.append("||fresh-ads.example^\n").toString();
    }

    @Test public void updateNowStoresANewerListAndRebuildsTheEngineButRefusesAShrunkOrBrokenOne() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
        MockWebServer web = new MockWebServer();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        String[] body = {indianList(2500, "list-update-network-example")};
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                return "/indianlist.txt".equals(r.getPath())
                        ? new MockResponse().setBody(body[0]) : new MockResponse().setResponseCode(404);
            }
        });
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        try {
            web.start();
            System.setProperty("rabex.lists.base", web.url("/").toString());
            FilterLists.L indian = FilterLists.ALL[2];
            assertFalse(blocked("https://fresh-ads.example/x.js"));

            FilterLists.Outcome out = updateNow();
            assertEquals(1, out.updated);
            assertEquals("downloaded", FilterLists.info(a, indian).source);
            String sha = a.sp.getString("abl_sha_indianlist", "");
            settle();
            assertTrue(blocked("https://fresh-ads.example/x.js"));

            body[0] = indianList(1100, "list-update-network-example-padded-out-to-keep-the-list-over-the-size-floor");
            assertTrue(updateNow().detail.toString().contains("IndianList: kept current copy")); // half the rules missing
            body[0] = "<!doctype html><html><body>Sign in to continue</body></html>";
            assertEquals(0, updateNow().updated); // a web page, not a list
            assertEquals(sha, a.sp.getString("abl_sha_indianlist", ""));
            assertEquals(sha, AdvancedShield.sha256(Files.readAllBytes(FilterLists.file(a, indian).toPath())));
            settle();
            assertTrue(blocked("https://fresh-ads.example/x.js"));
            assertTrue(a.sp.getString(FilterLists.LAST_RESULT, "").startsWith("Failed"));
        } finally {
            System.clearProperty("rabex.lists.base");
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
            web.shutdown();
        }
    }

    FilterLists.Outcome updateNow() throws Exception {
        FilterLists.Outcome[] got = new FilterLists.Outcome[1];
        FilterListWorker.updateNow(a, a.ui, o -> got[0] = o);
        for (long end = System.currentTimeMillis() + 30_000; got[0] == null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("no outcome");
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(got[0]);
        return got[0];
    }
}
