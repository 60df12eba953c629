package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

/** The rules the shield's blocking rests on: filter lists, cosmetic rules, resource rules, hosts files. */
public class ShieldRulesTest {
    static final String LIST = "[Adblock Plus 2.0]\n! Title: IndianList\n||ads.rediff.com^\n/banner_ads/*\n"
            + "@@||ads.rediff.com/ok/$domain=news.example.in\n"
            + "timesofindia.indiatimes.com##.ad-slot\ntimesofindia.indiatimes.com#@#.ad-slot-top\n"
            + "indiatimes.com##.ad-slot-top\n";
    final FilterEngine e = FilterEngine.parse(Arrays.asList(LIST));

    boolean blocks(String url, boolean maximum) {
        return e.blocks(FilterEngine.req(url, RequestClassifier.host(url), "news.example.in", 0), maximum);
    }

    @Test public void strongBlocksListedAdHostsAndMaximumAlsoTheSitesOwnListedFiles() {
        assertTrue(blocks("https://ads.rediff.com/b.js", false));
        assertFalse(blocks("https://ads.rediff.com/ok/b.js", false)); // @@ exception for this site
        assertFalse(blocks("https://news.example.in/banner_ads/top.png", false));
        assertTrue(blocks("https://news.example.in/banner_ads/top.png", true));
        assertFalse(blocks("https://news.example.in/app.js", true));
        assertEquals(3, e.ruleCount());
    }

    @Test public void cosmeticRulesHideElementsOnlyOnTheirSite() {
        assertEquals(".ad-slot{display:none!important}\n", e.siteCss("timesofindia.indiatimes.com"));
        assertEquals(".ad-slot-top{display:none!important}\n", e.siteCss("navbharattimes.indiatimes.com"));
        assertEquals("", e.siteCss("example.org"));
    }

    @Test public void resourceRulesAllowAndBlockByLineAndABadLineRejectsTheText() {
        ResourceRules r = new ResourceRules("# mine\nblock cdn.example.net /ads/ any any\n"
                + "allow cdn.example.net /ads/ok/ script any\nblock pix.example.org / image cross-host");
        String page = "https://news.example.in/";
        assertEquals(-1, r.match("https://cdn.example.net/ads/a.js", page, "script"));
        assertEquals(1, r.match("https://cdn.example.net/ads/ok/b.js", page, "script"));
        assertEquals(-1, r.match("https://a.pix.example.org/p.gif", page, "image"));
        assertEquals(0, r.match("https://pix.example.org/p.gif", "https://pix.example.org/", "image"));
        assertEquals(3, r.count);
        for (String bad : new String[] {"block cdn.example.net ads any any", "deny cdn.example.net /a any any",
                "block bücher.example /a any any", "block cdn.example.net /a/* any any", "block cdn.example.net /a any site"}) {
            try {
                new ResourceRules("block cdn.example.net /ok/ any any\n" + bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {}
        }
    }

    static Set<String> hosts(String text) throws IOException {
        return FilterSnapshotStore.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 1);
    }

    @Test public void hostsFileBlocksListedHostsAndTheirSubdomainsFromOtherSites() throws IOException {
        RequestClassifier.Snapshot s = new RequestClassifier.Snapshot(
                hosts("# ads\n0.0.0.0 doubleclick.net adnxs.com\n127.0.0.1 taboola.com # widgets\n"),
                hosts("google-analytics.com\n"), 1);
        String page = "https://news.example.in/";
        assertEquals(RequestClassifier.Kind.AD, RequestClassifier.classify(s, "https://securepubads.doubleclick.net/t.js", page, false, true, true, true).kind);
        assertEquals(RequestClassifier.Kind.TRACKER, RequestClassifier.classify(s, "https://www.google-analytics.com/c", page, false, true, true, true).kind);
        assertFalse(RequestClassifier.classify(s, "https://www.google-analytics.com/c", page, false, true, false, true).blocked());
        assertFalse(RequestClassifier.classify(s, "https://taboola.com/w.js", "https://taboola.com/", false, true, true, true).blocked());
        assertFalse(RequestClassifier.classify(s, "https://adnxs.com/a.js", page, false, true, true, false).blocked());
        try {
            hosts("not a host\nnor this\n::\n0.0.0.0\nbad host name\nx\nmore junk\n");
            fail();
        } catch (IOException expected) {}
    }
}
